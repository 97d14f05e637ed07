/*
 * Checks demo-mode starts and the '#' keypad codes by starting the game with JAD properties,
 * walking its menus with key presses and watching either (state, screen) pairs or the racePhase
 * field. boot() gets past the language and sound questions, toMainMenu() goes on through licensor
 * and title, and racePhase(int, long) polls for state 5 with a phase at or beyond the wanted one.
 * Several tests read score or hudVisible right after phone.type with no wait, so those codes must
 * act within the key handling. quit() ends each game so the next method can start one.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Demo mode (JAD property UNITYDEMOMODE) and the keypad codes, typed as '#' and digits through the
 * canvas (notes: io.md §7, race.md §4). The methods share one JVM, so each ends its game before the
 * next starts one; the first start answers the language question, later ones find it stored.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoAndCodesTest {
    /**
     * Assigned by boot() in each method and ended in quit().
     */
    private Phone phone;

    /** Demo: the title leads into a race, the community stays off, and giving up returns to the main menu. */
    @Test
    public void a_demoTitleStartsARace() throws Exception {
        // Both properties are given so the test shows that demo mode skips the community sign-in
        // the operator would bring, going straight to the licensor, screen 5.
        boot("UNITYDEMOMODE: 1", "OPERATORCOMMUNITY: XYZ");
        assertTrue("licensor, no community sign-in", phone.waitFor(3, 5, 5000));
        phone.press(Phone.FIRE);
        assertTrue("title", phone.waitFor(3, 4, 5000));
        phone.press(Phone.FIRE);
        // racePhase(8, ...) waits for phase 8 or later, which the other tests treat as racing.
        assertTrue("a race, not the main menu", racePhase(8, 15000));
        phone.type("#1989"); // lose: fourth place, out of time
        assertTrue("retry or give up", racePhase(14, 10000));
        phone.press(Phone.SOFT_RIGHT); // give up
        assertTrue("main menu", phone.waitFor(3, 6, 5000));
        // The demo main menu has High scores and no Community row.
        assertArrayEquals(new String[] {"New career", "Quick race", "Options", "High scores", "Help", "About", "Exit"},
                phone.rows());
    }

    /** The title's timeout does the same as its key. */
    @Test
    public void b_demoTitleTimeoutStartsARace() throws Exception {
        boot("UNITYDEMOMODE: 1");
        // No key is pressed: the licensor screen times out by itself into the title, screen 4.
        assertTrue("title after the licensor's timeout", phone.waitFor(3, 4, 5000));
        // Phase 1 or later proves a race started; the 13 s allow for the title's own timeout.
        assertTrue("a race after the title's timeout", racePhase(1, 13000));
    }

    /** #6736 on the main menu: every rally of the quick race's choice is unlocked and can be raced. */
    @Test
    public void c_code6736UnlocksAllRallies() throws Exception {
        toMainMenu();
        // The code is typed on the main menu itself; one DOWN then moves to Quick race, the second
        // row.
        phone.type("#6736");
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE); // quick race
        assertTrue("car choice", phone.waitFor(3, 24, 5000));
        phone.press(Phone.FIRE);
        assertTrue("rally choice", phone.waitFor(3, 26, 5000));
        // Checks sixteen rallies in turn, one RIGHT each; the first row names the rally shown and
        // ends in "(locked)" when it cannot be raced.
        for (int i = 0; i < 16; i++) {
            assertFalse("rally " + i + ": " + phone.rows()[0], phone.rows()[0].endsWith("(locked)"));
            phone.press(Phone.RIGHT); // from the newest rally, 15, round to 15 again
        }
        assertEquals(15, ((Integer) phone.get("unlockedStages")).intValue()); // the career's too
        phone.press(Phone.FIRE);
        assertTrue("the last rally is raced", racePhase(1, 15000));
        // selectedTrack confirms that the race runs on the rally left shown after the loop, number
        // 15.
        assertEquals(15, ((Integer) phone.get("selectedTrack")).intValue());
    }

    /** Codes in a quick race: labels, no wreck or points outside a career, the clock, the win. */
    @Test
    public void d_codesInAQuickRace() throws Exception {
        toMainMenu();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue(phone.waitFor(3, 24, 5000));
        phone.press(Phone.FIRE);
        assertTrue(phone.waitFor(3, 26, 5000));
        phone.press(Phone.FIRE);
        assertTrue("racing", racePhase(8, 15000));
        // The array is fetched once and kept: #2005 and #2006 fill its three rows in place, and
        // typing them again sets the rows back to null, which the comparison with new char[3][]
        // checks.
        char[][] labels = (char[][]) phone.get("debugLabels");
        phone.type("#2005#2006");
        // Gives the labels over a second to get their first values before they are parsed as
        // positive numbers.
        Thread.sleep(1200);
        assertTrue("frame rate", Integer.parseInt(new String(labels[0])) > 0);
        assertTrue("free memory", Integer.parseInt(new String(labels[1])) > 0);
        assertTrue("total memory", Integer.parseInt(new String(labels[2])) > 0);
        phone.type("#2005#2006");
        assertArrayEquals(new char[3][], labels);

        // hudVisible and score are read before the three codes so their effects can be compared:
        // the HUD flips, score stays, and the phase stays at 8.
        boolean hud = ((Boolean) phone.get("hudVisible")).booleanValue();
        int score = ((Integer) phone.get("score")).intValue();
        phone.type("#7469#2769#2264");
        assertEquals(!hud, ((Boolean) phone.get("hudVisible")).booleanValue());
        assertEquals("no points outside a career", score, ((Integer) phone.get("score")).intValue());
        assertEquals(8, racePhase()); // and no wreck

        phone.type("#8463");
        // 359000 ms is 5:59, so time runs out within the next 3 s and the race reaches phase 12.
        assertTrue("the clock stands at 5:59", ((Integer) phone.get("raceTime")).intValue() >= 359000);
        assertTrue("time over", racePhase(12, 3000));
        assertTrue("retry", racePhase(14, 10000));
        phone.press(Phone.SOFT_LEFT); // restart
        assertTrue("racing again", racePhase(8, 15000));
        // #1983 ends the race in first place, unlike #1989 in a_, which loses it.
        phone.type("#1983");
        assertTrue("finished", racePhase(11, 3000));
        assertEquals(1, ((Integer) phone.get("racePosition")).intValue());
        // The results come as state 10, screen 42, whose third row gives the position.
        assertTrue("results", phone.waitFor(10, 42, 15000));
        assertEquals("Position: 1", phone.rows()[2]);
    }

    /** Codes in a career race: #2769 adds 5000 points, #2264 wrecks the car. */
    @Test
    public void e_codesInACareerRace() throws Exception {
        toMainMenu();
        phone.press(Phone.FIRE); // new career
        assertTrue("driver name", phone.waitFor(3, 22, 5000));
        phone.press(Phone.LEFT); // the stray "_" of the first text entry
        phone.type("2");
        // Waits a second after the letter key before the left soft key accepts the name, so the
        // multi-tap letter is no longer pending.
        Thread.sleep(1000);
        phone.press(Phone.SOFT_LEFT);
        assertTrue("car choice", phone.waitFor(3, 24, 5000));
        phone.press(Phone.FIRE);
        assertTrue(phone.waitFor(3, 26, 5000));
        phone.press(Phone.FIRE);
        assertTrue("racing", racePhase(8, 15000));
        int score = ((Integer) phone.get("score")).intValue();
        phone.type("#2769");
        // The 5000 points are in score at once, with no wait after the code.
        assertEquals(score + 5000, ((Integer) phone.get("score")).intValue());
        phone.type("#2264");
        assertTrue("wrecked", racePhase(13, 3000));
        // After the wreck (phase 13) the game moves to state 5, screen 45, the restart question.
        assertTrue("restart?", phone.waitFor(5, 45, 10000));
    }

    /** #3000 forgets the community name the player logged in with. */
    @Test
    public void f_code3000ForgetsCommunityName() throws Exception {
        boot("OPERATORCOMMUNITY: XYZ");
        assertTrue("log in or play offline", phone.waitFor(3, 52, 10000));
        phone.press(Phone.FIRE);
        assertTrue("user name", phone.waitFor(3, 53, 5000));
        phone.press(Phone.LEFT);
        phone.type("234"); // ADG
        phone.press(Phone.FIRE);
        assertTrue("logged in", phone.waitFor(3, 57, 5000));
        assertEquals("ADG", new String(phone.screen.getDisplayText(false)));
        phone.type("#3000");
        // After #3000 the stored name is empty; the code works on the login answer screen, outside
        // the main menu.
        assertEquals("", new String(phone.screen.getDisplayText(false)));
    }

    /** Starts the game and answers the language (first start only) and sound questions. */
    private void boot(String... jad) throws Exception {
        phone = Phone.start(jad);
        // Polls in 200 ms steps until the sound question, screen 1, shows; whenever the language
        // list, screen 0, shows, FIRE takes its first row. The 20 s deadline is checked on each
        // round, so a game that never asks about sound fails with "sound question".
        for (long end = System.currentTimeMillis() + 20000; !phone.waitFor(3, 1, 200); ) {
            if (phone.waitFor(3, 0, 200)) {
                phone.press(Phone.FIRE);
            }
            assertTrue("sound question", System.currentTimeMillis() < end);
        }
        phone.press(Phone.SOFT_RIGHT); // no sound
    }

    /** A normal start up to the main menu. */
    private void toMainMenu() throws Exception {
        boot();
        assertTrue("licensor", phone.waitFor(3, 5, 5000));
        phone.press(Phone.FIRE);
        assertTrue("title", phone.waitFor(3, 4, 5000));
        phone.press(Phone.FIRE);
        assertTrue("main menu", phone.waitFor(3, 6, 5000));
    }

    private int racePhase() throws Exception {
        // Reads the racePhase field by name; it holds an Integer.
        return ((Integer) phone.get("racePhase")).intValue();
    }

    /** Waits until the race state shows the phase (or a later one). */
    private boolean racePhase(int phase, long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(100)) {
            // The state and the phase are checked together on each 100 ms poll, and a later phase
            // also ends the wait: asking for 12 returns true at 14.
            if (phone.state() == 5 && racePhase() >= phase) {
                return true;
            }
        }
        return false;
    }

    /** Ends the game, so the next method can start one in this JVM. */
    @After
    public void quit() throws Exception {
        Phone.end(phone);
    }
}
