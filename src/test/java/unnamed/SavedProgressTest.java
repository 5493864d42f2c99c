/*
 * Runs the game twice in one JVM with file record stores under a freshly emptied user.home,
 * checking that choices made in the first run survive into the second. The first run picks a
 * language, answers the first-run prompts, checks a menu line, then exits and waits until
 * exitRequested is set and the sound player has stopped. The second start uses the same home and
 * "--rms file" and asserts the stored language index, a sound prompt text and the three setting
 * flags.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Two runs in one host sharing file record stores: exit ends the first, the second finds its settings. */
public class SavedProgressTest {

    @Test
    public void exitEndsTheGameLoopAndALaterRunKeepsItsSettings() throws Exception {
        // Deleting this directory and pointing user.home at it gives every test run an empty home,
        // so the first run cannot find settings left by an earlier one.
        File home = new File("target/rms-home");
        delete(home);
        System.setProperty("user.home", home.getAbsolutePath());
        Host.startToLanguageMenu("--rms", "file");
        // Three DOWN presses move the selection from the first language entry to the fourth before
        // FIRE picks it; the second run expects languageIndex 4.
        for (int i = 0; i < 3; i++) {
            Host.press(Host.DOWN);
        }
        Host.press(Host.FIRE);
        Host.answer(3, 1, Host.LEFT, Host.FIRE);
        Host.answer(3, 2, Host.FIRE);
        Host.answer(3, 6, Host.FIRE);
        Host.waitForUpdate(1, 1, 5000);
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Host.waitForUpdate(3, 3, 5000);
        // The drawn text must equal the first menu entry's two parts joined by one space.
        assertEquals(Host.text(1), ((String[][]) Host.get("menuEntries"))[0][0] + " " + ((String[][]) Host.get("menuEntries"))[0][1]);
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        // Both conditions must hold: the exit flag alone does not show that the sound player's
        // loop has ended.
        Host.waitFor("the game loop to end", 10000, new Host.Condition() {
            public boolean holds() throws Exception {
                return Host.getBoolean("exitRequested") && !Host.getBoolean("soundPlayer.running");
            }
        });
        Thread.sleep(1000);

        Host.canvas = null;
        // Same home and record store kind as the first start, so this run reads what the first one
        // saved.
        Host.start("--rms", "file");
        Host.waitForUpdate(3, 1, 40000);
        assertEquals(4, Host.getInt("languageIndex"));
        assertEquals("Ton aktivieren?", Host.text(11));
        assertTrue(Host.getBoolean("toggleState"));
        assertFalse(Host.getBoolean("vibrationEnabled"));
        assertFalse(Host.getBoolean("motionControlEnabled"));
    }

    /**
     * Depth-first: children go before their directory, because File.delete fails on a non-empty
     * directory; listFiles gives null for a plain file or a missing path, which ends the
     * recursion.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }
}
