import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The application. It makes the one DanceCanvas and starts its thread the first time it is
 * started; later starts just show the canvas again.
 */
public final class GameMidlet extends MIDlet {
    private DanceCanvas canvas;

    public final void startApp() {
        // Only the first start makes the canvas and its thread; a resume after pauseApp just shows
        // the same canvas, so a second thread is never started.
        if (canvas == null) {
            canvas = new DanceCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        // Clearing running ends the canvas's game loop before the MIDlet reports itself destroyed.
        canvas.running = false;
        notifyDestroyed();
    }
}
