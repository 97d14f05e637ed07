/*
 * Walks the options, help, about and more-games screens with key presses, checking row texts as
 * well as the settings record "b" and the progress record "a" read through GameScreen.loadRecord.
 * pick() selects a row by its text, awaitRow() waits for the game thread to rebuild a row, and
 * boot() reaches the English main menu. f_ also swaps the emulator behind MIDletBridge for a proxy
 * and changes a system property, putting both back in finally blocks so later methods in the JVM
 * see them unchanged. Each method ends its game in quit().
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * Options (language, sound), help, about and more games as a player meets them. The methods share
 * one JVM (surefire forks per class), so each ends its game in @After. Each start gets new, empty
 * record stores (Headless makes a new memory store manager), so the language list comes first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
    private Phone phone;

    @Test
    public void a_languageChosenAtFirstStartThenInOptions() throws Exception {
        // Phone.start, unlike Phone.boot in boot(), leaves the language list unanswered, so the
        // test can pick Italian itself.
        phone = Phone.start();
        assertTrue("language list", phone.waitFor(3, 0, 20000));
        pick("Italiano");
        assertTrue("sound question", phone.waitFor(3, 1, 10000));
        // The sound question's first row is already in Italian, so the choice took effect before
        // the next screen.
        assertTrue(phone.rows()[0], phone.rows()[0].startsWith("Audio disattivato."));
        phone.press(Phone.SOFT_RIGHT);
        phone.toMainMenu();
        pick("Opzioni");
        assertTrue("options", phone.waitFor(3, 7, 5000));
        String[][] languages = {{"Français", "Langue"}, {"Español", "Idioma"}, {"English", "Language"}, {"Deutsch", "Sprache"}};
        for (String[] language : languages) {
            // Row 0 of the options is the language entry, whose text changes with each language,
            // so it is picked by its current text.
            pick(phone.rows()[0]);
            assertTrue("language list", phone.waitFor(3, 20, 5000));
            pick(language[0]);
            // Picking a language reloads the texts before the options return; 10 s allow for that.
            assertTrue("options again after the reload", phone.waitFor(3, 7, 10000));
            // Row 0 then reads the chosen language's word for Language, e.g. Español gives Idioma.
            assertEquals(language[1], phone.rows()[0]);
        }
        // German is the last pick, and sound is still off from the answer to the sound question.
        assertArrayEquals(new String[] {"Sprache", "Ton: Aus", "Fortschritt löschen"}, phone.rows());
        phone.press(Phone.SOFT_RIGHT);
        assertTrue("main menu", phone.waitFor(3, 6, 5000));
        assertArrayEquals(new String[] {"Neue Karriere", "Schnelles Rennen", "Optionen", "Bestenliste", "Hilfe",
                "Über das Spiel", "Beenden"}, phone.rows());
        // Bytes 1 to 4 of the settings record hold the language as a big-endian int, read by
        // DataInputStream; German reads as 3.
        assertEquals("settings record: German", 3, new DataInputStream(new ByteArrayInputStream(GameScreen.loadRecord("b"), 1, 4)).readInt());
    }

    @Test
    public void b_soundToggledInOptionsIsSaved() throws Exception {
        boot();
        pick("Options");
        assertTrue(phone.waitFor(3, 7, 5000));
        // DOWN reaches the sound row; RIGHT turns sound on and LEFT turns it off, and once the row
        // shows the change, byte 0 of record b holds 1 for on or 0 for off.
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT);
        awaitRow(1, "Sound: On");
        assertEquals("settings record: sound on", 1, GameScreen.loadRecord("b")[0]);
        phone.press(Phone.LEFT);
        awaitRow(1, "Sound: Off");
        assertEquals("settings record: sound off", 0, GameScreen.loadRecord("b")[0]);
    }

    @Test
    public void c_helpPagesScrollAPageAtATime() throws Exception {
        boot();
        char[][] texts = (char[][]) phone.get("menuTexts");
        String page1 = new String(texts[24]);
        // Entry 24 is replaced before Help is opened, so the page is laid out from text four times
        // as long, enough for several pages.
        texts[24] = (page1 + " " + page1 + " " + page1 + " " + page1).toCharArray(); // four times as long
        pick("Help");
        assertTrue("help menu", phone.waitFor(3, 15, 5000));
        assertArrayEquals(new String[] {"How to play", "Controls"}, phone.rows());
        pick("How to play");
        assertTrue("help page 1", phone.waitFor(3, 16, 5000));
        // getFrameStep gives the lines moved per page and getRowCount the lines of laid-out text;
        // more than two pages make the loop below turn at least twice.
        int page = ((Integer) phone.call("getFrameStep")).intValue(), lines = phone.screen.menu.getRowCount();
        assertTrue(lines + " lines, " + page + " a page", lines > 2 * page);
        int first = 0;
        // Each FIRE moves the first shown line on by one page while a full page remains; with 5
        // lines a page and 23 lines, it goes 0, 5, 10, 15 and the loop stops with 20 as the last
        // page's first line.
        for (; first + page < lines; first += page) {
            assertEquals(Boolean.FALSE, phone.call("isAtEnd"));
            assertEquals("first line shown", first, ((Integer) phone.call("getFramePosition")).intValue());
            phone.press(Phone.FIRE); // the next page
        }
        // On the last page FIRE no longer scrolls: two more presses leave the position at first
        // and isAtEnd true.
        for (int i = 0; i < 2; i++, phone.press(Phone.FIRE)) {
            assertEquals("the last page stays", first, ((Integer) phone.call("getFramePosition")).intValue());
            assertEquals("at the end", Boolean.TRUE, phone.call("isAtEnd"));
        }
        phone.press(Phone.SOFT_RIGHT);
        assertTrue("back to the help menu", phone.waitFor(3, 15, 5000));
        pick("Controls");
        assertTrue("help page 2", phone.waitFor(3, 17, 5000));
        // The controls text is a single row, checked by its start and its end.
        assertTrue(phone.rows()[0], phone.rows()[0].startsWith("Steer with LEFT and RIGHT"));
        assertTrue(phone.rows()[0], phone.rows()[0].endsWith("Press ≡ to pause the race."));
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.waitFor(3, 15, 5000));
        phone.press(Phone.SOFT_RIGHT);
        assertTrue("main menu", phone.waitFor(3, 6, 5000));
    }

    @Test
    public void d_helpInTheRacePauseMenu() throws Exception {
        boot();
        pick("Quick race");
        assertTrue("car", phone.waitFor(3, 24, 5000));
        phone.press(Phone.FIRE);
        assertTrue("rally", phone.waitFor(3, 26, 5000));
        phone.press(Phone.FIRE);
        assertTrue("race", phone.waitFor(5, -1, 20000));
        phone.press(Phone.SOFT_LEFT);
        // In the race the pause menu and its help menu are state 4 screens, 69 and 73, while the
        // help pages keep the same ids as from the main menu, 16 and 17.
        assertTrue("pause menu", phone.waitFor(4, 69, 5000));
        pick("Help");
        assertTrue("help menu in the race", phone.waitFor(4, 73, 5000));
        assertArrayEquals(new String[] {"How to play", "Controls"}, phone.rows());
        pick("Controls");
        assertTrue("help page 2", phone.waitFor(4, 17, 5000));
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.waitFor(4, 73, 5000));
        pick("How to play");
        assertTrue("help page 1", phone.waitFor(4, 16, 5000));
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(phone.waitFor(4, 73, 5000));
        // Each SOFT_RIGHT goes back one level: from a help page to the help menu, then to the
        // pause menu.
        phone.press(Phone.SOFT_RIGHT);
        assertTrue("back in the pause menu", phone.waitFor(4, 69, 5000));
    }

    @Test
    public void e_aboutShowsTheJadValues() throws Exception {
        boot("MIDlet-Version: 2.3.4", "MIDlet-Vendor: Acme Games");
        pick("About");
        assertTrue("about", phone.waitFor(3, 18, 5000));
        // About joins the values of MIDlet-Version and MIDlet-Vendor into one row after the game's
        // name.
        assertArrayEquals(new String[] {"Rally Version 2.3.4 Acme Games"}, phone.rows());
        phone.press(Phone.SOFT_RIGHT);
        assertTrue("main menu", phone.waitFor(3, 6, 5000));
    }

    @Test
    public void f_moreGamesHandsTheCatalogUrlToTheHost() throws Exception {
        final String url = "http://games.example.com/catalog";
        // With a catalog property the main menu gains a More games row after Options.
        boot("UNITYGAMECATALOGURL: " + url);
        assertArrayEquals(new String[] {"New career", "Quick race", "Options", "More games", "High scores", "Help",
                "About", "Exit"}, phone.rows());
        final List<String> requests = new ArrayList<String>();
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        // The proxy records every platformRequest argument and answers false without reaching the
        // real emulator; all other calls go on to the saved one.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("platformRequest")) {
                            requests.add((String) args[0]);
                            return Boolean.FALSE;
                        }
                        return m.invoke(emulator, args);
                    }
                }));
        try {
            pick("More games");
            assertTrue("more games?", phone.waitFor(3, 9, 5000));
            // Record a is empty before the confirmation; confirming both saves progress and hands
            // the catalog address to the host.
            assertEquals("no progress saved yet", null, GameScreen.loadRecord("a"));
            phone.press(Phone.SOFT_LEFT);
            // Exactly one request, carrying the property's value unchanged.
            assertEquals(Arrays.asList(url), requests);
            assertTrue("progress saved", GameScreen.loadRecord("a") != null);
        } finally {
            // Puts the real emulator back even when an assertion fails, since later methods in
            // this JVM share MIDletBridge.
            MIDletBridge.setMicroEmulator(emulator);
        }
        phone.press(Phone.SOFT_RIGHT);
        assertTrue("main menu", phone.waitFor(3, 6, 5000));
        String platform = System.getProperty("microedition.platform");
        // The platform is changed and the main menu entered again through Options, so the rebuilt
        // menu drops More games for this platform.
        System.setProperty("microedition.platform", "Nokia6600/3.42");
        try {
            pick("Options");
            assertTrue(phone.waitFor(3, 7, 5000));
            phone.press(Phone.SOFT_RIGHT);
            assertTrue("main menu", phone.waitFor(3, 6, 5000));
            assertEquals("no catalog on the excluded platform", -1, Arrays.asList(phone.rows()).indexOf("More games"));
        } finally {
            // clearProperty when there was no value before, since System.setProperty throws on a
            // null value.
            if (platform == null) {
                System.clearProperty("microedition.platform");
            } else {
                System.setProperty("microedition.platform", platform);
            }
        }
    }

    /** Starts the game, answers the language list (English) and the sound question (no), on to the main menu. */
    private void boot(String... properties) throws Exception {
        phone = Phone.boot(properties);
        phone.toMainMenu();
    }


    /** Moves the selection from the top down to the row and selects it. */
    private void pick(String row) throws Exception {
        // Looks up the row's index first, failing when the text is not on the screen, then presses
        // DOWN until the selection reaches it.
        int index = Arrays.asList(phone.rows()).indexOf(row);
        assertTrue(row + " in " + Arrays.asList(phone.rows()), index >= 0);
        // At most 20 presses; if the selection never reaches the row, FIRE picks whatever is
        // selected then.
        for (int i = 0; i < 20 && phone.screen.menu.getSelectedIndex() != index; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
    }

    /** Waits for a row of the current screen to show the text (the screen is rebuilt by the game's thread). */
    private void awaitRow(int row, String text) throws Exception {
        // Up to 50 polls 100 ms apart, about 5 s, then one assertion that reports the row's last
        // text.
        for (int i = 0; i < 50 && !text.equals(phone.rows()[row]); i++) {
            Thread.sleep(100);
        }
        assertEquals(text, phone.rows()[row]);
    }

    /** Ends the game, so the next start in this JVM can run. */
    @After
    public void quit() throws Exception {
        Phone.end(phone);
    }
}
