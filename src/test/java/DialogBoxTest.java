import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DialogBoxTest {
    private static Font font;

    @BeforeClass
    public static void platform() {
        GameDriver.stopped();
        // Same arguments as DialogBox's font, so the measured widths agree.
        font = Font.getFont(32, 1, 8);
    }

    private static String[] lines(DialogBox box) {
        // lines is private, so it is read by reflection.
        return (String[]) GameDriver.field(box, "lines");
    }

    @Test
    public void slashNBreaksTheLines() {
        DialogBox box = new DialogBox();
        box.setBounds(200, 100);
        // The back-to-back markers leave an empty line.
        box.setText("ab/ncd/n/nef");
        assertArrayEquals(new String[]{"ab", "cd", "", "ef"}, lines(box));
        assertEquals(4, box.lineCount);
    }

    @Test
    public void linesWrapToTheWidth() {
        DialogBox box = new DialogBox();
        box.setBounds(100, 100);
        // There are no spaces, so wrapping must break between any two characters.
        String text = "激情派对，你就是主角，无论何时何地，请随时加入我们的电舞派对";
        box.setText(text);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < box.lineCount; i++) {
            String line = lines(box)[i];
            assertTrue(font.stringWidth(line) <= 100);
            if (i < box.lineCount - 1) {
                // Each line is as full as it can be: one more character would pass the width.
                assertTrue("no room left for the next character", font.stringWidth(line + lines(box)[i + 1].charAt(0)) > 100);
            }
            joined.append(line);
        }
        // Wrapping drops and repeats no character.
        assertEquals(text, joined.toString());
        assertTrue(box.lineCount > 2);
    }

    @Test
    public void scrollStaysWithinItsPositions() {
        DialogBox box = new DialogBox();
        // The extra pixel still gives 3 rows, since the division rounds down.
        box.setBounds(200, 3 * font.getHeight() + 1);
        assertEquals(3, box.visibleLines);
        box.setText("1/n2/n3/n4/n5/n6/n7");
        // 7 lines in 3 rows give scroll positions 0 to 4.
        assertEquals("positions 0 to 4", 5, box.getLineCount());
        for (int i = 0; i < 6; i++) {
            box.scrollDown();
        }
        assertEquals(4, box.scrollIndex);
        for (int i = 0; i < 6; i++) {
            box.scrollUp();
        }
        assertEquals(0, box.scrollIndex);
        box.scrollDown();
        // New text scrolls back to the top.
        box.setText("1/n2");
        assertEquals(0, box.scrollIndex);
        // 2 lines in 3 rows give 0.
        assertTrue("nothing to scroll", box.getLineCount() <= 1);
        box.scrollDown();
        assertEquals(0, box.scrollIndex);
    }
}
