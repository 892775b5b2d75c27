/*
 * Runs a rhythm dance game's screens on one canvas: run is the game thread, and each frame it
 * dispatches queued keys, leaves and enters screens, updates the current screen and repaints.
 * Screens are integer states. setState only records a request, exitState frees the screen held in
 * lastState, and enterState runs the new screen's init and makes it current, so a change takes
 * effect at the start of the next frame. Menu resources and game assets load one step per frame,
 * so progress bars can repaint between steps. Settings, score tables, career progress and purchase
 * state live in numbered records of the "Rhythm" store through saveData and loadData. Play itself
 * runs in gameScene, which is created here, filled with images and chart data, and ticked while
 * the state is -5.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * The canvas is both the drawing surface and the Runnable for the game thread; run returns only
 * after stopRunning clears running.
 */
public class GameCanvas extends Canvas implements Runnable {

    /**
     * Owning MIDlet; the exit countdown uses it to end the application and the more-games screen
     * uses it to open a page.
     */
    private Main midlet;
    Display display;
    RecordStorage recordStore;
    /**
     * Font.getFont(32, 1, 8) is FACE_PROPORTIONAL, STYLE_BOLD, SIZE_SMALL; largeFont differs only
     * in SIZE_LARGE (16). paint selects smallFont before any screen is drawn.
     */
    public Font smallFont = Font.getFont(32, 1, 8);
    public Font largeFont = Font.getFont(32, 1, 16);
    /**
     * Shared generator created in the constructor; initNotes takes each note's lane from it.
     */
    public static Random random;
    public boolean running;
    /**
     * hideNotify and showNotify write it and the run loop reads it on the game thread, hence
     * volatile. While it is true the loop skips whole frames, key dispatch included.
     */
    public volatile boolean paused;
    /**
     * Frames since the current state was entered. enterState resets it to 0 and updateState adds
     * one per frame, wrapping to 0 after 65534; most animations index their tables with it.
     */
    public static int frameCounter;
    /**
     * Timer shared by several screens: the logo tick count, the wipe's hold time, and the exit
     * countdown, where -1 means the question is still showing.
     */
    public static int tickCounter;
    public Image backgroundImage;
    private Image titleImage;
    public Image menuImage;
    public Image selectImage;
    public Image barImage;
    public Image cursorImage;
    private Image[] optionImages;
    private Image[] uiImages;
    private Image[] faceImages;
    /**
     * Requested screen. setState only writes it, and exitState and enterState act on the change at
     * the start of the next frame, so when a handler sets it several times in one frame only the
     * last value counts.
     */
    public static int state;
    /**
     * The screen that was current before lastState, recorded by enterState. Options and intro
     * return to it on Back, and the pause code checks it to detect a pause during game loading.
     */
    public static int previousState;
    /**
     * Screen now running: updateState, paint and dispatchKeys all switch on it. It starts at -1 so
     * the first enterState always sees a change.
     */
    public static int lastState;
    /**
     * The device's select key code, read by KeyMapper for codes 20 and -20.
     */
    public static int selectKeyCode;
    public int spareInt;
    public static RspImageLoader imageLoader;
    public static GameScene gameScene;
    public DialogBox mainDialog;
    public DialogBox secondDialog;
    public DialogBox fullDialog;
    /**
     * First visible line of mainDialog on the intro, nickname and SMS screens; the up and down
     * keys keep it between 0 and getLineCount() - 1.
     */
    int dialogScroll;
    public int dialogPos;
    /**
     * While true, onOptionKey ignores every key; slideDialogIn clears it once dialogPos reaches
     * its target.
     */
    public boolean fadeOut;
    public static SoundPlayer bgmPlayer;
    public Player extraPlayer;
    private static SoundPlayer sfxPlayer;
    /**
     * The two arguments handed to play when a music start is pending (musicState 2). Menus set {0,
     * -1}, and initGame puts the mode's songLoopCounts entry into index 1.
     */
    public int[] soundArgs = {0, 0};
    /**
     * Indexed by modeId - 30 and written to soundArgs[1] when a game starts. It holds eight
     * entries, one per row of uiImageIds.
     */
    private static byte[] songLoopCounts = {1, -1, 1, -1, -1, 1, 1, 1};
    public Image[] spareImages;
    /**
     * Whether sound is wanted. Every play path in this class also checks soundLevel > 0, so a
     * level of 0 silences it as well.
     */
    public boolean soundOn;
    public boolean soundFlagBl;
    /**
     * 0 before any request, 2 for a pending start that updateState carries out on the next frame
     * without the overlay, and 1 once started or when a load screen wants no menu music.
     */
    public byte musicState;
    /**
     * Volume 0 to 5. syncSoundLevel hands it to both players and record 1 stores it; 0 counts as
     * sound off.
     */
    public byte soundLevel;
    public boolean slideFlag;
    /**
     * Set when the pause overlay is dismissed. The next updateState resumes game timers if play
     * was running, then clears it.
     */
    private boolean resumePending;
    public static RecordStorage statsStore;
    public int loadStepTotal;
    /**
     * Step counter shared by every frame-split loader here: loadResources, stepLoad,
     * updateCareerLoad and updateStyleMenu. Each screen's init resets it, so only one of these
     * loaders can be in progress at a time.
     */
    public static int loadStep;
    public int progressWidth;
    private int keyIndex;
    private int keyCount;
    /**
     * Key events waiting for the next frame, each {1 for a press or 2 for a release, mapped key
     * code}. keyCount counts the entries, at most five; later events in the same frame are
     * dropped, and dispatchKeys empties the queue.
     */
    private int[][] keyBuffer;
    /**
     * Number of songs; it sizes the song list, the trackDone loops in record 18 and the full
     * purchase.
     */
    private static byte trackCount = 6;
    /**
     * Play mode 30..37. uiImageIds, chartOffsets, songLoopCounts, badgeOffsets and
     * Resources.resultRows are indexed by modeId - 30, and loadScores uses modeId - 30 + 6 as the
     * record number.
     */
    public byte modeId;
    /**
     * Dance style 0..2, chosen in the carousel or taken from careerMap; it selects the style label
     * row on the career screen and the style help text.
     */
    private byte careerIndex;
    /**
     * 52 while the pause overlay is shown. paint, keyPressed and updateState all short-circuit on
     * it, and onPausedKey sets it back to 0.
     */
    private int overlayState;
    public byte mode;
    /**
     * One-based cursor row in most menus. The style carousel and the score list use it as a 0..2
     * index instead.
     */
    public static int selectedRow;
    public byte animFrame;
    /**
     * Zero-based song number. startBgm uses it to pick the music and it feeds songIndex.
     */
    public int songBase;
    /**
     * Number in the chart file name mid<songIndex>.ini read by readIniText; initCareer and
     * showLevelSelect set it to songBase * 2 + chartOffsets[modeId - 30].
     */
    public int songIndex;
    /**
     * Per-mode offset added to songBase * 2, so each song has two charts and each mode picks one;
     * for example songBase 3 in mode 31 gives songIndex 7.
     */
    private static byte[] chartOffsets = {0, 1, 0, 1, 1, 0, 1, 1, 1};
    /**
     * The boolean icon flags from here to rightLabel5 are set by setFlag and reset by clearFlags.
     * paintIcons draws at most one left and one right icon from them, in a fixed priority.
     */
    public boolean leftMenuIcon;
    public boolean leftIcon;
    public boolean rightIcon;
    public boolean iconFlag4;
    public boolean iconFlag5;
    public boolean leftLabel0;
    public boolean rightLabel1;
    public boolean leftLabel2;
    public boolean rightLabel3;
    public boolean leftLabel4;
    public boolean rightLabel5;
    public String[] menuLabels;
    private byte[] resultLabelIds;
    /**
     * Number of selectable rows in the current menu; moveCursorUp and moveCursorDown wrap within
     * 1..rowCount.
     */
    private byte rowCount;
    /**
     * First row shown when a menu has more rows than slotCount; the cursor methods move it so the
     * selected row stays inside the visible window.
     */
    public static byte topRow;
    /**
     * 1 when there is no career save, which hides the first main menu label and shifts every
     * selection by one; 0 shows the full list.
     */
    private static byte defaultOffset;
    /**
     * Reused flag. slidePanel grows the panel only while it is true and clears it when done, the
     * any-key screen sets it, and the phone entry screen uses true to show its leave-confirmation
     * question.
     */
    public boolean textMode;
    private boolean shrinking;
    private int bonusSpacing;
    /**
     * Rows drawn at once in the current list; for the style carousel it is the number of reveal
     * steps.
     */
    private byte slotCount;
    public Image[] numberImages;
    public Image[] loadImages;
    public Image spareImage;
    public Image[] hudImages;
    public Image[] gameImages;
    public Image[] dialogImages;
    public Image arrowImage;
    public Image fuhaoImage;
    /**
     * True from the first entry into the game state. While it holds, initGame skips its setup, and
     * leaveGame and releaseGame skip their cleanup.
     */
    public static boolean gameInited;
    /**
     * Start time of the current frame; run pads each frame to frameDelay milliseconds from it.
     */
    private static long lastFrameTime;
    /**
     * Minimum frame length in milliseconds, about 16 frames per second.
     */
    private int frameDelay = 60;
    public static boolean keyHeld;
    public static byte maxNotes = 5;
    public static byte styleCount = 3;
    public static byte levelCount = 6;
    /**
     * True while the result screen shows the name dialog for a new free-play record.
     */
    private boolean nameEntryActive;
    public boolean flagLong;
    /**
     * Which letter of the current key's group is pending in multi-tap input.
     */
    private int inputCursor;
    /**
     * Text being typed on the name and phone screens. savedName keeps the last confirmed name,
     * which insertScore writes into score tables.
     */
    private String playerName = "";
    private String savedName = "";
    /**
     * Whether a career save (record 14) exists; the main menu shows or hides its first entry on
     * it.
     */
    private boolean hasSave;
    /**
     * Set when a career route is finished. The result screen then shows the completion text, and
     * confirm no longer leaves it.
     */
    private boolean newRecord = false;
    private int savedScore;
    private String lastTitle;
    /**
     * Frames since the last digit key. Above 10 the pending multi-tap letter is committed, and its
     * parity makes the cursor blink.
     */
    private int blinkTimer;
    /**
     * Letter shown under the cursor but not yet part of playerName; ' ' means no letter is
     * pending.
     */
    private char charBuffer;
    /**
     * One-based insert position: the cursor sits after nameCursor - 1 characters of playerName.
     * Names stop at 5 characters and phone numbers at maxNameLen.
     */
    private byte nameCursor;
    private static final byte maxLevel = 5;
    private static byte maxNameLen = 11;
    /**
     * Last digit key seen within the multi-tap window; tickNameCursor clears it so the next press
     * starts a new letter.
     */
    private int lastKey;
    /**
     * Per digit key (code - 10): {index of its first letter in GameStrings.keyChars, number of
     * extra letters}. Key code 17 maps to {22, 4}, so repeated presses cycle through
     * keyChars[22..26].
     */
    private static byte[][] keyCodeRanges = {{0, 0}, {1, 0}, {2, 3}, {6, 3}, {10, 3}, {14, 3}, {18, 3}, {22, 4}, {27, 3}, {31, 4}};
    /**
     * Career high-score table of five entries, kept in descending order by insertScore and stored
     * in record 2.
     */
    private String[] playerNames = {"com", "com", "com", "com", "com"};
    private int[] playerScores = {50000, 45000, 40000, 30000, 20000};
    private String[] careerNames = {"", "", ""};
    /**
     * Fallback tables copied into nameTable and scoreTable when the mode's record is missing.
     */
    private static final String[][] defaultNames = {{"com", "com", "com", "com", "com"}, {"com", "com", "com", "com", "com"}, {"com", "com", "com", "com", "com"}};
    private static final int[][] defaultScores = {{5000, 4000, 3000, 2000, 1000}, {5000, 4000, 3000, 2000, 1000}, {5000, 4000, 3000, 2000, 1000}};
    /**
     * Free-play tables as [difficulty 0..2][rank 0..4]. loadScores allocates them, and they are
     * saved as record modeId - 30 + 6.
     */
    private String[][] nameTable;
    private int[][] scoreTable;
    /**
     * modeId for each dance style 0..2, looked up through careerMap.
     */
    private static byte[] careerModeIds = {30, 32, 36};
    /**
     * Song number per career level; level n plays song n.
     */
    private static byte[] careerTracks = {0, 1, 2, 3, 4, 5};
    /**
     * Difficulty per [routeIndex][careerLevel]. Rows are the three career routes and columns the six
     * levels, rising from 0 to 2.
     */
    private static byte[][] careerDifficulties = {{0, 0, 0, 1, 1, 1}, {0, 1, 1, 1, 2, 2}, {1, 1, 2, 2, 2, 2}};
    /**
     * Dance style per career level, so levels 0..5 cycle through styles 0, 1, 2 twice.
     */
    private static byte[] careerMap = {0, 1, 2, 0, 1, 2};
    /**
     * Face animation patterns. Each value plus one is a faceImages index, advanced every second
     * frame; paintFaces picks the row, and this class passes transition (0 or 1) or 1.
     */
    private static byte[][] faceSequences = {{1, 1, 1, 2, 1, 2, 1, 1, 0, 1, 2, 1, 2, 1, 2, 1, 1}, {1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1}, {0, 0, 0, 2, 2, 0, 0, 0}, {2, 2, 2, 2, 2, 2, 2, 2}, {1, 1, 1, 2, 2, 1, 1, 1}};
    /**
     * Career route 0..2, saved in record 14. It indexes careerDifficulties, scoreThresholds and
     * the dialogue and completion text tables.
     */
    private byte routeIndex;
    /**
     * Highest route row the route menu lets the cursor reach; unlockNextMode raises it and record
     * 16 stores it.
     */
    private byte unlockBits;
    /**
     * Route unlock flags, one per routeIndex. Entry 0 starts at 1, so the first route is always
     * open. This array is static and is rewritten from record 16.
     */
    private static byte[] clearedLevels = {1, 0, 0};
    /**
     * Upper bound for unlockedCount in unlockNextOutfit.
     */
    private static byte maxTrack = 4;
    /**
     * Number of selectable outfits, starting at 1 and stored in record 17. The career and song
     * screens show outfit arrows only when it exceeds 1.
     */
    private byte unlockedCount = 1;
    /**
     * Selected outfit; faceImages[0] is reloaded as m<outfitIndex + 1> whenever outfitChanged is
     * set.
     */
    private byte outfitIndex;
    /**
     * Career score needed on each route (by routeIndex) to unlock the next outfit in initResult.
     */
    private int[] scoreThresholds = {30000, 50000, 70000};
    private int menuOffset;
    public String[] unusedStrings;
    public int cardTotal;
    /**
     * Animated size of the current panel; several screens draw their dialog background at
     * panelHeight.
     */
    public int panelWidth;
    public int panelHeight;
    /**
     * True on the completion variant of the nickname screen, where only confirm is handled;
     * enterState clears it on every state change.
     */
    private boolean nameMode;
    public long unusedLong;
    private boolean unusedFlag = false;
    /**
     * Sprite source and animated sprites for the current game mode. stepLoad rebuilds them and
     * leaveGame releases the loader.
     */
    public SpriteLoader playSpriteLoader;
    public Scroller[] playScrollers;
    /**
     * Sprite source and four menu scrollers used as cursors, built once during loadResources;
     * startScroller takes the first idle one.
     */
    public SpriteLoader menuSpriteLoader;
    public Scroller[] menuScrollers;
    /**
     * Result-screen popups for a new route and a new outfit. A confirm key closes bonusOpen first,
     * then newWearOpen, before it leaves the screen.
     */
    private boolean bonusOpen;
    private boolean newWearOpen;
    /**
     * Frames since the last dialog scroll while transition is 0; tickTransition switches
     * transition to 1 after 80.
     */
    private int idleTimer;
    private byte transition;
    long lastSleep;
    /**
     * Eight-step vertical bob. Screens index it with frameCounter divided by 2 or 3, so one cycle
     * takes 16 or 24 frames.
     */
    private byte[] bounceOffsets = {-1, 0, 1, 2, 3, 2, 1, 0};
    private byte[] bounceSteps = {0, 1, 2, 2, 1, 0, 3};
    /**
     * Wipe intro state. wipeSegs holds the lengths of the spark trail segments and wipeCount how
     * many are drawn; wipeX is the revealed edge, moving wipeStep pixels per frame from
     * wipeStartX.
     */
    byte[] wipeSegs;
    byte wipeCount;
    int wipeW;
    int wipeX;
    int wipeStep;
    int wipeStartX;
    int imageWidth;
    int imageY;
    int wipeLimit;
    int[] wipeColors;
    private boolean finished;
    /**
     * Per-mode list of "ui<n>" image numbers, indexed by modeId - 30. The row length sets
     * gameScene.sprites.length, and loadUiImage loads one entry per load step.
     */
    private static byte[][] uiImageIds = {{6, 7, 8, 14, 0, 16, 21, 11, 12, 13, 20, 15, 49, 10, 9}, {6, 7, 8, 16, 38, 49, 10, 9}, {6, 7, 8, 25, 26, 27, 28, 29, 50, 15, 49, 10, 9}, {6, 7, 8, 30, 31, 32, 33, 34, 35, 36, 37, 43, 49, 10, 9}, {6, 7, 8, 39, 40, 41, 42, 49, 10, 9}, {6, 7, 8, 14, 15, 16, 21, 18, 19, 20, 49, 10, 9}, {6, 7, 8, 14, 0, 16, 21, 17, 15, 49, 10, 9}, {6, 7, 8, 0, 1, 2, 3, 4, 5, 49, 10, 9}};
    /**
     * Count of key icons loaded into gameScene.sprites so far during stepLoad; loadUiImage keeps
     * it at loadStep - 2.
     */
    private int slideCount;
    /**
     * True while a screen is still loading or sliding in; most key handlers ignore input until it
     * is false.
     */
    private boolean menuEntering;
    private boolean bonusLevel;
    /**
     * Horizontal offset per menu row for slide animations; paintTitleMenu and paintDifficulty also
     * use it as the x of row clips.
     */
    private int[] slideOffsets;
    private int slideTimer;
    private int menuSlide;
    private static int maxCount = 21;
    /**
     * Cursor sweep state for beginScroll and updateScroll: position, target value, and the number
     * of frames (scrollTotal) the sweep takes.
     */
    private int scrollPosX;
    private int scrollPosY;
    /**
     * Frame order for the 22-pixel cursor animation in paintScroll.
     */
    private byte[] stepOffsets = {0, 1, 2, 3, 2, 1};
    private int scrollTotal;
    private static byte scrollUnit = 8;
    private int scrollValue;
    /**
     * True while the cursor sweep runs; exitState clears it on every state change.
     */
    private boolean slideActive;
    /**
     * Set when the career screen is reached through Continue or after a career result. Back on the
     * career screen then goes to the title instead of the route menu.
     */
    private boolean isLocked;
    /**
     * Request to reload the body image for a new outfit; the next update of the career or song
     * screen does it and clears the flag.
     */
    private boolean outfitChanged;
    /**
     * Offsets from the body position: row 0 for the face, row 1 for hand1 and row 2 for hand2.
     */
    private int[][] faceOffsets = {{14, 40}, {-16, 55}, {-44, 75}};
    private int textScroll;
    /**
     * On state 7, false shows the style carousel and true the score list of the chosen mode.
     */
    private boolean listMode;
    /**
     * Score shown on the result screen, counted up by updateResult towards the score plus the
     * combo bonus.
     */
    private int displayScore;
    /**
     * Digit key of the previous press in multi-tap input; comparing it with the next press decides
     * between cycling and a new letter.
     */
    private int lastCode;
    /**
     * Carousel positions {x, y}: slot 0 is the front, 1 the left and 2 the right. getStyleX and
     * getStyleY move between them.
     */
    private int[][] styleSlots = {{120, 116}, {61, 65}, {180, 65}};
    /**
     * Turn direction of the carousel: +1 after codes 4/14 and -1 after 6/16.
     */
    private byte direction;
    /**
     * Carousel animation step 1..5; 5 means at rest, and keys are accepted again.
     */
    private byte animStep;
    /**
     * Carousel pieces revealed so far, rising by one every second frame after loading.
     */
    private byte revealCount;
    /**
     * On the song menu (state 21), true once a song was chosen and the same screen shows the
     * difficulty choice.
     */
    private boolean levelSelectOpen;
    /**
     * Per mode (modeId - 30), the style badge drawn is gameImages[badgeOffsets[...] + 1].
     */
    private byte[] badgeOffsets = {0, -1, 1, -1, -1, -1, 2, -1};
    public int menuY;
    private int menuSpacing;
    /**
     * Career level 0..5 on the current route; initResult advances it after each non-final level.
     */
    private byte careerLevel;
    /**
     * Running career total. Each game adds its score plus the combo bonus, and record 14 saves it.
     */
    private int scoreValue;
    /**
     * True when every song is unlocked; purchases set it and record 18 stores it.
     */
    public boolean allUnlocked = false;
    /**
     * Per song, true when it may be played. False draws a lock icon and sends confirm to the
     * purchase screen.
     */
    private boolean[] trackDone = {false, false, false, false, false, false};
    /**
     * Position 1..5 from the last insertScore, or 6 when the score did not place.
     */
    private int rank;
    public int rankTotal;
    private String nameBuffer;
    /**
     * When infoForced or infoVisible is set, infoText shows in the orange bar; infoForced also
     * keeps hideNotify from opening the pause overlay.
     */
    private boolean infoForced;
    private boolean infoVisible;
    private String infoText = "";
    private long timeStamp;
    /**
     * Where the purchase flow came from. 1 gives one option and a Back to the title; 2 gives two
     * options and a Back to the song menu (21).
     */
    public int stageCount;
    public boolean returnToTitle;
    /**
     * Chosen purchase option, 1 or 2. It picks the helpTexts entry, the countdown length and what
     * updateSmsPrompt unlocks.
     */
    public byte selectedOption;
    /**
     * Frames left in the sending countdown and its starting value; paintSmsPrompt also uses them
     * as the progress bar's pixel widths.
     */
    private int progressTimer;
    private int progressMax;
    private static int selectedIndex;
    /**
     * True once a message was sent and the countdown is running.
     */
    boolean sending;
    public boolean ready;
    public byte selectedTrack;
    /**
     * Outcome checked when the countdown ends. initSmsPrompt clears it, and this class otherwise
     * only reads it.
     */
    public static boolean resultOk;
    /**
     * Number of digits in noteString.
     */
    private static int noteCount = 15;
    /**
     * Whether noteString has been generated. Both are stored in record 18, so the string is made
     * only once.
     */
    private boolean saveLoaded;
    private String noteString = "";
    String[] hintText = {"A27 B5370,", ",5,2,515"};
    /**
     * Purchase prompt texts, indexed by selectedOption - 1.
     */
    public static final String[] helpTexts = {"5首热门歌曲，3种精彩玩法，3种难度，2大模式同时开启！只需6元，即可终身享用，绝对物超所值！/n需要发送短信3条，2元/条，不含通信费，感谢您的支持。客服电话：000-00000000", "只需2元，您就能获得本首歌曲，以及歌曲的[现场秀]，[大合奏]，[DJ之王]3种不同的玩法！/n需要发送短信1条，2元/条，不含通信费，感谢您的支持。客服电话：000-00000000"};

    /**
     * Puts the canvas into the logo state (-2) with lastState -1, so the first frame's enterState
     * sees a change and starts the logo sequence.
     */
    public GameCanvas(Main midlet, Display display) {
        this.display = display;
        this.midlet = midlet;
        lastState = -1;
        // setState is used for the first screen too, so the first frame goes through enterState
        // like any later change.
        setState(-2);
        previousState = -1;
        keyCount = 0;
        keyBuffer = new int[5][2];
        imageLoader = new RspImageLoader();
        gameInited = false;
        mainDialog = new DialogBox();
        secondDialog = new DialogBox();
        fullDialog = new DialogBox();
        random = new Random();
        recordStore = new RecordStorage();
        setFullScreenMode(true);
        selectKeyCode = getKeyCode(FIRE);
        musicState = 0;
        // running is set here, so run begins processing frames as soon as the thread calls it.
        markRunning();
    }

