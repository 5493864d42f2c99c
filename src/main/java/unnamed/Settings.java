package unnamed;

public final class Settings {

    /**
     * Whether a tilt may act as a key; cleared while the retry prompt is up.
     */
    public static boolean tiltAllowed = true;
}
