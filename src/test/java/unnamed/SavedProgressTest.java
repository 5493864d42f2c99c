package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class SavedProgressTest {

    @Test
    public void exitEndsTheGameAndALaterRunKeepsItsSettings() throws Exception {
        File home = new File("target/rms-home");
        delete(home);
        System.setProperty("user.home", home.getAbsolutePath());
        Host.startToLanguageMenu("--rms", "file");
        System.out.println("first run up");
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        Host.waitForUpdate(1, 1, 10000);
        System.out.println("main menu " + Host.get("menuItems"));
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Host.waitForUpdate(3, 3, 5000);
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        Host.waitFor("the game loop to end", 10000, new Host.Condition() {
            public boolean holds() throws Exception {
                return !Host.getBoolean("soundPlayer.running");
            }
        });
        Thread.sleep(1000);
        System.out.println("exited");
        Object first = Host.canvas;
        Host.canvas = null;
        Host.start("--rms", "file");
        assertTrue(Host.canvas != first);
        Host.waitForUpdate(3, 1, 40000);
        System.out.println("second run at sound prompt");
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }
}
