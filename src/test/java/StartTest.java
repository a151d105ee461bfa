/*
 * Checks the start: the canvas first asks about sound (-2), either answer leads through the splash
 * (-1) to the main menu (0), and confirming the exit question ends the MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    private Phone phone;

    @After
    public void close() throws Exception {
        phone.close();
    }

    @Test
    public void yesShowsSplashThenMainMenu() throws Exception {
        phone = new Phone();
        assertEquals(-2, phone.canvas.state);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(-1, phone.canvas.state);
        phone.waitForState(0, 10000);
        assertEquals(0, phone.canvas.state);
    }

    @Test
    public void noShowsSplashAndMenuWithNoMusicInAGame() throws Exception {
        phone = new Phone();
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(-1, phone.canvas.state);
        phone.waitForState(0, 10000);
        phone.press(Phone.FIRE);
        assertEquals(20, phone.canvas.state);
        // After declining sound, a started game leaves its player unstarted.
        Thread.sleep(500);
        assertNotEquals(Player.STARTED, phone.player().getState());
    }

    @Test
    public void exitConfirmedDestroysTheMidlet() throws Exception {
        phone = new Phone();
        phone.toMenu(Phone.LEFT_SOFT);
        // UP from the first entry reaches the exit question (23); LEFT_SOFT confirms it, and after
        // the wait GameMidlet is no longer the current MIDlet.
        phone.press(Phone.UP, Phone.FIRE);
        assertEquals(23, phone.canvas.state);
        phone.press(Phone.LEFT_SOFT);
        Thread.sleep(300);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
    }
}
