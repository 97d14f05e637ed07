package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows the game's canvas, whose showNotify starts the game thread. */
public final class GameMidlet extends MIDlet {
    /** The running MIDlet, for the canvas's app properties, platform requests and exit. */
    static GameMidlet instance;
    private GameScreen screen;

    public GameMidlet() {
        instance = this;
    }

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen();
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
    }

    /** Ends the game loop, waking the thread if it is parked; the loop's end destroys the MIDlet. */
    public void destroyApp(boolean unconditional) {
        if (screen != null) {
            screen.loopActive = false;
            screen.resumeState();
        }
    }
}
