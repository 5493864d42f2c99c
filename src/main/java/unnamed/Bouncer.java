/*
 * Plays short timed frame sequences for one letter: a jump through two frames past the base, and a
 * landing through frames three and four past it. tick steps each sequence once every 100 ms of
 * wall-clock time. Each start saves the frame and position, and on completion tick restores them
 * and latches jumpDone or landed, which blocks a repeat until something outside clears it.
 */
package unnamed;

public final class Bouncer {

    public int x;
    public int y;
    public int offset;
    public int delay;
    public int frame;
    public int startX;
    public int startY;
    public int savedX;
    public int savedY;
    public int savedFrame;
    public boolean jumping;
    public boolean landing;
    public boolean jumpDone;
    public boolean landed;
    public long tickCount;
    public long lastTickTime;
    
    private static long now() {
        return System.currentTimeMillis();
    }

    public final void startJump() {
        if (!jumping && !jumpDone) {
            jumpDone = false;
            savedFrame = frame;
            savedX = x;
            savedY = y;
            startX = x;
            startY = y;
            tickCount = 0;
            lastTickTime = now();
            jumping = true;
        }
    }

    public final void startLand() {
        if (!landing && !landed) {
            savedX = x;
            savedY = y;
            savedFrame = frame;
            startX = x;
            startY = y;
            // Landing frames begin three past the base: base 0 shows 3, then 4 after one tick,
            // then 0 again.
            frame += 3;
            tickCount = 0;
            lastTickTime = now();
            landing = true;
        }
    }

    public final void tick() {
        // Position is pinned to the start point on every step, which undoes any movement made
        // between ticks.
        if (jumping && now() - lastTickTime >= 100) {
            lastTickTime = now();
            frame++;
            tickCount++;
            if (tickCount == 3) {
                frame = savedFrame;
                jumping = false;
                jumpDone = true;
                x = savedX;
                y = savedY;
                tickCount = 0;
            }
            x = startX;
            y = startY;
        }
        if (landing && now() - lastTickTime >= 100) {
            lastTickTime = now();
            frame++;
            tickCount++;
            if (tickCount == 2) {
                frame = savedFrame;
                landing = false;
                landed = true;
                x = savedX;
                y = savedY;
                tickCount = 0;
            }
            x = startX;
            y = startY;
        }
    }
}
