import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Runs the real MIDlet Main under MicroEmulator's headless runner, once per JVM, and drives it
 * with the device's key codes.
 */
public final class GameDriver {
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int SELECT = -5;
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int CLEAR = -8;

    private static boolean started;

    public interface Condition {
        boolean holds();
    }

    /**
     * Starts the MIDlet and waits for its logo screen.
     */
    public static synchronized void start() {
        if (!started) {
            started = true;
            Thread host = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "240", "320", "Main"});
                }
            });
            host.setDaemon(true);
            host.start();
        }
        waitFor("the canvas", new Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletAccess() != null && MIDletBridge.getMIDletAccess().getDisplayAccess() != null
                        && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof GameCanvas;
            }
        });
    }

    /**
     * Starts the MIDlet and goes logo, loading, sound prompt (yes) and "press any key" to the
     * title screen.
     */
    public static GameCanvas toTitle() {
        start();
        waitState(-3);
        waitFor("the loading steps", new Condition() {
            public boolean holds() {
                return GameCanvas.loadStep > 10;
            }
        });
        press(LEFT_SOFT);
        waitState(9);
        press(SELECT);
        waitState(8);
        press(Canvas.KEY_NUM5);
        waitState(-4);
        return canvas();
    }

    public static GameCanvas canvas() {
        return (GameCanvas) display().getCurrent();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * One press and release, each given a few frames so the game loop takes them one at a time.
     */
    public static void press(int keyCode) {
        display().keyPressed(keyCode);
        sleep(150);
        display().keyReleased(keyCode);
        sleep(150);
    }

    public static void pressTimes(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /**
     * Waits until the screen with this state number is built and running.
     */
    public static void waitState(final int state) {
        waitFor("state " + state, new Condition() {
            public boolean holds() {
                return GameCanvas.lastState == state;
            }
        });
        sleep(200);
        assertEquals(state, GameCanvas.lastState);
    }

    public static void waitFor(String what, Condition condition) {
        waitFor(what, condition, 20000);
    }

    public static void waitFor(String what, Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (screen " + GameCanvas.lastState + ")");
            }
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
