/**
 * Resource tables: the sprite types each screen and mode loads, the .anj file of each type, the
 * sound formats, the two play modes and the rows of each result screen.
 */
public final class Resources {
    /**
     * Sprite type lists, handed to SpriteLoader.loadStage and then to Scroller.start. Types 7 to
     * 22 are mode 33's cursors, which GameScene keeps to one alive at a time.
     */
    public static final byte[] menuSprites = {0};
    public static final byte[] showSprites = {1, 2, 3};
    public static final byte[] showSpritesB = {4, 3};
    public static final byte[] concertSprites = {5};
    /**
     * Type 5, then the sixteen cursor types 7 to 22, which all use the "walker" file.
     */
    public static final byte[] itemSprites = {5, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22};
    public static final byte[] itemSpritesB = {6, 23, 3};
    public static final byte[] showSpritesC = {1, 2, 3};
    /**
     * Type 25's file is "item". Type 24 has none in typeFileNames, and loading skips such a type.
     */
    public static final byte[] djSprites = {5, 25};
    public static final byte[] djSpritesB = {5, 3, 25};
    /**
     * Base name of the .anj file for each type id.
     */
    public static final String[] typeFileNames = {"menu", "show", "hold", "star", "block", "beat", "shield",
            "walker", "walker", "walker", "walker", "walker", "walker", "walker", "walker",
            "walker", "walker", "walker", "walker", "walker", "walker", "walker", "walker", "bar", null, "item"};
    /**
     * Format of sound i, "m0".."m5" for the songs and "6" for the menu music: 0 amr, 1 mid, 2 wav,
     * 3 mp3.
     */
    public static final byte[] soundFormats = {2, 2, 2, 2, 2, 2, 2};
    /**
     * The two values a play mode takes: a career game or a free game.
     */
    public static final byte playModeCareer = 1;
    public static final byte playModeFree = 2;
    /**
     * By modeId - 30, the GameStrings.resultLabels index of each value row paintResult draws.
     */
    public static final byte[][] resultRows = {{0, 2, 1, 3, 4, 13}, {10, 11, 4, 13}, {0, 2, 1, 3, 4, 13}, {7, 8, 9, 13},
            {7, 12, 13}, {5, 2, 1, 3, 4, 13}, {8, 6, 3, 4, 13}, {5, 2, 1, 6, 3, 4, 13}};
    /**
     * Play time of a career game before the trial stops it, in seconds.
     */
    public static final int trialSeconds = 30;
}
