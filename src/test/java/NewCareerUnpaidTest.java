import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NewCareerUnpaidTest {
    @Test
    public void theTrialStopsTheCareerGameAndTheSmsPurchaseAnswersUnpaid() {
        GameCanvas canvas = GameDriver.toTitle();
        // multi-tap: 2 twice within the timeout gives b, then 3 gives d
        GameDriver.newCareer(new int[]{Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM3});
        assertEquals("bd", GameDriver.field(canvas, "savedName"));
        GameDriver.playRoute();
        long started = System.currentTimeMillis();

        GameDriver.waitFor("the trial's end", new GameDriver.Condition() {
            public boolean holds() {
                return GameCanvas.lastState == 53;
            }
        }, 40000);
        // One second of slack is allowed, since this clock starts only after playRoute returns,
        // later than the scene's own start.
        assertTrue(System.currentTimeMillis() - started > Resources.trialSeconds * 1000 - 1000);
        assertEquals(1, canvas.selectedOption);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitSmsAnswer();
        assertFalse(GameCanvas.resultOk);
        assertFalse(canvas.allUnlocked);
        // Back is ignored until the unpaid answer is acknowledged with the left soft key. That
        // press leads to state 22.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals("back waits for OK on the answer", 53, GameCanvas.lastState);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitState(22);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(-4);
    }
}
