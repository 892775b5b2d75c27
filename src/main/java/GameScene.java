/*
 * Runs the in-game screen: a pause menu, a quit confirmation and eight timed mini-game modes,
 * numbered 30 to 37, that all share one set of fields. setState only queues a state number, and
 * applyState later switches to it and runs that state's entry routine. updateTick advances the
 * current state, paintScene draws it, and onKeyPressed and onKeyReleased route input to it. In
 * play state 41, update, paint and key-press handling are chosen by stage, which enterState copies
 * from the canvas's mode id. Most mode clocks are System.currentTimeMillis differences from
 * startTime or per-item spawn times, so resumeTimers shifts those stored times forward by the
 * length of each pause. Score, streak, progress and combo fields are shared by every mode, while
 * arrays such as items, fallers and grid change their layout from mode to mode.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance serves every mode, so each mode's init routine must set the geometry and arrays it
 * relies on, because values left over from another mode stay in the shared fields.
 */
public final class GameScene {
    /**
     * Owning canvas: it supplies the effect scrollers, images, number drawing, sound players, key
     * state and the outer state machine that this scene hands control back to.
     */
    GameCanvas game;
    /**
     * Three-part state machine: setState writes nextState, and applyState runs the entry routine
     * for it, then moves curState into prevState and nextState into curState. A curState of -1
     * means no state is entered, so the next applyState always runs an entry routine even when the
     * target repeats.
     */
    protected static int prevState;
    protected static int nextState;
    protected static int curState;
    /**
     * Static pause flag: pauseTimers sets it when the pause menu opens, and enterState and
     * startState clear it. While it is set, updateGame returns before any mode logic runs.
     */
    private static boolean paused = false;
    /**
     * Left x of column 0 in mode 31; column c sits at 29 + 23 * c.
     */
    private int gridLeft;
    private int num;
    /**
     * Mode number copied from game.modeId by enterState; it selects the update, paint and
     * key-press handler used in play state 41.
     */
    public byte stage;
    /**
     * Per-mode image sets read by fixed index in each paint routine. Shared code also reads the
     * last three sprites (top bar and intro) and sprites.length - 4 (combo banner), so every
     * mode's sprite array needs those entries.
     */
    public Image[] bgImages;
    public static Image sharedImage;
    public Image[] sprites;
    public Image[] itemImages;
    public Image[] cardImages;
    public Image bannerImage;
    /**
     * Frames of active play; it wraps to 0 after 65534 and drives the intro flash timing and
     * sprite animation. Only enterState resets it.
     */
    private int frameCount;
    /**
     * Counts every tick in any state and wraps after 65534. Code zeroes it to time fixed
     * sequences: the game-over delay and the pause menu's four-tick restart.
     */
    private int tickCount;
    /**
     * Number of rows in the pause menu; applyState zeroes it before each entry routine.
     */
    private int menuCount;
    public int bonus;
    public int score;
    public static boolean soundOff;
    public static int levelIndex;
    /**
     * Mode 31 uses 78 cells (13 rows of 6, row 0 at the bottom), each [color 1-4 or 0 for empty,
     * x, y, flag], where flag 1 marks a cell visited by floodFill and 2 a cell that has just
     * moved. Mode 37 reuses it as six catchers [color, x, y, touched].
     */
    private int[][] grid;
    /**
     * Last beat index acted on. Modes compare it with the beat computed from elapsed time, so each
     * beat is processed once even when it spans several frames. Mode 37 starts it at -1 so that
     * beat 0 counts as new.
     */
    private int beatIndex;
    /**
     * Mode 36 slot chosen by the player: 0 while up is held, 2 while down is held, 1 otherwise.
     * Mode 37 sets it to 1 only on frames where a beat spawns an item, which switches the
     * background half drawn by paintHud.
     */
    private int direction;
    /**
     * Size of one tile, set per mode. Paint code uses it both for clip rectangles and as the step
     * between frames of a sprite sheet.
     */
    private int cellW;
    private int cellH;
    private int itemW;
    private int itemH;
    /**
     * Pixels per frame: the block fall speed in mode 31 (2 + level / 3, or 8 while down is held)
     * and the outward item speed in mode 37.
     */
    private byte fallSpeed;
    private boolean showFlash;
    /**
     * Whoever sets this also zeroes tickCount; updateGame then waits until tickCount passes 25
     * before handing over to outer state 42.
     */
    private boolean gameOver;
    /**
     * Set by choosing the first pause-menu row. It replaces the menu with a single text line and
     * starts updateMenu's restart sequence.
     */
    private boolean startRequested;
    private boolean clearFlag;
    private int spareCount;
    private Random rng;
    /**
     * Score amounts by index: 0 is the base for misses and for mode-37 boost catches, 1 a good
     * hit, 2 a perfect hit, and 3 the per-frame bonus while holding in mode 30.
     */
    private int[] pointValues;
    /**
     * Milliseconds per beat, indexed by game.songBase; 250 ms gives four beats per second.
     */
    private static int[] tempoTable = {250, 242, 333, 200, 250, 250};
    /**
     * One byte per beat, with 0 for no note. Modes 30 and 35 spawn a note when value % 4 is at
     * most level + 1 and treat values of 5 or more as holds; modes 36 and 37 compare the raw value
     * with level + 1. Modes 30 and 35 zero the repeated bytes of a hold run in place, which is why
     * the restart sequence reloads this array.
     */
    public byte[] beatData;
    private int travelDist;
    /**
     * Moment the current mode started; most mode clocks measure from it, and resumeTimers moves it
     * forward by each pause's length.
     */
    public long startTime;
    /**
     * Holds the moment pausing began, until resumeTimers turns it into the pause duration.
     */
    public long pauseStart;
    /**
     * Set for one frame on each even beat in mode 35; paintMover uses it to show the alternate
     * note frame, so notes pulse with the beat.
     */
    private boolean mirrorFlag;
    /**
     * Mode-specific reference line: the hit line in mode 30, the floor of the well in mode 31, the
     * top of the grid in mode 32 and the top of the play field in mode 33.
     */
    private int baseY;
    private static byte colorCount = 5;
    /**
     * Mode 31: one faller per column [color 0-4, x, y, landed], where color 0 is an empty faller
     * that is dropped on landing. Mode 36: incoming items [style, path step, slot 0-2, animation
     * frame], where style 7 is a hazard.
     */
    private int[][] fallers;
    /**
     * Mode 31 playfield of 12 playable rows by 6 columns; a block in row 11 or above ends the
     * game.
     */
    private static byte rows = 12;
    private static byte cols = 6;
    private byte dropCount;
    /**
     * Number of entries filled in clearList this frame.
     */
    private byte matchPending;
    /**
     * Mode 31 cell indices that settled after moving and still need a match check; 40 slots.
     */
    private byte[] clearList;
    /**
     * Mode 31: per color (index color - 1), the cell indices of the group gathered by the latest
     * floodFill, up to 15 cells.
     */
    private byte[][] groupCells;
    private int[] groupSize;
    private boolean shifted;
    private byte moveDir;
    /**
     * Mode 33 player state: [multiplier level 0-3, current color 0-3, x, y].
     */
    private int[] playerState;
    /**
     * Mode 33 horizontal step per frame, chosen from moveDir.
     */
    private int dx;
    /**
     * Effect action ids indexed by moveDir, whose values follow keypad positions, so the cursor
     * sprite matches the direction of travel.
     */
    private byte[] shotOrder = {
            2, 10, 4, 8, 7, 0, 5, 11, 6, 9};
    /**
     * Colors for mode 33's border lines: entry 0, plus one per player color at index color + 1.
     */
    private int[] palette;
    /**
     * Extra catch radius per mode-33 multiplier level; an item is caught within 14 +
     * hitRadii[level] pixels, so 22 at level 0 and 29 at level 3.
     */
    private byte[] hitRadii;
    /**
     * Mode 33 seconds until the player color changes; counts from 15 down to 0.
     */
    private byte timeLeft;
    /**
     * Mode 33 wrong-color catches allowed; the game ends when it reaches 0.
     */
    private byte missesLeft;
    /**
     * Correct catches needed in mode 33 to raise the multiplier level.
     */
    private static byte maxCombo = 10;
    /**
     * Note travel time in ms: 4000 in mode 30 and 3000 in mode 35; in mode 32 it is the time to
     * sweep one 16-step column.
     */
    private int period;
    /**
     * Mode 30: beats a note takes to travel, period / tempo, for example 4000 / 250 = 16.
     */
    private int lifeTicks;
    /**
     * Spawn moment per item slot; positions are recomputed from it every frame, so a pause must
     * shift it forward.
     */
    private long[] spawnTimes;
    /**
     * Static flag for an active hold note in modes 30, 32 and 35; holdIndex names the held item.
     */
    public static boolean holding;
    /**
     * Countdown for feedback effects: the miss shake in modes 30 and 35, and the edge flash in
     * mode 33.
     */
    private byte flashTimer;
    /**
     * Mode 30 lane being pressed, stored as lane + 1, or 0 when none is pressed.
     */
    private byte selectedItem;
    /**
     * Mode 30 lane whose key started the current hold; only that key's release ends it.
     */
    private byte heldLane;
    private int holdIndex;
    private int lastValue;
    /**
     * Timestamp for hold durations in modes 30 and 35 and for the once-per-second countdown in
     * mode 33; mode 36 stores elapsed milliseconds in it.
     */
    private long lastTick;
    private int prevBeat;
    /**
     * Combo bar fill in percent, 0-100, in most modes; in mode 31 a level goal counter compared
     * with stepSpeeds[level]. A full bar lets key 10 start combo mode, during which
     * updateComboTimer drains it.
     */
    private int progress;
    /**
     * Mode 36 advances one path step every 70 ms, so one lap of the 48-point ring takes 3360 ms.
     */
    private static int beatMs = 70;
    /**
     * Mode 36 items are placed 40 steps (2800 ms) ahead of the current step and scored when the
     * step counter reaches them.
     */
    private static int spawnLead = 40;
    /**
     * Mode 36 hazards per song by level: the beat map is split into this many equal intervals with
     * one hazard in each.
     */
    private static byte[] levelDivisor = {10, 15, 20};
    /**
     * Mode 37 random 0-3 rotation added to colors when picking sheet rows, so the drawn colors
     * differ between games.
     */
    private byte spinOffset;
    /**
     * Center of the target area in modes 33, 35, 36 and 37.
     */
    private int centerX;
    private int centerY;
    /**
     * Base distance for modes 35 and 37; their init routines set travelDist to this plus 40, which
     * is 158.
     */
    private int trackBottom;
    /**
     * Item slots with a layout per mode. Mode 30: [lane 0-2, beat value, x, start y, -, y, hold
     * beats, held]. Mode 33: [color 1-4 or 0 for free, entry side, x, y, speed]. Mode 35: [key
     * lane 0-2, beat value, start x, start y, x, y, half the hold beats, held]. Mode 37: [kind, x,
     * y, target x, target y, distance traveled, result].
     */
    private int[][] items;
    /**
     * Static flag set while a key is down in modes 35 and 37. Mode 37 rotates the catchers each
     * frame while it is set, and mode 35 shows the pressed target frame.
     */
    public static boolean inputLocked;
    /**
     * Current step: the 16-per-column step in mode 32, the 70 ms path step in mode 36, and the
     * ring position of the catchers in mode 37.
     */
    private int currentIndex;
    /**
     * Mode 37 rotation direction while a key is held: 1 steps back along the ring, 2 steps
     * forward.
     */
    private byte moveLane;
    /**
     * 48 points on a closed ring around roughly (120, 189), always indexed modulo its length. Mode
     * 36 draws items along it, and mode 37 places its catchers on it.
     */
    private int[][] pathPoints = {
            {14, 190}, {15, 174}, {16, 160}, {18, 145}, {25, 132}, {33, 120}, {43, 109}, {54, 100}, {66, 92}, {79, 86},
            {93, 81}, {106, 78}, {120, 77}, {133, 78}, {147, 81}, {160, 86}, {174, 92}, {187, 99}, {198, 109}, {207, 120},
            {215, 132}, {221, 146}, {225, 160}, {226, 176}, {227, 190}, {226, 206}, {224, 220}, {220, 234}, {214, 247}, {206, 259},
            {196, 269}, {185, 278}, {173, 285}, {160, 290}, {147, 294}, {133, 296}, {120, 297}, {106, 296}, {92, 294}, {79, 291},
            {66, 285}, {53, 279}, {42, 269}, {33, 258}, {24, 246}, {21, 233}, {16, 219}, {15, 204}
    };
    /**
     * Mode 37, per level, how many special items of each kind (5, 6, 7 by position) appear per
     * song; level 0 has no kind 7.
     */
    private static byte[][] levelCounts = {
            {5, 3}, {3, 3, 4}, {2, 3, 8}};
    /**
     * Beat index at which the next special item of each kind appears in mode 37, or the next
     * hazard in mode 36.
     */
    private int[] nextSpawn;
    /**
     * Start of combo mode, or 0 when it is off; updateComboTimer ends it after comboWindow ms.
     */
    private long comboStart;
    /**
     * While set, addScore doubles positive amounts and addProgress adds nothing.
     */
    private boolean comboActive;
    private static int comboWindow = 15000;
    /**
     * Mode 37 boost start, 0 when off. While it is on, items that reach the edge uncaught count as
     * good catches. The boost ends after five such catches or 14 s.
     */
    private long boostStart;
    /**
     * Boost catches made since the current boost began.
     */
    private int consecutive;
    /**
     * Result counters kept public for reading outside this class; resetRound zeroes them when play
     * begins, except that mode 32 keeps spawnCount.
     */
    public int hitTotal;
    public int spawnCount;
    public int goodCount;
    public int hitCount;
    public int failCount;
    public int penaltyCount;
    /**
     * Consecutive successes: onHit raises it and misses reset it. In mode 31 it counts groups
     * cleared since the last update, which updateFalling pays out and clears.
     */
    private int streak;
    public int bestStreak;
    public int elapsedSec;
    public int level;
    /**
     * Mode 37: [color of the last catch, frames left of the catch flash]. Mode 36 stores a random
     * card-sheet row in index 1.
     */
    private byte[] flashState;
    /**
     * Mode 37 catch radius in pixels between a catcher and an item.
     */
    private static int hitRange = 26;
    /**
     * Number of catchers in mode 37.
     */
    private static byte handCount = 6;
    /**
     * Banner's current slide-in distance from the right edge.
     */
    private int slideX;
    private boolean showBanner;
    /**
     * Banner age in ticks; the banner hides at 50.
     */
    private int bannerTick;
    private byte bannerKind;
    private byte bannerSprite;
    /**
     * Streak value at the last multiple of 10; drawBanner uses it to pick which half of the banner
     * image to show.
     */
    public int comboCount;
    private int[] spareArray;
    /**
     * Ticks since the last pause-menu move; menuKey ignores keys until it reaches 2, which stops
     * held keys from racing through the rows.
     */
    private int menuRepeat;
    /**
     * Top row y and row spacing of the pause menu; the confirm dialog reuses menuStep as the gap
     * between its two options.
     */
    private int menuY;
    int menuStep;
    /**
     * Set to 2 by each scoring hit; mode 35 draws the streak in larger digits while its paint code
     * counts this down.
     */
    private byte comboFlash;
    /**
     * Card-sheet row offset for each mode-30 lane.
     */
    private byte[] laneOffsets;
    /**
     * Mode 30 lead in ms added to elapsed time when choosing the beat, so each note appears that
     * long before its beat; it is close to the 4000 ms travel time, so notes reach the line near
     * their beat.
     */
    private int spawnDelay;
    private int[] baseTimes;
    /**
     * Effect action offset for each mode-30 lane.
     */
    private static byte[] laneShift = {1, 0, 2};
    /**
     * Mode 31 scoring: [0] and [1] feed the streak payout in updateFalling, [2] and [3] the
     * progress added per cleared group.
     */
    private static int[] scoreBonus = {30, 20, 10, 5, 100, 200};
    /**
     * Mode 31 frames to freeze after a group clears; each further clear during the freeze adds one
     * frame.
     */
    private byte shakeTimer;
    /**
     * Mode 31 rows dropped since the last refill; once it reaches 4, the next row comes from
     * refillRow instead of spawnRow.
     */
    private byte levelRepeat;
    /**
     * Mode 31 frames left before resolveGroups runs after refillRow pushes the rows up.
     */
    private byte clearDelay;
    /**
     * Mode 31 progress goal per level; reaching it advances the level.
     */
    private int[] stepSpeeds;
    /**
     * Mode 31 freeze frames that show the level-up sign.
     */
    private byte pauseTicks;
    /**
     * Effect action offset for each block color in mode 31.
     */
    private static byte[] effectFrames = {2, 0, 3, 1};
    /**
     * Steps in one column of mode 32's grid.
     */
    private static byte columnsPerScreen = 16;
    /**
     * Pixel width of one mode-32 column.
     */
    private static byte gridStep = 60;
    /**
     * Mode 32 scroll: animStartVal is the pixels scrolled since start, animTargetVal the change
     * since the last frame, animState the x of the first visible column, and animProgress the y of
     * the sweep cursor.
     */
    private int animState;
    private int animStartVal;
    private int animTargetVal;
    private int animProgress;
    /**
     * Mode 32 background frame 0-4, taken from the current column.
     */
    private byte phase;
    /**
     * Mode 32 notes, one per step: [sheet column, type (0 none, 5 or more for a hold), hold length
     * in steps, state, fade]. State 0 is waiting, 1 done, 2 held, 3 good and 4 perfect; fade
     * counts 12 paints down before the state becomes 1.
     */
    public byte[][] notes;
    /**
     * Slot of the tracked effect scroller recorded by spawnEffect, such as the mode 33 cursor or a
     * hold effect; mode 32 stores its current column here instead.
     */
    private int focusLane;
    /**
     * Mode 34 field geometry: six vertical lanes 33 px wide from x 21, top bars hanging from y 67,
     * bottom bars rising from y 276, and six side rows 33 px high from y 79.
     */
    private static final int laneStartX = 21;
    private static final int laneTopY = 67;
    private static final int laneBottomY = 276;
    private static final int laneSpacing = 33;
    private static final int laneCount = 6;
    private static final int fullPercent = 100;
    private static final int midPoint = 50;
    private static final int slideLimit = 194;
    private static final int cursorOffset = 7;
    private static final int rightEdgeX = 219;
    private static final int topRowY = 79;
    private static final int rowSpacing = 33;
    private static final int maxRowCount = 6;
    private static final int percentScale = 100;
    private static final int minDelay = 50;
    private static final int maxIndex = 99;
    /**
     * Mode 34 player area: x is clamped to 21-205 and y to 80-259; pickups spawn inside 21-202 by
     * 80-197 less their own size.
     */
    private static final int leftEdgeX = 21;
    private static final int topEdgeY = 80;
    private static final int rightLimit = 202;
    private static final int bottomLimit = 197;
    /**
     * Mode 34 pickup sizes by kind; index 0 is never spawned.
     */
    private static final int[] shapeWidths = {24, 24, 24};
    private static final int[] shapeHeights = {24, 24, 24};
    private static final int cursorW = 18;
    private static final int cursorH = 18;
    private static final int maxHits = 5;
    private static final int roundLimit = 8;
    private static final int maxTicks = 500;
    private static final int maxLevel = 12;
    private static final int maxLanes = 4;
    /**
     * Mode 34 bars: [0] top and [1] bottom bars for six lanes, [2] left and [3] right bars for six
     * rows, each [phase, length]. Phase 0 is idle, 1 warning, 2 extending, 3 holding and 4
     * retracting.
     */
    private int[][][] fallState;
    private static final int maxSpawn = 100;
    /**
     * Mode 34 held direction per axis, -1, 0 or 1; the player moves 5 px per frame along each
     * nonzero axis.
     */
    private int moveDx;
    private int moveDy;
    /**
     * Mode 34 survival clock: each expiry adds 10 points and shortens the interval, and a hit
     * resets both to 200.
     */
    private int dropTimer;
    private int dropInterval;
    private int lives;
    /**
     * Frames after losing a life during which bars neither hurt nor push the player.
     */
    private int invulnTicks;
    /**
     * Kind-1 pickups collected toward an extra life.
     */
    private int coinCount;
    /**
     * Set to 100 by a kind-2 pickup; while it is positive, each bar hit removes 12 from it instead
     * of costing a life.
     */
    private int shieldTimer;
    /**
     * Mode 34 objects: slot 0 is the player [-, x, y]; slots 1-9 are pickups [kind 1 or 2 or 0 for
     * free, x, y, frames left].
     */
    private int[][] fallingObjects;
    /**
     * Mode 33 vertical step per frame chosen from moveDir; mode 36 uses it as a fixed upward shift
     * of 18 px for items on the path.
     */
    private int bobOffset;
    /**
     * Animation frame per stage for mode 36 items; fallers[3] indexes it and stops at the last
     * entry.
     */
    private byte[] frameIndex;

