/*
 * Turns on tilt control and vibration at the first-run prompts on the counting device, then starts
 * a stage and drives the X-axis reading. Tilting to 200 must not shuffle; -300 shuffles once and
 * vibrates once; holding -300 must not shuffle again; only after tilting back to 10 sets
 * tiltLeftReady does another -300 give the second shuffle.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Tilt control and vibration, switched on at the first-run prompts. */
public class TiltTest {

    @Test
    public void tiltPastTheThresholdShakesOnceUntilItCrossesZeroAndShakesVibrate() throws Exception {
        Host.startToLanguageMenu(Host.COUNTING_DEVICE);
        Host.press(Host.FIRE);
        Host.answer(3, 1, Host.FIRE);
        Host.answer(3, 2, Host.LEFT, Host.FIRE);
        // Switching vibration on must itself vibrate exactly once.
        assertEquals(1, CountingDevice.vibrations);
        Host.answer(3, 6, Host.LEFT, Host.FIRE);
        Host.waitForUpdate(1, 1, 5000);
        Host.startStage();
        Host.waitForUpdate(4, 5, 5000);
        Host.press(Host.FIRE);
        Host.waitForPlay();
        // Baseline taken just before tilting, so vibrations from the prompts and the stage start
        // do not count.
        int vibrations = CountingDevice.vibrations;
        Host.tilt(200);
        Thread.sleep(500);
        assertEquals(0, Host.getInt("game.shuffleCount"));
        Host.tilt(-300);
        waitForMoves(1);
        assertEquals(vibrations + 1, CountingDevice.vibrations);
        Host.tilt(-300);
        Thread.sleep(500);
        assertEquals(1, Host.getInt("game.shuffleCount"));
        Host.tilt(10);
        Host.waitFor("the swing back to re-arm the shake", 5000, new Host.Condition() {
            public boolean holds() throws Exception {
                return Host.getBoolean("tiltLeftReady");
            }
        });
        Host.tilt(-300);
        waitForMoves(2);
    }

    private static void waitForMoves(final int moves) throws Exception {
        Host.waitFor(moves + " moves", 5000, new Host.Condition() {
            public boolean holds() throws Exception {
                // A move counts only when the shuffle count reaches the target and game.state is
                // back to 0, so the next tilt is sent after the game has settled.
                return Host.getInt("game.shuffleCount") == moves && Host.getInt("game.state") == 0;
            }
        });
    }
}
