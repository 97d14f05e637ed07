/*
 * Checks what the game saves to and loads from its record stores by playing through its menus.
 * Each test boots a fresh game to the main menu, acts through menus or cheat keys, then reads
 * record bytes with GameScreen.loadRecord or private tables through Phone. The two survival tests
 * pass the bytes from one game to the next with restart, compare the reloaded fields, and check
 * that saveProgress writes back identical bytes. The other tests rely on the default tables a
 * fresh store starts with.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Test;

/**
 * Record stores "a" (progress) and "b" (settings), the local best times and high scores, and reset
 * progress. The headless emulator keeps its record stores in memory and makes new, empty ones at
 * each start, so a restart is played as: the first game saves through its own menus and ends, its
 * records are read; a second game starts on an empty store (the language list shows), gets those
 * records into its store, and runs its boot again (states 0, 1: load tasks 1, 19, 16, 15 ...).
 */
public class RecordsTest {
    private Phone phone;

    /** Fresh install: a quick race's unlock is saved; the record time, the name and the sound setting survive a restart. */
    @Test
    public void quickRaceRecordAndSettingsSurviveRestart() throws Exception {
        boot();
        // Nothing has been saved yet on a fresh store.
        assertNull(GameScreen.loadRecord("a"));
        menu(1, 24); // quick race → car → Monte Carlo
        // The first FIRE opens the rally list on rally 1, and the second starts it.
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        win();
        assertTrue("results", phone.waitFor(10, 42, 20000));
        // The progress record already exists by the time the results screen shows.
        assertNotNull("the unlock of Sweden is saved on a fresh install", GameScreen.loadRecord("a"));
        phone.press(Phone.FIRE);
        assertTrue("Sweden unlocked", phone.waitFor(10, 44, 5000));
        phone.press(Phone.FIRE);
        assertTrue("new record: name", phone.waitFor(10, 48, 5000));
        phone.type("234"); // multi-tap A, D, G
        phone.press(Phone.SOFT_LEFT);
        assertTrue("car select", phone.waitFor(3, 24, 5000));
        // raceTime still holds the finished race's time after name entry.
        int time = ((Integer) phone.get("raceTime")).intValue();
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.waitFor(3, 6, 5000));
        // DOWN selects the sound row and RIGHT switches it on; record "b" is checked straight
        // away, so the change is written without leaving the screen.
        menu(2, 7); // options: sound on
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT);
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0}, GameScreen.loadRecord("b")); // sound on, English
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.waitFor(3, 6, 5000));
        // Screen 19 asks whether to exit, and SOFT_LEFT answers yes before the records are handed
        // over.
        menu(6, 19); // exit → yes
        phone.press(Phone.SOFT_LEFT);
        byte[] a = restart();
        // With record "b" present, the boot skips the language list.
        assertTrue("no language list: the sound question", phone.waitFor(3, 1, 20000));
        assertEquals(Boolean.TRUE, phone.get("soundOn"));
        assertEquals(0, ((Integer) phone.get("languageIndex")).intValue());
        assertEquals(1, ((Integer) phone.get("unlockedTracks")).intValue());
        int[][] times = (int[][]) phone.get("trackTimes");
        char[][][] names = (char[][][]) phone.get("trackTimeNames");
        assertEquals("ADG", new String(names[0][0]));
        assertEquals(time, times[0][0]);
        assertEquals("Amy", new String(names[0][1]));
        assertEquals("Moritz", new String(names[0][9])); // Eve dropped off the ten
        // Saving right after the reload must reproduce the bytes read before it, so load and save
        // round-trip unchanged.
        assertTrue(phone.screen.saveProgress(1));
        assertArrayEquals("the reload writes back what it read", a, GameScreen.loadRecord("a"));
    }

    /** A career race is saved at its end; name, car, rally, points and the time table survive a restart. */
    @Test
    public void careerSurvivesRestart() throws Exception {
        boot();
        // Row 0 of the main menu starts a new career on the driver-name screen 22; SOFT_LEFT
        // confirms the name.
        menu(0, 22); // new career: driver name
        phone.type("728"); // P, A, T
        phone.press(Phone.SOFT_LEFT);
        assertTrue("car select", phone.waitFor(3, 24, 5000));
        // The second car, index 1, is what challengeCar must hold after the restart.
        phone.press(Phone.RIGHT); // Ford
        menu(0, 26); // rally select
        phone.press(Phone.FIRE);
        win();
        // A career race ends on screen 36, where a quick race ends on 42.
        assertTrue("career results", phone.waitFor(10, 36, 20000));
        byte[] a = restart();
        assertTrue(phone.waitFor(3, 1, 20000));
        assertEquals("PAT", new String((char[]) phone.get("savedName")));
        assertEquals(1, ((Integer) phone.get("challengeCar")).intValue());
        assertEquals(1, ((Integer) phone.get("unlockedStages")).intValue());
        assertEquals(10, ((short[]) phone.get("carRecords"))[1]); // first place: 10 points
        assertEquals(0, ((int[]) phone.get("trackMedals"))[0]);
        assertEquals("PAT", new String(((char[][][]) phone.get("trackTimeNames"))[0][0]));
        assertTrue(phone.screen.saveProgress(1));
        assertArrayEquals(a, GameScreen.loadRecord("a"));
        // Answers the sound question that the reloaded boot shows, then the main menu's first row
        // must offer to continue.
        phone.press(Phone.SOFT_RIGHT);
        phone.toMainMenu();
        assertEquals("Continue career", phone.rows()[0]);
    }

    /** A rally's top 10 stays in time order: a dry run changes nothing, a tie goes below, the slowest drops off. */
    @Test
    public void insertIntoRallyTopTen() throws Exception {
        boot();
        // These are the table's own arrays, so the assertions below see what rankTrackTime changes
        // in place.
        int[] times = ((int[][]) phone.get("trackTimes"))[3];
        char[][] names = ((char[][][]) phone.get("trackTimeNames"))[3];
        // The copy keeps the times before any insert for comparison.
        int[] before = (int[]) times.clone();
        assertEquals(10, times.length);
        // A time equal to the tenth ranks below it, so -1 means no place.
        assertEquals(-1, phone.screen.rankTrackTime(3, "X".toCharArray(), before[9], true));
        // With false the rank is only computed: one below the fourth time ranks 4, and the table
        // stays equal to before.
        assertEquals(4, phone.screen.rankTrackTime(3, "X".toCharArray(), before[3] - 1, false));
        assertArrayEquals(before, times);
        // A tie with the fourth time ranks 5th and moves the old fifth and later entries down by
        // one.
        assertEquals(5, phone.screen.rankTrackTime(3, "TIE".toCharArray(), before[3], true));
        assertEquals("Norah", new String(names[3]));
        assertEquals("TIE", new String(names[4]));
        assertEquals("Otto", new String(names[5]));
        assertEquals(before[8], times[9]); // Eve is gone, the table stays at ten
        // Rank 1 moves the old fourth time, already shifted to index 4, on to index 5.
        assertEquals(1, phone.screen.rankTrackTime(3, "FAST".toCharArray(), 1000, true));
        assertEquals("FAST", new String(names[0]));
        assertEquals(before[3], times[5]);
    }

    /** High scores (10 → 12) and a rally's best times (10 → 11 → 14): shown, scrolled by a page, Back returns. */
    @Test
    public void highScoreAndBestTimeScreens() throws Exception {
        boot();
        // Row 3 opens screen 10, whose first row leads to the high scores on screen 12.
        menu(3, 10);
        menu(0, 12);
        String[] rows = phone.rows();
        assertEquals(10, rows.length);
        assertEquals("1. AMY:100000", rows[0]);
        assertEquals("10. EVE:1000", rows[9]);
        assertFalse(phone.screen.isAtEnd());
        // FIRE moves on by a page; after it, the list is at its end.
        phone.press(Phone.FIRE); // the next page: the end of the list
        assertTrue(phone.screen.isAtEnd());
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.waitFor(3, 10, 5000));
        // Sixteen rallies are listed; row 1 opens the second rally's table on screen 14, whose
        // title is read from menu.data[6].
        menu(1, 11); // the rally list
        assertEquals(16, phone.rows().length);
        menu(1, 14); // Sweden's top 10
        assertEquals("Sweden", new String(((char[][]) phone.screen.menu.data[6])[0]));
        rows = phone.rows();
        assertEquals(10, rows.length);
        assertEquals("1. Amy: 1:42.95", rows[0]);
        assertEquals("10. Eve: 2:01.48", rows[9]);
        // On the best-time screen SOFT_LEFT pages as well; SOFT_RIGHT then goes back one screen at
        // a time.
        phone.press(Phone.SOFT_LEFT);
        assertTrue(phone.screen.isAtEnd());
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.waitFor(3, 11, 5000));
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.waitFor(3, 10, 5000));
    }

    /** Options → reset progress: No leaves the unlocked rallies, Yes locks them again and saves that. */
    @Test
    public void resetProgress() throws Exception {
        boot();
        phone.type("#6736"); // every rally unlocked
        assertEquals(15, ((Integer) phone.get("unlockedTracks")).intValue());
        menu(2, 7);
        // Row 2 of the options screen asks whether to reset.
        menu(2, 49); // reset?
        phone.press(Phone.SOFT_RIGHT); // no
        assertTrue(phone.waitFor(3, 7, 5000));
        assertEquals(15, ((Integer) phone.get("unlockedTracks")).intValue());
        // Answering No writes no progress record at all.
        assertNull(GameScreen.loadRecord("a"));
        menu(2, 49);
        phone.press(Phone.SOFT_LEFT); // yes
        assertTrue(phone.waitFor(3, 7, 5000));
        assertEquals(0, ((Integer) phone.get("unlockedTracks")).intValue());
        byte[] a = GameScreen.loadRecord("a");
        assertNotNull("the reset is saved", a);
        // Reads the two ints that start 12 bytes before the end; for a 100-byte record, bytes 88
        // to 95.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(a, a.length - 12, 8));
        assertEquals(0, in.readInt()); // unlocked rallies
        assertEquals(0, in.readInt()); // quick-race upgrades
    }

    /** Starts the game on an empty store and answers the language (English) and sound (no) questions. */
    private void boot() throws Exception {
        phone = Phone.boot();
        phone.toMainMenu();
    }


    /** Opens a menu's row (counted down from the first) and waits for its screen. */
    private void menu(int row, int screen) throws Exception {
        // Rows are counted in DOWN presses from where the cursor starts when the screen opens.
        for (int i = 0; i < row; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        assertTrue("screen " + screen, phone.waitFor(3, screen, 5000));
    }

    /** Waits for the race to run and wins it with the cheat #1983. */
    private void win() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // The assertion inside the loop fails the test after 20 s without phase 8.
        while (!(phone.state() == 5 && ((Integer) phone.get("racePhase")).intValue() == 8)) {
            assertTrue("race running", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        phone.type("#1983");
    }

    /**
     * Ends this game and starts another on an empty store, puts the first game's records "a" and
     * "b" into it and runs the boot again. Returns record "a".
     */
    private byte[] restart() throws Exception {
        // Read before quit, while this game's store still holds them.
        byte[] a = GameScreen.loadRecord("a");
        byte[] b = GameScreen.loadRecord("b");
        assertNotNull(a);
        assertNotNull(b);
        quit();
        phone = Phone.start();
        // The language list proves the new game started on an empty store.
        assertTrue("empty store: language list", phone.waitFor(3, 0, 20000));
        // The lock stops the game thread from acting between the store writes and the state reset.
        synchronized (phone.get("lock")) {
            for (String name : new String[] {"a", "b"}) {
                // true creates the store, which does not yet exist in the new game.
                RecordStore store = RecordStore.openRecordStore(name, true);
                byte[] data = name.equals("a") ? a : b;
                store.addRecord(data, 0, data.length);
                store.closeRecordStore();
            }
            phone.screen.replaceTopOperand(0); // the boot from its first state
        }
        return a;
    }

    /** Ends the game, so the next method can start one in this JVM. */
    @After
    public void quit() throws Exception {
        // restart also calls this in the middle of a test, before it starts the next game.
        Phone.end(phone);
    }
}