    /**
     * Builds the per-mode tables, then sets curState to -1 and queues state 41, so the first
     * applyState call runs enterState.
     */
    public GameScene(GameCanvas game) {
        this.moveDx = 0;
        this.moveDy = 0;
        this.dropTimer = 0;
        this.dropInterval = 0;
        this.lives = 0;
        this.invulnTicks = 0;
        this.coinCount = 0;
        this.shieldTimer = 0;
        this.frameIndex = new byte[]{0, 1, 2, 3, 2};
        this.pointValues = new int[]{20, 50, 100, 5};
        this.palette = new int[]{16777215, 16719406, 16751646, 2941952, 2725119};
        this.hitRadii = new byte[]{8, 10, 13, 15};
        this.laneOffsets = new byte[]{1, 0, 2};
        this.baseTimes = new int[]{3800, 3900, 3800, 3800, 3950, 3900};
        this.stepSpeeds = new int[]{200, 250, 300, 300, 400, 400, 450, 500};
        this.centerX = 120;
        this.centerY = 189;
        this.trackBottom = 118;
        this.game = game;
        this.rng = new Random();
        curState = -1;
        setState(41);
    }

    // =================================================================
    // Lifecycle
    // =================================================================
    public void releaseResources() {
        // Drops the image arrays and closes the extra sound player, then asks for garbage
        // collection so the memory is released before the next screen loads its images.
        System.out.println("game close =====");
        this.bgImages = null;
        inputLocked = false;
        cardImages = null;
        itemImages = null;
        sprites = null;
        if (this.game.extraPlayer != null) {
            this.game.extraPlayer.close();
            this.game.extraPlayer = null;
        }
        System.gc();
    }

    public static void setState(int newState) {
        nextState = newState;
    }

    /**
     * Returns at once when nothing is queued, so it is cheap to call every tick. The entry routine
     * runs before curState changes and so still sees the old state; entering 41 runs enterState,
     * which restarts the current mode from scratch.
     */
    public void applyState() {
        if (nextState == curState) {
            return;
        }
        menuCount = 0;
        switch (nextState) {
            case 41:
                enterState();
                break;
            case 12:
                initMenu();
                break;
            case 46:
                initConfirm();
                break;
        }
        prevState = curState;
        curState = nextState;
    }

    /**
     * Only the pause menu and play have per-tick logic; the confirm dialog changes only on key
     * presses.
     */
    public void updateTick() {
        tickCount++;
        if (tickCount > 65534) {
            tickCount = 0;
        }
        switch (curState) {
            case 12:
                updateMenu();
                break;
            case 41:
                updateGame();
                break;
        }
    }

    /**
     * The confirm dialog and pause menu share one case and are then told apart by an inner test.
     */
    public void paintScene(Graphics g) {
        switch (curState) {
            case 12:
            case 46:
                if (curState == 12) {
                    paintMenu(g);
                    break;
                } else if (curState == 46) {
                    paintConfirm(g);
                    break;
                }
                break;
            case 41:
                paintFrame(g);
                break;
        }
    }

    /**
     * In play, the mode handler sees the key first; the shared combo and pause checks below run
     * afterwards for every mode.
     */
    public void onKeyPressed(int key) {
        switch (curState) {
            case 12:
                menuKey(key);
                break;
            case 46:
                confirmKey(key);
                break;
            case 41:
                switch (this.stage) {
                    case 37:
                        onBasketKey(key);
                        break;
                    case 31:
                        onSideKey(key);
                        break;
                    case 33:
                        onDirKey(key);
                        break;
                    case 35:
                        onMoverKey(key);
                        break;
                    case 30:
                        onFunctionKey(key);
                        break;
                    case 36:
                        onPressKey(key);
                        break;
                    case 34:
                        onArrowDown(key);
                        break;
                    case 32:
                        onTapKey(key);
                        break;
                }
                // Key 10 starts combo mode only when the progress bar is full. updateComboTimer
                // then drains the bar over comboWindow milliseconds. Mode 31's progress is its
                // level goal, so there key 10 does nothing.
                if (key == 10 && this.stage != 31 &&
                        this.progress >= GameScene.fullPercent) {
                    this.comboStart = System.currentTimeMillis();
                    this.comboActive = true;
                }
                // Key 7 only queues the pause menu; initMenu then pauses the clocks on the next
                // applyState.
                if (key == 7) {
                    setState(12);
                }
        }
    }

    /**
     * In play, onAnyRelease runs after the mode handler, so inputLocked is cleared on every real
     * release whatever the mode did.
     */
    public void onKeyReleased(int key) {
        switch (curState) {
            case 41:
                // Release handling switches on game.modeId, whereas press handling switches on
                // stage. enterState copies modeId into stage, so the two agree unless modeId
                // changes mid-game.
                switch (this.game.modeId) {
                    case 33:
                        onDirRelease(key);
                        break;
                    case 37:
                        onBasketRelease(key);
                        break;
                    case 31:
                        onSideRelease(key);
                        break;
                    case 36:
                        onAimRelease(key);
                        break;
                    case 30:
                        onHoldRelease(key);
                        break;
                    case 34:
                        onArrowUp(key);
                        break;
                    case 35:
                        onMoverRelease(key);
                        break;
                    case 32:
                        onTapRelease(key);
                        break;
                }
                onAnyRelease(key);
        }
    }

    // =================================================================
    // Scene enter + update + render
    // =================================================================
    public void enterState() {
        // Resets shared play state, then runs the mode's init routine. clearSprites must come
        // before the init, because initWalker starts its cursor effect and it must not be stopped.
        // The level field is not reset here: mode 31 zeroes it and mode 34 increments it.
        this.frameCount = 0;
        this.game.clearKeys();
        this.game.setFlag(3);
        this.stage = this.game.modeId;
        paused = false;
        this.mirrorFlag = false;
        this.progress = 0;
        this.comboActive = false;
        this.comboStart = 0L;
        this.score = 0;
        this.beatIndex = 0;
        this.focusLane = 0;
        this.showBanner = false;
        clearSprites();
        // resetRound sets showFlash, which starts the ready and go intro from frameCount 0.
        resetRound();
        switch (this.stage) {
            case 37:
                initBasket();
                break;
            case 30:
                initRound();
                break;
            case 32:
                initTimed();
                break;
            case 31:
                initFallers();
                break;
            case 36:
                initSpawner();
                break;
            case 35:
                initMover();
                break;
            case 34:
                initFlight();
                break;
            case 33:
                initWalker();
                break;
        }
    }

    /**
     * Per-tick play update: the trial check, then the game-over delay, then the shared timers and
     * the mode's own update.
     */
    private void updateGame() {
        if (paused) {
            return;
        }

        // Trial time-limit check
        if (!this.game.allUnlocked && this.game.mode == Resources.playModeCareer) {
            int elapsed = (int) (System.currentTimeMillis() - this.startTime) / 1000;
            if (elapsed >= Resources.trialSeconds) {
                GameCanvas.gameInited = false;
                this.game.setState(53);
                this.game.stageCount = 1;
                this.game.selectedOption = 1;
                this.game.returnToTitle = true;
                return;
            }
        }

        // The game-over sprite slides in over the first ten ticks; waiting 25 ticks keeps it on
        // screen before state 42 takes over.
        if (gameOver) {
            if (tickCount > 25) {
                gameOver = false;
                GameCanvas.gameInited = false;
                this.game.setState(42);
            }
            return;
        }

        frameCount++;
        if (frameCount > 65534) {
            frameCount = 0;
        }

        // Shared timers run before the mode update, so the mode sees the current combo state this
        // frame.
        updateComboTimer();
        updateBanner();

        switch (stage) {
            case 30:
                updateRound();
                break;
            case 31:
                updateFalling();
                break;
            case 32:
                updateTimed();
                break;
            case 33:
                updateWalker();
                break;
            case 34:
                updateFlight();
                break;
            case 35:
                updateMover();
                break;
            case 36:
                updateSpawner();
                break;
            case 37:
                updateBasket();
                break;
        }
    }

    // =================================================================
    // Combo timer + banner system
    // =================================================================
    private void updateComboTimer() {
        // 0 means combo mode is off. Worked example: 6000 ms into the window, progress = 100 -
        // 6000 * 100 / 15000 = 60, so the bar drains linearly and hits 0 at 15 s.
        if (comboStart == 0L) {
            return;
        }
        if (System.currentTimeMillis() - comboStart > GameScene.comboWindow) {
            comboStart = 0L;
            comboActive = false;
        } else {
            progress = GameScene.fullPercent -
                    (int) (System.currentTimeMillis() - comboStart) * GameScene.fullPercent / GameScene.comboWindow;
        }
    }

    /**
     * Restarts the banner from the right edge even if one is already showing; kind and sprite are
     * passed on to game.paintFaces, and kinds 2, 3 and 4 also pick overlays.
     */
    private void showBannerMsg(int kind, int sprite) {
        System.out.println("add girl act : " + kind);
        slideX = 0;
        showBanner = true;
        bannerTick = 0;
        bannerKind = (byte) kind;
        bannerSprite = (byte) sprite;
    }

    /**
     * Counts the banner's age and hides it at tick 50.
     */
    private void updateBanner() {
        if (showBanner) {
            if (bannerTick < 50) {
                bannerTick++;
            } else {
                showBanner = false;
            }
        }
    }

    /**
     * slideX is updated after drawing, so the banner lags one tick behind its schedule. Ticks 0-7
     * slide it in 10 px per tick up to 70; from tick 43 it slides out, (50 - 43) * 10 = 70 down to
     * 10. In between, kinds 3 and 4 overlay the combo text, using the upper half of the image for
     * streaks up to 50 and the lower half beyond that.
     */
    private void drawBanner(Graphics g) {
        if (!showBanner) {
            return;
        }
        this.game.paintFaces(g, KeyMapper.SCREEN_WIDTH - slideX, 210, bannerSprite, bannerKind);
        if (bannerTick < 8) {
            slideX = bannerTick * 10;
        } else if (bannerTick > 42) {
            slideX = (50 - bannerTick) * 10;
        } else if (bannerKind == 3 || bannerKind == 4) {
            g.setClip(110, 245, 70, 18);
            if (comboCount <= 50) {
                g.drawImage(sprites[sprites.length - 4], 110, 245, 0);
            } else {
                g.drawImage(sprites[sprites.length - 4], 110, 227, 0);
            }
        }
    }

    // =================================================================
    // Main paint dispatcher
    // =================================================================
    public void paintFrame(Graphics g) {
        // The mode paints its scene first; effect scrollers, the intro and the game-over sprite
        // are drawn on top.
        switch (stage) {
            case 30:
                paintRound(g);
                break;
            case 31:
                paintFalling(g);
                break;
            case 32:
                paintTimed(g);
                break;
            case 33:
                paintWalker(g);
                break;
            case 34:
                paintFlight(g);
                break;
            case 35:
                paintMover(g);
                break;
            case 36:
                paintSpawner(g);
                break;
            case 37:
                paintBasket(g);
                break;
        }
        paintObjects(g);

        // Intro: the last sprite shows on frames 4-19 and the second-last from frame 21. showFlash
        // clears once frameCount passes 30, so the second image shows only on frames 21-30.
        if (showFlash) {
            g.setClip(0, 120, KeyMapper.SCREEN_WIDTH, 50);
            if (frameCount > 3 && frameCount < 20) {
                g.drawImage(sprites[sprites.length - 1], 120, 130, 17);
            }
            if (frameCount > 20 && frameCount < 40) {
                g.drawImage(sprites[sprites.length - 2], 120, 130, 17);
            }
            if (frameCount > 30) {
                showFlash = false;
            }
        }
        if (gameOver) {
            g.setClip(0, 120, KeyMapper.SCREEN_WIDTH, 50);
            // The game-over sprite rises 5 px per tick for 10 ticks, from y 180 to 130, then stays
            // there.
            int yOff = tickCount < 10 ? tickCount * 5 : 50;
            g.drawImage(sprites[2], 120, 180 - yOff, 17);
        }
    }

    /**
     * Mode 32 shifts every live effect left by the grid's scroll for this frame, so effects stay
     * on the notes they marked.
     */
    public void paintObjects(Graphics g) {
        for (int i = 0; i < this.game.playScrollers.length; i++) {
            if (this.game.playScrollers[i].state != 0) {
                if (stage == 32) {
                    this.game.playScrollers[i].setOffset(-animTargetVal, 0);
                }
                this.game.playScrollers[i].update();
                this.game.playScrollers[i].paint(g, 0, 0);
            }
        }
    }

    // =================================================================
    // Effect spawning (shared by all modes)
    // =================================================================
    public void spawnEffect(byte type, int actionId, int x, int y) {
        // Starts the effect in the first idle scroller; if none is idle, nothing happens. For
        // types 7-22 and 24 the scroller at focusLane is stopped first and the new slot becomes
        // focusLane, so only one such effect is live at a time.
        for (int i = 0; i < this.game.playScrollers.length; i++) {
            if (this.game.playScrollers[i].state != 0) {
                continue;
            }
            if ((type >= 7 && type <= 22) || type == 24) {
                this.game.playScrollers[focusLane].stop();
                focusLane = i;
            }
            // Action 92 is used by the hold-start effects in modes 30 and 35. Tracking that slot
            // lets tryHit clear it when a new hold replaces the old one.
            if (actionId == 92) {
                focusLane = i;
            }
            this.game.playScrollers[i].start(type, actionId, x, y);
            break;
        }
    }

    private void clearSprites() {
        // Clears only the first 8 slots, so playScrollers needs at least 8 entries.
        for (int i = 0; i < 8; i++) {
            this.game.playScrollers[i].stop();
        }
    }

    // =================================================================
    // Menu input/nav
    // =================================================================
    private void onAnyRelease(int key) {
        // Key code -100 marks a release that should be ignored; it is skipped here and in several
        // mode release handlers.
        if (key == -100) {
            return;
        }
        unlockInput();
    }

    /**
     * inputLocked is static, so clearing it affects every mode's key-held checks.
     */
    private void unlockInput() {
        inputLocked = false;
    }

    // =================================================================
    // Scene helpers
    // =================================================================
    private void startState(int newState) {
        // Enters newState directly by setting previous, current and next to the same value, so
        // applyState sees no change and runs no entry routine; the mode resumes where it stopped
        // once resumeTimers has shifted its clocks.
        this.game.clearKeys();
        this.game.setFlag(3);
        this.game.menuImage = null;
        paused = false;
        prevState = newState;
        curState = newState;
        nextState = newState;
        unlockInput();
        this.game.musicState = 2;
        this.game.soundArgs[0] = 0;
        this.game.soundArgs[1] = 1;
        resumeTimers();
    }

    /**
     * Queues state 41; applyState will run enterState, which starts the mode over instead of
     * resuming it.
     */
    private void restartLevel() {
        this.game.musicState = 2;
        this.game.soundArgs[0] = 0;
        this.game.soundArgs[1] = 1;
        setState(41);
    }

    // =================================================================
    // Timer pause / resume
    // =================================================================
    public void resumeTimers() {
        // pauseStart becomes the pause length here. Example: paused at 10000 ms, resumed at 13000
        // ms, so 3000 is added to startTime and the mode's clocks and elapsed time skips the
        // pause. Calling this twice for one pause would shift the clocks again.
        this.pauseStart = System.currentTimeMillis() - this.pauseStart;
        System.out.println("set pause time===" + this.pauseStart);
        this.startTime += this.pauseStart;
        // Each mode shifts only the stored times it reads: mode 30 its spawn times and hold clock,
        // modes 31 and 33 lastTick, modes 36 and 37 the combo start.
        switch (stage) {
            case 30:
                for (int i = 0; i < this.spawnTimes.length; i++) {
                    this.spawnTimes[i] += this.pauseStart;
                }
                this.lastTick += this.pauseStart;
                break;
            case 31:
                this.lastTick += this.pauseStart;
                break;
            case 33:
                this.lastTick += this.pauseStart;
                break;
            case 36:
                if (comboActive) {
                    this.comboStart += this.pauseStart;
                }
                break;
            case 37:
                if (comboActive) {
                    this.comboStart += this.pauseStart;
                }
                break;
        }
    }

    /**
     * Only the first call of a pause records the time, so moving between the pause menu and the
     * confirm dialog keeps the original pause moment.
     */
    private void pauseTimers() {
        if (!paused) {
            this.pauseStart = System.currentTimeMillis();
            paused = true;
        }
    }

    // =================================================================
    // Pause menu
    // =================================================================
    private void initMenu() {
        // Pauses the clocks, stops the music and shows the pause rows with row 1 selected. The two
        // scrollers act as selection markers at x 50 and 190; updateMenu moves them to the
        // selected row.
        pauseTimers();
        this.game.soundArgs[0] = 1;
        if (this.game.soundLevel > 0) {
            GameCanvas.bgmPlayer.stopAndRewind();
        }
        GameCanvas.bgmPlayer.closeAll();
        this.game.clearKeys();
        this.game.setFlag(1);
        this.startRequested = false;
        GameCanvas.selectedRow = 1;
        this.menuY = 105;
        this.menuStep = 24;
        this.game.menuLabels = GameStrings.pauseMenuItems;
        this.menuCount = this.game.menuLabels.length;
        this.game.stopScrollers();
        this.game.startScroller(Resources.menuSprites[0], 106, 50, this.menuY);
        this.game.startScroller(Resources.menuSprites[0], 107, 190, this.menuY);
    }

    /**
     * While startRequested is set, one restart step runs per tick after menuKey zeroed tickCount:
     * tick 1 reloads the beat map from the ini text, tick 2 rebuilds mode 32's notes, tick 3
     * creates the music player, and tick 4 queues play state 41.
     */
    private void updateMenu() {
        this.game.musicState = 1;
        if (this.menuRepeat < 2) {
            this.menuRepeat++;
        }
        if (this.startRequested) {
            if (tickCount == 4) {
                restartLevel();
            } else if (tickCount == 1) {
                this.beatData = this.game.toDigitBytes(this.game.readIniText(1));
            } else if (tickCount == 2) {
                if (stage == 32) {
                    this.game.initNotes();
                }
            } else if (tickCount == 3) {
                GameCanvas.bgmPlayer = new SoundPlayer("m", this.game.songBase, 1);
                GameCanvas.bgmPlayer.setVolume(this.game.soundLevel);
            }
        }
        // Marker y = menuY + (row - 1) * menuStep; for row 3 that is 105 + 2 * 24 = 153.
        this.game.setScrollerOffset(0, 50, this.menuY + (GameCanvas.selectedRow - 1) * this.menuStep);
        this.game.setScrollerOffset(1, 190, this.menuY + (GameCanvas.selectedRow - 1) * this.menuStep);
    }

    /**
     * Unselected rows are drawn as text. The selected row instead shows a strip of game.menuImage
     * offset by 20 px per row, so that image must hold one 20 px strip per row in order.
     */
    private void paintMenu(Graphics g) {
        g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        g.drawImage(this.game.backgroundImage, 0, 0, 0);
        if (!this.startRequested) {
            GameCanvas.drawTiledBar(g, this.game.dialogImages[0], 24, this.menuY - 15, this.menuCount * this.menuStep + 14);
            for (int i = 0; i < this.menuCount; i++) {
                g.setClip(0, this.menuY + i * this.menuStep, KeyMapper.SCREEN_WIDTH, 13);
                g.drawImage(this.game.barImage, 120, this.menuY + i * this.menuStep, 17);
                if (i == GameCanvas.selectedRow - 1) {
                    g.setClip(0, this.menuY + i * this.menuStep, KeyMapper.SCREEN_WIDTH, 13);
                    g.drawImage(this.game.barImage, 120, this.menuY + i * this.menuStep - 12, 17);
                    g.setClip(0, this.menuY + i * this.menuStep - 4, KeyMapper.SCREEN_WIDTH, 20);
                    g.drawImage(this.game.menuImage, 120, this.menuY + i * this.menuStep - 4 - i * 20, 17);
                } else {
                    g.setClip(0, this.menuY - 2 + i * this.menuStep, KeyMapper.SCREEN_WIDTH, 20);
                    TextDraw.draw(g, this.game.menuLabels[i], 120, this.menuY - 2 + i * this.menuStep, 17, 0);
                }
            }
            this.game.paintScrollers(g);
        } else {
            g.setColor(0);
            g.drawString("请稍等...", 120, 280, 17);
        }
    }

