import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest {
    @Test
    public void logoLoadingSoundPromptAndAnyKeyLeadToTheTitle() {
        GameCanvas canvas = GameDriver.start();
        GameDriver.waitLoaded();
        assertTrue("loading finished shows both soft keys", canvas.leftIcon && canvas.rightIcon);
        assertNotNull(canvas.dialogImages[1]);
        assertNotNull(canvas.menuScrollers[3]);
        assertNotNull(GameCanvas.gameScene);
        assertTrue(canvas.mainDialog.lineCount > 1);

        GameDriver.press(GameDriver.LEFT_SOFT);
        // The left soft key leads from finished loading to the sound prompt.
        GameDriver.waitState(9);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitState(8);
        assertTrue(canvas.soundOn);
        assertEquals(2, canvas.soundLevel);
        GameDriver.press(GameDriver.DOWN);
        // Any key, here DOWN, leads to the title.
        GameDriver.waitState(-4);
        // Arrays compare by equals, so the canvas must hold this same array.
        assertEquals(GameStrings.mainMenuItems, canvas.menuLabels);
    }
}
