import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A block of text wrapped to a width and shown a box's height at a time. "/n" in the text starts
 * a new line.
 */
public class DialogBox {
    /**
     * Monospace, bold, small. DialogBoxTest builds the same font to measure lines, so the two must
     * change together.
     */
    private Font font = Font.getFont(32, 1, 8);
    private int width;
    private String[] lines = new String[0];
    public int lineCount;
    public int visibleLines;
    public int scrollIndex;

    public void setBounds(int w, int h) {
        width = w;
        // Rounds down, so a partial last row is not counted: 3 * height + 1 gives 3.
        visibleLines = h / font.getHeight();
    }

    /**
     * Breaks the text at each "/n", wraps each part to the width and scrolls back to the top.
     */
    public void setText(String s) {
        Vector v = new Vector();
        int start = 0;
        int end;
        // The marker is the two characters slash and n, hence start = end + 2. Back-to-back
        // markers give an empty line between them.
        while ((end = s.indexOf("/n", start)) >= 0) {
            wrap(s.substring(start, end), v);
            start = end + 2;
        }
        wrap(s.substring(start), v);
        lines = new String[v.size()];
        v.copyInto(lines);
        lineCount = lines.length;
        scrollIndex = 0;
    }

    private void wrap(String part, Vector v) {
        int begin = 0;
        // Starting at 1 keeps at least one character on each line, even one wider than width
        // alone. An empty part still adds one "" line.
        for (int i = 1; i < part.length(); i++) {
            if (font.substringWidth(part, begin, i - begin + 1) > width) {
                v.addElement(part.substring(begin, i));
                begin = i;
            }
        }
        v.addElement(part.substring(begin));
    }

    /**
     * The number of scroll positions, lineCount - visibleLines + 1.
     */
    public int getLineCount() {
        // Zero or negative when the text is shorter than the box: 2 lines in 3 rows gives 0.
        return lineCount - visibleLines + 1;
    }

    public void scrollUp() {
        if (scrollIndex > 0) {
            scrollIndex--;
        }
    }

    public void scrollDown() {
        // Never moves when lineCount <= visibleLines.
        if (scrollIndex < lineCount - visibleLines) {
            scrollIndex++;
        }
    }

    public void reset() {
        lines = new String[0];
        lineCount = 0;
        scrollIndex = 0;
    }

    /**
     * Draws the visible lines in white, from firstLine when useFirstLine is set, else from
     * scrollIndex.
     */
    public void paint(Graphics g, int x, int y, int anchor, int firstLine, boolean useFirstLine) {
        int first = useFirstLine ? firstLine : scrollIndex;
        g.setFont(font);
        g.setColor(16777215);
        // Stops at lineCount, so a short text draws fewer rows than visibleLines.
        for (int i = 0; i < visibleLines && first + i < lineCount; i++) {
            g.drawString(lines[first + i], x, y + i * font.getHeight(), anchor);
        }
    }

    /**
     * Draws text with a one-pixel outline in outlineColour around it.
     */
    public static void drawText(Graphics g, String text, int x, int y, int anchor, int outlineColour, int colour) {
        // The outline goes first at the four one-pixel offsets, and the text last so it stays on
        // top.
        g.setColor(outlineColour);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(colour);
        g.drawString(text, x, y, anchor);
    }
}
