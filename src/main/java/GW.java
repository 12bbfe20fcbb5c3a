/*
 * MIDlet entry point that builds the Main canvas and a thread to run it, shows the canvas on every
 * start, and starts that thread only on the first start. midletState tracks the lifecycle: 0 for
 * new or destroyed, 1 for active, 2 for paused.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GW extends MIDlet {
    public static GW gw;

    public static Main main = null;
    public static int midletState = 0;
    public static Display display;
    private static Thread loopThread;
    public byte sound = 1;

    public GW() {
        gw = this;
        display = Display.getDisplay(this);
        main = new Main();
        loopThread = new Thread(main);
    }

    public void startApp() {
        display.setCurrent(main);
        // A resume from pause skips start(), because a Thread may be started only once.
        if (midletState == 0) {
            loopThread.start();
        }
        midletState = 1;
    }

    public void pauseApp() {
        midletState = 2;
    }

    public void destroyApp(boolean z) {
        loopThread = null;
        main = null;
        display = null;
        midletState = 0;
        notifyDestroyed();
    }
}
