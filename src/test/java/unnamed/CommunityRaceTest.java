/*
 * Plays online races on a test phone against the operator community named at boot, checking what
 * is submitted, what the boards return and what waits in the record store. The methods depend on
 * each other through the static submittedTime and submittedSplits. The first logs in and wins
 * Monte Carlo in a quick race, then sends the time. The second races against that time as the
 * ghost's splits. The third cancels a championship score and checks that it is saved as pending
 * and sent before the next time. CommunityInfo.scores reads the boards directly to confirm what
 * arrived.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Races with the operator community: submitting times and scores, racing the online record. The
 * methods share one JVM and so the stand-in's record of this run (surefire forks per class), and
 * run in name order: the first logs in as ADG and puts a time on the board of Monte Carlo, the
 * next race against it. Record stores start empty at each start of the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CommunityRaceTest {
    /** The time and splits the first method submitted for Monte Carlo. */
    private static int submittedTime;
    private static int[] submittedSplits;

    private Phone phone;

    @Test
    public void a_submittedRallyTimeIsInTheOnlineBestTimes() throws Exception {
        boot();
        // With no stored online name, the boot ends on screen 52.
        assertTrue("not logged in", phone.waitFor(3, 52, 5000));
        phone.press(Phone.FIRE);
        assertTrue("user name", phone.waitFor(3, 53, 5000));
        phone.press(Phone.LEFT); // the stray "_" of the first text entry
        phone.type("234"); // multi-tap A, D, G
        phone.press(Phone.FIRE);
        assertTrue("logged in", phone.waitFor(3, 57, 5000));
        phone.toMainMenu();
        // Quick race is the second row of the main menu.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE); // quick race
        assertTrue(phone.waitFor(3, 24, 5000));
        phone.press(Phone.FIRE); // the first car
        assertTrue(phone.waitFor(3, 26, 5000));
        phone.press(Phone.FIRE); // Monte Carlo
        race();
        assertArrayEquals(new String[] {"Send your time online?"}, phone.rows());
        // Both values are kept for the later methods; the splits are cloned so that later changes
        // to the game's array cannot alter them.
        submittedTime = ((Integer) phone.get("raceTime")).intValue();
        submittedSplits = ((int[]) phone.get("splitTimes")).clone();
        phone.press(Phone.SOFT_LEFT);
        assertTrue("the service's answer", phone.waitFor(10, 79, 5000));
        // This first submission is the only entry on the board.
        assertArrayEquals(new String[] {"New best! You are number 1 of 1 on this board."}, phone.rows());
        // FIRE up to five times, each followed by a 300 ms wait, until the car choice screen
        // returns.
        for (int i = 0; i < 5 && !phone.waitFor(3, 24, 300); i++) {
            phone.press(Phone.FIRE); // results, Sweden unlocked
        }
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.waitFor(3, 6, 5000));
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        // Community is the third row of the main menu.
        phone.press(Phone.FIRE); // community
        assertTrue(phone.waitFor(3, 65, 5000));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE); // online best times
        assertTrue(phone.waitFor(3, 63, 5000));
        phone.press(Phone.FIRE); // Monte Carlo
        assertTrue("board of the rally", phone.waitFor(3, 64, 5000));
        assertArrayEquals(new String[] {"1. ADG: " + time(submittedTime)}, phone.rows());
        // extraLines holds the lines shown below the board, the player's rank first.
        assertEquals("Your rank: 1", new String(((char[][]) phone.get("extraLines"))[0]));
    }

    @Test
    public void b_careerRaceAgainstTheOnlineRecord() throws Exception {
        newCareer();
        assertTrue("race options", phone.waitFor(3, 30, 5000));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE); // against the online record
        // Racing the online record first asks for a connection on screen 83, then shows the time
        // to beat on screen 81.
        assertTrue("needs a connection", phone.waitFor(3, 83, 5000));
        phone.press(Phone.SOFT_LEFT);
        assertTrue("time to beat", phone.waitFor(3, 81, 5000));
        String row = phone.rows()[0];
        assertTrue(row, row.contains(time(submittedTime)));
        phone.press(Phone.SOFT_LEFT);
        for (int i = 0; i < 150 && !(phone.state() == 5 && ((Integer) phone.get("racePhase")).intValue() == 8); i++) {
            Thread.sleep(100);
        }
        assertEquals("racing", 8, phone.get("racePhase"));
        assertEquals("ghost", 4, phone.get("rivalState"));
        // The ghost's splits must equal those the first method sent, which ties this method to
        // that one's run.
        assertArrayEquals("the downloaded splits", submittedSplits, (int[]) phone.get("bestSplits"));
    }

    @Test
    public void c_cancelledChampionshipScoreIsSavedAndSentBeforeTheNextTime() throws Exception {
        newCareer();
        assertTrue(phone.waitFor(3, 30, 5000));
        phone.press(Phone.FIRE); // the standard times
        race();
        phone.press(Phone.SOFT_RIGHT); // no time
        // Declining the time leads to state 10, screen 74, which offers to send the championship
        // score.
        assertTrue("send the championship score?", phone.waitFor(10, 74, 5000));
        // The total is read here to compare later with pendingScore and with the board.
        int score = ((Integer) phone.get("totalScore")).intValue();
        // The service fails to answer only after the game's 60 s timeout (75); cancelling on the
        // "connecting" screen, before its answer (300 ms), leaves the score unsent the same way.
        phone.screen.keyPressed(Phone.SOFT_LEFT);
        phone.screen.keyReleased(Phone.SOFT_LEFT);
        for (int i = 0; i < 200 && phone.screenId() != 50; i++) {
            Thread.sleep(5);
        }
        phone.press(Phone.SOFT_RIGHT); // cancel while connecting
        assertTrue("results", phone.waitFor(10, 36, 5000));
        // The cancelled score is kept as pending.
        assertEquals("pending", score, phone.get("pendingScore"));
        // FIRE up to eight times, each followed by a 300 ms wait, until the rally choice shows.
        for (int i = 0; i < 8 && !phone.waitFor(3, 27, 300); i++) {
            phone.press(Phone.FIRE);
        }
        phone.press(Phone.FIRE); // Sweden
        assertTrue(phone.waitFor(3, 31, 5000));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE); // against the online record
        assertTrue(phone.waitFor(3, 84, 5000));
        phone.press(Phone.SOFT_LEFT);
        assertTrue("answered", phone.waitFor(3, 82, 5000)); // 85's text under the id of 82
        assertArrayEquals("an empty board", new String[] {"No online time available."}, phone.rows());
        phone.press(Phone.SOFT_LEFT); // race the standard times
        race(); // the finish saved the progress
        // With no online time to race, no ghost runs.
        assertEquals("no ghost", Boolean.FALSE, phone.get("ghostMode"));
        // The saved record must hold the name, the score and two empty strings in the layout that
        // pending builds.
        assertTrue("saved with the pending score", contains(GameScreen.loadRecord("a"), pending("ADG", score, "", "")));
        // The score board is still empty, proving nothing was sent before this point.
        assertEquals(0, CommunityInfo.scores("", 0, 10, "ADG").entryCount);
        phone.press(Phone.SOFT_LEFT); // send the time of Sweden
        assertTrue("the service's answer", phone.waitFor(10, 79, 5000));
        assertArrayEquals(new String[] {"New best! You are number 1 of 1 on this board."}, phone.rows());
        BitmapFont board = CommunityInfo.scores("", 0, 10, "ADG");
        // The pending score reached the score board, ranked first.
        assertEquals("the pending score went first", 1, board.playerRank);
        assertEquals(score, board.entryScores[0]);
        // The Sweden time is on the rally1 board.
        assertEquals("then the time", 1, CommunityInfo.scores("rally1", 0, 1, "ADG").playerRank);
        // After sending, pendingScore is reset to -1.
        assertEquals(-1, phone.get("pendingScore"));
        phone.press(Phone.FIRE);
        assertTrue(phone.waitFor(10, 74, 5000));
        phone.press(Phone.SOFT_LEFT); // the new championship score
        assertTrue(phone.waitFor(10, 78, 5000));
        assertArrayEquals(new String[] {"New best! You are number 1 of 1 on this board."}, phone.rows());
        // The new total replaced the earlier score on the board.
        assertEquals(((Integer) phone.get("totalScore")).intValue(), CommunityInfo.scores("", 0, 1, "ADG").entryScores[0]);
    }

    /** The bytes record "a" holds from the online name to the pending submission. */
    private static byte[] pending(String name, int score, String data, String board) throws Exception {
        // writeUTF writes a 2-byte length before each string, and writeInt writes 4 big-endian
        // bytes, matching how the game would write these fields with DataOutputStream.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(name);
        out.writeInt(score);
        out.writeUTF(data);
        out.writeUTF(board);
        return bytes.toByteArray();
    }

    private static boolean contains(byte[] record, byte[] part) {
        // A plain byte-by-byte search: a null record gives false, and the method returns at the
        // first full match.
        for (int i = 0; record != null && i + part.length <= record.length; i++) {
            int k = 0;
            while (k < part.length && record[i + k] == part[k]) {
                k++;
            }
            if (k == part.length) {
                return true;
            }
        }
        return false;
    }

    private static String time(int ms) {
        // 83456 ms formats as "1:23.45": 83456/60000 = 1, 83 % 60 = 23, 8345 % 100 = 45.
        return String.format("%d:%02d.%02d", ms / 60000, ms / 1000 % 60, ms / 10 % 100);
    }

    /** Waits for the race to run, wins it with #1983 and waits for the question to send the time. */
    private void race() throws Exception {
        // The same racing wait as in CareerTest; after the winning code, it allows up to 15 s for
        // screen 76.
        for (int i = 0; i < 150 && !(phone.state() == 5 && ((Integer) phone.get("racePhase")).intValue() == 8); i++) {
            Thread.sleep(100);
        }
        assertEquals("racing", 8, phone.get("racePhase"));
        phone.type("#1983");
        assertTrue("send the time?", phone.waitFor(10, 76, 15000));
    }

    /** Starts the game online as ADG, known to the stand-in, and starts a career up to the first rally. */
    private void newCareer() throws Exception {
        boot();
        // The name saved by the first method lets the game offer to continue as ADG on screen 51.
        assertTrue("continue as ADG", phone.waitFor(3, 51, 5000));
        assertEquals("Continue as ADG", phone.rows()[0]);
        phone.press(Phone.FIRE);
        phone.toMainMenu();
        phone.press(Phone.FIRE); // new career, driven under the online name
        assertTrue(phone.waitFor(3, 24, 5000));
        phone.press(Phone.FIRE);
        assertTrue(phone.waitFor(3, 26, 5000));
        phone.press(Phone.FIRE); // Monte Carlo
    }

    /** Starts the game with the community of an operator without a password, answers language and sound. */
    private void boot() throws Exception {
        // Unlike CareerTest, this boot does not go on to the main menu, because each method first
        // answers the community screens itself.
        phone = Phone.boot("OPERATORCOMMUNITY: XYZ");
    }


    /** Ends the game, so the next method can start one in this JVM. */
    @After
    public void quit() throws Exception {
        // Runs after each method whatever its outcome, so the next method can boot in this JVM.
        Phone.end(phone);
    }
}
