/*
 * Creates the GameCanvas on the first startApp, shows it and runs it on its own thread; later
 * startApp calls only show it again when nothing is current. destroyApp just sets the canvas
 * screen state to 99.
 */
package game.main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet the host starts: it makes the GameCanvas, shows it and runs its loop thread. */
public final class MainMIDlet extends MIDlet {
    public static MainMIDlet instance = null;
    public static Display display = null;
    private boolean started = false;

    public MainMIDlet() {
        instance = this;
    }

    protected void startApp() {
        display = Display.getDisplay(this);
        // Without this flag a resumed MIDlet would build a second canvas and loop thread.
        if (!started) {
            started = true;
            GameCanvas.instance = new GameCanvas();
            display.setCurrent(GameCanvas.instance);
            new Thread(GameCanvas.instance).start();
        } else if (display.getCurrent() == null) {
            display.setCurrent(GameCanvas.instance);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.screenState = 99;
    }
}
