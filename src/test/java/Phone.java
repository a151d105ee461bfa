import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: starts GameMidlet headless in MicroEmulator and plays it with the phone's keys.
 */
final class Phone {
    /**
     * The arrows, FIRE and the soft keys are sent as these negative codes. Digits are sent as
     * their char values, as the name tests do.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    // the keys of the four lanes, as RhythmTrack orders them
    static final int[] LANE_KEYS = {LEFT, DOWN, UP, RIGHT};

    final DanceCanvas canvas;

    /** Starts the MIDlet and waits for its canvas, which asks the sound question. */
    Phone() throws Exception {
        // The system class loader lets the tests cast to the game's classes and read their fields.
        // The memory RMS gives every run empty stores, and the 240x320 screen matches the arrows'
        // start at y 320.
        org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--quiet", "--rms", "memory",
            "--resizableDevice", "240", "320", "GameMidlet"});
        Displayable current = null;
        // This waits up to 200 x 50 ms, 10 s in all.
        for (int i = 0; i < 200 && !(current instanceof DanceCanvas); i++) {
            Thread.sleep(50);
            // The MIDlet access is null until MicroEmulator has started the MIDlet.
            current = MIDletBridge.getMIDletAccess() == null ? null : display().getCurrent();
        }
        canvas = (DanceCanvas) current;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Ends the game loop, as the phone closing the application does. */
    void close() throws Exception {
        // The 100 ms give the game thread time to leave its loop.
        canvas.running = false;
        Thread.sleep(100);
    }

    /** Presses and releases each key, waiting until the game thread has handled it. */
    void press(int... keys) throws Exception {
        for (int key : keys) {
            display().keyPressed(key);
            display().keyReleased(key);
            // the events reach the canvas on the event thread, the key is handled on the next frame
            for (int i = 0; i < 50 && !(Boolean) get(canvas, "keyPending"); i++) {
                Thread.sleep(2);
            }
            // This waits up to 1 s for the frame to clear keyPending. If the key was handled
            // before the first loop saw it, that loop just runs out after 100 ms.
            for (int i = 0; i < 500 && (Boolean) get(canvas, "keyPending"); i++) {
                Thread.sleep(2);
            }
            Thread.sleep(10);
        }
    }

    /** Answers the sound question and waits through the splash for the main menu. */
    void toMenu(int answer) throws Exception {
        press(answer);
        waitForState(0, 10000);
    }

    /** From the main menu: sets the level (0 SLOWEST to 4 FASTEST) in GAME OPTIONS, then starts a game. */
    void startGame(int level) throws Exception {
        // DOWN, FIRE opens GAME OPTIONS (state 5) at SLOWEST, and each DOWN raises the level one
        // step. RIGHT_SOFT goes back to the menu, and FIRE starts the game (20).
        press(DOWN, FIRE);
        for (int i = 0; i < level; i++) {
            press(DOWN);
        }
        press(RIGHT_SOFT, FIRE);
    }

    void waitForState(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // This returns without failing on timeout; callers assert the state themselves.
        while (canvas.state != state && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    RhythmTrack game() throws Exception {
        return (RhythmTrack) get(canvas, "game");
    }

    Player player() throws Exception {
        return ((Player[]) get(canvas, "players"))[0];
    }

    /** The lane's front arrow, or null while none is on its way. */
    Sprite front(int lane) throws Exception {
        NoteLane noteLane = ((NoteLane[]) get(game(), "lanes"))[lane];
        // With count 0 the front slot can hold a hidden arrow from before, so null is returned
        // instead.
        if ((Integer) get(noteLane, "count") == 0) {
            return null;
        }
        return ((Sprite[]) get(noteLane, "arrows"))[(Integer) get(noteLane, "front")];
    }

    /**
     * Hits the next arrows that come up, as many as hits: presses a lane's key when its front
     * arrow is less than a frame's move above the target. Returns when done or when the game ends.
     */
    void play(int hits) throws Exception {
        while (canvas.state == 20 && hits > 0) {
            boolean pressed = false;
            for (int lane = 0; lane < 4 && hits > 0; lane++) {
                Sprite arrow = front(lane);
                // An arrow at or just past y 30, less than a frame's move above it, is pressed.
                // Example: at speed 5, y 30 to 34 qualify, well inside the 20-pixel window
                // NoteLane rates.
                if (arrow != null && arrow.getY() >= 30 && arrow.getY() - 30 < game().getArrowSpeed()) {
                    display().keyPressed(LANE_KEYS[lane]);
                    display().keyReleased(LANE_KEYS[lane]);
                    hits--;
                    pressed = true;
                }
            }
            // 60 ms is longer than a 40 ms frame, so the same arrow is not pressed twice before it
            // is removed.
            Thread.sleep(pressed ? 60 : 2);
        }
    }

    /**
     * True when text in the menus' green is drawn where a score table puts the name of the line
     * starting at top, left of the menu entries.
     */
    boolean textShown(int top) throws Exception {
        Image screen = (Image) get(canvas, "offscreenBuffer");
        int[] line = new int[50 * (Integer) get(canvas, "lineHeight")];
        for (int tries = 0; tries < 5; tries++) {
            // This reads a 50-pixel-wide strip at x 90, one line high. It retries 5 times 40 ms
            // apart, since the buffer is redrawn every frame.
            screen.getRGB(line, 0, 50, 90, top, 50, line.length / 50);
            for (int i = 0; i < line.length; i++) {
                // The alpha byte is masked off so only RGB is compared.
                if ((line[i] & 0xffffff) == 0xff24) {
                    return true;
                }
            }
            Thread.sleep(40);
        }
        return false;
    }

    /** Reads a field, this class's own or an inherited one. */
    static Object get(Object object, String name) throws Exception {
        // getDeclaredField sees only a class's own fields, so each superclass is tried in turn.
        // The last NoSuchFieldException is thrown once Object is reached.
        for (Class<?> type = object.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }
}
