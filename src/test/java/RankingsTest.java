import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class RankingsTest {
    @Test
    public void careerAndModeTablesShowTheirRecordsAndLeftRightSwitchDifficulty() throws Exception {
        GameCanvas canvas = GameDriver.toTitle();
        String[] names = {"ann", "bob", "cy", "dee", "eve"};
        int[] scores = {900, 800, 700, 600, 500};
        String[] modeNames = new String[15];
        int[] modeScores = new int[15];
        for (int i = 0; i < 15; i++) {
            modeNames[i] = "p" + i;
            modeScores[i] = 1000 - i;
        }
        RecordStorage store = new RecordStorage();
        store.saveRecord("Rhythm", 2, GameDriver.table(names, scores));
        // Record 8 holds 15 entries, read as 3 rows of 5 for the mode picked below. Entry i lands
        // at [i / 5][i % 5], so p7 is at [1][2] and 1000 - 14 = 986 at [2][4].
        store.saveRecord("Rhythm", 8, GameDriver.table(modeNames, modeScores));

        GameDriver.titleRow(3, 19);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitState(20);
        assertArrayEquals(names, (String[]) GameDriver.field(canvas, "playerNames"));
        assertArrayEquals(scores, (int[]) GameDriver.field(canvas, "playerScores"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(19);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitState(7);
        GameDriver.waitStyleMenu();
        GameDriver.press(GameDriver.SELECT);
        GameDriver.sleep(300);
        assertEquals(32, canvas.modeId);
        String[][] table = (String[][]) GameDriver.field(canvas, "nameTable");
        assertEquals("p7", table[1][2]);
        assertEquals(986, ((int[][]) GameDriver.field(canvas, "scoreTable"))[2][4]);
        assertEquals(0, GameCanvas.selectedRow);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, GameCanvas.selectedRow);
        // Difficulty wraps both ways over the three rows.
        GameDriver.pressTimes(GameDriver.RIGHT, 2);
        assertEquals(0, GameCanvas.selectedRow);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(2, GameCanvas.selectedRow);
        // The first back leaves the table view. The second returns to the rankings menu (state
        // 19).
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertFalse(((Boolean) GameDriver.field(canvas, "listMode")).booleanValue());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(19);
    }
}
