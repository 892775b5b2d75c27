import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class OptionsTest {
    @Test
    public void soundAndVolumeAreSavedInRecordOneAndReadBackAtTheNextStart() {
        final GameCanvas canvas = GameDriver.toTitle();
        GameDriver.titleRow(4, 2);
        GameDriver.press(GameDriver.LEFT);
        assertFalse(canvas.soundOn);
        GameDriver.press(GameDriver.RIGHT);
        assertTrue(canvas.soundOn);
        GameDriver.press(GameDriver.DOWN);
        // Four RIGHT presses from the starting level reach 5. Six LEFT presses from there stop at
        // 0 rather than wrapping.
        GameDriver.pressTimes(GameDriver.RIGHT, 4);
        assertEquals(5, canvas.soundLevel);
        GameDriver.pressTimes(GameDriver.LEFT, 6);
        assertEquals(0, canvas.soundLevel);
        GameDriver.pressTimes(GameDriver.RIGHT, 4);
        assertEquals(4, canvas.soundLevel);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(-4);
        // Leaving options writes record 1, whose first byte is the sound level.
        assertArrayEquals(new byte[]{4, 0, 0}, GameDriver.record(1));

        GameDriver.titleRow(8, -7);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor("the end of the MIDlet", new GameDriver.Condition() {
            public boolean holds() {
                return !canvas.running;
            }
        });
        // A second start builds a new canvas, so level and sound here can only come from record 1.
        GameCanvas next = GameDriver.start();
        GameDriver.waitLoaded();
        assertNotSame(canvas, next);
        assertEquals(4, next.soundLevel);
        assertTrue(next.soundOn);
    }
}
