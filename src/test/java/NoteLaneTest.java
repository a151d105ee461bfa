/*
 * Checks arrow judging in a full game: with no key pressed every note ends as a miss, and a press
 * counts only when the front arrow is near the target.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.game.Sprite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NoteLaneTest {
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
    public void unpressedGameEndsInTheResultsWithAHundredMisses() throws Exception {
        phone.startGame(4);
        phone.waitForState(21, 120000);
        assertEquals(21, phone.canvas.state);
        assertEquals(100, phone.game().getMissCount());
        // A hundred misses giving -500 means each miss costs 5 points.
        assertEquals(-500, phone.game().getScore());
    }

    @Test
    public void onlyAPressAsTheArrowReachesTheTargetIsRated() throws Exception {
        phone.startGame(0);
        assertEquals(20, phone.canvas.state);
        RhythmTrack game = phone.game();
        // a press while the lane's front arrow is still far below the target changes nothing
        int lane = 0;
        // Waits for a front arrow at y 200 or more, over 20 pixels below the target at 30, so
        // NoteLane.press must ignore the press.
        while (phone.front(lane) == null || phone.front(lane).getY() < 200) {
            lane = (lane + 1) % 4;
            Thread.sleep(1);
        }
        Sprite far = phone.front(lane);
        phone.press(Phone.LANE_KEYS[lane]);
        assertSame(far, phone.front(lane));
        assertEquals(0, game.getScore());
        assertEquals(0, game.combo);

        // Then one press just as an arrow passes the target must rate it and start a combo.
        phone.play(1);
        while (game.getPerfectCount() + game.getGreatCount() + game.getMissCount() == 0) {
            Thread.sleep(5);
        }
        assertEquals(1, game.getPerfectCount() + game.getGreatCount());
        assertEquals(1, game.combo);
        assertEquals(0, game.getMissCount());
    }
}
