/*
 * Walks the first run in the order the tests are named: the language menu, the three prompts, then
 * the main menu and its music. The counting device counts vibrations so the vibration prompt can
 * be checked. Each test picks up the screen the previous one left, and the answers given are read
 * back from the saved record.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The first run in order: language, the three prompts, then the main menu with its music. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FirstRunTest {

    @BeforeClass
    public static void startAtTheLanguageMenu() throws Exception {
        // Starts on the counting device so that CountingDevice.vibrations starts from this run.
        Host.startToLanguageMenu(Host.COUNTING_DEVICE);
    }

    @Test
    public void a_choosingALanguageLoadsItsTableAndSavesIt() throws Exception {
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals(2, Host.getInt("languageIndex"));
        // Text 13 read from the newly loaded table, and record byte 8, show the chosen language
        // index was applied and saved.
        assertEquals("Jouer", Host.text(13));
        assertEquals(2, Host.record()[8]);
        Host.waitForUpdate(3, 1, 5000);
        assertEquals(Host.text(11), ((String[][]) Host.get("menuEntries"))[0][0]);
    }

    @Test
    public void b_eachPromptFlipsWithLeftRightAndSavesItsAnswer() throws Exception {
        // Each prompt defaults to no; LEFT flips it to yes before FIRE answers.
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        assertTrue(Host.getBoolean("soundEnabled"));
        Host.waitForUpdate(3, 2, 5000);
        // RIGHT, RIGHT, LEFT ends on yes, and only one vibration has been asked for by the time
        // FIRE answers.
        Host.press(Host.RIGHT);
        Host.press(Host.RIGHT);
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        assertTrue(Host.getBoolean("vibrationEnabled"));
        assertEquals(1, CountingDevice.vibrations);
        // The third prompt is answered with its default, so bytes 0 and 2 hold the two yes answers
        // as 1 and byte 13 holds 0.
        Host.waitForUpdate(3, 6, 5000);
        Host.press(Host.FIRE);
        Host.waitForUpdate(1, 1, 5000);
        byte[] record = Host.record();
        assertEquals(1, record[0]);
        assertEquals(1, record[2]);
        assertEquals(0, record[13]);
    }

    @Test
    public void c_mainMenuShowsTheChosenLanguageAndPlaysItsMusic() throws Exception {
        String[] rows = (String[]) Host.get("menuItems");
        // The six main menu rows are texts 13 to 18.
        for (int i = 0; i < 6; i++) {
            assertEquals(Host.text(13 + i), rows[i]);
        }
        assertEquals(Host.text(0), Host.get("titleText"));
        waitForTrack(0);
        // Selection wraps both ways: UP from row 0 lands on 5, and DOWN from 5 lands back on 0.
        Host.press(Host.UP);
        assertEquals(5, Host.getInt("selectedIndex"));
        Host.press(Host.DOWN);
        assertEquals(0, Host.getInt("selectedIndex"));
    }

    @Test
    public void d_phonePauseStopsTheSoundAndResumeRestartsTheMenuMusic() throws Exception {
        // Calls the MIDlet's pause directly, as the phone would, and playingIndex must read -1
        // straight after it returns.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(-1, Host.getInt("soundPlayer.playingIndex"));
        Thread.sleep(300);
        MIDletBridge.getMIDletAccess().startApp();
        waitForTrack(0);
    }

    private static void waitForTrack(final int track) throws Exception {
        Host.waitFor("track " + track + " to play", 10000, new Host.Condition() {
            public boolean holds() throws Exception {
                Player player = (Player) Host.get("soundPlayer.currentPlayer");
                // A track only counts once its Player has actually reached STARTED, not merely
                // when its index is set.
                return Host.getInt("soundPlayer.playingIndex") == track && player != null && player.getState() == Player.STARTED;
            }
        });
    }
}
