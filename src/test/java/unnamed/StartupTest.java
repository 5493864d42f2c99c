/*
 * Starts the game once for the whole class and, while waiting up to 40 seconds for the language
 * menu, polls the splash state to record which of the three logo splashes was seen drawn with a
 * logo image loaded. The tests then read the shared running game: all three splashes appeared,
 * frames were counted, the first menu item was drawn, the backlight level was set, and every
 * picture, sprite, font and music track is loaded.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start: three logo splashes, the intro, then the language menu with every resource loaded. */
public class StartupTest {

    /**
     * One slot per splash, set to 1 when seen; summing counts distinct splashes, so a splash
     * caught on many polls still counts once.
     */
    private static final int[] logosSeen = new int[3];

    @BeforeClass
    public static void startAndWatchTheSplashes() throws Exception {
        Host.start();
        Host.waitFor("the language menu", 40000, new Host.Condition() {
            public boolean holds() throws Exception {
                // Each poll reads the splash number; 1 to 3 map to slots 0 to 2 (splash 2 sets
                // logosSeen[1]), and any other value is ignored.
                int splash = Host.update(2);
                if (splash >= 1 && splash <= 3 && Host.drawn(4) && Host.get("logoImage") != null) {
                    logosSeen[splash - 1] = 1;
                }
                return Host.update(1) == 3;
            }
        });
    }

    @Test
    public void splashesAndIntroLeadToTheLanguageMenuOnFirstRun() throws Exception {
        // A sum of 3 means polling caught every splash at least once while it was drawn.
        assertEquals(3, logosSeen[0] + logosSeen[1] + logosSeen[2]);
        assertTrue(Host.getInt("frameCounter") > 0);
        assertEquals(Host.text(6), ((String[]) Host.get("menuItems"))[0]);
    }

    @Test
    public void gameLoopKeepsTheBacklightOn() throws Exception {
        // lightsLevel is package-private, so it is read by reflection from the class as the game
        // loaded it; it starts at -1, so 100 shows the game asked for that level.
        assertEquals(100, Host.field(Host.gameClass("com.nokia.mid.ui.DeviceControl"), "lightsLevel").getInt(null));
    }

    @Test
    public void picturesFontsAndTracksAreLoaded() throws Exception {
        String[] images = {"backgroundImage", "introImage", "tileImage", "soundBackImage", "soundHiliteImage", "soundNoteImage"};
        for (int i = 0; i < images.length; i++) {
            assertNotNull(images[i], Host.get(images[i]));
        }
        String[] sprites = {"starSprite", "arrowSprite", "softkeySprite", "soundHandSprite", "vibrationSprite", "playModeSprite", "boardVSprite", "boardHSprite", "boardCornerSprite"};
        for (int i = 0; i < sprites.length; i++) {
            // Checking the image field requires both the sprite and its loaded picture to exist.
            assertNotNull(sprites[i], Host.get(sprites[i] + ".image"));
        }
        assertEquals(162, Host.getInt("boardHSprite.frameWidth"));
        assertEquals(162, Host.getInt("boardVSprite.frameHeight"));
        String[] fonts = {"fontLarge", "fontSelected", "fontMedium"};
        for (int i = 0; i < fonts.length; i++) {
            assertNotNull(fonts[i], Host.get(fonts[i] + ".image"));
            // Each font must report 224 glyphs as well as having its image.
            assertEquals(224, Host.getInt(fonts[i] + ".glyphCount"));
        }
        byte[][] tracks = (byte[][]) Host.get("soundPlayer.midiData");
        // Fourteen tracks are expected, and the loop below requires each one to be non-null.
        assertEquals(14, tracks.length);
        for (int i = 0; i < tracks.length; i++) {
            assertNotNull(tracks[i]);
        }
    }
}
