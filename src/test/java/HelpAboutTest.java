import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HelpAboutTest {
    @Test
    public void helpAndAboutScrollToTheirLastLineAndGoBack() {
        GameCanvas canvas = GameDriver.toTitle();
        GameDriver.titleRow(5, 4);
        int last = canvas.mainDialog.getLineCount() - 1;
        assertTrue(last > 1);
        // Two presses past the last line index check that scrolling stops at the last line instead
        // of wrapping.
        GameDriver.pressTimes(GameDriver.DOWN, last + 2);
        assertEquals(last, canvas.dialogScroll);
        assertEquals(canvas.mainDialog.lineCount, canvas.dialogScroll + canvas.mainDialog.visibleLines);
        GameDriver.press(GameDriver.UP);
        assertEquals(last - 1, canvas.dialogScroll);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(-4);

        GameDriver.titleRow(6, 3);
        // The second dialog opens at the top, not at the scroll left by the first.
        assertEquals(0, canvas.dialogScroll);
        last = canvas.mainDialog.getLineCount() - 1;
        GameDriver.pressTimes(GameDriver.DOWN, last + 2);
        assertEquals(last, canvas.dialogScroll);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(-4);
    }
}
