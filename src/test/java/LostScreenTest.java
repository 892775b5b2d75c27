import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LostScreenTest {
    private static void loseTheScreen(GameCanvas canvas) {
        // Showing another displayable, then the canvas again, with 300 ms each, hides and reshows
        // the canvas as an interruption would.
        GameDriver.display().setCurrent(new Form("call"));
        GameDriver.sleep(300);
        GameDriver.display().setCurrent(canvas);
        GameDriver.sleep(300);
    }

    @Test
    public void playPausesIntoItsMenuAndOtherScreensWaitForTheLeftSoftKey() {
        GameCanvas canvas = GameDriver.toTitle();
        GameDriver.waitIdle();
        loseTheScreen(canvas);
        assertEquals("请按左软键", ((String[]) GameDriver.field(canvas.fullDialog, "lines"))[0]);
        // DOWN still moves the title row while the notice is up. The left soft key only clears the
        // notice.
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, GameCanvas.selectedRow);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(0, canvas.fullDialog.lineCount);
        GameDriver.press(GameDriver.DOWN);
        assertEquals("the title goes on", 2, GameCanvas.selectedRow);

        GameDriver.press(GameDriver.UP);
        GameDriver.newCareer(new int[0]);
        GameDriver.playRoute();
        loseTheScreen(canvas);
        GameDriver.waitFor("the pause menu", new GameDriver.Condition() {
            public boolean holds() {
                return GameScene.curState == 12;
            }
        });
        // In play, the lost screen opens the pause menu (scene state 12) and shows no notice.
        assertEquals(-5, GameCanvas.lastState);
        assertEquals(0, canvas.fullDialog.lineCount);
    }
}