    /**
     * Up and down wrap around the rows, and each move resets menuRepeat so the next key waits two
     * ticks. Rows 2 and 3 set curState to -1 before leaving, so a later return to this scene runs
     * an entry routine again.
     */
    private void menuKey(int key) {
        if (this.menuRepeat < 2) {
            return;
        }
        switch (key) {
            case 2:
            case 12:
                if (GameCanvas.selectedRow > 1) {
                    GameCanvas.selectedRow -= 1;
                } else {
                    GameCanvas.selectedRow = this.menuCount;
                }
                this.menuRepeat = 0;
                break;
            case 8:
            case 18:
                if (GameCanvas.selectedRow < this.menuCount) {
                    GameCanvas.selectedRow += 1;
                } else {
                    GameCanvas.selectedRow = 1;
                }
                this.menuRepeat = 0;
                break;
            case 5:
            case 7:
            case 15:
                switch (GameCanvas.selectedRow) {
                    case 1:
                        this.startRequested = true;
                        tickCount = 0;
                        break;
                    case 2:
                        curState = -1;
                        this.game.setState(2);
                        break;
                    case 3:
                        curState = -1;
                        this.game.setState(4);
                        break;
                    case 4:
                        setState(46);
                        break;

                }
                break;
        }
    }

    /**
     * Opens the yes or no dialog with yes preselected; the marker starts at x 45, and menuStep 85
     * is the gap to the second option.
     */
    private void initConfirm() {
        GameCanvas.selectedRow = 1;
        this.game.clearKeys();
        this.game.setFlag(1);
        GameCanvas.selectedRow = 1;
        this.game.panelWidth = 180;
        this.game.panelHeight = 90;
        this.menuStep = 85;
        this.game.mainDialog.setBounds(170, 60);
        this.game.mainDialog.setText("确定要返回吗?");
        this.game.stopScrollers();
        this.game.startScroller(Resources.menuSprites[0], 106, 45, 180);
    }

    /**
     * Draws the two option labels at x 70 and 70 + 85 = 155 under the dialog text.
     */
    private void paintConfirm(Graphics g) {
        g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        g.drawImage(this.game.backgroundImage, 0, 0, 0);
        int panelX = 70;
        int panelY = 120;
        GameCanvas.drawTiledBar(g, this.game.dialogImages[0], 24, panelY, this.game.panelHeight);
        this.game.mainDialog.paint(g, 120, panelY + 10, 17, 0, true);
        DialogBox.drawText(g, "是",
                panelX, panelY + 60, 0, 0, 16777215);
        DialogBox.drawText(g, "否",
                panelX + this.menuStep, panelY + 60, 0, 0, 16777215);
        this.game.paintScrollers(g);
    }

    /**
     * Left and right pick an option and move the marker; confirming the first option leaves play
     * through outer state -4, and the second returns to the pause menu.
     */
    private void confirmKey(int key) {
        switch (key) {
            case 4:
            case 14:
                GameCanvas.selectedRow = 1;
                this.game.setScrollerOffset(0, 45, 180);
                break;
            case 6:
            case 16:
                GameCanvas.selectedRow = 2;
                this.game.setScrollerOffset(0, 45 + this.menuStep, 180);
                break;
            case 5:
            case 7:
                if (GameCanvas.selectedRow == 1) {
                    curState = -1;
                    GameCanvas.gameInited = false;
                    this.game.setState(-4);
                } else {
                    setState(12);
                }
                break;
        }
    }

    // =================================================================
    // HUD painting — top bar (score + level), stage-specific indicators
    // =================================================================
    private void paintHud(Graphics g) {
        // Draws the heads-up display for the current stage on top of the mode's scene; each mode's
        // paint routine calls this itself.
        g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        switch (stage) {
            case 30:
                paintTopBar(g);
                if (streak > 0) {
                    g.setClip(180, 150, 60, 20);
                    g.drawImage(sprites[1], KeyMapper.SCREEN_WIDTH, 150, 24);
                    this.game.drawNumberPanel(g, this.game.numberImages[0], 0, 0, 0, 0, 220, 130, 12, 16, streak, false);
                }
                break;
            case 31:
                paintStats(g);
                g.setClip(19, 300, 160, 20);
                g.drawImage(sprites[3], 19, 280, 20);
                // Mode 31 goal bar: width 138 * progress / stepSpeeds[level] + 11, so at level 0
                // (goal 200) with progress 100 it is 69 + 11 = 80 px.
                g.setClip(30, 300, 138 * progress / stepSpeeds[level] + 11, 20);
                g.drawImage(sprites[3], 19, 300, 20);
                break;
            case 32:
                paintTopBar(g);
                if (streak > 0) {
                    g.setClip(0, 30, KeyMapper.SCREEN_WIDTH, 20);
                    g.drawImage(sprites[1], 80, 30, 0);
                    this.game.drawNumberPanel(g, this.game.numberImages[0], 0, 0, 0, 0, 170, 28, 12, 16, streak, false);
                }
                break;
            case 33:
                DialogBox.drawText(g, GameStrings.labels[1], 212, 1, 17, 0, 16777215);
                DialogBox.drawText(g, String.valueOf(score), 228, 17, 24, 0, 16777215);
                DialogBox.drawText(g, "*" + String.valueOf(missesLeft), 30, 5, 0, 0, 16777215);
                // The two border lines flash after the mode 33 cursor hits an edge: updateWalker
                // sets flashTimer to 6 at the top and 16 at the bottom, and counts 16 down to 11
                // and then jumps to 0, so values 1-9 flash the top line and 11-16 the bottom one.
                if (flashTimer > 0 && flashTimer < 10) {
                    g.setColor(16777215);
                } else {
                    // frameCount % 5 / 3 is 0 for remainders 0-2 and 1 for 3-4, so the line shows
                    // the plain color three frames in five and the player's color otherwise.
                    g.setColor(frameCount % 5 / 3 == 0 ? palette[0] : palette[playerState[1] + 1]);
                }
                g.fillRect(0, baseY + (flashTimer < 10 ? flashTimer % 2 : 0), KeyMapper.SCREEN_WIDTH, 3);
                if (flashTimer > 10) {
                    g.setColor(16777215);
                } else {
                    g.setColor(frameCount % 5 / 3 == 0 ? palette[0] : palette[playerState[1] + 1]);
                }
                g.fillRect(0, baseY + 198 + (flashTimer > 10 ? flashTimer % 2 : 0), KeyMapper.SCREEN_WIDTH, 3);
                g.drawImage(sprites[4], 76, baseY - 33, 20);
                g.drawImage(sprites[11], 111, baseY - 19, 20);
                g.setClip(5, 0, 23, 23);
                g.drawImage(cardImages[1], 5, 0, 0);
                g.setClip(91, baseY - 20, 16, 16);
                if (isBlinkOn()) {
                    // The current color's card blinks during the last seconds; the next card shows
                    // color (color + 1) % 4.
                    g.drawImage(cardImages[0], 91 - (4 + playerState[1]) % 4 * 16, baseY - 20, 20);
                }
                g.setClip(127, baseY - 20, 16, 16);
                g.drawImage(cardImages[0], 127 - (4 + playerState[1] + 1) % 4 * 16, baseY - 20, 20);
                this.game.drawNumberPanel(g, sprites[3], 0, 0, 0, 0, 127, 41, 12, 14, timeLeft, false);
                break;
            case 34:
                DialogBox.drawText(g, GameStrings.labels[1], 12, 2, 0, 0, 16777215);
                DialogBox.drawText(g, String.valueOf(score), 54, 18, 24, 0, 16777215);
                DialogBox.drawText(g, String.valueOf(shieldTimer), 160, 5, 24, 0, 16777215);
                DialogBox.drawText(g, String.valueOf(lives), 220, 5, 24, 0, 16777215);
                g.setClip(100, 2, 20, 20);
                g.drawImage(itemImages[0], 40, 2, 0);
                g.setClip(180, 2, 23, 23);
                g.drawImage(cardImages[0], 134, 2, 0);
                // The coin gauge fills upward from the bottom: clip height coinCount * 23 / 5,
                // full at 5 coins.
                g.setClip(180, 2 + (5 - coinCount) * 23 / 5, 23, coinCount * 23 / 5);
                g.drawImage(cardImages[0], 157, 2, 0);
                break;
            case 35:
                paintTopBar(g);
                int shakeX = 0;
                int shakeY = 0;
                if (flashTimer > 0) {
                    // nextInt() % 3 ranges from -2 to 2, giving a small random jitter while
                    // flashTimer runs.
                    shakeX = rng.nextInt() % 3;
                    shakeY = rng.nextInt() % 3;
                }
                g.setClip(centerX - 25 + shakeX, centerY - 26 + shakeY, 51, 53);
                g.drawImage(sprites[7], centerX + (inputLocked ? -51 : 0) + 25 + shakeX, centerY + shakeY, 3);
                if (streak > 0) {
                    g.setClip(0, 240, KeyMapper.SCREEN_WIDTH, 20);
                    g.drawImage(sprites[1], 120, 240, 17);
                    if (comboFlash > 0) {
                        this.game.drawNumberPanel(g, this.game.numberImages[1], 0, 0, 0, 0, 130, 215, 13, 18, streak, false);
                        comboFlash--;
                    } else {
                        this.game.drawNumberPanel(g, this.game.numberImages[0], 0, 0, 0, 0, 130, 215, 11, 16, streak, false);
                    }
                }
                paintProgressBar(g, 290);
                break;
            case 36:
                paintTopBar(g);
                drawPath(g, currentIndex % pathPoints.length);
                paintProgressBar(g, 300);
                if (streak > 0) {
                    g.setClip(0, 30, KeyMapper.SCREEN_WIDTH, 20);
                    g.drawImage(sprites[1], 80, 30, 0);
                    this.game.drawNumberPanel(g, this.game.numberImages[0], 0, 0, 0, 0, 170, 28, 12, 16, streak, false);
                }
                break;
            case 37:
                paintTopBar(g);
                g.setClip(0, 70, KeyMapper.SCREEN_WIDTH, 240);
                if (direction == 1) {
                    g.drawImage(sprites[3], -240, 70, 20);
                } else {
                    g.drawImage(sprites[3], 0, 70, 20);
                }
                // The boost ends after 14 s here in paint, as well as after five boost catches in
                // updateBasket.
                if (boostStart != 0L) {
                    if (System.currentTimeMillis() - boostStart > 14000L) {
                        boostStart = 0L;
                    }
                    g.drawImage(sprites[(frameCount % 4) + 4], 0, 70, 20);
                }
                if (flashState[1] != 0) {
                    g.setClip(74, 144, 96, 96);
                    g.drawImage(sprites[8], 74 - (flashState[0] + spinOffset) % 4 * 96, 144, 20);
                    flashState[1]--;
                }
                break;
        }
    }

    /**
     * Shared top bar: difficulty name on the left and score on the right, both over the sprite
     * third from the end, then the clip is reset for later drawing.
     */
    private void paintTopBar(Graphics g) {
        g.setClip(0, 0, 100, 19);
        g.drawImage(sprites[(sprites.length - 3)], 5, 0, 0);
        DialogBox.drawText(g, GameStrings.difficultyNames[level], 46, 1, 0, 0, 16777215);
        g.setClip(155, 0, 80, 18);
        g.drawImage(sprites[(sprites.length - 3)], 155, -18, 0);
        DialogBox.drawText(g, String.valueOf(score), 236, 1, 24, 0, 16777215);
        g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
    }

    /**
     * Mode 31 side panel: level number shown one-based and the score right-aligned.
     */
    private void paintStats(Graphics g) {
        int base = 20;
        DialogBox.drawText(g, GameStrings.labels[0], 208, base + 10, 17, 0, 16777215);
        DialogBox.drawText(g, GameStrings.labels[1], 208, base + 62, 17, 0, 16777215);
        DialogBox.drawText(g, String.valueOf(level + 1), 208, base + 26, 17, 0, 16777215);
        DialogBox.drawText(g, String.valueOf(score), 230, base + 80, 24, 0, 16777215);
        g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
    }

    /**
     * Fill width is 138 * progress / 100 + 11, so 50 percent gives 80 px. Combo mode blinks a
     * white bar every three ticks, and a full bar shows a ready sprite, placed higher during the
     * first 15 ticks of a kind-2 banner.
     */
    private void paintProgressBar(Graphics g, int y) {
        g.setClip(40, y, 160, 20);
        g.drawImage(sprites[5], 40, y - 20, 20);
        g.setClip(40, y, 138 * progress / GameScene.fullPercent + 11, 20);
        g.drawImage(sprites[5], 40, y, 20);
        if (comboActive && tickCount / 3 % 2 == 0) {
            g.setClip(50, y, 140, 20);
            g.setColor(16777215);
            g.fillRect(50, y + 3, 140, 14);
        }
        if (progress >= GameScene.fullPercent) {
            g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
            if (bannerKind == 2 && bannerTick < 15) {
                g.drawImage(sprites[3], 120, 152, 17);
            } else {
                g.drawImage(sprites[3], 120, 270 - frameCount % 3, 17);
            }
        }
        g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
    }

    // =================================================================
    // Score calculation
    // =================================================================
    private void addScore(int base) {
        // Any positive amount sets comboFlash and is doubled while combo mode is active; penalties
        // are never doubled.
        if (base > 0) {
            comboFlash = 2;
            if (comboActive) {
                base += base;
            }
        }
        // Modes 30 and 32 never let the score go below 0. Mode 33 multiplies by 1, 3, 6 or 12 by
        // multiplier level, and mode 34 does not use this method.
        switch (stage) {
            case 30:
                score += base;
                if (score < 0) {
                    score = 0;
                }
                break;
            case 31:
                score += base;
                break;
            case 32:
                score += base;
                if (score < 0) {
                    score = 0;
                }
                break;
            case 33:
                switch (playerState[0]) {
                    case 0:
                        score += base;
                        break;
                    case 1:
                        score += base * 3;
                        break;
                    case 2:
                        score += base * 6;
                        break;
                    case 3:
                        score += base * 12;
                        break;
                }
                break;
            case 35:
                score += base;
                break;
            case 36:
                score += base;
                break;
            case 37:
                score += base;
                break;
        }
    }

    // =================================================================
    // Round reset / exit logic
    // =================================================================
    private void resetRound() {
        // Clears the per-play counters and starts the intro flash; mode 32 keeps spawnCount.
        showFlash = true;
        hitTotal = 0;
        if (stage != 32) {
            spawnCount = 0;
        }
        comboActive = false;
        goodCount = 0;
        hitCount = 0;
        failCount = 0;
        penaltyCount = 0;
        streak = 0;
        bestStreak = 0;
        elapsedSec = 0;
        gameOver = false;
    }

    /**
     * Ends play and hands over to the outer results state 42.
     */
    private void endRound() {
        GameCanvas.gameInited = false;
        this.game.setState(42);
    }

    // =================================================================
    // Mode 30: notes rise in three lanes toward the hit line; some are hold notes
    // =================================================================
    private void initRound() {
        // Notes start 280 px below the hit line at y 60 and take 4000 ms to reach it. lifeTicks is
        // that trip in beats; spawnDelay sets how far ahead of the music notes are spawned.
        this.itemW = 34;
        this.itemH = 32;
        this.cellW = 26;
        this.cellH = 26;
        this.travelDist = 280;
        this.period = 4000;
        this.spawnDelay = baseTimes[this.game.songBase];
        this.lifeTicks = this.period / GameScene.tempoTable[this.game.songBase];
        this.baseY = 60;
        this.items = new int[18][];
        spawnTimes = new long[18];
        this.startTime = System.currentTimeMillis();
        this.selectedItem = 0;
        this.focusLane = -1;
        holding = false;
    }

    // --- Spawn a note ---
    private void spawnTarget(int lane, int holdBeats) {
        // Takes the first free slot. Lane x = 58 + lane * 48 + 13, so lanes 0-2 sit at x 71, 119
        // and 167; every note starts at y 60 + 280 = 340. Beat values of 5 or more are holds
        // lasting holdBeats beats.
        int i;
        for (i = 0; i < this.items.length; ++i) {
            if (this.items[i] == null) {
                this.items[i] = new int[8];
                break;
            }
        }
        int roll = this.rng.nextInt();
        this.items[i][0] = Math.abs(roll % 3);   // random lane 0-2
        this.items[i][1] = lane;

        this.items[i][2] = 58 + this.items[i][0] * 48 + this.cellW / 2;
        this.items[i][3] = this.baseY + this.travelDist;

        if (lane >= 5) {
            this.items[i][6] = holdBeats;
            this.items[i][7] = 0;
        }
        spawnTimes[i] = System.currentTimeMillis();
    }

    // --- Hit evaluation ---
    private byte tryHit(int lane) {
        // Positive error means the note is still below the line (early), negative that it has
        // passed (late). Judgments are tested from tightest to widest, and a hold note gets no
        // score here; its score comes when the hold ends.
        for (int light = 0; light < items.length; ++light) {
            if (items[light] == null) {
                continue;
            }
            if (items[light][0] != lane) {
                continue;
            }
            int errPerfect = items[light][5] - this.baseY;

            // Perfect (dy in [-2, 7] px)
            if (errPerfect > -3 && errPerfect < 8) {
                if (items[light][1] < 5) {
                    this.hitCount++;
                    this.hitTotal++;
                    this.addScore(this.pointValues[2]);
                    this.spawnEffect(Resources.showSprites[0], 16 + laneShift[items[light][0]], this.items[light][2], this.baseY);
                    this.spawnEffect(Resources.showSprites[2], 100, this.items[light][2], this.baseY);
                    this.addProgress(5);
                    this.onHit();
                }
            } else {
                int errGood = this.items[light][5] - this.baseY;

                // Good (dy in [-5, 14] px)
                if (errGood > -6 && errGood < 15) {
                    if (items[light][1] < 5) {
                        this.goodCount++;
                        this.hitTotal++;
                        this.addScore(this.pointValues[1]);
                        this.spawnEffect(Resources.showSprites[0], 16 + laneShift[items[light][0]] + 4, this.items[light][2], this.baseY);
                        this.addProgress(2);
                        this.onHit();
                    }
                } else {
                    int errBad = this.items[light][5] - this.baseY;

                    // Bad (dy in [-11, 19] px)
                    if (errBad > -12 && errBad < 20) {
                        this.failCount++;
                        this.streak = 0;
                        if (items[light][1] < 5) {
                            this.spawnEffect(Resources.showSprites[0], 16 + laneShift[items[light][0]] + 8, this.items[light][2], this.baseY);
                        }

                        this.streak = 0;
                    }
                }
            }

            // Remove a regular note or start holding a hold note
            if (this.items[light][5] - this.baseY > -6 && this.items[light][5] - this.baseY < 20) {
                if (items[light][1] < 5) {
                    this.items[light] = null;
                } else {
                    this.heldLane = (byte) lane;
                    // Starting a new hold while one is active settles the old one first through
                    // releaseHold, after stopping its tracked effect.
                    if (holding) {
                        if (this.focusLane >= 0) {
                            this.game.playScrollers[this.focusLane].stop();
                        }
                        this.releaseHold();
                    }
                    holding = true;
                    this.holdIndex = light;
                    this.items[light][7] = 1; // mark as currently held
                    this.spawnEffect(Resources.showSprites[1], 92, this.items[light][2], this.baseY);
                    this.lastTick = System.currentTimeMillis();
                }
                return 0;
            }
        }
        // No note in range -> miss
        this.streak = 0;
        this.addScore(-(this.pointValues[0] >> 1));
        return 5; // miss shake
    }

