/*
 * Plays quick races end to end by key presses. quickRace brings each test to the car choice, and
 * the checks read row texts, screen ids and private fields through Phone. The first test drives a
 * whole race with the autopilot and checks timing, results, the unlock and the new table entry.
 * The second uses cheat key sequences to reach the failed-race branches and a win quickly. The
 * third skips the menus and queues the track reader for every track and hazard ordinal, checking
 * what it reads.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import org.junit.After;
import org.junit.Test;

/**
 * Quick race: main menu → car → rally → race → results, unlock and name entry, or the retry/quit
 * screen of a failed race. The methods share one JVM (surefire forks per class): each starts its
 * own game and ends it in @After. Record stores are empty at each JVM start, so only rally 1
 * (index 0: two rivals, qualifying place 3, any finish qualifies) is unlocked.
 */
public class QuickRaceTest {
    private Phone phone;

    /** The job, by keys; the autopilot drives rally 1 (about 90 s). Splits: timeLeft + raceTime at the finish. */
    @Test
    public void raceOnRallyOneGivesResultsUnlockAndNameEntry() throws Exception {
        quickRace();
        // car choice: six cars, LEFT/RIGHT wrap; Info opens the description; Back to the main menu
        Set<String> cars = new HashSet<String>();
        // Six distinct first rows mean six cars. Six RIGHTs land back on the first car, and the
        // LEFT after them shows the last car, so the list wraps both ways.
        for (int i = 0; i < 6; i++) {
            cars.add(phone.rows()[0]);
            phone.press(Phone.RIGHT);
        }
        assertEquals(6, cars.size());
        assertEquals("Citroen", phone.rows()[0]);
        phone.press(Phone.LEFT);
        assertEquals("Skoda", phone.rows()[0]);
        // RIGHT returns to the first car; DOWN moves to the Info row, whose FIRE opens screen 25.
        phone.press(Phone.RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue("car description", phone.waitFor(3, 25, 2000));
        // SOFT_RIGHT steps back one screen at a time: description to car choice 24, then car
        // choice to main menu 6; DOWN and FIRE open Quick race again.
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.waitFor(3, 24, 2000));
        phone.press(Phone.SOFT_RIGHT);
        assertTrue("back to the main menu", phone.waitFor(3, 6, 2000));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue(phone.waitFor(3, 24, 2000));

        // rally choice: rally 2 is locked and does not start; rally 1 has its description and starts
        phone.press(Phone.FIRE);
        assertTrue("rally choice", phone.waitFor(3, 26, 2000));
        assertEquals("Monte Carlo", phone.rows()[0].trim());
        phone.press(Phone.LEFT);
        assertEquals("Wales (locked)", phone.rows()[0]);
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        assertEquals("Sweden (locked)", phone.rows()[0]);
        // Neither FIRE nor SOFT_LEFT leaves screen 26 while a locked rally is shown.
        phone.press(Phone.FIRE);
        phone.press(Phone.SOFT_LEFT);
        assertTrue("a locked rally does not start", phone.waitFor(3, 26, 1000));
        phone.press(Phone.LEFT);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue("rally description", phone.waitFor(3, 28, 2000));
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.waitFor(3, 26, 2000));
        phone.press(Phone.FIRE);
        // The 20 s allow for the loading screen before state 5.
        assertTrue("loading, then the race", phone.waitFor(5, -1, 20000));

        // Phase 11 is "finished"; the 150 s cap is far above the roughly 90 s race.
        phone.drive(11, 150000);
        assertEquals("finished", 11, i("racePhase"));
        int time = i("raceTime");
        int[] splits = (int[]) phone.get("splitTimes");
        // The four splits rise strictly, and the last one is the race time itself.
        assertTrue(0 < splits[0] && splits[0] < splits[1] && splits[1] < splits[2] && splits[2] < splits[3]);
        assertEquals(time, splits[3]);
        // For example, a race time of 90000 must leave timeLeft at 168000 - 90000 = 78000.
        assertEquals("42 s at the start and per split", 4 * 42000, i("timeLeft") + time);

        assertTrue("result screen", phone.waitFor(10, 42, 15000));
        int place = i("racePosition");
        assertTrue(place >= 1 && place <= 3);
        // For time 93456: 93456 / 60000 = 1, 93456 / 1000 % 60 = 33, and 93456 / 10 % 100 = 45,
        // giving "Time:  1:33.45".
        String shown = String.format("Time:  %d:%02d.%02d", time / 60000, time / 1000 % 60, time / 10 % 100);
        assertArrayEquals(new String[] {"Monte Carlo", shown, "Position: " + place}, phone.rows());
        phone.press(Phone.FIRE);
        assertTrue("unlock screen", phone.waitFor(10, 44, 2000));
        // The first row is passed as the message so a failure shows the text on screen.
        assertTrue(phone.rows()[0], phone.rows()[0].startsWith("Sweden unlocked"));
        // The counter goes from 0 to 1.
        assertEquals(1, i("unlockedTracks"));

