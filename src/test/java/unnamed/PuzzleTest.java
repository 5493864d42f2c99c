/*
 * Plays puzzle mode from stage 1 with the keys a player presses, through Host, on a game started
 * with the test descriptor so that the '#' cheat key works. The tests run in name order and share
 * the game's state: a_ leaves stage 2 in play for b_ and c_, and c_ returns to the main menu, from
 * which d_ starts a stage. Later tests use the pause menu, the cheat key and the unlock code to
 * reach the last stage and its ending. boardText identifies an information board by matching its
 * first wrapped line against text indices.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Puzzle mode from its first stage, played with the keys a player presses. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PuzzleTest {

    @BeforeClass
    public static void startAtTheMainMenu() throws Exception {
        Host.startToMainMenu(Host.TEST_JAD);
    }

    @Test
    public void a_stageOneIsWonWithAShakeAndStageTwoFollows() throws Exception {
        // startStage fires Play and then the puzzle row, and the stage opens with board text 64
        // (update 4/5) until FIRE dismisses it.
        Host.startStage();
        Host.waitForUpdate(4, 5, 5000);
        assertEquals(64, boardText());
        Host.press(Host.FIRE);
        Host.waitForPlay();
        assertEquals(1, Host.getInt("game.stage"));
        assertEquals(3, Host.getInt("game.targetCount"));
        // One LEFT shake is enough to win stage 1; the win shows as overlay 3 with banner text 30.
        Host.press(Host.LEFT);
        Host.waitFor("the win banner", 10000, new Host.Condition() {
            public boolean holds() throws Exception {
                return Host.getInt("game.overlay") == 3;
            }
        });
        assertEquals(Host.text(30), Host.get("game.banner.text"));
        // The next stage follows with no key pressed, and maxStage and record byte 4 are already 2
        // once it is in play.
        Host.waitFor("stage 2", 15000, new Host.Condition() {
            public boolean holds() throws Exception {
                return Host.getInt("game.stage") == 2;
            }
        });
        Host.waitForPlay();
        assertEquals(2, Host.getInt("maxStage"));
        assertEquals(2, Host.record()[4]);
    }

    @Test
    public void b_zeroRestartsTheStageAndStarShowsTheControls() throws Exception {
        // move waits for shuffleCount to change, so this FIRE turn counts as one move; '0'
        // restarts the stage and resets the count to 0.
        Host.move(Host.FIRE);
        assertEquals(1, Host.getInt("game.shuffleCount"));
        Host.press('0');
        Host.waitForPlay();
        assertEquals(0, Host.getInt("game.shuffleCount"));
        // '*' shows the controls board (4/6, text 67), and FIRE returns to play.
        Host.press('*');
        Host.waitForUpdate(4, 6, 5000);
        assertEquals(67, boardText());
        Host.press(Host.FIRE);
        Host.waitForPlay();
    }

    @Test
    public void c_movesUsedUpLeadToTheRetryPromptThenGameOver() throws Exception {
        // Three more turns use up the stage's moves and lead to the retry prompt (3/5), with
        // banner text 31 and toggleState starting at yes.
        for (int i = 0; i < 3; i++) {
            Host.move(Host.FIRE);
        }
        Host.waitForUpdate(3, 5, 15000);
        assertEquals(Host.text(31), Host.get("game.banner.text"));
        assertTrue(Host.getBoolean("toggleState"));
        // RIGHT turns the answer to no, so FIRE leads to game over (8/0) drawing item 15 with text
        // 27, and a further FIRE returns to the main menu.
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        Host.waitForUpdate(8, 0, 5000);
        assertTrue(Host.drawn(15));
        assertEquals(Host.text(27), ((String[][]) Host.get("menuEntries"))[0][0]);
        Host.press(Host.FIRE);
        Host.waitForUpdate(1, 1, 5000);
    }

    @Test
    public void d_pauseMenuContinuesAndAPhonePauseInAGameReopensIt() throws Exception {
        Host.startStage();
        Host.waitForPlay();
        // SOFT_RIGHT opens the pause menu (1/5), titled text 58 with rows 19, 14, 15, 20 and 18;
        // FIRE on the first row resumes play.
        Host.press(Host.SOFT_RIGHT);
        Host.waitForUpdate(1, 5, 5000);
        assertEquals(Host.text(58), Host.get("titleText"));
        String[] rows = (String[]) Host.get("menuItems");
        int[] expected = {19, 14, 15, 20, 18};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(Host.text(expected[i]), rows[i]);
        }
        Host.press(Host.FIRE);
        Host.waitForPlay();
        // A phone pause and resume during a game comes back to the pause menu instead of play.
        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(300);
        MIDletBridge.getMIDletAccess().startApp();
        Host.waitForUpdate(1, 5, 5000);
        Host.leaveGame();
        assertTrue(!Host.getBoolean("inGame"));
    }

    @Test
    public void e_cheatKeyWinsTheStage() throws Exception {
        Host.startStage();
        Host.waitForPlay();
        int stage = Host.getInt("game.stage");
        // The win overlay is already set by the time press returns, before any move has been made.
        Host.press('#');
        assertEquals(3, Host.getInt("game.overlay"));
        final int next = stage + 1;
        Host.waitFor("the next stage", 15000, new Host.Condition() {
            public boolean holds() throws Exception {
                return Host.getInt("game.stage") == next;
            }
        });
        Host.waitForPlay();
    }

    @Test
    public void f_clearingTheLastStageShowsTheEnding() throws Exception {
        // Leaves the stage e_ moved to, then types the unlock code on the main menu.
        Host.leaveGame();
        Host.type("84836316");
        assertEquals(41, Host.getInt("maxStage"));
        Host.press(Host.UP);
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Host.waitForUpdate(6, 0, 5000);
        // LEFT steps the stage down with wrapping until it reaches 41.
        while (Host.getInt("currentStage") != 41) {
            Host.press(Host.LEFT);
        }
        Host.press(Host.FIRE);
        Host.waitForPlay();
        // The six moves of this sequence clear stage 41 and lead to the ending (8/0).
        int[] solution = {Host.UP, Host.RIGHT, Host.RIGHT, Host.LEFT, Host.RIGHT, Host.UP};
        for (int i = 0; i < solution.length; i++) {
            Host.move(solution[i]);
        }
        Host.waitForUpdate(8, 0, 10000);
        assertTrue(Host.drawn(15));
        assertEquals(Host.text(54).substring(0, 4), ((String[][]) Host.get("menuEntries"))[0][0].substring(0, 4));
    }

    /** The text index of the board on screen: draw item 11 carries its title, showBoard's text is read back from the wrapped entries. */
    private static int boardText() throws Exception {
        // Returns -1 when no text from 60 to 69 matches, so the caller's assertEquals fails
        // showing that value.
        String first = ((String[][]) Host.get("menuEntries"))[0][0];
        for (int i = 60; i < 70; i++) {
            if (Host.text(i).startsWith(first)) {
                return i;
            }
        }
        return -1;
    }
}