    /**
     * Returns a copy of image in which every pixel whose RGB equals fromColor becomes toColor,
     * keeping its alpha byte; with fromColor 0xFF00FF, pixel 0x80FF00FF becomes 0x80000000 |
     * toColor. The copy is created with processAlpha false, so it is drawn fully opaque.
     */
    public static Image replaceColor(Image image, int fromColor, int toColor) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        try {
            image.getRGB(pixels, 0, width, 0, 0, width, height);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        for (int i = 0; i < pixels.length; i++) {
            // The mask drops alpha, so fromColor matches regardless of transparency.
            if ((pixels[i] & 0xffffff) == fromColor) {
                pixels[i] = (pixels[i] & 0xff000000) | toColor;
            }
        }
        return Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), false);
    }

    /**
     * Called from the constructor. run loops only while running is true and skips frames while
     * paused is true.
     */
    public void markRunning() {
        running = true;
        paused = false;
    }

    /**
     * Called by the platform when the canvas is hidden. It pauses the run loop, pauses play when
     * in game or opens the pause overlay on menus, and rewinds both players.
     */
    protected void hideNotify() {
        paused = true;
        if (!infoForced) {
            // In game, only the running play state 41 is switched to 12, and the time is stored in
            // pauseStart.
            if (lastState == -5) {
                if (GameScene.curState == 41) {
                    GameScene.setState(12);
                    gameScene.pauseStart = System.currentTimeMillis();
                }
            } else if (lastState != -2 && lastState != -3 && lastState != 11 && lastState != -6 && lastState != 52 && lastState != -7 && lastState != 53) {
                overlayState = 52;
                fullDialog.setBounds(200, 40);
                fullDialog.setText("\u8bf7\u6309\u5de6\u8f6f\u952e");
            }
        }
        // Players are rewound rather than stopped. Setting musicState to 2 makes updateState restart
        // playback with soundArgs once the overlay is dismissed. Game-load (11) and in-game (-5)
        // are excluded because they restart sound their own way.
        if (soundOn) {
            if (bgmPlayer != null) {
                bgmPlayer.rewind();
            }
            if (sfxPlayer != null) {
                sfxPlayer.rewind();
            }
            if (lastState != 11 && lastState != -5) {
                musicState = 2;
            }
        }
    }

    /**
     * Only resumes the loop. Play and music stay paused until the overlay is dismissed or
     * updateState acts on musicState.
     */
    protected void showNotify() {
        System.out.println("shownotify===");
        paused = false;
    }

    /**
     * Game loop. Each unpaused frame handles keys, state changes, the update and a synchronous
     * repaint, then sleeps 10 ms and yields until frameDelay ms have passed since the frame began,
     * so a frame lasts at least 60 ms.
     */
    public void run() {
        while (running) {
            if (!paused) {
                lastFrameTime = System.currentTimeMillis();
                try {
                    // The order matters. Keys act on the current screen and may request another;
                    // exitState must free the old screen before enterState loads the next;
                    // updateState then runs the new screen once before it is painted.
                    dispatchKeys();
                    exitState();
                    enterState();
                    updateState();
                    repaint();
                    serviceRepaints();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                while (System.currentTimeMillis() - lastFrameTime <= frameDelay) {
                    Thread.yield();
                }
            }
        }
    }

    /**
     * Only records the request; exitState and enterState act on it at the start of the next frame.
     */
    public void setState(int newState) {
        state = newState;
    }

    /**
     * Runs the init of a newly requested screen once, then makes it current. Shared cursor values
     * are reset first, so each init may override them.
     */
    public void enterState() {
        if (state == lastState) {
            return;
        }
        // These resets come before the init, so a screen keeps the values its own init sets.
        frameCounter = 0;
        selectedRow = 1;
        topRow = 1;
        nameMode = false;
        switch (state) {
            case -9:
                initMoreGames();
                break;
            case -8:
                initWipe();
                break;
            case -7:
                initExitDialog();
                break;
            case -5:
                initGame();
                break;
            case -4:
                initTitle();
                break;
            case -3:
                initLoading();
                break;
            case -2:
                resetTickCounter();
                break;
            case 2:
                initOptionMenu();
                break;
            case 3:
            case 4:
                initIntro();
                break;
            case 7:
                startSongMenu();
                break;
            case 8:
                initAnyKey();
                break;
            case 9:
                initSoundPrompt();
                break;
            case 11:
                clearTitle();
                initGameLoad();
                break;
            case 13:
                initNameInput();
                break;
            case 14:
                initNickname();
                break;
            case 16:
                initCareer();
                break;
            case 17:
                initStyleMenu();
                break;
            case 18:
                initPhoneEntry();
                break;
            case 19:
                initRankingMenu();
                break;
            case 20:
                initHighScore();
                break;
            case 21:
                initDifficultyMenu();
                break;
            case 22:
                initRouteMenu();
                break;
            case 42:
                initResult();
                break;
            case 53:
                initSmsPrompt();
                break;
            case 54:
                initPurchase();
                break;
            // States without a case here, such as 15, become current without any setup.
            default:
                break;
        }
        // previousState gets the screen just left, which options and intro return to on Back.
        previousState = lastState;
        lastState = state;
    }

    /**
     * Per-frame update: the frame counter, a pending music start, a pending pause resume, then the
     * current screen's own update.
     */
    public void updateState() {
        // The wrap keeps the counter non-negative, and animations that use it with modulo simply
        // restart there.
        if (frameCounter < 65534) {
            frameCounter++;
        } else {
            frameCounter = 0;
        }
        // While the pause overlay is up, nothing updates, including sound restart and resumePending.
        if (overlayState == 52) {
            return;
        }
        // musicState 2 is a pending "start music" request. The in-game player is used once gameInited
        // is set, otherwise the menu player. musicState 1 marks it as done.
        if (soundOn && soundLevel > 0 && musicState == 2) {
            if (gameInited) {
                bgmPlayer.play(soundArgs[0], soundArgs[1]);
            } else {
                sfxPlayer.play(soundArgs[0], soundArgs[1]);
            }
            musicState = 1;
        }
        // Runs only after the overlay has gone, because the early return above skips it while
        // overlayState is 52.
        if (resumePending) {
            if (lastState == -5 && GameScene.curState == 41) {
                gameScene.resumeTimers();
            }
            resumePending = false;
        }
        switch (lastState) {
            case -9:
                updateMoreGames();
                break;
            case -8:
                updateWipe();
                break;
            case -7:
                updateExitCountdown();
                break;
            case -5:
                updateGameFrame();
                break;
            case -4:
                animateMenuIn();
                break;
            case -3:
                updateLoading();
                break;
            case -2:
                updateLogo();
                break;
            case 2:
                updateOptionSlide();
                break;
            case 3:
            case 4:
                slidePanel(230, 160, 10, frameCounter);
                break;
            case 7:
                if (!listMode) {
                    updateSongMenu();
                } else {
                    updateScoreList();
                }
                break;
            case 9:
                updateSoundPrompt();
                break;
            case 11:
                stepLoad();
                break;
            case 13:
                tickNameCursor();
                break;
            case 14:
                updateNickname();
                break;
            case 15:
                slidePanel(cardTotal, menuOffset, 8, frameCounter);
                break;
            case 16:
                updateCareerLoad();
                break;
            case 17:
                updateStyleMenu();
                break;
            case 18:
                updatePhoneEntry();
                break;
            case 19:
                updateRankingMenu();
                break;
            case 20:
                updateHighScore();
                break;
            case 21:
                updateDifficulty();
                break;
            case 22:
                updateRouteMenu();
                break;
            case 42:
                updateResult();
                break;
            case 53:
                updateSmsPrompt();
                break;
            case 54:
                updatePurchase();
                break;
            default:
                break;
        }
    }

    /**
     * Clears to black and draws the current screen, then the soft-key icons and the info bar on
     * top. While the pause overlay is up, only its dialog is drawn.
     */
    protected void paint(Graphics graphics) {
        graphics.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        graphics.setFont(smallFont);
        graphics.setColor(0);
        graphics.fillRect(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        if (overlayState == 52) {
            paintPaused(graphics);
            return;
        }
        try {
            switch (lastState) {
                case -9:
                    paintMoreGames(graphics);
                    break;
                case -8:
                    paintWipe(graphics);
                    break;
                case -7:
                    paintExitDialog(graphics);
                    break;
                case -5:
                    paintGame(graphics);
                    break;
                case -4:
                case 7:
                case 8:
                case 14:
                case 17:
                case 19:
                case 22:
                    // These states share the title background; the branch below then draws each
                    // screen's own content.
                    paintTitleBg(graphics);
                    if (lastState == 8) {
                        paintAnyKey(graphics);
                        break;
                    } else if (lastState == 7) {
                        paintSongMenu(graphics);
                        break;
                    } else if (lastState == 14) {
                        paintNickname(graphics);
                        break;
                    } else if (lastState == 17) {
                        paintStyleMenu(graphics);
                        break;
                    } else if (lastState == 19) {
                        paintRankingMenu(graphics);
                        break;
                    } else if (lastState == 22) {
                        paintRouteMenu(graphics);
                        break;
                    } else {
                        paintTitleMenu(graphics);
                    }
                    break;
                case -3:
                    paintLoading(graphics);
                    break;
                case -2:
                    paintLogo(graphics);
                    break;
                case 2:
                    paintOptions(graphics);
                    break;
                case 3:
                case 4:
                    paintIntroDialog(graphics);
                    break;
                case 9:
                    paintSoundPrompt(graphics);
                    break;
                case 11:
                    paintLoadScreen(graphics);
                    break;
                case 16:
                    paintCareer(graphics);
                    break;
                case 18:
                    paintPhoneEntry(graphics);
                    break;
                case 20:
                    paintHighScores(graphics);
                    break;
                case 21:
                    paintDifficulty(graphics);
                    break;
                case 42:
                    paintResult(graphics);
                    break;
                case 53:
                    paintSmsPrompt(graphics);
                    break;
                case 54:
                    paintPurchase(graphics);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("paint state err:").append(lastState).toString());
            ex.printStackTrace();
        }
        paintIcons(graphics);
        paintInfoBar(graphics);
    }

    /**
     * Draws infoText centred on a 30-pixel orange band (0xFF9800) at y 145; anchor 17 is TOP |
     * HCENTER.
     */
    private void paintInfoBar(Graphics graphics) {
        if (infoForced || infoVisible) {
            graphics.setClip(0, 145, KeyMapper.SCREEN_WIDTH, 30);
            graphics.setColor(16750080);
            graphics.fillRect(0, 145, KeyMapper.SCREEN_WIDTH, 30);
            graphics.setColor(0);
            graphics.drawString(infoText, 120, 150, 17);
        }
    }

    /**
     * Loads the title art only when none is held, so screens that share it do not reload it.
     */
    private void ensureTitleImage() {
        if (titleImage == null) {
            titleImage = imageLoader.loadImage("title0");
        }
    }

    private void clearTitle() {
        titleImage = null;
    }

    /**
     * Background at the origin, and the title art bobbing by bounceOffsets with each offset held
     * for two frames.
     */
    private void paintTitleBg(Graphics graphics) {
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, 0, 20);
        }
        if (titleImage != null) {
            graphics.drawImage(titleImage, 120, 5 + bounceOffsets[frameCounter / 2 % bounceOffsets.length], 17);
        }
    }

    /**
     * Frees the screen that is being left, before enterState loads the next one, then asks for
     * garbage collection so the images of both screens are not held at once.
     */
    public void exitState() {
        if (state == lastState) {
            return;
        }
        // Any running cursor sweep stops on every screen change.
        slideActive = false;
        switch (lastState) {
            case -8:
                clearWipe();
                break;
            case -5:
                leaveGame();
                break;
            case -3:
                resetMainDialog();
                break;
            case -2:
            case 8:
                clearLogo();
                break;
            case 2:
                clearLoadImages();
                break;
            case 7:
                finishSongMenu();
                break;
            case 11:
                clearLoadingImages();
                break;
            case 16:
                clearCareerImages();
                break;
            case 17:
                clearStyleImages();
                break;
            case 20:
                clearHighScoreImages();
                break;
            case 21:
                clearDifficultyImages();
                break;
            case 42:
                clearResultImages();
                break;
            default:
                break;
        }
        System.gc();
    }

    /**
     * Runs on the event thread. The pause overlay and the any-key screen react at once; every
     * other key is queued for dispatchKeys on the game thread.
     */
    public void keyPressed(int keyCode) {
        int mapped = KeyMapper.mapKeyCode(keyCode);
        if (overlayState == 52) {
            onPausedKey(mapped);
            return;
        }
        if (lastState == 8) {
            onAnyKey(mapped);
            return;
        }
        // Events beyond five in one frame are dropped.
        if (keyCount < 5) {
            keyBuffer[keyCount][0] = 1;
            keyBuffer[keyCount++][1] = mapped;
        }
        keyHeld = true;
    }

    /**
     * Queues releases as well; only the game state passes them on, and other screens skip them.
     */
    public void keyReleased(int keyCode) {
        if (keyCount < 5) {
            keyBuffer[keyCount][0] = 2;
            keyBuffer[keyCount++][1] = KeyMapper.mapKeyCode(keyCode);
        }
        keyHeld = false;
    }

    /**
     * Drops the key events queued for this frame.
     */
    public void clearKeys() {
        keyCount = 0;
    }

    /**
     * Hands this frame's queued presses to the current screen's handler in arrival order, then
     * empties the queue. Only the game state (-5) also receives releases, and screens without a
     * case, such as game load (11), lose their keys.
     */
    public void dispatchKeys() {
        keyIndex = 0;
        switch (lastState) {
            case -9:
                // A handler may call setState, but lastState changes only in enterState, so the
                // remaining keys of the same frame still go to this handler.
                while (keyIndex < keyCount) {
                    if (keyBuffer[keyIndex][0] == 1) {
                        onMoreGamesKey(keyBuffer[keyIndex++][1]);
                    } else {
                        keyIndex++;
                    }
                }
                break;
            case -7:
                while (keyIndex < keyCount) {
                    if (keyBuffer[keyIndex][0] == 1) {
                        onExitKey(keyBuffer[keyIndex++][1]);
                    } else {
                        keyIndex++;
                    }
                }
                break;
            case -5:
                // In game, presses and releases are delivered in order, so a press and a release
                // within one frame are both seen.
                while (keyIndex < keyCount) {
                    if (keyBuffer[keyIndex][0] == 1) {
                        onGameKey(keyBuffer[keyIndex++][1]);
                    } else {
                        onGameKeyRelease(keyBuffer[keyIndex++][1]);
                    }
                }
                break;
            case -4:
                while (keyIndex < keyCount) {
                    if (keyBuffer[keyIndex][0] == 1) {
                        onTitleKey(keyBuffer[keyIndex++][1]);
                    } else {
                        keyIndex++;
                    }
                }
                break;
            case -3:
                while (keyIndex < keyCount) {
                    if (keyBuffer[keyIndex][0] == 1) {
                        onLoadingKey(keyBuffer[keyIndex++][1]);
                    } else {
                        keyIndex++;
                    }
                }
                break;
            case 2:
                while (keyIndex < keyCount) {
                    if (keyBuffer[keyIndex][0] == 1) {
                        onOptionKey(keyBuffer[keyIndex++][1]);
                    } else {
                        keyIndex++;
                    }
                }
                break;
            case 3:
            case 4:
                while (keyIndex < keyCount) {
                    if (keyBuffer[keyIndex][0] == 1) {
                        onIntroKey(keyBuffer[keyIndex++][1]);
                    } else {
                        keyIndex++;
                    }
                }
                break;
            case 7:
                while (keyIndex < keyCount) {
                    if (keyBuffer[keyIndex][0] == 1) {
                        onScoreKey(keyBuffer[keyIndex++][1]);
                    } else {
                        keyIndex++;
                    }
                }
                break;
            case 9:
                while (keyIndex < keyCount) {
                    if (keyBuffer[keyIndex][0] == 1) {
                        onSoundKey(keyBuffer[keyIndex++][1]);
                    } else {
                        keyIndex++;
                    }
                }
                break;
            case 13:
                while (keyIndex < keyCount) {
                    if (keyBuffer[keyIndex][0] == 1) {
                        onNameKey(keyBuffer[keyIndex++][1]);
                    } else {
                        keyIndex++;
                    }
                }
                break;
            case 14:
                while (keyIndex < keyCount) {
                    if (keyBuffer[keyIndex][0] == 1) {
                        onNicknameKey(keyBuffer[keyIndex++][1]);
                    } else {
                        keyIndex++;
                    }
                }
                break;
            case 16:
                while (keyIndex < keyCount) {
                    if (keyBuffer[keyIndex][0] == 1) {
                        onCareerKey(keyBuffer[keyIndex++][1]);
                    } else {
                        keyIndex++;
                    }
                }
                break;
            case 17:
                while (keyIndex < keyCount) {
                    if (keyBuffer[keyIndex][0] == 1) {
                        onStyleKey(keyBuffer[keyIndex++][1]);
                    } else {
                        keyIndex++;
                    }
                }
                break;
            case 18:
                while (keyIndex < keyCount) {
                    if (keyBuffer[keyIndex][0] == 1) {
                        onPhoneKey(keyBuffer[keyIndex++][1]);
                    } else {
                        keyIndex++;
                    }
                }
                break;
            case 19:
                while (keyIndex < keyCount) {
                    if (keyBuffer[keyIndex][0] == 1) {
                        onRankingKey(keyBuffer[keyIndex++][1]);
                    } else {
                        keyIndex++;
                    }
                }
                break;
            case 20:
                while (keyIndex < keyCount) {
                    if (keyBuffer[keyIndex][0] == 1) {
                        onHighScoreKey(keyBuffer[keyIndex++][1]);
                    } else {
                        keyIndex++;
                    }
                }
                break;
            case 21:
                while (keyIndex < keyCount) {
                    if (keyBuffer[keyIndex][0] == 1) {
                        onDifficultyKey(keyBuffer[keyIndex++][1]);
                    } else {
                        keyIndex++;
                    }
                }
                break;
            case 22:
                while (keyIndex < keyCount) {
                    if (keyBuffer[keyIndex][0] == 1) {
                        onRouteKey(keyBuffer[keyIndex++][1]);
                    } else {
                        keyIndex++;
                    }
                }
                break;
            case 42:
                while (keyIndex < keyCount) {
                    if (keyBuffer[keyIndex][0] == 1) {
                        onResultKey(keyBuffer[keyIndex++][1]);
                    } else {
                        keyIndex++;
                    }
                }
                break;
            case 53:
                while (keyIndex < keyCount) {
                    if (keyBuffer[keyIndex][0] == 1) {
                        onSmsKey(keyBuffer[keyIndex++][1]);
                    } else {
                        keyIndex++;
                    }
                }
                break;
            case 54:
                while (keyIndex < keyCount) {
                    if (keyBuffer[keyIndex][0] == 1) {
                        onPurchaseKey(keyBuffer[keyIndex++][1]);
                    } else {
                        keyIndex++;
                    }
                }
                break;
            default:
                break;
        }
        // Events queued while a screen without a handler was current are discarded here too.
        keyCount = 0;
    }

    /**
     * Starts the logo sequence from the first image.
     */
    private void resetTickCounter() {
        tickCounter = 0;
    }

    /**
     * Every 16 frames it loads the next numbered logo: tick 0 loads logo1, tick 16 logo2, and so
     * on. When a load returns null, the sequence ends and the loading screen follows.
     */
    private void updateLogo() {
        if (tickCounter % 16 == 0) {
            backgroundImage = imageLoader.loadImage(new StringBuffer().append("logo").append((tickCounter >> 4) + 1).toString());
            if (backgroundImage == null) {
                setState(-3);
            }
        }
        tickCounter++;
    }

    /**
     * White screen with the logo centred; anchor 3 is HCENTER | VCENTER, so (120, 160) is the
     * image centre.
     */
    private void paintLogo(Graphics graphics) {
        if (backgroundImage == null) {
            return;
        }
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        graphics.drawImage(backgroundImage, 120, 160, 3);
    }

    /**
     * Also runs when leaving the any-key screen (8).
     */
    private void clearLogo() {
        backgroundImage = null;
        titleImage = null;
    }

    /**
     * Draws a trail of random 1-pixel sparks in count segments. Each segment covers segs[seg]
     * pixels behind startX (to its left when speed is positive), sits 3 pixels higher and spreads
     * 6 pixels further down than the one before, and gets pointCount sparks.
     */
    void paintSparks(Graphics graphics, byte[] segs, byte count, int pointCount, int startX, int speed, int originX, int baseY, int width, int spreadY, int[] colors) {
        // A single segment is nudged 3 pixels left.
        if (count == 1) {
            startX -= 3;
        }
        int total = 0;
        for (int seg = 0; seg < count; seg++) {
            total += segs[seg];
            int[] palette;
            // Segment 0 uses colors[0], segments 1 to 3 pick at random between colors[seg - 1] and
            // colors[seg], and later ones use colors[3], so colors needs at least four entries.
            switch (seg) {
                case 0:
                    palette = new int[1];
                    palette[0] = colors[0];
                    break;
                case 1:
                case 2:
                case 3:
                    palette = new int[2];
                    palette[0] = colors[seg - 1];
                    palette[1] = colors[seg];
                    break;
                default:
                    palette = new int[1];
                    palette[0] = colors[3];
                    break;
            }
            int sx;
            // With positive speed, segment seg starts total pixels left of startX; with segments
            // of 7, segment 2 covers startX - 21 to startX - 15.
            if (speed > 0) {
                sx = startX - total;
            } else {
                sx = startX + total - segs[seg];
            }
            byte spanLen = segs[seg];
            int sy = baseY - seg * 3;
            int sd = spreadY + seg * 6;
            for (int i = 0; i < pointCount; i++) {
                graphics.setColor(palette[TextDraw.randomInt(palette.length)]);
                graphics.fillRect(sx + TextDraw.randomInt(spanLen), sy + TextDraw.randomInt(sd), 1, 1);
            }
        }
    }

    /**
     * Sets up the logo wipe: the image centred, ten spark segments of 7 pixels, and a starting
     * speed of 4 pixels per frame.
     */
    private void initWipe() {
        backgroundImage = imageLoader.loadImage("Logosoco");
        if (backgroundImage == null) {
            state = -3;
        }
        wipeColors = new int[]{16766143, 16755585, 16546876, 16733440};
        byte[] segs = {7, 7, 7, 7, 7, 7, 7, 7, 7, 7};
        wipeSegs = segs;
        wipeCount = (byte) segs.length;
        wipeW = 30;
        wipeX = 0;
        wipeStep = 4;
        // Subtraction binds tighter than >>, so this is (SCREEN_WIDTH - width) / 2, the left edge
        // of the centred image; imageY is worked out the same way.
        wipeStartX = KeyMapper.SCREEN_WIDTH - backgroundImage.getWidth() >> 1;
        imageY = (KeyMapper.SCREEN_HEIGHT - backgroundImage.getHeight() >> 1) + 32;
        imageWidth = backgroundImage.getWidth();
        wipeLimit = 10;
        tickCounter = 0;
    }

    /**
     * Moves the reveal edge, speeding up by one pixel every third frame to at most 8 per frame.
     * Past the first tenth of the image, the trail loses one segment per tenth revealed while
     * every segment grows by 2 pixels. Once the image is fully shown it holds 17 more frames, then
     * loading starts.
     */
    private void updateWipe() {
        if (wipeX < wipeStartX + imageWidth) {
            wipeX += wipeStep;
            if (frameCounter % 3 == 0 && wipeStep < 8) {
                wipeStep++;
            }
            if (wipeX > wipeStartX + imageWidth / wipeSegs.length) {
                // Example: imageWidth 100 with wipeX 38 pixels past wipeStartX gives 38 / 10 = 3
                // tenths, so wipeCount is 7 and every segment becomes 7 + 3 * 2 = 13 pixels long.
                wipeCount = (byte) (wipeSegs.length - (wipeX - wipeStartX) / (imageWidth / wipeSegs.length));
                for (int i = 0; i < wipeSegs.length; i++) {
                    wipeSegs[i] = (byte) (7 + (10 - wipeCount) * 2);
                }
            }
        } else {
            wipeCount = 0;
            tickCounter++;
            if (tickCounter > 16) {
                state = -3;
            }
        }
    }

    /**
     * The clip width wipeX - wipeStartX reveals the logo from its left edge; the sparks are drawn
     * 5 pixels right of that edge.
     */
    private void paintWipe(Graphics graphics) {
        if (backgroundImage == null) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        graphics.setClip(wipeStartX, KeyMapper.SCREEN_HEIGHT - backgroundImage.getHeight() >> 1, Math.max(0, wipeX - wipeStartX), backgroundImage.getHeight());
        graphics.drawImage(backgroundImage, KeyMapper.SCREEN_WIDTH - backgroundImage.getWidth() >> 1, KeyMapper.SCREEN_HEIGHT - backgroundImage.getHeight() >> 1, 20);
        graphics.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        paintSparks(graphics, wipeSegs, wipeCount, wipeW, wipeX + 5, wipeStep, wipeStartX, imageY, imageWidth, wipeLimit, wipeColors);
    }

    private void clearWipe() {
        wipeSegs = null;
        wipeColors = null;
        backgroundImage = null;
    }

    /**
     * loadStepTotal 7 is the divisor for the progress bar. Loading itself continues until loadStep
     * exceeds 10.
     */
    private void initLoading() {
        finished = false;
        loadStepTotal = 7;
        loadStep = 0;
        progressWidth = 0;
        mainDialog.setBounds(220, 160);
        mainDialog.setText("\u6e29\u99a8\u63d0\u793a/n\u60a8\u6b63\u5728\u51c6\u5907\u8fdb\u5165\u5145\u6ee1\u52a8\u611f\u6fc0\u60c5\u7684\u7535\u821e\u6d3e\u5bf9\uff0c\u5982\u679c\u60a8\u7684\u624b\u673a\u5728\u6e38\u620f\u4e2d\u6ca1\u6709\u97f3\u4e50\uff0c\u8bf7\u5c06\u624b\u673a\u97f3\u4e50\u8bbe\u7f6e\u4e3a<\u5f00>\uff0c\u82e5\u4e0d\u80fd\u89e3\u51b3\u8bf7\u4e0e\u4f9b\u5e94\u5546\u8054\u7cfb\u3002");
    }

    /**
     * Loads one step per frame; after step 10 the continue prompt and both soft-key icons appear.
     * loadResources keeps being called every frame, but its cases act only on steps 1 to 10.
     */
    private void updateLoading() {
        loadResources();
        if (loadStep > 10) {
            finished = true;
            setFlag(1);
            setFlag(2);
        }
    }

    /**
     * Draws the continue prompt once loading has finished, the notice dialog, an outlined bar at y
     * 220, and progressWidth columns of a grey gradient.
     */
    private void paintLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        graphics.setFont(smallFont);
        int y = 190;
        if (finished) {
            TextDraw.draw(graphics, "\u6309\u5de6\u53f3\u8f6f\u952e\u7ee7\u7eed", 120, y, 17, 37119);
        }
        graphics.setColor(16777215);
        mainDialog.paint(graphics, 120, 10, 17, 0, false);
        graphics.drawRect(0, y + 30, KeyMapper.SCREEN_WIDTH, 8);
        for (int i = 0; i < progressWidth; i++) {
            // The grey repeats every 64 columns: i = 0 gives 64 + 32 * 4 = 192, i = 32 gives 64,
            // and i = 63 gives 188.
            int shade = 64 + (Math.abs(32 - (i & 63)) << 2);
            graphics.setColor(shade, shade, shade);
            graphics.fillRect(i, y + 32, 1, 5);
        }
    }

    private void resetMainDialog() {
        mainDialog.reset();
    }

    /**
     * Codes 3 and 7 continue to the sound question, but only after loading has finished.
     */
    private void onLoadingKey(int key) {
        if (!finished) {
            return;
        }
        switch (key) {
            case 3:
            case 7:
                setState(9);
                break;
            default:
                break;
        }
    }

    /**
     * The bar width is loadStep * 212 / loadStepTotal: step 1 gives 30 pixels and step 7 the full
     * 212.
     */
    public void advanceLoad() {
        loadStep++;
        progressWidth = loadStep * 212 / loadStepTotal;
    }

    /**
     * Resource loading split across frames, one case per loadStep, so the bar can repaint between
     * steps. Step 1 creates gameScene and reads settings. Step 2 creates menuSpriteLoader before steps
     * 3..9 use it. Step 10 builds the scrollers that all menus use.
     */
    public void loadResources() {
        advanceLoad();
        // menuSpriteLoader.loadStage is called once per step from 3 through 9, seven calls in all. Presumably
        // the loader advances a little on each call.
        if (loadStep > 2 && loadStep <= 9) {
            menuSpriteLoader.loadStage(1, Resources.menuSprites);
        }
        try {
            switch (loadStep) {
                // If record 1 is missing, the volume defaults to 2 and is saved at once; otherwise
                // soundOn follows the loaded level.
                case 1: {
                    gameScene = new GameScene(this);
                    if (!loadData(1)) {
                        soundLevel = 2;
                        saveData(1);
                    } else if (soundLevel > 0) {
                        soundOn = true;
                    } else {
                        soundOn = false;
                    }
                    // Record 14 decides hasSave, which the main menu uses to show or hide its
                    // first entry.
                    if (!loadData(14)) {
                        System.out.println("career false");
                        setHasSave(false);
                    } else {
                        System.out.println("career true");
                        setHasSave(true);
                    }
                    // Record 18 brings back the purchase state: trackDone, allUnlocked and
                    // noteString.
                    loadData(18);
                    break;
                }
                case 2: {
                    // The menu music player and the menu sprite loader must exist before step 3
                    // feeds the loader and later screens request music.
                    sfxPlayer = new SoundPlayer("", 6, 1);
                    menuSpriteLoader = new SpriteLoader();
                    loadData(2);
                    break;
                }
                case 3:
                    hudImages = new Image[3];
                    for (int i = 0; i < 3; i++) {
                        hudImages[i] = imageLoader.loadImage(new StringBuffer().append("fuhao").append(i).toString());
                    }
                    break;
                case 4:
                    dialogImages = new Image[3];
                    dialogImages[0] = imageLoader.loadImage("dialog0");
                    dialogImages[1] = imageLoader.loadImage("dialog1");
                    arrowImage = imageLoader.loadImage("arrow1");
                    break;
                case 5:
                    numberImages = new Image[2];
                    for (int i = 0; i < 2; i++) {
                        numberImages[i] = imageLoader.loadImage(new StringBuffer().append("number").append(i).toString());
                    }
                    break;
                case 7:
                    optionImages = new Image[3];
                    for (int i = 0; i < 3; i++) {
                        optionImages[i] = imageLoader.loadImage(new StringBuffer().append("option").append(i).toString());
                    }
                    break;
                case 8:
                    // faceImages holds the body at 0, faces at 1 to 3 and the two hands at 4 and
                    // 5; step 9 fills the faces.
                    faceImages = new Image[6];
                    faceImages[0] = imageLoader.loadImage("m1");
                    faceImages[4] = imageLoader.loadImage("hand1");
                    faceImages[5] = imageLoader.loadImage("hand2");
                    break;
                case 9:
                    for (int i = 1; i < 4; i++) {
                        faceImages[i] = imageLoader.loadImage(new StringBuffer().append("face").append(i).toString());
                    }
                    break;
                case 10:
                    // The four scrollers come last because they need both the menu sprite loader
                    // and gameScene.
                    menuScrollers = new Scroller[4];
                    for (int i = 0; i < 4; i++) {
                        menuScrollers[i] = new Scroller(menuSpriteLoader, gameScene);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("LoadResources err : ").append(loadStep).toString());
            ex.printStackTrace();
        }
    }

    /**
     * Prepares the game loading screen: stops the menu music, drops the title menu images, and
     * restarts loadStep and the icon counter that stepLoad relies on.
     */
    private void initGameLoad() {
        // musicState 1 keeps a pending menu music start from firing during loading.
        musicState = 1;
        soundArgs[0] = 1;
        if (soundLevel > 0) {
            sfxPlayer.stopAndRewind();
        }
        clearFlags();
        clearTitleImages();
        loadImages = new Image[2];
        loadImages[0] = imageLoader.loadImage("loading0");
        loadImages[1] = imageLoader.loadImage("loading1");
        titleImage = imageLoader.loadImage("title1");
        loadStep = 0;
        slideCount = 0;
        System.out.println(new StringBuffer().append("game load  : ").append(Runtime.getRuntime().freeMemory()).toString());
    }

    private void clearLoadingImages() {
        titleImage = null;
        loadImages = null;
        System.gc();
    }

    /**
     * One load step per frame; loadStep counts up from 0. Mode-specific assets come from loadStage
     * and key icons from loadUiImage. Step 1 sizes gameScene.sprites from the uiImageIds row of the
     * current mode. Step 20 hands over to the game with a music restart request (musicState 2).
     */
    private void stepLoad() {
        try {
            loadStage();
            loadUiImage();
            switch (loadStep) {
                case 1:
                    playSpriteLoader = new SpriteLoader();
                    // The sprites array is sized from the mode's icon row here, so loadUiImage has
                    // somewhere to store icons from step 2 on.
                    gameScene.sprites = new Image[uiImageIds[modeId - 30].length];
                    break;
                case 18:
                    // Swaps faces 1 to 3 for the in-game set face4 to face6; leaveGame loads face1
                    // to face3 back.
                    for (int i = 1; i < 4; i++) {
                        faceImages[i] = null;
                        faceImages[i] = imageLoader.loadImage(new StringBuffer().append("face").append(i + 3).toString());
                    }
                    break;
                case 19:
                    barImage = imageLoader.loadImage("bar0");
                    menuImage = imageLoader.loadImage("menu5");
                    loadGameSound();
                    break;
                // Entering the game state with musicState 2 makes updateState start the music on
                // the next frame, with the arguments initGame sets.
                case 20:
                    musicState = 2;
                    setState(-5);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Incremented even after an exception, so loading never stalls on one step.
        loadStep++;
    }

    /**
     * Loads one key icon per frame starting at step 2: icon k is loaded at loadStep k + 2.
     * slideCount must equal loadStep - 2, so no step can be skipped between them. Once the uiImageIds
     * row is exhausted, only the counter advances.
     */
    private void loadUiImage() {
        if (loadStep - 2 == slideCount) {
            if (slideCount < gameScene.sprites.length) {
                gameScene.sprites[slideCount] = imageLoader.loadImage(new StringBuffer().append("ui").append(uiImageIds[modeId - 30][slideCount]).toString());
            }
            slideCount++;
        }
    }

    /**
     * Per-mode asset schedule keyed by loadStep. Steps 3..9 feed the play sprite loader and step
     * 10 builds the play scrollers (16 for mode 31, 8 otherwise). Later steps load backgrounds,
     * items, card images and the beat chart. Mode 32 reads its chart at 17 and calls initNotes at
     * 18, because initNotes needs beatData to exist.
     */
    private void loadStage() {
        switch (modeId) {
            // Show mode: backgrounds at step 16, note art at 18 and the chart at 19, read from the
            // songIndex the menus fixed.
            case 30:
                if (loadStep > 2 && loadStep <= 9) {
                    playSpriteLoader.loadStage(3, Resources.showSprites);
                    break;
                } else if (loadStep == 10) {
                    playScrollers = new Scroller[8];
                    for (int i = 0; i < 8; i++) {
                        playScrollers[i] = new Scroller(playSpriteLoader, gameScene);
                    }
                    break;
                } else if (loadStep == 16) {
                    gameScene.bgImages = new Image[2];
                    gameScene.bgImages[0] = imageLoader.loadImage("bg0");
                    gameScene.bgImages[1] = imageLoader.loadImage("bg01");
                    break;
                } else if (loadStep == 18) {
                    gameScene.cardImages = new Image[2];
                    gameScene.cardImages[0] = imageLoader.loadImage("note0");
                    break;
                } else if (loadStep == 19) {
                    gameScene.beatData = toDigitBytes(readIniText(1));
                }
                break;
            // Mode 31 builds 16 play scrollers, twice as many as the other modes.
            case 31:
                if (loadStep > 2 && loadStep <= 9) {
                    playSpriteLoader.loadStage(1, Resources.showSpritesB);
                    break;
                } else if (loadStep == 10) {
                    playScrollers = new Scroller[16];
                    for (int i = 0; i < 16; i++) {
                        playScrollers[i] = new Scroller(playSpriteLoader, gameScene);
                    }
                    break;
                } else if (loadStep == 17) {
                    gameScene.bgImages = new Image[2];
                    gameScene.bgImages[0] = imageLoader.loadImage("bg6");
                    break;
                } else if (loadStep == 18) {
                    gameScene.cardImages = new Image[2];
                    gameScene.cardImages[0] = imageLoader.loadImage("note4");
                    break;
                } else if (loadStep == 19) {
                    gameScene.beatData = toDigitBytes(readIniText(1));
                }
                break;
            // Mode 32 reads its chart two steps earlier than the others so initNotes can build the
            // notes from it at step 18.
            case 32:
                if (loadStep > 2 && loadStep <= 9) {
                    playSpriteLoader.loadStage(1, Resources.concertSprites);
                    break;
                } else if (loadStep == 10) {
                    playScrollers = new Scroller[8];
                    for (int i = 0; i < 8; i++) {
                        playScrollers[i] = new Scroller(playSpriteLoader, gameScene);
                    }
                    break;
                } else if (loadStep == 15) {
                    gameScene.bgImages = new Image[2];
                    gameScene.bgImages[0] = imageLoader.loadImage("bg7");
                    break;
                } else if (loadStep == 16) {
                    gameScene.cardImages = new Image[2];
                    gameScene.cardImages[0] = imageLoader.loadImage("note5");
                    break;
                } else if (loadStep == 17) {
                    gameScene.beatData = toDigitBytes(readIniText(1));
                    break;
                } else if (loadStep == 18) {
                    System.out.println("gameloading concert=============");
                    initNotes();
                }
                break;
            case 33:
                if (loadStep > 2 && loadStep <= 9) {
                    playSpriteLoader.loadStage(17, Resources.itemSprites);
                    break;
                } else if (loadStep == 10) {
                    playScrollers = new Scroller[8];
                    for (int i = 0; i < 8; i++) {
                        playScrollers[i] = new Scroller(playSpriteLoader, gameScene);
                    }
                    break;
                } else if (loadStep == 16) {
                    gameScene.bgImages = new Image[2];
                    gameScene.bgImages[0] = imageLoader.loadImage("bg8");
                    break;
                } else if (loadStep == 17) {
                    gameScene.itemImages = new Image[2];
                    gameScene.itemImages[0] = imageLoader.loadImage("daoju0");
                    gameScene.itemImages[0] = imageLoader.loadImage("daoju1");
                    break;
                } else if (loadStep == 18) {
                    gameScene.cardImages = new Image[2];
                    gameScene.cardImages[0] = imageLoader.loadImage("8zhuzi1");
                    gameScene.cardImages[1] = imageLoader.loadImage("note6");
                    break;
                } else if (loadStep == 19) {
                    gameScene.beatData = toDigitBytes(readIniText(1));
                }
                break;
            case 34:
                if (loadStep > 2 && loadStep <= 9) {
                    playSpriteLoader.loadStage(3, Resources.itemSpritesB);
                    break;
                } else if (loadStep == 10) {
                    playScrollers = new Scroller[8];
                    for (int i = 0; i < 8; i++) {
                        playScrollers[i] = new Scroller(playSpriteLoader, gameScene);
                    }
                    break;
                } else if (loadStep == 16) {
                    gameScene.bgImages = new Image[2];
                    gameScene.bgImages[0] = imageLoader.loadImage("bg9");
                    break;
                } else if (loadStep == 17) {
                    gameScene.itemImages = new Image[2];
                    gameScene.itemImages[0] = imageLoader.loadImage("daoju0");
                    gameScene.itemImages[1] = imageLoader.loadImage("daoju1");
                    break;
                } else if (loadStep == 18) {
                    gameScene.cardImages = new Image[2];
                    gameScene.cardImages[0] = imageLoader.loadImage("note6");
                    break;
                } else if (loadStep == 19) {
                    gameScene.beatData = toDigitBytes(readIniText(1));
                }
                break;
            case 35:
                if (loadStep > 2 && loadStep <= 9) {
                    playSpriteLoader.loadStage(3, Resources.showSpritesC);
                    break;
                } else if (loadStep == 10) {
                    playScrollers = new Scroller[8];
                    for (int i = 0; i < 8; i++) {
                        playScrollers[i] = new Scroller(playSpriteLoader, gameScene);
                    }
                    break;
                } else if (loadStep == 16) {
                    gameScene.bgImages = new Image[2];
                    gameScene.bgImages[0] = imageLoader.loadImage("bg1");
                    break;
                } else if (loadStep == 18) {
                    gameScene.cardImages = new Image[2];
                    gameScene.cardImages[0] = imageLoader.loadImage("note3");
                    break;
                } else if (loadStep == 19) {
                    gameScene.beatData = toDigitBytes(readIniText(1));
                }
                break;
            // Mode 36 spreads three backgrounds over steps 15 to 17 and uses three note images.
            case 36:
                if (loadStep > 2 && loadStep <= 9) {
                    playSpriteLoader.loadStage(2, Resources.djSprites);
                    break;
                } else if (loadStep == 10) {
                    playScrollers = new Scroller[8];
                    for (int i = 0; i < 8; i++) {
                        playScrollers[i] = new Scroller(playSpriteLoader, gameScene);
                    }
                    break;
                } else if (loadStep == 15) {
                    gameScene.bgImages = new Image[3];
                    gameScene.bgImages[0] = imageLoader.loadImage("bg2");
                    break;
                } else if (loadStep == 16) {
                    gameScene.bgImages[1] = imageLoader.loadImage("bg3");
                    break;
                } else if (loadStep == 17) {
                    gameScene.bgImages[2] = imageLoader.loadImage("bg4");
                    gameScene.itemImages = new Image[1];
                    gameScene.itemImages[0] = imageLoader.loadImage("daoju2");
                    break;
                } else if (loadStep == 18) {
                    gameScene.cardImages = new Image[3];
                    gameScene.cardImages[0] = imageLoader.loadImage("note0");
                    gameScene.cardImages[1] = imageLoader.loadImage("note1");
                    gameScene.cardImages[2] = imageLoader.loadImage("note2");
                    break;
                } else if (loadStep == 19) {
                    gameScene.beatData = toDigitBytes(readIniText(1));
                }
                break;
            case 37:
                if (loadStep > 2 && loadStep <= 9) {
                    playSpriteLoader.loadStage(3, Resources.djSpritesB);
                    break;
                } else if (loadStep == 10) {
                    playScrollers = new Scroller[8];
                    for (int i = 0; i < 8; i++) {
                        playScrollers[i] = new Scroller(playSpriteLoader, gameScene);
                    }
                    break;
                } else if (loadStep == 16) {
                    gameScene.bgImages = new Image[2];
                    gameScene.bgImages[0] = imageLoader.loadImage("bg5");
                    break;
                } else if (loadStep == 17) {
                    gameScene.itemImages = new Image[3];
                    for (int i = 0; i < 3; i++) {
                        if (i == 1) {
                            gameScene.itemImages[i] = imageLoader.loadImage("daoju3");
                        } else {
                            gameScene.itemImages[i] = imageLoader.loadImage(new StringBuffer().append("daoju").append(i).toString());
                        }
                    }
                    break;
                } else if (loadStep == 18) {
                    gameScene.cardImages = new Image[3];
                    gameScene.cardImages[0] = imageLoader.loadImage("note0");
                    gameScene.cardImages[1] = imageLoader.loadImage("note1");
                    gameScene.cardImages[2] = imageLoader.loadImage("note2");
                    break;
                } else if (loadStep == 19) {
                    gameScene.beatData = toDigitBytes(readIniText(1));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds gameScene.notes from beatData for the current difficulty and counts the playable
     * notes in spawnCount. Each kept entry gets a random lane 0..3 in column 0 and its value in
     * column 1; column 2 of a hold's first entry counts the hold's length.
     */
    public void initNotes() {
        gameScene.spawnCount = 0;
        gameScene.notes = new byte[gameScene.beatData.length][5];
        int head = 0;
        for (int i = 0; i < gameScene.notes.length; i++) {
            // A beat is kept when value % 4 is at most level + 1: level 0 keeps remainders 0 and
            // 1, level 2 keeps all. Skipped beats leave their row all zero.
            if (gameScene.beatData[i] != 0 && gameScene.beatData[i] % 4 <= gameScene.level + 1) {
                // Values 1 to 4 are single notes and end any hold; values from 5 up form holds.
                // Example with beatData 2, 5, 5, 5: entry 0 is a single note, entry 1 starts a
                // hold, and entries 2 and 3 lengthen it, so notes[1][2] is 3 and spawnCount is 2.
                if (gameScene.beatData[i] < 5) {
                    gameScene.spawnCount++;
                    head = 0;
                    gameScene.notes[i][1] = gameScene.beatData[i];
                } else {
                    if (head == 0) {
                        gameScene.spawnCount++;
                        head = i;
                        gameScene.notes[i][1] = gameScene.beatData[i];
                    }
                    gameScene.notes[head][2]++;
                }
                if (gameScene.beatData[i] != 0) {
                    // The absolute value of nextInt() % 4 gives a lane from 0 to 3.
                    gameScene.notes[i][0] = (byte) Math.abs(random.nextInt() % 4);
                }
            }
        }
        System.out.println(new StringBuffer().append("note total : ").append(gameScene.spawnCount).toString());
    }

    /**
     * Creates the player for songBase and applies the current volume; playback starts later
     * through musicState, once the game state is entered.
     */
    private void loadGameSound() {
        System.out.println("load game sound ====");
        startBgm(songBase);
        syncSoundLevel(soundLevel);
    }

    /**
     * Background, title art and the progress bar of the game loading screen.
     */
    private void paintLoadScreen(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, 0);
        graphics.drawImage(titleImage, 5, 5, 0);
        drawLoadingBar(graphics);
    }

    /**
     * Draws the bar frame, then covers everything right of loadStep / 20 of the width with flat
     * colour 0x858484, so the bar fills as loadStep rises to 20. On a 240-pixel-wide screen, step
     * 10 starts the cover at x 120.
     */
    public void drawLoadingBar(Graphics graphics) {
        graphics.drawImage(loadImages[0], 0, 293, 0);
        graphics.setClip(loadStep * KeyMapper.SCREEN_WIDTH / 20, 295, KeyMapper.SCREEN_WIDTH - loadStep * KeyMapper.SCREEN_WIDTH / 20, 23);
        graphics.setColor(8750212);
        graphics.fillRect(0, 295, KeyMapper.SCREEN_WIDTH, 23);
        graphics.setClip(0, 296, KeyMapper.SCREEN_WIDTH, 24);
        graphics.drawImage(loadImages[1], 120, 297, 17);
    }

    /**
     * Only the pause dialog is drawn; paint returns right after this call.
     */
    private void paintPaused(Graphics graphics) {
        fullDialog.paint(graphics, 120, 100, 17, 0, true);
    }

    /**
     * Only the left soft key (7) dismisses the pause overlay. If the pause came during game
     * loading, music is requested again. resumePending lets updateState resume game timers on the
     * next frame.
     */
    private void onPausedKey(int key) {
        if (key == 7) {
            overlayState = 0;
            fullDialog.reset();
            if (previousState == 11) {
                musicState = 2;
            }
            resumePending = true;
        }
    }

    /**
     * Yes/no sound question. One menu scroller marks the choice, at x 53 for row 1 and 133 for row
     * 2.
     */
    private void initSoundPrompt() {
        clearFlags();
        setFlag(1);
        backgroundImage = imageLoader.loadImage("menuprepare");
        titleImage = imageLoader.loadImage("title0");
        startScroller(Resources.menuSprites[0], 106, 53 + (selectedRow - 1) * 80, 184);
    }

    /**
     * Keeps the marker on the chosen answer, bobbing every second frame.
     */
    private void updateSoundPrompt() {
        setScrollerOffset(0, 53 + (selectedRow - 1) * 80, 184 + bounceOffsets[frameCounter / 2 % bounceOffsets.length]);
    }

    private void paintSoundPrompt(Graphics graphics) {
        int y = 125;
        paintTitleBg(graphics);
        drawTiledBar(graphics, dialogImages[0], 24, y, 90);
        DialogBox.drawText(graphics, "\u542f\u52a8\u58f0\u97f3?", 120, y + 20, 17, 0, 16777215);
        DialogBox.drawText(graphics, "\u662f", 75, y + 58, 20, 0, 16777215);
        DialogBox.drawText(graphics, "\u5426", 155, y + 58, 20, 0, 16777215);
        paintScrollers(graphics);
    }

    /**
     * Codes 4/14 select yes, 6/16 select no, and 5/7/15 confirm. Yes restores volume 2 when it was
     * 0, and no sets it to 0. The choice is saved to record 1 before the press-any-key screen.
     */
    private void onSoundKey(int key) {
        switch (key) {
            case 4:
            case 14:
                if (selectedRow != 1) {
                    selectedRow = 1;
                }
                break;
            case 5:
            case 7:
            case 15:
                if (selectedRow == 1) {
                    soundOn = true;
                    if (soundLevel == 0) {
                        soundLevel = 2;
                    }
                } else {
                    soundLevel = 0;
                    soundOn = false;
                }
                syncSoundLevel(soundLevel);
                saveData(1);
                setState(8);
                break;
            case 6:
            case 16:
                if (selectedRow != 2) {
                    selectedRow = 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * "Press any key" splash. Keys are handled directly in keyPressed, so this screen has no
     * queued key handler. musicState 2 with soundArgs {0, -1} starts the menu music.
     */
    private void initAnyKey() {
        clearFlags();
        textMode = true;
        if (backgroundImage == null) {
            backgroundImage = imageLoader.loadImage("menuprepare");
        }
        musicState = 2;
        menuImage = imageLoader.loadImage("menuprepare1");
        soundArgs[0] = 0;
        soundArgs[1] = -1;
    }

    /**
     * The prompt is hidden a third of the time: it shows while frameCounter / 8 % 3 is 1 or 2, so
     * 16 frames shown and 8 hidden. animFrame cycles through 0, 1 and 2.
     */
    private void paintAnyKey(Graphics graphics) {
        if (frameCounter / 8 % 3 != 0) {
            graphics.drawImage(menuImage, 120, 270, 17);
        }
        if (animFrame != 2) {
            animFrame++;
        } else {
            animFrame = 0;
        }
    }

    /**
     * Any mapped key except -100 opens the title menu.
     */
    private void onAnyKey(int key) {
        if (key != -100) {
            setState(-4);
        }
    }

    /**
     * Starts the first idle menu scroller (state 0). If all four are busy nothing starts, which is
     * why screens call stopScrollers first.
     */
    public void startScroller(byte type, int actionId, int x, int y) {
        for (int i = 0; i < menuScrollers.length; i++) {
            if (menuScrollers[i].state == 0) {
                menuScrollers[i].start(type, actionId, x, y);
                break;
            }
        }
    }

    /**
     * Moves scroller 0 or 1; other indices are ignored.
     */
    public void setScrollerOffset(int idx, int x, int y) {
        if (idx == 0) {
            menuScrollers[0].setOffset(x, y);
        } else if (idx == 1) {
            menuScrollers[1].setOffset(x, y);
        }
    }

    public void stopScrollers() {
        for (int i = 0; i < menuScrollers.length; i++) {
            menuScrollers[i].stop();
        }
    }

    /**
     * Advances each active scroller's animation as it draws it, so the animation speed follows the
     * paint rate.
     */
    public void paintScrollers(Graphics graphics) {
        for (int i = 0; i < menuScrollers.length; i++) {
            if (menuScrollers[i].state != 0) {
                menuScrollers[i].update();
                menuScrollers[i].paint(graphics, 0, 0);
            }
        }
    }

    /**
     * Collapses the panel and lets slidePanel grow it again.
     */
    public void resetPanel() {
        textMode = true;
        panelWidth = 0;
        panelHeight = 0;
    }

    /**
     * Grows the panel over steps frames. At frame target the size is (target dimension / steps) *
     * target, with the division done first; slidePanel(230, 160, 10, 5) gives 23 * 5 = 115 by 16 *
     * 5 = 80. After frame steps it snaps to the full size and turns textMode off.
     */
    public void slidePanel(int targetW, int targetH, int steps, int target) {
        if (textMode) {
            if (target <= steps) {
                panelWidth = targetW / steps * target;
                panelHeight = targetH / steps * target;
            } else {
                textMode = false;
                panelWidth = targetW;
                panelHeight = targetH;
            }
        }
    }

    /**
     * While shrinking is set and frameCounter is within steps, it takes 1 / steps of the current
     * size off each frame; when shrinking is off it zeroes the panel.
     */
    public void shrinkPanel(int steps) {
        if (shrinking) {
            if (frameCounter <= steps) {
                panelWidth -= panelWidth / steps;
                panelHeight -= panelHeight / steps;
            } else {
                shrinking = false;
            }
        } else {
            panelWidth = 0;
            panelHeight = 0;
        }
    }

    /**
     * Moves negative row offsets right by 35 per frame and pins any offset at or above zero to 0.
     * When the last row reaches exactly 0, the slide is over.
     */
    private void updateSlideIn() {
        if (menuEntering) {
            for (int i = 0; i < slideOffsets.length; i++) {
                if (slideOffsets[i] < 0) {
                    slideOffsets[i] += 35;
                }
                if (slideOffsets[i] == 0) {
                    slideOffsets[i] = 0;
                    if (i == slideOffsets.length - 1) {
                        menuEntering = false;
                        slideTimer = 0;
                    }
                }
                if (slideOffsets[i] >= 0) {
                    slideOffsets[i] = 0;
                }
            }
        }
    }

    /**
     * Mirror of updateSlideIn for bonusLevel: positive offsets move left by 35 per frame, and the
     * slide ends once the last row is at or below 0.
     */
    private void updateSlideOut() {
        if (bonusLevel) {
            for (int i = 0; i < slideOffsets.length; i++) {
                if (slideOffsets[i] > 0) {
                    slideOffsets[i] -= 35;
                }
                if (slideOffsets[i] <= 0 && i == slideOffsets.length - 1) {
                    bonusLevel = false;
                    slideTimer = 0;
                }
            }
        }
    }

    /**
     * Sets up the main menu: labels from GameStrings.mainMenuItems, minus the first one when there
     * is no save; two scrollers off-screen that animateMenuIn slides in; and a request for menu
     * music.
     */
    private void initTitle() {
        clearFlags();
        setFlag(1);
        menuEntering = true;
        frameCounter = 0;
        slideTimer = 0;
        isLocked = false;
        menuLabels = GameStrings.mainMenuItems;
        if (hasSaveData()) {
            defaultOffset = 0;
            panelHeight = 188;
        } else {
            defaultOffset = 1;
            panelHeight = 186;
        }
        // Example: nine labels without a save give rowCount 8, and row 1 shows label 1.
        rowCount = (byte) (menuLabels.length - defaultOffset);
        bonusSpacing = 100;
        menuSlide = 0;
        menuY = 106;
        menuSpacing = 22;
        slotCount = rowCount;
        slideOffsets = new int[slotCount];
        for (int i = 0; i < slotCount; i++) {
            slideOffsets[i] = 29;
        }
        if (backgroundImage == null) {
            backgroundImage = imageLoader.loadImage("titleBG");
        }
        ensureTitleImage();
        menuImage = null;
        menuImage = imageLoader.loadImage("menu0");
        selectImage = imageLoader.loadImage("menu1");
        barImage = imageLoader.loadImage("bar0");
        stopScrollers();
        startScroller(Resources.menuSprites[0], 106, -25, menuY);
        startScroller(Resources.menuSprites[0], 107, 265, menuY);
        musicState = 2;
        soundArgs[0] = 0;
        soundArgs[1] = -1;
    }

    /**
     * Also drops hudImages[2] during a game load; leaveGame loads it again.
     */
    private void clearTitleImages() {
        titleImage = null;
        cursorImage = null;
        menuImage = null;
        selectImage = null;
        barImage = null;
        hudImages[2] = null;
    }

    /**
     * For the first 15 frames, scroller 0 slides from -15 to 55 and scroller 1 from 255 to 185, 5
     * pixels per frame. Afterwards they bob beside the selected row and keys are accepted.
     */
    private void animateMenuIn() {
        if (slideTimer < 15) {
            slideTimer++;
            setScrollerOffset(0, -20 + slideTimer * 5, menuY + bounceOffsets[frameCounter % bounceOffsets.length]);
            setScrollerOffset(1, 260 - slideTimer * 5, menuY + bounceOffsets[frameCounter % bounceOffsets.length]);
        } else {
            menuEntering = false;
            setScrollerOffset(0, 55, menuY + (selectedRow - topRow) * menuSpacing + bounceOffsets[frameCounter / 3 % bounceOffsets.length]);
            setScrollerOffset(1, 185, menuY + (selectedRow - topRow) * menuSpacing + bounceOffsets[frameCounter / 3 % bounceOffsets.length]);
        }
    }

    /**
     * Each label comes from a strip: menuImage with 19-pixel rows, or selectImage with 21-pixel
     * rows for the highlighted one. Shifting the image up by row * height and clipping to one row
     * shows that label. barImage's lower half, drawn 13 pixels up, highlights the selected bar.
     */
    private void paintTitleMenu(Graphics graphics) {
        drawTiledBar(graphics, dialogImages[0], 24, 95, panelHeight);
        for (int i = 0; i < slotCount; i++) {
            int label = i + defaultOffset;
            if (i >= rowCount) {
                break;
            }
            graphics.setClip(slideOffsets[i], menuY + i * menuSpacing, 180, 13);
            graphics.drawImage(barImage, slideOffsets[i], menuY + i * menuSpacing, 20);
            if (i == selectedRow - topRow && !menuEntering) {
                graphics.setClip(slideOffsets[i] + 2, menuY + i * menuSpacing + 1, 180, 13);
                graphics.drawImage(barImage, slideOffsets[i] + 2, menuY + i * menuSpacing + 1 - 13, 20);
                graphics.setClip(slideOffsets[i], menuY + i * menuSpacing - 5, 180, 21);
                // topRow + label - 1 picks the strip row, so a hidden first label shifts the art
                // along with the text index.
                graphics.drawImage(selectImage, 120, menuY + i * menuSpacing - 5 - (topRow + label - 1) * 21, 17);
            } else {
                graphics.setClip(slideOffsets[i], menuY - 3 + i * menuSpacing, 180, 19);
                graphics.drawImage(menuImage, 120, menuY - 3 + i * menuSpacing - (topRow + label - 1) * 19, 17);
            }
        }
        paintScrollers(graphics);
    }

    /**
     * Starts a cursor sweep at x startVal on the selected row of a list at baseY with the given
     * row stride; the y sits 11 pixels above the row.
     */
    private void beginScroll(int startVal, int baseY, int stride) {
        frameCounter = 0;
        slideActive = true;
        setScrollPosX(startVal);
        setScrollPosY(baseY + (selectedRow - topRow) * stride - 11);
        computeScrollOffset();
    }

    private void setScrollValue(int value) {
        scrollValue = value;
    }

    private int getScrollValue() {
        return scrollValue;
    }

    /**
     * Sweep length in frames, rounded down to whole six-frame animation cycles: scrollValue 100
     * gives (12 - 1) / 6 * 6 = 6.
     */
    private void computeScrollOffset() {
        scrollTotal = (getScrollValue() / scrollUnit - 1) / stepOffsets.length * stepOffsets.length;
    }

    private int getScrollPosX() {
        return scrollPosX;
    }

    private int getScrollPosY() {
        return scrollPosY;
    }

    private void setScrollPosX(int value) {
        scrollPosX = value;
    }

    private void setScrollPosY(int value) {
        scrollPosY = value;
    }

    /**
     * Moves x in a straight line from -5 towards scrollValue over scrollTotal frames, and stops
     * the sweep once it passes that value.
     */
    private void updateScroll() {
        if (slideActive) {
            setScrollPosX(-5 + frameCounter * getScrollValue() / scrollTotal);
        }
        if (getScrollPosX() > getScrollValue()) {
            slideActive = false;
        }
    }

    /**
     * Clips to one 22-pixel frame and shifts the strip so the frame chosen by stepOffsets shows.
     */
    private void paintScroll(Graphics graphics) {
        if (slideActive) {
            graphics.setClip(getScrollPosX(), getScrollPosY(), 22, 22);
            graphics.drawImage(cursorImage, getScrollPosX() - stepOffsets[frameCounter % 6] * 22, getScrollPosY(), 0);
        }
    }

    /**
     * Sets the clip to the intersection of rectangle 1 and rectangle 2, or to zero size when they
     * do not overlap. Example: (0, 0, 100, 50) and (90, 10, 20, 20) overlap by 100 - 90 = 10 in x
     * and by 20 in y (limited by h2), giving the clip (90, 10, 10, 20).
     */
    public void clipTo(Graphics graphics, int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        int w;
        if (x2 >= x1 && x2 < x1 + w1 || x2 <= x1 && x2 + w2 > x1) {
            int span = x1 < x2 ? x1 + w1 - x2 : x2 + w2 - x1;
            w = span > w2 ? w2 : span;
        } else {
            w = 0;
        }
        int h;
        if (y2 >= y1 && y2 < y1 + h1 || y2 <= y1 && y2 + h2 > y1) {
            int span = y1 < y2 ? y1 + h1 - y2 : y2 + h2 - y1;
            h = span > h2 ? h2 : span;
        } else {
            h = 0;
        }
        graphics.setClip(x1 < x2 ? x2 : x1, y1 < y2 ? y2 : y1, w, h);
    }

    /**
     * Moves up one row. From row 1 it wraps to the last row and shows the last slotCount rows; 6
     * rows in 3 slots give row 6 with topRow 4.
     */
    private void moveCursorUp() {
        animFrame = 0;
        if (selectedRow > 1) {
            selectedRow--;
        } else {
            selectedRow = rowCount;
            topRow = (byte) (rowCount - (slotCount - 1));
        }
        if (selectedRow < topRow) {
            topRow = (byte) selectedRow;
        }
    }

    /**
     * Moves down one row. Past the last row it wraps to row 1 at the top, and topRow follows
     * whenever the cursor leaves the window.
     */
    private void moveCursorDown() {
        animFrame = 0;
        if (selectedRow < rowCount) {
            selectedRow++;
        } else {
            selectedRow = 1;
            topRow = 1;
        }
        if (selectedRow > topRow + (slotCount - 1)) {
            topRow++;
        }
    }

    /**
     * Codes 2/12 and 8/18 move the cursor, and 5/7/15 open the entry chosen by its label index.
     * The index adds defaultOffset, so hiding the Continue entry does not shift the mapping.
     */
    private void onTitleKey(int key) {
        if (menuEntering) {
            return;
        }
        switch (key) {
            case 2:
            case 12:
                moveCursorUp();
                break;
            case 5:
            case 7:
            case 15:
                switch (selectedRow + defaultOffset - 1) {
                    // Continue: reload the career save and the route unlocks, and mark the career
                    // screen so that Back goes to the title.
                    case 0: {
                        isLocked = true;
                        loadData(14);
                        loadData(16);
                        setState(16);
                        break;
                    }
                    case 1:
                        // New career: clear the career progress, then ask for a nickname.
                        resetCareer();
                        setState(14);
                        break;
                    case 2:
                        setState(17);
                        break;
                    case 3:
                        setState(19);
                        break;
                    case 4:
                        setState(2);
                        break;
                    case 5:
                        setState(4);
                        break;
                    case 6:
                        setState(3);
                        break;
                    case 7:
                        setState(-9);
                        break;
                    case 8:
                        setState(-7);
                        break;
                    default:
                        break;
                }
                break;
            case 8:
            case 18:
                moveCursorDown();
                break;
            default:
                break;
        }
    }

    /**
     * Route list; record 16 is read so the lock state is current.
     */
    private void initRouteMenu() {
        clearFlags();
        setFlag(1);
        setFlag(2);
        loadData(16);
        if (backgroundImage == null) {
            backgroundImage = imageLoader.loadImage("titleBG");
        }
        ensureTitleImage();
        if (barImage == null) {
            barImage = imageLoader.loadImage("bar0");
        }
        fuhaoImage = imageLoader.loadImage("fuhao3");
        menuLabels = GameStrings.routeNames;
        rowCount = (byte) menuLabels.length;
        slotCount = 3;
        menuY = 125;
        menuSpacing = 28;
    }

    private void updateRouteMenu() {
        setScrollerOffset(0, 50, menuY + (selectedRow - 1) * menuSpacing + bounceOffsets[frameCounter / 3 % bounceOffsets.length]);
        setScrollerOffset(1, 190, menuY + (selectedRow - 1) * menuSpacing + bounceOffsets[frameCounter / 3 % bounceOffsets.length]);
    }

    /**
     * A lock icon marks each row above unlockBits.
     */
    private void paintRouteMenu(Graphics graphics) {
        graphics.setColor(16777215);
        drawTiledBar(graphics, dialogImages[0], 24, menuY - 15, 14 + slotCount * menuSpacing);
        for (int i = 0; i < slotCount; i++) {
            graphics.setClip(0, menuY + i * menuSpacing, KeyMapper.SCREEN_WIDTH, 13);
            graphics.drawImage(barImage, 120, menuY + i * menuSpacing, 17);
            if (i == selectedRow - 1 && !menuEntering) {
                graphics.setClip(0, menuY + i * menuSpacing, KeyMapper.SCREEN_WIDTH, 13);
                graphics.drawImage(barImage, 120, menuY + i * menuSpacing - 12, 17);
            }
            graphics.setClip(0, menuY + i * menuSpacing - 2, KeyMapper.SCREEN_WIDTH, 20);
            TextDraw.draw(graphics, menuLabels[i], 120, menuY + i * menuSpacing - 2, 17, 0);
            if (i > getUnlockBits()) {
                graphics.setClip(50, menuY + i * menuSpacing - 9, 21, 23);
                graphics.drawImage(fuhaoImage, 50, menuY + i * menuSpacing - 9, 0);
            }
        }
        paintScrollers(graphics);
    }

    /**
     * The cursor wraps within rows 1..unlockBits + 1, and confirm starts the career only on a
     * route whose clearedLevels entry is 1.
     */
    private void onRouteKey(int key) {
        if (menuEntering) {
            return;
        }
        switch (key) {
            case 2:
            case 12:
                if (selectedRow > 1) {
                    selectedRow--;
                    break;
                }
                selectedRow = getUnlockBits() + 1;
                break;
            case 3:
                setState(-4);
                break;
            case 5:
            case 7:
                // clearedLevels is indexed by the 0-based route, hence selectedRow - 1.
                if (clearedLevels[selectedRow - 1] == 1) {
                    setRouteIndex((byte) (selectedRow - 1));
                    setState(16);
                }
                break;
            case 8:
            case 18:
                if (selectedRow < getUnlockBits() + 1) {
                    selectedRow++;
                    break;
                }
                selectedRow = 1;
                break;
            default:
                break;
        }
    }

    /**
     * Career briefing screen. careerLevel picks the style (careerMap), the modeId (careerModeIds)
     * and the track (careerTracks), so level 0..5 always plays style 0, 1, 2, 0, 1, 2. Difficulty
     * comes from careerDifficulties by route and level. Record 17 is read for the outfit count.
     */
    private void initCareer() {
        clearFlags();
        System.out.println(new StringBuffer().append("career == ").append(getCareerLevel()).toString());
        menuEntering = true;
        loadStep = 0;
        mode = Resources.playModeCareer;
        titleImage = null;
        outfitChanged = false;
        if (backgroundImage == null) {
            backgroundImage = imageLoader.loadImage("titleBG");
        }
        loadImages = new Image[2];
        loadImages[0] = imageLoader.loadImage("loading0");
        loadImages[1] = imageLoader.loadImage("loading1");
        setTransition(0);
        careerIndex = careerMap[getCareerLevel()];
        modeId = careerModeIds[careerIndex];
        songBase = careerTracks[getCareerLevel()];
        // Example: modeId 32 at level 1 gives songBase 1, and songIndex 1 * 2 + chartOffsets[2] = 2,
        // so mid2.ini is read.
        songIndex = songBase * 2 + chartOffsets[modeId - 30];
        gameScene.level = careerDifficulties[routeIndex][getCareerLevel()];
        stopScrollers();
        startScroller(Resources.menuSprites[0], 106, 30, 60);
        startScroller(Resources.menuSprites[0], 107, 210, 60);
        loadData(17);
    }

    /**
     * Frees the briefing art when leaving the career screen.
     */
    private void clearCareerImages() {
        titleImage = null;
        uiImages = null;
        menuImage = null;
        selectImage = null;
        barImage = null;
        gameImages = null;
    }

    /**
     * Starts a career from scratch: route 0, level 0, no name and a total of 0.
     */
    private void resetCareer() {
        mode = Resources.playModeCareer;
        newRecord = false;
        setRouteIndex((byte) 0);
        setSavedName("");
        setCareerLevel((byte) 0);
        setScore(0);
    }

    /**
     * Removes record 14, so the main menu hides Continue again.
     */
    private void clearCareerSave() {
        setHasSave(false);
        recordStore.clearRecord(14);
    }

    /**
     * Loads the career briefing one step per frame up to 20, then enables keys and icons; after
     * that each frame only runs the idle face timer. The scrollers bob at y 60 throughout.
     */
    private void updateCareerLoad() {
        if (outfitChanged) {
            faceImages[0] = null;
            faceImages[0] = imageLoader.loadImage(new StringBuffer().append("m").append(outfitIndex + 1).toString());
            outfitChanged = false;
        }
        switch (loadStep) {
            case 1:
                gameImages = new Image[2];
                gameImages[0] = imageLoader.loadImage("game0");
                // gameImages[1] is the badge, game1 to game3, of the style this level plays.
                gameImages[1] = imageLoader.loadImage(new StringBuffer().append("game").append(careerMap[getCareerLevel()] + 1).toString());
                break;
            case 3:
                barImage = imageLoader.loadImage("bar1");
                break;
            case 5:
                menuImage = imageLoader.loadImage("menu2");
                selectImage = imageLoader.loadImage("menu3");
                break;
            case 7:
                uiImages = new Image[4];
                uiImages[0] = imageLoader.loadImage("ui46");
                uiImages[1] = imageLoader.loadImage("number0");
                uiImages[2] = imageLoader.loadImage("ui49");
                uiImages[3] = imageLoader.loadImage("ui47");
                break;
            case 13:
                arrowImage = imageLoader.loadImage("arrow1");
                break;
            case 18:
                mainDialog.setBounds(220, 60);
                // The briefing text depends on both the level and the route.
                mainDialog.setText(GameStrings.tutorialDialogues[getCareerLevel()][getRouteIndex()]);
                break;
            case 20:
                menuEntering = false;
                setFlag(1);
                setFlag(2);
                break;
            default:
                break;
        }
        if (loadStep < 20) {
            loadStep++;
        } else {
            tickTransition();
        }
        setScrollerOffset(0, 30, 60 + bounceOffsets[frameCounter / 3 % bounceOffsets.length]);
        setScrollerOffset(1, 210, 60 + bounceOffsets[frameCounter / 3 % bounceOffsets.length]);
    }

    /**
     * Until loading ends only the progress bar shows. Afterwards it draws the figure, style badge,
     * level number, running total, the style label strip (27-pixel rows by careerIndex), the level
     * label strip (19-pixel rows by level), outfit arrows when there is more than one outfit, and
     * the scrolled briefing.
     */
    private void paintCareer(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, 0);
        if (menuEntering) {
            drawLoadingBar(graphics);
        } else {
            paintFaces(graphics, 145, 105, 1, transition);
            graphics.drawImage(gameImages[0], 15, 120, 0);
            graphics.drawImage(gameImages[1], 20, 125, 0);
            graphics.drawImage(uiImages[0], 5, 5, 0);
            drawNumberPanel(graphics, uiImages[1], 0, 0, 0, 0, 68, 5, 12, 15, getCareerLevel() + 1, false);
            graphics.setClip(100, 5, 140, 20);
            graphics.drawImage(uiImages[2], 160, -14, 17);
            graphics.setClip(0, 6, KeyMapper.SCREEN_WIDTH, 20);
            TextDraw.draw(graphics, String.valueOf(getScore()), 208, 6, 17, 1087487);
            graphics.setClip(0, 90, KeyMapper.SCREEN_WIDTH, 27);
            graphics.drawImage(menuImage, 20, 90 - careerIndex * 27, 0);
            graphics.setClip(0, 30, KeyMapper.SCREEN_WIDTH, 20);
            graphics.drawImage(uiImages[3], 120, 30, 17);
            graphics.setClip(0, 60, KeyMapper.SCREEN_WIDTH, 13);
            graphics.drawImage(barImage, 120, 60, 17);
            paintScrollers(graphics);
            graphics.setClip(0, 56, KeyMapper.SCREEN_WIDTH, 19);
            graphics.drawImage(selectImage, 120, 56 - getCareerLevel() * 19, 17);
            if (unlockedCount > 1) {
                drawArrow(graphics, 125 + frameCounter / 3 % 3, 145, 0);
                drawArrow(graphics, 215 - frameCounter / 3 % 3, 145, 1);
            }
            drawTiledBar(graphics, dialogImages[1], 6, 226, 68);
            mainDialog.paint(graphics, 115, 233, 17, 0, false);
            if (mainDialog.getLineCount() > 1) {
                graphics.setColor(0);
                graphics.fillRect(223, 231, 3, 57);
                graphics.setColor(16777215);
                // The thumb offset is scrollIndex * 12 / (lineCount - visibleLines); with 2 hidden
                // lines, scrolling by 1 moves it 6 pixels.
                graphics.fillRect(223, 231 + mainDialog.scrollIndex * 12 / (mainDialog.lineCount - mainDialog.visibleLines), 3, 45);
            }
        }
    }

    /**
     * Draws a body, an animated face and one hand. hand 0 uses hand2 at offset row 2, and anything
     * else uses hand1 at offset row 1. pattern selects a faceSequences sequence, and transition is
     * used as that pattern index.
     */
    public void paintFaces(Graphics graphics, int x, int y, int hand, int pattern) {
        graphics.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        graphics.drawImage(faceImages[0], x, y, 0);
        graphics.drawImage(faceImages[faceSequences[pattern][frameCounter / 2 % faceSequences[pattern].length] + 1], x + faceOffsets[0][0], y + faceOffsets[0][1], 0);
        if (hand == 0) {
            graphics.drawImage(faceImages[5], x + faceOffsets[2][0], y + faceOffsets[2][1], 0);
        } else {
            graphics.drawImage(faceImages[4], x + faceOffsets[1][0], y + faceOffsets[1][1], 0);
        }
    }

    /**
     * Up and down scroll the briefing and reset the idle face. 4/14 and 6/16 cycle the outfits
     * with wrap when more than one is unlocked, 5/7/15 start loading the game, and 3 goes back to
     * the route menu or, when isLocked, to the title.
     */
    private void onCareerKey(int key) {
        if (menuEntering) {
            return;
        }
        switch (key) {
            case 2:
            case 12:
                mainDialog.scrollUp();
                setTransition(0);
                break;
            case 3:
                if (!isLocked) {
                    setState(22);
                    break;
                }
                setState(-4);
                break;
            case 4:
            case 14:
                if (unlockedCount > 1) {
                    if (outfitIndex > 0) {
                        outfitIndex--;
                    } else {
                        outfitIndex = (byte) (unlockedCount - 1);
                    }
                    outfitChanged = true;
                }
                break;
            case 5:
            case 7:
            case 15:
                setState(11);
                break;
            case 6:
            case 16:
                if (unlockedCount > 1) {
                    if (outfitIndex < unlockedCount - 1) {
                        outfitIndex++;
                    } else {
                        outfitIndex = 0;
                    }
                    outfitChanged = true;
                }
                break;
            case 8:
            case 18:
                mainDialog.scrollDown();
                setTransition(0);
                break;
            default:
                break;
        }
    }

    /**
     * Sound options: row 1 toggles sound and row 2 sets the volume. Five option images go into
     * loadImages, which exitState frees on leaving.
     */
    public void initOptionMenu() {
        System.out.println("Init  option!");
        soundArgs[0] = 0;
        soundArgs[1] = -1;
        clearFlags();
        setFlag(2);
        panelWidth = 170;
        panelHeight = 150;
        menuY = 155;
        menuSpacing = 40;
        selectedRow = 1;
        loadImages = new Image[5];
        for (int i = 0; i < 5; i++) {
            loadImages[i] = imageLoader.loadImage(new StringBuffer().append("option").append(i).toString());
        }
        stopScrollers();
        startScroller(Resources.menuSprites[0], 106, 70, menuY);
        startScroller(Resources.menuSprites[0], 107, 170, menuY);
    }

    private void clearLoadImages() {
        loadImages = null;
    }

    private void updateOptionSlide() {
        setScrollerOffset(0, 70, menuY + bounceOffsets[frameCounter / 3 % bounceOffsets.length] + (selectedRow - 1) * menuSpacing);
        setScrollerOffset(1, 170, menuY + bounceOffsets[frameCounter / 3 % bounceOffsets.length] + (selectedRow - 1) * menuSpacing);
    }

    /**
     * Shows the game background when opened from a game, otherwise the title background. Strips of
     * loadImages[1] show the on/off state and labels, and of five 14-pixel volume cells the first
     * soundLevel are drawn.
     */
    public void paintOptions(Graphics graphics) {
        if (gameInited) {
            graphics.drawImage(backgroundImage, 0, 0, 0);
        } else {
            paintTitleBg(graphics);
        }
        int x = 24;
        int top = 110;
        drawTiledBar(graphics, dialogImages[0], x, top, panelHeight);
        int y = top + 10;
        graphics.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        graphics.drawImage(loadImages[0], 120, y, 17);
        graphics.setClip(0, y + 33, KeyMapper.SCREEN_WIDTH, 14);
        graphics.drawImage(loadImages[4], 120, y + 33, 17);
        graphics.setClip(0, y + 33 + menuSpacing, KeyMapper.SCREEN_WIDTH, 14);
        graphics.drawImage(loadImages[4], 120, y + 33 + menuSpacing, 17);
        graphics.setClip(0, y + 33 + (selectedRow - 1) * menuSpacing, KeyMapper.SCREEN_WIDTH, 14);
        graphics.drawImage(loadImages[4], 120, y + 33 + (selectedRow - 1) * menuSpacing - 14, 17);
        graphics.setClip(0, y + 30, KeyMapper.SCREEN_WIDTH, 19);
        // The on/off strip row moves 19 pixels up when sound is off.
        graphics.drawImage(loadImages[1], 120, y + 30 - (soundOn ? 0 : 19), 17);
        graphics.setClip(50, y + 30 + menuSpacing, 150, 19);
        graphics.drawImage(loadImages[1], 120, y + 30 + menuSpacing - 38, 17);
        graphics.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        graphics.setColor(16777215);
        graphics.drawImage(loadImages[2], x + 52, y + menuSpacing + 50, 0);
        for (int i = 0; i < 5; i++) {
            graphics.setClip(x + 53 + i * 17, y + menuSpacing + 51, 14, 32);
            if (i < soundLevel) {
                // x + 53 + i * 17 - i * 14 lines up the image's i-th 14-pixel cell with the i-th
                // slot, 17 pixels apart; i = 2 draws the image at x + 59 under a clip at x + 87.
                graphics.drawImage(loadImages[3], x + 53 + i * 17 - i * 14, y + menuSpacing + 51, 0);
            }
        }
        paintScrollers(graphics);
    }

    /**
     * Up and down switch rows. Left and right toggle sound on row 1 and step the volume from 0 to
     * 5 on row 2. 3 saves record 1 and returns to the previous screen. Menu music starts here only
     * when no game is running, since game music belongs to the game player.
     */
    protected void onOptionKey(int key) {
        if (fadeOut) {
            return;
        }
        switch (key) {
            case 2:
            case 8:
            case 12:
            case 18:
                if (selectedRow == 1) {
                    selectedRow = 2;
                } else {
                    selectedRow = 1;
                }
                setScrollerOffset(0, 70, menuY + (selectedRow - 1) * menuSpacing);
                setScrollerOffset(1, 170, menuY + (selectedRow - 1) * menuSpacing);
                break;
            case 3:
                if (soundOn && soundLevel > 0) {
                    syncSoundLevel(soundLevel);
                }
                saveData(1);
                setState(previousState);
                break;
            case 4:
            case 14:
                if (selectedRow == 1) {
                    if (soundOn) {
                        soundOn = false;
                        if (soundLevel > 0) {
                            sfxPlayer.stopAndRewind();
                        }
                    } else {
                        soundOn = true;
                        if (soundLevel > 0) {
                            if (!gameInited) {
                                sfxPlayer.play(0, -1);
                            }
                            syncSoundLevel(soundLevel);
                        }
                    }
                } else if (selectedRow == 2 && soundLevel > 0) {
                    soundLevel--;
                    syncSoundLevel(soundLevel);
                    if (soundLevel == 0) {
                        sfxPlayer.stopAndRewind();
                    }
                }
                break;
            case 6:
            case 16:
                if (selectedRow == 1) {
                    if (soundOn) {
                        soundOn = false;
                        if (soundLevel > 0) {
                            sfxPlayer.stopAndRewind();
                        }
                    } else {
                        soundOn = true;
                        if (soundLevel > 0) {
                            if (!gameInited) {
                                sfxPlayer.play(0, -1);
                            }
                            syncSoundLevel(soundLevel);
                        }
                    }
                } else if (selectedRow == 2 && soundLevel < 5) {
                    // Raising the volume from 0 restarts the menu music, which stopped when the
                    // level reached 0.
                    if (!gameInited && soundLevel == 0 && soundOn) {
                        sfxPlayer.play(0, -1);
                    }
                    soundLevel++;
                    syncSoundLevel(soundLevel);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies the volume to whichever players exist.
     */
    private void syncSoundLevel(int level) {
        if (bgmPlayer != null) {
            bgmPlayer.setVolume(level);
        }
        if (sfxPlayer != null) {
            sfxPlayer.setVolume(level);
        }
    }

    public void onIdle() {
    }

    /**
     * Two-row ranking menu; record 2 is read so the career table is current.
     */
    private void initRankingMenu() {
        clearFlags();
        setFlag(1);
        setFlag(2);
        menuLabels = GameStrings.rankingMenu;
        rowCount = (byte) menuLabels.length;
        menuSlide = 0;
        menuY = 150;
        menuSpacing = 28;
        barImage = imageLoader.loadImage("bar0");
        ensureTitleImage();
        menuEntering = true;
        slideOffsets = new int[2];
        slideOffsets[0] = 29;
        slideOffsets[1] = 29;
        stopScrollers();
        startScroller(Resources.menuSprites[0], 106, 40, menuY);
        startScroller(Resources.menuSprites[0], 107, 200, menuY);
        loadData(2);
    }

    private void updateRankingMenu() {
        animateMenuIn();
        setScrollerOffset(0, 40, menuY + (selectedRow - 1) * menuSpacing + bounceOffsets[frameCounter / 3 % bounceOffsets.length]);
        setScrollerOffset(1, 200, menuY + (selectedRow - 1) * menuSpacing + bounceOffsets[frameCounter / 3 % bounceOffsets.length]);
    }

    private void paintRankingMenu(Graphics graphics) {
        drawTiledBar(graphics, dialogImages[0], 24, menuY - 20, 80);
        graphics.setColor(16777215);
        for (int i = 0; i < rowCount; i++) {
            graphics.setClip(0, menuY + i * menuSpacing, KeyMapper.SCREEN_WIDTH, 13);
            graphics.drawImage(barImage, slideOffsets[i], menuY + i * menuSpacing, 0);
            if (i == selectedRow - 1) {
                graphics.drawImage(barImage, slideOffsets[i], menuY + i * menuSpacing - 12, 0);
            }
            graphics.setClip(0, menuY + i * menuSpacing - 2, KeyMapper.SCREEN_WIDTH, 20);
            TextDraw.draw(graphics, GameStrings.rankingMenu[i], 120, menuY + i * menuSpacing - 2, 17, 1051283);
        }
        paintScrollers(graphics);
    }

    /**
     * Row 1 opens the career high scores, and row 2 opens the per-style score lists through the
     * song menu (state 7).
     */
    private void onRankingKey(int key) {
        switch (key) {
            case 2:
            case 12:
                moveCursorUp();
                break;
            case 3:
                setState(-4);
                break;
            case 5:
            case 7:
            case 15:
                if (selectedRow == 1) {
                    setState(20);
                    break;
                }
                setState(7);
                break;
            case 8:
            case 18:
                moveCursorDown();
                break;
            default:
                break;
        }
    }

    /**
     * Career high-score screen, with medals in selectImage and two scrollers above the list.
     */
    private void initHighScore() {
        clearFlags();
        setFlag(2);
        barImage = imageLoader.loadImage("bar1");
        menuImage = imageLoader.loadImage("ui45");
        selectImage = imageLoader.loadImage("ui44");
        rowCount = 5;
        menuY = 90;
        menuSpacing = 26;
        textScroll = 30;
        stopScrollers();
        startScroller(Resources.menuSprites[0], 106, 80, menuY - 50);
        startScroller(Resources.menuSprites[0], 107, 160, menuY - 50);
    }

    private void clearHighScoreImages() {
        barImage = null;
        menuImage = null;
        selectImage = null;
    }

    private void updateHighScore() {
        setScrollerOffset(0, 60, menuY - 50 + bounceOffsets[frameCounter / 2 % bounceOffsets.length]);
        setScrollerOffset(1, 180, menuY - 50 + bounceOffsets[frameCounter / 2 % bounceOffsets.length]);
    }

    /**
     * Five rows from playerNames and playerScores; the first three get a medal from selectImage,
     * 16 pixels per medal.
     */
    private void paintHighScores(Graphics graphics) {
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, 0, 20);
        }
        drawTiledBar(graphics, dialogImages[1], 6, menuY - 20, 5 * menuSpacing + 30);
        paintScrollers(graphics);
        graphics.setClip(0, menuY - 60, KeyMapper.SCREEN_WIDTH, 100);
        graphics.drawImage(menuImage, 120, menuY - 60, 17);
        for (int i = 0; i < rowCount; i++) {
            graphics.setClip(0, menuY + i * menuSpacing, KeyMapper.SCREEN_WIDTH, 13);
            graphics.drawImage(barImage, 120, menuY + i * menuSpacing, 17);
            graphics.setClip(0, menuY + i * menuSpacing - 2, KeyMapper.SCREEN_WIDTH, 20);
            DialogBox.drawText(graphics, new StringBuffer().append(i + 1).append(" ").append(playerNames[i]).toString(), 34, menuY + i * menuSpacing - 2, 0, 0, 16777215);
            DialogBox.drawText(graphics, String.valueOf(playerScores[i]), 190, menuY + i * menuSpacing - 2, 24, 0, 16777215);
            if (i < 3) {
                graphics.setClip(11, menuY + i * menuSpacing - 3, 16, 18);
                graphics.drawImage(selectImage, 11 - i * 16, menuY + i * menuSpacing - 3, 0);
            }
        }
    }

    /**
     * Marquee for text wider than w: textScroll moves 2 pixels left per call, and once it would
     * pass -textWidth - 20 it jumps forward by textWidth + 80, where the trailing copy was.
     * Example: width 100 and textScroll -119 gives -119 + 100 + 80 = 61.
     */
    private void drawScrollingText(Graphics graphics, String text, int x, int y, int w) {
        int textWidth = smallFont.stringWidth(text);
        graphics.setColor(0);
        graphics.setClip(x, y, w, 20);
        if (textWidth > w) {
            textScroll = textScroll - 2 < -textWidth - 20 ? textScroll + textWidth + 80 : textScroll - 2;
            TextDraw.draw(graphics, text, textScroll, y, 0, 2175665);
            graphics.setColor(0);
            TextDraw.draw(graphics, text, textScroll + textWidth + 80, y, 0, 2175665);
        } else {
            TextDraw.draw(graphics, text, textScroll, y, 0, 2175665);
        }
    }

    private void onHighScoreKey(int key) {
        switch (key) {
            case 3:
                setState(19);
                break;
            default:
                break;
        }
    }

    /**
     * The score browser (state 7) first shows the style carousel; choosing a style switches the
     * same state to that mode's score list.
     */
    private void startSongMenu() {
        listMode = false;
        initStyleMenu();
    }

    private void updateSongMenu() {
        if (!listMode) {
            if (barImage == null) {
                barImage = imageLoader.loadImage("bar0");
            }
            updateStyleMenu();
        } else {
            updateScoreList();
        }
    }

    private void finishSongMenu() {
    }

    private void paintSongMenu(Graphics graphics) {
        if (!listMode) {
            paintStyleMenu(graphics);
        } else {
            paintScoreList(graphics);
        }
    }

    /**
     * Switches state 7 to the chosen mode's score list; selectedRow becomes a 0-based difficulty
     * tab.
     */
    private void initScoreList() {
        clearFlags();
        setFlag(2);
        loadScores();
        selectedRow = 0;
        listMode = true;
        menuEntering = true;
        menuY = 150;
        menuSpacing = 26;
        barImage = imageLoader.loadImage("bar1");
        fuhaoImage = imageLoader.loadImage("level");
    }

    /**
     * Allocates fresh tables, then fills them from record modeId - 30 + 6 (mode 32 reads record
     * 8), or from the defaults when that record is missing.
     */
    private void loadScores() {
        nameTable = new String[3][5];
        scoreTable = new int[3][5];
        if (!loadData(modeId - 30 + 6)) {
            for (int i = 0; i < 3; i++) {
                System.arraycopy(defaultNames[i], 0, nameTable[i], 0, 5);
                System.arraycopy(defaultScores[i], 0, scoreTable[i], 0, 5);
            }
        }
    }

    private void updateScoreList() {
        updateSlideIn();
    }

    /**
     * Draws rank, name and score rows for difficulty selectedRow, the style badge, and for modes
     * other than 31, 33 and 34 a difficulty label with arrows; initResult records those three
     * modes in row 0 only.
     */
    private void paintScoreList(Graphics graphics) {
        drawTiledBar(graphics, dialogImages[1], 6, menuY - 14, 14 + 5 * menuSpacing);
        for (int i = 0; i < 5; i++) {
            graphics.setClip(0, menuY + i * menuSpacing, KeyMapper.SCREEN_WIDTH, 13);
            graphics.drawImage(barImage, 120, menuY + i * menuSpacing, 17);
            graphics.setClip(0, menuY + i * menuSpacing - 2, KeyMapper.SCREEN_WIDTH, 20);
            TextDraw.draw(graphics, String.valueOf(i + 1), 35, menuY + i * menuSpacing - 2, 0, 9660168);
            DialogBox.drawText(graphics, nameTable[selectedRow][i], 48, menuY + i * menuSpacing - 2, 0, 0, 16777215);
            DialogBox.drawText(graphics, String.valueOf(scoreTable[selectedRow][i]), 200, menuY + i * menuSpacing - 2, 24, 0, 16777215);
        }
        graphics.setClip(10, 20, 94, 101);
        graphics.drawImage(gameImages[0], 10, 20, 20);
        graphics.drawImage(gameImages[badgeOffsets[modeId - 30] + 1], 15, 25, 20);
        if (modeId != 31 && modeId != 34 && modeId != 33) {
            graphics.setClip(147, 58, 72, 19);
            graphics.drawImage(fuhaoImage, 147, 58 - selectedRow * 19, 0);
            drawArrow(graphics, 110 + frameCounter / 2 % 2 * 2, 60, 0);
            drawArrow(graphics, 210 - frameCounter / 2 % 2 * 2, 60, 1);
        }
    }

    /**
     * In the list, 3 returns to the carousel at style 1 with its text, and 4/14 or 6/16 cycle the
     * difficulty 0..2 in modes that have difficulties.
     */
    protected void onScoreKey(int key) {
        if (!listMode) {
            onStyleKey(key);
        } else {
            if (menuEntering) {
                return;
            }
            switch (key) {
                case 3:
                    listMode = false;
                    barImage = null;
                    selectedRow = 1;
                    setFlag(1);
                    mainDialog.setBounds(220, 68);
                    mainDialog.setText(GameStrings.styleTexts[selectedRow]);
                    break;
                case 4:
                case 14:
                    if (modeId != 31 && modeId != 34 && modeId != 33) {
                        selectedRow--;
                        if (selectedRow < 0) {
                            selectedRow = 2;
                        }
                    }
                    break;
                case 6:
                case 16:
                    if (modeId != 31 && modeId != 34 && modeId != 33) {
                        selectedRow++;
                        if (selectedRow > 2) {
                            selectedRow = 0;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * State 4 shows help, which becomes the style text once a game has run; state 3 shows the
     * about text. Both use the scrolling dialog with the panel growing in.
     */
    public void initIntro() {
        clearFlags();
        setFlag(2);
        panelWidth = 0;
        panelHeight = 0;
        textMode = true;
        dialogScroll = 0;
        mainDialog.setBounds(200, 150);
        if (state == 4) {
            if (!gameInited) {
                mainDialog.setText("\u6fc0\u60c5\u6d3e\u5bf9\uff0c\u4f60\u5c31\u662f\u4e3b\u89d2\uff0c\u65e0\u8bba\u4f55\u65f6\u4f55\u5730\uff0c\u8bf7\u968f\u65f6\u52a0\u5165\u6211\u4eec\u7684\u7535\u821e\u6d3e\u5bf9\uff0c\u611f\u53d7\u8282\u594f\u4e0e\u52a8\u611f\u7684\u9b45\u529b\uff01\u5237\u65b0\u5168\u7403\u7684\u6392\u884c\uff01/n3\u79cd\u4e0d\u540c\u97f3\u4e50\u6e38\u620f\u7684\u65b9\u5f0f\uff0c\u4ee5\u53ca6\u9996\u4e0d\u540c\u98ce\u683c\u7684\u4e50\u66f2\u53ef\u4ee5\u81ea\u7531\u9009\u62e9\u3002/n/n\u73b0\u573a\u79c0,\u51fb\u6253\u4e0d\u540c\u97f3\u8f68\u4e0a\u7684\u8282\u62cd\u30024/5/6\u952e\uff1a\u51fb\u6253\u3002/n/n\u5927\u5408\u594f,\u8ddf\u7740\u6307\u6325\u7ebf\uff0c\u5b8c\u6210\u5927\u5408\u594f\u7684\u6bcf\u4e2a\u4f4d\u7f6e\u4e0a\u7684\u6f14\u594f\u30025\u952e\uff1a\u6f14\u594f\u3002/n/nDJ\u4e4b\u738b,\u6293\u4f4f\u5728\u789f\u673a\u4e0a\u51fa\u73b0\u7684\u6bcf\u4e2a\u97f3\u4e50\u8282\u62cd\u3002\u63092\u30018\u6216\u8005\u4e0a\u3001\u4e0b\u952e\u6765\u64cd\u4f5c\u3002/n/n\u80fd\u91cf\u69fd\u6ee1\u540e\uff0c\u6309\"0\"\u952e\u6fc0\u6d3b\u80fd\u91cf\uff0c\u5206\u6570\u52a0\u500d!/n\u597d\u597d\u4eab\u53d7\u97f3\u4e50\u5e26\u7ed9\u4f60\u7684\u5feb\u4e50\u5427\uff01");
            } else {
                mainDialog.setText(GameStrings.styleTexts[careerIndex]);
            }
        } else {
            mainDialog.setText("\u7535\u821e\u6d3e\u5bf9-\u7ecf\u5178\u7248/n\u7248\u672c\u53f7 1.0/n\u5173\u4e8e\uff1a\u793a\u4f8b\u6e38\u620f/n\u66f4\u591a\u6e38\u620f\uff1agames.example/n\u5f00\u53d1\u5546:\u793a\u4f8b\u8f6f\u4ef6\u6709\u9650\u516c\u53f8/n\u4e3b\u9875\uff1a/nwww.studio.example/n\u90ae\u7bb1\uff1a/nsupport@studio.example/n\u5ba2\u670d\u7535\u8bdd\uff1a/n000-00000000");
        }
    }

    /**
     * Moves dialogPos 16 pixels per call towards target, then ends the fade.
     */
    private void slideDialogIn(int target) {
        if (fadeOut) {
            if (dialogPos < target) {
                dialogPos += 16;
            } else {
                dialogPos = target;
                fadeOut = false;
            }
        }
    }

    /**
     * Centres the panel for its current height. Opened from a game, it uses the game background
     * and moves the panel up 15 pixels.
     */
    public void paintIntroDialog(Graphics graphics) {
        int y = 105 + (160 - panelHeight) / 2;
        int y2 = 116;
        if (gameInited) {
            graphics.drawImage(backgroundImage, 0, 0, 0);
            y -= 15;
            y2 -= 15;
        } else {
            paintTitleBg(graphics);
        }
        drawTiledBar(graphics, dialogImages[1], 6, y, panelHeight);
        mainDialog.paint(graphics, 115, y2, 17, dialogScroll, true);
        if (mainDialog.getLineCount() > 1) {
            graphics.setColor(0);
            graphics.fillRect(223, y2 + 5, 3, 135);
            graphics.setColor(16777215);
            // The thumb moves 34 / (lines - 1) pixels per scrolled line.
            graphics.fillRect(223, y2 + 5 + dialogScroll * 34 / (mainDialog.getLineCount() - 1), 3, 100);
        }
    }

    /**
     * Up and down scroll within the text; 3 returns to the screen this was opened from.
     */
    protected void onIntroKey(int key) {
        switch (key) {
            case 2:
            case 12:
                if (dialogScroll > 0) {
                    dialogScroll--;
                }
                break;
            case 3:
                setState(previousState);
                break;
            case 8:
            case 18:
                if (dialogScroll < mainDialog.getLineCount() - 1) {
                    dialogScroll++;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Band of height h with 2-pixel color2 edges around a color1 fill; it leaves the clip 5 pixels
     * inside the top and bottom for the caller's text.
     */
    public void drawBanner(Graphics graphics, int color1, int color2, int h, int y) {
        graphics.setClip(0, y, KeyMapper.SCREEN_WIDTH, h);
        graphics.setColor(color2);
        graphics.fillRect(0, y, KeyMapper.SCREEN_WIDTH, 2);
        graphics.fillRect(0, y + h - 2, KeyMapper.SCREEN_WIDTH, 2);
        graphics.setColor(color1);
        graphics.fillRect(0, y + 2, KeyMapper.SCREEN_WIDTH, h - 4);
        graphics.setClip(0, y + 5, KeyMapper.SCREEN_WIDTH, h - 10);
    }

    /**
     * Scores the finished game and decides the popups. Free play inserts the score plus 50 per
     * combo into the mode table. Career adds it to the running total, then either advances a level
     * or, after the last one, records the career table, may open the next route and deletes the
     * save. Reaching the route's score threshold can unlock an outfit.
     */
    private void initResult() {
        clearFlags();
        // Free play shows one soft-key icon; career shows flags 6 and 7 between levels and flag 9
        // after the last level, when record 16 is also saved.
        if (mode == Resources.playModeFree) {
            setFlag(1);
        } else {
            if (getCareerLevel() < levelCount - 1) {
                setFlag(6);
                setFlag(7);
            } else {
                saveData(16);
                setFlag(9);
            }
            isLocked = true;
        }
        resetPanel();
        bonusOpen = false;
        newWearOpen = false;
        nameEntryActive = false;
        menuEntering = true;
        displayScore = gameScene.score;
        if (mode == Resources.playModeFree) {
            if (modeId != 31 && modeId != 34 && modeId != 33) {
                // Example: a score of 12000 with 30 combos inserts 13500.
                insertScore(gameScene.score + gameScene.comboCount * 50, scoreTable[gameScene.level], nameTable[gameScene.level]);
            } else {
                insertScore(gameScene.score + gameScene.comboCount * 50, scoreTable[0], nameTable[0]);
            }
            mainDialog.setBounds(220, 60);
            if (rank <= 5) {
                mainDialog.setText(new StringBuffer().append(GameStrings.rankMessageParts[0]).append(rank).append(GameStrings.rankMessageParts[1]).toString());
            } else {
                mainDialog.setText("\u522b\u7070\u5fc3\uff01\u518d\u6765\u4e00\u6b21\uff01");
            }
        } else {
            addScore(gameScene.score + gameScene.comboCount * 50);
            if (getCareerLevel() < levelCount - 1) {
                advanceCareerLevel();
                saveCareer();
            } else {
                newRecord = true;
                insertScore(getScore(), playerScores, playerNames);
                saveData(2);
                secondDialog.setBounds(200, 55);
                secondDialog.setText(GameStrings.completionMessages[getRouteIndex()][0]);
                // Only routes 0 and 1 can open a next route, and each only once.
                if (getRouteIndex() != 2 && clearedLevels[getRouteIndex() + 1] != 1) {
                    bonusOpen = true;
                    mainDialog.setBounds(180, 40);
                    mainDialog.setText("\u65b0\u7684\u751f\u6daf\u6a21\u5f0f\u5f00\u901a!");
                    unlockNextMode();
                    saveData(16);
                }
                clearCareerSave();
            }
            // Example: on route 0 a total of 30000 or more raises unlockedCount from 1 to 2.
            // Record 17 is saved whenever the threshold is met.
            if (getScore() >= scoreThresholds[getRouteIndex()]) {
                if (unlockedCount <= getRouteIndex() + 1) {
                    unlockedCount = (byte) (getRouteIndex() + 2);
                    newWearOpen = true;
                    if (!bonusOpen) {
                        mainDialog.setBounds(180, 40);
                        mainDialog.setText("\u606d\u559c\u4f60\u83b7\u5f97\u65b0\u7684\u8863\u670d!");
                    }
                }
                saveData(17);
            }
        }
        if (backgroundImage == null) {
            backgroundImage = imageLoader.loadImage("titleBG");
        }
        titleImage = imageLoader.loadImage("title1");
        barImage = imageLoader.loadImage("bar1");
        // Result row labels per mode; rowCount sets how many value rows paintResult draws.
        resultLabelIds = Resources.resultRows[modeId - 30];
        rowCount = (byte) resultLabelIds.length;
    }

    private void clearResultImages() {
        titleImage = null;
        barImage = null;
        secondDialog.reset();
    }

    /**
     * Counts displayScore up by 40 per frame from the raw score while frameCounter * 40 is below
     * the combo bonus, then shows the exact total; a 1500 bonus takes 38 frames.
     */
    private void updateResult() {
        int bonus = gameScene.comboCount * 50;
        if (nameEntryActive) {
            displayScore = gameScene.score + bonus;
            tickNameCursor();
        } else {
            slidePanel(0, 50, 5, frameCounter);
            if (frameCounter * 40 < bonus) {
                displayScore += 40;
            } else {
                displayScore = gameScene.score + bonus;
            }
        }
    }

    /**
     * Rows are centred between y 60 and 228, 24 pixels apart, so 6 rows start at 60 + (168 - 144)
     * / 2 = 72. Values are right-aligned at x 180 (anchor 24 is TOP | RIGHT).
     */
    private void paintResult(Graphics graphics) {
        int bottom = 228;
        int top = 60;
        int rowH = 24;
        int startY = top + (bottom - top - rowCount * rowH >> 1);
        int textOff = -2;
        int valueX = 180;
        graphics.drawImage(backgroundImage, 0, 0, 0);
        graphics.drawImage(titleImage, 8, 5, 0);
        if (mode == Resources.playModeFree) {
            drawTiledBar(graphics, dialogImages[1], 6, startY - 15, 16 + rowCount * rowH);
        } else {
            drawTiledBar(graphics, dialogImages[1], 6, startY - 15, 16 + (rowCount + 1) * rowH);
        }
        for (int i = 0; i < rowCount; i++) {
            graphics.setClip(0, startY + i * rowH, KeyMapper.SCREEN_WIDTH, 13);
            graphics.drawImage(barImage, 120, startY + i * rowH, 17);
            graphics.setClip(20, startY + i * rowH + textOff, 120, 20);
            TextDraw.draw(graphics, GameStrings.resultLabels[resultLabelIds[i]], 30, startY + i * rowH + textOff, 0, 0);
        }
        graphics.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        switch (modeId) {
            case 30:
                // Percentage of hits over spawnCount, using integer division. A chart with no
                // playable notes gives spawnCount 0 here.
                DialogBox.drawText(graphics, new StringBuffer().append((gameScene.hitCount + gameScene.goodCount) * 100 / gameScene.spawnCount).append("%").toString(), valueX, startY + textOff, 24, 0, 16777215);
                DialogBox.drawText(graphics, String.valueOf(gameScene.hitCount), valueX, startY + textOff + rowH, 24, 0, 16777215);
                DialogBox.drawText(graphics, String.valueOf(gameScene.goodCount), valueX, startY + textOff + rowH * 2, 24, 0, 16777215);
                DialogBox.drawText(graphics, String.valueOf(gameScene.failCount), valueX, startY + textOff + rowH * 3, 24, 0, 16777215);
                DialogBox.drawText(graphics, String.valueOf(gameScene.comboCount), valueX, startY + textOff + rowH * 4, 24, 0, 16777215);
                DialogBox.drawText(graphics, String.valueOf(displayScore), valueX, startY + textOff + rowH * 5, 24, 0, 16777215);
                break;
            case 31:
                DialogBox.drawText(graphics, String.valueOf(gameScene.hitCount), valueX, startY + textOff, 24, 0, 16777215);
                DialogBox.drawText(graphics, String.valueOf(gameScene.level), valueX, startY + textOff + rowH, 24, 0, 16777215);
                DialogBox.drawText(graphics, String.valueOf(gameScene.comboCount), valueX, startY + textOff + rowH * 2, 24, 0, 16777215);
                DialogBox.drawText(graphics, String.valueOf(displayScore), valueX, startY + textOff + rowH * 3, 24, 0, 16777215);
                break;
            case 32:
                DialogBox.drawText(graphics, new StringBuffer().append((gameScene.hitCount + gameScene.goodCount) * 100 / gameScene.spawnCount).append("%").toString(), valueX, startY + textOff, 24, 0, 16777215);
                DialogBox.drawText(graphics, String.valueOf(gameScene.hitCount), valueX, startY + textOff + rowH, 24, 0, 16777215);
                DialogBox.drawText(graphics, String.valueOf(gameScene.goodCount), valueX, startY + textOff + rowH * 2, 24, 0, 16777215);
                DialogBox.drawText(graphics, String.valueOf(gameScene.failCount), valueX, startY + textOff + rowH * 3, 24, 0, 16777215);
                DialogBox.drawText(graphics, String.valueOf(gameScene.comboCount), valueX, startY + textOff + rowH * 4, 24, 0, 16777215);
                DialogBox.drawText(graphics, String.valueOf(displayScore), valueX, startY + textOff + rowH * 5, 24, 0, 16777215);
                break;
            case 33:
                // Time as minutes'seconds from elapsedSec: 125 gives 2'5.
                DialogBox.drawText(graphics, new StringBuffer().append(gameScene.elapsedSec / 60).append("'").append(gameScene.elapsedSec % 60).toString(), valueX, startY + textOff, 24, 0, 16777215);
                DialogBox.drawText(graphics, String.valueOf(gameScene.hitCount), valueX, startY + textOff + rowH, 24, 0, 16777215);
                DialogBox.drawText(graphics, String.valueOf(gameScene.comboCount), valueX, startY + textOff + rowH * 2, 24, 0, 16777215);
                DialogBox.drawText(graphics, String.valueOf(displayScore), valueX, startY + textOff + rowH * 3, 24, 0, 16777215);
                break;
            case 34:
                DialogBox.drawText(graphics, new StringBuffer().append(gameScene.elapsedSec / 60).append("'").append(gameScene.elapsedSec % 60).toString(), valueX, startY + textOff, 24, 0, 16777215);
                DialogBox.drawText(graphics, String.valueOf(gameScene.comboCount), valueX, startY + textOff + rowH, 24, 0, 16777215);
                DialogBox.drawText(graphics, String.valueOf(displayScore), valueX, startY + textOff + rowH * 2, 24, 0, 16777215);
                break;
            case 35:
                DialogBox.drawText(graphics, new StringBuffer().append(gameScene.hitCount + gameScene.goodCount).append("/").append(gameScene.spawnCount).toString(), valueX, startY + textOff, 24, 0, 16777215);
                DialogBox.drawText(graphics, String.valueOf(gameScene.hitCount), valueX, startY + textOff + rowH, 24, 0, 16777215);
                DialogBox.drawText(graphics, String.valueOf(gameScene.goodCount), valueX, startY + textOff + rowH * 2, 24, 0, 16777215);
                DialogBox.drawText(graphics, String.valueOf(gameScene.failCount), valueX, startY + textOff + rowH * 3, 24, 0, 16777215);
                DialogBox.drawText(graphics, String.valueOf(gameScene.comboCount), valueX, startY + textOff + rowH * 4, 24, 0, 16777215);
                DialogBox.drawText(graphics, String.valueOf(displayScore), valueX, startY + textOff + rowH * 5, 24, 0, 16777215);
                break;
            case 36:
                DialogBox.drawText(graphics, String.valueOf(gameScene.hitCount), valueX, startY + textOff, 24, 0, 16777215);
                DialogBox.drawText(graphics, String.valueOf(gameScene.penaltyCount), valueX, startY + textOff + rowH, 24, 0, 16777215);
                DialogBox.drawText(graphics, String.valueOf(gameScene.failCount), valueX, startY + textOff + rowH * 2, 24, 0, 16777215);
                DialogBox.drawText(graphics, String.valueOf(gameScene.comboCount), valueX, startY + textOff + rowH * 3, 24, 0, 16777215);
                DialogBox.drawText(graphics, String.valueOf(displayScore), valueX, startY + textOff + rowH * 4, 24, 0, 16777215);
                break;
            case 37:
                DialogBox.drawText(graphics, new StringBuffer().append(gameScene.hitCount + gameScene.goodCount).append("/").append(gameScene.spawnCount).toString(), valueX, startY + textOff, 24, 0, 16777215);
                DialogBox.drawText(graphics, String.valueOf(gameScene.hitCount), valueX, startY + textOff + rowH, 24, 0, 16777215);
                DialogBox.drawText(graphics, String.valueOf(gameScene.goodCount), valueX, startY + textOff + rowH * 2, 24, 0, 16777215);
                DialogBox.drawText(graphics, String.valueOf(gameScene.penaltyCount), valueX, startY + textOff + rowH * 3, 24, 0, 16777215);
                DialogBox.drawText(graphics, String.valueOf(gameScene.failCount), valueX, startY + textOff + rowH * 4, 24, 0, 16777215);
                DialogBox.drawText(graphics, String.valueOf(gameScene.comboCount), valueX, startY + textOff + rowH * 5, 24, 0, 16777215);
                DialogBox.drawText(graphics, String.valueOf(displayScore), valueX, startY + textOff + rowH * 6, 24, 0, 16777215);
                break;
            default:
                break;
        }
        // Free play shows the rank message at the bottom. Career adds a running-total row, and
        // once the route is finished its ending text.
        if (mode == Resources.playModeFree) {
            drawTiledBar(graphics, dialogImages[1], 6, bottom, 60);
            mainDialog.paint(graphics, 120, bottom + 10, 17, 0, false);
        } else {
            // Career adds one more row with the running total, drawn in the same colour as its
            // label.
            graphics.setClip(0, startY + rowCount * rowH, KeyMapper.SCREEN_WIDTH, 13);
            graphics.drawImage(barImage, 120, startY + rowCount * rowH, 17);
            graphics.setClip(0, startY + rowCount * rowH + textOff, KeyMapper.SCREEN_WIDTH, 20);
            DialogBox.drawText(graphics, GameStrings.resultLabels[14], 30, startY + rowCount * rowH + textOff, 0, 0, 16661504);
            DialogBox.drawText(graphics, String.valueOf(getScore()), valueX, startY + textOff + rowH * rowCount, 24, 0, 16661504);
            if (newRecord) {
                drawTiledBar(graphics, dialogImages[1], 6, bottom + 20, 50);
                secondDialog.paint(graphics, 120, bottom + 23, 17, 0, false);
            }
        }
        if (bonusOpen) {
            drawTiledBar(graphics, dialogImages[0], 24, 100, panelHeight);
            mainDialog.paint(graphics, 120, 105, 17, 0, false);
        } else if (newWearOpen) {
            drawTiledBar(graphics, dialogImages[0], 24, 100, panelHeight);
            mainDialog.paint(graphics, 120, 105, 17, 0, false);
        }
        if (nameEntryActive) {
            paintNameDialog(graphics);
        }
    }

    /**
     * During name entry, keys edit the name, and confirm saves the mode table and returns to the
     * style menu. Otherwise confirm closes the route popup, then the outfit popup, then leaves:
     * free play asks for a name at ranks 1..5 or goes to the style menu, and career goes to the
     * next briefing unless the route was finished. Back in career goes to the title.
     */
    private void onResultKey(int key) {
        if (nameEntryActive) {
            onNameKey(key);
            if (key == 5 || key == 7) {
                saveData(modeId - 30 + 6);
                setState(17);
            }
        } else {
            switch (key) {
                case 5:
                case 7:
                case 15:
                    if (bonusOpen) {
                        bonusOpen = false;
                        if (newWearOpen) {
                            resetPanel();
                            mainDialog.setBounds(180, 40);
                            mainDialog.setText("\u606d\u559c\u4f60\u83b7\u5f97\u65b0\u7684\u8863\u670d!");
                        }
                        return;
                    }
                    if (newWearOpen) {
                        newWearOpen = false;
                        return;
                    }
                    if (mode == Resources.playModeFree) {
                        if (rank > 5) {
                            setState(17);
                            break;
                        }
                        if (!nameEntryActive) {
                            nameEntryActive = true;
                            initNameInput();
                            break;
                        }
                        setState(17);
                        break;
                    }
                    if (!newRecord) {
                        setState(16);
                    }
                    break;
                default:
                    break;
            }
            if (mode == Resources.playModeCareer && key == 3) {
                if (getCareerLevel() < levelCount - 1) {
                    setState(-4);
                } else {
                    setState(-4);
                }
            }
        }
    }

    /**
     * Phone number entry after a finished route; flags 10 and 11 pick its soft-key labels.
     */
    private void initPhoneEntry() {
        clearFlags();
        setFlag(10);
        setFlag(11);
        if (backgroundImage == null) {
            backgroundImage = imageLoader.loadImage("titleBG");
        }
        textMode = false;
        panelWidth = 180;
        panelHeight = 150;
        playerName = "";
        charBuffer = ' ';
        nameCursor = 1;
        mainDialog.setBounds(170, 80);
        mainDialog.setText(new StringBuffer().append(GameStrings.completionMessages[getRouteIndex()][0]).append(GameStrings.completionMessages[getRouteIndex()][1]).toString());
    }

    /**
     * Deletes the career save and returns to the title.
     */
    public void finishNameEntry() {
        clearCareerSave();
        setState(-4);
    }

    /**
     * Blinks the cursor and runs the idle face timer.
     */
    private void updatePhoneEntry() {
        tickNameCursor();
        tickTransition();
    }

    /**
     * With textMode false it shows the text, the number field and the figure. With textMode true
     * it shows a yes/no question with an arrow under the choice, the answers 85 pixels apart.
     */
    private void paintPhoneEntry(Graphics graphics) {
        int y = 80;
        graphics.drawImage(backgroundImage, 0, 0, 0);
        if (!textMode) {
            drawTiledBar(graphics, dialogImages[0], 24, y, panelHeight);
            mainDialog.paint(graphics, 115, y + 10, 17, 0, false);
            if (mainDialog.getLineCount() > 1) {
                graphics.setColor(0);
                graphics.fillRect(207, y + 10, 3, 70);
                graphics.setColor(16777215);
                graphics.fillRect(207, y + 10 + mainDialog.scrollIndex * 19 / (mainDialog.lineCount - mainDialog.visibleLines), 3, 50);
            }
            y += 95;
            DialogBox.drawText(graphics, "\u8f93\u5165\u624b\u673a\u53f7:", 120, y, 17, 0, 16777215);
            drawNameField(graphics, 60, y + 20);
            paintFaces(graphics, 175, 200, 0, transition);
        } else {
            y += 30;
            int dx = 85;
            drawTiledBar(graphics, dialogImages[0], 24, y, 90);
            graphics.setColor(16777215);
            graphics.drawString("\u662f\u5426\u771f\u7684\u8fd4\u56de?", 120, y + 15, 17);
            graphics.drawString("\u662f", 70, y + 55, 0);
            graphics.drawString("\u5426", 70 + dx, y + 55, 0);
            drawArrow(graphics, 50 + (selectedRow - 1) * dx + frameCounter / 2 % 2 * 2, y + 55, 1);
        }
    }

    /**
     * White field with the typed digits; the cursor blinks after nameCursor - 1 characters while
     * there is room for more.
     */
    private void drawNameField(Graphics graphics, int x, int y) {
        graphics.setColor(16777215);
        graphics.fillRect(x, y, 120, 20);
        x += 10;
        graphics.setFont(smallFont);
        DialogBox.drawText(graphics, playerName, x, y + 1, 20, 0, 0);
        if (nameCursor <= maxNameLen) {
            graphics.setColor(10329760);
            if (blinkTimer / 2 % 2 == 0) {
                graphics.fillRect(x + smallFont.stringWidth(playerName.substring(0, nameCursor - 1)), y + 1, 1, 15);
            }
        }
    }

    /**
     * Digit codes 10..19 append GameStrings.digits[code - 10] directly, up to maxNameLen
     * characters; 22 deletes; 3 opens the confirmation, and 4 and 6 pick its answer.
     */
    private void onPhoneKey(int key) {
        switch (key) {
            case 2:
                mainDialog.scrollUp();
                setTransition(0);
                break;
            case 3:
                if (!textMode) {
                    clearFlags();
                    setFlag(1);
                    textMode = true;
                    selectedRow = 1;
                }
                break;
            case 4:
                if (textMode) {
                    selectedRow = 1;
                }
                break;
            case 6:
                if (textMode) {
                    selectedRow = 2;
                }
                break;
            case 8:
                mainDialog.scrollDown();
                setTransition(0);
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                if (nameCursor <= maxNameLen) {
                    playerName = new StringBuffer().append(playerName).append(GameStrings.digits[key - 10]).toString();
                    nameCursor++;
                }
                break;
            case 22:
                deleteNameChar();
                break;
            default:
                break;
        }
    }

    /**
     * Sets the game music arguments on every entry, but runs the scene setup only once per game,
     * starting the scene at state 0 heading to 41.
     */
    private void initGame() {
        soundArgs[0] = 0;
        // The mode's songLoopCounts entry replaces the menu's -1 before the music starts.
        soundArgs[1] = songLoopCounts[modeId - 30];
        if (gameInited) {
            return;
        }
        gameInited = true;
        System.out.println("game init =====");
        GameScene.curState = 0;
        GameScene.nextState = 41;
        gameScene.applyState();
    }

    /**
     * The scene applies any pending state change before it ticks.
     */
    private void updateGameFrame() {
        gameScene.applyState();
        gameScene.updateTick();
    }

    private void paintGame(Graphics graphics) {
        gameScene.paintScene(graphics);
    }

    /**
     * Cleanup when the game state ends: frees game assets, brings back the menu faces and icon,
     * stops the game music and requests menu music. It does nothing while gameInited is true.
     */
    private void leaveGame() {
        if (gameInited) {
            return;
        }
        if (gameScene != null) {
            gameScene.releaseResources();
        }
        if (playSpriteLoader != null) {
            playSpriteLoader.release();
            playSpriteLoader = null;
        }
        barImage = null;
        menuImage = null;
        // Faces 1 to 3 go back to face1 to face3, which stepLoad replaced for play.
        for (int i = 1; i < 4; i++) {
            faceImages[i] = null;
            faceImages[i] = imageLoader.loadImage(new StringBuffer().append("face").append(i).toString());
        }
        hudImages[2] = imageLoader.loadImage("fuhao2");
        if (soundLevel > 0) {
            bgmPlayer.stopAndRewind();
        }
        musicState = 2;
        soundArgs[0] = 0;
        soundArgs[1] = -1;
        System.gc();
    }

    /**
     * Frees the four menu scrollers; releaseGame calls it before exit.
     */
    private void disposeScrollers() {
        for (int i = 0; i < menuScrollers.length; i++) {
            menuScrollers[i].dispose();
        }
    }

    private void onGameKey(int key) {
        gameScene.onKeyPressed(key);
    }

    private void onGameKeyRelease(int key) {
        gameScene.onKeyReleased(key);
    }

    /**
     * Empty name with the cursor at position 1 and a 130 by 80 panel.
     */
    private void initNameInput() {
        clearFlags();
        setFlag(1);
        setFlag(2);
        playerName = "";
        charBuffer = ' ';
        nameCursor = 1;
        panelWidth = 130;
        panelHeight = 80;
    }

    /**
     * After more than 10 frames with no digit key, commits the pending letter and forgets the key,
     * so pressing that key again starts a new letter.
     */
    private void tickNameCursor() {
        blinkTimer++;
        if (blinkTimer > 10) {
            commitNameChar();
            lastKey = 0;
        }
    }

    /**
     * Moves the pending letter into playerName when the name has room (cursor at most 5) and the
     * cursor is past its end, then clears the pending letter.
     */
    private void commitNameChar() {
        if (charBuffer != ' ' && nameCursor <= 5) {
            nameCursor++;
            if (selectedRow == 1 && nameCursor > playerName.length()) {
                playerName = new StringBuffer().append(playerName).append(charBuffer).toString();
            }
            charBuffer = ' ';
        }
    }

    /**
     * Panel with the prompt and the name box, 23 pixels below its top.
     */
    private void paintNameDialog(Graphics graphics) {
        int y = 100;
        drawTiledBar(graphics, dialogImages[0], 24, y, panelHeight);
        int x = 70;
        y += 23;
        drawNameBox(graphics, x, y);
        x += 25;
        graphics.setClip(0, y, KeyMapper.SCREEN_WIDTH, 20);
        DialogBox.drawText(graphics, "\u8f93\u5165\u540d\u5b57:", 120, y, 17, 0, 16777215);
    }

    /**
     * Draws playerName and, while under 5 characters, either a blinking cursor or the pending
     * letter in white on black at the cursor; the row offset (selectedRow - 1) * 25 is 0 on row 1.
     */
    private void drawNameBox(Graphics graphics, int x, int y) {
        graphics.setColor(16777215);
        graphics.fillRect(x + 10, y + 20, 80, 18);
        x += 20;
        graphics.setFont(smallFont);
        DialogBox.drawText(graphics, playerName, x, y + 21, 20, 0, 0);
        if (nameCursor <= 5) {
            if (charBuffer == ' ') {
                graphics.setColor(10329760);
                if (blinkTimer / 2 % 2 == 0) {
                    graphics.setClip(x + smallFont.stringWidth(playerName.substring(0, nameCursor - 1)), y + 21 + (selectedRow - 1) * 25, 1, 16);
                    graphics.fillRect(x + smallFont.stringWidth(playerName.substring(0, nameCursor - 1)), y + 21 + (selectedRow - 1) * 25, 1, 15);
                }
            } else {
                graphics.setColor(0);
                graphics.setClip(x + smallFont.stringWidth(playerName.substring(0, nameCursor - 1)), y + 20 + (selectedRow - 1) * 25, smallFont.stringWidth(String.valueOf(charBuffer)) + 1, 18);
                graphics.fillRect(x + smallFont.stringWidth(playerName.substring(0, nameCursor - 1)), y + 20 + (selectedRow - 1) * 25, smallFont.stringWidth(String.valueOf(charBuffer)) + 1, 18);
                DialogBox.drawText(graphics, String.valueOf(charBuffer), x + smallFont.stringWidth(playerName.substring(0, nameCursor - 1)), y + 20 + (selectedRow - 1) * 25, 20, 0, 16777215);
            }
        }
    }

    /**
     * Steps the cursor back and removes the character before it. If the cursor was past the end,
     * it drops the last character and any pending letter.
     */
    private void deleteNameChar() {
        if (nameCursor > 1) {
            nameCursor--;
            if (selectedRow == 1) {
                if (nameCursor <= playerName.length()) {
                    playerName = new StringBuffer().append(playerName.substring(0, nameCursor - 1)).append(playerName.substring(nameCursor, playerName.length())).toString();
                } else {
                    charBuffer = ' ';
                    playerName = playerName.substring(0, playerName.length() - 1);
                }
                inputCursor = 0;
            }
        }
    }

    /**
     * Multi-tap name input. A digit key pressed again within the window cycles through its
     * letters; otherwise it inserts a letter inside the name or holds a pending letter at the end.
     * 3 deletes, or leaves on an empty name; 4 moves left; 6 moves right or commits; 5 and 7
     * confirm.
     */
    private void onNameKey(int key) {
        switch (key) {
            case 3:
                if (nameCursor == 1) {
                    setState(-4);
                    break;
                }
                deleteNameChar();
                break;
            case 4:
                if (nameCursor > 1) {
                    nameCursor--;
                }
                break;
            case 5:
            case 7:
                System.out.println(new StringBuffer().append("key tempName : ").append(playerName).toString());
                // Confirm stores a non-empty name; in free play it also replaces the savedName
                // that insertScore placed at this rank.
                if (!playerName.equals("")) {
                    savedName = playerName;
                    playerName = "";
                    if (mode == Resources.playModeFree) {
                        nameTable[gameScene.level][rank - 1] = savedName;
                    }
                    System.out.println(new StringBuffer().append("key name : ").append(savedName).toString());
                }
                break;
            case 6:
                if (nameCursor > playerName.length()) {
                    return;
                }
                if (charBuffer == ' ') {
                    nameCursor++;
                }
                if (charBuffer != ' ' && nameCursor <= 5 && selectedRow == 1) {
                    playerName = new StringBuffer().append(playerName).append(charBuffer).toString();
                    nameCursor = (byte) (playerName.length() + 1);
                    inputCursor = 0;
                }
                charBuffer = ' ';
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                // With 5 characters, only a repeat of the same key inside the 10-frame window is
                // accepted, and that can only change the pending letter.
                if (playerName.length() >= 5 && (blinkTimer > 10 || lastCode != key)) {
                    return;
                }
                if (lastKey != key) {
                    inputCursor = 0;
                    lastKey = key;
                } else if (inputCursor < keyCodeRanges[key - 10][1]) {
                    inputCursor++;
                } else {
                    inputCursor = 0;
                }
                if (selectedRow == 1) {
                    if (nameCursor <= playerName.length()) {
                        charBuffer = GameStrings.keyChars[keyCodeRanges[key - 10][0] + inputCursor];
                        // Inside the name, a press after the window inserts a new letter, a quick
                        // repeat replaces the letter just written, and a different key inserts
                        // after it.
                        if (blinkTimer > 10) {
                            playerName = new StringBuffer().append(playerName.substring(0, nameCursor - 1)).append(charBuffer).append(playerName.substring(nameCursor - 1, playerName.length())).toString();
                        } else if (lastCode == key) {
                            playerName = new StringBuffer().append(playerName.substring(0, nameCursor - 1)).append(charBuffer).append(playerName.substring(nameCursor, playerName.length())).toString();
                        } else {
                            nameCursor++;
                            playerName = new StringBuffer().append(playerName.substring(0, nameCursor - 1)).append(charBuffer).append(playerName.substring(nameCursor - 1, playerName.length())).toString();
                        }
                    } else {
                        // At the end of the name, a different key first commits the previous
                        // pending letter.
                        if (lastCode != key) {
                            commitNameChar();
                        }
                        if (nameCursor > 5) {
                            charBuffer = ' ';
                        } else {
                            charBuffer = GameStrings.keyChars[keyCodeRanges[key - 10][0] + inputCursor];
                        }
                    }
                }
                // Each digit press restarts the 10-frame window.
                blinkTimer = 0;
                lastCode = key;
                break;
            case 22:
                deleteNameChar();
                break;
            default:
                break;
        }
    }

    /**
     * Nickname question with name input; transition 0 shows the active face.
     */
    private void initNickname() {
        nameMode = false;
        textMode = true;
        panelWidth = 0;
        panelHeight = 0;
        textMode = true;
        dialogScroll = 0;
        setTransition(0);
        mainDialog.setBounds(190, 100);
        mainDialog.setText("\u8f93\u5165\u60a8\u7684\u6635\u79f0\uff0c\u52a0\u5165\u7535\u821e\u6d3e\u5bf9\u5927\u5bb6\u5ead\uff0c\u6311\u6218\u4e07\u4f17\u77a9\u76ee\u7684\u6d3e\u5bf9\u5de8\u661f\u5427\uff01");
        initNameInput();
    }

    /**
     * After 80 frames without scrolling, switches the figure to face pattern 1.
     */
    private void tickTransition() {
        if (transition == 0) {
            if (idleTimer < 80) {
                idleTimer++;
            } else {
                setTransition(1);
            }
        }
    }

    /**
     * Any call restarts the idle count, so scrolling keeps the active face.
     */
    private void setTransition(int value) {
        idleTimer = 0;
        transition = (byte) value;
    }

    /**
     * Grows the panel and blinks the cursor only on the input variant; the idle face timer runs on
     * both.
     */
    private void updateNickname() {
        if (!nameMode) {
            slidePanel(200, 120, 10, frameCounter);
            tickNameCursor();
        }
        tickTransition();
    }

    /**
     * The input variant shows the text and the name box; the completion variant centres the panel
     * by its current width.
     */
    private void paintNickname(Graphics graphics) {
        paintTitleBg(graphics);
        int y = 105;
        int x = 60;
        if (!nameMode) {
            drawTiledBar(graphics, dialogImages[0], 24, y + (100 - panelHeight) / 2, panelHeight);
            mainDialog.paint(graphics, 120, y, 17, dialogScroll, true);
            y += 65;
            drawNameBox(graphics, x, y);
        } else {
            drawTiledBar(graphics, dialogImages[0], KeyMapper.SCREEN_WIDTH - panelWidth >> 1, y + (100 - panelHeight) / 2, panelHeight);
            mainDialog.paint(graphics, 120, y, 17, 0, true);
        }
        paintFaces(graphics, 155, 190, 0, transition);
    }

    /**
     * On the input variant, keys go to onNameKey first, so 5 and 7 store the name before moving on
     * to the route menu.
     */
    private void onNicknameKey(int key) {
        if (nameMode) {
            if (key == 7 || key == 5) {
                setState(22);
                System.out.println(new StringBuffer().append("name : ").append(playerName).toString());
            }
        } else {
            onNameKey(key);
            switch (key) {
                case 5:
                case 7:
                    setState(22);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Style carousel for free play: resets the mode to free play, starts loading at step 0, and
     * uses two reveal steps ((3 + 2) / 2 = 2).
     */
    private void initStyleMenu() {
        clearFlags();
        mode = Resources.playModeFree;
        selectedRow = 1;
        loadStep = 0;
        menuEntering = true;
        animStep = 1;
        revealCount = 0;
        slotCount = (byte) ((styleCount + 2) / 2);
        menuLabels = GameStrings.danceStyleNames;
        rowCount = (byte) menuLabels.length;
        if (backgroundImage == null) {
            backgroundImage = imageLoader.loadImage("titleBG");
        }
        loadImages = new Image[2];
        loadImages[0] = imageLoader.loadImage("loading0");
        loadImages[1] = imageLoader.loadImage("loading1");
        mainDialog.setBounds(190, 70);
        mainDialog.setText(GameStrings.styleTexts[selectedRow]);
        ensureTitleImage();
        stopScrollers();
        startScroller(Resources.menuSprites[0], 106, 65, 184);
        startScroller(Resources.menuSprites[0], 107, 175, 184);
    }

    /**
     * Loads step by step: menu art at step 0, gameImages[0..6] (game0 to game6) at steps 1 to 7,
     * the bar at 10, and keys enabled at 20. After that revealCount grows by one every second
     * frame up to slotCount, and animStep climbs to 5, ending a turn.
     */
    private void updateStyleMenu() {
        switch (loadStep) {
            case 0:
                titleImage = null;
                menuImage = imageLoader.loadImage("menu2");
                gameImages = new Image[8];
                break;
            case 10:
                barImage = imageLoader.loadImage("bar0");
                break;
            case 20:
                menuEntering = false;
                setFlag(1);
                setFlag(2);
                break;
            default:
                break;
        }
        if (loadStep > 0 && loadStep < 8) {
            gameImages[loadStep - 1] = imageLoader.loadImage(new StringBuffer().append("game").append(loadStep - 1).toString());
        }
        if (loadStep > 20) {
            if (revealCount < slotCount && frameCounter % 2 == 0) {
                revealCount++;
            }
        } else {
            loadStep++;
        }
        if (animStep < 5) {
            animStep++;
        }
        setScrollerOffset(0, 65, 184 + bounceOffsets[frameCounter / 3 % bounceOffsets.length]);
        setScrollerOffset(1, 175, 184 + bounceOffsets[frameCounter / 3 % bounceOffsets.length]);
    }

    private void clearStyleImages() {
        gameImages = null;
        menuImage = null;
        barImage = null;
    }

    /**
     * Position of carousel slot i during a turn. On the first step (animStep 1) the slot is drawn
     * at its target slot's position. Each later step moves 1/animStep of the way back, and at 5 it
     * rests at its own slot. Example from slot 0 {120, 116} towards slot 1 {61, 65}: animStep 2
     * gives x = 120 + (-59) / 2 = 91.
     */
    private int getStyleX(int i) {
        // Target slot for a turn; adding styleCount keeps the sum positive when direction is -1.
        int target = (styleCount + i + direction) % styleCount;
        int x;
        if (animStep < 5) {
            x = styleSlots[i][0] + (styleSlots[target][0] - styleSlots[i][0]) / animStep;
        } else {
            x = styleSlots[i][0];
        }
        return x;
    }

    /**
     * Same interpolation as getStyleX, on the y column of styleSlots.
     */
    private int getStyleY(int i) {
        int target = (styleCount + i + direction) % styleCount;
        int y;
        if (animStep < 5) {
            y = styleSlots[i][1] + (styleSlots[target][1] - styleSlots[i][1]) / animStep;
        } else {
            y = styleSlots[i][1];
        }
        return y;
    }

    /**
     * Reveal step 0 draws the two side styles and step 1 the front one, so the sides appear first.
     * The front uses frame gameImages[0] with badge gameImages[selectedRow + 1]; the sides use
     * gameImages[4..6], so with style 0 selected the left slot shows gameImages[5] and the right
     * gameImages[6].
     */
    private void paintStyleMenu(Graphics graphics) {
        if (menuEntering) {
            drawLoadingBar(graphics);
        } else {
            for (int i = 0; i < revealCount; i++) {
                if (i == 1) {
                    int vx = getStyleX(0);
                    int vy = getStyleY(0);
                    graphics.drawImage(gameImages[0], vx, vy, 3);
                    graphics.drawImage(gameImages[selectedRow + 1], vx, vy, 3);
                } else {
                    int vx = getStyleX(1);
                    int vy = getStyleY(1);
                    graphics.drawImage(gameImages[(selectedRow + 1) % styleCount + (styleCount + 1)], vx, vy, 3);
                    int vx2 = getStyleX(styleCount - 1);
                    int vy2 = getStyleY(styleCount - 1);
                    graphics.drawImage(gameImages[(styleCount + selectedRow - 1) % styleCount + (styleCount + 1)], vx2, vy2, 3);
                }
            }
            if (revealCount >= slotCount) {
                graphics.setClip(0, 186, 120, 14);
                graphics.drawImage(barImage, 40, 186, 0);
                graphics.setClip(120, 186, 240, 14);
                graphics.drawImage(barImage, 20, 186, 0);
                paintScrollers(graphics);
                graphics.setClip(0, 174, KeyMapper.SCREEN_WIDTH, 27);
                graphics.drawImage(menuImage, 120, 174 - selectedRow * 27, 17);
            }
            drawTiledBar(graphics, dialogImages[1], 6, 205, 86);
            // The description appears only with the carousel at rest.
            if (revealCount == slotCount && animStep == 5) {
                mainDialog.paint(graphics, 117, 220, 17, 0, false);
                if (mainDialog.getLineCount() > 1) {
                    graphics.setColor(0);
                    graphics.fillRect(223, 218, 3, 60);
                    graphics.setColor(16777215);
                    graphics.fillRect(223, 218 + mainDialog.scrollIndex * 15 / (mainDialog.lineCount - mainDialog.visibleLines), 3, 45);
                }
            }
        }
    }

    /**
     * Keys count only after loading, both reveal steps and any turn. 4/14 move to the next style
     * with direction +1 and 6/16 to the previous with -1, both restarting the turn at animStep 1.
     * Confirm maps styles 0, 1 and 2 to modes 30, 32 and 36 and goes on to the song menu (from
     * state 17) or the score list (state 7).
     */
    private void onStyleKey(int key) {
        if (!menuEntering && revealCount >= 2 && animStep >= 5) {
            switch (key) {
                case 2:
                case 12:
                    mainDialog.scrollUp();
                    break;
                case 3:
                    if (lastState == 17) {
                        setState(-4);
                        break;
                    }
                    if (lastState == 7) {
                        setState(19);
                    }
                    break;
                case 4:
                case 14:
                    if (selectedRow < 2) {
                        selectedRow++;
                    } else {
                        selectedRow = 0;
                    }
                    direction = 1;
                    animStep = 1;
                    mainDialog.setBounds(190, 70);
                    mainDialog.setText(GameStrings.styleTexts[selectedRow]);
                    break;
                case 5:
                case 7:
                case 15:
                    careerIndex = (byte) selectedRow;
                    switch (selectedRow) {
                        case 0:
                            modeId = 30;
                            break;
                        case 1:
                            modeId = 32;
                            break;
                        case 2:
                            modeId = 36;
                            break;
                        default:
                            break;
                    }
                    if (lastState == 17) {
                        setState(21);
                        break;
                    }
                    initScoreList();
                    break;
                case 6:
                case 16:
                    if (selectedRow > 0) {
                        selectedRow--;
                    } else {
                        selectedRow = 2;
                    }
                    direction = -1;
                    animStep = 1;
                    mainDialog.setBounds(190, 70);
                    mainDialog.setText(GameStrings.styleTexts[selectedRow]);
                    break;
                case 8:
                case 18:
                    mainDialog.scrollDown();
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Clears record 4 and writes record 3; saveData has no case for 3, so that record is stored
     * empty.
     */
    private void resetSaveData() {
        recordStore.clearRecord(4);
        flagLong = false;
        savedName = "";
        saveData(3);
    }

    /**
     * Song list for the chosen mode, one row per song, with best scores, outfit count and purchase
     * state reloaded; menuSlide starts at 240 and drops 18 per frame for 6 frames.
     */
    private void initDifficultyMenu() {
        clearFlags();
        setFlag(1);
        setFlag(2);
        selectedRow = 1;
        topRow = 1;
        levelSelectOpen = false;
        slideActive = false;
        menuY = 143;
        menuSpacing = 24;
        outfitChanged = false;
        rowCount = trackCount;
        menuEntering = true;
        slideTimer = 0;
        gameImages = new Image[2];
        gameImages[0] = imageLoader.loadImage("game0");
        gameImages[1] = imageLoader.loadImage(new StringBuffer().append("game").append(badgeOffsets[modeId - 30] + 1).toString());
        menuImage = imageLoader.loadImage("menu3");
        selectImage = imageLoader.loadImage("menu4");
        dialogImages[2] = imageLoader.loadImage("dialog2");
        menuLabels = GameStrings.songList;
        barImage = imageLoader.loadImage("bar1");
        menuSlide = 240;
        slotCount = trackCount;
        stopScrollers();
        startScroller(Resources.menuSprites[0], 106, 25, menuY);
        startScroller(Resources.menuSprites[0], 107, 215, menuY);
        loadScores();
        loadData(17);
        loadData(18);
        fuhaoImage = imageLoader.loadImage("fuhao3");
    }

    /**
     * Turns the song list into the difficulty choice for the selected song. It records songBase
     * and the chart number (song row 3 in mode 30 gives songBase 2 and songIndex 4), then switches
     * to three difficulty rows.
     */
    private void showLevelSelect() {
        menuImage = null;
        barImage = null;
        levelSelectOpen = true;
        slideActive = false;
        songBase = selectedRow - 1;
        songIndex = songBase * 2 + chartOffsets[modeId - 30];
        selectedRow = 1;
        topRow = 1;
        rowCount = 3;
        slotCount = 3;
        menuEntering = true;
        slideTimer = 0;
        menuY = 160;
        menuSpacing = 24;
        cursorImage = imageLoader.loadImage("ui48");
        barImage = imageLoader.loadImage("option4");
        menuImage = imageLoader.loadImage("level");
        selectImage = imageLoader.loadImage("level1");
        titleImage = imageLoader.loadImage("ui44");
        menuLabels = GameStrings.difficultyNames;
    }

    /**
     * Reloads the body for a new outfit, runs the 6-frame entry slide, and keeps the scrollers
     * beside the selected row: wider apart for songs, closer for difficulties.
     */
    private void updateDifficulty() {
        if (outfitChanged) {
            faceImages[0] = null;
            faceImages[0] = imageLoader.loadImage(new StringBuffer().append("m").append(outfitIndex + 1).toString());
            outfitChanged = false;
        }
        if (menuEntering) {
            if (slideTimer < 6) {
                slideTimer++;
                menuSlide -= 18;
            } else {
                menuEntering = false;
            }
        }
        if (!levelSelectOpen) {
            setScrollerOffset(0, 25, menuY + (selectedRow - topRow) * menuSpacing + bounceOffsets[frameCounter / 3 % bounceOffsets.length]);
            setScrollerOffset(1, 215, menuY + (selectedRow - topRow) * menuSpacing + bounceOffsets[frameCounter / 3 % bounceOffsets.length]);
        } else {
            setScrollerOffset(0, 75, menuY + (selectedRow - topRow) * menuSpacing + bounceOffsets[frameCounter / 3 % bounceOffsets.length]);
            setScrollerOffset(1, 165, menuY + (selectedRow - topRow) * menuSpacing + bounceOffsets[frameCounter / 3 % bounceOffsets.length]);
        }
    }

    /**
     * Frees the song and difficulty art, including the dialog2 frame loaded for this screen only.
     */
    private void clearDifficultyImages() {
        titleImage = null;
        cursorImage = null;
        barImage = null;
        menuImage = null;
        selectImage = null;
        gameImages = null;
        dialogImages[2] = null;
    }

    /**
     * With the difficulty choice open, it shows the three best scores of the highlighted
     * difficulty with medals; otherwise the figure and outfit arrows. Rows show label strips, with
     * a lock on songs whose trackDone entry is false.
     */
    private void paintDifficulty(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, 20);
        graphics.drawImage(gameImages[0], 5, 20, 20);
        graphics.drawImage(gameImages[1], 10, 25, 20);
        drawTiledBar(graphics, dialogImages[2], 105, 20, 100);
        if (levelSelectOpen) {
            graphics.drawImage(cursorImage, 132 - slideOffsets[0] < 132 ? 132 : 132 - slideOffsets[0], 30, 0);
            for (int i = 0; i < 3; i++) {
                graphics.setClip(125, 57 + i * 19, 16, 20);
                graphics.drawImage(titleImage, 125 - i * 16, 57 + i * 19, 0);
                graphics.setClip(130, 57 + i * 19, 100, 20);
                TextDraw.draw(graphics, String.valueOf(scoreTable[selectedRow - 1][i]), 155 - slideOffsets[i] < 155 ? 155 : 155 - slideOffsets[i], 57 + i * 19, 20, 11112192);
            }
        } else {
            paintFaces(graphics, 140, 20, 1, 1);
            if (unlockedCount > 1) {
                drawArrow(graphics, 115 - frameCounter / 3 % 3, 60, 0);
                drawArrow(graphics, 210 + frameCounter / 3 % 3, 60, 1);
            }
        }
        graphics.setFont(smallFont);
        if (!levelSelectOpen) {
            drawTiledBar(graphics, dialogImages[1], 6, menuY - 13, 14 + slotCount * menuSpacing);
        } else {
            drawTiledBar(graphics, dialogImages[0], 24, menuY - 13, 14 + slotCount * menuSpacing);
        }
        for (int i = 0; i < slotCount; i++) {
            int offsetY = 1;
            graphics.setClip(0, menuY + i * menuSpacing, KeyMapper.SCREEN_WIDTH, 13);
            graphics.drawImage(barImage, 120, menuY + i * menuSpacing, 17);
            if (i == selectedRow - topRow && !menuEntering) {
                offsetY = 1;
                graphics.setClip(0, menuY + i * menuSpacing, KeyMapper.SCREEN_WIDTH, 13);
                graphics.drawImage(barImage, 120, menuY + i * menuSpacing - 13, 17);
            }
            graphics.setClip(slideOffsets[i], menuY + 3 + i * menuSpacing - offsetY, 208, 18);
            if (i != selectedRow - topRow || menuEntering) {
                graphics.setClip(0, menuY + i * menuSpacing - 4, KeyMapper.SCREEN_WIDTH, 19);
                graphics.drawImage(selectImage, 120, menuY + i * menuSpacing - 4 - i * 19, 17);
                if (!trackDone[i] && !levelSelectOpen) {
                    graphics.setClip(0, menuY + i * menuSpacing - 6, KeyMapper.SCREEN_WIDTH, 23);
                    graphics.drawImage(fuhaoImage, 120, menuY + i * menuSpacing - 6, 17);
                }
            }
        }
        paintScrollers(graphics);
        if (!menuEntering) {
            graphics.setClip(0, menuY + (selectedRow - topRow) * menuSpacing - 4, KeyMapper.SCREEN_WIDTH, 19);
            graphics.drawImage(menuImage, 120, menuY + (selectedRow - topRow) * menuSpacing - 4 - (selectedRow - topRow) * 19, 17);
            if (!trackDone[selectedRow - topRow] && !levelSelectOpen) {
                graphics.setClip(0, menuY + (selectedRow - topRow) * menuSpacing - 6, KeyMapper.SCREEN_WIDTH, 23);
                graphics.drawImage(fuhaoImage, 120, menuY + (selectedRow - topRow) * menuSpacing - 6, 17);
            }
        }
    }

    /**
     * On the song list, confirm opens the difficulty choice for unlocked songs or the purchase
     * screen (stageCount 2) for locked ones; modes 31, 33 and 34 skip both and load the game. On
     * the difficulty choice, confirm sets gameScene.level to row - 1 and loads the game, and 3
     * rebuilds the song list.
     */
    private void onDifficultyKey(int key) {
        if (menuEntering) {
            return;
        }
        switch (key) {
            case 2:
            case 12:
                slideTimer = 0;
                moveCursorUp();
                break;
            case 3:
                if (levelSelectOpen) {
                    initDifficultyMenu();
                    break;
                }
                setState(17);
                break;
            case 4:
            case 14:
                if (!levelSelectOpen && unlockedCount > 1) {
                    if (outfitIndex > 0) {
                        outfitIndex--;
                    } else {
                        outfitIndex = (byte) (unlockedCount - 1);
                    }
                    outfitChanged = true;
                }
                break;
            case 5:
            case 7:
            case 15:
                if (levelSelectOpen) {
                    gameScene.level = selectedRow - 1;
                    setState(11);
                    break;
                }
                if (modeId != 31 && modeId != 34 && modeId != 33) {
                    songBase = selectedRow - 1;
                    if (!trackDone[selectedRow - topRow]) {
                        stageCount = 2;
                        setState(54);
                        break;
                    }
                    showLevelSelect();
                    break;
                }
                setState(11);
                break;
            case 6:
            case 16:
                if (!levelSelectOpen && unlockedCount > 1) {
                    if (outfitIndex < unlockedCount - 1) {
                        outfitIndex++;
                    } else {
                        outfitIndex = 0;
                    }
                    outfitChanged = true;
                }
                break;
            case 8:
            case 18:
                slideTimer = 0;
                moveCursorDown();
                break;
            default:
                break;
        }
    }

    /**
     * Switches the nickname screen to its completion variant, where confirm moves on to the route
     * menu.
     */
    private void initCompletion() {
        nameMode = true;
        clearFlags();
        setFlag(1);
        setFlag(2);
    }

    /**
     * tickCounter -1 keeps the yes/no question on screen; the first scroller marks the answer.
     */
    private void initExitDialog() {
        tickCounter = -1;
        panelWidth = 160;
        panelHeight = 70;
        menuY = 178;
        menuSpacing = 100;
        stopScrollers();
        startScroller(Resources.menuSprites[0], 106, (KeyMapper.SCREEN_WIDTH - panelWidth >> 1) + 5, menuY);
    }

    /**
     * Frees the menu scrollers and, when no game is running, the scene.
     */
    public void releaseGame() {
        disposeScrollers();
        if (!gameInited && gameScene != null) {
            gameScene.releaseResources();
            gameScene = null;
        }
    }

    /**
     * Stops both players and ends the run loop after its current frame.
     */
    public void stopRunning() {
        if (sfxPlayer != null) {
            sfxPlayer.stopAndRewind();
        }
        if (bgmPlayer != null) {
            bgmPlayer.stopAndRewind();
        }
        running = false;
        paused = true;
    }

    /**
     * Keeps the marker on the chosen answer. After yes it counts 30 frames (at least 1.8 seconds
     * at 60 ms each) with the farewell text, then frees resources, stops the loop and destroys the
     * MIDlet.
     */
    private void updateExitCountdown() {
        setScrollerOffset(0, (KeyMapper.SCREEN_WIDTH - panelWidth >> 1) + 5 + (selectedRow - 1) * menuSpacing, menuY);
        if (tickCounter > 0) {
            tickCounter--;
            if (tickCounter == 0) {
                releaseGame();
                stopRunning();
                midlet.destroyApp(true);
            }
        }
    }

    /**
     * The question while tickCounter is -1, the farewell text during the countdown.
     */
    private void paintExitDialog(Graphics graphics) {
        if (tickCounter == -1) {
            paintTitleBg(graphics);
            int x = KeyMapper.SCREEN_WIDTH - panelWidth >> 1;
            drawTiledBar(graphics, dialogImages[0], 24, menuY - 50, panelHeight);
            DialogBox.drawText(graphics, "\u9000\u51fa\u6e38\u620f?", 120, menuY - 40, 17, 0, 16777215);
            DialogBox.drawText(graphics, "\u662f", x + 25, menuY, 0, 0, 16777215);
            DialogBox.drawText(graphics, "\u5426", x + 25 + menuSpacing, menuY, 0, 0, 16777215);
            paintScrollers(graphics);
        } else {
            mainDialog.paint(graphics, 120, 160, 17, 0, false);
        }
    }

    /**
     * 4/14 pick yes and 6/16 no. Confirming yes starts the countdown and hides the soft-key icons;
     * confirming no returns to the title.
     */
    private void onExitKey(int key) {
        switch (key) {
            case 4:
            case 14:
                selectedRow = 1;
                break;
            case 5:
            case 7:
            case 15:
                if (selectedRow == 1) {
                    clearFlags();
                    tickCounter = 30;
                    mainDialog.setBounds(220, 60);
                    mainDialog.setText("\u65b0\u6b4c\u91d1\u66f2\u6bcf\u6708\u66f4\u65b0\uff01\u5173\u6ce8\u201c\u7535\u821e\u6d3e\u5bf9\u201d\u4e0b\u6708\u4e3b\u6253\uff01");
                    break;
                }
                setState(-4);
                break;
            case 6:
            case 16:
                selectedRow = 2;
                break;
            default:
                break;
        }
    }

    private byte getUnlockBits() {
        return unlockBits;
    }

    private void setUnlockBits(byte value) {
        unlockBits = value;
    }

    /**
     * Opens the next route and raises unlockBits by one. Callers must ensure routeIndex + 1 is at
     * most 2.
     */
    private void unlockNextMode() {
        clearedLevels[getRouteIndex() + 1] = 1;
        setUnlockBits((byte) (getUnlockBits() + 1));
    }

    private boolean hasSaveData() {
        return hasSave;
    }

    private void setHasSave(boolean value) {
        hasSave = value;
    }

    private String getSavedName() {
        return savedName;
    }

    private void setSavedName(String value) {
        savedName = value;
    }

    private void setRouteIndex(byte value) {
        routeIndex = value;
    }

    private byte getRouteIndex() {
        return routeIndex;
    }

    public byte getCareerLevel() {
        return careerLevel;
    }

    public void setCareerLevel(byte value) {
        careerLevel = value;
    }

    public void advanceCareerLevel() {
        setCareerLevel((byte) (getCareerLevel() + 1));
    }

    /**
     * Adds one outfit, up to maxTrack and up to routeIndex + 2.
     */
    private void unlockNextOutfit() {
        if (unlockedCount < maxTrack && unlockedCount <= getRouteIndex() + 1) {
            unlockedCount++;
        }
    }

    private int getScore() {
        return scoreValue;
    }

    public void setScore(int value) {
        scoreValue = value;
    }

    private void addScore(int delta) {
        scoreValue += delta;
    }

    /**
     * Marks a save as present and writes record 14 from the current route, name, level and total;
     * the setter calls store the same values back.
     */
    private void saveCareer() {
        setHasSave(true);
        setSavedName(getSavedName());
        setCareerLevel(getCareerLevel());
        setScore(getScore());
        saveData(14);
    }

    /**
     * Serialises one record slot with DataOutputStream and stores it under "Rhythm". Layouts: 1
     * volume and two flags; 2 five name/score pairs; 6 to 13 fifteen pairs of a mode table in
     * row-major [difficulty][rank] order; 14 career progress; 15 one int; 16 unlockBits and three
     * route flags; 17 unlockedCount; 18 purchase state. loadData must read fields in the same
     * order.
     */
    public void saveData(int slot) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            switch (slot) {
                case 1:
                    out.writeByte(soundLevel);
                    out.writeBoolean(soundOn);
                    out.writeBoolean(soundFlagBl);
                    break;
                case 2:
                    for (int i = 0; i < 5; i++) {
                        out.writeUTF(playerNames[i]);
                        out.writeInt(playerScores[i]);
                    }
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                    // idx / 5 is the difficulty and idx % 5 the rank, so idx 7 is difficulty 1,
                    // rank 2.
                    for (byte idx = 0; idx < 15; idx++) {
                        out.writeUTF(nameTable[idx / 5][idx % 5]);
                        out.writeInt(scoreTable[idx / 5][idx % 5]);
                    }
                    break;
                case 14:
                    System.out.println("save career");
                    out.writeByte(getRouteIndex());
                    out.writeBoolean(hasSaveData());
                    out.writeUTF(getSavedName());
                    out.writeByte(getCareerLevel());
                    out.writeInt(getScore());
                    break;
                case 15:
                    out.writeInt(savedScore);
                    break;
                case 16:
                    out.writeByte(getUnlockBits());
                    for (int i = 0; i < 3; i++) {
                        out.writeByte(clearedLevels[i]);
                    }
                    break;
                case 17:
                    out.writeByte(unlockedCount);
                    break;
                case 18:
                    out.writeBoolean(saveLoaded);
                    out.writeBoolean(allUnlocked);
                    out.writeInt(getSelectedIndex());
                    for (int i = 0; i < trackCount; i++) {
                        out.writeBoolean(trackDone[i]);
                    }
                    out.writeUTF(noteString);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        recordStore.saveRecord("Rhythm", slot, buffer.toByteArray());
    }

    /**
     * Reads one slot back into the fields in the order saveData wrote them, returning false when
     * the record is missing or reading fails. Slots 1, 6 to 13 and 14 return true after reading,
     * which loadResources and loadScores test; the other slots are read only for their values.
     */
    public boolean loadData(int slot) {
        try {
            byte[] data = recordStore.loadRecord("Rhythm", slot);
            if (data == null) {
                return false;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            switch (slot) {
                case 1:
                    soundLevel = in.readByte();
                    soundOn = in.readBoolean();
                    soundFlagBl = in.readBoolean();
                    return true;
                case 2:
                    for (int i = 0; i < 5; i++) {
                        playerNames[i] = in.readUTF();
                        playerScores[i] = in.readInt();
                    }
                    return false;
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                    for (byte idx = 0; idx < 15; idx++) {
                        nameTable[idx / 5][idx % 5] = in.readUTF();
                        scoreTable[idx / 5][idx % 5] = in.readInt();
                    }
                    return true;
                case 14:
                    setRouteIndex(in.readByte());
                    setHasSave(in.readBoolean());
                    setSavedName(in.readUTF());
                    setCareerLevel(in.readByte());
                    setScore(in.readInt());
                    break;
                case 15:
                    savedScore = in.readInt();
                    return false;
                case 16:
                    setUnlockBits(in.readByte());
                    for (int i = 0; i < 3; i++) {
                        clearedLevels[i] = in.readByte();
                    }
                    return false;
                case 17:
                    unlockedCount = in.readByte();
                    return false;
                case 18:
                    saveLoaded = in.readBoolean();
                    allUnlocked = in.readBoolean();
                    setSelectedIndex(in.readInt());
                    for (int i = 0; i < trackCount; i++) {
                        trackDone[i] = in.readBoolean();
                    }
                    noteString = in.readUTF();
                    return false;
                default:
                    return false;
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Turns on one soft-key icon flag. Codes 1, 2 and 4 to 11 each have their own flag, and any
     * other code, 3 included, sets leftMenuIcon.
     */
    public void setFlag(int flag) {
        if (flag == 1) {
            leftIcon = true;
        } else if (flag == 2) {
            rightIcon = true;
        } else if (flag == 4) {
            iconFlag4 = true;
        } else if (flag == 5) {
            iconFlag5 = true;
        } else if (flag == 6) {
            leftLabel0 = true;
        } else if (flag == 7) {
            rightLabel1 = true;
        } else if (flag == 8) {
            leftLabel2 = true;
        } else if (flag == 9) {
            rightLabel3 = true;
        } else if (flag == 10) {
            leftLabel4 = true;
        } else if (flag == 11) {
            rightLabel5 = true;
        } else {
            leftMenuIcon = true;
        }
    }

    /**
     * Every screen init calls this before setting its own icons, so icons never carry over between
     * screens.
     */
    public void clearFlags() {
        leftIcon = false;
        rightIcon = false;
        leftMenuIcon = false;
        iconFlag4 = false;
        iconFlag5 = false;
        leftLabel0 = false;
        rightLabel1 = false;
        leftLabel2 = false;
        rightLabel3 = false;
        leftLabel4 = false;
        rightLabel5 = false;
    }

    /**
     * Draws the first set flag on the left in the order leftIcon, leftMenuIcon, leftLabel0,
     * leftLabel2, leftLabel4, and likewise on the right. The label variants show 19-pixel rows of
     * hudImages[2], picked by drawing the image 38 pixels higher for each later label.
     */
    public void paintIcons(Graphics graphics) {
        if (overlayState == 52) {
            return;
        }
        graphics.setColor(16777215);
        if (leftIcon) {
            graphics.setClip(4, 299, 17, 16);
            graphics.drawImage(hudImages[0], 4, 299, 20);
        } else if (leftMenuIcon) {
            graphics.setClip(0, 300, 100, 26);
            graphics.drawImage(hudImages[1], 4, 300, 20);
        } else if (leftLabel0) {
            graphics.setClip(0, 300, 120, 19);
            graphics.drawImage(hudImages[2], 3, 300, 0);
        } else if (leftLabel2) {
            graphics.setClip(0, 300, 120, 19);
            graphics.drawImage(hudImages[2], 3, 262, 0);
        } else if (leftLabel4) {
            graphics.setClip(0, 300, 120, 19);
            graphics.drawImage(hudImages[2], 3, 224, 0);
        }
        if (rightIcon) {
            graphics.setClip(214, 299, 17, 16);
            graphics.drawImage(hudImages[0], 197, 299, 20);
        } else if (rightLabel1) {
            graphics.setClip(120, 300, 120, 19);
            graphics.drawImage(hudImages[2], 237, 281, 24);
        } else if (rightLabel3) {
            graphics.setClip(120, 300, 120, 19);
            graphics.drawImage(hudImages[2], 237, 243, 24);
        } else if (rightLabel5) {
            graphics.setClip(120, 300, 120, 19);
            graphics.drawImage(hudImages[2], 237, 205, 24);
        }
    }

    /**
     * Shows one 10-pixel-wide frame column of arrowImage; screens draw frame 0 and frame 1 as a
     * pair on either side.
     */
    public void drawArrow(Graphics graphics, int x, int y, int frame) {
        graphics.setClip(x, y, 10, 15);
        graphics.drawImage(arrowImage, x - frame * 10, y, 20);
    }

    /**
     * Animated wedge pointing one of four ways. The fan of lines runs from abs to 9 - abs with abs
     * = |4 - frameCounter % 8|: one line when abs is 4, nine lines when it is 0.
     */
    public void drawMark(Graphics graphics, int x, int y, byte type) {
        switch (type) {
            case 1:
                for (int abs = Math.abs(4 - (frameCounter & 7)); abs < 9 - Math.abs(4 - (frameCounter & 7)); abs++) {
                    graphics.drawLine(x, y + 4, x + 6, y + abs);
                }
                break;
            case 2:
                for (int abs = Math.abs(4 - (frameCounter & 7)); abs < 9 - Math.abs(4 - (frameCounter & 7)); abs++) {
                    graphics.drawLine(x, y + abs, x + 6, y + 4);
                }
                break;
            case 3:
                for (int abs = Math.abs(4 - frameCounter % 8); abs < 9 - Math.abs(4 - frameCounter % 8); abs++) {
                    graphics.drawLine(x + 4, y, x + abs, y + 4);
                }
                break;
            case 4:
                for (int abs = Math.abs(4 - frameCounter % 8); abs < 9 - Math.abs(4 - frameCounter % 8); abs++) {
                    graphics.drawLine(x + 4, y + 4, x + abs, y);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws a w by h panel from an image holding a 3 by 3 grid of 24-pixel cells. The first column
     * and row use the first cells, the last ones use the third cells placed to end at x + w and y
     * + h, the rest repeat the middle cells, and the second-last column and row are cut to the
     * leftover size. It leaves the clip 3 pixels inside the panel.
     */
    public static void drawTiledFrame(Graphics graphics, Image image, int x, int y, int w, int h) {
        int cell = 24;
        // Example: w = 60 gives two full columns and lastW 12, so three columns, the last one
        // ending at x + 60.
        int cols = w / cell;
        int lastW = w % cell;
        if (lastW == 0) {
            lastW = cell;
        } else {
            cols++;
        }
        int rows = h / cell;
        int lastH = h % cell;
        if (lastH == 0) {
            lastH = cell;
        } else {
            rows++;
        }
        for (int c = 0; c < cols; c++) {
            for (int r = 0; r < rows; r++) {
                if (c == 0) {
                    if (r == 0) {
                        graphics.setClip(x, y, cell, cell);
                        graphics.drawImage(image, x, y, 0);
                    } else if (r == rows - 1) {
                        graphics.setClip(x, y + (r - 1) * cell + lastH, cell, cell);
                        graphics.drawImage(image, x, y + (r - 1) * cell + lastH - (cell << 1), 0);
                    } else if (r == rows - 2) {
                        graphics.setClip(x, y + r * cell, cell, lastH);
                        graphics.drawImage(image, x, y + r * cell - cell, 0);
                    } else {
                        graphics.setClip(x, y + r * cell, cell, cell);
                        graphics.drawImage(image, x, y + r * cell - cell, 0);
                    }
                } else if (c == cols - 2) {
                    if (r == 0) {
                        graphics.setClip(x + c * cell, y, lastW, cell);
                        graphics.drawImage(image, x + c * cell - cell, y, 0);
                    } else if (r == rows - 1) {
                        graphics.setClip(x + c * cell, y + (r - 1) * cell + lastH, lastW, cell);
                        graphics.drawImage(image, x + c * cell - cell, y + (r - 1) * cell + lastH - (cell << 1), 0);
                    } else if (r == rows - 2) {
                        graphics.setClip(x + c * cell, y + r * cell, lastW, lastH);
                        graphics.drawImage(image, x + c * cell - cell, y + r * cell - cell, 0);
                    } else {
                        graphics.setClip(x + c * cell, y + r * cell, lastW, cell);
                        graphics.drawImage(image, x + c * cell - cell, y + r * cell - cell, 0);
                    }
                } else if (c < cols - 1) {
                    if (r == 0) {
                        graphics.setClip(x + c * cell, y, cell, cell);
                        graphics.drawImage(image, x + c * cell - cell, y, 0);
                    } else if (r == rows - 1) {
                        graphics.setClip(x + c * cell, y + (r - 1) * cell + lastH, cell, cell);
                        graphics.drawImage(image, x + c * cell - cell, y + (r - 1) * cell + lastH - (cell << 1), 0);
                    } else if (r == rows - 2) {
                        graphics.setClip(x + c * cell, y + r * cell, cell, lastH);
                        graphics.drawImage(image, x + c * cell - cell, y + r * cell - cell, 0);
                    } else {
                        graphics.setClip(x + c * cell, y + r * cell, cell, cell);
                        graphics.drawImage(image, x + c * cell - cell, y + r * cell - cell, 0);
                    }
                } else if (c == cols - 1) {
                    if (r == 0) {
                        graphics.setClip(x + (c - 1) * cell + lastW, y, cell, cell);
                        graphics.drawImage(image, x + (c - 1) * cell + lastW - (cell << 1), y, 0);
                    } else if (r == rows - 1) {
                        graphics.setClip(x + (c - 1) * cell + lastW, y + (r - 1) * cell + lastH, cell, cell);
                        graphics.drawImage(image, x + (c - 1) * cell + lastW - (cell << 1), y + (r - 1) * cell + lastH - (cell << 1), 0);
                    } else if (r == rows - 2) {
                        graphics.setClip(x + (c - 1) * cell + lastW, y + r * cell, cell, lastH);
                        graphics.drawImage(image, x + (c - 1) * cell + lastW - (cell << 1), y + r * cell - cell, 0);
                    } else {
                        graphics.setClip(x + (c - 1) * cell + lastW, y + r * cell, cell, cell);
                        graphics.drawImage(image, x + (c - 1) * cell + lastW - (cell << 1), y + r * cell - cell, 0);
                    }
                }
            }
        }
        graphics.setClip(x + 3, y + 3, w - 6, h - 6);
    }

    /**
     * One-column form with 12-pixel rows and the image's own width: the top 12 pixels of the image
     * start the bar, the bottom 12 end it at y + h, and middle rows repeat between them. The clip
     * is left 3 pixels inside.
     */
    public static void drawTiledBar(Graphics graphics, Image image, int x, int y, int h) {
        int cell = 12;
        int w = image.getWidth();
        // Example: h = 50 gives 4 rows and lastH 2, so 5 rows: top at y, middles at y + 12 and y +
        // 24, a 2-pixel middle at y + 36, and the bottom at y + 38, ending at y + 50.
        int rows = h / cell;
        int lastH = h % cell;
        if (lastH == 0) {
            lastH = cell;
        } else {
            rows++;
        }
        for (int r = 0; r < rows; r++) {
            if (r == 0) {
                graphics.setClip(x, y, w, cell);
                graphics.drawImage(image, x, y, 0);
            } else if (r == rows - 1) {
                graphics.setClip(x, y + (r - 1) * cell + lastH, w, cell);
                graphics.drawImage(image, x, y + (r - 1) * cell + lastH - (cell << 1), 0);
            } else if (r == rows - 2) {
                graphics.setClip(x, y + r * cell, w, lastH);
                graphics.drawImage(image, x, y + r * cell - cell, 0);
            } else {
                graphics.setClip(x, y + r * cell, w, cell);
                graphics.drawImage(image, x, y + r * cell - cell, 0);
            }
        }
        graphics.setClip(x + 3, y + 3, w - 6, h - 6);
    }

    /**
     * Inserts score into a five-entry descending table at the first entry it strictly beats,
     * shifts the lower entries down and drops the last, and stores savedName with it. Example:
     * 5000, 4000, 3000, 2000, 1000 and a score of 4500 give rank 2. A tie goes below the equal
     * entry, and a score that beats none sets rank 6 and leaves the table unchanged.
     */
    public boolean insertScore(int score, int[] scores, String[] names) {
        int pos = 0;
        for (int i = 0; i < 5; i++) {
            if (score > scores[i]) {
                pos = i + 1;
                break;
            }
        }
        if (pos != 0) {
            for (int i = 4; i >= pos; i--) {
                names[i] = names[i - 1];
                scores[i] = scores[i - 1];
            }
            rank = pos;
            names[rank - 1] = savedName;
            scores[rank - 1] = score;
            return true;
        }
        rank = 6;
        return false;
    }

    /**
     * Closes any previous game music player, then creates one for the given track with prefix "m"
     * at the current volume.
     */
    public void startBgm(int track) {
        if (bgmPlayer != null) {
            bgmPlayer.stopAndRewind();
            bgmPlayer.closeAll();
        }
        bgmPlayer = new SoundPlayer("m", track, 1);
        bgmPlayer.setVolume(soundLevel);
    }

    /**
     * Draws value right-aligned so it ends at rightX, from a horizontal strip of digitW-wide
     * glyphs, least significant digit first; with clipped set, each glyph is also limited to the
     * given area through clipTo. Example: 305 with digitW 12 draws 5, 0 and 3 at rightX - 12,
     * rightX - 24 and rightX - 36. Zero draws a single 0, and negative values draw nothing.
     */
    public void drawNumberPanel(Graphics graphics, Image image, int areaX, int areaY, int areaW, int areaH, int rightX, int topY, int digitW, int digitH, int value, boolean clipped) {
        int step = 1;
        if (value == 0) {
            if (clipped) {
                clipTo(graphics, areaX, areaY, areaW, areaH, rightX - digitW, topY, digitW, digitH);
            } else {
                graphics.setClip(rightX - digitW, topY, digitW, digitH);
            }
            graphics.drawImage(image, rightX - digitW, topY, 20);
            return;
        }
        int digit = 0;
        while (value / step > 0) {
            if (clipped) {
                clipTo(graphics, areaX, areaY, areaW, areaH, rightX - (digit + 1) * digitW, topY, digitW, digitH);
            } else {
                graphics.setClip(rightX - (digit + 1) * digitW, topY, digitW, digitH);
            }
            // Shifting the strip left by digit * digitW puts the needed glyph under the one-glyph
            // clip.
            graphics.drawImage(image, rightX - (digit + 1) * digitW - value / step % 10 * digitW, topY, 20);
            step *= 10;
            digit++;
        }
    }

    /**
     * Reads the whole chart file mid<songIndex>.ini as bytes, drops every zero byte (and in mode 0
     * also the first four bytes) and returns the rest as a string; an I/O error gives an empty
     * string.
     */
    public String readIniText(int mode) {
        InputStream resourceAsStream = null;
        System.out.println(new StringBuffer().append("ini : ").append(songIndex).toString());
        resourceAsStream = getClass().getResourceAsStream(new StringBuffer().append("mid").append(songIndex).append(".ini").toString());
        String text;
        try {
            // available() is used as the file size, and one read call is expected to fill the
            // array.
            byte[] bs = new byte[resourceAsStream.available()];
            resourceAsStream.read(bs);
            int write = 0;
            int start = 0;
            if (mode == 0) {
                start = 4;
            }
            for (int i = start; i < bs.length; i++) {
                if (bs[i] != 0) {
                    bs[write] = bs[i];
                    write++;
                }
            }
            byte[] kept = new byte[write];
            for (int i = 0; i < kept.length; i++) {
                kept[i] = bs[i];
            }
            resourceAsStream.close();
            resourceAsStream = null;
            text = new String(kept);
        } catch (IOException ex) {
            ex.printStackTrace();
            return "";
        }
        if (text != null) {
            return text;
        }
        return "";
    }

    /**
     * Turns each character into its value relative to '0', so "1024" gives {1, 0, 2, 4}; each
     * value is also printed.
     */
    public byte[] toDigitBytes(String text) {
        byte[] bs = new byte[text.length()];
        for (int i = 0; i < bs.length; i++) {
            bs[i] = (byte) (text.charAt(i) - 48);
            System.out.print(bs[i]);
        }
        return bs;
    }

    /**
     * Purchase options: stageCount 1 shows one row and 2 shows two; other values keep the previous
     * rowCount.
     */
    private void initPurchase() {
        clearFlags();
        setFlag(1);
        setFlag(2);
        returnToTitle = false;
        menuLabels = GameStrings.buyOptions;
        menuSpacing = 35;
        menuY = 90;
        if (stageCount == 1) {
            rowCount = 1;
        } else if (stageCount == 2) {
            rowCount = 2;
        }
        if (barImage == null) {
            barImage = imageLoader.loadImage("bar0");
        }
        stopScrollers();
        startScroller(Resources.menuSprites[0], 106, -25, menuY);
        startScroller(Resources.menuSprites[0], 107, 265, menuY);
    }

    private void updatePurchase() {
        setScrollerOffset(0, 50, menuY + 15 + (selectedRow - 1) * menuSpacing + bounceOffsets[frameCounter / 3 % bounceOffsets.length]);
        setScrollerOffset(1, 190, menuY + 15 + (selectedRow - 1) * menuSpacing + bounceOffsets[frameCounter / 3 % bounceOffsets.length]);
    }

    private void paintPurchase(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, 0);
        drawTiledBar(graphics, dialogImages[1], 6, menuY, rowCount * menuSpacing + 11);
        int top = menuY + 15;
        for (int i = 0; i < rowCount; i++) {
            graphics.setClip(0, top + i * menuSpacing, KeyMapper.SCREEN_WIDTH, 13);
            graphics.drawImage(barImage, 120, top + i * menuSpacing, 17);
        }
        paintScrollers(graphics);
        for (int i = 0; i < rowCount; i++) {
            graphics.setClip(0, top - 2 + i * menuSpacing, KeyMapper.SCREEN_WIDTH, 20);
            TextDraw.draw(graphics, menuLabels[i], 120, top - 2 + i * menuSpacing, 17, 0);
        }
    }

    /**
     * The cursor wraps within 1..rowCount; confirm passes the row as selectedOption to the SMS
     * prompt; 3 returns to the title (stageCount 1) or the song menu (stageCount 2).
     */
    private void onPurchaseKey(int key) {
        switch (key) {
            case 2:
            case 12:
                selectedRow = selectedRow == 1 ? (int) rowCount : selectedRow - 1;
                break;
            case 3:
                if (stageCount == 1) {
                    setState(-4);
                    break;
                }
                if (stageCount == 2) {
                    setState(21);
                }
                break;
            case 5:
            case 7:
                selectedOption = (byte) selectedRow;
                setState(53);
                break;
            case 8:
            case 18:
                selectedRow = selectedRow == rowCount ? 1 : selectedRow + 1;
                break;
            default:
                break;
        }
    }

    /**
     * Prepares the prompt for selectedOption. It makes the 15-digit noteString once (first digit
     * 1..9, then 0..9), sets a 100-frame countdown for option 1 or 80 for option 2, clears
     * resultOk and loads the option's text.
     */
    public void initSmsPrompt() {
        clearFlags();
        setFlag(1);
        setFlag(2);
        ready = true;
        if (!saveLoaded) {
            String id = "";
            for (int i = 0; i < noteCount; i++) {
                String digit;
                if (i == 0) {
                    digit = String.valueOf(TextDraw.randomInt(9) + 1);
                } else {
                    digit = String.valueOf(TextDraw.randomInt(10));
                }
                noteString = new StringBuffer().append(noteString).append(digit).toString();
            }
            saveLoaded = true;
        }
        if (barImage == null) {
            barImage = imageLoader.loadImage("bar0");
        }
        if (selectedOption == 1) {
            progressTimer = 100;
            progressMax = 100;
            SmsSender.initSendCount();
        } else {
            progressTimer = 80;
            progressMax = 80;
        }
        resultOk = false;
        mainDialog.setBounds(200, 160);
        mainDialog.setText(helpTexts[selectedOption - 1]);
        sending = false;
        menuY = 50;
        panelHeight = 220;
        dialogScroll = 0;
    }

    public static void setSelectedIndex(int value) {
        selectedIndex = value;
    }

    public static int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * While sending, counts the timer down. Once it reaches 0 it applies the purchase if resultOk,
     * then shows the left icon and saves record 18, repeating each frame until a key clears
     * sending. Option 1 unlocks every song and route; option 2 unlocks song songBase and sets
     * allUnlocked only if every song is now unlocked.
     */
    public void updateSmsPrompt() {
        if (sending) {
            if (progressTimer > 0) {
                progressTimer--;
            } else if (progressTimer <= 0) {
                if (resultOk) {
                    switch (selectedOption) {
                        case 1:
                            allUnlocked = true;
                            for (int i = 0; i < trackCount; i++) {
                                trackDone[i] = true;
                            }
                            setUnlockBits((byte) 2);
                            for (int i = 0; i < 3; i++) {
                                clearedLevels[i] = 1;
                            }
                            saveData(16);
                            break;
                        case 2:
                            trackDone[songBase] = true;
                            allUnlocked = true;
                            for (int i = 0; i < trackCount; i++) {
                                if (!trackDone[i]) {
                                    allUnlocked = false;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                setFlag(1);
                saveData(18);
            }
        }
    }

    public void idleSms() {
    }

    /**
     * Before sending, the text with a scrollbar and, for option 1, an extra row. While sending, a
     * bar that fills by one pixel per frame. Afterwards, the success or failure message.
     */
    public void paintSmsPrompt(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, 0);
        if (!sending) {
            drawTiledBar(graphics, dialogImages[1], 6, menuY, panelHeight);
            mainDialog.paint(graphics, 120, menuY + 15, 17, dialogScroll, true);
            if (mainDialog.getLineCount() > 1) {
                graphics.setColor(0);
                graphics.fillRect(223, menuY + 15, 3, 110);
                graphics.setColor(16777215);
                graphics.fillRect(223, menuY + 15 + dialogScroll * 34 / (mainDialog.getLineCount() - 1), 3, 75);
            }
            if (selectedOption == 1) {
                graphics.setClip(0, menuY + panelHeight - 30, KeyMapper.SCREEN_WIDTH, 13);
                graphics.drawImage(barImage, 120, menuY + panelHeight - 30, 17);
                graphics.setClip(0, menuY + panelHeight - 32, KeyMapper.SCREEN_WIDTH, 20);
                TextDraw.draw(graphics, GameStrings.joinOptions[2], 120, menuY + panelHeight - 32, 17, 0);
            } else if (selectedOption == 2) {
            }
        } else if (progressTimer > 0) {
            graphics.setColor(16711680);
            graphics.drawString("\u5904\u7406\u4e2d,\u8bf7\u7a0d\u7b49.", 120, 290, 17);
            // The bar width is progressMax - progressTimer, centred on the screen; with 100 frames
            // it grows to 100 pixels.
            graphics.fillRect((KeyMapper.SCREEN_WIDTH - progressMax) / 2, 106, progressMax - progressTimer, 8);
            graphics.setColor(16777215);
            graphics.drawRect((KeyMapper.SCREEN_WIDTH - progressMax) / 2 - 1, 105, progressMax + 2, 10);
        } else if (resultOk) {
            graphics.setColor(16711680);
            graphics.drawString(GameStrings.smsResults[0], 120, 290, 17);
        } else {
            graphics.setColor(16711680);
            graphics.drawString(GameStrings.smsResults[1], 120, 290, 17);
        }
    }

    /**
     * Before sending, 7 sends and hides the icons, and 3 goes back. After the countdown, 7 leaves:
     * on success option 1 goes to the route or song menu by stageCount and option 2 to the song
     * menu; on failure option 1 leaves the same way, otherwise the prompt resets for another try.
     */
    public void onSmsKey(int key) {
        switch (key) {
            case 2:
            case 12:
                if (dialogScroll > 0) {
                    dialogScroll--;
                }
                break;
            case 3:
                if (!sending) {
                    if (selectedOption == 1) {
                        if (!returnToTitle) {
                            setState(54);
                            break;
                        }
                        setState(-4);
                        break;
                    }
                    if (selectedOption == 2) {
                        setState(54);
                    }
                }
                break;
            case 7:
                if (!sending) {
                    if (selectedOption == 1) {
                        sending = true;
                        SmsSender.sendSms("SMS_CONTENT_CODE", "SMS_SERVICE_NUMBER", selectedOption);
                    } else if (selectedOption == 2) {
                        sending = true;
                        SmsSender.sendSms("SMS_CONTENT_CODE", "SMS_SERVICE_NUMBER", selectedOption);
                    }
                    clearFlags();
                    break;
                }
                if (progressTimer == 0) {
                    if (resultOk) {
                        switch (selectedOption) {
                            case 1:
                                if (stageCount == 1) {
                                    setState(22);
                                    return;
                                }
                                if (stageCount == 2) {
                                    setState(21);
                                }
                                return;
                            case 2:
                                setState(21);
                                return;
                            default:
                                return;
                        }
                    }
                    if (selectedOption == 1) {
                        if (stageCount == 1) {
                            setState(22);
                        } else if (stageCount == 2) {
                            setState(21);
                        }
                    }
                    setFlag(1);
                    setFlag(2);
                    sending = false;
                    progressTimer = 80;
                }
                break;
            case 8:
            case 18:
                if (dialogScroll < mainDialog.getLineCount() - 1) {
                    dialogScroll++;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Question dialog for opening the more-games page, over the title background.
     */
    private void initMoreGames() {
        setFlag(1);
        setFlag(2);
        tickCounter = -1;
        panelWidth = 160;
        panelHeight = 70;
        menuY = 100;
        menuSpacing = 100;
        mainDialog.setBounds(200, 60);
        mainDialog.setText("\u662f\u5426\u767b\u9646\u66f4\u591a\u6e38\u620f?");
    }

    private void updateMoreGames() {
    }

    private void paintMoreGames(Graphics graphics) {
        paintTitleBg(graphics);
        drawTiledBar(graphics, dialogImages[0], 24, menuY, panelHeight);
        graphics.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        mainDialog.paint(graphics, 120, menuY + 2, 17, 0, false);
    }

    /**
     * Confirm opens the page through the MIDlet and returns to the title; 3 returns without
     * opening it.
     */
    private void onMoreGamesKey(int key) {
        switch (key) {
            case 3:
                setState(-4);
                break;
            case 5:
            case 7:
                midlet.openPlatformUrl("http://games.example");
                setState(-4);
                break;
            default:
                break;
        }
    }
}
