/*
 * Platform entry point that shows the game canvas and runs it on its own thread.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDletBasic_01 extends MIDlet {

    private BlockGameCanvas canvas;
    public static MIDletBasic_01 me;

    public MIDletBasic_01() {
        me = this;
    }

    /**
     * The canvas and its thread are made only on the first start, and later resumes just clear
     * paused.
     */
    public void startApp() {
        if (canvas == null) {
            canvas = new BlockGameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
        canvas.paused = false;
    }

    /**
     * Pausing flags a refresh for resume and stops sound.
     */
    public void pauseApp() {
        canvas.paused = true;
        this.canvas.refreshPending = true;
        this.canvas.soundPlayer.stop();
    }

    public void destroyApp(boolean unconditional) {
        if (me != null) {
            me = null;
        }
    }

    public static void stop() {
        me.notifyDestroyed();
    }
}
