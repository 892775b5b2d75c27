import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class KeyMapperTest {
    @Test
    public void digitsStarAndPound() {
        for (int d = 0; d <= 9; d++) {
            assertEquals(10 + d, KeyMapper.mapKeyCode(Canvas.KEY_NUM0 + d));
        }
        assertEquals(20, KeyMapper.mapKeyCode(Canvas.KEY_STAR));
        assertEquals(21, KeyMapper.mapKeyCode(Canvas.KEY_POUND));
    }

    @Test
    public void softKeysArrowsSelectAndClear() {
        assertEquals(7, KeyMapper.mapKeyCode(-6));
        // Raw 21 maps like -6 and raw 22 like -7. These are input codes, distinct from the 20 and
        // 21 that star and pound map to.
        assertEquals(7, KeyMapper.mapKeyCode(21));
        assertEquals(3, KeyMapper.mapKeyCode(-7));
        assertEquals(3, KeyMapper.mapKeyCode(22));
        assertEquals(2, KeyMapper.mapKeyCode(-1));
        assertEquals(8, KeyMapper.mapKeyCode(-2));
        assertEquals(4, KeyMapper.mapKeyCode(-3));
        assertEquals(6, KeyMapper.mapKeyCode(-4));
        assertEquals(5, KeyMapper.mapKeyCode(-5));
        assertEquals(22, KeyMapper.mapKeyCode(-8));
    }

    @Test
    public void codes20AreSelectOnlyWhereTheDevicesSelectKeyIsMinus5() {
        // Codes 20 and -20 map to 5 only while selectKeyCode is -5. Otherwise they map to 7.
        GameCanvas.selectKeyCode = -5;
        assertEquals(5, KeyMapper.mapKeyCode(20));
        assertEquals(5, KeyMapper.mapKeyCode(-20));
        GameCanvas.selectKeyCode = -20;
        assertEquals(7, KeyMapper.mapKeyCode(20));
        assertEquals(7, KeyMapper.mapKeyCode(-20));
    }

    @Test
    public void unknownCodesGiveMinus100() {
        // -100 marks a code with no mapping, whatever its sign.
        assertEquals(-100, KeyMapper.mapKeyCode(99));
        assertEquals(-100, KeyMapper.mapKeyCode(-9));
    }
}
