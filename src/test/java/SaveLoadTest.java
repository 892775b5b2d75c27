import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SaveLoadTest {
    private static GameCanvas canvas;

    @BeforeClass
    public static void loaded() {
        canvas = GameDriver.stopped();
    }

    private static void set(String name, Object value) {
        GameDriver.setField(canvas, name, value);
    }

    private static Object get(String name) {
        return GameDriver.field(canvas, name);
    }

    @Test
    public void eachRecordLayoutReadsBackWhatWasWritten() {
        canvas.soundLevel = 3;
        canvas.soundOn = true;
        canvas.saveData(1);
        canvas.soundLevel = 0;
        canvas.soundOn = false;
        assertTrue(canvas.loadData(1));
        assertEquals(3, canvas.soundLevel);
        assertTrue(canvas.soundOn);

        set("playerNames", new String[]{"a", "b", "c", "d", "e"});
        set("playerScores", new int[]{5, 4, 3, 2, 1});
        canvas.saveData(2);
        set("playerNames", new String[5]);
        set("playerScores", new int[5]);
        canvas.loadData(2);
        assertArrayEquals(new String[]{"a", "b", "c", "d", "e"}, (String[]) get("playerNames"));
        assertArrayEquals(new int[]{5, 4, 3, 2, 1}, (int[]) get("playerScores"));

        String[][] names = {{"a0", "a1", "a2", "a3", "a4"}, {"b0", "b1", "b2", "b3", "b4"}, {"c0", "c1", "c2", "c3", "c4"}};
        int[][] scores = {{15, 14, 13, 12, 11}, {10, 9, 8, 7, 6}, {5, 4, 3, 2, 1}};
        set("nameTable", names);
        set("scoreTable", scores);
        canvas.saveData(13);
        set("nameTable", new String[3][5]);
        set("scoreTable", new int[3][5]);
        assertTrue(canvas.loadData(13));
        assertArrayEquals(names, (String[][]) get("nameTable"));
        assertArrayEquals(scores, (int[][]) get("scoreTable"));

        set("routeIndex", Byte.valueOf((byte) 2));
        set("hasSave", Boolean.TRUE);
        set("savedName", "ad");
        canvas.setCareerLevel((byte) 4);
        canvas.setScore(12345);
        canvas.saveData(14);
        set("routeIndex", Byte.valueOf((byte) 0));
        set("hasSave", Boolean.FALSE);
        set("savedName", "");
        canvas.setCareerLevel((byte) 0);
        canvas.setScore(0);
        assertTrue(canvas.loadData(14));
        assertEquals(2, GameDriver.intField(canvas, "routeIndex"));
        assertEquals(Boolean.TRUE, get("hasSave"));
        assertEquals("ad", get("savedName"));
        assertEquals(4, canvas.getCareerLevel());
        assertEquals(12345, GameDriver.intField(canvas, "scoreValue"));

        set("unlockBits", Byte.valueOf((byte) 1));
        // clearedLevels is static, so it is set on the class.
        GameDriver.setField(GameCanvas.class, "clearedLevels", new byte[]{1, 1, 0});
        canvas.saveData(16);
        set("unlockBits", Byte.valueOf((byte) 0));
        GameDriver.setField(GameCanvas.class, "clearedLevels", new byte[3]);
        canvas.loadData(16);
        assertEquals(1, GameDriver.intField(canvas, "unlockBits"));
        assertArrayEquals(new byte[]{1, 1, 0}, (byte[]) GameDriver.field(GameCanvas.class, "clearedLevels"));

        set("unlockedCount", Byte.valueOf((byte) 3));
        canvas.saveData(17);
        set("unlockedCount", Byte.valueOf((byte) 1));
        canvas.loadData(17);
        assertEquals(3, GameDriver.intField(canvas, "unlockedCount"));

        // A copy of tracks goes into the field, so tracks stays an independent expected value.
        boolean[] tracks = {true, false, true, false, false, true};
        set("saveLoaded", Boolean.TRUE);
        canvas.allUnlocked = false;
        GameCanvas.setSelectedIndex(2);
        set("trackDone", tracks.clone());
        set("noteString", "123456789012345");
        canvas.saveData(18);
        set("saveLoaded", Boolean.FALSE);
        canvas.allUnlocked = true;
        GameCanvas.setSelectedIndex(0);
        set("trackDone", new boolean[6]);
        set("noteString", "");
        canvas.loadData(18);
        assertEquals(Boolean.TRUE, get("saveLoaded"));
        assertFalse(canvas.allUnlocked);
        assertEquals(2, GameCanvas.getSelectedIndex());
        assertTrue(java.util.Arrays.equals(tracks, (boolean[]) get("trackDone")));
        assertEquals("123456789012345", get("noteString"));
    }

    @Test
    public void aShortOrMissingRecordFailsCleanly() {
        // A one-byte record 14 is shorter than the career layout. loadData must return false
        // instead of reading past it.
        new RecordStorage().saveRecord("Rhythm", 14, new byte[]{1});
        assertFalse(canvas.loadData(14));
        assertFalse(canvas.loadData(40));
    }

    @Test
    public void insertScorePlacesTiesBelowAndGivesRankSixOffTheTable() {
        set("savedName", "new");
        int[] scores = {50, 40, 30, 20, 10};
        String[] names = {"a", "b", "c", "d", "e"};
        // Ranks count from 1. 35 goes after 50 and 40, at rank 3, and the last score, 10, drops
        // off.
        assertTrue(canvas.insertScore(35, scores, names));
        assertEquals(3, GameDriver.intField(canvas, "rank"));
        assertArrayEquals(new int[]{50, 40, 35, 30, 20}, scores);
        assertArrayEquals(new String[]{"a", "b", "new", "c", "d"}, names);
        // An equal score goes after the existing one: the new 40 lands below the old 40, at rank
        // 3.
        assertTrue(canvas.insertScore(40, scores, names));
        assertEquals("a tie places below", 3, GameDriver.intField(canvas, "rank"));
        assertArrayEquals(new int[]{50, 40, 40, 35, 30}, scores);
        // 30 ties the last entry, so it would go sixth. The table is left unchanged and rank reads
        // 6.
        assertFalse(canvas.insertScore(30, scores, names));
        assertEquals(6, GameDriver.intField(canvas, "rank"));
        assertArrayEquals(new int[]{50, 40, 40, 35, 30}, scores);
    }
}
