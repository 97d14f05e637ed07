/*
 * Drives the real game from JUnit tests through one object. start writes a temporary JAD with the
 * caller's extra properties, launches the headless emulator on it and polls until the display
 * shows the GameScreen; every other method then works on that one canvas. Keys go straight to the
 * canvas's key handlers, and game state is read or changed through reflection on private fields
 * and methods. waitFor turns the game's own asynchronous thread into conditions a test can check.
 * end must run after each game, because GameMidlet.instance is static and start accepts any
 * non-null instance that shows a GameScreen.
 */
package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Display;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless device (one per test JVM) and plays it as a
 * player does: keys go through the canvas, and the game's own thread does the rest.
 */
final class Phone {
    /**
     * Key codes passed unchanged to keyPressed and keyReleased; being negative, they never clash
     * with the positive character codes that type() sends, such as '2'.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * The one canvas found at startup; a Phone therefore belongs to a single game, and a new game
     * needs a new Phone from start.
     */
    final GameScreen screen;

    private Phone(GameScreen screen) {
        this.screen = screen;
    }

    /** Starts the MIDlet with the JAD properties given as "Name: value" lines. */
    static Phone start(String... properties) throws Exception {
        // The first four attributes name GameMidlet and the fields a MIDlet suite needs; each
        // caller property is appended as its own line after them.
        File jad = File.createTempFile("rally", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Rally, /title.png, unnamed.GameMidlet\nMIDlet-Name: Rally\n"
                + "MIDlet-Version: 1.0.0\nMIDlet-Vendor: Unnamed\n");
        for (String p : properties) {
            out.write(p + "\n");
        }
        out.close();
        // The system class loader is requested so that GameMidlet.instance and GameScreen, as the
        // test sees them, are the same classes the game runs on.
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(), "unnamed.GameMidlet"});
        // Polls 200 times at 50 ms, about 10 s, for the instance and its canvas, and throws
        // IOException if the canvas never becomes the current displayable.
        for (int i = 0; i < 200; i++) {
            if (GameMidlet.instance != null && Display.getDisplay(GameMidlet.instance).getCurrent() instanceof GameScreen) {
                return new Phone((GameScreen) Display.getDisplay(GameMidlet.instance).getCurrent());
            }
            Thread.sleep(50);
        }
        throw new IOException("the MIDlet did not show its canvas");
    }

    /** Starts the game and answers its first-run questions: English, no sound. */
    static Phone boot(String... properties) throws Exception {
        Phone phone = start(properties);
        // Startup gets 20 s; FIRE then accepts the first entry of the language list (state 3,
        // screen 0), and SOFT_RIGHT answers the question on screen 1.
        check(phone.waitFor(3, 0, 20000), "language list");
        phone.press(FIRE);
        check(phone.waitFor(3, 1, 5000), "sound question");
        phone.press(SOFT_RIGHT);
        return phone;
    }

    /** Presses FIRE through the licensor and title screens, or a message, to the main menu. */
    void toMainMenu() throws Exception {
        // Each pass first gives the main menu (state 3, screen 6) 300 ms to appear, so the loop
        // stops once it is shown, however many screens come before it; at most five FIREs are
        // sent.
        for (int i = 0; i < 5 && !waitFor(3, 6, 300); i++) {
            press(FIRE);
        }
        check(waitFor(3, 6, 2000), "main menu");
    }

    /** Ends the running game and its thread, so the next test in this JVM can start one. */
    static void end(Phone phone) throws Exception {
        // The game thread is read before destroyApp, while the canvas still holds it. The join
        // waits at most 5 s. Clearing instance makes the next start wait for a new MIDlet. A null
        // phone skips the join but still destroys the MIDlet.
        GameMidlet midlet = GameMidlet.instance;
        if (midlet != null) {
            Thread loop = phone == null ? null : (Thread) phone.get("gameThread");
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
            if (loop != null) {
                loop.join(5000);
            }
            GameMidlet.instance = null;
        }
    }

    /**
     * Throws AssertionError rather than returning, so JUnit reports the label as the failure.
     */
    private static void check(boolean shown, String what) {
        if (!shown) {
            throw new AssertionError(what);
        }
    }

    /** Presses and releases a key inside one frame. */
    void press(int key) throws InterruptedException {
        // The 250 ms pause gives the game loop time to act on the key before the next press, which
        // the tests' key sequences depend on.
        screen.keyPressed(key);
        screen.keyReleased(key);
        Thread.sleep(250);
    }

    /**
     * Each character is sent as its own code; under MIDP the keypad codes equal the characters '0'
     * to '9', '*' and '#', so "#1983" presses those keys.
     */
    void type(String keys) throws InterruptedException {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    /** Holds a key down until release(). */
    void hold(int key) {
        // Stays down until the caller calls release; drive releases every key it holds before it
        // returns.
        screen.keyPressed(key);
    }

    void release(int key) {
        screen.keyReleased(key);
    }

    /**
     * Only fields declared by GameScreen itself are found, not inherited ones; primitive fields
     * come back boxed, which is why callers cast to Integer or Boolean.
     */
    Object get(String field) throws Exception {
        Field f = GameScreen.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(screen);
    }

    void set(String field, Object value) throws Exception {
        Field f = GameScreen.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(screen, value);
    }

    /**
     * Looks up a method with no parameters only; drive resolves zoneOf itself because it takes an
     * int.
     */
    Object call(String method) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(screen);
    }

    /** The top state of the game's state stack. */
    int state() throws Exception {
        // Tests compare this with 3 for menu screens, 5 for a race and 10 for results.
        return ((Integer) call("peekOperand")).intValue();
    }

    /** The screen shown in a menu state. */
    int screenId() {
        return screen.screenId;
    }

    /** The rows of the current screen, each row's lines joined by spaces. */
    String[] rows() {
        // A null row set gives an empty array; for example, a row whose lines are "Position:" and
        // "2" becomes "Position: 2".
        char[][][] rows = screen.menu.getRows();
        if (rows == null) {
            return new String[0];
        }
        String[] out = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            StringBuffer b = new StringBuffer();
            for (int k = 0; k < rows[i].length; k++) {
                b.append(k > 0 ? " " : "").append(rows[i][k]);
            }
            out[i] = b.toString();
        }
        return out;
    }

    /**
     * Drives the current race as a player watching the road would: keeps the car near the middle,
     * passes the warned hazard on its far side and brakes when the speed is above what the bend
     * ahead takes. Returns when the race phase reaches the given one, or after the time.
     */
    void drive(int untilPhase, long ms) throws Exception {
        // Resolved once, outside the loop, because zoneOf takes an int argument.
        Method zone = GameScreen.class.getDeclaredMethod("zoneOf", int.class);
        zone.setAccessible(true);
        long end = System.currentTimeMillis() + ms;
        int steering = 0;
        boolean braking = false;
        // The loop ends at the deadline, when the game leaves state 5, or when racePhase reaches
        // untilPhase; held keys are released in every case.
        while (System.currentTimeMillis() < end && state() == 5 && ((Integer) get("racePhase")).intValue() < untilPhase) {
            int[] car = (int[]) get("carPosition");
            int hazardAhead = ((Integer) get("checkpointY")).intValue() - car[1];
            int hazardX = ((int[]) get("obstacleX"))[((Integer) get("checkpointObstacle")).intValue()];
            // While the hazard lies between 30000 behind and 500000 ahead, the target is the side
            // away from it; e.g. hazardX 2000 gives target -6500, and otherwise the target is 0.
            int target = hazardAhead > -30000 && hazardAhead < 500000 ? (hazardX > 0 ? -6500 : 6500) : 0;
            // The 1500 dead band keeps keys off near the target; with target -6500, car[0] -4000
            // is above -5000 and gives LEFT.
            int steer = car[0] > target + 1500 ? LEFT : car[0] < target - 1500 ? RIGHT : 0;
            // Keys change only when the direction changes, and the old key is released before the
            // new one is held, so at most one steering key is ever down.
            if (steer != steering) {
                if (steering != 0) {
                    release(steering);
                }
                if (steer != 0) {
                    hold(steer);
                }
                steering = steer;
            }
            byte[] rows = (byte[]) get("trackSegments");
            int row = ((Integer) get("currentRow")).intValue();
            // The smaller zone of this row and the next; the modulo makes the last row look at row
            // 0.
            int bend = Math.min(((Integer) zone.invoke(screen, new Integer(rows[row]))).intValue(),
                    ((Integer) zone.invoke(screen, new Integer(rows[(row + 1) % rows.length]))).intValue());
            // For speed 34193: (34193 - 60) / 34133 + 1 = 2, which is larger than bend + 1 only
            // when bend is 0, so it brakes then.
            boolean brake = (((Integer) get("speed")).intValue() - 60) / 34133 + 1 > bend + 1;
            if (brake != braking) {
                if (brake) {
                    hold(DOWN);
                } else {
                    release(DOWN);
                }
                braking = brake;
            }
            Thread.sleep(50);
        }
        // Without these releases a key would stay pressed into whatever state the game moves to
        // next.
        if (steering != 0) {
            release(steering);
        }
        if (braking) {
            release(DOWN);
        }
    }

    /** Waits up to the given time for the state and, for a menu state, the screen. */
    boolean waitFor(int state, int screenId, long ms) throws Exception {
        // A negative screenId skips the screen check, as tests do for the race state 5.
        long end = System.currentTimeMillis() + ms;
        int seen = 0;
        while (System.currentTimeMillis() < end) {
            // twice, a frame apart, so a screen being built is not taken for the shown one
            seen = state() == state && (screenId < 0 || screenId() == screenId) ? seen + 1 : 0;
            // Two matches in a row 100 ms apart mean that even a screen already shown takes about
            // 100 ms to confirm; a timeout returns false instead of throwing.
            if (seen == 2) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
