package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {

    @Test
    public void splashesAndIntroLeadToTheLanguageMenuOnFirstRun() throws Exception {
        Host.start();
        final int[] logosSeen = new int[3];
        Host.waitFor("the language menu", 40000, new Host.Condition() {
            public boolean holds() throws Exception {
                int splash = Host.update(2);
                if (splash >= 1 && splash <= 3 && Host.drawn(4) && Host.get("logoImage") != null) {
                    logosSeen[splash - 1] = 1;
                }
                return Host.update(1) == 3;
            }
        });
        assertEquals(3, logosSeen[0] + logosSeen[1] + logosSeen[2]);
        assertTrue(Host.getInt("frameCounter") > 0);
        assertEquals(Host.text(6), ((String[]) Host.get("menuItems"))[0]);
    }
}