    // --- Per-frame update ---
    private void updateRound() {
        // Beat number shifted forward by spawnDelay, so a note spawns spawnDelay ms before its
        // beat time.
        int beatIdx = (int) (System.currentTimeMillis() - this.startTime + this.spawnDelay) / GameScene.tempoTable[this.game.songBase];

        if (this.flashTimer > 0) {
            this.flashTimer--;
        }

        // Held-note points + auto-release
        if (holding) {
            // Holding earns 5 points every frame, and the hold completes on its own after
            // holdBeats * tempo ms, for example 3 * 250 = 750 ms.
            this.addScore(this.pointValues[3]);
            if (System.currentTimeMillis() - this.lastTick > this.items[this.holdIndex][6] * GameScene.tempoTable[this.game.songBase]) {
                holding = false;
                this.items[this.holdIndex] = null;
                this.holdIndex = 0;
                ++this.hitCount;
                ++this.hitTotal;
                this.onHit();
                this.addProgress(10);
            }
        }

        // Spawn notes from beat map
        if (this.beatIndex < this.beatData.length) {
            if (this.beatIndex != beatIdx) {
                this.beatIndex = beatIdx;
                // Notes are filtered by difficulty: a value passes when value % 4 is at most level
                // + 1, so level 0 accepts remainders 0 and 1.
                if (this.beatData[this.beatIndex % this.beatData.length] != 0 &&
                        this.beatData[this.beatIndex % this.beatData.length] % 4 <= this.level + 1) {
                    this.spawnCount++;
                    int extra = 0;
                    // A hold is a run of equal beat values of 5 or more. The run's later bytes are
                    // zeroed so they don't spawn again, and extra becomes the run length; for
                    // example 5, 5, 5 gives extra 3.
                    if (this.beatData[this.beatIndex % this.beatData.length] >= 5) {
                        for (int j = 1; this.beatData[(this.beatIndex + j) % this.beatData.length] ==
                                this.beatData[this.beatIndex % this.beatData.length]; ++j) {
                            this.beatData[(this.beatIndex + j) % this.beatData.length] = 0;
                            extra = j + 1;
                        }
                    }
                    this.spawnTarget(this.beatData[this.beatIndex % this.beatData.length], extra);
                }
            }
        } else {
            if (this.beatIndex != beatIdx) {
                this.beatIndex = beatIdx;
            }
            // After the beat map ends, play continues 30 more beats so the last notes can arrive.
            if (this.beatIndex > this.beatData.length + 30) {
                this.endRound();
                return;
            }
        }

        // Move notes toward the hit line
        for (int i = 0; i < this.items.length; ++i) {
            if (this.items[i] == null) {
                continue;
            }
            int elapsed = (int) (System.currentTimeMillis() - this.spawnTimes[i]);
            // y = start - 280 * elapsed / 4000; at 2000 ms it is 340 - 140 = 200, and at 4000 ms
            // it is 60, exactly on the line.
            this.items[i][5] = this.items[i][3] - this.travelDist * elapsed / this.period;
            // Remove + miss
            if (this.items[i][1] < 5) {
                if (this.items[i][5] < -13) {
                    this.items[i] = null; this.failCount++; this.streak = 0;
                }
            } else if (this.items[i][5] < -this.travelDist * this.items[i][6] / this.lifeTicks) {
                this.items[i] = null; this.failCount++; this.streak = 0;
            }
        }
    }

    // --- Draw hold tail ---
    private void drawHoldTrail(Graphics g, int i) {
        // Tail height = 280 * beats * tempo / 4000, so 3 beats at 250 ms gives 52 px, drawn as 24
        // px segments (24, 24 and 4). While held, segments are clipped at the hit line so the tail
        // appears to be consumed.
        int holdH = this.travelDist * this.items[i][6] * GameScene.tempoTable[this.game.songBase] / this.period;
        int segs = (holdH % 24 == 0) ? holdH / 24 : holdH / 24 + 1;
        int y = 0;
        int startY = (this.items[i][7] == 1) ? this.baseY : 0;
        for (int x = 0; x < segs; ++x) {
            if (this.items[i][5] + holdH - x * 24 > startY) {
                if ((x + 1) * 24 <= holdH) {
                    y = 24;
                } else {
                    y = holdH % 24;
                }
                if (this.items[i][5] + holdH - x * 24 - y > startY) {
                    g.setClip(this.items[i][2] - 8, this.items[i][5] + holdH - x * 24 - y, 18, y);
                } else {
                    g.setClip(this.items[i][2] - 8, startY, 18, this.items[i][5] + holdH - x * 24 - startY);
                }
                g.drawImage(this.sprites[10], this.items[i][2] - 8 - this.laneOffsets[this.items[i][0]] * 18, this.items[i][5] + holdH - (x + 1) * 24, 20);
            }
        }
    }

    // --- Paint all notes ---
    private void paintRound(Graphics g) {
        // Draw order: background, lane targets, notes and tails, top strip with the HUD, then the
        // pressed-lane targets, the held note, the banner and the progress bar.
        g.drawImage(this.bgImages[0], 0, 24, 0);

        // Lane targets
        for (int i = 0; i < 3; ++i) {
            g.setClip(55 + i * 48, baseY - 16, itemW, itemH);
            g.drawImage(this.sprites[7 + i], 55 + i * 48, baseY, 6);
        }

        // Notes
        for (int a = 0; a < items.length; ++a) {
            if (items[a] == null) {
                continue;
            }

            if (items[a][1] >= 5) {
                this.drawHoldTrail(g, a);
            }

            // Held notes are not drawn moving; the held note is drawn fixed on the hit line
            // further down.
            if (this.items[a][7] == 0) {
                g.setClip(this.items[a][2] - cellH / 2, this.items[a][5] - cellW / 2, cellW, cellH);
                g.drawImage(this.cardImages[0], this.items[a][2] + cellW / 2,
                        this.items[a][5] - this.laneOffsets[this.items[a][0]] * cellH + cellH + cellH / 2, 3);
            }
        }

        // Top strip and HUD
        g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, 24);
        g.drawImage(this.bgImages[1], 0, 0, 0);
        this.paintHud(g);

        // Shake effect on miss
        int shakeX = 0;
        // flashTimer is also decremented in updateRound, so the shake lasts fewer frames than its
        // start value.
        if (this.flashTimer > 0) {
            shakeX = ((this.frameCount % 2 == 0) ? 2 : -2);
            --this.flashTimer;
        }

        // Lane targets, pressed lane highlighted
        for (int lane = 0; lane < 3; ++lane) {
            if (this.selectedItem == lane + 1) {
                g.setClip(55 + lane * 48 + shakeX, this.baseY - 16, itemW, itemH);
                g.drawImage(this.sprites[7 + lane], 55 + lane * 48 - itemW + shakeX - itemW, this.baseY, 6);
            } else {
                g.setClip(55 + lane * 48, this.baseY - 16, itemW, itemH);
                g.drawImage(this.sprites[7 + lane], 55 + lane * 48 - itemW, this.baseY, 6);
            }
        }

        // Held note
        if (holding) {
            g.setClip(this.items[this.holdIndex][2] - cellW / 2, this.baseY - cellH / 2, cellW, cellH);
            g.drawImage(this.cardImages[0], this.items[this.holdIndex][2] - cellW / 2 - cellW, this.baseY - cellH / 2 - this.items[this.holdIndex][0] * cellH, 20);
        }

        this.drawBanner(g);

