package unnamed;

public final class Flags {

    /**
     * Shared sound and pause flags, defaulting to sound on and not paused.
     */
    public static boolean soundOn = true;
    public static boolean paused = false;
}
