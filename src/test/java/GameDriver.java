import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Runs the real MIDlet Main in MicroEmulator's headless host, in-memory records, once per JVM,
 * and drives it with the device's key codes. It starts the MIDlet as Headless.main does, except
 * that the end of the MIDlet does not end the JVM, so a test can exit the game and start it again.
 */
public final class GameDriver {
    /**
     * Key codes the emulated device sends for the arrows, select, the soft keys and clear. Digits
     * use Canvas.KEY_NUM0 to KEY_NUM9 instead.
     */
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int SELECT = -5;
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int CLEAR = -8;

    /**
     * Built on the first start and reused by every later start in the JVM.
     */
    private static Common emulator;
    /** SMS the paying connection sent, and how many more it lets through (-1: no limit). */
    public static int sends;
    /**
     * -1 counts down past 0 and never reaches it, so sends never fail. A value of 1 lets one send
     * through, and the next one throws.
     */
    public static int sendsLeft = -1;

    public interface Condition {
        boolean holds();
    }

    /**
     * Starts the MIDlet and waits for its canvas.
     */
    public static synchronized GameCanvas start() {
        if (emulator == null) {
            // Takes Headless's emulator rather than calling Headless.main, which would end the JVM
            // when the MIDlet ends.
            emulator = (Common) field(new Headless(), "emulator");
            // Sets in-memory records and the system class loader, so the test sees the MIDlet's
            // own static fields such as GameCanvas.lastState. Also sets a 240 x 320 screen and
            // Main as the MIDlet class.
            emulator.initParams(new ArrayList(Arrays.asList(new String[]{"--rms", "memory", "--usesystemclassloader",
                    "--resizableDevice", "240", "320", "Main"})), new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        // A restart must not take the previous MIDlet's canvas for the new one.
        final Object before = MIDletBridge.getCurrentMIDlet();
        emulator.initMIDlet(false);
        waitFor("the canvas", new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != before && display().getCurrent() instanceof GameCanvas;
            }
        });
        return canvas();
    }

    /**
     * Starts the MIDlet and goes logo, loading, sound prompt (yes) and "press any key" to the
     * title screen.
     */
    public static GameCanvas toTitle() {
        GameCanvas canvas = start();
        waitLoaded();
        press(LEFT_SOFT);
        waitState(9);
        press(SELECT);
        waitState(8);
        press(Canvas.KEY_NUM5);
        waitState(-4);
        return canvas;
    }

    /**
     * Starts the MIDlet, lets it load, then stops its game loop, so that a test works the loaded
     * canvas and its parts alone.
     */
    public static GameCanvas stopped() {
        GameCanvas canvas = start();
        waitLoaded();
        // The sleep lets a frame already under way finish before the test touches shared state.
        canvas.stopRunning();
        sleep(200);
        return canvas;
    }

    public static void waitLoaded() {
        waitState(-3);
        waitFor("the loading steps", new Condition() {
            public boolean holds() {
                // Past the last loading step.
                return GameCanvas.loadStep > 10;
            }
        });
    }

