/*
 * Drives arcade mode end to end through Host, on a game started with the test descriptor and the
 * unlock code so that any level can be chosen. The two tests run in name order and share one
 * running game: a_ leaves level 2 in play, and b_ starts by leaving it for the main menu.
 * startLevel picks a level from the mode select, the '#' key pushes the score up, and
 * playToResults and leaveResults carry a level to the results screen (game.screen 11) and past it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Arcade mode after the unlock code, with the test descriptor's Cheat key. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArcadeTest {

    @BeforeClass
    public static void startWithEveryLevelOpen() throws Exception {
        Host.startToMainMenu(Host.TEST_JAD);
        // The two UP presses after the code leave the selection on the row where startLevel's
        // first FIRE opens the mode select (update 6/0).
        Host.type("84836316");
        Host.press(Host.UP);
        Host.press(Host.UP);
    }

    @Test
    public void a_reachingTheTargetShowsTheResultsAndFireStartsTheNextLevel() throws Exception {
        startLevel(1);
        Host.waitForUpdate(4, 5, 5000);
        assertTrue(Host.text(65).startsWith(((String[][]) Host.get("menuEntries"))[0][0]));
        Host.press(Host.FIRE);
        Host.waitForPlay();
        // Two '#' presses of 150 each bring the score to this 300 target, and playToResults then
        // finishes the level.
        assertEquals(300, Host.getInt("game.targetScore"));
        int score = Host.getInt("game.score");
        Host.press('#');
        assertEquals(score + 150, Host.getInt("game.score"));
        Host.press('#');
        playToResults();
        int best = Host.getInt("game.score");
        leaveResults();
        Host.waitFor("level 2", 10000, new Host.Condition() {
            public boolean holds() throws Exception {
                return Host.getInt("game.level") == 2;
            }
        });
        assertEquals(best, Host.getInt("bestScore"));
        // The best score is stored in three bytes, high to low at 12, 11 and 5; masking with 0xff
        // undoes byte sign extension, e.g. 70000 = 0x011170 is stored as 0x01, 0x11, 0x70.
        byte[] record = Host.record();
        assertEquals(best, (record[12] & 0xff) << 16 | (record[11] & 0xff) << 8 | record[5] & 0xff);
    }

    @Test
    public void b_passingLevelFortyShowsTheEnding() throws Exception {
        // Relies on a_ having left level 2 running.
        Host.waitForPlay();
        Host.leaveGame();
        startLevel(40);
        Host.waitForPlay();
        assertEquals(10, ((Number) Host.get(((Object[][]) Host.get("game.grid"))[8][7], "left")).intValue());
        // Each '#' press adds 150, so this loop ends as soon as the score reaches the level's
        // target.
        while (Host.getInt("game.score") < Host.getInt("game.targetScore")) {
            Host.press('#');
        }
        playToResults();
        leaveResults();
        Host.waitForUpdate(8, 0, 10000);
        assertTrue(Host.drawn(15));
        assertTrue(Host.text(54).startsWith(((String[][]) Host.get("menuEntries"))[0][0]));
    }

    /** A first fire ends the results' count if it is still running, the next leaves them. */
    private static void leaveResults() throws Exception {
        // Makes at most two presses and stops early once the screen is no longer 11.
        for (int i = 0; i < 2 && Host.getInt("game.screen") == 11; i++) {
            Host.press(Host.FIRE);
        }
    }

    /**
     * LEFT steps currentLevel down and wraps, e.g. from level 1 a single press reaches 40, and no
     * press is made when the level already matches.
     */
    private static void startLevel(int level) throws Exception {
        Host.press(Host.FIRE);
        Host.waitForUpdate(6, 0, 5000);
        Host.press(Host.DOWN);
        while (Host.getInt("currentLevel") != level) {
            Host.press(Host.LEFT);
        }
        Host.press(Host.FIRE);
    }

    /**
     * Shakes the loose blocks of the level's board together; their burst lifts the score past the
     * target. Should pressure have moved them first, further moves are made until a burst comes.
     */
    private static void playToResults() throws Exception {
        // A key is pressed only while game.overlay and game.state are both 0, so moves are never
        // sent into a running animation; 30 tries at 500 ms give up to 15 s before the final wait.
        int[] keys = {Host.LEFT, Host.UP, Host.RIGHT, Host.DOWN, Host.FIRE};
        for (int i = 0; i < 30 && Host.getInt("game.screen") != 11; i++) {
            if (Host.getInt("game.overlay") == 0 && Host.getInt("game.state") == 0) {
                Host.press(keys[i % keys.length]);
            }
            Thread.sleep(500);
        }
        Host.waitFor("the results screen", 15000, new Host.Condition() {
            public boolean holds() throws Exception {
                return Host.getInt("game.screen") == 11;
            }
        });
    }
}
