import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ChartTest {
    private static GameCanvas canvas;

    @BeforeClass
    public static void loaded() {
        canvas = GameDriver.stopped();
    }

    @Test
    public void readIniTextDropsZeroBytesAndMode0SkipsTheHeader() {
        // mid99.ini holds "ab", 0, "12", 0, "3", 0
        canvas.songIndex = 99;
        assertEquals("ab123", canvas.readIniText(1));
        assertEquals("23", canvas.readIniText(0));
    }

    @Test
    public void toDigitBytesSubtractsZero() {
        assertArrayEquals(new byte[]{1, 0, 5, 2}, canvas.toDigitBytes("1052"));
    }

    @Test
    public void initNotesKeepsTheLevelsValuesAndMakesOneHeadPerHold() {
        GameScene scene = GameCanvas.gameScene;
        // At level 0 a value is kept when value % 4 <= 1. Indices 1, 3 and 7 survive, so
        // spawnCount is 3, and the run 5, 5, 5 becomes one head of length 3 with zeros after it.
        // Level 1 also keeps 6 and 2, giving 5.
        scene.beatData = new byte[]{0, 1, 3, 5, 5, 5, 0, 4, 6, 6, 2};
        scene.level = 0;
        canvas.initNotes();
        assertEquals(3, scene.spawnCount);
        assertEquals(1, scene.notes[1][1]);
        assertEquals("3 % 4 is above level + 1", 0, scene.notes[2][1]);
        assertEquals(5, scene.notes[3][1]);
        assertEquals("the hold's length", 3, scene.notes[3][2]);
        assertEquals(0, scene.notes[4][1]);
        assertEquals(4, scene.notes[7][1]);
        assertEquals(0, scene.notes[8][1]);

        scene.level = 1;
        canvas.initNotes();
        assertEquals(5, scene.spawnCount);
        assertEquals(6, scene.notes[8][1]);
        assertEquals(2, scene.notes[8][2]);
        assertEquals(2, scene.notes[10][1]);
        assertEquals(0, scene.notes[2][1]);
        // Every note, kept or dropped, still holds a lane.
        for (int i = 0; i < scene.notes.length; i++) {
            assertTrue("a lane 0..3", scene.notes[i][0] >= 0 && scene.notes[i][0] < 4);
        }
    }
}