        phone.press(Phone.FIRE);
        assertTrue("name entry for a top-10 time", phone.waitFor(10, 48, 2000));
        phone.type("2266622"); // multi-tap B, O, B
        assertEquals("BOB", phone.rows()[1].replace("_", ""));
        // For example, table times 60000, 95000, 120000 and a time of 95000 give at = 2, after the
        // equal time.
        int at = 0;
        while (phone.screen.trackTimes[0][at] <= time) {
            at++; // the new time goes after equal ones
        }
        phone.press(Phone.SOFT_LEFT);
        assertTrue("back to the car choice", phone.waitFor(3, 24, 2000));
        assertEquals("BOB", new String(phone.screen.trackTimeNames[0][at]));
        assertEquals(time, phone.screen.trackTimes[0][at]);
        phone.press(Phone.FIRE);
        assertTrue(phone.waitFor(3, 26, 2000));
        // The rally list now opens on the newly unlocked rally.
        assertEquals("rally 2 now startable", "Sweden", phone.rows()[0].trim());
    }

    /**
     * The branches after a race: not qualified (cheat #1989 places the car 4th, past qualifying
     * place 3) and time over both end in screen 46, whose left key restarts and right key quits;
     * a win (cheat #1983) on a rally older than the newest unlocked one gives screen 43, no unlock.
     */
    @Test
    public void resultsBranchOnQualifyingTimeAndNewestRally() throws Exception {
        // Same start as the first test; cheats replace the driving here.
        quickRace();
        phone.type("#6736"); // cheat: all 16 rallies unlocked (keypad 6 also steps the car)
        startRallyOne();
        phone.type("#1989");
        // Phase 14 is the end of a failed race; phase also checks that screen 46 shows.
        phase(14, "not qualified");
        assertEquals(3, phone.screen.qualifyingPlace);
        assertEquals(4, i("racePosition"));
        assertEquals("Not qualified: finish in the top 3. Restart?", phone.rows()[0]);
        phone.press(Phone.SOFT_LEFT);
        // SOFT_LEFT on screen 46 restarts the race at once: state 5, an early phase and a zero
        // clock.
        assertTrue("restarted", phone.state() == 5 && i("racePhase") < 8 && i("raceTime") == 0);

        phase(8, "racing again");
        phone.set("timeLeft", new Integer(300)); // 42 s of waiting cut short: no key reaches the clock
        phase(12, "time over");
        phase(14, "stopped after the time over");
        // The clock stops at 0 rather than going negative.
        assertEquals(0, i("timeLeft"));
        phone.press(Phone.SOFT_RIGHT);
        // SOFT_RIGHT on screen 46 quits; leaving the race may take longer, hence 10 s.
        assertTrue("quit to the main menu", phone.waitFor(3, 6, 10000));

        // Quick race is the second main menu row.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue(phone.waitFor(3, 24, 2000));
        startRallyOne();
        phone.type("#1983");
        // A win on rally 1 with every rally already open gives screen 43 instead of 42, and
        // unlockedTracks stays at the 15 the cheat set.
        assertTrue("results without unlock", phone.waitFor(10, 43, 15000));
        assertEquals("Position: 1", phone.rows()[2]);
        assertEquals(15, i("unlockedTracks"));
    }

    /**
     * The track reader (load task 9) on every track file and every hazard ordinal: three splits then
     * the finish, the hazard the ordinal-th of types 15/16/17. The task is queued from the menu
     * through the game's own enqueueCommand, as a race load would do, one track at a time.
     */
    @Test
    public void trackReaderFindsSplitsFinishAndHazard() throws Exception {
        quickRace();
        // Sixteen tracks times three ordinals means 48 reads, each checked on its own.
        for (int track = 0; track < 16; track++) {
            for (int ordinal = 0; ordinal < 3; ordinal++) {
                // The inputs and the queued command change together under the game's lock, so the
                // game thread, where it takes that lock, cannot start task 9 on half-set fields.
                synchronized (phone.get("lock")) {
                    phone.set("selectedTrack", new Integer(track));
                    phone.set("checkpointOrdinal", new Integer(ordinal));
                    phone.set("trackLength", new Integer(0)); // task 8 clears it before a race
                    phone.screen.enqueueCommand(9);
                }
                // Waits up to 50 × 20 ms = 1 s for the load queue to empty.
                for (int t = 0; t < 50 && i("loadPending") > 0; t++) {
                    Thread.sleep(20);
                }
                assertEquals("track read", 0, i("loadPending"));
                String at = "track " + track + " ordinal " + ordinal;
                byte[] kinds = (byte[]) phone.get("eventKinds");
                int finishes = 0, splits = 0;
                // Kind 0 counts as a finish and kind 1 as a split; exactly one and three are
                // expected.
                for (byte k : kinds) {
                    finishes += k == 0 ? 1 : 0;
                    splits += k == 1 ? 1 : 0;
                }
                assertEquals(at, 1, finishes);
                assertEquals(at, 3, splits);
                int[] parts = phone.screen.sectionLengths;
                int length = i("trackLength");
                assertTrue(at, parts[0] > 0 && parts[1] > 0 && parts[2] > 0 && parts[3] > 0);
                // The four section lengths, each positive, must add up to the whole track.
                assertEquals(at, length, parts[0] + parts[1] + parts[2] + parts[3]);
                Method run = GameScreen.class.getDeclaredMethod("matchRun", int[].class, int.class, int.class, int.class);
                run.setAccessible(true);
                // Element 0 of matchRun's result for these arguments is taken as the finish
                // position and must lie after the third split.
                int finish = ((int[]) run.invoke(phone.screen, new int[] {0}, length, 0, 0))[0];
                assertTrue(at, finish > parts[0] + parts[1] + parts[2]);
                // 150 << 12 is 614400; for example, length 5000000, finish 4800000 and parts[0]
                // 500000 give 700000, which passes.
                assertTrue(at + ": run-out to the first split after the wrap", length - finish + parts[0] >= 150 << 12);
                int[] targets = phone.screen.targetSplits;
                assertTrue(at, 0 < targets[0] && targets[0] < targets[1] && targets[1] < targets[2] && targets[2] < targets[3]);
                byte[] types = (byte[]) phone.get("obstacleTypes");
                int hazard = i("checkpointObstacle"), seen = 0;
                // Counts hazards of types 15 to 17 before the chosen obstacle; that count must
                // equal the ordinal, so ordinal 2 chooses the third such hazard.
                for (int k = 0; k < hazard; k++) {
                    seen += types[k] == 15 || types[k] == 16 || types[k] == 17 ? 1 : 0;
                }
                assertTrue(at, types[hazard] == 15 || types[hazard] == 16 || types[hazard] == 17);
                assertEquals(at, ordinal, seen);
                int y = i("checkpointY");
                assertTrue(at, y > 0 && y < length);
            }
        }
    }

    /**
     * Unboxes an int field of GameScreen; any other field type fails with ClassCastException.
     */
    private int i(String field) throws Exception {
        return ((Integer) phone.get(field)).intValue();
    }

    /** Starts the game, answers language and sound, and opens Quick race (car choice). */
    private void quickRace() throws Exception {
        // Like Phone.boot followed by toMainMenu, but with 10 s for the sound question; after the
        // skip loop it presses DOWN and FIRE to reach Quick race without confirming screen 6
        // first.
        phone = Phone.start();
        assertTrue("language list", phone.waitFor(3, 0, 20000));
        phone.press(Phone.FIRE);
        assertTrue(phone.waitFor(3, 1, 10000));
        phone.press(Phone.SOFT_RIGHT); // no sound
        for (int i = 0; i < 5 && !phone.waitFor(3, 6, 300); i++) {
            phone.press(Phone.FIRE); // licensor, title
        }
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue("car choice", phone.waitFor(3, 24, 2000));
    }

    /** From the car choice with all rallies unlocked (the list opens on the last) to racing on rally 1. */
    private void startRallyOne() throws Exception {
        // With every rally open, the list opens on its last entry, so RIGHT wraps to rally 1.
        phone.press(Phone.FIRE);
        assertTrue(phone.waitFor(3, 26, 2000));
        assertEquals("Wales", phone.rows()[0].trim());
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        phase(8, "racing");
    }

    /** Waits for the race phase; phase 14 is the retry/quit screen 46 of a quick race. */
    private void phase(int phase, String what) throws Exception {
        // Polls up to 300 × 50 ms = 15 s; the assertEquals that follows reports the phase actually
        // reached.
        for (int t = 0; t < 300 && !(phone.state() == 5 && i("racePhase") == phase); t++) {
            Thread.sleep(50);
        }
        assertEquals(what, phase, i("racePhase"));
        assertTrue(what, phase != 14 || phone.waitFor(5, 46, 1000));
    }

    /** Ends the game, so the next method can start one in this JVM. */
    @After
    public void quit() throws Exception {
        // Also works when start failed and phone is null: end still destroys a running MIDlet.
        Phone.end(phone);
    }
}
