import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class AssetLoaderTest {
    @BeforeClass
    public static void platform() {
        // Loads the game and stops its loop, so loadStep and the loaders don't change while the
        // test runs.
        GameDriver.stopped();
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so only the colour is compared.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void anRspImageLoadsAndAWrongVersionTagGivesNull() {
        RspImageLoader loader = new RspImageLoader();
        Image dialog = loader.loadImage("dialog0.png");
        assertEquals(192, dialog.getWidth());
        assertEquals(0x303050, pixel(dialog, 100, 20));
        assertNull(loader.loadImage("badtag"));
        assertNull(loader.loadImage("nothing"));
    }

    @Test
    public void theAnimationsLoadByStepsAndUnknownsFallBackToTheFirst() {
        SpriteLoader loader = new SpriteLoader();
        // loadStage does only the part belonging to the current GameCanvas.loadStep, so the test
        // walks loadStep through 3 to 9 itself.
        for (GameCanvas.loadStep = 3; GameCanvas.loadStep <= 9; GameCanvas.loadStep++) {
            loader.loadStage(3, Resources.showSprites);
        }
        int hold = loader.typeIndex((short) 2);
        assertEquals(1, hold);
        // Type 25 is not in showSprites.
        assertEquals("a type not loaded", 0, loader.typeIndex((short) 25));
        int show = loader.typeIndex((short) 1);
        assertEquals(11, loader.actionIndex(show, 27));
        assertEquals("an unknown action", 0, loader.actionIndex(show, 92));
        assertEquals(2, loader.getFrameCount(show, 0));
        assertEquals(0, loader.findSegment(show, 0, 1));
        assertEquals(1, loader.findSegment(show, 0, 8));

        Image screen = Image.createImage(240, 320);
        Graphics g = screen.getGraphics();
        loader.paintSprite(g, 100, 100, hold, 0, 0);
        assertEquals("the linked image, centred", 0x303050, pixel(screen, 100, 100));
        assertEquals(0xffffff, pixel(screen, 100, 120));
        Image mirrored = Image.createImage(240, 320);
        loader.paintRegion(mirrored.getGraphics(), 100, 100, hold, 0, 0);
        assertEquals("mirrored, still centred", 0x303050, pixel(mirrored, 100, 100));
    }

    @Test
    public void aTypeWithoutAnAnimationFileIsSkipped() {
        SpriteLoader staged = new SpriteLoader();
        for (GameCanvas.loadStep = 3; GameCanvas.loadStep <= 9; GameCanvas.loadStep++) {
            // Type 24 has no file name, and the type after it must still load.
            staged.loadStage(2, new byte[]{24, 3});
        }
        assertEquals(2, staged.getFrameCount(staged.typeIndex((short) 3), 0));
        SpriteLoader loader = new SpriteLoader();
        // load takes the whole list at once, without steps, and must skip type 24 as well.
        loader.load(2, new short[]{24, 3});
        assertEquals(2, loader.getFrameCount(loader.typeIndex((short) 3), 0));
    }
}
