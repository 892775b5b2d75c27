import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class JudgingTest {
    private static GameCanvas canvas;

    @BeforeClass
    public static void loaded() {
        canvas = GameDriver.stopped();
    }

    /**
     * A free-play scene of the mode in play, its sprites loaded as the game's load steps load them,
     * on a chart of rests.
     */
    private static GameScene play(int mode, int spriteCount, byte[] sprites) {
        canvas.modeId = (byte) mode;
        canvas.songBase = 0;
        canvas.mode = Resources.playModeFree;
        SpriteLoader loader = new SpriteLoader();
        // The loop steps the static GameCanvas.loadStep through 3 to 9 and calls loadStage once
        // for each step, as the game's own load does.
        for (GameCanvas.loadStep = 3; GameCanvas.loadStep <= 9; GameCanvas.loadStep++) {
            loader.loadStage(spriteCount, sprites);
        }
        GameScene scene = new GameScene(canvas);
        GameCanvas.gameScene = scene;
        canvas.playScrollers = new Scroller[8];
        for (int i = 0; i < 8; i++) {
            canvas.playScrollers[i] = new Scroller(loader, scene);
        }
        // An all-zero chart of 200 beats is rests only, so the only notes are the ones a test
        // places.
        scene.beatData = new byte[200];
        canvas.initNotes();
        scene.applyState();
        return scene;
    }

    private static int get(GameScene scene, String name) {
        return GameDriver.intField(scene, name);
    }

    private static void set(GameScene scene, String name, int value) {
        GameDriver.setField(scene, name, Integer.valueOf(value));
    }

    /**
     * Puts one mode-30 note of this lane and code at dy px below the hit line.
     */
    private static int[][] showNote(GameScene scene, int lane, int code, int dy, int holdBeats) {
        int[][] items = (int[][]) GameDriver.field(scene, "items");
        // Slot 5 holds the note's y and slot 6 its hold length in beats. x moves 48 px per lane,
        // so lanes 0, 1 and 2 sit at 71, 119 and 167.
        items[0] = new int[]{lane, code, 71 + lane * 48, 340, 0, get(scene, "baseY") + dy, holdBeats, 0};
        return items;
    }

    @Test
    public void showPerfectGoodAndBadWindows() {
        GameScene scene = play(30, 3, Resources.showSprites);
        // Key code 14 is the digit 4 key (KeyMapper gives 10 + digit). Codes 14, 15 and 16 press
        // lanes 0, 1 and 2.
        int[][] items = showNote(scene, 0, 1, 7, 0);
        scene.onKeyPressed(14);
        assertEquals("perfect", 1, scene.hitCount);
        assertEquals(100, scene.score);
        assertNull(items[0]);
        showNote(scene, 1, 1, -5, 0);
        scene.onKeyPressed(15);
        assertEquals("good", 1, scene.goodCount);
        assertEquals(150, scene.score);
        assertNull(items[0]);
        showNote(scene, 2, 1, 19, 0);
        scene.onKeyPressed(16);
        assertEquals("bad", 1, scene.failCount);
        assertEquals(0, get(scene, "streak"));
        assertEquals(150, scene.score);
        assertNull(items[0]);
        // A note 9 px past the line judges as bad. It stays in items and costs 10, as a press on
        // no note does: 150 - 10 = 140.
        showNote(scene, 0, 1, -9, 0);
        scene.onKeyPressed(14);
        assertEquals("bad, and a note past the line stays", 2, scene.failCount);
        assertNotNull(items[0]);
        assertEquals("and costs as a press on no note", 140, scene.score);
        // The note is in lane 1 while key 14 presses lane 0. Lane 0 is empty, so another 10 comes
        // off and the flash timer is set to 5.
        showNote(scene, 1, 1, 0, 0);
        scene.onKeyPressed(14);
        assertEquals("no note in the lane costs half of 20", 130, scene.score);
        assertEquals(5, get(scene, "flashTimer"));
    }

    @Test
    public void showHoldReleasedEarlyFailsAndLateScores() {
        GameScene scene = play(30, 3, Resources.showSprites);
        int[][] items = showNote(scene, 1, 5, 0, 4);
        scene.onKeyPressed(15);
        assertTrue(GameScene.holding);
        scene.onKeyReleased(15);
        assertFalse(GameScene.holding);
        assertEquals("early", 1, scene.failCount);
        assertEquals(0, scene.hitCount);
        assertNull(items[0]);

        showNote(scene, 1, 5, 0, 4);
        scene.onKeyPressed(15);
        // Backdating lastTick by 4 * 250 - 300 + 50 = 750 ms puts the release 50 ms inside the 300
        // ms allowance before the end of a 4-beat, 1000 ms hold.
        GameDriver.setField(scene, "lastTick", Long.valueOf(System.currentTimeMillis() - (4 * 250 - 300 + 50)));
        scene.onKeyReleased(15);
        assertEquals("late enough", 1, scene.hitCount);
        assertEquals(1, scene.failCount);
        assertNull(items[0]);
    }

    @Test
    public void ensembleTapWindowsAndMissedNotes() {
        GameScene scene = play(32, 1, Resources.concertSprites);
        int baseY = get(scene, "baseY");
        int[] into = {3, 10, 2, 11};
        for (int i = 0; i < into.length; i++) {
            // A beat spans 14 px and the pattern repeats every 16 beats, starting at baseY - 7. So
            // into[i] is how many px into beat 20 + i the press lands.
            int beat = 20 + i;
            scene.notes[beat][1] = 1;
            set(scene, "currentIndex", beat);
            set(scene, "animProgress", baseY - 7 + beat % 16 * 14 + into[i]);
            scene.onKeyPressed(15);
        }
        assertEquals("perfect at 3 and 10 px into the beat", 2, scene.hitCount);
        assertEquals("good at 2 and 11", 2, scene.goodCount);
        assertEquals(2 * 50 + 2 * 20, scene.score);
        // Column 3 keeps the judgement: 4 for perfect and 3 for good, and 1 for the miss below.
        assertEquals(4, scene.notes[20][3]);
        assertEquals(3, scene.notes[22][3]);
        // The press lands on beat 23, which is already judged, so it is charged 10 like a press on
        // no note.
        scene.onKeyPressed(15);
        assertEquals("a judged note counts as none", 130, scene.score);
        assertEquals(0, get(scene, "streak"));

        scene.notes[29][1] = 1;
        // 30 beats of 250 ms plus 100 ms puts the clock in beat 30, leaving beat 29 behind it
        // untapped.
        scene.startTime = System.currentTimeMillis() - 30 * 250 - 100;
        scene.updateTick();
        assertEquals("passed untapped", 1, scene.failCount);
        assertEquals(1, scene.notes[29][3]);
    }

    /**
     * Runs the DJ mode's tick at ring step `step`, with a beat or hazard of this kind arriving
     * there in this slot.
     */
    private static void djArrival(GameScene scene, int kind, int slot, int step) {
        int[][] fallers = (int[][]) GameDriver.field(scene, "fallers");
        int[] arriving = {kind, step, slot, 0};
        fallers[0] = arriving;
        set(scene, "currentIndex", step - 1);
        // At 70 ms per ring step this puts the clock 20 ms into `step`, one past currentIndex, so
        // the tick reaches the arrival and judges it.
        scene.startTime = System.currentTimeMillis() - step * 70 - 20;
        scene.updateTick();
        assertFalse("judged", Arrays.asList(fallers).contains(arriving));
    }

    @Test
    public void djCatchHazardAndMiss() {
        GameScene scene = play(36, 2, Resources.djSprites);
        // Key code 2 holds slot 0 until it is released near the end.
        scene.onKeyPressed(2);
        djArrival(scene, 0, 0, 40);
        assertEquals("caught in the held slot", 1, scene.hitCount);
        assertEquals(50, scene.score);
        djArrival(scene, 7, 0, 41);
        assertEquals("a hazard in the held slot", 1, scene.penaltyCount);
        // The hazard takes back the 50 just scored and ends the streak.
        assertEquals(0, scene.score);
        assertEquals(0, get(scene, "streak"));
        djArrival(scene, 0, 2, 42);
        assertEquals("a beat in another slot", 1, scene.failCount);
        // A hazard outside the held slot changes no count.
        djArrival(scene, 7, 2, 43);
        assertEquals(1, scene.penaltyCount);
        assertEquals(1, scene.failCount);
        scene.onKeyReleased(2);
        djArrival(scene, 0, 1, 44);
        assertEquals("released, the middle slot", 2, scene.hitCount);
    }

    @Test
    public void progressNeedsAStreakFillsToTheBannerAndTheComboDoubles() {
        GameScene scene = play(30, 3, Resources.showSprites);
        // The first hit starts the streak but adds no progress. With the streak set to 2, the next
        // hit adds 5.
        showNote(scene, 0, 1, 0, 0);
        scene.onKeyPressed(14);
        assertEquals("no streak yet", 0, get(scene, "progress"));
        set(scene, "streak", 2);
        showNote(scene, 0, 1, 0, 0);
        scene.onKeyPressed(14);
        assertEquals(5, get(scene, "progress"));
        scene.onKeyPressed(10);
        assertFalse("key 0 needs a full bar", ((Boolean) GameDriver.field(scene, "comboActive")).booleanValue());
        set(scene, "progress", 98);
        showNote(scene, 0, 1, 0, 0);
        scene.onKeyPressed(14);
        assertTrue(get(scene, "progress") >= 100);
        assertEquals("the full-bar banner", 2, get(scene, "bannerKind"));
        showNote(scene, 0, 1, 0, 0);
        scene.onKeyPressed(14);
        // Progress is capped at 100.
        assertEquals(100, get(scene, "progress"));

        int score = scene.score;
        scene.onKeyPressed(10);
        assertTrue(((Boolean) GameDriver.field(scene, "comboActive")).booleanValue());
        showNote(scene, 0, 1, 0, 0);
        scene.onKeyPressed(14);
        assertEquals("doubled", score + 200, scene.score);
        showNote(scene, 1, 1, 0, 0);
        scene.onKeyPressed(14);
        // Lane 0 is empty here, so the 10-point charge is taken at face value under the combo: 200
        // - 10.
        assertEquals("a penalty is not doubled", score + 190, scene.score);
    }

    @Test
    public void moverAnUnheldHoldExpiringLeavesTheHeldOneHeld() {
        GameScene scene = play(35, 3, Resources.showSpritesC);
        int[][] items = (int[][]) GameDriver.field(scene, "items");
        long[] spawnTimes = (long[]) GameDriver.field(scene, "spawnTimes");
        long now = System.currentTimeMillis();
        items[0] = new int[]{0, 5, 120, 189, 120, 189, 4, 0};
        spawnTimes[0] = now - 3000;
        scene.onKeyPressed(12);
        assertTrue(GameScene.holding);
        items[1] = new int[]{1, 5, 120, 189, 120, 189, 4, 0};
        // This hold is spawned 200 ms before the held one, in lane 1 with no key on it.
        spawnTimes[1] = now - 3200;
        scene.updateTick();
        assertNull("the unheld hold expired", items[1]);
        assertEquals(1, scene.failCount);
        // Expiring the unheld hold must not clear the static holding flag that the lane-0 note
        // still has.
        assertTrue("the other is still held", GameScene.holding);
        scene.onKeyReleased(12);
        assertFalse(GameScene.holding);
        assertNull("released, the held note goes", items[0]);
    }

    @Test
    public void theComboItemStartsTheComboAndKey0LeavesTheFallingLevelGoal() {
        GameScene scene = play(37, 3, Resources.djSpritesB);
        int[][] items = (int[][]) GameDriver.field(scene, "items");
        // The first field, 6, is the combo item. It is caught on the next tick.
        items[0] = new int[]{6, 120, 189, 0, 0, 0, 3};
        scene.updateTick();
        assertNull(items[0]);
        assertTrue("caught combo item", ((Boolean) GameDriver.field(scene, "comboActive")).booleanValue());

        scene = play(31, 2, Resources.showSpritesB);
        set(scene, "progress", 150);
        // In mode 31 progress is a level goal and may pass 100. Key 0 must neither start the combo
        // nor spend that progress.
        scene.onKeyPressed(10);
        scene.updateTick();
        assertFalse(((Boolean) GameDriver.field(scene, "comboActive")).booleanValue());
        assertEquals("the level goal's progress stays", 150, get(scene, "progress"));
    }

    @Test
    public void theTrialStopsOnlyAnUnregisteredCareerGame() {
        GameScene scene = play(30, 3, Resources.showSprites);
        // This is 100 ms past the trial length. Adding 2000 below leaves 1900 ms still to play.
        long over = System.currentTimeMillis() - Resources.trialSeconds * 1000 - 100;
        canvas.allUnlocked = true;
        canvas.mode = Resources.playModeCareer;
        canvas.setState(-5);
        scene.startTime = over;
        scene.updateTick();
        assertEquals("registered", -5, GameCanvas.state);
        canvas.allUnlocked = false;
        canvas.mode = Resources.playModeFree;
        scene.startTime = over;
        scene.updateTick();
        assertEquals("free play", -5, GameCanvas.state);
        canvas.mode = Resources.playModeCareer;
        scene.startTime = over + 2000;
        scene.updateTick();
        assertEquals("in time", -5, GameCanvas.state);

        // gameInited is set first so that the assertion below shows the stop clears it.
        GameCanvas.gameInited = true;
        scene.startTime = over;
        scene.updateTick();
        assertEquals(53, GameCanvas.state);
        assertFalse(GameCanvas.gameInited);
        assertEquals(1, canvas.stageCount);
        assertEquals(1, canvas.selectedOption);
        assertTrue(canvas.returnToTitle);
    }
}
