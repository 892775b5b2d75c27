import java.util.List;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class MoreGamesExitTest {
    @Test
    public void moreGamesOpensThePlatformRequestAndExitAsksThenEnds() {
        final List messages = new Vector();
        // The emulator reports the platform request as a message. Collecting the texts lets the
        // wait below see it.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.add(text);
            }
        });
        final GameCanvas canvas = GameDriver.toTitle();
        GameDriver.titleRow(7, -9);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitState(-4);
        GameDriver.waitFor("the platform request", new GameDriver.Condition() {
            public boolean holds() {
                return messages.toString().indexOf("http://games.example") >= 0;
            }
        });

        GameDriver.titleRow(8, -7);
        // RIGHT moves the exit prompt to the choice that goes back to the title (state -4).
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitState(-4);
        GameDriver.titleRow(8, -7);
        GameDriver.press(GameDriver.SELECT);
        // The MIDlet keeps running while the farewell counts down. The wait below needs both the
        // loop stopped and Main gone from the bridge.
        assertTrue("the farewell text counts down", GameCanvas.tickCounter > 0 && canvas.mainDialog.lineCount > 0);
        assertTrue(canvas.running);
        GameDriver.waitFor("the end of the MIDlet", new GameDriver.Condition() {
            public boolean holds() {
                return !canvas.running && !(MIDletBridge.getCurrentMIDlet() instanceof Main);
            }
        });
    }
}
