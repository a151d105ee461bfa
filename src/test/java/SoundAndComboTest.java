/*
 * Plays with sound accepted at the opening question. It checks that a game's max combo reaches the
 * combos table even with a score of zero or less. It also checks that the SOUNDS setting decides
 * whether the game's first player starts.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SoundAndComboTest {
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = new Phone();
        phone.toMenu(Phone.LEFT_SOFT);
    }

    @After
    public void close() throws Exception {
        phone.close();
    }

    @Test
    public void maxCombosListsAComboWithALowScoreUnderAHyphenatedName() throws Exception {
        phone.startGame(4);
        // One hit at FASTEST leaves a combo but, with the misses, no positive score.
        phone.play(1);
        phone.waitForState(21, 120000);
        assertTrue(phone.game().getScore() <= 0);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(12, phone.canvas.state);
        // '1' gives the hyphen; being a different key, it also ends the A.
        phone.press('2', '1', '3');
        assertEquals("A-D   ", new String((char[]) Phone.get(phone.canvas, "nameBuffer")));
        // DOWN picks the second table, whose name row here is 105 plus four line heights.
        phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        assertEquals(6, phone.canvas.state);
        int lineHeight = (Integer) Phone.get(phone.canvas, "lineHeight");
        assertTrue(phone.textShown(105 + 4 * lineHeight));
    }

    @Test
    public void soundsOffSilencesTheGameAndHighPlaysItAtNinety() throws Exception {
        // SOUNDS, OFF, BACK, GAME
        phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE, Phone.UP, Phone.RIGHT_SOFT, Phone.FIRE);
        assertEquals(20, phone.canvas.state);
        Thread.sleep(300);
        // The 300 ms give the game time to start its music if it would.
        assertNotEquals(Player.STARTED, phone.player().getState());
        // PAUSE, QUIT, YES, then SOUNDS, HIGH, BACK, GAME
        phone.press(Phone.RIGHT_SOFT, Phone.UP, Phone.FIRE, Phone.LEFT_SOFT);
        assertEquals(0, phone.canvas.state);
        phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE, Phone.UP, Phone.RIGHT_SOFT, Phone.FIRE);
        Thread.sleep(300);
        assertEquals(Player.STARTED, phone.player().getState());
        // MicroEmulator's MIDI volume control keeps no level, so the row set is read: 3 gives 3 * 30
        assertEquals(3, Phone.get(phone.canvas, "volume"));
    }
}
