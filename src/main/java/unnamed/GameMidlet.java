/*
 * Creates the game canvas on first start and keeps it across pause and resume. The host's
 * lifecycle calls are passed on to the canvas's showNotify and hideNotify, so the game pauses and
 * resumes as it does when the canvas is hidden or shown. The static instance lets other code reach
 * the running MIDlet.
 */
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
        // A later startApp reuses the same canvas, so game state survives a pause.
        if (screen == null) {
            screen = new GameScreen();
        }
        Display display = Display.getDisplay(this);
        if (display.getCurrent() != screen) {
            display.setCurrent(screen);
        } else {
            // Resumed after pauseApp with the canvas still current: setCurrent would show it and
            // then hide it again (MicroEmulator queues the hide after the show).
            screen.showNotify();
        }
    }

    /** The host paused the MIDlet (e.g. the emulator window minimised): the game pauses as when its canvas is hidden. */
    protected void pauseApp() {
        if (screen != null) {
            screen.hideNotify();
        }
    }

    /** Ends the game loop, waking the thread if it is parked; the loop's end destroys the MIDlet. */
    public void destroyApp(boolean unconditional) {
        if (screen != null) {
            // The flag is cleared before resumeState, so a thread woken by it finds the loop
            // already ended.
            screen.loopActive = false;
            screen.resumeState();
        }
    }
}