    public static GameCanvas canvas() {
        return (GameCanvas) display().getCurrent();
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * One press and release, each given a few frames so the game loop takes them one at a time.
     */
    public static void press(int keyCode) {
        hold(keyCode, 150);
        sleep(150);
    }

    public static void hold(int keyCode, long millis) {
        display().keyPressed(keyCode);
        sleep(millis);
        display().keyReleased(keyCode);
    }

    public static void pressTimes(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /**
     * Picks title row n (1-based, as shown without a career save) and waits for its screen.
     */
    public static void titleRow(int row, int state) {
        waitIdle();
        // The cursor starts on row 1, so row n takes n - 1 downs.
        pressTimes(DOWN, row - 1);
        press(SELECT);
        waitState(state);
    }

    /**
     * From the title: a new career, the nickname typed with these keys, on to the route menu.
     */
    public static void newCareer(int[] keys) {
        titleRow(1, 14);
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
        }
        sleep(1000);
        press(LEFT_SOFT);
        waitState(22);
    }

    /**
     * From the route menu: the chosen route's briefing, then its game, up to play.
     */
    public static void playRoute() {
        press(SELECT);
        waitState(16);
        waitIdle();
        press(SELECT);
        waitPlaying();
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
        // Checked again after 200 ms, so a screen only passed through on the way elsewhere fails
        // the wait.
        sleep(200);
        assertEquals(state, GameCanvas.lastState);
    }

    /**
     * Waits until the screen's entrance (or staged loading) has ended and it takes keys.
     */
    public static void waitIdle() {
        waitFor("the screen's entrance", new Condition() {
            public boolean holds() {
                return !((Boolean) field(canvas(), "menuEntering")).booleanValue();
            }
        });
        sleep(100);
    }

    /**
     * Waits until the game scene runs its play state.
     */
    public static void waitPlaying() {
        waitState(-5);
        waitFor("play", new Condition() {
            public boolean holds() {
                // 41 is the scene's play state; the canvas reaches -5 before it.
                return GameScene.curState == 41;
            }
        });
    }

    public static void waitFor(String what, Condition condition) {
        // 20 seconds.
        waitFor(what, condition, 20000);
    }

    public static void waitFor(String what, Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (screen " + GameCanvas.lastState + ")");
            }
            // Polls every 2 ms.
            sleep(2);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    public static Object field(Object owner, String name) {
        try {
            Field f = fieldOf(owner, name);
            // A Class as owner reads a static field, with null as the instance.
            return f.get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static int intField(Object owner, String name) {
        return ((Number) field(owner, name)).intValue();
    }

    public static void setField(Object owner, String name, Object value) {
        try {
            fieldOf(owner, name).set(owner instanceof Class ? null : owner, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field fieldOf(Object owner, String name) throws NoSuchFieldException {
        Class c = owner instanceof Class ? (Class) owner : owner.getClass();
        // getDeclaredField finds only fields declared on that very class, not inherited ones.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static Object call(Object owner, String name, Class[] types, Object[] args) {
        try {
            // Needs the exact parameter types, and finds only methods declared on the owner's own
            // class.
            Method m = owner.getClass().getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(owner, args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Record id of the game's "Rhythm" store, or null when it is missing or empty.
     */
    public static byte[] record(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore("Rhythm", false);
            // Record ids start at 1, and an id past the count gives null. A missing store throws
            // and also gives null.
            byte[] data = id <= store.getNumRecords() ? store.getRecord(id) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The layout of records 2 and 6..13: names and scores, row after row.
     */
    public static byte[] table(String[] names, int[] scores) throws IOException {
        // Each row is writeUTF's length-prefixed name, then a four-byte int, the way FreePlayTest
        // reads record 6 back.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < names.length; i++) {
            out.writeUTF(names[i]);
            out.writeInt(scores[i]);
        }
        return bytes.toByteArray();
    }

    /**
     * Registers, for this test only, an "sms" connection whose sends succeed while sendsLeft
     * allows: the paid answer.
     */
    public static void payBySms() {
        InvocationHandler handler = new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws IOException {
                // One handler answers for all three proxies: the connector, the connection it
                // opens and the message that connection makes. Any other call returns null, so
                // only methods with object or void results may be used on them.
                if (method.getName().equals("open")) {
                    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{MessageConnection.class}, this);
                } else if (method.getName().equals("newMessage")) {
                    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{TextMessage.class}, this);
                } else if (method.getName().equals("send")) {
                    // A failed send throws before the counts change, so sends counts only the
                    // sends that went through.
                    if (sendsLeft == 0) {
                        throw new IOException("no network");
                    }
                    sendsLeft--;
                    sends++;
                }
                return null;
            }
        };
        // From here on, Connector opens with the "sms" scheme reach this handler.
        ImplFactory.registerGCF("sms", Proxy.newProxyInstance(GameDriver.class.getClassLoader(), new Class[]{ConnectorDelegate.class}, handler));
    }

    /**
     * From the title: free play, the first locked track, "buy the full version", send; ends on
     * the track list with everything bought.
     */
    public static void buyFullVersion() {
        titleRow(2, 17);
        waitStyleMenu();
        press(SELECT);
        waitState(21);
        sleep(500);
        press(SELECT);
        waitState(54);
        // The first buy option is the full version.
        press(SELECT);
        waitState(53);
        press(LEFT_SOFT);
        waitSmsAnswer();
        // Leaves the SMS screen for the track list.
        press(LEFT_SOFT);
        waitState(21);
        sleep(500);
    }

    /**
     * Waits for the end of the SMS screen's wait, when its left soft key comes back.
     */
    public static void waitSmsAnswer() {
        waitFor("the answer", new Condition() {
            public boolean holds() {
                return canvas().leftIcon;
            }
        });
    }

    public static void waitStyleMenu() {
        waitFor("the styles", new Condition() {
            public boolean holds() {
                GameCanvas canvas = canvas();
                return !((Boolean) field(canvas, "menuEntering")).booleanValue() && intField(canvas, "revealCount") >= 2
                        && intField(canvas, "animStep") >= 5;
            }
        });
    }

    /**
     * From the title: free play of style 0, 1 or 2 (modes 30, 32, 36), first track, easy, up to
     * the game's play state. Needs the track bought.
     */
    public static void freePlay(int style) {
        titleRow(2, 17);
        waitStyleMenu();
        // Style 1 is selected on entry; RIGHT gives 0 and LEFT gives 2.
        if (style != 1) {
            press(style == 0 ? RIGHT : LEFT);
            waitStyleMenu();
        }
        press(SELECT);
        waitState(21);
        sleep(500);
        // The first SELECT opens the difficulty picker, and the second takes its first entry,
        // easy.
        press(SELECT);
        sleep(500);
        press(SELECT);
        waitPlaying();
    }

    /**
     * Pause menu, "return to main menu", yes.
     */
    public static void quitToTitle() {
        press(LEFT_SOFT);
        waitFor("the pause menu", new Condition() {
            public boolean holds() {
                // 12 is the scene's pause state.
                return GameScene.curState == 12;
            }
        });
        // UP from the first row lands on "return to main menu". The first SELECT picks it and the
        // second answers yes.
        press(UP);
        press(SELECT);
        press(SELECT);
        waitState(-4);
    }

    /**
     * Mode 30: the lane of a tap note 3 to 7 px below the hit line, or -1.
     */
    public static int showNoteInWindow() {
        int[][] items = (int[][]) field(GameCanvas.gameScene, "items");
        int baseY = intField(GameCanvas.gameScene, "baseY");
        for (int i = 0; i < items.length; i++) {
            int[] note = items[i];
            // Slot 0 is the lane and slot 5 the y, compared with the hit line baseY. Slot 1 below
            // 5 with slot 7 at 0 marks the tap notes this driver presses, in a window from baseY +
            // 3 to baseY + 7.
            if (note != null && note[1] < 5 && note[7] == 0 && note[5] - baseY >= 3 && note[5] - baseY <= 7) {
                return note[0];
            }
        }
        return -1;
    }

    /**
     * Mode 30: waits for a tap note at the hit line and presses its lane's key (4, 5 or 6).
     */
    public static void hitShow() {
        waitFor("a note at the hit line", new Condition() {
            public boolean holds() {
                return showNoteInWindow() >= 0;
            }
        });
        // Lanes 0, 1 and 2 map to keys 4, 5 and 6.
        press(Canvas.KEY_NUM4 + showNoteInWindow());
    }

    /**
     * Mode 30: hits every tap note until the game leaves the play screen.
     */
    public static void playShowToEnd() {
        // Ends once lastState leaves -5, the play screen.
        while (GameCanvas.lastState == -5) {
            int lane = showNoteInWindow();
            if (lane >= 0) {
                press(Canvas.KEY_NUM4 + lane);
            }
            sleep(2);
        }
    }

    /**
     * Mode 32: waits until the sweep is early in a beat that holds a tap note, then presses 5.
     */
    public static void hitEnsemble() {
        waitFor("a note under the sweep", new Condition() {
            public boolean holds() {
                GameScene scene = GameCanvas.gameScene;
                int beat = intField(scene, "currentIndex");
                byte[][] notes = (byte[][]) field(scene, "notes");
                // Each beat is a 14 px cell, 16 to a row, and into is the sweep's offset within
                // the current beat's cell. For beat 18, 18 % 16 * 14 = 28, so into = animProgress
                // - baseY + 7 - 28; a press goes in at 3 to 5.
                int into = intField(scene, "animProgress") - intField(scene, "baseY") + 7 - beat % 16 * 14;
                return beat > 0 && beat < notes.length && notes[beat][1] > 0 && notes[beat][1] < 5 && notes[beat][3] == 0
                        && into >= 3 && into <= 5;
            }
        });
        press(Canvas.KEY_NUM5);
    }

    /**
     * Mode 36: holds up or down while a beat arrives in the top or bottom slot.
     */
    public static void catchDj() {
        // A one-element array lets the anonymous Condition hand back the faller it found.
        final int[][] beat = new int[1][];
        waitFor("a beat off the middle slot", new Condition() {
            public boolean holds() {
                int[][] fallers = (int[][]) field(GameCanvas.gameScene, "fallers");
                int step = intField(GameCanvas.gameScene, "currentIndex");
                for (int i = 0; i < fallers.length; i++) {
                    int[] f = fallers[i];
                    // Slot 1 is the step a faller arrives on and slot 2 its slot. Fallers in slot
                    // 1 are passed over, and only those 2 to 4 steps ahead are taken.
                    if (f != null && f[0] < 5 && f[2] != 1 && f[1] - step >= 2 && f[1] - step <= 4) {
                        beat[0] = f;
                        return true;
                    }
                }
                return false;
            }
        });
        // Slot 0 is caught with UP, any other slot with DOWN.
        int key = beat[0][2] == 0 ? UP : DOWN;
        // The key is held, not pressed, until the faller leaves the array.
        display().keyPressed(key);
        waitFor("the catch", new Condition() {
            public boolean holds() {
                // contains compares int[] by identity, so this waits for that very faller to go.
                return !Arrays.asList((Object[]) field(GameCanvas.gameScene, "fallers")).contains(beat[0]);
            }
        });
        display().keyReleased(key);
        sleep(150);
    }
}
