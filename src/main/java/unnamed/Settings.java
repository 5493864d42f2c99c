package unnamed;

public final class Settings {

    /**
     * Global on/off switch with no other state.
     */
    public static boolean enabled = true;
}
