/*
 * Drives the game through a Phone started with a community operator property, checking the login
 * choice, the offline and online main menus, the empty online boards and the rating thanks. Each
 * test starts through boot() or community(), steers with key presses and waits on (state, screen)
 * pairs with phone.waitFor, then reads game fields by name with phone.get. quit() ends the game
 * after every method. Method order matters: a_ must run before b_ logs in, and c_ to e_ go through
 * community(), which accepts either the login choice or the welcome-back screen that the earlier
 * login may bring.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The operator community as a player meets it, answered by the stand-in CommunityInfo. The methods
 * share one JVM (surefire forks per class), so each ends its game before the next starts one, and
 * the stand-in's record of this run (who logged in) carries over: they run in name order, the
 * offline start first, while nobody has logged in yet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CommunityTest {
    /** Any operator other than CNG/SPR/NXT: they log in with the name alone (no password screen 54). */
    static final String OPERATOR = "OPERATORCOMMUNITY: XYZ";

    /**
     * Assigned by boot() at the start of each method and handed to Phone.end in quit(), so every
     * method works on a new Phone.
     */
    private Phone phone;

    @Test
    public void a_playOfflineAtStart() throws Exception {
        boot();
        // Screen 52 is the login-or-offline choice; row 1 is its offline entry, so one DOWN from
        // the top row reaches it.
        assertTrue("not logged in: log in or play offline", phone.waitFor(3, 52, 5000));
        assertEquals("Play offline", phone.rows()[1]);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.toMainMenu();
        assertArrayEquals(new String[] {"New career", "Quick race", "Options", "Help", "About", "Exit"}, phone.rows());
        // After the offline choice the main menu has no Community row, unlike the online menu
        // checked in b_, where it is row 2.
        assertEquals(Boolean.TRUE, phone.get("playingOffline")); // offline
    }

    @Test
    public void b_signInAtStartWithTypedName() throws Exception {
        boot();
        assertTrue("not logged in", phone.waitFor(3, 52, 5000));
        phone.press(Phone.FIRE); // log in or register
        assertTrue("user name", phone.waitFor(3, 53, 5000));
        // logIn() types ADG and sends it; screen 57 then shows the answer, whose first row names
        // the typed user.
        logIn();
        assertTrue("login answered", phone.waitFor(3, 57, 5000));
        assertEquals("Logged in as ADG.", phone.rows()[0]);
        phone.toMainMenu();
        assertEquals("Community", phone.rows()[2]);
        assertEquals(Boolean.FALSE, phone.get("playingOffline")); // online
        // getDisplayText(false) returns the stored community name as chars, compared here as a
        // String.
        assertEquals("ADG", new String(phone.screen.getDisplayText(false)));
        phone.screen.setInputText(null); // the service hands in no name: the typed one stays
        assertEquals("ADG", new String(phone.screen.getDisplayText(false)));
    }

    @Test
    public void c_onlineBestTimesOfARallyAreEmpty() throws Exception {
        community();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE); // online best times
        // Screen 63 lists the rallies and screen 64 shows one rally's board; nobody has posted a
        // time in this run, so the board holds no entries.
        assertTrue("rally list", phone.waitFor(3, 63, 5000));
        phone.press(Phone.FIRE); // the first rally
        assertTrue("board of the rally", phone.waitFor(3, 64, 5000));
        // entryCount of the scoreBoard field counts the rows the board holds.
        assertEquals(0, ((BitmapFont) phone.get("scoreBoard")).entryCount);
        assertArrayEquals(new String[] {"No entries yet."}, phone.rows());
        // extraLines holds the lines shown below the board; its first says where the player
        // stands, here unranked.
        assertEquals("You are not ranked.", new String(((char[][]) phone.get("extraLines"))[0]));
    }

    @Test
    public void d_onlineTopTenIsEmpty() throws Exception {
        community();
        phone.press(Phone.FIRE); // online high scores
        assertTrue("top 10", phone.waitFor(3, 62, 5000));
        assertArrayEquals(new String[] {"No entries yet."}, phone.rows());
    }

    @Test
    public void e_ratingIsThanked() throws Exception {
        community();
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE); // rate the game
        assertTrue("ratings", phone.waitFor(3, 58, 5000));
        phone.press(Phone.FIRE); // the first row, "Superb"
        assertTrue("thanks", phone.waitFor(3, 59, 5000));
        assertArrayEquals(new String[] {"Thank you for rating!"}, phone.rows());
        phone.press(Phone.FIRE);
        // After the thanks (screen 59), FIRE returns to the community menu, screen 65, the same
        // screen community() opens.
        assertTrue("back in the community menu", phone.waitFor(3, 65, 5000));
    }

    /** Starts the game and answers language and sound, up to the community's first answer. */
    private void boot() throws Exception {
        phone = Phone.boot(OPERATOR);
    }

    /** Starts the game online (logging in unless the service or the game knows the player) and opens the community menu. */
    private void community() throws Exception {
        boot();
        // Either screen 51 (welcome back) or 52 (log in) may come, depending on whether an earlier
        // method has already logged in, so both are accepted and the branch below handles each.
        int shown = await(5000, 51, 52);
        assertTrue("welcome back or log in", shown >= 0);
        if (shown == 52) {
            phone.press(Phone.FIRE);
            assertTrue(phone.waitFor(3, 53, 5000));
            logIn();
            assertTrue(phone.waitFor(3, 57, 5000));
        } else {
            phone.press(Phone.FIRE); // continue as ADG
        }
        phone.toMainMenu();
        // Two DOWNs from the top of the online main menu reach row 2, Community, as b_ asserts.
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue("community menu", phone.waitFor(3, 65, 5000));
    }

    /**
     * Types the name ADG in the user-name screen and sends it. LEFT first clears the field: the
     * game's first text entry starts with a stray "_" (GameScreen.lastKey is never set to -1).
     */
    private void logIn() throws Exception {
        phone.press(Phone.LEFT);
        phone.type("234"); // multi-tap A, D, G
        phone.press(Phone.FIRE);
    }

    /** Waits for one of the menu screens to be shown (seen twice, a frame apart); -1 when none is. */
    private int await(long ms, int... screens) throws Exception {
        int last = -1;
        // The sleep is the loop's update step, so the first check runs at once and later ones
        // follow every 100 ms until the deadline.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(100)) {
            // Only state 3 counts as a menu; any other state reads as -1, which also breaks a
            // pending two-poll match.
            int now = phone.state() == 3 ? phone.screenId() : -1;
            for (int id : screens) {
                // A screen must be seen on two polls in a row, 100 ms apart: 52 then 52 returns
                // 52, while 52 then -1 keeps waiting.
                if (id == now && now == last) {
                    return id;
                }
            }
            last = now;
        }
        return -1;
    }


    /** Ends the game, so the next method can start one in this JVM. */
    @After
    public void quit() throws Exception {
        Phone.end(phone);
    }
}
