package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Base of the game's MIDlet: gives the MIDlet's Display to callers that hold only the MIDlet.
 */
public abstract class FakeMidlet extends MIDlet {

    public static Display getDisplay(MIDlet midlet) {
        return Display.getDisplay(midlet);
    }
}
