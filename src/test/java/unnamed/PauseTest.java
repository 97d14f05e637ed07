/*
 * Tests the race pause menu, the questions before restart, quit and exit, and how the game thread
 * parks and resumes when the host hides the canvas or pauses the MIDlet. race() and toRace() go
 * from boot() through mainMenu() into a quick race; the first stops once racing (phase 8), the
 * second while the race is still loading (state 6). interrupt() drives the host side through
 * MIDletAccess or hideNotify and showNotify, and checks that no frame is counted while parked.
 * Game fields such as raceTime, racePhase and gameThread are read by name through phone.get.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The pause menu in a race, the host hiding and showing the canvas (hideNotify/showNotify, as when
 * a call comes in), and leaving the game. The methods share one JVM, so each ends its game in
 * {@link #quit()}. The sounds cannot play here (no audio line), so that the sound stops is not seen.
 */
public class PauseTest {
    private Phone phone;

    @Test
    public void pauseMenuResumesTogglesSoundAndShowsHelp() throws Exception {
        race();
        phone.press(Phone.SOFT_LEFT);
        assertTrue("pause menu", phone.waitFor(4, 69, 3000));
        // raceTime is taken once the pause menu shows; it must be the same after the help pages,
        // proving the clock stood still.
        int paused = raceTime();
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        // Two DOWNs from Resume reach row 2, the sound row.
        assertEquals("Sound: On", phone.rows()[2]);
        phone.press(Phone.RIGHT);
        // The toggle changes soundOn and the row text at once, with no wait.
        assertEquals(Boolean.FALSE, phone.get("soundOn"));
        assertEquals("Sound: Off", phone.rows()[2]);
        phone.press(Phone.LEFT);
        assertEquals(Boolean.TRUE, phone.get("soundOn"));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue("help", phone.waitFor(4, 73, 3000));
        phone.press(Phone.FIRE);
        assertTrue("first help page", phone.waitFor(4, 16, 3000));
        phone.press(Phone.SOFT_RIGHT);
        assertTrue("back to help", phone.waitFor(4, 73, 3000));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue("second help page", phone.waitFor(4, 17, 3000));
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.waitFor(4, 73, 3000));
        phone.press(Phone.SOFT_RIGHT);
        assertTrue("back to the pause menu", phone.waitFor(4, 69, 3000));
        assertEquals("the race stood still", paused, raceTime());
        phone.press(Phone.FIRE); // Resume, the first row again
        assertTrue("race", phone.waitFor(5, -1, 3000));
        assertEquals(8, phone.get("racePhase"));
        // The clock goes on from the paused value and less than a second has passed, so it neither
        // jumped nor restarted.
        assertTrue("the race goes on from where it was", raceTime() > paused && raceTime() < paused + 1000);
    }

    @Test
    public void restartAsksThenRestartsTheRace() throws Exception {
        race();
        phone.press(Phone.SOFT_LEFT);
        assertTrue("pause menu", phone.waitFor(4, 69, 3000));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue("restart?", phone.waitFor(4, 71, 3000));
        phone.press(Phone.SOFT_RIGHT);
        assertTrue("No: back to the pause menu", phone.waitFor(4, 69, 3000));
        // The No answer leaves the pause menu on its first row again, hence the second DOWN to
        // reach Restart.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue(phone.waitFor(4, 71, 3000));
        phone.press(Phone.SOFT_LEFT);
        assertTrue("race", phone.waitFor(5, -1, 3000));
        assertTrue("from the start", ((Integer) phone.get("racePhase")).intValue() < 8);
        // A restarted race begins below phase 8 with its clock at 0.
        assertEquals(0, raceTime());
    }

    @Test
    public void quitAsksThenLeavesTheRace() throws Exception {
        race();
        phone.press(Phone.SOFT_LEFT);
        assertTrue("pause menu", phone.waitFor(4, 69, 3000));
        // UP from the first row wraps to the last one.
        phone.press(Phone.UP); // the last row, Quit race
        phone.press(Phone.FIRE);
        assertTrue("quit?", phone.waitFor(4, 70, 3000));
        phone.press(Phone.SOFT_RIGHT);
        assertTrue("No: back to the pause menu", phone.waitFor(4, 69, 3000));
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertTrue(phone.waitFor(4, 70, 3000));
        phone.press(Phone.SOFT_LEFT);
        assertTrue("main menu", phone.waitFor(3, 6, 5000));
        // After quitting, the race's track and car fields are null again.
        assertNull("the track is freed", phone.get("trackSegments"));
        assertNull("the car is freed", phone.get("carSprite"));
    }

    @Test
    public void interruptionWhileLoadingOrRacingOpensPauseMenu() throws Exception {
        toRace();
        // toRace() stops while the race is loading; hiding the canvas then must not lose the
        // pause, which shows once loading ends.
        assertEquals("loading", 6, phone.state());
        interrupt(false);
        assertTrue("pause menu once loaded", phone.waitFor(4, 69, 20000));
        phone.press(Phone.FIRE); // Resume
        awaitRacing();
        interrupt(true); // as the emulator window is minimised and restored
        assertTrue("pause menu", phone.waitFor(4, 69, 3000));
        phone.press(Phone.FIRE);
        assertTrue("racing again", phone.waitFor(5, -1, 3000));
        int time = raceTime();
        Thread.sleep(500);
        // Half a second later the clock has moved, so the loop runs again after the MIDlet pause.
        assertTrue("the race runs", raceTime() > time);
    }

    @Test
    public void interruptionOnLicensorScreenShowsPausedUntilAKey() throws Exception {
        boot();
        phone.press(Phone.SOFT_LEFT);
        assertTrue("licensor", phone.waitFor(3, 5, 3000));
        interrupt(false);
        // State 9, screen 3, is the Paused screen shown outside a race.
        assertTrue("Paused", phone.waitFor(9, 3, 3000));
        Thread.sleep(2500); // longer than the licensor screen's time
        assertTrue("still paused", phone.waitFor(9, 3, 500));
        phone.press(Phone.FIRE);
        assertTrue("licensor again", phone.waitFor(3, 5, 3000));
    }

    @Test
    public void exitNoStaysYesSavesAndEnds() throws Exception {
        mainMenu();
        phone.type("#6736"); // unlocks every rally, not saved yet
        phone.press(Phone.UP); // the last row, Exit
        phone.press(Phone.FIRE);
        assertTrue("exit?", phone.waitFor(3, 19, 3000));
        phone.press(Phone.SOFT_RIGHT);
        assertTrue("No: main menu", phone.waitFor(3, 6, 3000));
        // The right soft key on the main menu opens the same exit question.
        phone.press(Phone.SOFT_RIGHT);
        assertTrue("exit? by the right soft key", phone.waitFor(3, 19, 3000));
        // The game thread is fetched before Yes, so it can be joined after the game has ended.
        Thread loop = (Thread) phone.get("gameThread");
        phone.press(Phone.SOFT_LEFT);
        loop.join(3000);
        assertFalse("the game loop ended", loop.isAlive());
        // MIDlet's private field destroyed is read by reflection; true shows notifyDestroyed was
        // called.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertEquals("notifyDestroyed", Boolean.TRUE, destroyed.get(GameMidlet.instance));
        // The first entry of the progress record; the int 12 bytes before its end holds the
        // unlocked rallies, 15 after #6736.
        byte[] progress = RecordStore.openRecordStore("a", false).getRecord(1);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(progress, progress.length - 12, 4));
        assertEquals("the unlocked rallies are saved", 15, in.readInt());
    }

    /**
     * Hides the canvas as a call coming in does (or the host pauses the MIDlet, as MicroEmulator
     * does when its window is minimised), sees the game thread park, and shows it (resumes it) again.
     */
    private void interrupt(boolean midlet) throws Exception {
        MIDletAccess host = MIDletBridge.getMIDletAccess(GameMidlet.instance);
        if (midlet) {
            host.pauseApp();
        } else {
            phone.screen.hideNotify();
        }
        // Up to 3 s for the state field to reach 2; the frame counter is then sampled twice, 300
        // ms apart, and must not change.
        for (int i = 0; i < 30 && !phone.get("state").equals(2); i++) {
            Thread.sleep(100); // 2: parked at the end of the frame
        }
        Object frame = phone.get("frameCounter");
        Thread.sleep(300);
        // WAITING, not TIMED_WAITING, so the thread waits with no timeout until the resume below.
        assertEquals("the game thread parks", Thread.State.WAITING, ((Thread) phone.get("gameThread")).getState());
        assertEquals("no frame while parked", frame, phone.get("frameCounter"));
        if (midlet) {
            host.startApp();
        } else {
            phone.screen.showNotify();
        }
    }

    /** Starts the game up to the sound question, answering the language on the first start in this JVM. */
    private void boot() throws Exception {
        phone = Phone.start();
        // Up to 20 s for the first menu state; the language list, screen 0, comes only on the
        // first start, so it is answered only when seen within half a second.
        for (int i = 0; i < 200 && phone.state() != 3; i++) {
            Thread.sleep(100);
        }
        if (phone.waitFor(3, 0, 500)) {
            phone.press(Phone.FIRE);
        }
        assertTrue("sound question", phone.waitFor(3, 1, 5000));
    }

    private void mainMenu() throws Exception {
        boot();
        phone.press(Phone.SOFT_LEFT); // sound on
        assertTrue("licensor", phone.waitFor(3, 5, 3000));
        phone.press(Phone.FIRE);
        assertTrue("title", phone.waitFor(3, 4, 3000));
        phone.press(Phone.FIRE);
        assertTrue("main menu", phone.waitFor(3, 6, 3000));
    }

    /** From the main menu into a quick race, up to the racing phase. */
    private void race() throws Exception {
        toRace();
        awaitRacing();
    }

    /** Starts a quick race with the first car and rally; the race is loading then. */
    private void toRace() throws Exception {
        mainMenu();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE); // Quick race
        assertTrue("car", phone.waitFor(3, 24, 3000));
        phone.press(Phone.FIRE);
        assertTrue("rally", phone.waitFor(3, 26, 3000));
        // The key goes straight to the canvas, and the loop below polls every 10 ms so the short
        // loading phase, state 6, is caught.
        phone.screen.keyPressed(Phone.FIRE);
        phone.screen.keyReleased(Phone.FIRE);
        for (int i = 0; i < 200 && phone.state() != 6; i++) {
            Thread.sleep(10); // the loading takes about 0.3 s
        }
    }

    private void awaitRacing() throws Exception {
        assertTrue("race", phone.waitFor(5, -1, 20000));
        // Up to 10 s for phase 8, then one assertion that reports the phase reached.
        for (int i = 0; i < 100 && ((Integer) phone.get("racePhase")).intValue() != 8; i++) {
            Thread.sleep(100);
        }
        assertEquals("racing", 8, phone.get("racePhase"));
    }

    private int raceTime() throws Exception {
        return ((Integer) phone.get("raceTime")).intValue();
    }

    /** Ends the game, so the next method can start one in this JVM. */
    @After
    public void quit() throws Exception {
        Phone.end(phone);
    }
}
