/*
 * Checks the main menu's rows, each of which opens a screen, together with the mode select and the
 * unlock code, on a game started with the test descriptor. The tests run in name order, and each
 * one returns to the main menu (update 1/1) so that the next test's open starts from there. open
 * walks the selection to a row without wrapping and fires it, and assertRows compares a menu's
 * rows with text indices.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's rows, the mode select and the unlock code. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void startAtTheMainMenu() throws Exception {
        Host.startToMainMenu(Host.TEST_JAD);
    }

    @Test
    public void a_helpOpensThreeBoardsPagedWithLeftRight() throws Exception {
        // Help is row 1; its list (update 1/4) has texts 21 to 23.
        open(1);
        Host.waitForUpdate(1, 4, 5000);
        assertRows(new int[] {21, 22, 23});
        int[] boards = {61, 62, 63};
        for (int i = 0; i < boards.length; i++) {
            Host.press(Host.FIRE);
            // Board i shows as update 4 with argument 2 + i, so the three boards appear at 2, 3
            // and 4; its text must start with the first wrapped line and span more than one page.
            Host.waitForUpdate(4, 2 + i, 5000);
            String[][] pages = (String[][]) Host.get("menuEntries");
            assertTrue(Host.text(boards[i]).startsWith(pages[0][0]));
            assertTrue(Host.getInt("menuCount") > 1);
            Host.press(Host.RIGHT);
            assertEquals(1, Host.getInt("selectedIndex"));
            Host.press(Host.LEFT);
            assertEquals(0, Host.getInt("selectedIndex"));
            // SOFT_RIGHT returns to the help list, and DOWN moves on to the next board's row.
            Host.press(Host.SOFT_RIGHT);
            Host.waitForUpdate(1, 4, 5000);
            Host.press(Host.DOWN);
        }
        Host.press(Host.SOFT_RIGHT);
        Host.waitForUpdate(1, 1, 5000);
    }

    @Test
    public void b_optionsOpenTheirPromptsAndTheLanguageMenu() throws Exception {
        open(2);
        Host.waitForUpdate(1, 2, 5000);
        // Main menu row 2 is text 13 + 2 = 15, so the options screen is titled with its own row's
        // text.
        assertEquals(Host.text(15), Host.get("titleText"));
        assertRows(new int[] {24, 25, 26, 5});
        int[] prompts = {1, 2, 6};
        // The first three option rows open the same prompts as the first run (3/1, 3/2, 3/6); FIRE
        // answers each with its shown value and returns to options.
        for (int i = 0; i < prompts.length; i++) {
            Host.press(Host.FIRE);
            Host.waitForUpdate(3, prompts[i], 5000);
            Host.press(Host.FIRE);
            Host.waitForUpdate(1, 2, 5000);
            Host.press(Host.DOWN);
        }
        // The fourth row opens the language menu (1/3), and FIRE there returns to options.
        Host.press(Host.FIRE);
        Host.waitForUpdate(1, 3, 5000);
        assertEquals(Host.text(5), Host.get("titleText"));
        Host.press(Host.FIRE);
        Host.waitForUpdate(1, 2, 5000);
        Host.press(Host.SOFT_RIGHT);
        Host.waitForUpdate(1, 1, 5000);
    }

    @Test
    public void c_recordsShowTheBestScore() throws Exception {
        open(3);
        Host.waitForUpdate(5, 1, 5000);
        int[] draws = (int[]) Host.get("drawQueue");
        boolean records = false;
        for (int i = 0; i < draws.length; i++) {
            // A queue entry packs the id in the high 16 bits and the argument in the low 16, so id
            // 12 with 57 is 786432 + 57 = 786489.
            records |= draws[i] == (12 << 16 | 57);
        }
        assertTrue(records);
        Host.press(Host.SOFT_RIGHT);
        Host.waitForUpdate(1, 1, 5000);
    }

    @Test
    public void d_aboutShowsTheMidletVersion() throws Exception {
        open(4);
        Host.waitForUpdate(4, 1, 5000);
        String[][] pages = (String[][]) Host.get("menuEntries");
        StringBuffer about = new StringBuffer();
        for (int i = 0; i < pages.length; i++) {
            for (int j = 0; j < pages[i].length; j++) {
                about.append(pages[i][j]).append(' ');
            }
        }
        // The joined pages are passed as the message so that a failure shows the whole text; 2.3.4
        // is the MIDlet-Version that TEST_JAD supplies.
        assertTrue(about.toString(), about.toString().indexOf("2.3.4") >= 0);
        assertTrue(about.toString().indexOf('@') < 0);
        Host.press(Host.SOFT_RIGHT);
        Host.waitForUpdate(1, 1, 5000);
    }

    @Test
    public void e_modeSelectWrapsAndShowsTheArcadeLock() throws Exception {
        open(0);
        Host.waitForUpdate(6, 0, 5000);
        // Stepping right lands back on stage 1, so stepping wraps at the end of the open stages.
        Host.press(Host.RIGHT);
        assertEquals(1, Host.getInt("currentStage"));
        // DOWN moves to the arcade row, which shows the lock board (4/7) with text 69.
        Host.press(Host.DOWN);
        Host.waitForUpdate(4, 7, 5000);
        assertTrue(Host.text(69).startsWith(((String[][]) Host.get("menuEntries"))[0][0]));
        Host.press(Host.SOFT_RIGHT);
        Host.waitForUpdate(6, 0, 5000);
        Host.press(Host.SOFT_RIGHT);
        Host.waitForUpdate(1, 1, 5000);
    }

    @Test
    public void f_unlockCodeOpensEveryStageAndLevelWithoutSavingThem() throws Exception {
        // Typed on the main menu left at row 0 by e_; it raises maxStage to 41 and maxLevel to 40
        // at once.
        Host.type("84836316");
        assertEquals(41, Host.getInt("maxStage"));
        assertEquals(40, Host.getInt("maxLevel"));
        open(0);
        Host.waitForUpdate(6, 0, 5000);
        // LEFT from stage 1 wraps to 41, and RIGHT wraps back to 1; on the arcade row, LEFT from
        // level 1 wraps to 40.
        Host.press(Host.LEFT);
        assertEquals(41, Host.getInt("currentStage"));
        Host.press(Host.RIGHT);
        assertEquals(1, Host.getInt("currentStage"));
        Host.press(Host.DOWN);
        Host.press(Host.LEFT);
        assertEquals(40, Host.getInt("currentLevel"));
        Host.press(Host.FIRE);
        Host.waitFor("level 40", 10000, new Host.Condition() {
            public boolean holds() throws Exception {
                return Host.getInt("game.level") == 40 && Host.getInt("game.mode") == 2;
            }
        });
        // The saved progress stays at maxLevel 0 (byte 3) and maxStage 1 (byte 4), so the unlock
        // is never written to the record.
        byte[] record = Host.record();
        assertEquals(0, record[3]);
        assertEquals(1, record[4]);
    }

    private static void open(int row) throws Exception {
        // The selection moves one row per press toward the target, never wrapping, so row 0 from
        // row 3 takes three UP presses.
        while (Host.getInt("selectedIndex") != row) {
            Host.press(Host.getInt("selectedIndex") < row ? Host.DOWN : Host.UP);
        }
        Host.press(Host.FIRE);
    }

    /**
     * The menu must hold exactly as many rows as there are texts given.
     */
    private static void assertRows(int[] texts) throws Exception {
        String[] rows = (String[]) Host.get("menuItems");
        assertEquals(texts.length, Host.getInt("menuCount"));
        for (int i = 0; i < texts.length; i++) {
            assertEquals(Host.text(texts[i]), rows[i]);
        }
    }
}