        this.paintProgressBar(g, 300);
    }

    /**
     * A hold counts as a hit if released no more than 300 ms early: for 3 beats at 250 ms any
     * release after 450 ms succeeds. Either way the note is removed and focusLane is cleared.
     */
    private void releaseHold() {
        if (holding) {
            // Released late enough: counts as a hit
            if (System.currentTimeMillis() - this.lastTick > this.items[this.holdIndex][6] * GameScene.tempoTable[this.game.songBase] - 300) {
                ++this.hitCount; ++this.hitTotal; this.onHit(); this.addProgress(10);
            } else {
                // Early release: miss
                this.streak = 0; this.flashTimer = 5; ++this.failCount;
            }
            this.items[this.holdIndex] = null;
            this.holdIndex = 0;
            holding = false;
            this.focusLane = -1;
        }
    }

    /**
     * Keys 14, 15 and 16 hit lanes 0, 1 and 2; tryHit's result drives the shake, and selectedItem
     * highlights the lane.
     */
    private void onFunctionKey(int key) {
        switch (key) {
            case 14:
            case 15:
            case 16:
                this.flashTimer = this.tryHit(key - 14);
                this.selectedItem = (byte) (key - 14 + 1);
                break;
        }
    }

    /**
     * Only the key that started the hold ends it; releasing another lane key only clears the
     * highlight.
     */
    private void onHoldRelease(int key) {
        switch (key) {
            case 14:
            case 15:
            case 16:
                this.selectedItem = 0;
                if (this.heldLane == key - 14) {
                    this.releaseHold();
                    this.heldLane = 0;
                }
                break;
        }
    }

    // =================================================================
    // Mode 31: falling blocks, groups of three or more of a color clear
    // =================================================================
    private void initFallers() {
        // Blocks are 23 px; column c sits at x 29 + 23c and row r at y 300 - 23 * (r + 1), so row
        // 0 is at y 277. The grid has one spare row above the 12 playable ones.
        cellW = 23;
        cellH = 23;
        gridLeft = 29;
        baseY = 300;
        shifted = false;
        fallSpeed = 2;
        grid = new int[78][4];
        levelRepeat = 0; clearDelay = 0; pauseTicks = 0; level = 0;
        spawnRow();
    }

    /**
     * Drops a new row of six fallers from y 20. Colors range over 0-4, and a color-0 faller is
     * removed when it lands, leaving a gap in that column.
     */
    private void spawnRow() {
        levelRepeat++;
        dropCount = 0;
        matchPending = 0;
        clearList = new byte[40];
        groupCells = new byte[colorCount - 1][15];
        groupSize = new int[colorCount - 1];
        fallers = new int[6][4];
        for (int i = 0; i < 6; ++i) {
            fallers[i][0] = (byte) (Math.abs(rng.nextInt()) % colorCount);
            fallers[i][1] = gridLeft + cellW * i;
            fallers[i][2] = 20;
            fallers[i][3] = 0;
        }
    }

    /**
     * Pushes every block up one row from the top down, so nothing is overwritten before it is
     * copied, then fills row 0 with new landed blocks of colors 1-4. clearDelay holds matching
     * back for 8 frames.
     */
    private void refillRow() {
        clearDelay = 8;
        levelRepeat = 0; dropCount = 0; matchPending = 0;
        clearList = new byte[40];
        groupCells = new byte[colorCount - 1][15];
        groupSize = new int[colorCount - 1];
        for (int i = grid.length - 7; i >= 0; --i) {
            if (grid[i][0] != 0) {
                grid[i + 6][0] = grid[i][0];
                grid[i + 6][1] = grid[i][1];
                grid[i + 6][2] = grid[i][2] - cellH;
            }
        }
        fallers = new int[6][4];
        for (int col = 0; col < cols; ++col) {
            fallers[col][0] = (byte) (Math.abs(rng.nextInt()) % 4 + 1);
            fallers[col][1] = gridLeft + cellW * col;
            fallers[col][2] = baseY - cellH;
            fallers[col][3] = 1;
            grid[col][1] = gridLeft + cellW * col;
            grid[col][2] = baseY - cellH;
            grid[col][0] = fallers[col][0];
            grid[col][3] = 0;
        }
    }

    /**
     * Recursively marks the connected group of `color` containing (col,row), recording cells in
     * groupCells[color-1]. Each group can hold up to 15 cells; a cell past that overruns the array
     * and is left unmarked by the swallowed exception, so later scans see it again.
     */
    private void floodFill(int color, int col, int row) {
        // Cell index is row * 6 + col, and a cell with flag [3] set is skipped, which stops the
        // search revisiting cells.
        int idx = row * cols + col;
        if (idx < 0 || idx >= grid.length) {
            return;
        }
        if (grid[idx][0] == 0 || grid[idx][3] != 0) {
            return;
        }
        if (grid[idx][0] == color) {
            try {
                groupCells[color - 1][groupSize[color - 1]] = (byte) (row * cols + col);
                grid[idx][3] = 1;
                groupSize[color - 1]++;

                if (row < rows - 1 && grid[idx + cols][0] != 0) {
                    floodFill(color, col, row + 1);
                }
                if (row > 0 && grid[idx - cols][0] != 0) {
                    floodFill(color, col, row - 1);
                }
                if (col > 0 && grid[idx - 1][0] != 0) {
                    floodFill(color, col - 1, row);
                }
                if (col < cols - 1 && grid[idx + 1][0] != 0) {
                    floodFill(color, col + 1, row);
                }
            } catch (Exception ex) {
            }
            return;
        }
    }

    /**
     * For each column's landed block, gathers its color group starting from the cell it landed in.
     * Groups of three or more are removed with effects, a hit and progress of 30, plus 10 when the
     * streak is above 1; smaller groups just have their visited flags cleared.
     */
    private void resolveGroups() {
        for (int i = 0; i < cols; ++i) {
            if (fallers[i] == null) {
                continue;
            }

            int color = fallers[i][0] - 1;

            // Row from the faller's y: (300 - y) / 23 - 1; a block at y 254 gives 46 / 23 - 1 = 1.
            floodFill(fallers[i][0], i, (baseY - fallers[i][2]) / cellH - 1);

            if (groupSize[color] > 2) {
                for (int x2 = 0; x2 < groupSize[color]; ++x2) {
                    spawnEffect(Resources.showSpritesB[0], 12 + effectFrames[color], grid[groupCells[color][x2]][1] + cellW / 2, grid[groupCells[color][x2]][2] + cellH / 2);
                    spawnEffect(Resources.showSpritesB[1], 100, grid[groupCells[color][x2]][1] + cellW / 2, grid[groupCells[color][x2]][2] + cellH / 2);
                    grid[groupCells[color][x2]][0] = 0;
                    grid[groupCells[color][x2]][3] = 0;
                }
                hitCount++;
                onHit();
                addProgress(scoreBonus[2] + (streak > 1 ? scoreBonus[3] : 0));
                groupSize[color] = 0;
                if (shakeTimer == 0) {
                    shakeTimer = 7;
                } else {
                    shakeTimer++;
                }
            } else {
                if (groupSize[color] >= 1) {
                    grid[groupCells[color][0]][3] = 0;
                    if (groupSize[color] == 2) {
                        grid[groupCells[color][1]][3] = 0;
                    }
                }
            }
            groupSize[color] = 0;
        }
    }

    /**
     * Per-frame order: freezes, level check, streak payout, gravity, match checks when nothing
     * moved, then either the refill countdown or moving the fallers.
     */
    private void updateFalling() {
        if (this.shakeTimer > 0) {
            --this.shakeTimer;
            return;
        }
        if (this.pauseTicks > 0) {
            --this.pauseTicks;
            return;
        }
        // Reaching the level goal clears the grid, raises fall speed to 2 + level / 3 and freezes
        // for 20 frames; level 5 is the last level and its goal just caps progress.
        if (this.progress >= stepSpeeds[this.level]) {
            if (this.level == 5) {
                this.progress = stepSpeeds[this.level];
            } else {
                this.progress = 0;
                ++this.level;
                this.fallSpeed = (byte) (2 + this.level / 3);
                this.pauseTicks = 20;
                for (int j = 0; j < this.grid.length; ++j) {
                    this.grid[j][0] = 0;
                    this.grid[j][3] = 0;
                }
            }
        }
        if (this.streak > 0) {
            // Payout for groups cleared since the last update: (30 + 20) * streak - 20, so one
            // group gives 30 and two give 80; the streak is then reset.
            this.addScore((scoreBonus[0] + scoreBonus[1]) * this.streak - scoreBonus[1]);
            this.streak = 0;
        }

        int i = 0;
        int j = 0;
        // Scans from the bottom row up, so a block drops one row per frame into an empty cell
        // below. Moved blocks get flag 2, and once they stop they are queued for a match check.
        for (i = 0; i < this.grid.length; ++i) {
            if (this.grid[i][0] == 0) {
                continue;
            }
            if (i < cols) {
                if (this.grid[i][3] != 2) {
                    continue;
                }
                this.clearList[this.matchPending] = (byte) i;
                ++this.matchPending;
                this.grid[i][3] = 0;
            } else {
                // Any block at index 66 or above (row 11 or higher) ends the game.
                if (i > (rows - 1) * cols - 1) {
                    this.gameOver = true;
                    this.tickCount = 0;
                    continue;
                }
                if (this.grid[i - cols][0] == 0) {
                    this.grid[i - cols][0] = this.grid[i][0];
                    this.grid[i - cols][1] = this.grid[i][1];
                    this.grid[i - cols][2] = this.grid[i][2] + cellH;
                    this.grid[i - cols][3] = 2;
                    this.grid[i][0] = 0;
                    this.grid[i][3] = 0;
                    this.shifted = true;
                } else {
                    if (this.grid[i][3] != 2) {
                        continue;
                    }
                    this.clearList[this.matchPending] = (byte) i;
                    ++this.matchPending;
                    this.grid[i][3] = 0;
                }
            }
        }
        // Matches run only on frames where nothing fell, so groups are judged on settled blocks. A
        // clear sets shifted so the blocks above can fall first on the next frame.
        if (!this.shifted) {
            if (this.matchPending != 0) {
                this.groupSize = new int[colorCount - 1];
            }

            for (i = 0; i < this.matchPending; ++i) {
                if (this.grid[this.clearList[i]][0] == 0) {
                    continue;
                }

                floodFill(this.grid[this.clearList[i]][0], this.clearList[i] % cols, this.clearList[i] / cols);
                int color = this.grid[this.clearList[i]][0] - 1;
                if (this.groupSize[color] > 2) {
                    this.hitCount++;
                    onHit();
                    addProgress(scoreBonus[2] + (streak > 1 ? scoreBonus[3] : 0));
                    try {
                        for (j = 0; j < this.groupSize[color]; ++j) {
                            spawnEffect(Resources.showSpritesB[0], 12 + effectFrames[color], this.grid[this.groupCells[color][j]][1] + cellW / 2, this.grid[this.groupCells[color][j]][2] + cellH / 2);
                            spawnEffect(Resources.showSpritesB[1], 100, this.grid[this.groupCells[color][j]][1] + cellW / 2, this.grid[this.groupCells[color][j]][2] + cellH / 2);
                            this.grid[this.groupCells[color][j]][0] = 0;
                            this.grid[this.groupCells[color][j]][3] = 0;
                        }
                    } catch (Exception ex) {
                        System.out.println("effect id : " + color);
                        ex.printStackTrace();
                    }
                    this.groupSize[color] = 0;
                    this.shifted = true;
                    if (this.shakeTimer == 0) {
                        this.shakeTimer = 7;
                    } else {
                        ++this.shakeTimer;
                    }
                } else {
                    if (this.groupSize[color] >= 1) {
                        this.grid[this.groupCells[color][0]][3] = 0;
                        if (this.groupSize[color] == 2) {
                            this.grid[this.groupCells[color][1]][3] = 0;
                        }
                    }
                }
                this.groupSize[color] = 0;
            }

            this.matchPending = 0;
            // When nothing moves and all six fallers have landed, the next row comes: a plain row
            // three times, then refillRow, because spawnRow raises levelRepeat before each row.
            if (!this.shifted && this.dropCount == cols) {
                if (this.levelRepeat < 4) {
                    this.spawnRow();
                } else {
                    this.refillRow();
                }
            }
        }
        if (this.clearDelay > 0) {
            --this.clearDelay;
            if (this.clearDelay == 0) {
                resolveGroups();
                this.dropCount = 6;
            }
        } else {
            // Moves each still-falling faller down by fallSpeed. It lands when the cell at its
            // computed row is occupied or it has passed row 0 (row -1), and it is then snapped
            // into the cell above at y 300 - (row + 2) * 23.
            for (i = 0; i < cols; ++i) {
                if (this.fallers[i] == null || this.fallers[i][3] != 0) {
                    continue;
                }
                this.fallers[i][2] += this.fallSpeed;
                int row = (baseY - this.fallers[i][2]) / cellH - 1;

                if (row >= rows || (row != -1 && this.grid[row * cols + i][0] == 0)) {
                    continue;
                }
                if (this.fallers[i][0] == 0) {
                    this.fallers[i] = null;
                } else {
                    this.grid[(row + 1) * cols + i][0] = this.fallers[i][0];
                    this.grid[(row + 1) * cols + i][1] = gridLeft + cellW * i;
                    this.grid[(row + 1) * cols + i][2] = baseY - (row + 2) * cellH;
                    this.fallers[i][2] = this.grid[(row + 1) * cols + i][2];
                    this.fallers[i][3] = 1;
                    this.grid[(row + 1) * cols + i][3] = 0;
                }
                ++this.dropCount;
            }

            // After all six have landed, their groups are resolved once.
            if (this.dropCount == cols) {
                this.resolveGroups();
            }
        }
        this.shifted = false;
    }

    /**
     * Blocks are picked from the card sheet by color column. The level-up sign rises 5 px per
     * frame as pauseTicks counts down.
     */
    private void paintFalling(Graphics g) {
        g.drawImage(this.bgImages[0], 0, 0, 0);
        paintHud(g);
        g.setClip(0, 0, 140, KeyMapper.SCREEN_HEIGHT);
        if (this.pauseTicks > 0) {
            g.setClip(0, 100, 200, 120);
            g.drawImage(this.sprites[4], 40, 220 - (20 - this.pauseTicks) * 5, 20);
        }
        clearFlag = false;
        for (int col = 0; col < cols; ++col) {
            for (int row = 0; row < rows; ++row) {
                int idx = col + row * cols;
                if (this.grid[idx][0] != 0) {
                    g.setClip(this.grid[idx][1], this.grid[idx][2], cellW, cellH);
                    g.drawImage(this.cardImages[0], this.grid[idx][1] - this.grid[idx][0] * cellW, this.grid[idx][2], 20);
                    if (row == rows - 1) {
                        System.out.println("music order game over ======");
                        break;
                    }
                }
            }
        }
        for (int col = 0; col < cols; ++col) {
            if (this.fallers[col] != null && this.fallers[col][3] == 0) {
                g.setClip(this.fallers[col][1], this.fallers[col][2], cellW, cellH);
                g.drawImage(this.cardImages[0], this.fallers[col][1] - this.fallers[col][0] * cellW, this.fallers[col][2], 20);
            }
        }
    }

    /**
     * Rotates the colors of still-falling fallers one place left, so the first color moves to the
     * last: A, B, C in columns 0, 2, 4 become B, C, A. Landed and empty columns are skipped.
     */
    private void shiftLanes() {
        int firstColor = 0;
        int lastOccupiedCol = 0;
        boolean found = false;
        for (int i = 0; i < cols; i++) {
            if (fallers[i] != null && fallers[i][3] == 0) {
                if (!found) {
                    firstColor = fallers[i][0];
                    found = true;
                } else {
                    fallers[lastOccupiedCol][0] = fallers[i][0];
                    fallers[i][0] = firstColor;
                }
                lastOccupiedCol = i;
            }
        }
    }

    /**
     * Same rotation scanning from column 5 down, which moves colors one place right: A, B, C
     * become C, A, B.
     */
    private void shiftLanesUp() {
        int firstColor = 0;
        int lastOccupiedCol = 0;
        boolean found = false;
        for (int i = 5; i >= 0; --i) {
            if (fallers[i] != null && fallers[i][3] == 0) {
                if (!found) {
                    firstColor = fallers[i][0];
                    found = true;
                } else {
                    fallers[lastOccupiedCol][0] = fallers[i][0];
                    fallers[i][0] = firstColor;
                }
                lastOccupiedCol = i;
            }
        }
    }

    /**
     * Left and right rotate the falling colors; down drops them at 8 px per frame until release.
     */
    private void onSideKey(int key) {
        switch (key) {
            case 4:
            case 14:
                this.shiftLanes();
                break;
            case 6:
            case 16:
                this.shiftLanesUp();
                break;
            case 8:
            case 18:
                this.fallSpeed = 8;
                break;
        }
    }

    /**
     * Any real release restores the level's normal fall speed.
     */
    private void onSideRelease(int key) {
        if (key == -100) {
            return;
        }
        this.fallSpeed = (byte) (2 + this.level / 3);
    }

    // =================================================================
    // Mode 32: scrolling note columns with a sweeping cursor
    // =================================================================
    private void initTimed() {
        // One column of 16 steps takes period = tempo * 16 ms to sweep, 4000 ms at 250; the grid
        // scrolls one 60 px column in that time.
        cellW = 24;
        cellH = 24;
        baseY = 56;
        animProgress = baseY;
        animState = 18;
        phase = 0;
        animStartVal = 0;
        holding = false;
        holdIndex = 0;
        period = GameScene.tempoTable[this.game.songBase] * 16;
        startTime = System.currentTimeMillis();
    }

    /**
     * Worked at 250 ms and 5000 ms: currentIndex 20, scrolled 5000 * 60 / 4000 = 75 px, column 1,
     * first column x 18 - 15 = 3, and cursor y 56 - 7 + 1000 * 224 / 4000 = 105. The cursor covers
     * 224 px (16 rows of 14 px) per column.
     */
    private void updateTimed() {
        long time = System.currentTimeMillis() - startTime;
        currentIndex = (int) (time / GameScene.tempoTable[this.game.songBase]);
        animTargetVal = animStartVal;
        animStartVal = (int) (time * gridStep / period);
        animTargetVal = animStartVal - animTargetVal;
        focusLane = Math.abs(animStartVal / gridStep);
        phase = (byte) (focusLane % 5);
        animState = 18 - animStartVal % gridStep;
        animProgress = baseY - 7 + (int) (time % period * 224L / period);
        // A note left untouched once its step has passed becomes a miss; when the new step begins
        // a column, the effect is placed one column back.
        if (currentIndex > 0 && currentIndex < notes.length &&
                notes[currentIndex - 1][1] != 0 && notes[currentIndex - 1][3] == 0) {
            ++this.failCount;
            this.streak = 0;
            notes[currentIndex - 1][3] = 1;
            this.spawnEffect(Resources.concertSprites[0], 89, animState + (currentIndex % columnsPerScreen == 0 ? (byte) 0 : gridStep) + 23, (currentIndex - 1) % columnsPerScreen * 14 + 7 + baseY);
        }
        // Holding earns 10 points per frame and completes when the step count since the hold began
        // reaches the note's length.
        if (holding) {
            addScore(pointValues[0] >> 1);
            if (currentIndex - holdIndex >= notes[holdIndex][2]) {
                hitCount++;
                onHit();
                holding = false;
                notes[holdIndex][3] = 1;
                holdIndex = 0;
            }
        }
        if (currentIndex > notes.length + 16) {
            endRound();
        }
    }

    /**
     * The background is 5 columns by 4 tiles of 56 px whose frames cycle with phase; from a streak
     * of 10 the tiles blink every four ticks.
     */
    private void paintTimed(Graphics g) {
        g.drawImage(this.bgImages[0], 0, 0, 20);
        paintHud(g);
        int k = 0;
        for (int n = 0; n < 20; ++n) {
            k = (phase + n / 4) % 5;
            g.setClip(animState + (n / 4) * gridStep, this.baseY + (n % 4) * 56, 44, 56);
            if (this.streak < 10) {
                g.drawImage(this.sprites[4], animState + (n / 4) * gridStep, this.baseY + (n % 4) * 56 - k * 56, 20);
            } else {
                if (this.tickCount / 4 % 4 == 0) {
                    g.drawImage(this.sprites[4], animState + (n / 4) * gridStep, this.baseY + (n % 4) * 56 - k * 56, 20);
                } else {
                    g.drawImage(this.sprites[8], animState + (n / 4) * gridStep, this.baseY + (n % 4) * 56 - k * 56, 20);
                }
            }
        }

        g.setClip(animState + gridStep - 7, baseY + currentIndex % 16 / 4 * 56 - 3, 60, 62);
        g.drawImage(sprites[5], animState + gridStep - 7, baseY + currentIndex % columnsPerScreen / 4 * 56 - 3, 20);

        // Draws notes from one column before the current one to four after it. A note in column c
        // is drawn at x animState + (c + 1 - focusLane) * 60 + 10, so the current column is the
        // second from the left, under the cursor.
        int first = focusLane * columnsPerScreen;
        for (int i = first - columnsPerScreen; i < first + 4 * columnsPerScreen; ++i) {
            if (i < 0) {
                continue;
            }
            if (i >= notes.length) {
                break;
            }
            if (notes[i][1] != 0 && notes[i][3] != 1) {
                if (notes[i][1] >= 5) {
                    int d = (i == holdIndex) ? (1 + (currentIndex - holdIndex)) : 1;
                    for (; d < notes[i][2]; ++d) {
                        g.setClip(animState + ((i + d) / columnsPerScreen + 1 - focusLane) * gridStep + 17, baseY + (i + d) % columnsPerScreen * 14,
                                10, 14);
                        if (d < notes[i][2] - 1) {
                            g.drawImage(sprites[6],
                                    animState + ((i + d) / columnsPerScreen + 1 - focusLane) * gridStep + 17 - notes[i][0] * 10,
                                    baseY + (i + d) % columnsPerScreen * 14, 20);
                        } else {
                            g.drawImage(sprites[6],
                                    animState + ((i + d) / columnsPerScreen + 1 - focusLane) * gridStep + 17 - notes[i][0] * 10,
                                    baseY + ((i + d) % columnsPerScreen - 1) * 14, 20);
                        }
                    }
                }
                if (notes[i][3] != 2) {
                    g.setClip(animState - focusLane * 60 + (i / columnsPerScreen + 1) * gridStep + 10,
                            baseY + i % columnsPerScreen * 14 - 5, cellW, cellH);
                    g.drawImage(cardImages[0],
                            animState + (i / columnsPerScreen + 1 - focusLane) * gridStep + 10 - notes[i][0] * 24,
                            baseY + i % columnsPerScreen * 14 - 5 - frameCount % 6 / 4 * 24 -
                                    notes[i][3] * 24, 20);
                    if (notes[i][4] > 0) {
                        notes[i][4]--;
                        if (notes[i][4] == 0) {
                            notes[i][3] = 1;
                        }
                    }
                }
            }
        }
        g.setClip(animState + gridStep - 11, animProgress, 65, 16);
        g.drawImage(sprites[3], animState + gridStep - 11, animProgress - (2 - frameCount / 2 % 3) * 16, 20);
        if (holding) {
            g.setClip(animState + gridStep + 12, animProgress - 20, 20, 20);
            g.drawImage(sprites[7], animState + gridStep + 12 - frameCount % 3 * 20, animProgress - 20, 20);
            g.setClip(animState + gridStep + 10, animProgress - 5, cellW, cellH);
            g.drawImage(cardImages[0], animState + gridStep + 10 - notes[holdIndex][0] * 24,
                    animProgress - 5 - 4 * cellH, 20);
        }
        drawBanner(g);
    }

    /**
     * The cursor offset c = animProgress - baseY is judged against the note's row r = (step % 16)
     * * 14: perfect when r - 5 < c < r + 4, good when r - 8 < c < r + 7. Pressing with no pending
     * note costs 10 points and the streak. Hold notes only start holding here; they score on
     * release.
     */
    private boolean tryTap() {
        if (currentIndex <= 0 || currentIndex >= notes.length || notes[currentIndex][1] == 0 || notes[currentIndex][3] != 0) {
            this.streak = 0;
            addScore(-(pointValues[0] >> 1));

        } else {
            if (animProgress + 8 - baseY > currentIndex % columnsPerScreen * 14 + 3 &&
                    animProgress + 7 - baseY < currentIndex % columnsPerScreen * 14 + 11) {
                if (notes[currentIndex][1] < 5) {
                    hitCount++;
                    onHit();
                    addScore(pointValues[1]);
                    notes[currentIndex][3] = 4;
                    notes[currentIndex][4] = 12;
                    this.spawnEffect(Resources.concertSprites[0], 87, animState + gridStep + 22, currentIndex % columnsPerScreen * 14 + 5 +
                            baseY);
                } else {
                    holding = true;
                    holdIndex = currentIndex;
                    notes[currentIndex][3] = 2;
                }
            } else if (animProgress + 8 - baseY > currentIndex % columnsPerScreen * 14 &&
                    animProgress + 7 - baseY < currentIndex % columnsPerScreen * 14 + 14) {
                if (notes[currentIndex][1] < 5) {
                    goodCount++;
                    onHit();
                    addScore(pointValues[0]);
                    notes[currentIndex][3] = 3;
                    notes[currentIndex][4] = 12;
                    this.spawnEffect(Resources.concertSprites[0], 88, animState + gridStep + 22, currentIndex % columnsPerScreen * 14 + 5 +
                            baseY);
                } else {
                    holding = true;
                    holdIndex = currentIndex;
                    notes[currentIndex][3] = 2;
                    lastValue = notes[currentIndex][0];
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Keys 5 and 15 tap; the result of tryTap is not used.
     */
    private void onTapKey(int key) {
        switch (key) {
            case 5:
            case 15:
                tryTap();
                break;
        }
    }

    /**
     * Releasing ends the hold: fewer than length - 1 steps held is a miss, otherwise a hit worth
     * 100.
     */
    private void onTapRelease(int key) {
        if (key == -100) {
            return;
        }
        if (holding) {
            holding = false;
            notes[holdIndex][3] = 1;
            if (currentIndex - holdIndex < notes[holdIndex][2] - 1) {
                streak = 0;
                failCount++;
            } else {
                hitCount++;
                onHit();
                addScore(pointValues[2]);
            }
            holdIndex = 0;
        }
    }

    // =================================================================
    // Mode 33: steer a cursor and catch items of the current color
    // =================================================================
    private void initWalker() {
        // The player starts within 39 px of the center with 15 s on the color timer and 5 misses
        // allowed; placeCursor starts the cursor effect that updateWalker then moves.
        cellW = 40;
        cellH = 40;
        moveDir = 0;
        dx = 0;
        bobOffset = 0;
        baseY = 78;
        items = new int[15][5];
        playerState = new int[4];
        playerState[2] = centerX + rng.nextInt() % 40;
        playerState[3] = centerY + rng.nextInt() % 40;
        startTime = System.currentTimeMillis();
        lastTick = System.currentTimeMillis();
        elapsedSec = 0;
        timeLeft = 15;
        missesLeft = 5;
        placeCursor();
    }

    /**
     * Sprite set = 1 + multiplier level * 4 + color, and the action id comes from the movement
     * direction. updateWalker moves playScrollers[focusLane], so this relies on spawnEffect
     * recording the new slot there.
     */
    private void placeCursor() {
        spawnEffect(Resources.itemSprites[1 + playerState[0] * 4 + playerState[1]], shotOrder[moveDir], playerState[2], playerState[3]);
    }

    /**
     * Spawns at most one item, with probability chance percent. Half of the items take the
     * player's color. Sides 0-3 enter from the top, left, bottom and right and move across at 2-5
     * px per frame.
     */
    private void spawnWithChance(int chance) {
        if (Math.abs(rng.nextInt() % 100) > chance) {
            return;
        }
        for (int i = 0; i < 15; ++i) {
            if (items[i][0] != 0) {
                continue;
            }
            int roll = Math.abs(rng.nextInt()) % 100;
            items[i][0] = (roll < 50) ? (playerState[1] + 1) : (roll % 4 + 1);
            items[i][1] = Math.abs(rng.nextInt() % 4);
            switch (items[i][1]) {
                case 0:
                    items[i][2] = Math.abs(rng.nextInt() % 200);
                    items[i][3] = 30;
                    break;
                case 1:
                    items[i][2] = -40;
                    items[i][3] = Math.abs(rng.nextInt() % 150) + 70;
                    break;
                case 2:
                    items[i][2] = Math.abs(rng.nextInt() % 200);
                    items[i][3] = 280;
                    break;
                case 3:
                    items[i][2] = 245;
                    items[i][3] = Math.abs(rng.nextInt() % 150) + 70;
                    break;
            }
            items[i][4] = Math.abs(rng.nextInt() % 4) + 2;
            break;
        }
    }

    /**
     * Moves the item and frees it when it leaves the field. A catch is tested on the item's center
     * (+20) against the player within 14 + hitRadii[level]. The right color scores 5 before the
     * multiplier and ten catches raise the level; a wrong color drops the level to 0 and costs a
     * miss.
     */
    private void moveItem(int i) {
        switch (items[i][1]) {
            case 0:
                items[i][3] += items[i][4];
                if (items[i][3] > 280) {
                    items[i][0] = 0;
                }
                break;
            case 1:
                items[i][2] += items[i][4];
                if (items[i][2] > 245) {
                    items[i][0] = 0;
                }
                break;
            case 2:
                items[i][3] -= items[i][4];
                if (items[i][3] < 30) {
                    items[i][0] = 0;
                }
                break;
            case 3:
                items[i][2] -= items[i][4];
                if (items[i][2] < -40) {
                    items[i][0] = 0;
                }
                break;
        }
        if (isWithin(items[i][2] + 20, items[i][3] + 20,
                playerState[2], playerState[3], 14 + hitRadii[playerState[0]])) {
            if (items[i][0] == playerState[1] + 1) {
                spawnEffect(Resources.itemSprites[0], 88, items[i][2] + 20, items[i][3] + 20);
                addScore(5);
                hitCount++;
                onHit();
                if (hitCount >= maxCombo) {
                    if (playerState[0] < 3) {
                        playerState[0]++;
                    }
                    hitCount = 0;
                }
            } else {
                spawnEffect(Resources.itemSprites[0], 89, items[i][2] + 20, items[i][3] + 20);
                playerState[0] = 0;
                missesLeft--;
                placeCursor();
                streak--;
            }
            items[i][0] = 0;
        }
    }

    /**
     * Under 5 seconds left, the card toggles every two ticks.
     */
    private boolean isBlinkOn() {
        if (timeLeft < 5) {
            if (tickCount / 2 % 2 == 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Beats are 200 ms apart here whatever the tempo. Spawn chance is 10 + seconds / 5 percent,
     * capped at 80, so 30 percent at 100 s; no items appear in the first 6 s.
     */
    private void updateWalker() {
        int beatIdx = (int) (System.currentTimeMillis() - startTime) / 200;
        elapsedSec = (int) (System.currentTimeMillis() - startTime) / 1000;
        int spawnChance = 10 + elapsedSec / 5;
        if (spawnChance > 80) {
            spawnChance = 80;
        }
        if (elapsedSec > 6) {
            if (beatIndex != beatIdx) {
                beatIndex = beatIdx;
                spawnWithChance(spawnChance);
            }
        } else if (beatIndex != beatIdx) {
            beatIndex = beatIdx;
        }
        if (missesLeft <= 0) {
            gameOver = true;
            tickCount = 0;
        }
        // Once a second the color timer counts down; after it reaches 0 the color advances and the
        // timer restarts at 15.
        if (System.currentTimeMillis() - lastTick >= 1000L) {
            lastTick = System.currentTimeMillis();
            if (timeLeft > 0) {
                timeLeft--;
            } else {
                timeLeft = 15;
                playerState[1] = (playerState[1] + 1) % 4;
                placeCursor();
            }
        }
        // moveDir follows keypad positions around 5: 1 up-left, 2 up, 3 up-right, 4 left, 6 right,
        // 7 down-left, 8 down, 9 down-right; diagonals move 4 px per axis and straight moves 5 px.
        switch (moveDir) {
            case 0:
                dx = 0;
                bobOffset = 0;
                break;
            case 1:
                dx = -4;
                bobOffset = -4;
                break;
            case 2:
                dx = 0;
                bobOffset = -5;
                break;
            case 3:
                dx = 4;
                bobOffset = -4;
                break;
            case 4:
                dx = -5;
                bobOffset = 0;
                break;
            case 6:
                dx = 5;
                bobOffset = 0;
                break;
            case 7:
                dx = -4;
                bobOffset = 4;
                break;
            case 8:
                dx = 0;
                bobOffset = 5;
                break;
            case 9:
                dx = 4;
                bobOffset = 4;
                break;
        }
        playerState[2] += dx;
        playerState[3] += bobOffset;
        if (flashTimer > 0) {
            flashTimer--;
            if (flashTimer == 10) {
                flashTimer = 0;
            }
        }
        if (playerState[2] < 16) {
            playerState[2] = 16;
        } else if (playerState[2] > 224) {
            playerState[2] = 224;
        }
        // Hitting the top or bottom pushes the player 6 px back inside and starts the matching
        // line flash only if none is running.
        if (playerState[3] < baseY + 12) {
            playerState[3] = baseY + 18;
            if (flashTimer == 0) {
                flashTimer = 6;
            }
        } else if (playerState[3] > baseY + 188) {
            playerState[3] = baseY + 182;
            if (flashTimer == 0) {
                flashTimer = 16;
            }
        }
        this.game.playScrollers[focusLane].setOffset(playerState[2], playerState[3]);
        for (int n = 0; n < items.length; ++n) {
            if (items[n][0] == 0) {
                continue;
            }
            moveItem(n);
        }
    }

    /**
     * Each item is drawn as a colored backing from sprites[5] and an 8-frame animation from its
     * color's sprite.
     */
    private void paintWalker(Graphics g) {
        g.drawImage(this.bgImages[0], 0, 0, 0);
        for (int n = 0; n < items.length; ++n) {
            if (items[n][0] == 0) {
                continue;
            }
            g.setClip(items[n][2] - 4, items[n][3] - 4, 48, 48);
            g.drawImage(this.sprites[5], items[n][2] - 4 - (items[n][0] - 1) * 48, items[n][3] - 4, 20);
            g.setClip(items[n][2], items[n][3], 40, 40);
            g.drawImage(this.sprites[6 + items[n][0]], items[n][2] - frameCount % 8 * 40, items[n][3], 20);
        }
        paintHud(g);
    }

    /**
     * Pressing a direction combines it with a held perpendicular one into a diagonal; the cursor
     * effect is restarted to face the new way.
     */
    private void onDirKey(int key) {
        switch (key) {
            case 2:
            case 12:
                if (moveDir == 4) {
                    moveDir = 1;
                } else if (moveDir == 6) {
                    moveDir = 3;
                } else {
                    moveDir = 2;
                }
                break;
            case 8:
            case 18:
                if (moveDir == 4) {
                    moveDir = 7;
                } else if (moveDir == 6) {
                    moveDir = 9;
                } else {
                    moveDir = 8;
                }
                break;
            case 4:
            case 14:
                if (moveDir == 2) {
                    moveDir = 1;
                } else if (moveDir == 8) {
                    moveDir = 7;
                } else {
                    moveDir = 4;
                }
                break;
            case 6:
            case 16:
                if (moveDir == 2) {
                    moveDir = 3;
                } else if (moveDir == 8) {
                    moveDir = 9;
                } else {
                    moveDir = 6;
                }
                break;
        }
        placeCursor();
    }

    /**
     * Releasing a direction removes it: a diagonal falls back to the remaining straight direction
     * and a lone direction stops.
     */
    private void onDirRelease(int key) {
        switch (key) {
            case 2:
            case 12:
                if (moveDir == 2) {
                    moveDir = 0;
                } else if (moveDir == 1) {
                    moveDir = 4;
                } else if (moveDir == 3) {
                    moveDir = 6;
                }
                break;
            case 8:
            case 18:
                if (moveDir == 8) {
                    moveDir = 0;
                } else if (moveDir == 7) {
                    moveDir = 4;
                } else if (moveDir == 9) {
                    moveDir = 6;
                }
                break;
            case 4:
            case 14:
                if (moveDir == 4) {
                    moveDir = 0;
                } else if (moveDir == 1) {
                    moveDir = 2;
                } else if (moveDir == 7) {
                    moveDir = 8;
                }
                break;
            case 6:
            case 16:
                if (moveDir == 6) {
                    moveDir = 0;
                } else if (moveDir == 3) {
                    moveDir = 2;
                } else if (moveDir == 9) {
                    moveDir = 8;
                }
                break;
        }
        placeCursor();
    }

    // =================================================================
    // Mode 34: dodge the extending bars, collect pickups
    // =================================================================
    private void initFlight() {
        // The bars start idle, the player starts at (122, 178) with 5 lives, and the survival
        // clock starts at 200. level is incremented each time this mode starts.
        startTime = System.currentTimeMillis();
        fallState = new int[4][][];
        for (int i = 0; i < 4; ++i) {
            if (i < 2) {
                fallState[i] = new int[laneCount][2];
            } else {
                fallState[i] = new int[maxRowCount][2];
            }
        }
        fallingObjects = new int[10][4];
        fallingObjects[0][1] = 122;
        fallingObjects[0][2] = 178;
        dropTimer = 200;
        dropInterval = 200;
        lives = 5;
        coinCount = 0;
        moveDx = 0;
        moveDy = 0;
        invulnTicks = 0;
        level++;
    }

    /**
     * Up to five random tries to start a bar. Type 0 or 1 picks a lane whose top and bottom bars
     * are both idle. Type 2 picks a row with an idle left bar and starts the left and right bars
     * of that row together.
     */
    void spawnColumnBlock(int a) {
        int type = Math.abs(rng.nextInt()) % 3;
        for (int j = 0; j < 5; ++j) {
            if (type < 2) {
                int i = Math.abs(rng.nextInt()) % laneCount;
                if (fallState[type][i][0] == 0 && fallState[Math.abs(type - 1)][i][0] == 0) {
                    fallState[type][i][0] = 1;
                    fallState[type][i][1] = 0;
                    return;
                }
            } else {
                int i = Math.abs(rng.nextInt()) % maxRowCount;
                if (fallState[type][i][0] == 0) {
                    fallState[type][i][0] = 1;
                    fallState[type][i][1] = 0;
                    fallState[type + 1][i][0] = 1;
                    fallState[type + 1][i][1] = 0;
                    return;
                }
            }
        }
    }

    /**
     * Fills the first free pickup slot at a random spot inside the field, alive for 100 frames;
     * slot 0 is the player and is never used.
     */
    void spawnObstacle(int a) {
        for (int i = 1; i < fallingObjects.length; ++i) {
            if (fallingObjects[i][0] != 0) {
                continue;
            }
            fallingObjects[i][0] = a;
            fallingObjects[i][1] = leftEdgeX + Math.abs(rng.nextInt() % (rightLimit - shapeWidths[a]));
            fallingObjects[i][2] = topEdgeY + Math.abs(rng.nextInt() % (bottomLimit - shapeHeights[a]));
            fallingObjects[i][3] = 100;
            break;
        }
    }

    /**
     * True while shield points remain.
     */
    public boolean isShielded() {
        if (shieldTimer > 0) {
            return true;
        }
        return false;
    }

    /**
     * Player center, from its 18 px box.
     */
    public int getPlayerCenterX() {
        return fallingObjects[0][1] + 9;
    }

    public int getPlayerCenterY() {
        return fallingObjects[0][2] + 9;
    }

    /**
     * Each frame the clock drops 10; every expiry adds 10 points and shortens the interval (above
     * 80 by interval / 18 + 1, so 200 becomes 188), so points come faster over time.
     */
    private void updateFlight() {
        elapsedSec = (int) (System.currentTimeMillis() - startTime) / 1000;
        dropTimer -= 10;
        if (dropTimer < 0) {
            if (dropInterval > 80) {
                dropInterval = dropInterval - dropInterval / 18 - 1;
            } else {
                dropInterval--;
            }
            dropTimer = dropInterval;
            score += 10;
        }
        // After 6 s a bar starts every max(10, 25 - seconds / 7) global frames, every 15 frames at
        // 70 s. Each bar started also counts as a hit, raising the streak.
        if (elapsedSec >= 6) {
            int diff = 25 - elapsedSec / 7 > 10 ? 25 - elapsedSec / 7 : 10;
            if (GameCanvas.frameCounter % diff == 0) {
                onHit();
                spawnColumnBlock(level);
            }
        }
        if (invulnTicks > 0) {
            invulnTicks--;
        }
        // The position before moving is kept so moveCursor can tell if the player walked into a
        // bar or the bar grew into the player.
        int oldX = fallingObjects[0][1];
        int oldY = fallingObjects[0][2];
        if (moveDx != 0) {
            fallingObjects[0][1] += moveDx * 5;
        }
        if (moveDy != 0) {
            fallingObjects[0][2] += moveDy * 5;
        }
        if (fallingObjects[0][1] < leftEdgeX) {
            fallingObjects[0][1] = leftEdgeX;
        } else if (fallingObjects[0][1] > 205) {
            fallingObjects[0][1] = 205;
        }
        if (fallingObjects[0][2] < topEdgeY) {
            fallingObjects[0][2] = topEdgeY;
        } else if (fallingObjects[0][2] > 259) {
            fallingObjects[0][2] = 259;
        }
        if (GameCanvas.frameCounter % 20 == 0 && Math.abs(rng.nextInt() % 100) < 50) {
            if (Math.abs(rng.nextInt() % 100) < 50) {
                spawnObstacle(1);
            } else {
                spawnObstacle(2);
            }
        }
        // Every 6th coin becomes an extra life. A shield pickup always resets the shield to 100
        // but plays its effect only if no shield was up.
        for (int j = 1; j < fallingObjects.length; ++j) {
            if (fallingObjects[j][0] == 0) {
                continue;
            }
            if (TextDraw.intersects(new int[]{
                            fallingObjects[0][1],
                            fallingObjects[0][2],
                            cursorW,
                            cursorH
                    },
                    new int[]{
                            fallingObjects[j][1],
                            fallingObjects[j][2],
                            shapeWidths[fallingObjects[j][0]],
                            shapeHeights[fallingObjects[j][0]]
                    })) {
                switch (fallingObjects[j][0]) {
                    case 1:
                        coinCount++;
                        if (coinCount > 5) {
                            coinCount = 0;
                            lives++;
                        }
                        break;
                    case 2:
                        if (!isShielded()) {
                            spawnEffect(Resources.itemSpritesB[0], 93, fallingObjects[0][1] + 9 + 2,
                                    fallingObjects[0][2] + 9 + 4);
                        }
                        shieldTimer = 100;
                        break;
                }
                fallingObjects[j][0] = 0;
            }
            fallingObjects[j][3]--;
            if (fallingObjects[j][3] < 1) {
                fallingObjects[j][0] = 0;
            }
        }
        // Vertical bar cycle: 13 warning frames, then extending 100 px per frame until it passes
        // 194 (100, then 198), holding while it shrinks 1 px per frame to 194, and retracting 50
        // px per frame. rect stays at the -20 sentinel while the bar is idle or warning.
        for (int subLevel = 0; subLevel < laneCount; ++subLevel) {
            int[] rect = {-20, -20, 1, 1};
            if (fallState[0][subLevel][0] == 1) {
                fallState[0][subLevel][1]++;
                if (fallState[0][subLevel][1] > 12) {
                    fallState[0][subLevel][0] = 2;
                    fallState[0][subLevel][1] = 0;
                }
            } else if (fallState[0][subLevel][0] == 2) {
                fallState[0][subLevel][1] += 100;
                if (fallState[0][subLevel][1] > slideLimit) {
                    fallState[0][subLevel][1] = 198;
                    fallState[0][subLevel][0] = 3;
                    spawnEffect(Resources.itemSpritesB[1], 29, laneStartX + laneSpacing * subLevel + 16,
                            laneTopY + fallState[0][subLevel][1] + 14);
                }
                rect[0] = laneStartX + laneSpacing * subLevel;
                rect[1] = laneTopY;
                rect[2] = laneSpacing;
                rect[3] = fallState[0][subLevel][1] + 14;
            } else if (fallState[0][subLevel][0] == 3) {
                fallState[0][subLevel][1]--;
                if (fallState[0][subLevel][1] <= slideLimit) {
                    fallState[0][subLevel][0] = 4;
                }
                rect[0] = laneStartX + laneSpacing * subLevel;
                rect[1] = laneTopY;
                rect[2] = laneSpacing;
                rect[3] = fallState[0][subLevel][1] + 14;
            } else if (fallState[0][subLevel][0] == 4) {
                fallState[0][subLevel][1] -= 50;
                if (fallState[0][subLevel][1] < 1) {
                    fallState[0][subLevel][1] = 0;
                    fallState[0][subLevel][0] = 0;
                }
                rect[0] = laneStartX + laneSpacing * subLevel;
                rect[1] = laneTopY;
                rect[2] = laneSpacing;
                rect[3] = fallState[0][subLevel][1] + 14;
            }
            if (fallState[1][subLevel][0] == 1) {
                fallState[1][subLevel][1]++;
                if (fallState[1][subLevel][1] > 12) {
                    fallState[1][subLevel][0] = 2;
                    fallState[1][subLevel][1] = 0;
                }
            } else if (fallState[1][subLevel][0] == 2) {
                fallState[1][subLevel][1] += 100;
                if (fallState[1][subLevel][1] > slideLimit) {
                    fallState[1][subLevel][1] = 198;
                    fallState[1][subLevel][0] = 3;
                    spawnEffect(Resources.itemSpritesB[1], 28, laneStartX + laneSpacing * subLevel + 16,
                            laneBottomY - fallState[1][subLevel][1]);
                }
                rect[0] = laneStartX + laneSpacing * subLevel;
                rect[1] = laneBottomY - fallState[1][subLevel][1];
                rect[2] = laneSpacing;
                rect[3] = fallState[1][subLevel][1] + 14;
            } else if (fallState[1][subLevel][0] == 3) {
                fallState[1][subLevel][1]--;
                if (fallState[1][subLevel][1] <= slideLimit) {
                    fallState[1][subLevel][0] = 4;
                }
                rect[0] = laneStartX + laneSpacing * subLevel;
                rect[1] = laneBottomY - fallState[1][subLevel][1];
                rect[2] = laneSpacing;
                rect[3] = fallState[1][subLevel][1] + 14;
            } else if (fallState[1][subLevel][0] == 4) {
                fallState[1][subLevel][1] -= 50;
                if (fallState[1][subLevel][1] < 1) {
                    fallState[1][subLevel][1] = 0;
                    fallState[1][subLevel][0] = 0;
                }
                rect[0] = laneStartX + laneSpacing * subLevel;
                rect[1] = laneBottomY - fallState[1][subLevel][1];
                rect[2] = laneSpacing;
                rect[3] = fallState[1][subLevel][1] + 14;
            }

            moveCursor(rect, oldX, oldY);
        }
        // Side bars use the same cycle with a 99 px limit, extending to 103, and each row's left
        // and right bars are checked separately.
        for (int subLevel = 0; subLevel < maxRowCount; ++subLevel) {
            int[] rect = {-20, -20, 1, 1};
            if (fallState[2][subLevel][0] == 1) {
                fallState[2][subLevel][1]++;
                if (fallState[2][subLevel][1] > 12) {
                    fallState[2][subLevel][0] = 2;
                    fallState[2][subLevel][1] = 0;
                }
            } else if (fallState[2][subLevel][0] == 2) {
                fallState[2][subLevel][1] += 100;
                if (fallState[2][subLevel][1] > 99) {
                    fallState[2][subLevel][1] = 103;
                    fallState[2][subLevel][0] = 3;
                    spawnEffect(Resources.itemSpritesB[1], 30, 7 + fallState[2][subLevel][1] + 14,
                            topRowY + rowSpacing * subLevel + 16);
                    spawnEffect(Resources.itemSpritesB[1], 31, 7 + fallState[2][subLevel][1] + 14,
                            topRowY + rowSpacing * subLevel + 16);
                }
                rect[0] = 7;
                rect[1] = topRowY + rowSpacing * subLevel;
                rect[2] = fallState[2][subLevel][1] + 14;
                rect[3] = rowSpacing;
            } else if (fallState[2][subLevel][0] == 3) {
                fallState[2][subLevel][1]--;
                if (fallState[2][subLevel][1] <= 99) {
                    fallState[2][subLevel][0] = 4;
                }
                rect[0] = 7;
                rect[1] = topRowY + rowSpacing * subLevel;
                rect[2] = fallState[2][subLevel][1] + 14;
                rect[3] = rowSpacing;
            } else if (fallState[2][subLevel][0] == 4) {
                fallState[2][subLevel][1] -= 50;
                if (fallState[2][subLevel][1] < 1) {
                    fallState[2][subLevel][1] = 0;
                    fallState[2][subLevel][0] = 0;
                }
                rect[0] = 7;
                rect[1] = topRowY + rowSpacing * subLevel;
                rect[2] = fallState[2][subLevel][1] + 14;
                rect[3] = rowSpacing;
            }

            moveCursor(rect, oldX, oldY);

            if (fallState[3][subLevel][0] == 1) {
                fallState[3][subLevel][1]++;
                if (fallState[3][subLevel][1] > 12) {
                    fallState[3][subLevel][0] = 2;
                    fallState[3][subLevel][1] = 0;
                }
            } else if (fallState[3][subLevel][0] == 2) {
                fallState[3][subLevel][1] += 100;
                if (fallState[3][subLevel][1] > 99) {
                    fallState[3][subLevel][1] = 103;
                    fallState[3][subLevel][0] = 3;
                }
                rect[0] = rightEdgeX - fallState[3][subLevel][1];
                rect[1] = topRowY + rowSpacing * subLevel;
                rect[2] = fallState[3][subLevel][1] + 14;
                rect[3] = rowSpacing;
            } else if (fallState[3][subLevel][0] == 3) {
                fallState[3][subLevel][1]--;
                if (fallState[3][subLevel][1] <= 99) {
                    fallState[3][subLevel][0] = 4;
                }
                rect[0] = rightEdgeX - fallState[3][subLevel][1];
                rect[1] = topRowY + rowSpacing * subLevel;
                rect[2] = fallState[3][subLevel][1] + 14;
                rect[3] = rowSpacing;
            } else if (fallState[3][subLevel][0] == 4) {
                fallState[3][subLevel][1] -= 50;
                if (fallState[3][subLevel][1] < 1) {
                    fallState[3][subLevel][1] = 0;
                    fallState[3][subLevel][0] = 0;
                }
                rect[0] = rightEdgeX - fallState[3][subLevel][1];
                rect[1] = topRowY + rowSpacing * subLevel;
                rect[2] = fallState[3][subLevel][1] + 14;
                rect[3] = rowSpacing;
            }

            moveCursor(rect, oldX, oldY);
        }
    }

    // Pushes the player back out of a bar it moved into, or takes a life if the bar grew into it
    private void moveCursor(int[] rect, int x, int y) {
        // The first test uses the new position. If the old position was clear, the player stepped
        // back 1 px per axis toward it until clear and takes no damage. Otherwise the bar grew
        // into the player: the shield absorbs 12, or a life is lost with 10 invulnerable frames
        // and the clock reset to 200.
        int[] player = {fallingObjects[0][1],
                fallingObjects[0][2],
                cursorW,
                cursorH};
        if (rect[0] != -20 && invulnTicks < 1 && TextDraw.intersects(player, rect)) {
            player[0] = x;
            player[1] = y;
            if (!TextDraw.intersects(player, rect)) {
                int xx = fallingObjects[0][1] - x;
                int yy = fallingObjects[0][2] - y;
                do {
                    if (xx == 0 && yy == 0) {
                        return;
                    }
                    if (xx > 0) {
                        fallingObjects[0][1]--;
                        xx--;
                    } else if (xx < 0) {
                        fallingObjects[0][1]++;
                        xx++;
                    }
                    if (yy > 0) {
                        fallingObjects[0][2]--;
                        yy--;
                    } else if (yy < 0) {
                        fallingObjects[0][2]++;
                        yy++;
                    }
                    player[0] = fallingObjects[0][1];
                    player[1] = fallingObjects[0][2];
                } while (TextDraw.intersects(player, rect));
                return;
            }
            if (shieldTimer > 0) {
                shieldTimer -= 12;
                if (shieldTimer < 0) {
                    shieldTimer = 0;
                }
            } else {
                shieldTimer = 0;
                streak = 0;
                invulnTicks = 10;
                lives--;
                dropTimer = 200;
                dropInterval = 200;
                if (lives < 1) {
                    gameOver = true;
                    tickCount = 0;
                }
            }
        }
    }

    /**
     * Three-part vertical bar: a 7 px cap, 24 px middle tiles, and an end piece of at most 31 px
     * ending at y + height. Height 212 gives (212 - 14) / 24 = 8 middle tiles.
     */
    private void drawVBar(Graphics g, Image barSprite, int x, int y, int height) {
        g.setClip(x, y, 33, 7);
        g.drawImage(barSprite, x, y, 0);
        for (int i = 0; i < (height - 14) / 24; ++i) {
            g.setClip(x, y + 7 + i * 24, 33, 24);
            g.drawImage(barSprite, x, y + i * 24, 0);
        }
        g.setClip(x, y + height - (height < 31 ? height - 7 : 31), 33, (height < 31 ? height - 7 : 31));
        g.drawImage(barSprite, x, y + height - 38, 0);
    }

    /**
     * Horizontal version of drawVBar, built from the same three parts along x.
     */
    private void drawHBar(Graphics g, Image barSprite, int x, int y, int width) {
        g.setClip(x, y, 7, 33);
        g.drawImage(barSprite, x, y, 0);
        for (int i = 0; i < (width - 14) / 24; ++i) {
            g.setClip(x + 7 + i * 24, y, 24, 33);
            g.drawImage(barSprite, x + i * 24, y, 0);
        }
        g.setClip(x + width - (width < 31 ? width - 7 : 31), y, (width < 31 ? width - 7 : 31), 33);
        g.drawImage(barSprite, x + width - 38, y, 0);
    }

    /**
     * The player blinks every two frames while invulnerable. Warning bars draw 26 px long, and top
     * warning bars jitter by one pixel.
     */
    private void paintFlight(Graphics g) {
        g.drawImage(bgImages[0], 0, 0, 0);
        paintHud(g);
        if (invulnTicks <= 0 || GameCanvas.frameCounter % 4 / 2 == 0) {
            g.setClip(fallingObjects[0][1], fallingObjects[0][2], 23, 23);
            g.drawImage(cardImages[0], fallingObjects[0][1], fallingObjects[0][2], 0);
        }
        for (int j = 1; j < fallingObjects.length; ++j) {
            switch (fallingObjects[j][0]) {
                case 1:
                    g.setClip(fallingObjects[j][1], fallingObjects[j][2], 22, 22);
                    g.drawImage(itemImages[1], fallingObjects[j][1] - 66, fallingObjects[j][2], 0);
                    break;
                case 2:
                    g.setClip(fallingObjects[j][1], fallingObjects[j][2], 20, 20);
                    g.drawImage(itemImages[0], fallingObjects[j][1] - 60, fallingObjects[j][2], 0);
                    break;
            }
        }
        for (int subLevel = 0; subLevel < laneCount; ++subLevel) {
            switch (fallState[0][subLevel][0]) {
                case 0:
                    drawVBar(g, this.sprites[3 + subLevel % 2 * 2], laneStartX + subLevel * laneSpacing, laneTopY, 14);
                    break;
                case 1:
                    drawVBar(g, this.sprites[3 + subLevel % 2 * 2],
                            laneStartX + subLevel * laneSpacing - 1 + GameCanvas.frameCounter % 2 * 2 - 1, laneTopY, 26);
                    break;
                case 2:
                case 3:
                case 4:
                    drawVBar(g, this.sprites[3 + subLevel % 2 * 2], laneStartX + subLevel * laneSpacing, laneTopY, 14 + fallState[0][subLevel][1]);
                    break;
            }
            switch (fallState[1][subLevel][0]) {
                case 0:
                    drawVBar(g, this.sprites[3 + (subLevel + 1) % 2 * 2], laneStartX + subLevel * laneSpacing, laneBottomY, 14);
                    break;
                case 1:
                    drawVBar(g, this.sprites[3 + (subLevel + 1) % 2 * 2],
                            laneStartX + subLevel * laneSpacing - 1, 264, 26);
                    break;
                case 2:
                case 3:
                case 4:
                    drawVBar(g, this.sprites[3 + (subLevel + 1) % 2 * 2], laneStartX + subLevel * laneSpacing, laneBottomY - fallState[1][subLevel][1], 14 + fallState[1][subLevel][1]);
                    break;
            }
        }
        for (int subLevel = 0; subLevel < maxRowCount; ++subLevel) {
            switch (fallState[2][subLevel][0]) {
                case 0:
                    drawHBar(g, this.sprites[4 + subLevel % 2 * 2], 7, topRowY + rowSpacing * subLevel, 14);
                    break;
                case 1:
                    drawHBar(g, this.sprites[4 + subLevel % 2 * 2], 7, topRowY + rowSpacing * subLevel, 26);
                    break;
                case 2:
                case 3:
                case 4:
                    drawHBar(g, this.sprites[4 + subLevel % 2 * 2], 7, topRowY + rowSpacing * subLevel, 14 + fallState[2][subLevel][1]);
                    break;
            }
            switch (fallState[3][subLevel][0]) {
                case 0:
                    drawHBar(g, this.sprites[4 + subLevel % 2 * 2], rightEdgeX, topRowY + rowSpacing * subLevel, 14);
                    break;
                case 1:
                    drawHBar(g, this.sprites[4 + subLevel % 2 * 2], 207, topRowY + rowSpacing * subLevel, 26);
                    break;
                case 2:
                case 3:
                case 4:
                    drawHBar(g, this.sprites[4 + subLevel % 2 * 2], rightEdgeX - fallState[3][subLevel][1], topRowY + rowSpacing * subLevel, 14 + fallState[3][subLevel][1]);
                    break;
            }
        }
    }

    /**
     * Direction keys set the held movement axis; release clears only that axis.
     */
    private void onArrowDown(int key) {
        switch (key) {
            case 2:
            case 12:
                this.moveDy = -1;
                break;
            case 8:
            case 18:
                this.moveDy = 1;
                break;
            case 4:
            case 14:
                this.moveDx = -1;
                break;
            case 6:
            case 16:
                this.moveDx = 1;
                break;
        }
    }

    private void onArrowUp(int key) {
        switch (key) {
            case 2:
            case 12:
            case 8:
            case 18:
                this.moveDy = 0;
                break;
            case 4:
            case 14:
            case 6:
            case 16:
                this.moveDx = 0;
                break;
        }
    }

    // =================================================================
    // Mode 35: notes travel from three sides toward the center target
    // =================================================================
    private void initMover() {
        // Notes travel 3000 ms from 158 px away to the center target.
        travelDist = trackBottom + 40;
        this.period = 3000;
        this.cellW = 26;
        this.cellH = 26;
        this.beatIndex = 0;
        this.flashTimer = 0;
        holding = false;
        this.items = new int[15][];
        spawnTimes = new long[this.items.length];
        startTime = System.currentTimeMillis();
    }

    /**
     * Start x for lane a: 0 is above the center, 1 to the left and 2 to the right. State 1 adds a
     * small random offset; holds use exact positions, which drawMoverTrail compares against to
     * pick the tail direction.
     */
    private int pickLane(int a, int state) {
        int x = 0;
        if (state == 1) {
            if (a == 0) {
                x = centerX + rng.nextInt() % 20;
            } else if (a == 1) {
                x = centerX - travelDist + Math.abs(rng.nextInt() % 10);
            } else if (a == 2) {
                x = centerX + travelDist - Math.abs(rng.nextInt() % 10);
            }
        } else if (a == 0) {
            x = centerX;
        } else if (a == 1) {
            x = centerX - travelDist;
        } else if (a == 2) {
            x = centerX + travelDist;
        }
        return x;
    }

    /**
     * Scans from slot 0 for a free slot. items[0] is the key lane the note needs. Start y comes
     * from TextDraw.arcHeight for the chosen x, and the hold length is stored halved.
     */
    private void spawnMover(int lane, int holdBeats) {
        int i = 0;
        while (true) {
            i %= this.items.length;
            if (this.items[i] == null) {
                this.items[i] = new int[8];
                int roll = this.rng.nextInt();
                this.items[i][0] = Math.abs(roll % 3);
                this.items[i][1] = lane;
                if (lane < 5) {
                    this.items[i][2] = pickLane(Math.abs(this.rng.nextInt() % 3), 1);
                } else {
                    this.items[i][2] = pickLane(Math.abs(this.rng.nextInt() % 3), 2);
                    this.items[i][6] = holdBeats / 2;
                    this.items[i][7] = 0;
                }
                this.items[i][3] = this.centerY - TextDraw.arcHeight(this.centerX, this.items[i][2], this.travelDist);
                this.spawnTimes[i] = System.currentTimeMillis();
                return;
            }
            ++i;
        }
    }

    /**
     * The beat is shifted forward by one travel period, so each note spawns 3000 ms before its
     * beat and reaches the center on it.
     */
    private void updateMover() {
        int beatIdx = (int) (System.currentTimeMillis() - this.startTime + this.period) / GameScene.tempoTable[this.game.songBase];
        if (this.flashTimer > 0) {
            --this.flashTimer;
        }
        // A hold completes by itself after half-beats * tempo * 2 ms, for example 2 * 250 * 2 =
        // 1000 ms.
        if (holding &&
                System.currentTimeMillis() - this.lastTick > this.items[this.holdIndex][6] * GameScene.tempoTable[this.game.songBase] * 2) {
            ++this.hitCount;
            holding = false;
            this.items[this.holdIndex] = null;
            this.holdIndex = 0;
            this.onHit();
            this.addProgress(5);
        }
        this.mirrorFlag = false;
        if (this.beatIndex < this.beatData.length) {
            if (this.beatIndex != beatIdx) {
                this.beatIndex = beatIdx;
                if (this.beatIndex % 2 == 0) {
                    this.mirrorFlag = true;
                }
                if (this.beatData[this.beatIndex % this.beatData.length] != 0 &&
                        this.beatData[this.beatIndex % this.beatData.length] % 4 <= this.level + 1) {
                    this.spawnCount++;
                    int extra = 0;
                    if (this.beatData[this.beatIndex % this.beatData.length] >= 5) {
                        for (int i = 1;
                             this.beatData[(this.beatIndex + i) % this.beatData.length] == this.beatData[this.beatIndex % this.beatData.length]; ++i) {
                            this.beatData[(this.beatIndex + i) % this.beatData.length] = 0;
                            extra = i + 1;
                        }
                    }

                    this.spawnMover(this.beatData[this.beatIndex % this.beatData.length], extra);
                }
            }
        } else {
            if (this.beatIndex != beatIdx) {
                this.beatIndex = beatIdx;
            }
            if (this.beatIndex > this.beatData.length + 25) {
                this.endRound();
                return;
            }
        }
        for (int i = 0; i < this.items.length; ++i) {
            if (this.items[i] == null) {
                continue;
            }
            int elapsed = (int) (System.currentTimeMillis() - this.spawnTimes[i]);
            int targetX = this.centerX - this.items[i][2];
            int targetY = this.centerY - this.items[i][3];
            // Linear travel: halfway through (1500 ms) a note is midway between its start and the
            // center.
            this.items[i][4] = this.items[i][2] + targetX * elapsed / this.period;
            this.items[i][5] = this.items[i][3] + targetY * elapsed / this.period;
            // Normal notes sit on the center after the period and become misses 100 ms later; an
            // unheld hold note is missed at the same moment.
            if (this.items[i][1] < 5) {
                if (elapsed > this.period) {
                    this.items[i][4] = this.centerX;
                    this.items[i][5] = this.centerY;
                }
                if (elapsed > this.period + 100) {
                    ++this.failCount;
                    this.spawnEffect(Resources.showSpritesC[0], 16 + this.items[i][0] + 8, this.centerX, this.centerY);
                    this.items[i] = null;
                    this.streak = 0;
                }
            } else if (this.items[i][7] == 0 && elapsed > this.period + 100) {
                ++this.failCount;
                this.spawnEffect(Resources.showSpritesC[0], 16 + this.items[i][0] + 8, this.centerX, this.centerY);
                this.items[i] = null;
                this.streak = 0;
            }
        }
    }

    /**
     * Notes draw over the HUD; a held note is drawn fixed on the target.
     */
    private void paintMover(Graphics g) {
        g.drawImage(bgImages[0], 0, 0, 0);
        paintHud(g);
        for (int j = 0; j < items.length; ++j) {
            if (items[j] == null) {
                continue;
            }
            if (items[j][1] >= 5) {
                drawMoverTrail(g, j);
            }
            if (items[j][7] == 0) {
                g.setClip(items[j][4] - cellW / 2, items[j][5] - cellH / 2, cellW, cellH);
                g.drawImage(cardImages[0], items[j][4] - cellW / 2 + (mirrorFlag ? -cellW : 0),
                        items[j][5] - cellH / 2 - items[j][0] * cellH, 20);
            }
        }
        if (holding) {
            g.setClip(centerX - cellW / 2, centerY - cellH / 2, cellW, cellH);
            g.drawImage(cardImages[0], centerX - cellW / 2 - cellW,
                    centerY - cellH / 2 - items[holdIndex][0] * cellH, 20);
        }
    }

    /**
     * Tail length = 158 * half-beats * 2 / (3000 / tempo), so 2 at 250 ms gives 632 / 12 = 52 px.
     * Top-lane tails run vertically and side-lane tails horizontally, each clipped where it
     * reaches the center.
     */
    private void drawMoverTrail(Graphics g, int i) {
        int holdH = travelDist * items[i][6] * 2 / (period / GameScene.tempoTable[this.game.songBase]);
        int segs = (holdH % 24 == 0) ? holdH / 24 : holdH / 24 + 1;
        int y = 0;
        int dy = 18;
        int h = 24;
        if (items[i][2] == centerX) {
            for (int x = 0; x < segs; ++x) {
                if (items[i][5] - holdH + x * h < centerY) {
                    if ((x + 1) * h < holdH) {
                        y = h;
                    } else {
                        y = holdH % h;
                    }
                    if (items[i][5] - holdH + x * h + y < centerY) {
                        g.setClip(items[i][2] - 9, items[i][5] - holdH + x * h, dy, y);
                    } else {
                        g.setClip(items[i][2] - 9, items[i][5] - holdH + x * h, dy, centerY -
                                (items[i][5] - holdH + x * h));
                    }
                    g.drawImage(this.sprites[9], items[i][2] - 9 - items[i][0] * dy,
                            items[i][5] - holdH + x * h, 20);
                }
            }
        } else if (items[i][2] == centerX - travelDist) {
            for (int x = 0; x < segs; ++x) {
                if (items[i][4] - holdH + x * h < centerX) {
                    if ((x + 1) * h < holdH) {
                        y = h;
                    } else {
                        y = holdH % h;
                    }
                    if (items[i][4] - holdH + x * h + y < centerX) {
                        g.setClip(items[i][4] - holdH + x * h, items[i][3] - 9, y, dy);
                    } else {
                        g.setClip(items[i][4] - holdH + x * h, items[i][3] - 9, centerX -
                                (items[i][4] - holdH + x * h), dy);
                    }
                    g.drawImage(this.sprites[8], items[i][4] - holdH + x * h,
                            items[i][3] - 9 - items[i][0] * dy, 20);
                }
            }
        } else if (items[i][2] == centerX + travelDist) {
            for (int x = 0; x < segs; ++x) {
                if ((x + 1) * h < holdH) {
                    y = h;
                } else {
                    y = holdH % h;
                }
                if (items[i][4] + x * h + y > centerX) {
                    if (items[i][4] + x * h > centerX) {
                        g.setClip(items[i][4] + x * h, items[i][3] - 9, y, dy);
                    } else {
                        g.setClip(centerX, items[i][3] - 9, items[i][4] + x * h +
                                y - centerX, dy);
                    }
                    g.drawImage(this.sprites[8], items[i][4] + x * h,
                            items[i][3] - 9 - items[i][0] * dy, 20);
                }
            }
        }
    }

    /**
     * Key 12, 14 or 16 maps to lane (key - 12) >> 1, so 0, 1 or 2. Squared distance to the center
     * grades the hit: under 36 (6 px) perfect, under 100 (10 px) good, under 256 (16 px) bad.
     * Returns 0 on a judged note, or 5 to shake when none was close enough.
     */
    private byte tryStrike(int key) {
        for (int j = 0; j < items.length; ++j) {
            if (items[j] == null) {
                continue;
            }
            int offsetX = this.items[j][4] - this.centerX;
            int offsetY = this.items[j][5] - this.centerY;
            int dist = offsetX * offsetX + offsetY * offsetY;

            if (key - 12 >> 1 != this.items[j][0]) {
                continue;
            }

            if (dist < 36) {
                ++this.hitCount;
                this.addScore(this.pointValues[2]);
                if (this.items[j][1] < 5) {
                    this.spawnEffect(Resources.showSpritesC[0], 16 + this.items[j][0], this.centerX, this.centerY);
                    this.spawnEffect(Resources.showSpritesC[2], 100, this.centerX, this.centerY);
                }
                this.onHit();
                this.addProgress(5);
            } else if (dist < 100) {
                ++this.goodCount;
                this.addScore(this.pointValues[1]);
                if (this.items[j][1] < 5) {
                    this.spawnEffect(Resources.showSpritesC[0], 16 + this.items[j][0] + 4, this.centerX, this.centerY);
                }
                this.onHit();
                this.addProgress(2);
            } else if (dist < 256) {
                if (this.items[j][1] < 5) {
                    this.spawnEffect(Resources.showSpritesC[0], 16 + this.items[j][0] + 8, this.centerX, this.centerY);
                }
                this.streak = 0;
            }

            if (dist < 256) {
                if (this.items[j][1] < 5) {
                    this.items[j] = null;
                } else {
                    holding = true;
                    this.holdIndex = j;
                    this.items[j][7] = 1; // hold note is "currently held"
                    this.spawnEffect(Resources.showSpritesC[1], 92, this.centerX, this.centerY);
                    this.lastTick = System.currentTimeMillis();
                }
                return 0;
            }
        }
        return 5;
    }

    /**
     * The press also sets inputLocked, which shows the pressed target frame until release.
     */
    private void onMoverKey(int key) {
        switch (key) {
            case 14:
            case 16:
            case 12:
                this.flashTimer = this.tryStrike(key);
                inputLocked = true;
                break;
        }
    }

    /**
     * A hold released within 100 ms of its full length counts as a hit; earlier is a miss that
     * also shakes the target.
     */
    private void onMoverRelease(int key) {
        switch (key) {
            case 14:
            case 16:
            case 12:
                inputLocked = false;
                if (holding) {
                    if (System.currentTimeMillis() - this.lastTick > this.items[this.holdIndex][6] * GameScene.tempoTable[this.game.songBase] * 2 - 100) {
                        ++this.hitCount; this.onHit(); this.addProgress(10);
                    } else {
                        this.streak = 0; this.flashTimer = 4;
                    }
                    this.items[this.holdIndex] = null;
                    this.holdIndex = 0;
                    holding = false;
                }
                break;
        }
    }

    // =================================================================
    // Mode 36: items slide in along a ring path toward one of three slots
    // =================================================================
    private void initSpawner() {
        // The slot starts in the middle. The first hazard falls somewhere in the first interval of
        // the beat map, so beatData must be loaded before this runs.
        cellW = 32;
        cellH = 36;
        itemW = 32;
        itemH = 32;
        bobOffset = 18;
        fallers = new int[10][];
        direction = 1;
        beatIndex = 0;
        currentIndex = 0;
        startTime = System.currentTimeMillis();
        flashState = new byte[2];
        flashState[0] = (byte) Math.abs(rng.nextInt() % 4);
        flashState[1] = (byte) Math.abs(rng.nextInt() % 4);
        nextSpawn = new int[1];
        nextSpawn[0] = Math.abs(rng.nextInt() % (beatData.length / levelDivisor[level]));
    }

    /**
     * Scans from slot 0 for a free slot. A hazard (style 7) is moved to a different slot than an
     * item already due on the same step, (slot + 1 or 2) % 3; with none sharing the step its slot
     * stays 0.
     */
    private void spawnFalling(int styleId, int spawnIdx) {
        int i = 0;
        while (true) {
            i %= this.fallers.length;
            if (this.fallers[i] == null) {
                this.fallers[i] = new int[4];
                this.fallers[i][0] = styleId;
                this.fallers[i][1] = spawnIdx;
                if (styleId == 7) {
                    for (int j = 0; j < this.fallers.length; ++j) {
                        if (this.fallers[j] != null && this.fallers[j][1] == spawnIdx) {
                            this.fallers[i][2] = (this.fallers[j][2] + Math.abs(this.rng.nextInt()) % 2 + 1) % 3;
                            return;
                        }
                    }
                } else {
                    this.fallers[i][2] = Math.abs(this.rng.nextInt()) % 3;
                }
                return;
            }
            ++i;
        }
    }

    /**
     * Example: 400 beats at level 0 gives an interval of 40; once the due beat is reached, the
     * next hazard is set for a random beat in the next interval, like 80 to 119 while at beat 57.
     */
    private void maybeSpawn() {
        int interval = this.beatData.length / GameScene.levelDivisor[this.level];
        int idx = this.beatIndex / interval;
        if (this.nextSpawn[0] <= this.beatIndex) {
            this.spawnFalling(7, this.currentIndex + GameScene.spawnLead);
            this.nextSpawn[0] = (idx + 1) * interval + Math.abs(this.rng.nextInt() % interval);
        }
    }

    /**
     * Banners appear at streaks 10, 30, 50 and so on; comboCount records every multiple of 10.
     */
    private void onHit() {
        comboFlash = 2;
        streak++;
        if (streak > bestStreak) {
            bestStreak = streak;
        }
        if (streak % 10 == 0) {
            if (streak == 10) {
                showBannerMsg(3, 1);
            } else if ((streak - 10) % 20 == 0) {
                showBannerMsg(4, 1);
            }
            comboCount = streak;
        }
    }

    /**
     * Mode 31 counts progress without limit toward its level goal. Elsewhere it grows only while
     * the streak is at least 2 and combo mode is off, stops at 100, and reaching 100 shows the
     * kind-2 banner.
     */
    private void addProgress(int amt) {
        if (stage == 31) {
            progress += amt;
        } else if (streak >= 2 && !comboActive) {
            if (progress < GameScene.fullPercent) {
                progress += amt;
                if (progress >= GameScene.fullPercent) {
                    showBannerMsg(2, 0);
                }
            } else {
                progress = GameScene.fullPercent;
            }
        }
    }

    /**
     * The step counter moves every 70 ms. Items are resolved on the frame the counter passes their
     * step, which also catches steps skipped by a slow frame.
     */
    private void updateSpawner() {
        prevBeat = currentIndex;
        lastTick = (int) (System.currentTimeMillis() - startTime);
        currentIndex = (int) lastTick / beatMs;
        int beatIdx = (int) (lastTick + spawnLead * beatMs) / GameScene.tempoTable[this.game.songBase];
        if (currentIndex != prevBeat) {
            for (int i = 0; i < fallers.length; ++i) {
                if (fallers[i] == null) {
                    continue;
                }
                if (fallers[i][3] < frameIndex.length - 1) {
                    ++fallers[i][3];
                }
                if (fallers[i][1] <= prevBeat || fallers[i][1] > currentIndex) {
                    continue;
                }

                // Item position: its path point moved toward the center by a quarter per slot,
                // (slot + 1) / 4 of the way.
                int floorIdx = fallers[i][1] % pathPoints.length;
                int x = pathPoints[floorIdx][0] + (centerX - pathPoints[floorIdx][0]) / 4 * (fallers[i][2] + 1);
                int y = pathPoints[floorIdx][1] - bobOffset + (centerY - pathPoints[floorIdx][1]) / 4 * (fallers[i][2] + 1);

                // Matching the item's slot catches it: a normal item scores 50 and a hazard costs
                // 50. A normal item in another slot is a miss; an avoided hazard has no effect on
                // the score.
                if (fallers[i][2] == direction) {
                    if (fallers[i][0] < 5) {
                        ++hitCount;
                        spawnEffect(Resources.djSprites[0], 87, x, y);
                        addScore(50);
                        onHit();
                        addProgress(5);
                    } else {
                        ++penaltyCount;
                        spawnEffect(Resources.djSprites[1], 90, x, y);
                        addScore(-50);
                        streak = 0;
                    }
                } else if (fallers[i][0] < 5) {
                    ++failCount;
                    spawnEffect(Resources.djSprites[0], 89, x, y);
                    streak = 0;
                } else {
                    spawnEffect(Resources.djSprites[1], 84, x, y);
                }
                fallers[i] = null;
            }
        }
        if (beatIndex < beatData.length) {
            if (beatIndex != beatIdx) {
                beatIndex = beatIdx;
                // Beats use the raw value against level + 1 here, not value % 4.
                if (beatData[beatIndex % beatData.length] != 0 && beatData[beatIndex % beatData.length] <= level + 1) {
                    ++spawnCount;
                    spawnFalling(0, currentIndex + spawnLead);
                }
            }
            maybeSpawn();
        } else {
            if (beatIndex != beatIdx) {
                beatIndex = beatIdx;
            }
            if (beatIndex > beatData.length + 25) {
                endRound();
            }
        }
    }

    /**
     * Three slot markers between the current path point and the center at 1/4, 2/4 and 3/4 of the
     * way measured from the center, so marker i is slot 2 - i and the chosen slot gets the
     * highlighted frame.
     */
    private void drawPath(Graphics g, int idx) {
        for (int i = 0; i < 3; ++i) {
            g.setClip(centerX + (pathPoints[idx][0] - centerX) * (i + 1) / 4 - 16,
                    centerY + (pathPoints[idx][1] - centerY) * (i + 1) / 4 - bobOffset - 16, 32, 32);
            g.drawImage(this.sprites[7], centerX + (pathPoints[idx][0] - centerX) * (i + 1) / 4 - 16 + (direction == 2 - i ? 32 : 0),
                    centerY + (pathPoints[idx][1] - centerY) * (i + 1) / 4 - bobOffset, 3);
        }
    }

    /**
     * The background cycles through three images, changing every two frames; items in combo mode
     * alternate between two card sheets.
     */
    private void paintSpawner(Graphics g) {
        g.drawImage(bgImages[frameCount / 2 % 3], 0, 0, 20);
        paintHud(g);
        for (int i = 0; i < fallers.length; ++i) {
            if (fallers[i] == null) {
                continue;
            }
            int rope = fallers[i][1] % pathPoints.length;
            int x = pathPoints[rope][0] + (centerX - pathPoints[rope][0]) / 4 * (fallers[i][2] + 1);
            int y = pathPoints[rope][1] - bobOffset + (centerY - pathPoints[rope][1]) / 4 * (fallers[i][2] + 1);

            if (fallers[i][0] < 5) {
                g.setClip(x - itemW / 2, y - itemH / 2, itemW, itemH);
                if (!comboActive) {
                    g.drawImage(cardImages[1], x + itemW + itemW / 2 -
                            frameIndex[fallers[i][3]] * itemW, y + itemH + itemH / 2 - flashState[1] * itemH, 3);
                } else {
                    g.drawImage(cardImages[frameCount / 2 % 2 == 0 ? 2 : 1],
                            x + itemW + itemW / 2 - frameIndex[fallers[i][3]] * itemW, y + itemH + itemH / 2 - flashState[1] * itemH, 3);
                }
            } else {
                g.setClip(x - 10, y - 14, 20, 28);
                g.drawImage(itemImages[0], x - 10 - frameIndex[fallers[i][3]] * 20, y - 14, 20);
            }
        }
        drawBanner(g);
    }

    /**
     * Up chooses slot 0 and down slot 2 while held.
     */
    private void onPressKey(int key) {
        switch (key) {
            case 2:
            case 12:
                direction = 0;
                break;
            case 8:
            case 18:
                direction = 2;
                break;
        }
    }

    /**
     * Any real release returns to the middle slot.
     */
    private void onAimRelease(int key) {
        if (key == -100) {
            return;
        }
        direction = 1;
    }

    // =================================================================
    // Mode 37: items fly out from the center; rotate the catchers on the ring
    // =================================================================
    private void initBasket() {
        // Catchers get colors 0, 1, 2, 0, 1, 2. Each special kind gets its first beat within its
        // first interval, and beatIndex -1 makes beat 0 count as new.
        this.travelDist = this.trackBottom + 40;
        this.beatIndex = -1;
        this.cellW = 32;
        this.cellH = 32;
        this.itemW = 32;
        this.itemH = 32;
        this.fallSpeed = 3;
        inputLocked = false;
        this.currentIndex = 0;
        this.consecutive = 0;
        this.nextSpawn = new int[GameScene.levelCounts[this.level].length];
        for (int i = 0; i < this.nextSpawn.length; ++i) {
            this.nextSpawn[i] = Math.abs(this.rng.nextInt() % (this.beatData.length / GameScene.levelCounts[this.level][i]));
        }
        this.flashState = new byte[2];
        this.spinOffset = (byte) Math.abs(this.rng.nextInt() % 4);
        this.grid = new int[6][4];
        for (int i = 0; i < GameScene.handCount; ++i) {
            this.grid[i][0] = i % 3;
            this.grid[i][1] = this.pathPoints[this.currentIndex][0];
            this.grid[i][2] = this.pathPoints[this.currentIndex][1];
        }
        this.items = new int[10][];
        this.moveLane = 0;
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Items start at the center aimed at x trackBottom + nextInt() % 158, between -39 and 275, and
     * a y above or below the center by TextDraw.arcHeight, chosen at random.
     */
    private void spawnHazard(int kind) {
        int i = 0;
        while (true) {
            i %= this.items.length;
            if (this.items[i] == null) {
                this.items[i] = new int[7];
                this.items[i][0] = kind;
                this.items[i][1] = this.centerX;
                this.items[i][2] = this.centerY;
                this.items[i][3] = this.rng.nextInt() % this.travelDist + this.trackBottom;
                this.items[i][4] = this.centerY - (this.rng.nextInt() > 0 ? 1 : -1) *
                        TextDraw.arcHeight(this.centerX, this.items[i][3], this.travelDist);
                this.items[i][5] = 0;
                return;
            }
            ++i;
        }
    }

    private void trySpawnSlot(int kind) { // kind - 5 = slot index (0,1,2)
        if (kind - 5 > this.nextSpawn.length - 1) {
            return;
        }
        // Kind 5 gives a boost, 6 starts combo mode and 7 is a penalty. Unlike mode 36 the due
        // beat must match exactly, and beatIndex moves by one per beat.
        if (GameScene.levelCounts[this.level][kind - 5] == 0) {
            return;
        }
        int interval = this.beatData.length / GameScene.levelCounts[this.level][kind - 5];
        int idx = this.beatIndex / interval;
        if (this.nextSpawn[kind - 5] == this.beatIndex) {
            this.spawnHazard(kind);
            this.nextSpawn[kind - 5] = (idx + 1) * interval + Math.abs(this.rng.nextInt() % interval);
        }
    }

    /**
     * active is true when a catcher touched the item. Missing a boost has no cost; a caught
     * penalty costs 50.
     */
    private void resolveItem(int idx, boolean active) {
        if (this.items[idx][0] == 5) {
            if (active) {
                this.boostStart = System.currentTimeMillis();
                this.consecutive = 0;
            }
            this.spawnEffect(Resources.djSpritesB[2], 85, this.items[idx][1], this.items[idx][2]);
            this.items[idx] = null;
        } else if (this.items[idx][0] == 6) {
            if (active) {
                this.spawnEffect(Resources.djSpritesB[2], 91, this.items[idx][1], this.items[idx][2]);
                this.comboStart = System.currentTimeMillis();
                this.comboActive = true;
            } else {
                this.spawnEffect(Resources.djSpritesB[2], 86, this.items[idx][1], this.items[idx][2]);
            }
            this.items[idx] = null;
        } else if (this.items[idx][0] == 7) {
            if (active) {
                ++this.penaltyCount;
                this.spawnEffect(Resources.djSpritesB[2], 90, this.items[idx][1], this.items[idx][2]);
                this.addScore(-50);
            } else {
                this.spawnEffect(Resources.djSpritesB[2], 84, this.items[idx][1], this.items[idx][2]);
            }
            this.items[idx] = null;
        }
    }

    /**
     * Strict test: a distance exactly equal to the radius is not inside.
     */
    private boolean isWithin(int x1, int y1, int x2, int y2, int radius) {
        if ((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) < radius * radius) {
            return true;
        }
        return false;
    }

    /**
     * direction is cleared each frame and set only on spawn beats.
     */
    private void updateBasket() {
        int beatIdx = (int) (System.currentTimeMillis() - this.startTime) / GameScene.tempoTable[this.game.songBase];

        this.direction = 0;
        if (this.beatIndex < this.beatData.length) {
            if (this.beatIndex != beatIdx) {
                this.beatIndex = beatIdx;
                if (this.beatData[this.beatIndex % this.beatData.length] != 0 &&
                        this.beatData[this.beatIndex % this.beatData.length] <= this.level + 1) {
                    this.spawnCount++;
                    this.spawnHazard(Math.abs(this.rng.nextInt() % 3));
                    this.direction = 1;
                }
            }
        } else {
            if (this.beatIndex != beatIdx) {
                this.beatIndex = beatIdx;
            }
            if (this.beatIndex > this.beatData.length + 15) {
                this.endRound();
                return;
            }
        }
        this.trySpawnSlot(5);
        this.trySpawnSlot(6);
        this.trySpawnSlot(7);

        if (inputLocked) {
            this.moveTarget(this.moveLane);
        }

        if (this.consecutive >= 5) {
            this.boostStart = 0L;
            this.consecutive = 0;
        }

        // Catchers sit at ring positions currentIndex + 0, 2 and 4 and at + 24, 26 and 28, half of
        // the 48-point ring away, so the two groups face each other.
        for (int i = 0; i < GameScene.handCount; ++i) {
            int idx;
            if (i < 3) {
                idx = (this.currentIndex + i * 2) % this.pathPoints.length;
            } else {
                idx = (this.currentIndex + 24 + (i - 3) * 2) % this.pathPoints.length;
            }
            this.grid[i][1] = this.pathPoints[idx][0];
            this.grid[i][2] = this.pathPoints[idx][1];
        }

        for (int i = 0; i < this.items.length; ++i) {
            if (this.items[i] == null) {
                continue;
            }
            // A result stored last frame is shown and removed this frame. Uncaught items past 114
            // px are misses, unless the boost is on, which turns them into good catches.
            if (this.items[i][5] > this.trackBottom - 4 && this.items[i][6] < 1) {
                if (this.items[i][0] < 5) {
                    if (this.boostStart == 0L) {
                        ++this.failCount;
                        this.spawnEffect(Resources.djSpritesB[0], 89, this.items[i][1], this.items[i][2]);
                        this.streak = 0;
                    } else {
                        ++this.goodCount;
                        this.addScore(this.pointValues[0]);
                        this.onHit();
                        this.spawnEffect(Resources.djSpritesB[0], 88, this.items[i][1], this.items[i][2]);
                        this.flashState[0] = (byte) this.items[i][0];
                        this.flashState[1] = 2;
                        ++this.consecutive;
                    }
                } else {
                    this.resolveItem(i, false);
                }
                this.items[i] = null;
            } else if (this.items[i][6] >= 1) {
                if (this.items[i][0] < 5) {
                    if (this.items[i][6] == 1) {
                        this.spawnEffect(Resources.djSpritesB[0], 87, this.items[i][1], this.items[i][2]);
                    } else if (this.items[i][6] == 2) {
                        this.spawnEffect(Resources.djSpritesB[0], 88, this.items[i][1], this.items[i][2]);
                    }
                    this.items[i] = null;
                } else {
                    this.resolveItem(i, true);
                }
            } else {
                // Position = center minus traveled / 158 of the offset to the target; after 3 px
                // per frame the check zone starts past 78 px, about frame 27.
                this.items[i][1] = this.centerX - this.items[i][5] *
                        (this.centerX - this.items[i][3]) / this.travelDist;
                this.items[i][2] = this.centerY - this.items[i][5] *
                        (this.centerY - this.items[i][4]) / this.travelDist;
                this.items[i][5] += this.fallSpeed;

                // Any catcher within 26 px of the item (its y offset by 5) takes it: the same
                // color is perfect, another color good, and a special item is marked for
                // resolveItem.
                if (this.items[i][5] > this.trackBottom - 40) {
                    for (int j = 0; j < GameScene.handCount; ++j) {
                        if (this.isWithin(this.grid[j][1], this.grid[j][2],
                                this.items[i][1], this.items[i][2] + 5, GameScene.hitRange)) {
                            if (this.items[i][0] < 5) {
                                if (this.items[i][0] == this.grid[j][0]) {
                                    ++this.hitCount;
                                    this.addScore(this.pointValues[2]);
                                    this.items[i][6] = 1;
                                    this.onHit();
                                    this.flashState[0] = (byte) this.items[i][0];
                                    this.flashState[1] = 2;
                                } else {
                                    ++this.goodCount;
                                    this.addScore(this.pointValues[1]);
                                    this.items[i][6] = 2;
                                    this.onHit();
                                }
                            } else {
                                this.items[i][6] = 3;
                            }
                            this.grid[j][3] = 1;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Item sheet frame f = traveled / 39, so items grow through frames 0-2 as they move out; sheet
     * rows use color plus spinOffset.
     */
    private void paintBasket(Graphics g) {
        g.drawImage(this.bgImages[0], 0, 0, 0);
        this.paintHud(g);
        for (int i = 0; i < GameScene.handCount; ++i) {
            int d = 0;
            g.setClip(this.grid[i][1] - this.cellW / 2, this.grid[i][2] - this.cellH / 2, this.cellW, this.cellH);
            g.drawImage(this.cardImages[1], this.grid[i][1] - this.cellW - this.cellW / 2 - d * this.cellW,
                    this.grid[i][2] - (this.grid[i][0] + this.spinOffset) % 4 * this.cellH + this.cellH + this.cellH / 2, 3);
        }

        for (int i = 0; i < this.items.length; ++i) {
            if (this.items[i] == null) {
                continue;
            }
            int f = this.items[i][5] / (this.trackBottom / 3);
            if (this.items[i][0] < 5) {
                g.setClip(this.items[i][1] - this.itemW / 2, this.items[i][2] - this.itemH / 2, this.itemW, this.itemH);
                if (!comboActive) {
                    g.drawImage(this.cardImages[1], this.items[i][1] - this.itemW / 2 - f * this.itemW,
                            this.items[i][2] - this.itemH / 2 - (this.items[i][0] + this.spinOffset) % 4 * this.itemH, 20);
                } else {
                    g.drawImage(this.frameCount / 3 % 2 == 0 ? this.cardImages[1] : this.cardImages[2], this.items[i][1] - this.itemW / 2 - f * this.itemW,
                            this.items[i][2] - this.itemH / 2 - (this.items[i][0] + this.spinOffset) % 4 * this.itemH, 20);
                }
            } else if (this.items[i][0] == 5) {
                g.setClip(this.items[i][1] - 10, this.items[i][2] - 10, 20, 20);
                g.drawImage(this.itemImages[0], this.items[i][1] - 10 - f * 20, this.items[i][2] - 10, 20);
            } else if (this.items[i][0] == 6) {
                g.setClip(this.items[i][1] - 16, this.items[i][2] - 16, 32, 32);
                g.drawImage(this.itemImages[1], this.items[i][1] - 16 - f * 32, this.items[i][2] - 16, 20);
            } else if (this.items[i][0] == 7) {
                g.setClip(this.items[i][1] - 10, this.items[i][2] - 14, 20, 28);
                g.drawImage(this.itemImages[2], this.items[i][1] - 10 - f * 20, this.items[i][2] - 14, 20);
            }
        }
    }

    // Rotates the catchers one step around the ring
    private void moveTarget(int a) {
        if (a == 1) {
            if (this.currentIndex > 0) {
                --this.currentIndex;
            } else {
                this.currentIndex = this.pathPoints.length - 1;
            }
        } else if (a == 2) {
            if (this.currentIndex < this.pathPoints.length - 1) {
                ++this.currentIndex;
            } else {
                this.currentIndex = 0;
            }
        }
    }

    /**
     * Left and right start rotating the catchers; updateBasket steps them one ring point per frame
     * while inputLocked stays set.
     */
    private void onBasketKey(int key) {
        switch (key) {
            case 4:
            case 14:
                inputLocked = true;
                moveLane = 1;
                break;
            case 6:
            case 16:
                inputLocked = true;
                moveLane = 2;
                break;
        }
    }

    /**
     * Any real release stops the rotation.
     */
    private void onBasketRelease(int key) {
        if (key != -100) {
            inputLocked = false;
        }
    }
}
