/*
 * Plays careers on a test phone through key presses, typed key sequences and direct reads and
 * writes of the canvas's fields by name, checking screen ids, visible rows and the points table.
 * The helpers keep the order the game needs. boot reaches the main menu, newCareer names a driver
 * and picks the second car, race waits for race phase 8 before typing codes, assertResults waits
 * out the finish and checks the results rows, and next presses FIRE until a given screen shows.
 * quit runs after each method so the next one can start a game in the same JVM.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

/** The career as a player meets it. Each method starts its own game (empty record stores), quit() ends it. */
public class CareerTest {
    private Phone phone;

    @Test
    public void careerRaceScoresPointsAndStandings() throws Exception {
        boot();
        assertEquals("no career yet", "New career", phone.rows()[0]);
        phone.press(Phone.FIRE);
        assertTrue("driver name", phone.waitFor(3, 22, 5000));
        phone.press(Phone.SOFT_LEFT); // no name yet: nothing to accept
        phone.type("2");
        // Row 1 of the name screen shows the name being entered.
        assertEquals("A", phone.rows()[1]);
        phone.press(Phone.SOFT_RIGHT); // Delete
        phone.press(Phone.SOFT_RIGHT); // Back, as the name is empty
        assertTrue("back in the main menu", phone.waitFor(3, 6, 5000));
        phone.press(Phone.FIRE);
        assertTrue(phone.waitFor(3, 22, 5000));
        phone.type("22*6663"); // multi-tap B, then lower case o and d
        assertEquals("Bod", phone.rows()[1]);
        phone.press(Phone.LEFT);
        phone.type("9");
        assertEquals("Bow", phone.rows()[1]);
        phone.press(Phone.SOFT_LEFT);
        assertTrue("car", phone.waitFor(3, 24, 5000));
        phone.press(Phone.RIGHT); // the Ford
        phone.press(Phone.FIRE);
        assertTrue("rally", phone.waitFor(3, 26, 5000));
        phone.press(Phone.RIGHT);
        assertEquals("Sweden (locked)", phone.rows()[0]);
        phone.press(Phone.FIRE); // a locked rally cannot be started
        // The short wait checks that screen 26 is still shown after FIRE.
        assertTrue(phone.waitFor(3, 26, 1000));
        phone.press(Phone.LEFT);
        phone.press(Phone.FIRE); // Monte Carlo, no record of our own yet: straight into the race
        race("#1983");
        assertResults(1, "Points: 10");
        // After the first results the game shows screens 37, 39, 40 and 27 in that order, and each
        // next call presses FIRE until the screen appears.
        next(37);
        assertArrayEquals(new String[] {"5000 points to the next upgrade"}, phone.rows());
        next(39);
        assertTrue(phone.rows()[0], phone.rows()[0].matches("1.*Ford.*"));
        next(40);
        // The pattern requires the player's Ford in first place with 10 at the end of the line.
        assertTrue(phone.rows()[0], phone.rows()[0].matches("1.*Ford.*10"));
        assertPoints(10);
        next(27);
        // After the win the canvas already points at the next rally, index 1.
        assertEquals("next rally", 1, phone.get("selectedTrack"));
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.waitFor(3, 6, 5000));
        assertEquals("Continue career", phone.rows()[0]);
        phone.press(Phone.FIRE);
        assertTrue(phone.waitFor(3, 27, 5000));
        assertEquals("Sweden ", phone.rows()[0]);
        // Car index 1 is the Ford, picked by one RIGHT from car 0.
        assertEquals("the career's car", 1, phone.get("selectedCar"));
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.waitFor(3, 6, 5000));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE); // New career
        // With a career saved, New career is the second row, so DOWN comes first, and screen 21
        // asks before the old career is replaced.
        assertTrue("replace the career?", phone.waitFor(3, 21, 5000));
        phone.press(Phone.SOFT_LEFT);
        assertTrue(phone.waitFor(3, 22, 5000));
        // Replacing the career leaves six zero totals, one per car.
        assertArrayEquals(new short[6], (short[]) phone.get("carRecords"));
    }

    @Test
    public void pointsGoByPlaceAndMoveOnABetterReplay() throws Exception {
        newCareer();
        phone.press(Phone.FIRE);
        race("#1989"); // last
        assertResults(6, "Points: 3");
        assertPoints(3);
        for (int screen : new int[] {37, 39, 40, 27}) {
            next(screen);
        }
        phone.press(Phone.LEFT); // Monte Carlo again, now with a record of our own
        phone.press(Phone.FIRE);
        assertTrue("race options", phone.waitFor(3, 31, 5000));
        assertArrayEquals(new String[] {"Race against the standard times", "Race against your best time"}, phone.rows());
        phone.press(Phone.FIRE); // the standard times
        race("#2769#1983"); // 5000 bonus points and a win
        assertResults(1, "Points: 10");
        // Row 4, after the points line, holds the bonus.
        assertEquals("Bonus: 5000", phone.rows()[4]);
        assertPoints(10); // the 3 of the last place were taken back
        next(38); // 5000 points reach the first upgrade
        assertArrayEquals(new String[] {"New upgrade: Handling 1"}, phone.rows());
    }

    @Test
    public void ghostFollowsOwnBestSplitsAndAWreckRestartsOrQuits() throws Exception {
        newCareer();
        // Our own splits of Monte Carlo unlike the targets (driving such a record takes minutes)
        int[] record = ((int[][]) phone.get("trackSplitRecords"))[0];
        // The stored splits become 30000, 60000, 90000 and 120000 ms.
        for (int i = 0; i < 4; i++) {
            record[i] = 30000 * (i + 1);
        }
        phone.press(Phone.FIRE);
        assertTrue("race options", phone.waitFor(3, 30, 5000));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE); // against our own best
        race("");
        assertSame(record, phone.get("bestSplits"));
        assertEquals("ghost", 4, phone.get("rivalState"));
        // Polls every 100 ms, at most 150 times, until rivalSpeed reaches the given value.
        for (int i = 0; i < 150 && ((Integer) phone.get("rivalSpeed")).intValue() < 204800; i++) {
            Thread.sleep(100); // the ghost first speeds up, then keeps to the splits
        }
        Object lock = phone.get("lock");
        // The write and the later reads both hold the canvas's lock, so they cannot interleave
        // with a game update.
        synchronized (lock) { // the race clock moved on into the third section: minutes saved
            phone.set("raceTime", new Integer(70000));
        }
        Thread.sleep(500);
        synchronized (lock) {
            int[] sections = (int[]) phone.get("sectionLengths");
            int time = ((Integer) phone.get("raceTime")).intValue();
            // After 500 ms the clock has moved on from 70000 and is still before the third split
            // at 90000.
            assertTrue(time > 70000 && time < 90000);
            // The ghost's position is the first two sections plus the third scaled by ((time -
            // 60000) << 12) / 30000; at 75000 that fraction is 2048, half in 12-bit terms, passed
            // to GameScreen.mulFixed with the third length.
            assertEquals("between the 2nd and 3rd split", sections[0] + sections[1]
                    + GameScreen.mulFixed(sections[2], ((time - 60000) << 12) / 30000), ((int[]) phone.get("rivalPosition"))[1]);
        }
        phone.type("#2264"); // damage 100
        wrecked();
        phone.press(Phone.SOFT_LEFT); // restart
        race("#2264");
        // wrecked waits for race phase 14 and then expects the restart question on screen 45.
        wrecked();
        phone.press(Phone.SOFT_RIGHT); // quit
        assertTrue("quit to the main menu", phone.waitFor(3, 6, 10000));
    }

    @Test
    public void seasonEndsAfterRally16WithTheHighScore() throws Exception {
        newCareer();
        phone.press(Phone.FIRE);
        race("#6736#1983"); // all rallies unlocked, and a win
        assertResults(1, "Points: 10");
        for (int screen : new int[] {37, 39, 40, 27}) {
            next(screen);
        }
        assertEquals("Wales ", phone.rows()[0]);
        phone.press(Phone.FIRE);
        race("");
        // the career score gains best/10 - time/10 for the rally's first time (best: 6:00.00)
        int expected = ((Integer) phone.get("totalScore")).intValue() + 36000 - (((int[]) phone.get("targetSplits"))[3] - 1000) / 10;
        phone.type("#1983");
        assertResults(1, "Points: 10");
        for (int screen : new int[] {39, 40, 41}) { // no upgrade screen at the season's end
            next(screen);
        }
        assertArrayEquals(new String[] {"Champion with 20 points!"}, phone.rows());
        next(13);
        String table = Arrays.toString(phone.rows());
        // The pattern needs a rank digit, a dot, " T:" and exactly the expected score; the word
        // boundary keeps 65001 from matching 6500.
        assertTrue(table, table.matches(".*\\d\\. T:" + expected + "\\b.*"));
        // Up to five FIRE presses, each followed by a 500 ms wait, until the main menu shows.
        for (int i = 0; i < 5 && !phone.waitFor(3, 6, 500); i++) {
            phone.press(Phone.FIRE);
        }
        // The first row reads New career again, as before any career was started.
        assertEquals("the career is over", "New career", phone.rows()[0]);
    }

    private void wrecked() throws Exception {
        // Polls every 100 ms, up to 15 s, for race phase 14.
        for (int i = 0; i < 150 && ((Integer) phone.get("racePhase")).intValue() != 14; i++) {
            Thread.sleep(100);
        }
        assertEquals(45, phone.screenId());
        assertArrayEquals(new String[] {"Restart the race?"}, phone.rows());
    }

    /** Skips the finish message and checks the first results screen. */
    private void assertResults(int place, String points) throws Exception {
        // While still racing (state 5, phase below 11) it waits; the FIRE press then skips the
        // finish message.
        for (int i = 0; i < 50 && phone.state() == 5 && ((Integer) phone.get("racePhase")).intValue() < 11; i++) {
            Thread.sleep(100);
        }
        phone.press(Phone.FIRE);
        // Results use state 10 with screen 36, and rows 2 and 3 hold the place and the points.
        assertTrue("results", phone.waitFor(10, 36, 15000));
        assertEquals("Position: " + place, phone.rows()[2]);
        assertEquals(points, phone.rows()[3]);
    }

    /** The player's points and the opponents': the six places give 10, 8, 6, 5, 4, 3 once each. */
    private void assertPoints(int own) throws Exception {
        // The clone matters because the sort below would otherwise reorder the canvas's own array.
        short[] points = ((short[]) phone.get("carRecords")).clone();
        assertEquals(own, points[((Integer) phone.get("selectedCar")).intValue()]);
        Arrays.sort(points);
        // Each place's points go to exactly one car, so the sorted table is the same whatever
        // order the cars finished in.
        assertArrayEquals(new short[] {3, 4, 5, 6, 8, 10}, points);
    }

    /** Waits for the race to run (past the countdown) and types the codes. */
    private void race(String codes) throws Exception {
        // Racing means state 5 with race phase 8, polled every 100 ms for at most 15 s.
        for (int i = 0; i < 150 && !(phone.state() == 5 && ((Integer) phone.get("racePhase")).intValue() == 8); i++) {
            Thread.sleep(100);
        }
        assertEquals("racing", 8, phone.get("racePhase"));
        phone.type(codes);
    }

    /** FIRE until the screen is shown (a long page takes more than one). */
    private void next(int screen) throws Exception {
        // At most six FIRE presses, each followed by a 500 ms wait for the screen in the current
        // state.
        for (int i = 0; i < 6 && !phone.waitFor(phone.state(), screen, 500); i++) {
            phone.press(Phone.FIRE);
        }
        assertEquals(screen, phone.screenId());
    }

    /** Starts a career of the driver T with the Ford (not the first car), up to the rally choice. */
    private void newCareer() throws Exception {
        boot();
        phone.press(Phone.FIRE);
        assertTrue(phone.waitFor(3, 22, 5000));
        // One press of 8 enters T, enough of a name for the left soft key to accept.
        phone.type("8");
        phone.press(Phone.SOFT_LEFT);
        assertTrue(phone.waitFor(3, 24, 5000));
        // RIGHT moves to the second car, the Ford, before FIRE picks it.
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        assertTrue(phone.waitFor(3, 26, 5000));
    }

    /** Starts the game, answers language and sound, and goes on to the main menu. */
    private void boot() throws Exception {
        phone = Phone.boot();
        phone.toMainMenu();
    }

    /** Ends the game, so the next method can start one in this JVM. */
    @After
    public void quit() throws Exception {
        // Runs even when an assertion has failed, so a failing method still ends its game.
        Phone.end(phone);
    }
}
