package unnamed;

public final class Flags {

    /**
     * Whether the options offer motion control (never cleared, so always offered), and whether the
     * motion prompt is the one showing.
     */
    public static boolean motionOffered = true;
    public static boolean motionPrompt = false;
}
