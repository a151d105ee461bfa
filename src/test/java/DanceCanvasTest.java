/*
 * Drives GameMidlet headless through Phone's key presses. It checks the canvas's state number,
 * private fields read by reflection, the drawn screen and the record stores. Each test begins at
 * the main menu (0) with sound declined, and ends the game loop afterwards.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DanceCanvasTest {
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = new Phone();
        phone.toMenu(Phone.RIGHT_SOFT);
    }

    @After
    public void close() throws Exception {
        phone.close();
    }

    @Test
    public void theLevelChosenInGameOptionsSetsTheArrowSpeed() throws Exception {
        // GAME OPTIONS starts on SLOWEST: DOWN twice is MEDIUM
        phone.startGame(2);
        Sprite arrow = null;
        // Finds a front arrow at y 250 or lower, far below the target at 30, so its next five
        // moves stay clear of being judged and removed.
        for (int lane = 0; arrow == null || arrow.getY() < 250; lane = (lane + 1) % 4) {
            arrow = phone.front(lane);
            Thread.sleep(1);
        }
        int y = arrow.getY();
        // Sampling every 2 ms, well under a frame, sees each move separately; at MEDIUM each move
        // is 5 pixels.
        for (int moves = 0; moves < 5; ) {
            if (arrow.getY() != y) {
                assertEquals(5, y - arrow.getY());
                y = arrow.getY();
                moves++;
            }
            Thread.sleep(2);
        }
    }

    @Test
    public void pauseResumesOrQuitsAfterAsking() throws Exception {
        // FIRE on the first menu entry starts a game (20) and RIGHT_SOFT pauses it (1); FIRE on
        // the first pause entry resumes it.
        phone.press(Phone.FIRE, Phone.RIGHT_SOFT);
        assertEquals(1, phone.canvas.state);
        phone.press(Phone.FIRE);
        assertEquals(20, phone.canvas.state);
        // UP reaches QUIT, which asks first (22): RIGHT_SOFT answers no and returns to the pause,
        // and LEFT_SOFT answers yes and goes to the menu.
        phone.press(Phone.RIGHT_SOFT, Phone.UP, Phone.FIRE);
        assertEquals(22, phone.canvas.state);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, phone.canvas.state);
        phone.press(Phone.UP, Phone.FIRE, Phone.LEFT_SOFT);
        assertEquals(0, phone.canvas.state);
    }

    @Test
    public void aNameEnteredAfterAGameIsStoredWithItsScoreAndCombo() throws Exception {
        phone.startGame(4);
        phone.play(100);
        phone.waitForState(21, 120000);
        int score = phone.game().getScore();
        int combo = phone.game().getMaxCombo();
        assertTrue(score > 0 && combo > 0);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(12, phone.canvas.state);
        // A second RIGHT_SOFT before any letter is typed stays in name entry (12).
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(12, phone.canvas.state);
        // Repeated taps pick letters: '2' twice gives B, then '3' starts D; the name is six
        // characters padded with spaces.
        phone.press('2', '2', '3');
        assertEquals("BD    ", name());
        // More than a second without a key ends the D, so the next '3' adds a new letter.
        Thread.sleep(1100);
        phone.press('3');
        assertEquals("BDD   ", name());
        phone.press(Phone.LEFT_SOFT);
        assertEquals("BD    ", name());
        phone.press(Phone.RIGHT_SOFT, Phone.FIRE);
        assertEquals(6, phone.canvas.state);
        int lineHeight = (Integer) Phone.get(phone.canvas, "lineHeight");
        // The name must show in the menus' green on the row at 101 plus three line heights, and
        // each store must hold it with this game's value.
        assertTrue(phone.textShown(101 + 3 * lineHeight));
        assertTrue(records("HighScoreSnake").contains(score + " BD    "));
        assertTrue(records("HighCombosSnake").contains(combo + " BD    "));
    }

    @Test
    public void languageSwitchesAtOnceAndBackKeepsIt() throws Exception {
        // Three UPs reach the language screen (3); each UP switches languageIndex at once, and
        // RIGHT_SOFT leaves with the choice kept.
        phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(3, phone.canvas.state);
        phone.press(Phone.UP);
        assertEquals(1, phone.canvas.languageIndex);
        phone.press(Phone.UP);
        assertEquals(0, phone.canvas.languageIndex);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.canvas.state);
        assertEquals(0, phone.canvas.languageIndex);
    }

    @Test
    public void helpScrollsNoFurtherThanItsLastLine() throws Exception {
        phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(10, phone.canvas.state);
        int total = (Integer) Phone.get(phone.canvas, "totalLines");
        assertTrue(total > 1);
        int offset = -1;
        // Presses DOWN until a press no longer changes scrollOffset; offset starts at -1 so the
        // loop runs at least once.
        while (offset != scroll()) {
            offset = scroll();
            phone.press(Phone.DOWN);
        }
        // it stops where the last line shows, at the top when every line fits
        assertEquals(Math.max(0, total - (Integer) Phone.get(phone.canvas, "visibleLines")), offset);
        while (scroll() > 0) {
            phone.press(Phone.UP);
        }
        phone.press(Phone.UP);
        assertEquals(0, scroll());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.canvas.state);
    }

    @Test
    public void hidingPausesAGameAndHoldsAnyOtherScreen() throws Exception {
        // GAME OPTIONS (5) comes back as 30 after being hidden, and LEFT_SOFT returns to it; a
        // running game (20) comes back paused (1).
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(5, phone.canvas.state);
        call();
        assertEquals(30, phone.canvas.state);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(5, phone.canvas.state);
        phone.press(Phone.RIGHT_SOFT, Phone.FIRE);
        assertEquals(20, phone.canvas.state);
        call();
        assertEquals(1, phone.canvas.state);
    }

    // an incoming call: another screen takes the display, then the game comes back
    private void call() throws Exception {
        // The sleeps let the canvas notice being hidden and shown before its state is read.
        Phone.display().setCurrent(new Form("call"));
        Thread.sleep(200);
        Phone.display().setCurrent(phone.canvas);
        Thread.sleep(200);
    }

    private int scroll() throws Exception {
        return (Integer) Phone.get(phone.canvas, "scrollOffset");
    }

    private String name() throws Exception {
        return new String((char[]) Phone.get(phone.canvas, "nameBuffer"));
    }

    // each record of the store read again, as "score name"
    private static List<String> records(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        List<String> records = new ArrayList<String>();
        // No filter and no order are given, so every record comes back and the checks use
        // contains.
        for (RecordEnumeration e = store.enumerateRecords(null, null, false); e.hasNextElement(); ) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(e.nextRecord()));
            records.add(in.readInt() + " " + in.readUTF());
        }
        store.closeRecordStore();
        return records;
    }
}
