import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PlayingTest {
    @BeforeClass
    public static void buyEverything() {
        GameDriver.toTitle();
        GameDriver.payBySms();
        GameDriver.buyFullVersion();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(17);
        GameDriver.waitStyleMenu();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(-4);
    }

    @After
    public void backToTheTitle() {
        // Every test leaves play the same way, so the next one starts from the title.
        GameDriver.quitToTitle();
    }

    /**
     * Fills the energy bar and presses 0.
     */
    private static void energy() {
        GameDriver.setField(GameCanvas.gameScene, "progress", new Integer(100));
        GameDriver.press(Canvas.KEY_NUM0);
        assertTrue(((Boolean) GameDriver.field(GameCanvas.gameScene, "comboActive")).booleanValue());
    }

    private static int streak() {
        return GameDriver.intField(GameCanvas.gameScene, "streak");
    }

    @Test
    public void liveShow() {
        GameDriver.freePlay(0);
        GameScene scene = GameCanvas.gameScene;
        GameDriver.hitShow();
        assertEquals("perfect", 1, scene.hitCount);
        assertEquals(100, scene.score);
        assertEquals(1, streak());
        GameDriver.waitFor("an empty lane", new GameDriver.Condition() {
            public boolean holds() {
                int[][] items = (int[][]) GameDriver.field(GameCanvas.gameScene, "items");
                for (int i = 0; i < items.length; i++) {
                    // Only lane-0 items with y below 120 count. Once none are left, key 4 presses
                    // an empty lane and costs 10.
                    if (items[i] != null && items[i][0] == 0 && items[i][5] < 120) {
                        return false;
                    }
                }
                return true;
            }
        });
        GameDriver.press(Canvas.KEY_NUM4);
        assertEquals(90, scene.score);
        assertEquals(0, streak());
        energy();
        GameDriver.hitShow();
        assertEquals("doubled", 290, scene.score);
    }

    @Test
    public void ensemble() {
        GameDriver.freePlay(1);
        final GameScene scene = GameCanvas.gameScene;
        GameDriver.hitEnsemble();
        assertEquals("perfect", 1, scene.hitCount);
        assertEquals(50, scene.score);
        assertEquals(1, streak());
        GameDriver.waitFor("a beat without a note", new GameDriver.Condition() {
            public boolean holds() {
                byte[][] notes = (byte[][]) GameDriver.field(scene, "notes");
                int beat = GameDriver.intField(scene, "currentIndex");
                // Both the current and the next beat must be rests, so the press finds no note
                // whichever beat it is judged against.
                return beat > 0 && notes[beat][1] == 0 && notes[beat + 1][1] == 0;
            }
        });
        GameDriver.press(Canvas.KEY_NUM5);
        assertEquals(40, scene.score);
        assertEquals(0, streak());
        energy();
        GameDriver.hitEnsemble();
        assertEquals("doubled", 140, scene.score);
    }

    @Test
    public void djKing() {
        GameDriver.freePlay(2);
        GameScene scene = GameCanvas.gameScene;
        // beats in the middle slot are caught with no key, so each check counts all catches
        int misses = scene.failCount;
        GameDriver.catchDj();
        assertEquals("the held beat is caught", misses, scene.failCount);
        assertTrue(scene.hitCount > 0);
        // Each catch adds 50 and each hazard takes 50.
        assertEquals(50 * (scene.hitCount - scene.penaltyCount), scene.score);
        assertTrue(streak() > 0);
        energy();
        int score = scene.score;
        int hits = scene.hitCount;
        int hazards = scene.penaltyCount;
        GameDriver.catchDj();
        assertTrue(scene.hitCount > hits);
        // Under the combo a catch earns 100, while a hazard still costs 50.
        assertEquals("doubled", 100 * (scene.hitCount - hits) - 50 * (scene.penaltyCount - hazards), scene.score - score);
    }
}
