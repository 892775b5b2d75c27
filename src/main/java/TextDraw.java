import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Plain text drawing and the small integer helpers the screens and modes share.
 */
public final class TextDraw {
    private static Random random = new Random();

    public static void draw(Graphics g, String text, int x, int y, int anchor, int colour) {
        g.setColor(colour);
        g.drawString(text, x, y, anchor);
    }

    // 0..n-1
    public static int randomInt(int n) {
        // n must be positive, or Random.nextInt throws IllegalArgumentException.
        return random.nextInt(n);
    }

    /**
     * Whether two {x, y, w, h} rectangles overlap; touching edges do not count.
     */
    public static boolean intersects(int[] a, int[] b) {
        // The comparisons are strict: {0,0,10,10} and {10,0,5,5} share only an edge and give
        // false.
        return a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
    }

    /**
     * Height of a circle of radius r above its centre cx at x, rounded down; 0 where |x - cx| >= r.
     */
    public static int arcHeight(int cx, int x, int r) {
        int rest = r * r - (x - cx) * (x - cx);
        int h = 0;
        // This is an integer square root found by counting up: r = 5 and x - cx = 3 give rest 16
        // and h 4. A negative rest gives 0.
        while ((h + 1) * (h + 1) <= rest) {
            h++;
        }
        return h;
    }
}
