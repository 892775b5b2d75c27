/*
 * Entry point that obtains the Display, builds the game canvas and starts the canvas on its own
 * thread in the constructor, before startApp makes it current. openPlatformUrl lets other code ask
 * the device to open a URL.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    private Display display;
    private GameCanvas canvas;
    private Thread thread;

    public Main() {
        this.display = Display.getDisplay(this);
        this.canvas = new GameCanvas(this, this.display);
        this.thread = new Thread(this.canvas);
        this.thread.start();
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void startApp() {
        display.setCurrent(canvas);
    }

    /**
     * Exceptions from platformRequest are printed and not rethrown, so callers get no failure
     * signal.
     */
    public void openPlatformUrl(String urlString) {
        try {
            platformRequest(urlString);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
