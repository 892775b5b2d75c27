import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

public class PauseMenuTest {
    private static void waitScene(final int state) {
        GameDriver.waitFor("scene state " + state, new GameDriver.Condition() {
            public boolean holds() {
                return GameScene.curState == state;
            }
        });
    }

    @Test
    public void restartOptionsHelpAndReturnToTheTitle() {
        GameDriver.toTitle();
        GameDriver.newCareer(new int[0]);
        GameDriver.playRoute();

        GameDriver.press(GameDriver.LEFT_SOFT);
        waitScene(12);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        // Options (state 2) and help (state 4) both return to play state -5 with the pause menu
        // open again.
        GameDriver.waitState(2);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(-5);
        waitScene(12);
        GameDriver.pressTimes(GameDriver.DOWN, 2);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitState(4);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitState(-5);
        waitScene(12);

        GameScene scene = GameCanvas.gameScene;
        byte[] chart = scene.beatData;
        long started = scene.startTime;
        // SELECT on the first row restarts the round.
        GameDriver.press(GameDriver.SELECT);
        waitScene(41);
        // The restart reads the chart into a new array instead of reusing the old one, and resets
        // the score.
        assertNotSame("the chart is read again", chart, scene.beatData);
        assertEquals(0, scene.score);
        GameDriver.waitFor("notes of the new round", new GameDriver.Condition() {
            public boolean holds() {
                return GameCanvas.gameScene.spawnCount > 0;
            }
        });
        // The start time is compared only after notes spawn, once the new round's clock has been
        // set.
        assertEquals(true, scene.startTime > started);

        GameDriver.press(GameDriver.LEFT_SOFT);
        waitScene(12);
        // UP reaches the return-to-title row, scene state 46. SELECT there confirms.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.SELECT);
        waitScene(46);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitState(-4);
    }
}
