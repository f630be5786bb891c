import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one canvas and its frame thread on the first start, and shows it.
 */
public final class Main extends MIDlet {
    public static Main self;

    public Main() {
        self = this;
    }

    protected void startApp() {
        if (GameCanvas.instance == null) {
            new Thread(new GameCanvas()).start();
        }
        Display.getDisplay(this).setCurrent(GameCanvas.instance);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.instance.running = false;
    }

    /** Leaves the logo or the game for the cover menu. */
    public void showCover() {
        GameCanvas.instance.showCover();
    }

    /** Ends the game: the cover's Exit. */
    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
