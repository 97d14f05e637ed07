/*
 * Boots the game on a test phone and walks the opening screens in order: the language list, the
 * sound question answered with the left soft key, two screens passed with FIRE, and the main menu.
 * Each step waits for a state and screen id within a limit in milliseconds, and the test compares
 * the visible rows.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
    @Test
    public void bootReachesLanguageListThenMainMenu() throws Exception {
        Phone phone = Phone.start();
        // The first wait allows 20 s, much more than the later steps, to cover the game's
        // start-up.
        assertTrue("language list", phone.waitFor(3, 0, 20000));
        assertArrayEquals(new String[] {"English", "Français", "Italiano", "Deutsch", "Español"}, phone.rows());
        phone.press(Phone.FIRE);
        assertTrue("sound question", phone.waitFor(3, 1, 10000));
        phone.press(Phone.SOFT_LEFT);
        assertTrue("licensor", phone.waitFor(3, 5, 5000));
        phone.press(Phone.FIRE);
        assertTrue("title", phone.waitFor(3, 4, 5000));
        phone.press(Phone.FIRE);
        assertTrue("main menu", phone.waitFor(3, 6, 5000));
        assertArrayEquals(new String[] {"New career", "Quick race", "Options", "High scores", "Help", "About", "Exit"},
                phone.rows());
    }
}
