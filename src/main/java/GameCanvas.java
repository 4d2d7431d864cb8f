/*
 * Runs a tile-based action game on a full-screen MIDP canvas. One background thread advances the
 * current screen state about every 100 ms and then repaints, while key events and paint() read and
 * write the same fields. screenState selects the behaviour in run(), paint() and keyPressed(). It
 * moves from logo and loading screens through menus into play, where two 11x11 tile layers from
 * map.bin sit side by side and are swapped as each 176-pixel screen is scrolled past. Enemies,
 * enemy shots, potion drops, bolts, arrows and the dragon live in fixed int arrays indexed by
 * slot, and drawing code also advances many of their counters, so part of the game logic runs
 * inside paint. Text comes from /1.txt at fixed byte offsets, menu labels and tables come from
 * /attribute.bin, and progress is written to one record-store record by saveGame and read back by
 * loadState in the same field order.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements Runnable so that startGameThread can run run() as the game loop. It implements
 * PlayerListener so that MIDI end-of-media events come back through playerUpdate, which handles
 * looping.
 */
public class GameCanvas extends FullCanvas implements Runnable, PlayerListener
{
    /**
     * The object that created this canvas. run() calls its quit() once exitRequested ends the game
     * loop.
     */
    private Lqs host;
    /**
     * The constructor fills this with twelve off-screen images of 192 by 16 pixels, and the array
     * beside it holds a Graphics for each one.
     */
    private Image[] bufferImages = new Image[12];
    private Graphics[] bufferGraphics = new Graphics[12];
    /**
     * updateScroll does its row rotation only while this is false. Starting a new game,
     * continuing, the stage intro and the sky transition all set it to true.
     */
    private boolean scrollDone = true;
    /**
     * Twelve bytes that rotateRow shifts by one place whenever updateScroll sees a 16-pixel step.
     */
    private byte[] scrollRow = new byte[12];
    /**
     * Index that moves one step per 16-pixel scroll and wraps within 0..10 in updateScroll.
     */
    private byte scrollRowIndex;
    /**
     * Fine scroll position on y. It moves with scrollOffset[1] and is reset to 0 when a turn
     * scroll ends. As a byte it can only hold -128..127.
     */
    private byte offsetY;
    /**
     * Fine scroll position on x, kept like offsetY but following scrollOffset[0]. The charging
     * enemy's impact shake also nudges it by ±1.
     */
    private byte offsetX;
    /**
     * Layer slot 0: an 11x11 grid of tile codes loaded by loadLevelLayer. It is drawn at
     * scrollOffset and is the grid checked first by checkTileCollision.
     */
    private byte[][] tiles = new byte[11][11];
    /**
     * Layer slot 1, the neighbouring 11x11 grid. drawPlayScreen places it one screen away from
     * tiles along the scroll direction, and the two are copied into each other when a screen has
     * fully scrolled.
     */
    private byte[][] altTiles = new byte[11][11];
    /**
     * Shared level and event state. [0] and [1] hold the header bytes of the two layers, [2] the
     * current scroll direction (0 down, 1 right, 2 left, 3 up), [3] and [4] the loaded layer
     * numbers, [5] a pending direction change, [6] a turn scroll in progress, [7] a chest or
     * reward code, [8] the touched chest cell as row*10+col, [9] the pending message or
     * conversation id, and [10] the counter of the sky-layer sequence.
     */
    private byte[] eventCodes = new byte[11];
    /**
     * Pixel offset of the tiles layer: [0] on x and [1] on y. Scrolling moves it toward ±176, and
     * it returns to 0 when the layers are swapped.
     */
    private int[] scrollOffset = new int[2];
    /**
     * One-shot event flags. Entry n is set to -1 once the message or conversation with id n+1 has
     * been shown, so each trigger fires only once per game.
     */
    private byte[] unlockFlags = new byte[19];
    /**
     * Player record. [0] x and [1] bottom y, [2] facing (0 down, 1 right, 2 left, 3 up), [3]
     * action (0 idle, 1 walk, 2 attack), [4] animation counter, [5] and [6] frame width and
     * height, [7] carried by the dragon, [8] step size, [9] walk cycle length, [10] and [11]
     * target x and y for a charging enemy, [12..14] the equipped item per category, [15..17] the
     * three gauges, [18..20] their maxima, [21] hurt-blink counter.
     */
    private int[] playerState = new int[22];
    /**
     * Dragon record. [0] x and [1] bottom y, [2] direction for updateMovement, [3] animation
     * counter, [4] rain attack running, [5] summon mode (1 from key 3, 2 from #, 3 leaving), [6]
     * presence and carry countdown, [7] rain damage, [8] bolt damage, [9] equal to 2 while a
     * dragon bolt is live.
     */
    private int[] dragonState;
    /**
     * One row per falling blade: [0] x, [1] y, [2] animation counter, [3] fall distance, [4]
     * distance fallen so far. createRainDrops rebuilds the array each time.
     */
    private int[][] rainDrops;
    /**
     * Ten enemy slots of 17 ints. [0] x and [1] bottom y, [2] variant, [3] type 0..8, [4] life
     * state (1 active, 0 off, 2..4 release or defeat animation), [5] direction 0..7 or -1, [6]
     * action state (10 and above while shaking from a hit), [7] and [8] spawn x and y, [9] step
     * counter, [10] fire cooldown, [11] phase counter, [12] slot in use, [13] animation frame,
     * [14] health, [15] kind of the last hit, [16] hit-effect frame, or -1 for none.
     */
    private int[][] enemies;
    /**
     * Counts ordinary type 7 attacks. When it reaches 3 the next attack is the special state 3,
     * and it resets to 0.
     */
    private byte attackCycle;
    /**
     * Per enemy type: [0] pixels per move and [1] ticks per move. updateEnemies and
     * chooseDirection also use them to compute the length of the step cycle.
     */
    private byte[][] enemySpeeds;
    /**
     * Per enemy slot, used by type 4: [0] step size (1 walking, 4 charging), [1] state counter,
     * [2] ticks per move, [3] set when a charge reaches a special tile, [4] shows the three debris
     * points.
     */
    private byte[][] actorFlags;
    /**
     * Three debris points per enemy slot, as x and bottom y. placeStunDebris sets them and
     * drawEnemyType4 draws them.
     */
    private int[][][] actorParts;
    /**
     * Per enemy type, width and height in pixels, read from attribute.bin. Shots and flyers are
     * centred with them.
     */
    private byte[][] spriteSizes;
    /**
     * Per enemy type, the box hit by contact, sword and arrows: [0] x offset, [1] height above the
     * bottom edge, [2] width, [3] height.
     */
    private byte[][] bodyBoxes;
    /**
     * Per enemy type, the box hit by bolts and falling blades, in the same layout as bodyBoxes.
     */
    private byte[][] magicBoxes;
    /**
     * Keeps spawnLayerEnemies to one type 2 or 3 flyer per sky layer.
     */
    private boolean skyEnemySpawned;
    /**
     * Cell lists built by loadLevelLayer: [0] columns and [1] rows of cells whose tile code is
     * 21..30, 45 or 46. spawnEnemy takes cells from it to place enemies.
     */
    private byte[][] freeSlots;
    /**
     * Number of valid entries in freeSlots. spawnEnemy decrements it each time it takes a cell.
     */
    private byte freeCount;
    /**
     * Up to 27 enemy shots: [0] x, [1] bottom y, [2] direction 0..7, [3] in use, [4] kind, [5]
     * owning enemy slot.
     */
    private int[][] enemyShots = new int[27][6];
    /**
     * Damage units indexed by [weaponKind][level of that weapon][column]. applyDamage multiplies
     * by 10 and picks the column from enemy type and variant.
     */
    private byte[][][] damageTable;
    /**
     * Health taken from playerState[15] per contact, indexed by enemy type 0..8.
     */
    private byte[] hitCosts =
    { 5, 10, 5, 5, 20, 15, 15, 25, 20 };
    /**
     * Base health per enemy type. spawnEnemy multiplies it by 50, so type 8 starts at 3000.
     */
    private byte[] enemyHealth =
    { 3, 6, 1, 3, 12, 8, 30, 40, 60 };
    /**
     * Per category and item: [0] is 1 when owned, and [1] is a spare counter, which the shockwave
     * uses for category 0 item 3.
     */
    private int[][][] ownedItems = new int[4][4][2];
    /**
     * Per category, display row to item id. Slot 4 remembers which row was last equipped.
     */
    private byte[][] inventory = new byte[4][5];
    /**
     * [0] is the active weapon: 0 wand, 1 sword, 2 bow. The * key cycles it.
     */
    private byte[] weaponKind = new byte[2];
    /**
     * Per category: [0] is set while that attack's effect is live, and [1] is the index of the
     * last owned row, so the count of rows minus one.
     */
    private byte[][] attackFlags = new byte[4][2];
    /**
     * One colour triple per inventory tab: panel, row and highlighted row.
     */
    private final int[][] buttonColors =
    { { 5407430, 3234204, 5876991 }, { 5425094, 3250836, 8716287 }, { 5425011, 3250762, 8716197 },
            { 8421568, 6513584, 12369118 } };
    /**
     * Four potion drops: [0] x, [1] bottom y, [2] type 0..3, [3] in use.
     */
    private int[][] potionDrops = new int[4][4];
    /**
     * Per potion type: [0] the number carried, [1] the amount it restores or adds.
     */
    private byte[][] potionStats =
    { { 0, 50 }, { 0, 50 }, { 0, 50 }, { 0, 5 } };

    /**
     * Gauge 16 cost of each wand item, indexed by playerState[12].
     */
    private byte[] chargeCosts =
    { 20, 50, 80, 100 };
    /**
     * Popup texts for the potion tab. Entries 0..2 are shown when that potion can be used, entry 3
     * when none are left and entry 4 when the gauge is already full.
     */
    private String[] potionLabels =
    { "\u6062\u590d50\u70b9\u4f53\u529b", "\u6062\u590d50\u70b9\u9b54\u6cd5",
            "\u6062\u590d50\u70b9\u98de\u9f99\u9b54\u6cd5", "\u6b64\u79cd\u836f\u6c34\u5df2\u7528\u5b8c",
            "\u65e0\u9700\u4f7f\u7528\u6b64\u836f\u6c34" };
    /**
     * Selected inventory column 0..3. 3 is the potion tab.
     */
    private byte tabIndex;
    /**
     * Selected row in the inventory column, wrapping over 0..attackFlags[tabIndex][1].
     */
    private byte itemIndex;
    /**
     * Inventory popup timer. It is 0 when idle, runs 1 to 9 while the popup shows, and blocks
     * inventory keys until it returns to 0.
     */
    private byte pulseTimer;
    /**
     * Inventory row labels, one row of four per category, chosen through inventory[tab][row].
     */
    private String[][] menuLabels =
    {
            { "\u8749\u7fbd\u4e4b\u6756 ", "\u5343\u8bdb\u4e4b\u6756 ", "  \u9b3c\u795e\u6740",
                    "  \u6151\u9b42\u6756" },
            { "    \u7d2b\u6028 ", "    \u7130\u7687 ", "\u82cd\u96f7\u5bd2\u94c1", "\u98ce\u5203\u6c99\u6d41" },
            { "  \u96f7\u5207 ", "\u80e1\u8776\u95ea", "  \u4e91\u96c0 ", "    " },
            { "\u8865\u8840\u836f\u6c34", "\u9b54\u6cd5\u836f\u6c34", "\u795e\u9f99\u836f\u6c34",
                    "\u7cbe\u795e\u836f\u6c34" } };
    /**
     * Reward captions for drawMessage, indexed by eventCodes[7] - 3, so codes 3..14 map to entries
     * 0..11.
     */
    private String[] rewardNames =
    { "\u795e\u5251\u7130\u7687", "\u795e\u5f13\u80e1\u8776\u95ea",
            "\u795e\u6756\u5343\u8bdb\u4e4b\u6756", "\u795e\u5251\u82cd\u96f7\u5bd2\u94c1",
            "\u795e\u6756\u9b3c\u795e\u6740", "\u795e\u5251\u98ce\u5203\u6c99\u6d41", "\u795e\u6756\u6151\u9b42\u6756",
            "\u795e\u5f13\u4e91\u96c0", "\u8865\u8840\u836f\u6c34", "\u9b54\u6cd5\u836f\u6c34",
            "\u795e\u9f99\u836f\u6c34", "\u7cbe\u795e\u529b\u836f\u6c34" };
    /**
     * Screen point of the current attack effect, set by drawAttackFlash or drawSkillEffects and
     * used for the sword box and the spark frame.
     */
    private int[] attackPos = new int[2];
    /**
     * Live bow arrows: [0] x, [1] bottom y, [2] direction, [3] alive. spawnArrows rebuilds it for
     * each shot.
     */
    private int[][] bowArrows;
    /**
     * Wand or dragon bolts: [0] x, [1] bottom y, [2] frame count since launch (0 once spent), [3]
     * direction. It is null until the first cast.
     */
    private int[][] bullets;
    /**
     * Width of one layer in pixels, 11 tiles of 16. drawPlayScreen uses it to place the
     * neighbouring layer.
     */
    private final int mapWidth = 11 * 16;
    private final int mapHeight = 11 * 16;
    /**
     * Five stages of seven bytes from attribute.bin: [0] and [1] the start position, [2] and [3]
     * the two layers, [4] and [5] their spawn flags, [6] the scroll direction.
     */
    private byte[][] levelData;
    /**
     * Six main-menu labels read from attribute.bin, one per cursor row.
     */
    private String[] labels;
    /**
     * Five pause-menu labels from attribute.bin. The menu draws the first four and adds two fixed
     * labels of its own.
     */
    private String[] gameMenuLabels;
    /**
     * Starting byte offset of each text id in /1.txt. loadDialogText skips to the entry and reads
     * up to '\r'.
     */
    private short[] textOffsets =
    { 2, 48, 90, 152, 212, 252, 294, 338, 366, 394, 422, 444, 730, 972, 1024, 1082, 1124, 1196, 1292, 1338, 1386, 1430, 1508, 1540, 1596, 1622, 1656,
            1748, 1866, 1906, 2004, 2014, 2080, 2144, 2166, 2200, 2222, 2260, 2326, 2394, 2460, 2470, 2492, 2534, 2582, 2654, 2698, 2772, 2822, 2840, 2906, 2942, 2988, 3066, 3078, 3098, 3118,
            3142, 3172, };
    /**
     * Holds the text loaded by loadDialogText. Labels, boxes and panels paginate it by textPage.
     */
    private StringBuffer textBuffer = new StringBuffer(200);
    /**
     * Current stage, counted from 1. It selects the levelData row, the music and the speaker
     * names.
     */
    private byte stageNumber = 1;
    /**
     * Two shared frame counters. Which screen or effect is using them depends on the current
     * state.
     */
    private byte[] animCounters = new byte[2];
    /**
     * Page shown by the paged text views. paginateText and drawHelpBox set lastPage.
     */
    private byte textPage = 0;
    private byte lastPage = 0;
    /**
     * Part of the current conversation being shown, counted from 0.
     */
    private byte talkPart;
    /**
     * Running index into speakerIds. It advances once per conversation part and is stored in the
     * save record.
     */
    private byte talkLineIndex;
    /**
     * First text id of each conversation, indexed by eventCodes[9] - 9.
     */
    private byte[] talkTextStarts =
    { 21, 27, 31, 32, 33, 37, 42, 43, 44, 49, 50 };
    /**
     * Speaker of each conversation line: 0 and 1 get a box at the top or on the left, and 2 gets
     * the bottom panel.
     */
    private byte[] speakerIds =
    { 0, 1, 2, 1, 2, 0, 0, 1, 0, 1, 2, 2, 0, 2, 0, 1, 0, 1, 0, 1, 0, 2, 2, 0, 1, 0, 1, 0, 0, 2, 1, 2, 1 };
    /**
     * Shared 0..2 bob counter for the page arrows, also cleared by paginateText.
     */
    private byte animFrame = 0;
    /**
     * Direction key currently held, or -1 after any key is released. Walking continues only while
     * it matches the facing.
     */
    private byte heldDirection = -1;
    /**
     * 0 when inactive. After a slowing hit it counts up in run(), and at 50 the player's step size
     * and positions are restored to multiples of 4.
     */
    private byte slowTimer = 0;
    private boolean helpFromMainMenu = true;
    /**
     * Save dialog state: 0 the first option highlighted, 1 the second, 3 the timed result showing.
     */
    private byte saveDialogState = 0;
    /**
     * Seven lines drawn on the about screen, filled by loadAttributes.
     */
    private String[] aboutLines;
    /**
     * Number of saves made. It is read first from the record. Zero keeps the continue row out of
     * reach in the main menu.
     */
    private int saveCount;
    /**
     * Tick counter shared by the logo, loading, title and game-over screens. Each screen resets or
     * wraps it.
     */
    private int frameTimer = 0;
    /**
     * The logo drawn during the first states. run() replaces it with the second logo and later
     * clears it.
     */
    private Image logoImage;
    /**
     * Seeded from the clock in the constructor. randomInt uses the static random2 instead.
     */
    public Random random;
    /**
     * Top-left of a centred 128x128 area, worked out from the screen size in the constructor.
     */
    private int originY;
    private int originX;
    private int logoWidth;
    private int logoHalfHeight;
    /**
     * Half and a third of the screen height, used to place the stars and the loading gradient.
     */
    private int halfHeight;
    private int thirdHeight;
    private int logoX;
    private int logoLimit;
    /**
     * Sixteen star positions for the loading screen. The last four are kept in the lower half by
     * the constructor.
     */
    private int[] starX = new int[16];
    private int[] starY = new int[16];
    /**
     * Advanced by 7 modulo thirdHeight on every loading frame.
     */
    private int spinPhase = 0;
    /**
     * Distance of the loading progress bar above the bottom edge.
     */
    private int barOffset = 25;
    /**
     * Taken once when the canvas is built, so later size changes do not reach the loading screen.
     */
    private int screenWidth = getWidth();
    private int screenHeight = getHeight();
    /**
     * Image cache indexed by the resource number n of /n.png. ensureImage fills entries on demand,
     * and states free them by setting null.
     */
    private Image[] images;
    private byte imageCount = 47;
    /**
     * Screen-state codes handled by run(), paint() and keyPressed(). The negative states -3 and -1
     * and state 0 cover the logos and the loading screen.
     */
    private final byte STATE_TITLE = 11;
    private final byte STATE_MAIN_MENU = 12;
    private final byte STATE_HELP = 13;
    private final byte STATE_ABOUT = 14;
    private final byte STATE_SOUND_OPTION = 15;
    private final byte STATE_PROLOGUE = 19;
    private final byte STATE_PLAYING = 21;
    private final byte STATE_LOADING_MAP = 22;
    private final byte STATE_STAGE_INTRO = 23;
    private final byte STATE_ENDING = 24;
    private final byte STATE_GAME_MENU = 25;
    /**
     * Set whenever the pause menu opens, so its first paint draws the play field once behind the
     * menu and later paints leave it.
     */
    public boolean menuBackdropPending = true;
    /**
     * True when the main menu was opened from the pause menu. This enables the back label and the
     * right soft key return to play.
     */
    public boolean menuFromGame = false;
    private final byte STATE_PAUSE = 26;
    private final byte STATE_GAME_OVER = 27;
    private final byte STATE_INVENTORY = 28;
    private final byte STATE_SAVE = 29;
    private final byte STATE_MESSAGE = 30;
    private final byte STATE_SKY_TRANSITION = 31;
    private final byte STATE_CONVERSATION = 32;
    private final byte DIR_DOWN = 0;
    private final byte DIR_RIGHT = 1;
    private final byte DIR_LEFT = 2;
    private final byte DIR_UP = 3;
    private final byte DIR_NONE = 4;
    private final byte DIR_BACK = 5;
    /**
     * Flat fill colour of the about, sound and save screens.
     */
    private final int backgroundColor = 11579597;
    /**
     * Positions of '&' in the help text found by drawHelpBox. Help text may hold at most 50
     * separators.
     */
    private int[] ampersandIndices = new int[50];
    /**
     * Source for randomInt, shared by every caller because it is static.
     */
    private static final Random random2 = new Random(System.currentTimeMillis());
    public Thread gameThread;
    /**
     * Record store, open only during a save or load and set back to null after.
     */
    private RecordStore saveStore = null;
    /**
     * Target length of one loop pass in milliseconds. run() sleeps for whatever part of it is
     * left.
     */
    private byte frameInterval = 100;
    /**
     * Current screen state. It is read by run(), paint() and keyPressed(), and changed by all
     * three.
     */
    public byte screenState;
    /**
     * State to return to when the pause screen's right soft key is pressed.
     */
    public byte stateBeforePause;
    public byte cursorRow = 0;
    public byte gameMenuRow = 0;
    /**
     * Ends the loop in run() on its next test, after which the host quits.
     */
    public boolean exitRequested = false;
    /**
     * Start time of the current loop pass and its measured length, used to pace the sleep.
     */
    public long lastTime;
    public long frameElapsed;
    /**
     * Per-direction time of the last turn, so tryStartWalking can wait 300 ms before walking
     * starts.
     */
    private long[] timestamps = new long[4];
    private final int frameDelay = 16;
    private final int viewTiles = 18;
    private final int minLevel = 1;
    private final int maxLevel = 3;
    /**
     * Frames shown so far on the scrolling story text. drawHelpBox moves the text up 2 px per
     * frame.
     */
    private int elapsed;
    /**
     * Set by drawHelpBox when the story text has scrolled past. drawInfoScreen then leaves the
     * screen.
     */
    private boolean storyScrollDone = false;
    /**
     * Track number of the current Player, so playTrack can restart it instead of building a new
     * one.
     */
    private int loadedTrack = -1;
    private int currentTrack = -1;
    /**
     * Remaining repeats: -1 loops forever, 0 plays no more, and n > 0 replays n more times.
     */
    private int replay = 0;
    private Player midi;
    /**
     * When false, playTrack does nothing. The sound option toggles it.
     */
    private boolean musicEnabled = true;
    private int musicTrack = 1;
    private boolean needsReset = true;
    /**
     * Highlighted row on the sound screen: 0 toggles the sound, 1 goes back.
     */
    private byte optionIndex;
    /**
     * Full-screen overlay drawn at 0,0 after every play-field frame.
     */
    private Image dragonImage;

    /**
     * Builds the canvas and its fixed-size tables, loads the logo images and star positions, and
     * reads attribute.bin. The first screen state is -3.
     */
    public GameCanvas(Lqs host)
    {
        this.host = host;
        // Each strip is 12 tiles wide and one tile high, with its Graphics kept beside it.
        for (int i = 0; i < bufferImages.length; i++)
        {
            bufferImages[i] = Image.createImage(12 * 16, 1 * 16);
            bufferGraphics[i] = bufferImages[i].getGraphics();
        }

        // These arrays must exist before loadAttributes runs, because it fills them by their
        // lengths.
        enemies = new int[10][17];
        enemySpeeds = new byte[9][3];
        actorFlags = new byte[10][5];
        actorParts = new int[10][3][2];
        aboutLines = new String[7];
        labels = new String[6];
        gameMenuLabels = new String[5];

        levelData = new byte[5][7];
        spriteSizes = new byte[9][2];
        bodyBoxes = new byte[9][4];
        magicBoxes = new byte[9][4];
        damageTable = new byte[3][4][10];
        // The player frame is 14 by 18 pixels. Clips and strip offsets multiply by these two
        // values.
        playerState[5] = 14;
        playerState[6] = 18;

        // Any failure leaves the image null. The exception is dropped.
        try
        {
            logoImage = Image.createImage("/logo1.png");
            dragonImage = Image.createImage("/dragon.png");
        }
        catch (Exception e2)
        {}

        // Centres a 128-pixel square. On a 240x320 screen this gives origins 56 and 96.
        originX = (screenWidth - 128) / 2;
        originY = (screenHeight - 128) / 2;
        halfHeight = screenHeight / 2;
        thirdHeight = screenHeight / 3;
        random = new Random(System.currentTimeMillis());
        // The first twelve stars go anywhere across the width, in the top third.
        for (int i = 0; i < 12; i++)
        {
            starX[i] = randomInt(screenWidth);
            starY[i] = randomInt(thirdHeight);
        }
        // the last bars must land in the lower half; retry until they do
        for (int i = 12; i < 16; i++)
        {
            starX[i] = randomInt(screenWidth);
            starY[i] = randomInt(thirdHeight * 2);
            // A star above the middle line is rolled again by stepping i back, so these four end
            // up between half and two thirds of the height.
            if (starY[i] < halfHeight)
                i--;
        }
        // Starts at state -3. run() then shows the first logo while loading the tile sheet.
        screenState = 0 - 3;
        // Reads the about text, menu labels, level rows and box tables. It has to follow the array
        // allocations above.
        loadAttributes();

        // Sets the potion tab rows and the dragon's fixed damage values.
        initTables();
    }

    /**
     * Starts the game loop once. A second call while the thread exists does nothing.
     */
    public void startGameThread()
    {
        if (gameThread == null)
        {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Used when continuing a save: loads the two layer numbers stored in eventCodes without
     * spawning enemies, then lets the loading state fetch images.
     */
    public void initMapLayers()
    {
        screenState = STATE_LOADING_MAP;
        loadLevelLayer(eventCodes[3], tiles, 0, 0);
        loadLevelLayer(eventCodes[4], altTiles, 1, 0);
    }

    /**
     * One-time setup of tables that resetGameState leaves alone: walk cycle, potion tab rows and
     * dragon damage.
     */
    public void initTables()
    {
        playerState[8] = 4;
        // This is derived from playerState[8]: 16 / 4 = 4. A value of 8 that does not divide 16
        // truncates, and 0 throws.
        playerState[9] = 16 / playerState[8];
        // The potion column has four rows, so its last index is 3.
        attackFlags[3][1] = 3;

        // The potion tab lists items 0..3 in order, and all four are marked owned below.
        inventory[3][0] = 0;
        inventory[3][1] = 1;
        inventory[3][2] = 2;
        inventory[3][3] = 3;

        for (int i = 0; i < 4; i++)
        {
            ownedItems[3][i][0] = 1;
        }

        // Rain deals 50 and a dragon bolt deals 80 to flyers, through applyDamage.
        dragonState = new int[10];
        dragonState[7] = 50;
        dragonState[8] = 80;
    }

    /**
     * Begins stage play after the prologue. Restarts track 1, places the player and loads the two
     * layers, spawning enemies only on the first.
     */
    public void startNewLevel()
    {

        // The loading state in run() loads the play images and then switches to playing.
        screenState = STATE_LOADING_MAP;
        stopMusic();
        playTrack(1, -1);
        playerState[4] = 0;
        // Starting point at x 80 and bottom y 144, inside the 176-pixel field.
        playerState[0] = 80;
        playerState[1] = 144;

        loadLevelLayer(eventCodes[3], tiles, 0, 1);
        loadLevelLayer(eventCodes[4], altTiles, 1, 0);
    }

    /**
     * Sets everything a new game needs: fresh enemy and event arrays, full gauges, empty potions,
     * stage 1, base enemy speeds, one owned item per weapon group and cleared event flags.
     */
    public void resetGameState()
    {
        enemies = null;
        enemies = new int[10][17];
        eventCodes = null;
        eventCodes = new byte[11];
        weaponKind[0] = 0;
        // The x and y here are replaced later, by startNewLevel or by the stage row.
        playerState[0] = 146;
        playerState[1] = getHeight() - 5;
        playerState[2] = 3;
        playerState[7] = 0;
        playerState[8] = 4;
        playerState[12] = 0;
        playerState[13] = 0;
        playerState[14] = 0;
        // Gauges start full: 300, 300 and 100 against maxima of the same size.
        playerState[15] = 300;
        playerState[16] = 300;
        playerState[17] = 100;
        playerState[18] = 300;
        playerState[19] = 300;
        playerState[20] = 100;
        dragonState = null;
        dragonState = new int[10];
        dragonState[7] = 50;
        dragonState[8] = 80;
        // Empties the potion counts. The restore amounts in [i][1] are kept.
        for (int i = 0; i < 4; i++)
            potionStats[i][0] = 0;
        stageNumber = 1;
        // Every type moves 1 px per step except type 5 with 2, and types 0 and 5 take two ticks
        // per step.
        for (int i = 0; i < 9; i++)
        {
            if (i != 5)
                enemySpeeds[i][0] = 1;
            else
                enemySpeeds[i][0] = 2;
            if (i == 0 || i == 5)
                enemySpeeds[i][1] = 2;
            else
                enemySpeeds[i][1] = 1;
            for (int j = 0; j < enemies.length; j++)
            {
                actorFlags[j][0] = 1;
                actorFlags[j][2] = 1;
            }
        }
        // Each weapon group starts owning item 0 only, with row index 0 as its last row.
        for (int i = 0; i < 3; i++)
        {
            ownedItems[i][0][0] = 1;
            attackFlags[i][1] = 0;
        }
        for (int i = 0; i < 3; i++)
        {
            for (int j = 1; j < 4; j++)
                ownedItems[i][j][0] = 0;
        }

        // A new game scrolls upward (3) from layer 1, with layer 0 as the neighbour.
        eventCodes[2] = 3;
        eventCodes[3] = 1;
        eventCodes[4] = 0;
        eventCodes[7] = 0;
        eventCodes[9] = 0;
        for (int i = 0; i < scrollOffset.length; i++)
            scrollOffset[i] = 0;

        // Clearing every flag lets each message and conversation fire again.
        for (int i = 0; i < unlockFlags.length; i++)
            unlockFlags[i] = 0;
    }

    /**
     * Draws the whole play screen: map layers, drops, enemies, player, dragon, effects, shots and
     * status bar. Each part is guarded so that one failing part does not stop the rest.
     */
    public void drawPlayScreen(Graphics g)
    {
        // The 176-pixel field is drawn at 32,56 on the 240-wide screen, so all game coordinates
        // are field-relative.
        g.translate(32, 56);

        // the two map layers are placed next to each other along the scroll direction
        try
        {
            switch (eventCodes[2])
            {
                case 0:
                    drawMapTiles(g, tiles, scrollOffset[0], scrollOffset[1]);
                    drawMapTiles(g, altTiles, scrollOffset[0], scrollOffset[1] + mapWidth);
                    break;
                case 1:
                    drawMapTiles(g, tiles, scrollOffset[0], scrollOffset[1]);
                    drawMapTiles(g, altTiles, scrollOffset[0] + mapWidth, scrollOffset[1]);
                    break;
                case 2:
                    drawMapTiles(g, tiles, scrollOffset[0] - mapWidth, scrollOffset[1]);
                    drawMapTiles(g, altTiles, scrollOffset[0], scrollOffset[1]);
                    break;
                case 3:
                    drawMapTiles(g, tiles, scrollOffset[0], scrollOffset[1] - mapHeight);
                    drawMapTiles(g, altTiles, scrollOffset[0], scrollOffset[1]);
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            System.out.println("paintMap");
        }
        // Limits later drawing to the field and the status bar below it.
        g.setClip(0, 0, 176, 208);
        try
        {
            drawPotionDrops(g);
        }
        catch (Exception e)
        {
            System.out.println("drawMedition");
        }

        try
        {
            drawEnemies(g);
        }
        catch (Exception e5)
        {}

        // This is drawn only while playerState[7] is 0. It comes before drawDragon so the dragon ends up
        // on top.
        if (playerState[7] == 0)
            drawAndUpdatePlayer(g);
        try
        {
            drawDragon(g);
        }
        catch (Exception e9)
        {}

        try
        {
            drawDragonAttacks(g);
        }
        catch (Exception e10)
        {}

        try
        {
            drawAttackEffects(g);
        }
        catch (Exception e11)
        {}

        try
        {
            drawEnemyShots(g);
        }
        catch (Exception e12)
        {}
        // status bar: the three gauges are covered from the right by the used-up share
        try
        {
            // The status bar sits at y 174 inside the translated field.
            g.setClip(0, 174, 176, 208);
            g.drawImage(images[6], 0, 174, 20);
            g.setColor(255, 255, 255);
            // Example: with playerState[15] at 150 of 300, 84*150/300 = 42, so a 42-pixel white
            // bar from x 53 covers the right half of the 84-pixel gauge.
            g.fillRect(11 + 84 * playerState[15] / playerState[18], 184, (84 - 84 * playerState[15] / playerState[18]), 2);
            g.fillRect(11 + 84 * playerState[16] / playerState[19], 190, (84 - 84 * playerState[16] / playerState[19]), 2);
            g.fillRect(11 + 84 * playerState[17] / playerState[20], 196, (84 - 84 * playerState[17] / playerState[20]), 2);
            // The frame marks the active weapon icon at x 106, 126 or 146.
            g.drawRect(106 + weaponKind[0] * 20, 184, 17, 16);

        }
        catch (Exception e14)
        {}

        // Restores the translation and full clip before drawing the overlay at screen coordinates.
        g.translate(-32, -56);
        g.setClip(0, 0, 240, 320);
        g.drawImage(dragonImage, 0, 0, 0);

    }

    /**
     * Called by the platform after repaint. Besides drawing, several states change game state
     * here: the stage intro, the inventory popup, the sky transition, game over and the save
     * result.
     */
    public void paint(Graphics g) {
        switch (this.screenState) {
            // State -1 shows the second logo centred on white for ten ticks.
            case -1:
                g.setColor(0xffffff);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(this.logoImage, (this.getWidth() - this.logoImage.getWidth()) / 2, (this.getHeight() - this.logoImage.getHeight()) / 2, 20);
                break;
            // The loading screen is drawn only while frameTimer is below 50. run() switches to the
            // title at 50.
            case 0:
                if (this.frameTimer < 50) {
                    this.drawLoadingScreen(g);
                    break;
                }
                break;
            case STATE_TITLE:
                this.drawBackdrop(g, 0);
                break;
            // State -3 shows the first logo the same way, while run() loads the tile sheet.
            case -3:
                g.setColor(0xffffff);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(this.logoImage, (this.getWidth() - this.logoImage.getWidth()) / 2, (this.getHeight() - this.logoImage.getHeight()) / 2, 20);
                break;
            // Six rows 35 px apart, starting at y 45. The selected row uses a different part of
            // button image 40.
            case STATE_MAIN_MENU:
                this.drawFrame(g, 0, 0, this.getWidth() - 1, this.getHeight() - 1);
                for (byte i = 0; i < this.labels.length; i = (byte) (i + 1)) {
                    g.setClip(90, 45 + 35 * i, 60, 30);
                    if (i == this.cursorRow) {
                        g.drawImage(this.images[40], 30, 45 + 35 * this.cursorRow, 20);
                        // The selected row draws image 40 at x 30 under a clip starting at 90,
                        // which shows the image's columns 60..119. Other rows show columns 0..59.
                        this.drawOutlinedText(g, this.labels[i], 90 + 8, 49 + 35 * i - 2, 0, 74, 40, 8, 255, 255, 0);
                        continue;
                    }
                    g.drawImage(this.images[40], 90, 45 + 35 * i, 20);
                    this.drawOutlinedText(g, this.labels[i], 90 + 8, 49 + 35 * i - 2, 0, 0, 36, 57, 0, 186, 255);
                }
                // Two animated markers on either side of the selected row.
                this.drawSelector(g, 65, 45 + 35 * this.cursorRow, 160, 45 + 35 * this.cursorRow);
                // The back label appears only when the menu was opened from play.
                if (this.menuFromGame) {
                    g.setClip(187, this.getHeight() - 16 - 6, 45, 35);
                    g.drawString("返回", 187, this.getHeight() - 16 - 6, 20);
                }
                g.setClip(4, this.getHeight() - 16 - 6, 45, 35);
                g.drawString("确定", 4, this.getHeight() - 16 - 6, 20);
                break;
            case STATE_HELP:
                // Help text is paged by textPage, and drawHelpBox sets lastPage.
                this.drawHelpBox(0, 25, 240, this.getHeight() - 25, this.textBuffer.toString(), g, true, 1);
                g.drawString("返回", 200, 300, 20);
                break;
            case STATE_ABOUT:
                g.setColor(this.backgroundColor);
                g.fillRect(0, 0, 240, this.getHeight());
                g.setColor(0);
                for (byte i = 0; i < this.aboutLines.length; i = (byte) (i + 1)) {
                    g.drawString(this.aboutLines[i], 0, 20 + 22 * i, 20);
                }
                g.drawString("返回", 200, 300, 20);
                break;
            case STATE_SOUND_OPTION:
                g.setColor(this.backgroundColor);
                g.fillRect(0, 0, 240, this.getHeight());
                g.setColor(0xff);
                // The blue highlight sits behind row 0 at y 80 or row 1 at y 122.
                g.fillRect(62, 80 + 42 * this.optionIndex, 104, 25);
                g.setColor(0xffffff);
                g.drawString("声音", 72, 82, 20);
                g.drawString("返回", 104, 125, 20);
                if (this.musicEnabled) {
                    this.drawOutlinedText(g, "开启", 146, 82, 1, 0, 0, 0, 255, 194, 27);
                    break;
                } else {
                    this.drawOutlinedText(g, "关闭", 146, 82, 1, 0, 0, 0, 255, 194, 27);
                }
                break;
            case STATE_PROLOGUE:
                this.drawInfoScreen(g);
                break;
            case STATE_PLAYING:
                this.drawPlayScreen(g);
                break;
            case STATE_LOADING_MAP:
                g.setColor(0);
                g.fillRect(0, 0, 176, 176);
                g.setColor(0xffffff);
                g.drawString("加载中...", 176 / 2, 64 + 1, 1 | 0x10);
                break;
            case STATE_STAGE_INTRO:
                // animCounters[0] counts frames in this state. The first frame resets the player
                // sprite and advances stageNumber.
                this.animCounters[0] = (byte) (this.animCounters[0]+1);
                if (this.animCounters[0] == 1) {
                    this.playerState[0] = -30;
                    this.playerState[1] = 171;
                    this.playerState[2] = 1;
                    // Drops every enemy, shot and drop from the finished stage.
                    this.clearFlags();
                   this.stageNumber = (byte) (this.stageNumber+1);
                    this.scrollDone = true;
                }
                g.setColor(0);
                g.fillRect(0, 0, 240, this.getHeight());
                g.setClip(this.playerState[0], this.playerState[1] - this.playerState[6], this.playerState[5], this.playerState[6]);
                // playerState[4] cycles 0..7 and picks frame offsets 0,1,0,2,0,1,0,2 within the
                // block of three frames chosen by playerState[2]; each frame is playerState[5] wide,
                // and the clip shows just one of them.
                if (this.playerState[4] == 0 || this.playerState[4] == 4 || this.playerState[4] == 2 || this.playerState[4] == 6) {
                    g.drawImage(this.images[17], this.playerState[0] - this.playerState[2] * 3 * this.playerState[5], this.playerState[1] - this.playerState[6], 20);
                } else if (this.playerState[4] == 1 || this.playerState[4] == 5) {
                    g.drawImage(this.images[17], this.playerState[0] - (this.playerState[2] * 3 + 1) * this.playerState[5], this.playerState[1] - this.playerState[6], 20);
                } else if (this.playerState[4] == 3 || this.playerState[4] == 7) {
                    g.drawImage(this.images[17], this.playerState[0] - (this.playerState[2] * 3 + 2) * this.playerState[5], this.playerState[1] - this.playerState[6], 20);
                }
                ++this.playerState[4];
                if (this.playerState[4] == 8) {
                    this.playerState[4] = 0;
                }
                // The sprite walks 2 px per frame from x -30, so it reaches 176 after 103 frames.
                this.playerState[0] += 2;
                g.setColor(0xffffff);
                g.setClip(0, 0, 240, 320);
                g.drawString("第" + this.stageNumber + "关", 120, this.playerState[1] - 80, 17);
                g.drawRect(68, this.playerState[1] - 40, 103, 9);
                g.setColor(128, 255, 0);
                // The bar grows 1 px per frame. After the 103 frames of the walk it fills the
                // 103-pixel frame drawn above.
                g.fillRect(69, this.playerState[1] - 40 + 1, this.animCounters[0], 8);
                if (this.playerState[0] < 176) {
                    break;
                }
                // Leaves the intro for play. Even stages get track 0 and odd ones track 1.
                this.screenState = STATE_PLAYING;
                if (this.stageNumber == 2 || this.stageNumber == 4) {
                    this.playTrack(0, -1);
                } else if (this.stageNumber == 3 || this.stageNumber == 5) {
                    this.playTrack(1, -1);
                }
                this.enemies = null;
                this.enemies = new int[10][17];
                // levelData rows are indexed by stageNumber - 1, since stageNumber counts from 1 after the
                // increment on the first transition frame.
                this.eventCodes[2] = this.levelData[this.stageNumber - 1][6];
                // The two stage layers load with the spawn flags stored in the stage row.
                this.loadLevelLayer(this.levelData[this.stageNumber - 1][2], this.tiles, 0, this.levelData[this.stageNumber - 1][4]);
                this.loadLevelLayer(this.levelData[this.stageNumber - 1][3], this.altTiles, 1, this.levelData[this.stageNumber - 1][5]);

                this.playerState[0] = this.levelData[this.stageNumber - 1][0];
               this.playerState[1] = this.levelData[this.stageNumber - 1][1];
               this.playerState[4] = 0;
                break;
            case STATE_ENDING:
                this.drawInfoScreen(g);
                break;
            case STATE_GAME_MENU:
                if (this.menuBackdropPending) {
                    this.drawPlayScreen(g);
                    this.menuBackdropPending = false;
                }
                // Size 8 is the small system font.
                g.setFont(Font.getFont(0, 0, 8));
                g.setClip(0, 38, 105, 150);
                this.drawFrame(g, 0, 38, 95, 150);
                g.setColor(8, 125, 247);
                // The last hint label is skipped here; highlight indices 0..3 still read from
                // gameMenuLabels.
                for (byte i = 0; i < this.gameMenuLabels.length - 1; i = (byte) (i + 1)) {
                    g.drawString(this.gameMenuLabels[i], 6, 46 + 21 * i, 20);
                }
                g.drawString("回主菜单", 6, 130, 20);
                g.drawString("退出游戏", 6, 151, 20);
                g.setColor(255, 182, 0);
                // Rows 4 and 5 sit at y 130 and 151, the same as the two fixed labels, so the
                // highlight covers them.
                if (this.gameMenuRow < 4) {
                    g.drawString(this.gameMenuLabels[this.gameMenuRow], 6, 46 + 21 * this.gameMenuRow, 20);
                    break;
                } else if (this.gameMenuRow == 4) {
                    g.drawString("回主菜单", 6, 46 + 21 * this.gameMenuRow, 20);
                    break;
                } else if (this.gameMenuRow == 5) {
                    g.drawString("退出游戏", 6, 46 + 21 * this.gameMenuRow, 20);
                }
                break;
            case STATE_PAUSE:
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                this.drawOutlinedText(g, "暂停中...", 120, 120, 1, 0xff, 0, 0, 0, 255, 0);
                this.drawOutlinedText(g, "按右软键返回游戏", 120, 180, 1, 0xff, 0, 0, 0, 255, 0);
                break;
            case STATE_GAME_OVER:
                // frameTimer grows to 16. The stripes every 16 px grow with it, so after 16 frames
                // they cover the whole screen. On a 320-pixel screen that is 21 stripes.
                if (this.frameTimer < 16) {
                    ++this.frameTimer;
                }
                g.setColor(0x3d7acd);
                for (int i = 0; i < this.getHeight() / 16 + 1; ++i) {
                    g.fillRect(0, i * 16, 240, this.frameTimer);
                }
                g.setColor(0xffffff);
                if (this.frameTimer == 16) {
                    this.drawOutlinedText(g, "游戏失败", 120, 140, 1, 0xff, 0, 0, 0, 255, 0);
                }
                this.drawOutlinedText(g, "按左软键继续", 120, 160, 1, 0xff, 0, 0, 0, 255, 0);
                break;
            // The inventory view: four tab buttons, the rows of the current tab, the description
            // of the selected item, and a popup while pulseTimer runs.
            case STATE_INVENTORY:
                g.setFont(Font.getFont(0, 0, 8));
                this.drawFrame(g, 0, 0, 239, this.getHeight() - 1);
                g.translate(32, 56);
                g.setColor(this.buttonColors[0][0]);
                g.fillRoundRect(13, 13, 50, 22, 5, 5);
                g.setColor(this.buttonColors[1][0]);
                g.fillRoundRect(65, 13, 27, 22, 5, 5);
                g.setColor(this.buttonColors[2][0]);
                g.fillRoundRect(95, 13, 27, 22, 3, 3);
                g.setColor(this.buttonColors[3][0]);
                g.fillRoundRect(125, 13, 37, 22, 3, 3);
                g.setColor(0);
                g.drawString("魔杖", 13 + 4, 14, 20);
                g.drawString("剑", 69, 14, 20);
                g.drawString("弓", 95 + 4, 14, 20);
                g.drawString("药水", 125 + 4, 14, 20);
                g.setColor(this.buttonColors[this.tabIndex][0]);
                // Fills the panel in the tab's colour, then the row buttons, then the highlighted
                // row.
                g.fillRoundRect(11, 32, 240 - 74, 240 - 76, 5, 5);
                g.setColor(this.buttonColors[this.tabIndex][1]);
                for (byte i = 0; i < this.menuLabels[this.tabIndex].length; i = (byte) (i + 1)) {
                    g.fillRoundRect(17, 30 + i * 25 + 5, 70, 20, 4, 4);
                }
                g.setColor(this.buttonColors[this.tabIndex][2]);
                g.fillRoundRect(17, 30 + this.itemIndex * 25 + 5, 70, 20, 4, 4);
                g.setColor(0);
                // Number of row indices to list. Weapon tabs use the owned count and the potion
                // tab always shows 0..3.
                byte menuRows = this.tabIndex == 0 ? this.attackFlags[0][1] : (this.tabIndex == 1 ? this.attackFlags[1][1] : (this.tabIndex == 2 ? this.attackFlags[2][1] : 3));
                int[] labelOffsets = new int[4];
                labelOffsets[0] = 20;
                labelOffsets[1] = 19;
                labelOffsets[2] = 25;
                labelOffsets[3] = 19;
                // Left margin of the row labels for each tab.
                int offsets = labelOffsets[this.tabIndex];
                for (int i = 0; i < menuRows + 1; ++i) {
                    // inventory maps display rows to label indices, and a label is drawn only when its
                    // ownedItems entry has flag [0] equal to 1.
                    if (this.ownedItems[this.tabIndex][this.inventory[this.tabIndex][i]][0] == 1) {
                        g.drawString(this.menuLabels[this.tabIndex][this.inventory[this.tabIndex][i]], offsets - 4, 31 + 25 * i + 5, 20);
                    }
                }
                if (this.tabIndex <= 2) {
                    // The description of the selected item, paged 8 rows by 5 columns by
                    // paginateText.
                    this.drawLabel(g, this.textBuffer.toString(), 90, 37, 8, 5);
                    g.setClip(143, 176, 16, 16);
                    // Image 13 holds 16-pixel icons. Shifting it left by 16*tabIndex puts cell
                    // tabIndex under the clip at x 143.
                    g.drawImage(this.images[13], 153 - 16 * this.tabIndex - 10, 176, 20);
                } else if (this.tabIndex == 3) {
                    this.drawLabel(g, this.textBuffer.toString(), 86, 37, 8, 5);
                    if (this.itemIndex <= 2) {
                        g.setClip(116, 115, 13, 16);
                        // Potion cells are 13 px wide, so item 2 draws the strip at 116-26.
                        ensureImage(16);
                        g.drawImage(this.images[16], 116 - 13 * this.itemIndex, 115, 20);
                    }else if(this.itemIndex==3){
                        g.setClip(116, 115, 16, 16);
                        ensureImage(15);
                        g.drawImage(this.images[15], 116, 115, 20);
                    }
                    g.setClip(90 + 52, 115 + 5, 44, 16);
                    // How many of this potion are carried.
                    g.drawString("X" + this.potionStats[this.itemIndex][0], 142, 120, 20);
                }
                // The back label is drawn in screen coordinates on every frame, outside the clips
                // above.
                g.translate(-32, -56);
                g.setClip(0, 0, 240, 320);
                g.drawString("返回", 206, 300, 0);
                g.translate(32, 56);
                // Nothing more is drawn unless a popup is running.
                if (this.pulseTimer < 1) {
                    break;
                }
                g.setClip(5 + 10, 50, 146, 81);
                g.fillRect(15, 50, 146, 81);
                g.setColor(0xffffff);
                if (this.tabIndex == 3) {
                    // The full-gauge text wins over the other cases, and the empty text is checked
                    // next.
                    if (this.playerState[15] >= this.playerState[18] && this.itemIndex == 0 || this.playerState[16] >= this.playerState[19] && this.itemIndex == 1 || this.playerState[17] >= this.playerState[20] && this.itemIndex == 2) {
                        g.drawString(this.potionLabels[4], 88, 65, 17);
                    } else if (this.potionStats[this.itemIndex][0] <= 0) {
                        g.drawString(this.potionLabels[3], 88, 65, 17);
                    } else if (this.itemIndex <= 2 && this.playerState[15 + this.itemIndex] < this.playerState[18 + this.itemIndex]) {
                        g.drawString(this.potionLabels[this.itemIndex], 88, 65, 17);
                    } else if (this.itemIndex == 3 && this.potionStats[this.itemIndex][0] > 0) {
                        g.drawString("永久增加5", 88, 60, 17);
                        g.drawString("点体力/魔法", 88, 80, 17);
                    }
                    // Only the popup frame at pulseTimer 9 applies the potion, so each press uses
                    // at most one.
                    if (this.potionStats[this.itemIndex][0] > 0 && this.pulseTimer == 9) {
                        switch (this.itemIndex) {
                            case 0:
                            case 1:
                            case 2:
                                if (this.playerState[15 + this.itemIndex] < this.playerState[18 + this.itemIndex]) {
                                    // Restores the stat and caps it at the matching maximum in
                                    // playerState[18 + itemIndex]; for example 130 + 50 = 180
                                    // against a maximum of 150 is clamped to 150.
                                    this.playerState[15 + this.itemIndex] += this.potionStats[this.itemIndex][1];
                                    if (this.playerState[15 + this.itemIndex] > this.playerState[18 + this.itemIndex]) {
                                        this.playerState[15 + this.itemIndex] = this.playerState[18 + this.itemIndex];
                                    }
                                    this.potionStats[this.itemIndex][0] = (byte) (this.potionStats[this.itemIndex][0] - 1);
                                    break;
                                }
                                break;
                            case 3:
                                // The fourth potion raises both maxima, playerState[18] and
                                // playerState[19], by potionStats[3][1]; it does not restore current
                                // values.
                                this.potionStats[this.itemIndex][0] = (byte) (this.potionStats[this.itemIndex][0] - 1);
                                this.playerState[18] += this.potionStats[this.itemIndex][1];
                                this.playerState[19] += this.potionStats[this.itemIndex][1];
                                break;
                        }
                    }
                } else {
                    // Weapon tabs only confirm the item just equipped by the key handler.
                    g.drawString("携带" + this.menuLabels[this.tabIndex][this.inventory[this.tabIndex][this.itemIndex]], 88, 65, 17);
                }
                // The popup runs nine frames: pulseTimer goes 1..9, and 10 becomes 0, which lets
                // keys through again.
                pulseTimer = (byte) (pulseTimer + 1);
                if (pulseTimer == 10) {
                    pulseTimer = 0;
                }
                break;
            case STATE_SAVE:
                this.drawSaveDialog(g);
                break;
            case STATE_MESSAGE:
                this.drawMessage(g);
                break;
            case STATE_SKY_TRANSITION:
                this.animCounters[0] = (byte) (this.animCounters[0]+1);
                g.setColor(0);
                g.fillRect(0, 0, 240, this.getHeight());
                // After 20 black frames the current layer becomes the neighbour and a random sky
                // layer 53..56 is loaded with enemies.
                if (this.animCounters[0] == 20) {
                    this.scrollDone = true;
                    for (byte i = 0; i < 11; i = (byte) (i + 1)) {
                        System.arraycopy(this.tiles[i], 0, this.altTiles[i], 0, 11);
                    }
                    this.eventCodes[1] = this.eventCodes[0];
                    this.eventCodes[4] = this.eventCodes[3];
                    this.loadLevelLayer((byte) (53 + randomInt(4)), this.tiles, 0, 1);
                    this.dragonState[1] = 216;
                    this.animCounters[0] = 0;
                    this.screenState = STATE_PLAYING;
                    this.dragonState[1] = 176;
                }
                break;
            case STATE_CONVERSATION:
                this.drawConversation(g);
                break;
        }
    }

    /**
     * The game loop. It updates the current state, repaints synchronously, then sleeps out the
     * rest of frameInterval until exitRequested is set.
     */
    public void run() {
        while (!this.exitRequested) {
            this.lastTime = System.currentTimeMillis();
            switch (this.screenState) {
                case -3:
                    try {
                        // The image table is created on each of these first ticks, and tile sheet
                        // 37 is loaded into it.
                        this.images = new Image[this.imageCount];
                        this.ensureImage(37);
                    } catch (Exception ex) {
                    }
                    ++this.frameTimer;
                    // After ten ticks, about a second, the second logo is loaded and centred
                    // values are measured from it.
                    if (this.frameTimer == 10) {
                        this.screenState = -1;
                        try {
                            this.logoImage = Image.createImage("/logo2.png");
                            this.logoWidth = this.logoImage.getWidth();
                            this.logoHalfHeight = this.logoImage.getHeight() / 2;
                            this.logoX = (this.screenWidth - this.logoWidth) / 2;
                            this.logoLimit = this.logoWidth - 4;
                            this.ensureImage(40);
                        } catch (Exception exception) {
                        }
                        this.frameTimer = 0;
                        break;
                    }
                    break;
                case -1:
                    ++this.frameTimer;
                    if (this.frameTimer == 10) {
                        this.screenState = 0;
                        this.frameTimer = 0;
                        break;
                    }
                    break;
                case 0:
                    // Loading runs for 50 ticks. Each tick calls loadResource for images 0..6, and
                    // ensureImage skips those already present.
                    ++this.frameTimer;
                    if (this.frameTimer >= 50) {
                        this.logoImage = null;
                        this.screenState = STATE_TITLE;
                        this.frameTimer = 0;
                        break;
                    } else {
                        this.loadResource(7);
                        break;
                    }
                case STATE_PLAYING:
                    try {



                        if (this.playerState[15] <= 0) {
                            this.screenState = STATE_GAME_OVER;
                            this.frameTimer = 0;
                        }
                        // slowTimer runs from 1 after a slowing hit. At 50, positions and scroll
                        // offsets are cut to multiples of 4 so that the 4-pixel step lines up with
                        // the tile grid again. For example, 85 becomes 84.
                        if (this.slowTimer >= 1) {
                            ++this.slowTimer;
                            if (this.slowTimer >= 50) {
                                this.playerState[1] = this.playerState[1] / 4 * 4;
                                this.scrollOffset[1] = this.scrollOffset[1] / 4 * 4;
                                this.playerState[0] = this.playerState[0] / 4 * 4;
                                this.scrollOffset[0] = this.scrollOffset[0] / 4 * 4;
                                this.playerState[8] = 4;
                                this.slowTimer = 0;
                            }
                        }
                        // While a turn scroll is running, only the scroll moves. Collisions and
                        // enemy AI wait for it to finish.
                        if (this.eventCodes[6] == 1) {
                            this.stepTurnScroll();
                        } else {
                            this.updateCollisions();
                            this.updateEnemies();
                        }

                        // Story triggers. Entering layer 29, or the top area of stage 4 or 5 while
                        // facing up, queues a conversation until its flag is set.
                        if (this.eventCodes[3] == 29 && this.unlockFlags[7] != -1) {
                            this.eventCodes[9] = 8;
                        }
                        if (this.stageNumber == 4 && this.playerState[1] <= 36 * 4 && this.playerState[2] == 3 && this.unlockFlags[11] != -1) {
                            this.eventCodes[9] = 12;
                        }
                        if (this.stageNumber == 5 && this.playerState[1] <= 36 * 4 && this.playerState[2] == 3 && this.unlockFlags[15] != -1) {
                            this.eventCodes[9] = 16;
                        }
                        // The first time health drops below 150, hint message 5 is queued.
                        if (this.playerState[15] < 150 && this.unlockFlags[4] != -1) {
                            this.eventCodes[9] = 5;
                        }

                        // Ids 1..8 are single messages. They read text ids 13..20, so id 5 uses
                        // text 17.
                        if (this.eventCodes[9] >= 1 && this.eventCodes[9] <= 8) {
                            this.screenState = STATE_MESSAGE;
                            this.frameTimer = 0;
                            this.loadDialogText(13 + (this.eventCodes[9] - 1));
                            this.paginateText(this.textBuffer.toString(), 2, 10);
                            this.unlockFlags[this.eventCodes[9] - 1] = -1;
                            this.eventCodes[9] = -1;
                            // Once message 4 has been shown, message 2 is marked as shown too.
                            if (this.unlockFlags[3] == -1) {
                                this.unlockFlags[1] = -1;
                            }
                        } else if (this.eventCodes[9] >= 9) {
                            // Ids 9 and above are conversations. talkPart restarts and the first
                            // part is loaded. Speaker 2 uses the wide 2x10 panel and the others a
                            // 2x6 box.
                            this.screenState = STATE_CONVERSATION;
                            this.talkPart = 0;
                            this.loadDialogText(this.talkTextStarts[this.eventCodes[9] - 9]);
                            if (this.speakerIds[this.eventCodes[9] - 9 + this.talkPart] == 2) {
                                this.paginateText(this.textBuffer.toString(), 2, 10);
                            } else {
                                this.paginateText(this.textBuffer.toString(), 2, 6);
                            }
                            this.unlockFlags[this.eventCodes[9] - 1] = -1;
                        }
                        // Codes 3 and above are rewards. drawMessage shows them and clears
                        // eventCodes[7].
                        if (this.eventCodes[7] >= 3) {
                            this.screenState = STATE_MESSAGE;
                            this.animFrame = 0;
                        }
                        // The scroll bookkeeping runs only if no message or conversation has taken
                        // over this tick.
                        if (this.screenState == STATE_PLAYING) {
                            this.updateScroll();
                        }
                    } catch (Exception ex) {
                    }
                    break;
                // Loads every image play needs, including the sprite sheet of the current weapon,
                // frees the menu button image, and enters play in the same tick.
                case STATE_LOADING_MAP:
                    this.ensureImage(13);
                    this.ensureImage(14);
                    this.ensureImage(38);
                    this.ensureImage(41);
                    this.ensureImage(42);
                    this.ensureImage(43);
                    this.ensureImage(39);
                    this.ensureImage(44);
                    this.ensureImage(45);
                    this.ensureImage(46);
                    this.ensureImage(21);
                    this.ensureImage(31);
                    this.ensureImage(34 + this.weaponKind[0]);
                    this.ensureImage(29);
                    this.images[40] = null;
                    this.ensureImage(5);
                    this.screenState = STATE_PLAYING;
                    break;
                case STATE_CONVERSATION:
                    // Keeps the player idle while the conversation is on screen.
                    this.playerState[3] = 0;
                    break;
            }
            // serviceRepaints waits until paint has run, so the time measured below includes
            // drawing.
            this.repaint();
            this.serviceRepaints();
            this.frameElapsed = System.currentTimeMillis() - this.lastTime;
            // Example: a pass of 30 ms sleeps 70 ms. A pass longer than 100 ms does not sleep.
            if (this.frameElapsed < this.frameInterval) {
                try {
                    Thread.sleep(this.frameInterval - this.frameElapsed);
                } catch (Exception ex) {
                }
            }
        }
        // The loop exits only when exitRequested becomes true, and the application quits after that.
        this.host.quit();
    }

    /**
     * Works only while scrollDone is false. Each 16-pixel step rotates scrollRow once and moves
     * scrollRowIndex in the matching direction.
     */
    public void updateScroll() {
        if (!this.scrollDone) {
            // eventCodes[2] is the scroll direction loaded from levelData[...][6]. Once the offset
            // crosses a 16-pixel step, the row rotates and scrollRowIndex moves one step, wrapping within
            // 0..10.
            switch (this.eventCodes[2]) {
                case 0:
                    if (this.offsetY <= -16) {
                        this.rotateRow();
                        if (this.scrollRowIndex <= 10) {
                            this.scrollRowIndex = (byte) (this.scrollRowIndex+1);
                        }
                        if (this.scrollRowIndex == 11) {
                            this.scrollRowIndex = 0;
                        }
                        break;
                    }
                    break;
                case 3:
                    if (this.offsetY >= 0) {
                        this.rotateRow();
                        if (this.scrollRowIndex >= 0) {
                            this.scrollRowIndex = (byte) (this.scrollRowIndex-1);
                        }
                        if (this.scrollRowIndex == -1) {
                            this.scrollRowIndex = 10;
                        }
                        break;
                    }
                    break;
                case 2:
                    if (this.offsetX >= 0) {
                        this.rotateRow();
                        if (this.scrollRowIndex >= 0) {
                            this.scrollRowIndex = (byte) (this.scrollRowIndex-1);
                        }
                        if (this.scrollRowIndex == -1) {
                            this.scrollRowIndex = 10;
                        }
                        break;
                    }
                    break;
                case 1:
                    if (this.offsetX <= -16) {
                        this.rotateRow();
                        if (this.scrollRowIndex <= 10) {
                            this.scrollRowIndex = (byte) (this.scrollRowIndex+1);
                        }
                        if (this.scrollRowIndex == 11) {
                            this.scrollRowIndex = 0;
                            break;
                        }
                        break;
                    }
                    break;
            }
        }
    }

    // 按滚动方向循环移动scrollRow;
    public void rotateRow() {
        switch (this.eventCodes[2]) {
            case 0:
            case 1:
                // Down and right rotate left: [a, b, …, l] becomes [b, …, l, a].
                final byte temp = this.scrollRow[0];
                for (int i = 1; i < this.scrollRow.length; ++i) {
                    this.scrollRow[i + -1] = this.scrollRow[i];
                }
                this.scrollRow[11] = temp;
                break;
            case 3:
            case 2:
                // Up and left rotate right: [a, …, k, l] becomes [l, a, …, k].
                final byte temp2 = this.scrollRow[11];
                for (int k = this.scrollRow.length - 1; k >= 1; k += -1) {
                    this.scrollRow[k] = this.scrollRow[k + -1];
                }
                this.scrollRow[0] = temp2;
                break;
        }
    }

    /**
     * Turns a key code into an internal code and handles it according to screenState. Many states
     * change screenState directly here.
     */
    public final void keyPressed(int keyCode)
    {
        // 将方向键和数字键统一成内部按键码
        int key;
        // The platform gives negative codes for game keys. The steps below map them and the
        // matching digits: up or 2 to 1, down or 8 to 6, left or 4 to 2, right or 6 to 5, fire or
        // 5 to 53, left soft key to 22, right soft key to 21. Other keys keep their absolute code,
        // so 0 is 48, * is 42, # is 35 and 3 is 51.
        if (keyCode >= 0)
        {
            key = keyCode;
        }
        else
        {
            key = -keyCode;
        }

        if (keyCode == -1 || keyCode == 50)
        {
            key = 1;
        }

        if (keyCode == -2 || keyCode == 56)
        {
            key = 6;
        }

        if (keyCode == -3 || keyCode == 52)
        {
            key = 2;
        }

        if (keyCode == -4 || keyCode == 54)
        {
            key = 5;
        }

        if (keyCode == -5 || keyCode == 53)
        {
            key = 53;
        }

        if (keyCode == -6)
        {
            key = 22;
        }

        if (keyCode == -7)
        {
            key = 21;
        }

        switch (screenState)
        {
            default:
                break;

            case STATE_TITLE:
                if (key == 22)
                {
                    // Reads only the save count, so the menu knows whether the continue row can be
                    // reached.
                    loadState(true);
                    images[0] = null;
                    ensureImage(17);
                    screenState = STATE_MAIN_MENU;
                }

                break;

            case STATE_MAIN_MENU:
                switch (key)
                {
                    default:
                        break;

                    case 22:
                    case 53:
                        switch (cursorRow)
                        {
                            default:
                                break;

                            case 0:
                                // New game: resets all state, then shows the prologue story with
                                // track 0 from the first scroll position.
                                menuFromGame = false;
                                resetGameState();
                                screenState = STATE_PROLOGUE;
                                playTrack(0, -1);
                                elapsed = 0;
                                storyScrollDone = false;
                                loadDialogText(11);
                                scrollDone = true;
                                offsetX = 0;
                                offsetY = 0;
                                break;

                            case 1:
                                menuFromGame = false;
                                try
                                {
                                    // Continue: loads the whole save record, reloads the two
                                    // stored layers without new enemies, and picks the stage
                                    // music.
                                    loadState(false);
                                }
                                catch (Exception exception)
                                {
                                    resetGameState();
                                }
                                initMapLayers();
                                if (stageNumber == 2 || stageNumber == 4)
                                {
                                    playTrack(0, -1);
                                }
                                else if (stageNumber == 1 || stageNumber == 3 || stageNumber == 5)
                                {
                                    playTrack(1, -1);
                                }
                                scrollDone = true;
                                offsetX = 0;
                                offsetY = 0;
                                break;

                            case 5:
                                exitRequested = true;
                                break;

                            case 2:
                                // Row 2 opens the sound option, row 3 the help pages with text 58,
                                // row 4 the about screen.
                                screenState = STATE_SOUND_OPTION;
                                break;

                            case 3:
                                screenState = STATE_HELP;
                                loadDialogText(58);
                                helpFromMainMenu = true;
                                textPage = 0;
                                break;

                            case 4:
                                screenState = STATE_ABOUT;
                                break;
                        }
                        break;

                    case 56:
                    case 6:
                        // When saveCount is 0, row 1 is skipped in both directions. Rows wrap over
                        // 0..5 (6 becomes 0, -1 becomes 5), so row 1 cannot be reached at all.
                        if (saveCount == 0 && cursorRow == 0)
                        {
                            cursorRow += 2;
                        }
                        else
                        {
                            cursorRow++;
                        }
                        if (cursorRow > 5)
                        {
                            cursorRow -= 6;
                        }
                        break;

                    case 21:
                        if (!menuFromGame)
                        {
                            break;
                        }
                        // Returns straight to play from the main menu when it was opened from the
                        // pause menu.
                        screenState = STATE_PLAYING;
                        menuFromGame = false;
                        if (stageNumber == 2 || stageNumber == 4)
                        {
                            playTrack(0, -1);
                        }
                        else if (stageNumber == 1 || stageNumber == 3 || stageNumber == 5)
                        {
                            playTrack(1, -1);
                        }
                        break;

                    case 50:
                    case 1:
                        // The mirror of the downward skip, so row 1 stays out of reach while
                        // saveCount is 0.
                        if (saveCount == 0 && cursorRow == 2)
                        {
                            cursorRow -= 2;
                        }
                        else
                        {
                            cursorRow--;
                        }
                        if (cursorRow < 0)
                        {
                            cursorRow += 6;
                        }
                        break;
                }
                break;

            case STATE_HELP:
                switch (key)
                {
                    default:
                        break;

                    case 56:
                    case 6:
                        // Paging stops at lastPage, which drawHelpBox works out from the number of
                        // '&' separators.
                        if (textPage < lastPage)
                        {
                            textPage++;
                        }
                        break;

                    case 21:
                        // helpFromMainMenu tells which menu opened the help pages: true from the main
                        // menu (row 3), false from the pause menu.
                        if (helpFromMainMenu)
                        {
                            screenState = STATE_MAIN_MENU;
                            cursorRow = 0;
                            break;
                        }
                        screenState = STATE_PLAYING;
                        resumeMusic();
                        repaint();
                        serviceRepaints();
                        break;

                    case 50:
                    case 1:
                        if (textPage > 0)
                        {
                            textPage--;
                        }
                        break;
                }
                break;

            case STATE_ABOUT:
                if (key == 21)
                {
                    screenState = STATE_MAIN_MENU;
                    cursorRow = 0;
                }
                break;

            case STATE_SOUND_OPTION:
                if (key == 22 || key == 53)
                {
                    // Row 1 goes back to the menu. Row 0 toggles musicEnabled, which affects later
                    // calls to playTrack.
                    if (optionIndex == 1)
                    {
                        screenState = STATE_MAIN_MENU;
                        cursorRow = 0;
                        optionIndex = 0;
                    }
                    else if (optionIndex == 0)
                    {
                        musicEnabled = !musicEnabled;
                    }
                }
                if (key == 1 || key == 6)
                {
                    // Up and down both swap between the two rows.
                    optionIndex = (byte)((optionIndex + 1) % 2);
                }
                break;

            case STATE_PROLOGUE:
                if (key == 22 || key == 53)
                {
                    // Skips the rest of the prologue story.
                    startNewLevel();
                }
                break;

            case STATE_PLAYING:
                try
                {
                    switch (key)
                    {
                        default:
                            break;

                        case 1: // '\001'
                        case 50:
                            heldDirection = 3;
                            // Movement is taken only when playerState[7] and eventCodes[6] are 0 and
                            // no action is running (playerState[3] == 2).
                            if (playerState[7] == 0 && eventCodes[6] == 0 && playerState[3] != 2)
                            {
                                if (playerState[2] != 3)
                                {
                                    // The first press only turns the player and records the time.
                                    // tryStartWalking then needs the key held for more than 300 ms
                                    // before walking starts.
                                    playerState[2] = 3;
                                    timestamps[3] = System.currentTimeMillis();
                                    break;
                                }
                                // Up and down test two points, 5 px in from each edge of the 16 px
                                // wide sprite. Left and right test a single point. playerState[8] is
                                // added on the side of travel.
                                if (isPassable(playerState[0] + 5, playerState[1] - 5 - playerState[8], true, 0) && isPassable(playerState[0] + 16 - 5, playerState[1] - 5 - playerState[8], true, 0))
                                {
                                    playerState[3] = 1;
                                }
                            }
                            break;

                        case 2: // '\002'
                        case 52:
                            heldDirection = 2;
                            if (playerState[7] == 0 && eventCodes[6] == 0 && playerState[3] != 2)
                            {
                                if (playerState[2] != 2)
                                {
                                    playerState[2] = 2;
                                    timestamps[2] = System.currentTimeMillis();
                                }
                                else if (isPassable(playerState[0] + 2 - playerState[8], playerState[1] - 5, true, 0))
                                {
                                    playerState[3] = 1;
                                }
                            }
                            break;

                        case 21:
                            stateBeforePause = screenState;
                            screenState = STATE_PAUSE;
                            // Pause also stops the music. Leaving the pause restarts the stage
                            // track.
                            stopMusic();
                            break;

                        case 5: // '\005'
                        case 54:
                            heldDirection = 1;
                            if (playerState[7] == 0 && eventCodes[6] == 0 && playerState[3] != 2)
                            {
                                if (playerState[2] != 1)
                                {
                                    playerState[2] = 1;
                                    timestamps[1] = System.currentTimeMillis();
                                }
                                else if (isPassable(playerState[0] + 16 - 1 + playerState[8], playerState[1] - 5, true, 0))
                                {
                                    playerState[3] = 1;
                                }
                            }
                            break;

                        case 6: // '\006'
                        case 56:
                            heldDirection = 0;
                            if (playerState[7] == 0 && eventCodes[6] == 0 && playerState[3] != 2)
                            {
                                if (playerState[2] != 0)
                                {
                                    playerState[2] = 0;
                                    timestamps[0] = System.currentTimeMillis();
                                }
                                else if (isPassable(playerState[0] + 5, playerState[1] - 2 + playerState[8], true, 0) && isPassable(playerState[0] + 16 - 5, playerState[1] - 2 + playerState[8], true, 0))
                                {
                                    playerState[3] = 1;
                                }
                            }
                            break;

                        case 48: // '0'
                            // Key 0 opens the chest whose cell was recorded when the player
                            // touched tile 48, and turns that tile into the opened tile 53.
                            switch (eventCodes[7])
                            {
                                default:
                                    break;

                                case 1: // '\001'
                                    tiles[eventCodes[8] / 10][eventCodes[8] % 10] = 53;
                                    break;

                                case 2: // '\002'
                                    altTiles[eventCodes[8] / 10][eventCodes[8] % 10] = 53;
                                    break;
                            }
                            if (eventCodes[7] == 1 || eventCodes[7] == 2)
                            {
                                switch (eventCodes[8])
                                {
                                    default:
                                        // Cells not listed below give a random potion code: 0..20
                                        // gives 14 (21 in 100), 21..40 gives 12 (20 in 100),
                                        // 41..50 gives 13 (10 in 100), and the rest give 11 (49 in
                                        // 100). drawMessage later adds one to potionStats[code -
                                        // 11].
                                        int i = randomInt(100);
                                        if (i <= 20)
                                        {
                                            eventCodes[7] = 14;
                                        }
                                        else if (i > 20 && i <= 40)
                                        {
                                            eventCodes[7] = 12;
                                        }
                                        else if (i > 40 && i <= 50)
                                        {
                                            eventCodes[7] = 13;
                                        }
                                        else
                                        {
                                            eventCodes[7] = 11;
                                        }
                                        break;

                                    case 18:
                                        // Each fixed cell adds an item. It raises the count in
                                        // attackFlags[group][1], stores the item id at that index
                                        // in inventory[group], and marks the item in ownedItems.
                                        attackFlags[0][1]++;
                                        inventory[0][attackFlags[0][1]] = 3;
                                        ownedItems[0][3][0] = 1;
                                        eventCodes[7] = 9;
                                        break;

                                    case 19:
                                        attackFlags[1][1]++;
                                        inventory[1][attackFlags[1][1]] = 2;
                                        ownedItems[1][2][0] = 1;
                                        eventCodes[7] = 6;
                                        break;

                                    case 21:
                                        attackFlags[0][1]++;
                                        inventory[0][attackFlags[0][1]] = 2;
                                        ownedItems[0][2][0] = 1;
                                        eventCodes[7] = 7;
                                        break;

                                    case 28:
                                        attackFlags[1][1]++;
                                        inventory[1][attackFlags[1][1]] = 3;
                                        ownedItems[1][3][0] = 1;
                                        eventCodes[7] = 8;
                                        break;

                                    case 35:
                                        attackFlags[0][1]++;
                                        inventory[0][attackFlags[0][1]] = 1;
                                        ownedItems[0][1][0] = 1;
                                        eventCodes[7] = 5;
                                        break;

                                    case 51:
                                        attackFlags[2][1]++;
                                        inventory[2][attackFlags[2][1]] = 1;
                                        ownedItems[2][1][0] = 1;
                                        eventCodes[7] = 4;
                                        break;

                                    case 57:
                                        attackFlags[1][1]++;
                                        inventory[1][attackFlags[1][1]] = 1;
                                        ownedItems[1][1][0] = 1;
                                        eventCodes[7] = 3;
                                        break;

                                    case 73:
                                        attackFlags[2][1]++;
                                        inventory[2][attackFlags[2][1]] = 2;
                                        ownedItems[2][2][0] = 1;
                                        eventCodes[7] = 10;
                                        break;
                                }
                            }
                            break;

                        case 42: // '*'
                            playerState[4] = 0;
                            // Cycles the weapon 0, 1, 2, 0. Each case frees the previous sprite
                            // sheet and loads the new one, so only one weapon sheet stays in
                            // memory.
                            weaponKind[0]++;
                            if (weaponKind[0] > 2)
                            {
                                weaponKind[0] = 0;
                            }
                            switch (weaponKind[0])
                            {
                                default:
                                    break;

                                case 0: // '\0'
                                    images[36] = null;
                                    ensureImage(34);
                                    break;

                                case 1: // '\001'
                                    images[34] = null;
                                    ensureImage(35);
                                    break;

                                case 2: // '\002'
                                    images[35] = null;
                                    ensureImage(36);
                                    break;
                            }
                            break;

                        case 22: // '\026'
                            // The left soft key opens the pause menu and stops the music.
                            screenState = STATE_GAME_MENU;
                            menuBackdropPending = true;
                            stopMusic();
                            gameMenuRow = 0;
                            break;

                        case 51: // '3'
                        case 35: // '#'
                            // dragonState[5] records which key was pressed (2 for #, 1 for 3) even
                            // when the start condition then fails.
                            if (dragonState[6] == 0)
                            {
                                if (key == 35)
                                {
                                    dragonState[5] = 2;
                                }
                                else
                                {
                                    dragonState[5] = 1;
                                }
                                // Key 3 needs playerState[17] equal to playerState[20]. The # key
                                // needs either loaded layer (eventCodes[3] or [4]) to be 19 or 30.
                                if (key == 51 && playerState[17] == playerState[20] || key == 35 && (eventCodes[3] == 19 || eventCodes[4] == 19 || eventCodes[3] == 30 || eventCodes[4] == 30))
                                {
                                    // Starts the dragon at x 58 below the field (bottom y 216).
                                    // drawDragon then climbs it 6 px per tick.
                                    dragonState[6] = 1;
                                    dragonState[4] = 0;
                                    animCounters[0] = 0;
                                    dragonState[1] = 216;
                                    dragonState[0] = 58;
                                }
                            }
                            else if (playerState[7] == 1 && playerState[17] == playerState[20] && key == 51)
                            {
                                // While the player is carried, key 3 with a full gauge 17 starts
                                // the blade rain and empties that gauge.
                                dragonState[4] = 1;
                                createRainDrops();
                                playerState[17] -= playerState[20];
                            }
                            break;

                        case 53: // '5'
                            // Starts an action only when the player is idle. playerState[3] == 2
                            // then blocks the movement keys until it ends.
                            if (playerState[7] == 0 && playerState[3] == 0)
                            {
                                playerState[3] = 2;
                                playerState[4] = 0;
                            }
                            break;
                    }
                }
                catch (Exception exception1)
                {
                    // Any failure in play key handling abandons this key press.
                    return;
                }
                break;

            case STATE_SAVE:
                if (key == 22 || key == 53)
                {
                    if (saveDialogState == 1)
                    {
                        screenState = STATE_PLAYING;
                        saveDialogState = 0;
                        resumeMusic();
                    }
                    else if (saveDialogState == 3)
                    {
                        // While the save result is on screen, the select keys do nothing.
                        return;
                    }
                    else
                    {
                        saveDialogState = 3;
                        animCounters[0] = 0;
                        // saveCount grows only when no enemy is on screen, and a non-zero
                        // saveCount unlocks menu row 1.
                        if (!isEnemyVisible())
                        {
                            saveCount++;
                            saveGame();
                        }
                    }
                }
                else
                {
                    if (key == 6 && saveDialogState != 3)
                    {
                        saveDialogState = 1;
                        return;
                    }
                    // Down picks the second option (saveDialogState 1) and up the first (saveDialogState 0).
                    // Both are ignored once the result is showing.
                    if (key == 1 & saveDialogState != 3)
                    {
                        saveDialogState = 0;
                    }
                }
                break;

            case STATE_GAME_OVER:
                if (key == 22)
                {
                    stopMusic();
                    // Back to the title: frees images 7..30 except 13, then loads the title
                    // images.
                    for (int i = 7; i < 31; i++)
                    {
                        if (i != 13)
                        {
                            images[i] = null;
                        }
                    }

                    ensureImage(0);
                    ensureImage(1);
                    ensureImage(40);
                    screenState = STATE_TITLE;
                    frameTimer = 0;
                }
                break;

            case STATE_ENDING:
                if (key == 22)
                {
                    stopMusic();
                    for (int j = 7; j < 31; j++)
                    {
                        if (j != 13)
                        {
                            images[j] = null;
                        }
                    }

                    ensureImage(0);
                    ensureImage(1);
                    ensureImage(40);
                    screenState = STATE_TITLE;
                    frameTimer = 0;
                }
                break;

            case STATE_GAME_MENU:
                switch (key)
                {
                    default:
                        break;

                    case 1:
                        // Six rows wrap in both directions: -1 becomes 5 and 6 becomes 0.
                        gameMenuRow--;
                        if (gameMenuRow < 0)
                        {
                            gameMenuRow = 5;
                        }
                        break;

                    case 6:
                        gameMenuRow++;
                        if (gameMenuRow > 5)
                        {
                            gameMenuRow = 0;
                        }
                        break;

                    case 21:
                        screenState = STATE_PLAYING;
                        resumeMusic();
                        break;

                    case 22:
                    case 53:
                        switch (gameMenuRow)
                        {
                            default:
                                break;

                            case 4:
                                // Row 4 opens the main menu in its return-to-game mode.
                                screenState = STATE_MAIN_MENU;
                                menuFromGame = true;
                                ensureImage(40);
                                break;

                            case 0:
                                screenState = STATE_INVENTORY;
                                // Row 0 opens the inventory with text 0 as the first description.
                                loadDialogText(0);
                                paginateText(textBuffer.toString(), 8, 5);
                                break;

                            case 1:
                                helpFromMainMenu = false;
                                screenState = STATE_HELP;
                                textPage = 0;
                                loadDialogText(58);
                                break;

                            case 2:
                                saveDialogState = 0;
                                screenState = STATE_SAVE;
                                break;

                            case 3:
                                screenState = STATE_PLAYING;
                                resumeMusic();
                                break;

                            case 5:
                                exitRequested = true;
                                break;
                        }
                        break;
                }
                break;

            case STATE_PAUSE:
                if (key == 21)
                {
                    // Returns to the saved state. A pause saved from the pause screen resumes
                    // play, and the pause menu redraws its backdrop. The state's track is
                    // restarted.
                    screenState = stateBeforePause;
                    if (screenState == STATE_PAUSE)
                    {
                        screenState = STATE_PLAYING;
                    }
                    if (screenState == STATE_GAME_MENU)
                    {
                        menuBackdropPending = true;
                    }
                    if (screenState == STATE_PROLOGUE || screenState == STATE_ENDING)
                    {
                        playTrack(0, -1);
                    }
                    else if (screenState == STATE_PLAYING)
                    {
                        if (stageNumber == 1 || stageNumber == 3 || stageNumber == 5)
                        {
                            playTrack(1, -1);
                        }
                        else
                        {
                            playTrack(0, -1);
                        }
                    }
                }
                break;

            case STATE_INVENTORY:
                if (pulseTimer == 0)
                {
                    switch (key)
                    {
                        default:
                            break;

                        case 22:
                            // pulseTimer 1 locks this screen against further keys until it is
                            // cleared elsewhere.
                            pulseTimer = 1;
                            // Column 3 is text only. Columns 0 to 2 equip the chosen item into
                            // playerState[12..14], and the chosen index is kept in slot 4 of inventory
                            // for that column.
                            if (tabIndex != 3)
                            {
                                playerState[12 + tabIndex] = inventory[tabIndex][itemIndex];
                                inventory[tabIndex][4] = itemIndex;
                            }
                            break;

                        case 5: // '\005'
                            itemIndex = 0;
                            // Tabs wrap: right from tab 3 adds -3 to reach 0, and left from 0 adds
                            // 3.
                            tabIndex += tabIndex < 3 ? 1 : -3;
                            break;

                        case 1: // '\001'
                            // Rows wrap over 0..attackFlags[tabIndex][1]. Up from 0 jumps to the
                            // last item.
                            itemIndex -= itemIndex > 0 ? 1 : -attackFlags[tabIndex][1];
                            break;

                        case 6: // '\006'
                            // Down from the last row subtracts the row count and lands on 0.
                            itemIndex += itemIndex < attackFlags[tabIndex][1] ? 1 : -attackFlags[tabIndex][1];
                            break;

                        case 21:
                            screenState = STATE_PLAYING;
                            itemIndex = 0;
                            tabIndex = 0;
                            resumeMusic();
                            break;

                        case 2: // '\002'
                            itemIndex = 0;
                            tabIndex -= tabIndex > 0 ? 1 : -3;
                            break;
                    }
                    if (key == 1 || key == 6 || key == 2 || key == 5)
                    {
                        if (tabIndex <= 2)
                        {
                            // Weapon descriptions are text id = item id + 4 * tab, so tab 1 item 2
                            // reads text 6. Potion descriptions are 54..57.
                            loadDialogText(inventory[tabIndex][itemIndex] + (tabIndex * 4));
                        }
                        else if (tabIndex == 3)
                        {
                            loadDialogText(itemIndex + 54);
                        }
                        paginateText(textBuffer.toString(), 8, 5);
                    }
                }
                break;

            case STATE_MESSAGE:
                // Only text messages page here. Reward popups, with codes of 3 and above, close by
                // themselves in drawMessage.
                if (key == 53 && eventCodes[7] <= 2)
                {
                    textPage++;
                    if (textPage > lastPage)
                    {
                        screenState = STATE_PLAYING;
                    }
                }
                break;

            case STATE_CONVERSATION:
                if (key == 53)
                {
                    textPage++;
                    int j;
                    if (eventCodes[9] < 19)
                    {
                        // talkTextStarts holds the first text index of each event, so the part count
                        // is the next start minus this one. If talkTextStarts[0]=5 and
                        // talkTextStarts[1]=8, event 9 has 3 parts. Event 19 always has 4.
                        j = talkTextStarts[(eventCodes[9] - 9) + 1] - talkTextStarts[eventCodes[9] - 9];
                    }
                    else if (eventCodes[9] == 19)
                    {
                        j = 4;
                    }
                    else
                    {
                        j = 0;
                    }
                    if (textPage > lastPage && talkPart < j - 1)
                    {
                        // Loads the next part of the same conversation, paginated for its
                        // speaker's box size.
                        talkPart++;
                        talkLineIndex++;
                        loadDialogText(talkPart + talkTextStarts[eventCodes[9] - 9]);
                        if (speakerIds[(eventCodes[9] - 9) + talkPart] == 2)
                        {
                            paginateText(textBuffer.toString(), 2, 10);
                        }
                        else
                        {
                            paginateText(textBuffer.toString(), 2, 6);
                        }
                    }
                    else if (textPage > lastPage && talkPart >= j - 1)
                    {
                        talkLineIndex++;
                        if (eventCodes[9] < 19)
                        {
                            // Conversations 9..18 return to play. Conversation 19 runs the ending
                            // story with track 0.
                            screenState = STATE_PLAYING;
                        }
                        else if (eventCodes[9] == 19)
                        {
                            elapsed = 0;
                            storyScrollDone = false;
                            screenState = STATE_ENDING;
                            stopMusic();
                            playTrack(0, -1);
                            playerState[0] = 146;
                            playerState[1] = 171;
                            loadDialogText(12);
                        }
                        if (eventCodes[9] == 10 || eventCodes[9] == 14 || eventCodes[9] == 18)
                        {
                            // After the boss conversations 10, 14 and 18, any boss of type 6, 7 or
                            // 8 still present has its health set to 0, which starts its defeat
                            // frames in drawEnemies.
                            for (int k = 0; k < enemies.length; k++)
                            {
                                if (enemies[k][4] >= 1 && (enemies[k][3] == 6 || enemies[k][3] == 7 || enemies[k][3] == 8))
                                {
                                    enemies[k][14] = 0;
                                }
                            }

                        }
                        eventCodes[9] = -1;
                    }
                }
                break;
        }
    }

    public void keyReleased(int i)
    {
        heldDirection = -1;
        // Releasing any key stops the held direction. During an action it also clears
        // dragonState[3].
        if (playerState[7] == 1)
        {
            dragonState[3] = 0;
        }
    }

    /**
     * Saves the current screen in stateBeforePause so the pause screen 26 can go back to it when the
     * right soft key is pressed.
     */
    public void hideNotify()
    {
        stateBeforePause = screenState;
        stopMusic();
        screenState = STATE_PAUSE;
    }

    /**
     * Does nothing. The game stays paused until the player resumes it.
     */
    public void showNotify()
    {
    }

    /**
     * Paints the save prompt while saveDialogState is 0 or 1, or the timed result message at 3.
     */
    private void drawSaveDialog(Graphics graphics)
    {
        if (saveDialogState != 3)
        {
            graphics.setColor(backgroundColor);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            // The arrow y is 192 for saveDialogState 0 and 222 for 1, just beside the two options at
            // 190 and 220.
            drawArrow(graphics, 72, 170 + saveDialogState * 30 + 22, 2, 0xff0000);
            graphics.setColor(0);
            graphics.drawString("\u539F\u6709\u8BB0\u5F55\u5C06\u88AB\u8986\u76D6", 120, 110, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("\u662F\u5426\u8BB0\u5F55\uFF1F", 120, 140, Graphics.TOP | Graphics.HCENTER);
            drawOutlinedText(graphics, "\u8BB0\u5F55", 120, 190, 1, 0, 0, 0, 255, 255, 255);
            drawOutlinedText(graphics, "\u4E0D\u8BB0\u5F55", 120, 220, 1, 0, 0, 0, 255, 255, 255);
            if (saveDialogState == 0)
            {
                drawOutlinedText(graphics, "\u8BB0\u5F55", 120, 190, 1, 0, 0, 0, 255, 194, 27);
            }
            else if (saveDialogState == 1)
            {
                drawOutlinedText(graphics, "\u4E0D\u8BB0\u5F55", 120, 220, 1, 0, 0, 0, 255, 194, 27);
            }
        }
        else
        {
            // The result text is painted only on the second frame in state 3 and is then left on
            // screen, since later frames do not redraw.
            if (animCounters[0] == 1)
            {
                graphics.fillRect(0, 0, getWidth(), getHeight());
                graphics.setColor(0xffffff);
                if (isEnemyVisible())
                {
                    graphics.drawString("\u5148\u89E3\u51B3", 120, 150, Graphics.BASELINE | Graphics.HCENTER);
                    graphics.drawString("\u5B83\u4EEC\u518D\u8BF4\uFF01", 120, 170, Graphics.BASELINE | Graphics.HCENTER);
                }
                else
                {
                    graphics.drawString("\u4FDD\u5B58\u6210\u529F\uFF01", 120, 160, Graphics.BASELINE | Graphics.HCENTER);
                }
            }
            // The counter starts at 0 from the key handler, so play resumes on the fourteenth
            // frame.
            if (++animCounters[0] > 13)
            {
                screenState = STATE_PLAYING;
                resumeMusic();
            }
        }
    }

    private static int randomInt(int i)
    {
        // Shifting left and then unsigned right clears the sign bit, giving a value from 0 to i-1.
        // Example: nextInt() = -5 gives 2147483643, and mod 10 gives 3. i must be positive.
        return (random2.nextInt() << 1 >>> 1) % i;
    }

    /**
     * Loads layer layerId of map.bin into the 11x11 grid layer. slot is 0 or 1: its header goes
     * into eventCodes[0] or [1] and its layer number into eventCodes[3] or [4]. Layers past 52
     * always get header 3. eventCodes[5] is set to 1 when the header differs from eventCodes[2].
     * spawnFlag == 1 also spawns the enemies of this layer.
     */
    public void loadLevelLayer(byte layerId, byte layer[][], int slot, int spawnFlag)
    {
        // The cell list is rebuilt for every layer, so spawnEnemy only takes cells from the layer
        // just loaded.
        freeCount = 0;
        freeSlots = null;
        freeSlots = new byte[2][11 * 11];
        try
        {
            DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream("map.bin"));
            // 前53层每层带1字节头，之后每层只有11*11个字节
            if (layerId <= 52)
            {
                datainputstream.skip(122 * layerId);
            }
            else
            {
                // Layers 0..52 take 122 bytes each, so layer 53 starts at 53 * 122 = 6466 and
                // later layers follow in 121-byte steps.
                datainputstream.skip(6466 + (layerId - 53) * 121);
            }
            if (slot == 0)
            {
                if (layerId <= 52)
                {
                    eventCodes[0] = datainputstream.readByte();
                }
                else
                {
                    eventCodes[0] = 3;
                }
                if (eventCodes[2] != eventCodes[0])
                {
                    eventCodes[5] = 1;
                }
                eventCodes[3] = layerId;
            }
            else
            {
                if (layerId <= 52)
                {
                    eventCodes[1] = datainputstream.readByte();
                }
                else
                {
                    eventCodes[1] = 3;
                }
                if (eventCodes[2] != eventCodes[1])
                {
                    eventCodes[5] = 1;
                }
                eventCodes[4] = layerId;
            }
            for (byte row = 0; row < 11; row++)
            {
                for (int col = 0; col < 11; col++)
                {
                    layer[row][col] = datainputstream.readByte();
                    // Layer 37 overrides four cells after reading: (0,3) and (1,3) become 27,
                    // (0,4) becomes 49 and (1,4) becomes 51.
                    if (layerId == 37)
                    {
                        if (row == 0)
                        {
                            if (col == 3)
                            {
                                layer[row][col] = 27;
                            }
                            if (col == 4)
                            {
                                layer[row][col] = 49;
                            }
                        }
                        if (row == 1)
                        {
                            if (col == 3)
                            {
                                layer[row][col] = 27;
                            }
                            if (col == 4)
                            {
                                layer[row][col] = 51;
                            }
                        }
                    }
                    // Only cells with codes 21..30, 45 or 46 are added to the list, and none at
                    // all for layer 0.
                    if (layerId == 0 || (layer[row][col] < 21 || layer[row][col] > 30) && layer[row][col] != 46 && layer[row][col] != 45)
                    {
                        continue;
                    }
                    freeSlots[0][freeCount] = (byte)col;
                    freeSlots[1][freeCount] = row;
                    freeCount++;
                }

            }
            datainputstream.close();

        }
        catch (IOException ioexception) { }
        // Enemies are placed only after the grid and its cell list are complete.
        if (spawnFlag == 1)
        {
            spawnLayerEnemies(layerId);
        }
    }

    /**
     * Spawns a layer's enemies: fixed bosses and followers on layers 29, 40 and 52, then random
     * extras chosen by layer range.
     */
    private void spawnLayerEnemies(int stage) {
		this.skyEnemySpawned = false;
		// Layer 29 holds boss type 6 with four type 0 followers, layer 40 boss type 7 alone, and
		// layer 52 boss type 8 with four type 4 followers.
		if (stage == 29) {
			spawnEnemy(6, 1, stage);
			for (int i = 0; i < 4; i++) {
				spawnEnemy(0, randomInt(2) + 1, stage);
			}
		} else if (stage == 40) {
			spawnEnemy(7, 2, stage);
		} else if (stage == 52) {
			spawnEnemy(8, 0, stage);
			for (int i = 0; i < 4; i++) {
				spawnEnemy(4, 0, stage);
			}
		}
		// Each pass draws k from 0..9, and the loop bound 2 + randomInt(4) is evaluated again on
		// each test.
		for (int i = 0; i < 2 + randomInt(4); i++) {

			int k = randomInt(100) / 10;
			// Layers up to 19: k 0, 2, 6 or 9 gives type 0 with variant 0 or 1, k 1 or 8 gives
			// type 1, k 4 or 5 gives type 5, and other k spawn nothing.
			if (stage <= 19) {
				switch (k) {
					case 0:
					case 2:
					case 6:
					case 9: {
						this.spawnEnemy(0, randomInt(2), stage);
						break;
					}
					case 1:
					case 8: {
						this.spawnEnemy(1, 1, stage);
						break;
					}
					case 4:
					case 5: {
						this.spawnEnemy(5, 0, stage);
						break;
					}
				}
			} else if (stage > 20 && stage <= 30 && stage != 29) {
				switch (k) {
					case 0:
					case 4:
					case 9: {
						this.spawnEnemy(0, randomInt(2) + 1, stage);
						break;
					}
					case 1:
					case 5:
					case 6:
					case 8: {
						this.spawnEnemy(1, randomInt(2) + 1, stage);
						break;
					}
				}
			} else if (stage >= 31 && stage < 52 && stage != 40) {
				switch (k) {
					case 0:
					case 9: {
						this.spawnEnemy(0, 0, stage);
						break;
					}
					case 1:
					case 4:
					case 6:
					case 7: {
						this.spawnEnemy(4, 0, stage);
						break;
					}
					case 2:
					case 5:
					case 8: {
						this.spawnEnemy(5, 0, stage);
						break;
					}
				}
			} else if (stage >= 53 && stage <= 59) {
				switch (k) {
					case 2:
					case 7:
					case 9: {
						if (!this.skyEnemySpawned) {
							this.spawnEnemy(2, 0, stage);
							this.skyEnemySpawned = true;
						}
						break;
					}
					case 3:
					case 6:
					case 8: {
						if (!this.skyEnemySpawned) {
							this.spawnEnemy(3, 0, stage);
							this.skyEnemySpawned = true;
						}
						break;
					}
				}
			}
		}
	}

	// 占用第一个空闲的敌人槽位，成功返回 true
	private boolean spawnEnemy(final int type, final int variant, final int layerId) {
		for (int i = 0; i < this.enemies.length; ++i) {
			if (this.enemies[i][12] == 0) {
				// Followers on boss layers (type 0 on 29, type 4 on 52) are left with [4] = 0. The
				// boss later releases them by setting [4] to 2.
				if ((layerId != 29 || type != 0) && (layerId != 52 || type != 4)) {
					this.enemies[i][4] = 1;
				}
				this.enemies[i][12] = 1;
				this.enemies[i][13] = 0;
				this.enemies[i][3] = type;
				this.enemies[i][9] = 0;
				this.enemies[i][6] = 0;
				// Health is the base value times 50, so a type 6 boss starts at 30 * 50 = 1500.
				this.enemies[i][14] = this.enemyHealth[type] * 50;
				this.enemies[i][15] = -1;
				this.enemies[i][16] = -1;
				this.enemies[i][2] = variant;
				// Bosses start at fixed points. The y of 32, -144 and 288 puts types 7 and 8 off
				// the field until scrolling brings them in.
				if (type == 6) {
					if (layerId == 29) {
						this.enemies[i][0] = (this.enemies[i][7] = -120);
						this.enemies[i][1] = (this.enemies[i][8] = 32);
					}
				} else if (type == 7) {
					this.enemies[i][0] = (this.enemies[i][7] = 88);
					this.enemies[i][1] = (this.enemies[i][8] = -144);
				} else if (type == 8) {
					this.enemies[i][0] = (this.enemies[i][7] = 88);
					this.enemies[i][1] = (this.enemies[i][8] = 288);
				} else if (type == 5) {
					this.enemies[i][6] = 0;
				}
				// The new enemy is shifted one screen along the scroll direction, where the
				// neighbouring layer is drawn.
				int xOffset = 0;
				int yOffset = 0;
				switch (this.eventCodes[2]) {
					case 0: {
						yOffset = 176;
						break;
					}
					case 1: {
						xOffset = 176;
						break;
					}
					case 2: {
						xOffset = -176;
						break;
					}
					case 3: {
						yOffset = -176;
						break;
					}
				}
				// Flyers start at the top edge at a random x from 70 to 119, shifted like the
				// rest.
				if (type == 2 || type == 3) {
					this.enemies[i][0] = (this.enemies[i][7] = 70 + randomInt(50) + xOffset);
					this.enemies[i][1] = (this.enemies[i][8] = 0);
				} else if (type != 6 && type != 7 && type != 8) {
					// 随机取一个空闲格子，并用最后一个格子填补
					final int cellIndex = randomInt(this.freeCount);
					// Example: the cell at column 3, row 5 gives x 48 and a bottom edge of 5*16 +
					// 16 = 96.
					this.enemies[i][0] = (this.enemies[i][7] = this.freeSlots[0][cellIndex] * 16 + xOffset);
					this.enemies[i][1] = (this.enemies[i][8] = this.freeSlots[1][cellIndex] * 16 + 16 + yOffset);
					this.freeSlots[0][cellIndex] = this.freeSlots[0][this.freeCount - 1];
					this.freeSlots[1][cellIndex] = this.freeSlots[1][this.freeCount - 1];
					--this.freeCount;
				}
				return true;
			}
		}
		// All ten slots are taken, so nothing is spawned.
		return false;
	}

	private void drawSelector(final Graphics graphics, final int leftX, final int leftY, final int rightX, final int rightY) {
		// animCounters[0] cycles 0..2. The left marker shows 10-pixel cell n, and the right one
		// shows cell n+1, or cell 0 when n is 2.
		++this.animCounters[0];
		if (this.animCounters[0] >= 3) {
			this.animCounters[0] = 0;
		}
		graphics.setClip(leftX, leftY, 10, 17);
		graphics.drawImage(this.images[2], leftX - 10 * this.animCounters[0], leftY, 20);
		graphics.setClip(rightX, rightY, 10, 17);
		if (this.animCounters[0] == 2) {
			graphics.drawImage(this.images[2], rightX, rightY, 20);
		} else {
			graphics.drawImage(this.images[2], rightX - 10 * (this.animCounters[0] + 1), rightY, 20);
		}
	}

	private void drawBackdrop(final Graphics graphics, final int n) {
		++this.frameTimer;
		if (this.frameTimer == 10) {
			this.frameTimer = 0;
		}
		// Tiles image 3 every 19 px and drifts the pattern one pixel diagonally per frame over a
		// 10-frame loop.
		for (int i = 0; i < 10; ++i) {
			for (int j = 0; j < 11; ++j) {
				graphics.drawImage(this.images[3], i * 19 - this.frameTimer, j * 19 + this.frameTimer, 20);
			}
		}
		graphics.drawImage(this.images[0], 0, 0, 20);
		this.drawOutlinedText(graphics, "\u6309\u5de6\u8f6f\u952e\u7ee7\u7eed", 120, 180, 1, 0, 0, 0, 252, 97, 195);
		this.drawSelector(graphics, 13, 225, 222, 225);
	}

	public void drawConversation(final Graphics graphics) {
		int boxX = 0;
		int boxY = 0;
		// 255*65536 + 255*256 + 255 is 0xFFFFFF, white.
		final int rgb2 = 255 * 256 * 256 + 255 * 256 + 255;
		this.drawPlayScreen(graphics);
		// Speaker 0 gets a box near the top, speaker 1 a box on the left, and speaker 2 the bottom
		// panel.
		final byte speaker = this.speakerIds[this.talkLineIndex];
		if (speaker == 0) {
			boxX = 75 - 5;
			boxY = 35 - 33;
		} else if (speaker == 1) {
			boxX = 75 - 73;
			boxY = 35 + 25;
		} else if (speaker == 2) {
			this.drawBottomPanel(graphics);
		}
		if (speaker == 0 || speaker == 1) {
			graphics.setColor(0, 0, 0);
			graphics.setClip(boxX, boxY, 102, 43);
			graphics.fillRect(boxX, boxY, 102, 43);
			graphics.setColor(rgb2);
			this.drawLabel(graphics, this.textBuffer.toString(), boxX + 3, boxY + 3, 2, 6);
			if (this.textPage < this.lastPage) {
				// The red arrow at the box's lower right bobs down 0..2 px while more pages
				// remain.
				this.drawArrow(graphics, boxX + 66 + 33, boxY + 43 - 9 + this.animFrame, 1, 255 * 256 * 256);
				++this.animFrame;
				if (this.animFrame == 3) {
					this.animFrame = 0;
				}
			}
		}
	}

	public void drawMessage(final Graphics graphics) {
		// Codes of 3 and above are reward popups shown for ten frames. Lower codes are text
		// messages in the bottom panel.
		if (this.eventCodes[7] >= 3) {
			++this.animFrame;
			if (this.animFrame == 1) {
				graphics.setClip(15, 15 + 15, 146, 60);
				graphics.setColor(0, 0, 0);
				graphics.fillRect(15, 15 + 15, 146, 60);
				// The potion count is bumped only on the first frame, so once per message. Codes
				// 11 to 14 map to the four potion rows.
				if (this.eventCodes[7] >= 11) {
					++this.potionStats[this.eventCodes[7] - 11][0];
				}
			}
			graphics.setColor(255, 255, 255);
			graphics.drawString("\u4f60\u5f97\u5230\u4e86", 88, 43, 17);
			// Example: code 11 shows rewardNames[8], and the first frame has already added one to
			// potionStats[0].
			graphics.drawString(this.rewardNames[this.eventCodes[7] - 3], 88, 43 + 21, 17);
			if (this.animFrame == 10) {
				this.screenState = STATE_PLAYING;
				this.eventCodes[7] = -1;
			}
		} else {
			this.drawBottomPanel(graphics);
		}
	}


	public void drawBottomPanel(final Graphics g) {
		ensureImage(18);
		// Draws image 18 above a green-edged black panel at the bottom, with 2 rows of 10
		// characters of text.
		g.setClip(1, 59 - 4, 176, getHeight() - 55);
		g.drawImage(images[18], 1, getHeight() - 73, 20);
		g.setColor(99, 154, 0);
		g.fillRect(1, getHeight() - 50, 176 - 2, 49);
		g.setColor(0, 0, 0);
		g.fillRect(2, getHeight() - 49, 176 - 4, 47);
		g.setColor(140, 247, 74);
		drawLabel(g, this.textBuffer.toString(), 3 + 2, getHeight() - 45, 2, 10);
		if (this.textPage < this.lastPage) {
			drawArrow(g, 168, getHeight() - 14 + this.animFrame, 1, 255 * 256 * 256);
			++this.animFrame;
			if (this.animFrame == 3) {
				this.animFrame = 0;
			}
		}
	}

	/**
	 * lastPage is the index of the last page. Length is reduced by one for the trailing '\r'.
	 * With 2x6 = 12 chars per page, 25 chars give 24/12 = 2, minus 1 because it divides evenly, so
	 * pages 0 and 1. Resets to page 0.
	 */
	public void paginateText(final String text, final int rows, final int cols) {
		final int perPage = rows * cols;
		this.lastPage = (byte) ((text.length() - 1) / perPage);
		if (text.length() - 1 <= perPage) {
			this.lastPage = 0;
		} else {
			this.lastPage -= ((text.length() - 1) % perPage != 0) ? 0 : 1;
		}
		this.textPage = this.animFrame = 0;
	}

	/**
	 * Draws the string at the eight neighbouring pixels in the outline colour and then once on top
	 * in the fill colour.
	 */
	private void drawOutlinedText(final Graphics graphics, final String str, final int x, final int y, final int align, final int outlineR, final int outlineG, final int outlineB, final int fillR, final int fillG, final int fillB) {
		int anchor = 0;
		// Anchor 20 is TOP|LEFT and 17 is TOP|HCENTER. Any other align leaves 0, which MIDP treats as
		// TOP|LEFT.
		switch (align) {
			case 0: {
				anchor = 20;
				break;
			}
			case 1: {
				anchor = 17;
				break;
			}
		}
		graphics.setColor(outlineR, outlineG, outlineB);
		graphics.drawString(str, x, y - 1, anchor);
		graphics.drawString(str, x, y + 1, anchor);
		graphics.drawString(str, x - 1, y, anchor);
		graphics.drawString(str, x + 1, y, anchor);
		graphics.drawString(str, x - 1, y - 1, anchor);
		graphics.drawString(str, x - 1, y + 1, anchor);
		graphics.drawString(str, x + 1, y - 1, anchor);
		graphics.drawString(str, x + 1, y + 1, anchor);
		graphics.setColor(fillR, fillG, fillB);
		graphics.drawString(str, x, y, anchor);
	}


    private final void addPlaceholderRecord() {
		try {
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final DataOutputStream o = new DataOutputStream(bos);
			// The placeholder is a one-character UTF string. It only gives record 1 something to
			// overwrite.
			o.writeUTF("$");
			final byte[] b = bos.toByteArray();
			this.saveStore.addRecord(b, 0, b.length);
		} catch (Exception ex) {
		}
	}

	/**
	 * Record 1 is read in exactly the order and widths that saveGame writes, so any change
	 * to one must be mirrored in the other. With countOnly true only the leading int (the save
	 * count) is read and the rest of the record is ignored.
	 */
	private final void loadState(final boolean countOnly) {
		try {
			// false opens an existing store only. Without one, the exception branch returns and
			// the fields stay as they were.
			this.saveStore = RecordStore.openRecordStore("shenfa_longqishi", false);
			final byte[] record = this.saveStore.getRecord(1);
			if (record != null) {
				try {
					final DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
					if (countOnly) {
						// The title screen reads only the count, which decides whether continue
						// can be chosen.
						this.saveCount = in.readInt();
					} else {
						this.saveCount = in.readInt();
						this.stageNumber = in.readByte();
						this.talkLineIndex = in.readByte();
						for (int i2 = 0; i2 < this.eventCodes.length; ++i2) {
							this.eventCodes[i2] = in.readByte();
						}
						for (int i2 = 0; i2 < this.scrollOffset.length; ++i2) {
							this.scrollOffset[i2] = in.readInt();
						}
						for (int i2 = 0; i2 < this.playerState.length; ++i2) {
							this.playerState[i2] = in.readInt();
						}
						for (int i2 = 0; i2 < this.enemies.length; ++i2) {
							for (int j = 0; j < this.enemies[i2].length; ++j) {
								this.enemies[i2][j] = in.readInt();
							}
						}
						for (int i2 = 0; i2 < this.weaponKind.length; ++i2) {
							this.weaponKind[i2] = in.readByte();
						}
						for (int i2 = 0; i2 < this.unlockFlags.length; ++i2) {
							this.unlockFlags[i2] = in.readByte();
						}
						for (int i2 = 0; i2 < this.enemySpeeds.length; ++i2) {
							for (int j = 0; j < this.enemySpeeds[i2].length; ++j) {
								this.enemySpeeds[i2][j] = in.readByte();
							}
						}
						for (int i2 = 0; i2 < this.dragonState.length; ++i2) {
							this.dragonState[i2] = in.readInt();
						}
						for (int i2 = 0; i2 < this.ownedItems.length; ++i2) {
							for (int j = 0; j < this.ownedItems[i2].length; ++j) {
								for (int k = 0; k < this.ownedItems[i2][j].length; ++k) {
									this.ownedItems[i2][j][k] = in.readInt();
								}
							}
						}
						for (int i2 = 0; i2 < this.attackFlags.length; ++i2) {
							this.attackFlags[i2][1] = in.readByte();
						}
						for (int i2 = 0; i2 < this.actorFlags.length; ++i2) {
							for (int j = 0; j < this.actorFlags[i2].length; ++j) {
								this.actorFlags[i2][j] = in.readByte();
							}
						}
						for (int i2 = 0; i2 < this.inventory.length; ++i2) {
							for (int j = 0; j < this.inventory[i2].length; ++j) {
								this.inventory[i2][j] = in.readByte();
							}
						}
					}
					in.close();
				} catch (IOException ex3) {
				}
			}
		} catch (RecordStoreException ex) {
			try {
				this.saveStore.closeRecordStore();
				this.saveStore = null;
				return;
			} catch (Exception ex2) {
				return;
			}
		} finally {
			try {
				this.saveStore.closeRecordStore();
				this.saveStore = null;
			} catch (Exception ex6) {
			}
		}
		try {
			this.saveStore.closeRecordStore();
			this.saveStore = null;
		} catch (Exception ex4) {
		}
	}

	/**
	 * Save layout: int saveCount, byte stageNumber, byte talkLineIndex, then each array in turn (ints or
	 * bytes by field type). Only index 1 of each attackFlags row is stored.
	 */
	private final void saveGame() {
		try {
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final DataOutputStream o = new DataOutputStream(bos);
			// The first int is the save count, which loadState(true) reads alone.
			o.writeInt(this.saveCount);
			o.writeByte(this.stageNumber);
			o.writeByte(this.talkLineIndex);
			for (int i2 = 0; i2 < this.eventCodes.length; ++i2) {
				o.writeByte(this.eventCodes[i2]);
			}
			for (int i2 = 0; i2 < this.scrollOffset.length; ++i2) {
				o.writeInt(this.scrollOffset[i2]);
			}
			for (int i2 = 0; i2 < this.playerState.length; ++i2) {
				o.writeInt(this.playerState[i2]);
			}
			for (int i2 = 0; i2 < this.enemies.length; ++i2) {
				for (int j = 0; j < this.enemies[i2].length; ++j) {
					o.writeInt(this.enemies[i2][j]);
				}
			}
			for (int i2 = 0; i2 < this.weaponKind.length; ++i2) {
				o.writeByte(this.weaponKind[i2]);
			}
			for (int i2 = 0; i2 < this.unlockFlags.length; ++i2) {
				o.writeByte(this.unlockFlags[i2]);
			}
			for (int i2 = 0; i2 < this.enemySpeeds.length; ++i2) {
				for (int j = 0; j < this.enemySpeeds[i2].length; ++j) {
					o.writeByte(this.enemySpeeds[i2][j]);
				}
			}
			for (int i2 = 0; i2 < this.dragonState.length; ++i2) {
				o.writeInt(this.dragonState[i2]);
			}
			for (int i2 = 0; i2 < this.ownedItems.length; ++i2) {
				for (int j = 0; j < this.ownedItems[i2].length; ++j) {
					for (int k = 0; k < this.ownedItems[i2][j].length; ++k) {
						o.writeInt(this.ownedItems[i2][j][k]);
					}
				}
			}
			for (int i2 = 0; i2 < this.attackFlags.length; ++i2) {
				o.writeByte(this.attackFlags[i2][1]);
			}
			for (int i2 = 0; i2 < this.actorFlags.length; ++i2) {
				for (int j = 0; j < this.actorFlags[i2].length; ++j) {
					o.writeByte(this.actorFlags[i2][j]);
				}
			}
			for (int i2 = 0; i2 < this.inventory.length; ++i2) {
				for (int j = 0; j < this.inventory[i2].length; ++j) {
					o.writeByte(this.inventory[i2][j]);
				}
			}
			final byte[] b = bos.toByteArray();
			o.close();
			// A new store is probed for record 1. If it is absent, addPlaceholderRecord adds a placeholder
			// so setRecord(1, ...) has a record to replace, since RMS numbers the first record 1.
			if (this.saveStore == null) {
				// true creates the store on the first save. A missing record 1 gets a placeholder
				// so that setRecord can overwrite it.
				this.saveStore = RecordStore.openRecordStore("shenfa_longqishi", true);
				try {
					this.saveStore.getRecord(1);
				} catch (Exception ex) {
					this.addPlaceholderRecord();
				}
			}
			try {
				// Every save overwrites record 1. There is no slot choice.
				this.saveStore.setRecord(1, b, 0, b.length);
			} catch (RecordStoreException ex3) {
			}
			try {
				this.saveStore.closeRecordStore();
				this.saveStore = null;
			} catch (Exception ex2) {
			}
			try {
				this.saveStore.closeRecordStore();
				this.saveStore = null;
			} catch (Exception ex9) {
			}
			try {
				this.saveStore.closeRecordStore();
				this.saveStore = null;
			} catch (Exception ex8) {
			}
			try {
				this.saveStore.closeRecordStore();
				this.saveStore = null;
			} catch (Exception ex6) {
			}
		} catch (Exception ex7) {
		}
	}

	// 按页绘制文字，每页 maxRows 行、每行 maxCols 个字符
	private void drawLabel(final Graphics g, final String text, final int baseX, final int baseY, final int maxRows, final int maxCols) {
		g.setFont(Font.getFont(0, 0, 8));
		// The page starts at textPage * rows * cols. Example: page 1 of a 2x6 box starts at
		// character 12.
		int textOffset = this.textPage * maxRows * maxCols;
		int charIndex = textOffset;
		int col2 = 0;
		int row2 = 0;
		// Stops before the final char, which is the '\r' terminator. The row break on multiples of
		// maxCols works because every page starts at textPage*rows*cols. Cells are 16 px wide and 21
		// px tall.
		while (charIndex < text.length() - 1) {
			// A new row starts at each multiple of maxCols past the page start. Reaching maxRows
			// rows ends the page. For example, 2x6 from 12 breaks at 18 and stops at 24.
			if (charIndex % maxCols == 0 && charIndex != textOffset) {
				col2 = 0;
				++row2;
			}
			if (row2 == maxRows) {
				break;
			}
			g.drawString(text.substring(charIndex, charIndex + 1), baseX + col2 * 16, baseY + row2 * 21, 20);
			++charIndex;
			++col2;
		}
	}

    private void loadDialogText(int n) {
		char readChar = ' ';
		try {
			// Clears the buffer first, so text from the previous id never stays.
			this.textBuffer.delete(0, this.textBuffer.length());
			final InputStream resourceAsStream = this.getClass().getResourceAsStream("/1.txt");
			final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
			// Jumps to the byte offset of text id n. Example: help text 58 starts at byte 3172.
			dataInputStream.skip(this.textOffsets[n]);
			// In state 32 the speaker label and a full-width colon are put before the line, chosen
			// by speakerIds and stageNumber.
			if (this.screenState == STATE_CONVERSATION) {
				if (this.speakerIds[this.talkLineIndex] == 0) {
					if (this.stageNumber == 3) {
						this.textBuffer.append("\u5927\u738b\u5b50");
					} else if (this.stageNumber == 4) {
						this.textBuffer.append("\u56fd\u738b");
					} else if (this.stageNumber == 5) {
						this.textBuffer.append("\u6b7b\u795e");
					}
				} else if (this.speakerIds[this.talkLineIndex] == 1) {
					this.textBuffer.append("\u5c0f\u738b\u5b50");
				} else if (this.speakerIds[this.talkLineIndex] == 2) {
					this.textBuffer.append("\u5148\u77e5");
				}
				this.textBuffer.append("\uff1a");
			}
			// Text is read as 2-byte chars from byte offset textOffsets[n] up to and including
			// '\r'. Any exception leaves whatever was appended so far.
			while (readChar != '\r') {
				readChar = dataInputStream.readChar();
				this.textBuffer.append(readChar);
			}
			resourceAsStream.close();
		} catch (Exception ex) {
		}
	}

    // 绘制文本框，boxType为1时绘制分页的帮助文本，为3时绘制滚动文本
    private void drawHelpBox(int x, int y, int w, int h, String text, Graphics g, boolean ench, int boxType) {
        int bracketNum; //记录'&'数量
        // Characters per scrolling line: a 235-pixel box gives (235 - 10) / 20 = 11.
        int widPerShow = (w - 10) / 20; //每行显示文本数量
        int pageShowNum; //各页显示行数
        int sum;
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        switch (boxType) {
            case 1: {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 240, getHeight());
                g.setColor(255, 255, 255);
                g.drawString("帮助", 120, 2, 17); //四边画白色的线
                g.drawRect(2, 20, 236, getHeight() - 22);
                bracketNum = 0;
                int len = text.length();
                // Lines per help page: a 320-pixel screen gives h = 295, and (295 - 6) / 24 = 12.
                pageShowNum = (h - 6) / 24;
                for (int i = 0; i < len; i++) {
                    if (text.charAt(i) == '&') {
                        ampersandIndices[bracketNum] = i;
                        bracketNum++;
                    }
                }
                // There is one line fewer than there are '&'.
                lastPage = (byte) ((bracketNum - 2) / pageShowNum);
                if (bracketNum <= pageShowNum)
                    lastPage = 0; //不足一页不翻页
                // Example: with 30 '&' there are 29 lines and pages 0..2. Pages 0 and 1 show 12
                // lines, and page 2 shows (29 - 24) % 12 = 5.
                if ((bracketNum - 1 - textPage * pageShowNum) / pageShowNum >= 1)  //不是最后一页
                    sum = pageShowNum;
                else   //最后一页
                    sum = (bracketNum - 1 - textPage * pageShowNum) % pageShowNum;
                //绘制文本
                for (int i = 0 + textPage * pageShowNum; i < sum + textPage * pageShowNum; i++) {
                    // Each line is the text between two '&'. Its row on the page is its index
                    // modulo the page size.
                    g.drawString(text.substring(ampersandIndices[i] + 1, ampersandIndices[i + 1]), x + 5, y + 5 + (i - (i / pageShowNum) * pageShowNum) * 24, 20);
                }
                // Red arrows mark that more pages lie below or above.
                if (textPage != lastPage)
                    drawArrow(g, w - 12, h + 3 + animFrame - 15, 1, 0xff0000);
                if (textPage != 0)
                    drawArrow(g, w - 12, 40 - animFrame, 0, 0xff0000);
                break;
            }
            case 3: {
                // Story mode: the text scrolls up 2 px per frame of elapsed inside a 200-pixel
                // window above the bottom.
                g.setClip(0, 0, w, 176);

                //计算文本行数，行首的标点并入上一行
                pageShowNum = text.length();
                for (int i = 0; i < pageShowNum; i += widPerShow) {
                    if (i < text.length() && (text.charAt(i) == '，' || text.charAt(i) == '。')) {
                        i++;
                        pageShowNum--;
                    }
                }
                // Example: 50 characters with 2 line-starting commas or full stops count as 48,
                // giving 4 full lines of 11 plus one more, 5 lines.
                int lineCount = pageShowNum / widPerShow + ((pageShowNum % widPerShow) > 0 ? 1 : 0);

                int pageStartPos = 0;
                bracketNum = 0;
                g.setClip(0, getHeight() - 45 - 200, w, 200);
                g.setColor(0, 0, 0);
                //绘制文本
                for (int i = 0; i < lineCount; i++) {
                    // A comma or full stop that would start the next line is kept on this one, and
                    // later lines shift right by the running count.
                    if ((i + 1) * widPerShow + bracketNum < text.length() && (text.charAt((i + 1) * widPerShow + bracketNum) == '，' || text.charAt((i + 1) * widPerShow + bracketNum) == '。'))
                        bracketNum++;
                    g.drawString(text.substring(i * widPerShow + pageStartPos, Math.min(text.length() - 1, (i + 1) * widPerShow + bracketNum)), x + 3, y + i * 24 - elapsed * 2, 20);
                    pageStartPos = bracketNum;
                }
                // Scrolling counts as finished once the offset exceeds lines times 24, plus the
                // box height, plus 40.
                if (elapsed * 2 > lineCount * 24 + h + 40)
                    storyScrollDone = true;
            }
            break;
            default:
                break;
        }
    }

    // 地图与地图元素绘制
    public void drawMapTiles(Graphics g, byte[][] layer, int layerX, int layerY) {
        // The grid is fixed at 11x11, so layer must be at least that size. Cells starting left of
        // -16 or right of 176 are skipped.
        for (int i = 0; i < 11; i++)
            for (int col = 0; col < 11; col++) {
                //只绘制屏幕范围内的格子
                if (layerX + col * 16 < -16 || layerX + col * 16 > 176 || layerY + i * 16 < -16 || layerY + i * 16 > 176)
                    continue;
                // Codes 1..48 come from the 8-column tile sheet 37. Code 10 gives ((10-1)%8,
                // (10-1)/8) = column 1, row 1.
                if (layer[i][col] < 49) {
                    g.setClip(layerX + col * 16, layerY + i * 16, 16, 16);
                    g.drawImage(images[37], layerX + col * 16 - ((layer[i][col] - 1) % 8) * 16, layerY + i * 16 - ((layer[i][col] - 1) / 8) * 16, 20);
                } else if (layer[i][col] == 49) {
                    g.setClip(layerX + (col << 4), layerY + (i << 4), 16, 16);
                    g.drawImage(images[5], layerX + (col << 4), layerY + (i << 4), 20);
                } else if (this.tiles[i][col] == 50) {
                    g.setClip(layerX + (col << 4) - 16, layerY + (i << 4), 32, 32);
                    g.drawImage(images[5], layerX + (col << 4) - 16, layerY + (i << 4), 20);
                } else if (layer[i][col] == 51) {
                    g.setClip(layerX + (col << 4), layerY + (i << 4) - 16, 32, 32);
                    g.drawImage(images[5], layerX + (col << 4), layerY + (i << 4) - 16, 20);
                } else if (layer[i][col] == 53) {
                    g.setClip(layerX + col * 16, layerY + i * 16, 16, 16);
                    ensureImage(23);
                    g.drawImage(images[23], layerX + col * 16, layerY + i * 16, 20);
                }
            }
    }

    //画角色----------------------------
    // 绘制玩家角色精灵
    public void drawAndUpdatePlayer(Graphics g) {
        int frameW, frameH, frameY, frameX;
        // Draws the player by action in playerState[3]. Walking and attacking also advance the
        // player's state here, inside paint.
        switch (playerState[3]) {
            case 0:
                try {
                    g.setClip(playerState[0] + 1, playerState[1] - playerState[6], playerState[5], playerState[6]);
                    // While the hurt counter runs, the sprite shows only on every third count. It
                    // counts up to 12 and then clears.
                    if (playerState[21] > 0) {  //受伤闪烁
                        if (playerState[21] % 3 == 0)
                            g.drawImage(images[17], playerState[0] - playerState[2] * 3 * playerState[5] + 1, playerState[1] - playerState[6], 20); //朝向，动作
                        playerState[21]++;
                        if (playerState[21] == 12)
                            playerState[21] = 0;
                    } else { //非受伤状态下
                        // The bow has its own idle frames, cell 2*facing of image 36, at
                        // per-facing offsets.
                        if (weaponKind[0] == 2) {
                            ensureImage(36); // 按需加载
                            frameW = 23;
                            frameH = 28;
                            frameX = playerState[0] + 1;
                            frameY = playerState[1] - 28;
                            switch (playerState[2]) { //方向
                                case 0:
                                    frameX -= 5;
                                    frameY += 3;
                                    break;
                                case 1:
                                    frameY += 4;
                                    break;
                                case 2:
                                    frameX -= 8;
                                    frameY += 5;
                                    break;
                                case 3:
                                    frameX -= 5;
                                    frameY += 5;
                                    break;
                                default:
                                    break;
                            }
                            g.setClip(frameX, frameY, frameW, frameH);
                            g.drawImage(images[36], frameX - 2 * playerState[2] * frameW, frameY, 20); //帧图
                        } else
                            g.drawImage(images[17], playerState[0] - playerState[2] * 3 * playerState[5] + 1, playerState[1] - playerState[6], 20); //朝向，动作
                    }
                    // Idle is the point where a held direction can start a walk.
                    tryStartWalking();
                } catch (Exception ignored) {
                }

                break;
            case 1:
                //走
                if (eventCodes[6] == 0)
                    updatePlayerWalk();

                g.setClip(playerState[0] + 1, playerState[1] - playerState[6], playerState[5], playerState[6]);
                try {
                    if (playerState[21] > 0) { //受伤闪烁
                        if (playerState[21] % 3 == 0)
                            g.drawImage(images[17], playerState[0] - playerState[2] * 3 * playerState[5] + 1, playerState[1] - playerState[6], 20); //朝向，动作
                        playerState[21]++;
                        if (playerState[21] == 12)
                            playerState[21] = 0;
                    } else {
                        // Walk frames follow playerState[4]: 0, 2, 4 and 6 show the standing cell,
                        // 1 and 5 the first step, 3 and 7 the second.
                        if (playerState[4] == 0 || playerState[4] == 4 || playerState[4] == 2 || playerState[4] == 6)
                            g.drawImage(images[17], playerState[0] - playerState[2] * 3 * playerState[5] + 1, playerState[1] - playerState[6], 20); //朝向，动作
                        else if (playerState[4] == 1 || playerState[4] == 5)
                            g.drawImage(images[17], playerState[0] - (playerState[2] * 3 + 1) * playerState[5] + 1, playerState[1] - playerState[6], 20); //朝向，动作
                        else if (playerState[4] == 3 || playerState[4] == 7)
                            g.drawImage(images[17], playerState[0] - (playerState[2] * 3 + 2) * playerState[5] + 1, playerState[1] - playerState[6], 20);
                    }
                } catch (Exception ignored) {
                    System.out.println("walk");
                }
                break;
            case 2:
                try {
                    // A hit during an attack cancels it. Count 1 resets the action to idle, and
                    // the blink runs as in the other states.
                    if (playerState[21] > 0) { //[21]：受伤硬直
                        if (playerState[21] == 1) {
                            //角色站立状态
                            playerState[4] = 0;
                            playerState[3] = 0;
                        }
                        if (playerState[21] % 3 == 0) { //硬直 闪烁
                            g.setClip(playerState[0] + 1, playerState[1] - playerState[6], playerState[5], playerState[6]);
                            g.drawImage(images[17], playerState[0] - playerState[2] * 3 * playerState[5] + 1, playerState[1] - playerState[6], 20); //朝向，动作
                        }
                        playerState[21]++;
                        if (playerState[21] == 12)
                            playerState[21] = 0;
                        break;
                    }

                    playerState[4]++;
                    switch (weaponKind[0]) {
                        // Wand attack: twelve frames. Frame 1 shows the flash and frame 2 starts
                        // the chosen spell.
                        case 0:
                            frameW = 21; //图片宽度
                            frameH = 22;
                            frameX = playerState[0] + 1;
                            frameY = playerState[1] - 22;
                            if (playerState[2] == 2 || playerState[2] == 3)
                                frameX -= 6;
                            if (playerState[4] <= 12) { //动作帧数
                                g.setClip(frameX, frameY, frameW, frameH);
                                g.drawImage(images[34], frameX - playerState[2] * frameW, frameY, 20); //帧图

                                //能量足够时释放技能
                                if (playerState[16] >= chargeCosts[playerState[12]]) {
                                    if (playerState[4] == 1) {
                                        drawAttackFlash(g);
                                    }
                                    // Item 0 fires one bolt, item 2 three bolts, and item 3 the
                                    // shockwave through attackFlags[0][0]. Item 1 heals 90,
                                    // capped, paying 50 only if health is below its maximum.
                                    if (playerState[4] == 2) {
                                        attackFlags[0][0] = 1; //技能判定打开
                                        switch (playerState[12]) {
                                            case 0:
                                                bullets = new int[1][6];
                                                break;
                                            case 2:
                                                bullets = new int[3][6];
                                                break;
                                            default:
                                                break;
                                        }
                                        if (playerState[12] == 1) {
                                            if (playerState[15] < playerState[18]) {
                                                playerState[16] -= chargeCosts[playerState[12]];
                                                playerState[15] += 90;
                                                if (playerState[15] > playerState[18])
                                                    playerState[15] = playerState[18];
                                            }
                                        } else
                                            playerState[16] -= chargeCosts[playerState[12]]; //扣除能量
                                    }
                                } else
                                    playerState[4] = 12;
                            }
                            if (playerState[4] >= 12) { //动作结束
                                playerState[4] = 0;
                                playerState[3] = 0;
                            }
                            break;
                        // Sword attack: two frames. The second draws the swing and the flash that
                        // sets attackPos, and then the action returns to idle.
                        case 1:
                            frameW = 22;
                            frameH = 23;
                            frameX = playerState[0] + 1;
                            frameY = playerState[1] - 23;
                            switch (playerState[2]) {
                                case 0:
                                    if (playerState[4] <= 1) {
                                        frameX -= 7;
                                    }
                                    frameY += 2;
                                    break;
                                case 1:
                                    frameX -= 3;
                                    frameY += 3;
                                    break;
                                case 2:
                                    frameX -= 7;
                                    frameY += 3;
                                    break;
                                case 3:
                                    if (playerState[4] <= 1) {
                                        frameX -= 4;
                                    } else
                                        frameX++;
                                    frameY += 3;
                                    break;
                                default:
                                    break;
                            }
                            g.setClip(frameX, frameY, frameW, frameH);
                            if (playerState[4] == 1)
                                g.drawImage(images[35], frameX - 2 * playerState[2] * frameW, frameY, 20); //帧图
                            else if (playerState[4] == 2) {
                                g.drawImage(images[35], frameX - (2 * playerState[2] + 1) * frameW, frameY, 20);
                                drawAttackFlash(g);
                                playerState[4] = 0;
                                playerState[3] = 0;
                            }
                            break;
                        // Bow attack: frames 1..10. Frame 1 sets attackFlags[2][0], and
                        // drawAttackEffects, called later in the same paint, turns that into
                        // arrows.
                        case 2:
                            frameW = 23;
                            frameH = 28;
                            frameX = playerState[0] + 1;
                            frameY = playerState[1] - 28;
                            switch (playerState[2]) { //方向
                                case 0:
                                    frameX -= 5;
                                    frameY += 3;
                                    break;
                                case 1:
                                    frameY += 4;
                                    break;
                                case 2:
                                    frameX -= 8;
                                    frameY += 5;
                                    break;
                                case 3:
                                    frameX -= 5;
                                    frameY += 5;
                                    break;
                                default:
                                    break;
                            }
                            if (playerState[4] >= 1 && playerState[4] <= 10) {
                                if (playerState[4] == 1) // 角色攻击判定
                                    attackFlags[2][0] = 1; //技能判定打开
                                g.setClip(frameX, frameY, frameW, frameH);
                                g.drawImage(images[36], frameX - (2 * playerState[2] + 1) * frameW, frameY, 20); //帧图
                            }
                            if (playerState[4] >= 10) { //动作结束
                                playerState[4] = 0;
                                playerState[3] = 0;
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception ignored) {
                    System.out.println("attack");
                }
                break;
            default:
                break;
        }
    }

    //绘制道具与子弹并移动
    public void drawEnemyShots(Graphics g) {
        // Draws each live shot by kind, then moves it and frees the slot once it leaves the field.
        for (int i = 0; i < enemyShots.length; i++) {
            if (enemyShots[i][3] == 1) {
                switch (enemyShots[i][4]) { //种类
                    // Kind 6 uses the 7x21 frames of image 30, animated by the owner's frame
                    // parity.
                    case 6:
                        drawShotSprite(g, 30, enemyShots[i][5], i, 7, 21);
                        break;
                    case 8:
                        ensureImage(21);
                        g.setClip(enemyShots[i][0], enemyShots[i][1] - 22, 22, 22);
                        switch (enemyShots[i][2]) {
                            case 1:
                                g.drawImage(images[21], enemyShots[i][0] - 22, enemyShots[i][1] - 22, 20);
                                break;
                            case 4:
                                g.drawImage(images[21], enemyShots[i][0] - 44, enemyShots[i][1] - 22, 20);
                                break;
                            case 6:
                                g.drawImage(images[21], enemyShots[i][0], enemyShots[i][1] - 22, 20);
                                break;
                            case 7:
                                g.drawImage(images[21], enemyShots[i][0] - 66, enemyShots[i][1] - 22, 20);
                                break;
                        }
                        break;
                    case 10:
                    case 11:
                    case 12:
                    case 20:
                    case 21:
                    case 22:
                    case 30:
                    case 31:
                    case 32:
                        // Orb kinds are 10 times the shot kind plus the owner's variant. The last
                        // digit picks the colour: 1 light blue, 2 red, 0 dark blue.
                        if (enemyShots[i][4] % 10 == 1) //浅蓝
                            g.setColor(24, 203, 247);
                        else if (enemyShots[i][4] % 10 == 2) //红
                            g.setColor(255, 56, 57);
                        else if (enemyShots[i][4] % 10 == 0)  //深蓝
                            g.setColor(8, 0, 49);
                        g.setClip(enemyShots[i][0], enemyShots[i][1] - 5, 6, 6);
                        g.fillArc(enemyShots[i][0] + 1, enemyShots[i][1] - 4, 3, 3, 0, 360);
                        g.setColor(255, 255, 255);
                        g.drawArc(enemyShots[i][0], enemyShots[i][1] - 5, 5, 5, 0, 360);
                        break;
                    // Kind 70 uses 22-pixel cells of image 21, one per direction: right cell 1,
                    // left 2, down 0, up 3.
                    case 70:
                        ensureImage(21);
                        g.setClip(enemyShots[i][0], enemyShots[i][1] - 22, 22, 22);
                        switch (enemyShots[i][2]) { //方向
                            case 1:
                                g.drawImage(images[21], enemyShots[i][0] - 22, enemyShots[i][1] - 22, 20);
                                break;
                            case 4:
                                g.drawImage(images[21], enemyShots[i][0] - 44, enemyShots[i][1] - 22, 20);
                                break;
                            case 6:
                                g.drawImage(images[21], enemyShots[i][0], enemyShots[i][1] - 22, 20);
                                break;
                            case 7:
                                g.drawImage(images[21], enemyShots[i][0] - 66, enemyShots[i][1] - 22, 20);
                                break;
                        }
                        break;
                    case 71: //1朝右 4朝左 6朝下 7朝上
                        switch (enemyShots[i][2]) {
                            case 1:
                                g.setClip(enemyShots[i][0], enemyShots[i][1] - 7, 21, 7);
                                // Beams alternate between two cells by the owner's frame parity.
                                // Each direction has its own strip.
                                g.drawImage(images[41], enemyShots[i][0] - (enemies[enemyShots[i][5]][13] % 2) * 21, enemyShots[i][1] - 7, 20);
                                break;
                            case 4:
                                g.setClip(enemyShots[i][0], enemyShots[i][1] - 7, 21, 7);
                                g.drawImage(images[42], enemyShots[i][0] - (enemies[enemyShots[i][5]][13] % 2) * 21, enemyShots[i][1] - 7, 20);
                                break;
                            case 6:
                                g.setClip(enemyShots[i][0], enemyShots[i][1] - 21, 7, 21);
                                g.drawImage(images[38], enemyShots[i][0] - (enemies[enemyShots[i][5]][13] % 2) * 7, enemyShots[i][1] - 21, 20);
                                break;
                            case 7:
                                g.setClip(enemyShots[i][0], enemyShots[i][1] - 21, 7, 21);
                                g.drawImage(images[43], enemyShots[i][0] - (enemies[enemyShots[i][5]][13] % 2) * 7, enemyShots[i][1] - 21, 20);
                                break;
                        }
                        break;
                }
                // Shots move 8 px a frame. Kinds 2 and 3 move 2.
                int speed = 8;
                if (enemyShots[i][4] == 2 || enemyShots[i][4] == 3)
                    speed = 2;
                // Directions: 0 up-right, 1 right, 2 down-right, 3 up-left, 4 left, 5 down-left, 6
                // down, 7 up. For example, speed 8 in direction 5 adds 8 to y and subtracts 8 from
                // x.
                switch (enemyShots[i][2]) {  //方向
                    case 0: //up_right
                        enemyShots[i][1] -= speed;
                        enemyShots[i][0] += speed;
                        if (enemyShots[i][1] < (-10) || enemyShots[i][0] > 186) //超出屏幕即删除
                            enemyShots[i][3] = 0;
                        break;
                    case 1: //right
                        enemyShots[i][0] += speed;
                        if (enemyShots[i][0] > 180)
                            enemyShots[i][3] = 0;
                        break;
                    case 2: //down_right
                        enemyShots[i][1] += speed;
                        enemyShots[i][0] += speed;
                        if (enemyShots[i][1] > 180 || enemyShots[i][0] > 180) //超出屏幕即删除
                            enemyShots[i][3] = 0;
                        break;
                    case 3: //up_left
                        enemyShots[i][1] -= speed;
                        enemyShots[i][0] -= speed;
                        if (enemyShots[i][1] < (-10) || enemyShots[i][0] < (-10)) //超出屏幕即删除
                            enemyShots[i][3] = 0;
                        break;
                    case 4: //left
                        enemyShots[i][0] -= speed;
                        if (enemyShots[i][0] < (-10))
                            enemyShots[i][3] = 0;
                        break;
                    case 5: //down_left
                        enemyShots[i][1] += speed;
                        enemyShots[i][0] -= speed;
                        if (enemyShots[i][1] > 180 || enemyShots[i][0] < (-10)) //超出屏幕即删除
                            enemyShots[i][3] = 0;
                        break;
                    case 6: //down
                        enemyShots[i][1] += speed;
                        if (enemyShots[i][1] > 180)
                            enemyShots[i][3] = 0;
                        break;
                    case 7: //up
                        enemyShots[i][1] -= speed;
                        if (enemyShots[i][1] < (-10)) //超出屏幕即删除
                            enemyShots[i][3] = 0;
                        break;
                }
            }
        }
    }


    // 按道具方向绘制随敌人动画帧变化的道具贴图（imageId:图索引,owner:敌人索引,i:道具索引,wid/hgt:帧宽高）
    public void drawShotSprite(Graphics g, int imageId, int owner, int i, int wid, int hgt) {
        ensureImage(imageId);
        g.setClip(enemyShots[i][0], enemyShots[i][1] - hgt, wid, hgt);
        switch (enemyShots[i][2]) {  //朝向
            case 1:
                // The strip holds two frames per direction: down 0..1, right 2..3, left 4..5, up
                // 6..7. The owner's frame parity picks between the two.
                g.drawImage(images[imageId], enemyShots[i][0] - wid * (2 + (enemies[owner][13] % 2)), enemyShots[i][1] - hgt, 20);
                break;
            case 4:
                g.drawImage(images[imageId], enemyShots[i][0] - wid * (4 + (enemies[owner][13] % 2)), enemyShots[i][1] - hgt, 20);
                break;
            case 6:
                g.drawImage(images[imageId], enemyShots[i][0] - wid * (enemies[owner][13] % 2), enemyShots[i][1] - hgt, 20);
                break;
            case 7:
                g.drawImage(images[imageId], enemyShots[i][0] - wid * (6 + (enemies[owner][13] % 2)), enemyShots[i][1] - hgt, 20);
                break;
        }
    }

    // 绘制技能子弹
    public void drawSkillEffects(Graphics g) {
        // 遍历所有子弹/特效
        for (int i = 0; i < bullets.length; i++) {
            // [2] counts frames since launch, and frame 1 sets the direction and start point.
            bullets[i][2]++;
            if (bullets[i][2] == 1) {  // 初始化子弹位置（只在刚发射时执行一次）
                // 由角色处按朝向发射
                if (playerState[7] == 0) {
                    // Spark centre per facing: down (5,3), right (16,-2), left (-10,-2), up
                    // (7,-15) from the player.
                    byte[] centreDx = {5, 16, -10, 7};
                    byte[] centreDy = {3, -2, -2, -15};
                    bullets[i][3] = playerState[2]; //方向
                    attackPos[0] = (playerState[0] + centreDx[bullets[0][3]]); //子弹中心x
                    attackPos[1] = (playerState[1] + centreDy[bullets[0][3]]); //子弹中心y
                }
                // 从actionFlags坐标处落下
                if (dragonState[5] == 2) {
                    // A dragon bolt always flies up from just above the dragon's mouth, at x + 13
                    // and 35 px above its bottom edge.
                    bullets[0][3] = 3;
                    attackPos[0] = dragonState[0] + 18 - 5;
                    bullets[0][1] = dragonState[1] - 40 + 5;
                    attackPos[1] = bullets[0][1];
                    bullets[0][0] = attackPos[0] - 12; //子弹左上角X
                }
            }
        }
        // The step passed to drawSparkFrame advances every two frames: counters 1-2 give 0 and 3-4 give
        // 1. bullets must hold at least one entry.
        drawSparkFrame(g, ((bullets[0][2] - 1) / 2));

        // Nothing is drawn on the first frame. From the second frame on, updateBolts runs before
        // drawing.
        if (bullets[0][2] >= 2) {
            updateBolts();
            for (int i = 0; i < bullets.length; i++) {
                // Vertical bolts use 7x21 frames and horizontal ones 21x7, with one image per
                // direction and frames alternating on the player's counter.
                switch (bullets[i][3]) {
                    case 0:
                        g.setClip(bullets[i][0], bullets[i][1] - 21, 7, 21);
                        g.drawImage(images[38], bullets[i][0] - (playerState[4] % 2) * 7, bullets[i][1] - 21, 20);
                        break;
                    case 1:
                        g.setClip(bullets[i][0], bullets[i][1] - 7, 21, 7);
                        g.drawImage(images[41], bullets[i][0] - (playerState[4] % 2) * 21, bullets[i][1] - 7, 20);
                        break;
                    case 2:
                        g.setClip(bullets[i][0], bullets[i][1] - 7, 21, 7);
                        g.drawImage(images[42], bullets[i][0] - (playerState[4] % 2) * 21, bullets[i][1] - 7, 20);
                        break;
                    case 3:
                        g.setClip(bullets[i][0], bullets[i][1] - 21, 7, 21);
                        g.drawImage(images[43], bullets[i][0] - (playerState[4] % 2) * 7, bullets[i][1] - 21, 20);
                        break;
                }
            }
        }
    }

    public void drawAttackEffects(Graphics g) { // метод для отрисовки эффектов атаки
        /*
        DRAWING EFFECTS
         */
        if (attackFlags[0][0] == 1) {
            switch (playerState[12]) {
                case 0:
                case 2:
                    drawSkillEffects(g); // вывод эффектов умений
                    break; // конец блока

                case 3:
                    // The shockwave counter runs 1..6 and resets at 7. Stage = counter - 2, so
                    // rings show at counters 2..6 as stages 0..4, and counter 1 draws nothing.
                    ownedItems[0][3][1]++;
                    if (ownedItems[0][3][1] == 7) {
                        ownedItems[0][3][1] = 0;
                        attackFlags[0][0] = 0;
                    }
                    drawShockwave(g, playerState[0] - 4, playerState[1] - 20, ownedItems[0][3][1] - 2, 255, 255, 0);
                    break; // конец блока
            }
        }

        // The flag is cleared right after spawning, so each request creates one set of arrows.
        if (attackFlags[2][0] == 1) {
            spawnArrows();
            attackFlags[2][0] = 0;
        }

        /*
        DRAWING ARROWS
         */
        if (bowArrows != null) { // если бонусы существуют
            // Each live arrow moves 16 px and is then drawn in its direction.
            for (int i = 0; i < bowArrows.length; i++) {
                boolean stop = false;
                if (bowArrows[i][3] == 1) { // если бонус существует
                    switch (bowArrows[i][2]) { // переключатель направления
                        case 0: // снаряд летит вниз
                            bowArrows[i][1] += 16;
                            // Arrows move 16 px per frame. One that leaves the screen is marked
                            // gone and is not drawn that frame.
                            if (bowArrows[i][1] > 192) {
                                stop = true;
                            }
                            break; // конец блока

                        case 1: // снаряд летит вправо
                            bowArrows[i][0] += 16;
                            if (bowArrows[i][0] > 192) {
                                stop = true;
                            }
                            break; // конец блока

                        case 2: // снаряд летит влево
                            bowArrows[i][0] -= 16;
                            if (bowArrows[i][0] < -32) {
                                stop = true;
                            }
                            break; // конец блока

                        case 3: // снаряд летит вверх
                            bowArrows[i][1] -= 16;
                            if (bowArrows[i][1] < 0) {
                                stop = true;
                            }
                            break; // конец блока
                    } // конец переключателя направления

                    if (stop == true) {
                        bowArrows[i][3] = 0;
                    } else { // иначе
                        /*
                        DRAWING ARROWS TO THE SCREEN
                         */
                        switch (bowArrows[i][2]) { // переключатель направления
                            // Vertical arrows use a 5 x 16 clip and horizontal ones a 16 x 5
                            // clip, with a separate image for each direction.
                            case 0: // снаряд летит вниз
                                g.setClip(bowArrows[i][0], bowArrows[i][1] - 16, 5, 16);
                                g.drawImage(images[39], bowArrows[i][0], bowArrows[i][1] - 16, 20);
                                break; // конец блока

                            case 1: // снаряд летит вправо
                                g.setClip(bowArrows[i][0], bowArrows[i][1] - 5, 16, 5);
                                g.drawImage(images[44], bowArrows[i][0], bowArrows[i][1] - 5, 20);
                                break; // конец блока

                            case 2: // снаряд летит влево
                                g.setClip(bowArrows[i][0], bowArrows[i][1] - 5, 16, 5);
                                g.drawImage(images[45], bowArrows[i][0], bowArrows[i][1] - 5, 20);
                                break; // конец блока

                            case 3: // снаряд летит вверх
                                g.setClip(bowArrows[i][0], bowArrows[i][1] - 16, 5, 16);
                                g.drawImage(images[46], bowArrows[i][0], bowArrows[i][1] - 16, 20);
                                break; // конец блока
                        } // конец переключателя направления
                    }
                }
            } // конец цикла
        }
    } // конец метода для отрисовки эффектов атаки

    public void spawnArrows() {
        // There are three arrows per unit of playerState[14], and one arrow when it is 0. A
        // negative value throws NegativeArraySizeException.
        if (playerState[14] == 0) {
            bowArrows = new int[1][4];
        } else { // иначе
            bowArrows = new int[playerState[14] * 3][4];
        }

        for (int i = 0; i < bowArrows.length; i++) {
            // Every arrow takes the player's facing at spawn time and keeps it while flying.
            bowArrows[i][2] = playerState[2];
            bowArrows[i][3] = 1;

            // The sideways offsets centre the group on the facing axis.
            switch (bowArrows[i][2]) { // переключатель направления
                case 0: // вниз
                    // (15) * bowArrows.length / 3 is evaluated left to right, so three arrows give
                    // 15 and offsets of 15, 5 and -5 from the player, 10 px apart. A single arrow
                    // gives 5.
                    bowArrows[i][0] = playerState[0] + (15) * bowArrows.length / 3 - i * 10 + 1;
                    bowArrows[i][1] = playerState[1];
                    break; // конец блока
                case 1: // вправо
                    bowArrows[i][0] = playerState[0];
                    // For horizontal arrows the offsets go on y: three arrows give 15 - 12 = 3, -7
                    // and -17 from the player's bottom edge.
                    bowArrows[i][1] = playerState[1] + (15) * bowArrows.length / 3 - i * 10 - 12;
                    break; // конец блока
                case 2: // влево
                    bowArrows[i][0] = playerState[0];
                    bowArrows[i][1] = playerState[1] + (15) * bowArrows.length / 3 - i * 10 - 12;
                    break; // конец блока
                case 3: // вверх
                    bowArrows[i][0] = playerState[0] + (15) * bowArrows.length / 3 - i * 10 - 2;
                    bowArrows[i][1] = playerState[1];
                    break; // конец блока
            } // конец переключателя направления
        } // конец цикла
    }

    public void drawShockwave(Graphics g, int x, int y, int pos, int red, int green, int blue) {
        /*
        DRAWING SHOCKWAVE ANIMATION
         */
        g.setColor(red, green, blue);
        // Rings may cover the whole field, so the clip is reset to all 176 pixels.
        g.setClip(0, 0, 176, 176);
        switch (pos) { // переключатель стадии волны
            case 0: // 0
                // All rings share the centre x + 12, y + 12: diameters 24, 72, 150 and 230 at
                // offsets 0, -24, -63 and -103. Each stage shows a ring and the next, so the wave
                // grows outward.
                g.drawArc(x, y, 24, 24, 0, 360);
                break; // конец блока
            case 1: // 1
                g.drawArc(x, y, 24, 24, 0, 360);
                g.drawArc(x - 24, y - 24, 72, 72, 0, 360);
                break; // конец блока
            case 2: // 2
                g.drawArc(x - 24, y - 24, 72, 72, 0, 360);
                g.drawArc(x - 24 - 39, y - 24 - 39, 150, 150, 0, 360);
                break; // конец блока
            case 3: // 3
                g.drawArc(x - 24 - 39, y - 24 - 39, 150, 150, 0, 360);
                g.drawArc(x - 24 - 39 - 40, y - 24 - 39 - 40, 230, 230, 0, 360);
                break; // конец блока
            case 4: // 4
                g.drawArc(x - 24 - 39 - 40, y - 24 - 39 - 40, 230, 230, 0, 360);
                break; // конец блока
        } // конец переключателя стадии волны
    }

    public void drawSparkFrame(Graphics g, int n) {
        // Image 14 is a strip of 10x10 spark cells, and n picks the cell.
        g.setClip(attackPos[0], attackPos[1] - 10, 10, 10);
        g.drawImage(images[14], attackPos[0] - n * 10, attackPos[1] - 10, 0x14);
    }

    public void drawAttackFlash(Graphics g) {
        // Flash offset per facing: down (-3, 15), right (9, 2), left (-15, 2), up (0, -14).
        byte[] xOffsets = {-3, 9, -15, 0};
        byte[] yOffsets = {15, 2, 2, -14};

        /*
        attackPos[0] - x
        attackPos[1] - y
         */
        attackPos[0] = playerState[0] + xOffsets[playerState[2]];
        attackPos[1] = playerState[1] + yOffsets[playerState[2]];
        g.setClip(attackPos[0], attackPos[1] - 22, 22, 22);
        // The flash image is a strip of 22 px frames, one per facing. Shifting it left by facing *
        // 22 leaves that frame inside the clip.
        g.drawImage(images[21], attackPos[0] - playerState[2] * 22, attackPos[1] - 22, 0x14);
    }

    public void updateBolts() { // метод для обновления данных маркеров
        // Status 2 means the bolts are held and follow the player. Only bolt 0 is placed
        // unless playerState[12] == 2, which adds two side bolts 32 or 33 px away.
        if (bullets[0][2] == 2) { // если маркеры находятся у игрока
            // At frame 2 the bolts are placed next to the player by facing. Later frames move
            // them.
            switch (bullets[0][3]) { // переключатель направления
                case 0: // быть обращенными вперед
                    /*
                    GO in -FORWARD- DIR
                     */
                    bullets[0][0] = playerState[0] - 1 + 9;
                    // Facing down, bolt 0 sits at x + 8 and y + 23, and the side bolts sit 32 px
                    // to either side.
                    bullets[0][1] = playerState[1] + 8 + 15;

                    if (playerState[12] == 2) {
                        bullets[1][0] = playerState[0] - 1 - 32 + 9;
                        bullets[1][1] = playerState[1] + 8 + 15;
                        bullets[2][0] = playerState[0] - 1 + 32 + 9;
                        bullets[2][1] = playerState[1] + 8 + 15;
                    }

                    break; // конец блока

                case 1: // быть обращенными вправо
                    /*
                    GO in -RIGHT- DIR
                     */
                    bullets[0][0] = playerState[0] + 16 - 7 + 16;
                    bullets[0][1] = playerState[1] - 16 - 4 + 23 - 7;

                    if (playerState[12] == 2) {
                        bullets[1][0] = playerState[0] + 16 - 7 + 16;
                        bullets[1][1] = playerState[1] - 16 - 4 + 23 - 33 - 7;
                        bullets[2][0] = playerState[0] + 16 - 7 + 16;
                        bullets[2][1] = playerState[1] - 16 - 4 + 23 + 33 - 7;
                    }

                    break; // конец блока

                case 2: // быть обращенными влево
                    /*
                    GO in -LEFT- DIR
                     */
                    bullets[0][0] = playerState[0] - 16 + 1 - 10;
                    bullets[0][1] = playerState[1] - 18 + 23 - 10 + 2;

                    if (playerState[12] == 2) {
                        bullets[1][0] = playerState[0] - 16 + 1 - 10;
                        bullets[1][1] = playerState[1] - 18 + 23 - 33 - 10 + 2;
                        bullets[2][0] = playerState[0] - 16 + 1 - 10;
                        bullets[2][1] = playerState[1] - 18 + 23 + 33 - 10 + 2;
                    }

                    break; // конец блока

                case 3: // быть обращенными назад
                    /*
                    GO in -BACK- DIR
                     */
                    if (playerState[7] == 1) {
                        // With playerState[7] set, bolt 0 follows dragonState[0] instead of the
                        // player, and no side bolts are placed.
                        bullets[0][0] = dragonState[0] + 18 - 2;
                    } else { // иначе
                        bullets[0][0] = playerState[0] + 8;

                        if (playerState[12] == 2) {
                            bullets[1][0] = playerState[0] - 32 + 8;
                            bullets[1][1] = playerState[1] - 36 + 23 - 10;
                            bullets[2][0] = playerState[0] + 32 + 8;
                            bullets[2][1] = playerState[1] - 36 + 23 - 10;
                        }
                    }

                    bullets[0][1] = playerState[1] - 36 + 23 - 10;
                    break; // конец блока
            } // конец переключателя направления
        } else { // иначе
            /*
            MOVE -OTHER- MARKERS
             */
            for (int i = 0; i < bullets.length; i++) {
                boolean stop = false;
                switch (bullets[i][3]) { // переключатель направления
                    case 0: // расход маркера вниз
                        // Bolts move 16 px a frame and are spent past 192 or above -16.
                        bullets[i][1] += 16;
                        if (bullets[i][1] > 192) {
                            stop = true;
                        }
                        break; // конец блока

                    case 1: // расход маркера вправо
                        bullets[i][0] += 16;
                        if (bullets[i][0] > 192) {
                            stop = true;
                        }
                        break; // конец блока

                    case 2: // расход маркера влево
                        bullets[i][0] -= 16;
                        if (bullets[i][0] < -16) {
                            stop = true;
                        }
                        break; // конец блока

                    case 3: // расход маркера вверх
                        bullets[i][1] -= 16;
                        if (bullets[i][1] < -16) {
                            stop = true;
                        }
                        break; // конец блока
                } // конец переключателя направления

                // A bolt leaving the screen clears attackFlags[0][0] as well as its own status.
                if (stop == true) {
                    bullets[i][2] = 0;
                    attackFlags[0][0] = 0;
                }
            } // конец цикла
        }
    } // конец метода для обновления данных маркеров

    public void updateCollisions() { // метод для отслеживания столкновений
        // For each active enemy: shots against the player, contact against the player, then rain,
        // dragon bolt and the player's current weapon against the enemy. Potion pickups are
        // checked last.
        for (int i = 0; i < enemies.length; i++) {
            /*
                COLLISIONS WITH PLAYER
             */
            if (enemies[i][4] == 1) {
                for (int k = 0; k < enemyShots.length; k++) {
                    if (enemyShots[k][3] == 1) {
                        // Hit box per shot kind, as x, top y, width and height. Kind 6 is 6x16 and
                        // the orbs are 4x4 inset by one pixel.
                        int[] box = new int[2];
                        int th = 0;
                        int tw = 0;

                        switch (enemyShots[k][4]) {
                            case 6:
                                box[0] = enemyShots[k][0];
                                box[1] = enemyShots[k][1] - 16;
                                tw = 6;
                                th = 16;
                                break;
                            case 20:
                            case 30:
                            case 10:
                            case 21:
                            case 31:
                            case 11:
                            case 22:
                            case 32:
                            case 12:
                                box[0] = enemyShots[k][0] + 1;
                                box[1] = enemyShots[k][1] - 5 + 1;
                                tw = 4;
                                th = 4;
                                break;

                            case 70:
                                switch (enemyShots[k][2]) {
                                    case 1:
                                        box[0] = enemyShots[k][0] + 6;
                                        box[1] = enemyShots[k][1] - 22;
                                        tw = 12;
                                        th = 22;
                                        break;

                                    case 4:
                                        box[0] = enemyShots[k][0] + 4;
                                        box[1] = enemyShots[k][1] - 22;
                                        tw = 12;
                                        th = 22;
                                        break;

                                    case 6:
                                    case 7:
                                        box[0] = enemyShots[k][0] + 1;
                                        box[1] = enemyShots[k][1] - 14;
                                        tw = 20;
                                        th = 9;
                                        break;
                                }
                                break;

                            case 71:
                                switch (enemyShots[k][2]) {
                                    case 1:
                                    case 4:
                                        box[0] = enemyShots[k][0] + 2;
                                        box[1] = enemyShots[k][1] - 6;
                                        tw = 16;
                                        th = 5;
                                        break;

                                    case 6:
                                    case 7:
                                        box[0] = enemyShots[k][0] + 1;
                                        box[1] = enemyShots[k][1] - 20;
                                        tw = 5;
                                        th = 16;
                                        break;
                                }
                                break;

                            case 8:
                                switch (enemyShots[k][2]) {
                                    case 1:
                                        box[0] = enemyShots[k][0] + 6;
                                        box[1] = enemyShots[k][1] - 22;
                                        tw = 12;
                                        th = 22;
                                        break;

                                    case 4:
                                        box[0] = enemyShots[k][0] + 4;
                                        box[1] = enemyShots[k][1] - 22;
                                        tw = 12;
                                        th = 22;
                                        break;

                                    case 6:
                                    case 7:
                                        box[0] = enemyShots[k][0] + 1;
                                        box[1] = enemyShots[k][1] - 14;
                                        tw = 20;
                                        th = 9;
                                        break;
                                }
                                break;
                        } // конец переключателя типов предметов

                        if (playerState[21] == 0 && rectsOverlap(box[0], box[1], tw, th, playerState[0] + 3, playerState[1] - 17, 8, 16)) {
                            // The cost is indexed by the type of the enemy in the outer loop, so
                            // hitCosts needs an entry for every type from 0 to 8. Setting
                            // playerState[21] = 1 stops every later contact check in this pass from
                            // costing health again.
                            playerState[15] -= hitCosts[enemies[i][3]];
                            playerState[21] = 1;
                        }
                    }
                } // конец цикла

                /*
                COLLISIONS WITH PLAYER ATTACK RECTANGLE
                 */
                if (playerState[21] == 0 && rectsOverlap(enemies[i][0] + bodyBoxes[enemies[i][3]][0], enemies[i][1] - bodyBoxes[enemies[i][3]][1], bodyBoxes[enemies[i][3]][2], bodyBoxes[enemies[i][3]][3], playerState[0] + 3, playerState[1] - 9, 8, 6)) {
                    // && binds tighter than ||, so this reads as two cases. The first is any type
                    // but 5 (or type 5 with [6] == 1 and [13] in 14..22) while playerState[7] == 0.
                    // The second is playerState[7] == 1 against types 2 and 3 only.
                    if (((enemies[i][3] != 5) || ((enemies[i][3] == 5) && (enemies[i][6] == 1) && (enemies[i][13] >= 14) && (enemies[i][13] <= 22))) && (playerState[7] == 0) || ((playerState[7] == 1) && ((enemies[i][3] == 2) || (enemies[i][3] == 3)))) {
                        playerState[15] -= hitCosts[enemies[i][3]];
                        playerState[21] = 1;

                    }
                    // Touching a variant-1 enemy halves the step to 2 and starts slowTimer, which
                    // restores it about 50 ticks later.
                    if (enemies[i][2] == 1) {
                        playerState[8] = 2;
                        this.slowTimer = 1;
                    }
                }

                if ((dragonState[4] == 1)) { // волна лезвий
                    for (int k = 0; k < rainDrops.length; k++) {
                        // A blade that hits an enemy is parked at y 196 with its counter reset,
                        // and the enemy takes one hit.
                        if (rectsOverlap(rainDrops[k][0] + 1, rainDrops[k][1] - 20, 5, 16, enemies[i][0] + magicBoxes[enemies[i][3]][0], enemies[i][1] - magicBoxes[enemies[i][3]][1], magicBoxes[enemies[i][3]][2], magicBoxes[enemies[i][3]][3])) {
                            applyDamage(i);

                            rainDrops[k][2] = 0;
                            rainDrops[k][1] = 14 * 14;
                        }
                    } // конец цикла
                }

                if (dragonState[9] == 2) {
                    // The dragon bolt checks the magic box through the same routine as the wand
                    // bolts.
                    checkHits(i);
                }

                if ((playerState[3] == 2)) { // игрок атакует
                    switch (weaponKind[0]) { // переключатель вида атаки
                        case 0:
                            // An enemy already shaking from a hit is skipped.
                            if (enemies[i][6] >= 10) {
                                break; // конец блока
                            }

                            // At playerState[12] == 3 the plain attack damages every existing enemy
                            // with no box test.
                            if (playerState[12] == 3) {
                                applyDamage(i);
                                break;
                            }

                            checkHits(i);
                            break; // конец блока

                        case 1: {
                            int[] box = new int[2];
                            int th = 0;
                            int tw = 0;

                            // The melee box is placed relative to attackPos, which drawAttackFlash
                            // sets from the player position and facing.
                            switch (playerState[2]) {
                                case 0: // вперед
                                    box[0] = attackPos[0] + 3;
                                    box[1] = attackPos[1] - 12;
                                    tw = 16;
                                    th = 7;
                                    break; // конец блока

                                case 1: // вправо
                                    box[0] = attackPos[0] + 10;
                                    box[1] = attackPos[1] - 19;
                                    tw = 7;
                                    th = 16;
                                    break; // конец блока

                                case 2: // влево
                                    box[0] = attackPos[0] + 5;
                                    box[1] = attackPos[1] - 19;
                                    tw = 7;
                                    th = 16;
                                    break; // конец блока

                                case 3: // назад
                                    box[0] = attackPos[0] + 1;
                                    box[1] = attackPos[1] - 17;
                                    tw = 18;
                                    th = 7;
                                    break; // конец блока
                            }

                            if (rectsOverlap(enemies[i][0] + bodyBoxes[enemies[i][3]][0], enemies[i][1] - bodyBoxes[enemies[i][3]][1], bodyBoxes[enemies[i][3]][2], bodyBoxes[enemies[i][3]][3], box[0], box[1], tw, th) && enemies[i][16] == -1 && (((enemies[i][3] == 5) && (enemies[i][6] == 1) && (enemies[i][13] >= 14) && (enemies[i][13] <= 22)) || (enemies[i][3] != 5))) {
                                applyDamage(i);
                            }

                            break; // конец блока
                        }

                        case 2:
                            if (bowArrows == null) {
                                break;
                            }

                            for (int k = 0; k < bowArrows.length; k++) {
                                int[] box = new int[2];
                                int tw = 0;
                                int th = 0;

                                switch (bowArrows[k][2]) {
                                    case 0: // вниз
                                    case 3: // вверх
                                        box[0] = bowArrows[k][0] + 1;
                                        box[1] = bowArrows[k][1] - 16;
                                        // Arrow boxes are 3 by 16 px along their flight (16/5 =
                                        // 3), and an arrow is used up by its first hit.
                                        tw = 16 / 5;
                                        th = 16;
                                        break;
                                    case 1: // вправо
                                    case 2: // влево
                                        box[0] = bowArrows[k][0];
                                        box[1] = bowArrows[k][1] - 4;
                                        tw = 16;
                                        th = 16 / 5;
                                        break;
                                }

                                if (rectsOverlap(box[0], box[1], tw, th, enemies[i][0] + bodyBoxes[enemies[i][3]][0], enemies[i][1] - bodyBoxes[enemies[i][3]][1], bodyBoxes[enemies[i][3]][2], bodyBoxes[enemies[i][3]][3]) && enemies[i][16] == -1 && bowArrows[k][3] == 1 && (((enemies[i][3] == 5) && (enemies[i][6] == 1) && (enemies[i][13] >= 14) && (enemies[i][13] <= 22)) || (enemies[i][3] != 5))) {
                                    applyDamage(i);
                                    bowArrows[k][3] = 0;
                                }
                            } // конец цикла

                            break; // конец блока
                    }
                }
            }
        } // конец цикла

        for (int i = 0; i < potionDrops.length; i++) {
            // The player's 10x8 feet box picks up a drop. Potions 0..2 are 13x9 and potion 3 is
            // 15x14.
            if (potionDrops[i][3] == 1) {
                int pw = 0;
                int ph = 0;
                if (potionDrops[i][2] <= 2) {
                    pw = 13;
                    ph = 9;
                } else if (potionDrops[i][2] == 3) {
                    pw = 15;
                    ph = 14;
                }

                if (rectsOverlap(playerState[0] + 2, playerState[1] - 8, 10, 8, potionDrops[i][0], potionDrops[i][1] - ph, pw, ph)) {
                    // Pickup codes 11..14 become a reward popup adding one potion of type 0..3.
                    eventCodes[7] = (byte) (11 + potionDrops[i][2]);
                    potionDrops[i][3] = 0;
                }
            }
        } // конец цикла
    } // конец метода для отслеживания столкновений

    /**
     * This tests bolts against enemy i's magic box from magicBoxes, not the body box used
     * by melee and arrows.
     */
    public void checkHits(int i) {
        /*
        MARKERS ATTACK
         */
        if (bullets != null) {
            for (int k = 0; k < bullets.length; k++) {
                int[] box = new int[2];
                int tw = 0;
                int th = 0;

                // Bolt boxes are 5 by 16 along their path, since 16/3 = 5 in integer division.
                switch (bullets[k][3]) {
                    case 0: // вниз
                    case 3: // вверх
                        box[0] = bullets[k][0] + 1;
                        box[1] = bullets[k][1] - 20;
                        tw = 16 / 3;
                        th = 16;
                        break;
                    case 1: // вправо
                    case 2: // влево
                        box[0] = bullets[k][0] + 2;
                        box[1] = bullets[k][1] - 6;
                        tw = 16;
                        th = 16 / 3;
                        break;
                }

                if (rectsOverlap(box[0], box[1], tw, th, enemies[i][0] + magicBoxes[enemies[i][3]][0], enemies[i][1] - magicBoxes[enemies[i][3]][1], magicBoxes[enemies[i][3]][2], magicBoxes[enemies[i][3]][3])) {
                    applyDamage(i);

                    bullets[k][2] = 0;
                    attackFlags[0][0] = 0;
                    // The spent bolt is moved to y = 196, past the 192 limit. attackFlags[0][0]
                    // is also cleared, and drawAttackEffects tests it before drawing attack effects.
                    bullets[k][1] = 14 * 14;
                }
            } // конец цикла
        }
    } // конец метода для отслеживания столкновений

    public void applyDamage(int i) {
        // Ordinary enemies go into the shake state 10. Bosses and type 4 keep their current state.
        if ((enemies[i][3] != 6) && (enemies[i][3] != 7) && (enemies[i][3] != 8) && (enemies[i][3] != 4)) {
            enemies[i][6] = 10;
        }

        // Type 5 restarts its animation when hit.
        if (enemies[i][3] == 5) {
            enemies[i][13] = 0;
        }

        // This marks the enemy as just hit. The melee and arrow checks require -1 here, so they
        // cannot hit it again until it is set back. Bolt and blade hits do not look at this
        // value.
        enemies[i][16] = 0;
        if (playerState[7] == 0) {
            // The stored value is 4 per attack kind plus that kind's level. For example, kind 1
            // with playerState[13] == 2 gives 6. Hits while playerState[7] is set always store 11.
            enemies[i][15] = weaponKind[0] * 4 + playerState[weaponKind[0] + 12];
        } else { // иначе
            enemies[i][15] = 11;
        }

        switch (enemies[i][3]) { // переключатель типа врага
            case 0:
                // Damage is damageTable[attack kind][its level][column] * 10. Type 0 uses column
                // enemies[i][2], type 1 shifts that column by 2, and types 4..8 use columns 5..9.
                enemies[i][14] -= damageTable[weaponKind[0]][playerState[12 + weaponKind[0]]][enemies[i][2]] * 10;
                break; // конец блока

            case 1:
                // Type 1 shifts the column by 2, so variant 2 reads column 4.
                enemies[i][14] -= damageTable[weaponKind[0]][playerState[12 + weaponKind[0]]][enemies[i][2] + 2] * 10;
                break; // конец блока

            case 2:
            case 3:
                // Types 2 and 3 lose health only to blade and missile waves. Missile damage
                // applies to one hit, then dragonState[9] is cleared.
                if (dragonState[4] == 1) {
                    // Flyers take 50 from rain and 80 from a dragon bolt.
                    enemies[i][14] -= dragonState[7];
                }
                if (dragonState[9] == 2) {
                    enemies[i][14] -= dragonState[8];
                    dragonState[9] = 0;
                }
                break; // конец блока

            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // Types 4..8 read columns 5..9. Type 6 reads column 7.
                enemies[i][14] -= damageTable[weaponKind[0]][playerState[12 + weaponKind[0]]][enemies[i][3] + 1] * 10;
                break; // конец блока
        } // конец переключателя типа врага

        // At 300 or less a boss switches to life state 2, the defeated image that drawEnemies
        // counts through.
        if ((enemies[i][14] <= 300) && ((enemies[i][3] == 6) || (enemies[i][3] == 7) || (enemies[i][3] == 8))) {
            enemies[i][4] = 2;

        }
        // Health is clamped to 0. drawEnemies then counts it below zero as the defeat frame
        // counter.
        if (enemies[i][14] <= 0) {
            enemies[i][14] = 0;
        }
    }

    public boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) { // метод для проверки двух квадратов на пересечения
        boolean b = false;
        // Edges are inclusive, so rectangles that only touch count as overlapping. Example:
        // (0,0,10,10) and (10,0,5,5) overlap, since 0 + 10 >= 10.
        if ((((x1 + w1 >= x2) && (x1 <= x2)) || ((x1 <= x2 + w2) && (x1 >= x2))) && (((y1 + h1 >= y2) && (y1 <= y2)) || ((y1 <= y2 + h2) && (y1 >= y2)))) { // если есть пересечения
            b = true;
        }

        return b;
    } // конец метода для проверки двух квадратов на пересечения

	/**
	 * Runs one AI tick per active enemy: choosing directions, firing, stepping and story triggers
	 * for bosses. Flyers follow the dragon, and shaking enemies run their shake.
	 */
	public void updateEnemies(){
		//for each enemy
		for (int i = 0; i < enemies.length; i++){
			// Only enemies in life state 1 think. Released followers wait in states 2..4 until
			// drawing counts them back to 1.
			if (enemies[i][4] == 1) {
			// The AI runs unless the enemy is shaking ([6] of 10 or more) from a hit whose kind
			// [15] is 3 or 4..7. Those hits freeze it, and the shake code below runs instead.
			if (enemies[i][6] < 10 || (enemies[i][15] < 4
					|| enemies[i][15] > 7) && enemies[i][15] != 3) {
				//if enemy is on screen 
				if (enemies[i][0] >= -16 && enemies[i][0] <= 176 &&
				enemies[i][1] <= 192 && enemies[i][1] >= 0) {
					// Directions are chosen only at the start of a step cycle, when [9] is 0.
					if (enemies[i][9] == 0) {
						
						if (enemies[i][3] == 5) chooseChaseDirection(i);
						else if (enemies[i][3] == 0 || enemies[i][3] == 1)
							chooseApproachDirection(i);
						// Hint messages 2, 3 and 4 fire the first time such an enemy stands well
						// inside the field.
						if (enemies[i][3] == 1 && unlockFlags[1] != -1
								&& enemies[i][0] >= 0 && enemies[i][0] <= 160
								&& enemies[i][1] >= 16 && enemies[i][1] <= 176) {
							eventCodes[9] = 2;
						}
						if (enemies[i][3] == 5 && unlockFlags[2] != -1
								&& enemies[i][0] >= 0 && enemies[i][0] <= 160
								&& enemies[i][1] >= 16 && enemies[i][1] <= 176) {
							eventCodes[9] = 3;
						}
						if (enemies[i][3] == 1 && unlockFlags[3] != -1
								&& enemies[i][2] == 1
								&& enemies[i][0] >= 0 && enemies[i][0] <= 160
								&& enemies[i][1] >= 16 && enemies[i][1] <= 176) {
							eventCodes[9] = 4;
						}
						//if the enemy is lined up with the player
						if (enemies[i][3] == 1) {
							// Type 1 fires three shots when lined up with the player. Exact
							// 48-pixel diagonals and near-same rows or columns pick the direction.
							// For example, an enemy 48 px left and 48 px below fires direction 0,
							// up-right.
							if (enemies[i][0] == playerState[0] - 48
									&& enemies[i][1] == playerState[1] + 48) {
								fireEnemyShots(i,0,3);
							} 
							else if (enemies[i][0] <= playerState[0] - 48
									&& Math.abs(enemies[i][1] - playerState[1]) <= 10) {
								fireEnemyShots(i,1,3);
							} 
							else if (enemies[i][0] == playerState[0] - 48
									&& enemies[i][1] == playerState[1] - 48) {
								fireEnemyShots(i,2,3);
							} 
							else if (Math.abs(enemies[i][0] - playerState[0]) <= 10
									&& enemies[i][1] <= playerState[1] - 48) {
								fireEnemyShots(i,6,3);
							} 
							else if (enemies[i][0] == playerState[0] + 48
									&& enemies[i][1] == playerState[1] - 48) {
								fireEnemyShots(i,5,3);
							} 
							else if (enemies[i][0] >= playerState[0] + 48
									&& Math.abs(enemies[i][1] - playerState[1]) <= 10) {
								fireEnemyShots(i,4,3);
							} 
							else if (enemies[i][0] == playerState[0] + 48
									&& enemies[i][1] == playerState[1] + 48) {
								fireEnemyShots(i,3,3);
							} 
							else if (Math.abs(enemies[i][0] - playerState[0]) <= 10
									&& enemies[i][1] >= playerState[1] + 48) {
								fireEnemyShots(i,7,3);
							}
						}
						
					}
					// Types 0 and 1 walk every tick, and type 5 walks only while not attacking.
					if (enemies[i][3] == 0 || enemies[i][3] == 1
							|| enemies[i][3] == 5 && enemies[i][6] == 0) {
						// moveEnemy runs every tick when enemySpeeds[type][1] is 1. When it is
						// 2, it runs only on ticks where [9] is odd. For other values it does not
						// run here.
						if (!(enemies[i][9] % enemySpeeds[enemies[i][3]][1] != 0
								&& enemySpeeds[enemies[i][3]][1] == 2)
								&& enemySpeeds[enemies[i][3]][1] != 1) {
						} else {
							moveEnemy(enemySpeeds[enemies[i][3]][0],
									enemySpeeds[enemies[i][3]][1], i);
						}
						enemies[i][9]++;
						// The cycle length uses integer division before multiplying, e.g. 16 / 3 *
						// 2 = 10. enemySpeeds[type][0] must be nonzero, and [9] resets only on an
						// exact match.
						if (enemies[i][9] == 16
								/ enemySpeeds[enemies[i][3]][0]
								* enemySpeeds[enemies[i][3]][1]) {
							enemies[i][9] = 0;
						}
						// Type 5 within 5 px of the player on both axes switches to attack state
						// 1. drawEnemyType5 plays the bite and then returns it to 0.
						if (enemies[i][3] == 5
								&& Math.abs(enemies[i][1] - playerState[1]) <= 5
								&& Math.abs(enemies[i][0] - playerState[0]) <= 5) {
							enemies[i][6] = 1;
						}
					}
					else if (enemies[i][3] != 2 && enemies[i][3] != 3) {
						if (enemies[i][3] == 6) {
							// Boss type 6 acts only once its opening conversation 9 has started,
							// which sets unlockFlags[8] to -1.
							if (unlockFlags[8] == -1) {
								switch (enemies[i][6]) {
								case 0:
									boolean hasMinis;
									hasMinis = false;
									for (int j = 0; j < enemies.length; j++) {
										if (enemies[j][4] == 1
												&& enemies[j][3] == 0
												&& enemies[j][0] < 176
												&& enemies[j][0] > -16
												&& enemies[j][1] < 192
												&& enemies[j][1] > 0) {
											hasMinis = true;
											break;
										}
									}
									// At a cycle start, no visible followers with the field
									// unscrolled and the player at x 144 or less gives state 3
									// (summon). A follower visible and the player within 20 px on
									// x gives state 1 (shoot).
									if ((enemies[i][9] == 0)) {
										if (hasMinis == false
												&& scrollOffset[0] == 0
												&& playerState[0] <= 144) {
											enemies[i][6] = 3;
										}
										else if (Math.abs(enemies[i][0] - playerState[0]) <= 20
												&& hasMinis == true) {
											enemies[i][6] = 1;
										}
									}
									if (enemies[i][6] == 0) {
										if (enemies[i][9] == 0) {
											if (enemies[i][0] > 0
													&& (canEntityMove(enemies[i][0] + 8, enemies[i][1] - 8, i) || enemies[i][5] != 2)) {
												if (enemies[i][0] < 160
														&& (canEntityMove(
																enemies[i][0]
																		+ 8,
																enemies[i][1]
																		- 8, i) || enemies[i][5] != 1)) {
													// 1 + 3 * randomInt(2) is 1 or 4, so the boss walks
													// right or left.
													enemies[i][5] = 1 + 3 * randomInt(2);
												}
												else {
													enemies[i][5] = 4;
												}
											} else {
												enemies[i][5] = 1;
											}
										}
										
										moveEnemy(enemySpeeds[enemies[i][3]][0],
												enemySpeeds[enemies[i][3]][1], i);
									}
									break;
								// State 2 is a 15-tick rest before the boss can act again.
								case 2:
									enemies[i][11]++;
									if (enemies[i][11] == 15) {
										enemies[i][11] = 0;
										enemies[i][6] = 0;
									}
									break;
								default:
									break;
								}
							}
							// The first tick the boss is at x 0 or more queues conversation 9 and
							// switches to track 2.
							if ((enemies[i][0] >= 0)
									&& (unlockFlags[8] != -1)) {
								eventCodes[9] = 9;
								playTrack(2, -1);
							}
							
						}
						else if (enemies[i][3] == 7) {
							if (enemies[i][1] >= 10 && unlockFlags[12] != -1)
							{
								eventCodes[9] = 13;
								playTrack(2, -1);
							}
							switch(enemies[i][6]) {
								case 0:
									if (enemies[i][9] == 0) {
										if (Math.abs(enemies[i][0] - playerState[0]) <= 15
												|| Math.abs(enemies[i][1] - playerState[1]) <= 17 ) {
											// Within 15 px on x or 17 px on y, three ordinary
											// attacks are followed by one special attack, state 3.
											if (attackCycle >= 3) {
												enemies[i][6] = 3;
												attackCycle = 0;
											}
											else {
												enemies[i][6] = 1;
												attackCycle++;
											}
										}
									}
									if (enemies[i][6] == 0) {
										if ((enemies[i][9] == 0)) {
											updateWanderDirection(i);
										}
										moveEnemy(enemySpeeds[enemies[i][3]][0],
													enemySpeeds[enemies[i][3]][1], i);
									}
								break;
								
								case 2:
									enemies[i][11]++;
									if (enemies[i][11] == 15) {
										enemies[i][11] = 0;
										enemies[i][6] = 0;
									}
								break;
								
								default:
								break;
							}

						}
						else if (enemies[i][3] == 8) {
							// Boss type 8 queues conversation 17 once it has risen above y 176.
							if (unlockFlags[16] != -1 &&
								enemies[i][1] < 176) {
								eventCodes[9] = 17;
								playTrack(2, -1);
							}
							switch(enemies[i][6]) {
								case 0:
									boolean hasMinis = false;
									for (int j = 0; j < enemies.length; j++) {
										if (enemies[j][4] == 1
												&& enemies[j][3] == 4
												&& enemies[j][0] < 176
												&& enemies[j][0] > -16
												&& enemies[j][1] < 192
												&& enemies[j][1] > 0) {
											hasMinis = true;
											break;
										}
									}
									
									// Summons type 4 followers when none are visible, the field is
									// unscrolled on y and the player is below y 32. With followers
									// present it shoots when the player is near on either axis.
									if ((enemies[i][9] == 0)) {
										if (hasMinis == false
												&& scrollOffset[1] == 0
												&& playerState[1] > 32) {
											enemies[i][6] = 3;
										}
										else if ((Math.abs(enemies[i][0] - playerState[0]) <= 18
												|| Math.abs(enemies[i][1] - playerState[1]) <= 20)
												&& hasMinis == true) {
											enemies[i][6] = 1;
										}
									}
									if (enemies[i][6] == 0) {
										if ((enemies[i][9] == 0)) {
											updateWanderDirection(i);
										}
										moveEnemy(enemySpeeds[enemies[i][3]][0],
												enemySpeeds[enemies[i][3]][1], i);
									}
									
								break;
								
								case 2:
									enemies[i][11]++;
									if (enemies[i][11] == 15) {
										enemies[i][11] = 0;
										enemies[i][6] = 0;
									}
								break;
								
								default:
								break;
							}
						}
						else if (enemies[i][3] == 4) {
							updateChargingEnemy(enemies[i][3],i);
						}
					} 
					
					else {
						// Flyers close in on the dragon's x by their step and sink one pixel per
						// tick.
						if (enemies[i][0] < dragonState[0]) {
							enemies[i][0] += enemySpeeds[enemies[i][3]][0];
						} 
						else if (enemies[i][0] > dragonState[0]) {
							enemies[i][0] -= enemySpeeds[enemies[i][3]][0];
						}
						// move down
						enemies[i][1]++;
						// Fires only while y is between 20 and dragonState[1] - 40, and only with
						// no cooldown running. Type 3 always fires. Type 2 fires on randomInt(100)
						// <= 30 and only when it is within 10 px of dragonState[0] + 18.
						if (enemies[i][1] > 20 && enemies[i][10] == 0
								&& enemies[i][1] < dragonState[1] - 40) {
							if (enemies[i][3] == 3
								|| randomInt(100)
									<= 30	&& enemies[i][3] == 2
								&& Math.abs(enemies[i][0] + spriteSizes[enemies[i][3]][0]
										/ 2 - (dragonState[0] + 18)) <= 10 
									) {
								fireEnemyShots(i,6,-1);
								enemies[i][10] = 1;
							}
						}
						// if the player is beneath the enemy
						if (Math
								.abs(dragonState[0] + 18
										- (enemies[i][0] + spriteSizes[enemies[i][3]][0]
												/ 2)) <= spriteSizes[enemies[i][3]][0]
								/ 2
								&& (dragonState[1] - 40 >= enemies[i][1])
								&& enemies[i][1] >= 21
								&& enemies[i][14] > 0) {
							// A flyer directly above the dragon (centre within half its width of x
							// + 18), alive, and below y 21 prepares a dragon bolt and sets
							// dragonState[9] to 2.
							if (bullets == null) {
								bullets = new int[1][6];
							}
							dragonState[9] = 2;
						}
						
						// enemy firing cooldown
						if (enemies[i][10] >= 1) {
							// After firing, [10] counts 1..9 and returns to 0, so a flyer fires at
							// most once every ten ticks.
							enemies[i][10]++;
						}
						if (enemies[i][10] == 10) {
							enemies[i][10] = 0;
						}
					}
				}
			} 
			else {
				// shake the enemy sideways until its timer runs out
				enemies[i][6]++;
				// The shake alternates -1 and +1 on x: [6] = 11 gives 1 - 2*1 = -1 and 12 gives
				// +1. After 8 ticks, or 26 for hit kinds 3 and 6, it stops.
				enemies[i][0] += 1 - 2 * ((enemies[i][6] - 10) % 2);
				int shakeLength;
				if (enemies[i][15] != 6 && enemies[i][15] != 3) {
					shakeLength = 8;
				}
				else {
					shakeLength = 26;
				}
				if (enemies[i][6] == 10 + shakeLength) {
					enemies[i][6] = 0;
					if (enemies[i][15] == 6 || enemies[i][15] == 3) {
						enemies[i][15] = -1;
					}
				}
			}
			}
		}
			}
	
	public void updateWanderDirection(int i) {
		// Used by bosses and type 4. It keeps the enemy within 48 px of its spawn point and turns
		// it back at the field edges.
		int attempts = 0;
		if (canEntityMove(enemies[i][0] + 8,
				enemies[i][1] - 8, i) == false
				|| (enemies[i][0] - enemies[i][7] >= 48 && enemies[i][5] == 1)
				|| (enemies[i][0] - enemies[i][7] <= -48 && enemies[i][5] == 4)
				|| (enemies[i][1] - enemies[i][8] >= 48 && enemies[i][5] == 6)
				|| (enemies[i][1] - enemies[i][8] <= -48 && enemies[i][5] == 7)) {
			int dir;
			do {
				attempts++;
				if (attempts > 500) {
					enemies[i][5] = -1;
					enemies[i][9] = 16 / actorFlags[i][0]
							* actorFlags[i][2] - 1;
					return;
				} else {
					// Only 1, 4, 6 and 7 are used. Draws 1, 4 and 7 come up 1 time in 8 each, and
					// the other five draws all become 6, so down is picked 5 times in 8.
					dir = randomInt(8);
					switch (dir) {
					case 1:
					case 4:
					case 6:
					case 7:
						enemies[i][5] = dir;
						break;
					default:
						enemies[i][5] = 6;
						break;
					}
				}
			} while (canEntityMove(enemies[i][0] + 8,
					enemies[i][1] - 8, i) == false
					|| (enemies[i][0] - enemies[i][7] >= 48 && enemies[i][5] == 1)
					|| (enemies[i][0] - enemies[i][7] <= -48 && enemies[i][5] == 4)
					|| (enemies[i][1] - enemies[i][8] >= 48 && enemies[i][5] == 6)
					|| (enemies[i][1] - enemies[i][8] <= -48 && enemies[i][5] == 7));
		} else {
			switch (enemies[i][5]) {
			case 1:
				if (enemies[i][0] + 16 >= 176)
					enemies[i][5] = 4;
				break;
			case 4:
				if (enemies[i][0] <= 0)
					enemies[i][5] = 1;
				break;
			case 6:
				if (enemies[i][1] >= 176)
					enemies[i][5] = 7;
				break;
			case 7:
				if (enemies[i][1] - 16 <= 0)
					enemies[i][5] = 6;
				break;
			}
		}
	}
	
	
	public void updateChargingEnemy(int type, int characterIndex) {
		// Saves the direction before this tick. A change at the end starts the 4-tick turn pause,
		// state 2.
		enemies[characterIndex][11] = enemies[characterIndex][5];
		switch (enemies[characterIndex][6]) {
		case 0:
			// State 0: wander, and start a charge when exactly in line with the player.
			if (enemies[characterIndex][9] == 0) {
				updateWanderDirection(characterIndex);
			}
			if (enemies[characterIndex][0] == playerState[0]
					&& enemies[characterIndex][1] >= 16
					&& enemies[characterIndex][1] <= 176) {
				// Snaps y down to the grid before charging. Example: 37 becomes 32.
				enemies[characterIndex][1] = enemies[characterIndex][1]
						/ 16 * 16;
				if (enemies[characterIndex][1] > playerState[1]) {
					enemies[characterIndex][5] = 7;
				} else {
					enemies[characterIndex][5] = 6;
				}
				if (this.canEntityMove(enemies[characterIndex][0]
						+ 8,
						enemies[characterIndex][1] - 8, characterIndex) == true) {
					// A clear path starts the 16-tick wind-up (state 3) and records the player's y
					// as the charge target.
					enemies[characterIndex][6] = 3;
					playerState[11] = playerState[1];
				} else {
					chooseWalkDirection(characterIndex);
				}
				
			} else if (enemies[characterIndex][1] == playerState[1]
					&& enemies[characterIndex][0] >= 0
					&& enemies[characterIndex][0] <= 160) {
				enemies[characterIndex][0] = enemies[characterIndex][0]
						/ 16 * 16;
				if (enemies[characterIndex][0] > playerState[0]) {
					enemies[characterIndex][5] = 4;
				} else {
					enemies[characterIndex][5] = 1;
				}
				
				if (this.canEntityMove(enemies[characterIndex][0]
						+ 8,
						enemies[characterIndex][1] - 8, characterIndex) == true) {
					enemies[characterIndex][6] = 3;
					playerState[10] = playerState[0];
				} else {
					chooseWalkDirection(characterIndex);
				}
				
			}
			// Walking uses the slot's own step and tick counts from actorFlags.
			if (enemies[characterIndex][6] == 0) {
				moveEnemy(actorFlags[characterIndex][0],
						actorFlags[characterIndex][2], characterIndex);
			}
			break;
		case 1:
			// State 1: the charge. Each new cell checks the path ahead. A blocked path either ends
			// the charge or, when a special tile was struck, starts the impact state 4.
			if (enemies[characterIndex][9] == 0) {
				if (this.canEntityMove(enemies[characterIndex][0]
						+ 8,
						enemies[characterIndex][1] - 8, characterIndex) == false) {
					if (actorFlags[characterIndex][3] == 1) {
						enemies[characterIndex][6] = 4;
					} else {
						enemies[characterIndex][6] = 0;
						actorFlags[characterIndex][0] = 1;
						chooseWalkDirection(characterIndex);
					}
				} else {

					// The charge ends 80 px past the recorded target or at the field edge, turning
					// the enemy around and dropping its step back to 1.
					if (enemies[characterIndex][5] == 1
							&& (enemies[characterIndex][0]
							- playerState[10] == 80
							|| enemies[characterIndex][0]
									+ 16 >= 176)) {
						enemies[characterIndex][5] = enemies[characterIndex][5] + 3;
						enemies[characterIndex][6] = 0;
						actorFlags[characterIndex][0] = 1;
					}
					else if (enemies[characterIndex][5] == 4
							&& (enemies[characterIndex][0]
							- playerState[10] == -80
							|| enemies[characterIndex][0] <= 0)) {
						enemies[characterIndex][5] = enemies[characterIndex][5] - 3;
						enemies[characterIndex][6] = 0;
						actorFlags[characterIndex][0] = 1;
					}
					else if (enemies[characterIndex][5] == 6
							&& (enemies[characterIndex][1]
							- playerState[11] == 80
							|| enemies[characterIndex][1] >= 176)) {
						enemies[characterIndex][5] = enemies[characterIndex][5] + 1;
						enemies[characterIndex][6] = 0;
						actorFlags[characterIndex][0] = 1;
					}
					else if (enemies[characterIndex][5] == 7
							&& (enemies[characterIndex][1]
							- playerState[11] == -80
							|| enemies[characterIndex][1]
									- 16 <= 0)) {
						enemies[characterIndex][5] = enemies[characterIndex][5] - 1;
						enemies[characterIndex][6] = 0;
						actorFlags[characterIndex][0] = 1;
					}
				}
			}
			if (enemies[characterIndex][6]==1 ) {
				moveEnemy(actorFlags[characterIndex][0], actorFlags[characterIndex][2], characterIndex);
			}
			
			break;
		case 2:
			// State 2 holds the enemy for 4 ticks after a turn.
			actorFlags[characterIndex][1]++;
			if (actorFlags[characterIndex][1] == 4) {
				actorFlags[characterIndex][1] = 0;
				enemies[characterIndex][6] = 0;
			}
			break;
		case 3:
			// State 3, the wind-up: the enemy jitters sideways to its charge direction for 16
			// ticks, then charges at step 4.
			actorFlags[characterIndex][1]++;
			if (actorFlags[characterIndex][1] == 16) {
				actorFlags[characterIndex][1] = 0;
				enemies[characterIndex][6] = 1;
				actorFlags[characterIndex][0] = 4;
				enemies[characterIndex][9] = 0;
			}
			if ((enemies[characterIndex][5] != 1 && enemies[characterIndex][5] != 4)) {
				
				if (enemies[characterIndex][5] == 6 || enemies[characterIndex][5] == 7) {
					if (actorFlags[characterIndex][1] % 2 == 1) {
						enemies[characterIndex][0]++;
					} else {
						enemies[characterIndex][0]--;
					}
				}
			}
			else {
				if ((actorFlags[characterIndex][1] % 2 == 1)) {
					enemies[characterIndex][1]++;
				} else {
					enemies[characterIndex][1]--;
				}
				
			}
			break;
		case 4:
			// State 4, the impact. For 8 ticks the view jitters by ±1 px and every live enemy
			// moves with it, while the charger bounces back.
			actorFlags[characterIndex][1]++;
			if (actorFlags[characterIndex][1] <= 8) {
				if (eventCodes[2] == 0 || eventCodes[2] == 3) {
					if ((actorFlags[characterIndex][1] % 2 == 1)) {
						scrollOffset[0]++;
						offsetX++;
						moveAllEnemies(1, 0, 7);
					} 
					else {
						scrollOffset[0]--;
						offsetX--;
						moveAllEnemies(-1, 0, 7);
					}
				} 
				else if (eventCodes[2] == 1 || eventCodes[2] == 2) {
					if (actorFlags[characterIndex][1] % 2 == 1) {
						scrollOffset[1]++;
						offsetY++; 	
						moveAllEnemies(1, 1, 8);
					} 
					else {
						scrollOffset[1]--;
						offsetY--;
						moveAllEnemies(-1, 1, 8);
					}
				}
				
				
			}
			// The recoil moves against the charge: -6, -6, -1, -1, 0, -1, -1 over counts 1..7 for
			// a rightward charge, 16 px in all, one tile.
			switch (enemies[characterIndex][5]) {
			case 1:
				if (actorFlags[characterIndex][1] <= 2) {
					enemies[characterIndex][0] -= 6;
				} 
				else if (actorFlags[characterIndex][1] == 3
						|| actorFlags[characterIndex][1] == 4) {
					enemies[characterIndex][0]--;
				} 
				else if (actorFlags[characterIndex][1] == 6
						|| actorFlags[characterIndex][1] == 7) {
					enemies[characterIndex][0] -= 1;
				}
				break;
			case 4:
				if (actorFlags[characterIndex][1] <= 2) {
					enemies[characterIndex][0] += 6;
				} 
				else if (actorFlags[characterIndex][1] == 3
						|| actorFlags[characterIndex][1] == 4) {
					enemies[characterIndex][0]++;
				} 
				else if (actorFlags[characterIndex][1] == 6
						|| actorFlags[characterIndex][1] == 7) {
					enemies[characterIndex][0] += 1;
				}

				break;
			case 6:
				if (actorFlags[characterIndex][1] <= 2) {
					enemies[characterIndex][1] -= 6;
				} 
				else if (actorFlags[characterIndex][1] == 3
						|| actorFlags[characterIndex][1] == 4) {
					enemies[characterIndex][1]--;
				} 
				else if (actorFlags[characterIndex][1] == 6
						|| actorFlags[characterIndex][1] == 7) {
					enemies[characterIndex][1] -= 1;
				}
				break;
			case 7:
				if (actorFlags[characterIndex][1] <= 2) {
					enemies[characterIndex][1] += 6;
				} 
				else if (actorFlags[characterIndex][1] == 3
						|| actorFlags[characterIndex][1] == 4) {
					enemies[characterIndex][1]++;
				} 
				else if (actorFlags[characterIndex][1] == 6
						|| actorFlags[characterIndex][1] == 7) {
					enemies[characterIndex][1] += 1;
				}
				break;
			}
			// After the recoil, the stun state 5 shows circling debris.
			if (actorFlags[characterIndex][1] == 8) {
				enemies[characterIndex][6] = 5;
				actorFlags[characterIndex][4] = 1;
				actorFlags[characterIndex][1] = 0;
			}
			break;
		case 5:
			// The debris points rotate through six arrangements, one per tick, for 30 ticks. Then
			// the charger walks again.
			if (actorFlags[characterIndex][1] % 6 == 0) {
				placeStunDebris(characterIndex, 1, 11, 6, -10, -10, -18);
			}
			else if (actorFlags[characterIndex][1] % 6 == 1) {
				placeStunDebris(characterIndex, 6, 11, 1, -8, -16, -16);
			}
			else if (actorFlags[characterIndex][1] % 6 == 2) {
				placeStunDebris(characterIndex, 11, 6, 1, -10, -18, -10);
			}
			else if (actorFlags[characterIndex][1] % 6 == 3) {
				placeStunDebris(characterIndex, 11, 1, 6, -16, -16, -8);
			}
			else if (actorFlags[characterIndex][1] % 6 == 4) {
				placeStunDebris(characterIndex, 6, 1, 11, -18, -10, -10);
			}
			else if (actorFlags[characterIndex][1] % 6 == 5) {
				placeStunDebris(characterIndex, 1, 6, 11, -16, -8, -16);
			}
			actorFlags[characterIndex][1]++;
				if (actorFlags[characterIndex][1] == 30) {
					actorFlags[characterIndex][1] = 0;
					actorFlags[characterIndex][4] = 0;
					enemies[characterIndex][6] = 0;
					actorFlags[characterIndex][0] = 1;
	
				}
		}
		// Any direction change in this tick sets state 2, the short turn pause.
		if (enemies[characterIndex][11] != enemies[characterIndex][5]) {
			enemies[characterIndex][6] = 2;
		}
	}

	public void placeStunDebris(int characterIndex,
			int part0X, int part1X, int part2X, int part0Y,
			int part1Y, int part2Y) {
		// Places the three debris points relative to the enemy's x and bottom y.
		actorParts[characterIndex][0][0] = enemies[characterIndex][0] + part0X;
		actorParts[characterIndex][1][0] = enemies[characterIndex][0] + part1X;
		actorParts[characterIndex][2][0] = enemies[characterIndex][0] + part2X;
		actorParts[characterIndex][0][1] = enemies[characterIndex][1] + part0Y;
		actorParts[characterIndex][1][1] = enemies[characterIndex][1] + part1Y;
		actorParts[characterIndex][2][1] = enemies[characterIndex][1] + part2Y;
	}

	public void moveAllEnemies(int moveAmount,
			int axis1, int axis2) {
		// Moves live enemies along one axis and keeps their spawn point with them, so wander
		// limits stay the same.
		for (int j = 0; j < this.enemies.length; j++) {
			// if the enemy is live
			if (enemies[j][4] == 1) {
				// move the enemy too
				enemies[j][axis1] += moveAmount;
				enemies[j][axis2] += moveAmount;
			}
		}
	}
	

    public void moveEnemy(int step, int frames, int enemy) {
      // Direction codes match the shots: 0 up-right, 1 right, 2 down-right, 3 up-left, 4 left, 5
      // down-left, 6 down, 7 up. Other values, such as -1, leave the enemy in place.
      switch (enemies[enemy][5]) {
        case 0:
          enemies[enemy][0] += step;
          enemies[enemy][1] -= step;
          break;

        case 1:
        	enemies[enemy][0] += step;
            break;

        case 2:
        	enemies[enemy][0] += step;
          enemies[enemy][1] += step;
          break;

        case 3:
        	enemies[enemy][0] -= step;
          enemies[enemy][1] -= step;
          break;

        case 4:
        	enemies[enemy][0] -= step;
            break;

        case 5:
        	enemies[enemy][0] -= step;
          enemies[enemy][1] += step;
          break;

        case 6:
        	enemies[enemy][1] += step;
            break;

        case 7:
        	enemies[enemy][1] -= step;
            break;
      }

      // Types 4, 6, 7 and 8 keep their step counter here. The cycle is (16 / step) * frames ticks,
      // so 16 at step 1 and 4 at step 4.
      if (enemies[enemy][3] == 4 || enemies[enemy][3] == 6 || enemies[enemy][3] == 7 || enemies[enemy][3] == 8) {
        enemies[enemy][9]++;
        if (enemies[enemy][9] == (16 / step) * frames) {
        	enemies[enemy][9] = 0;
        }
      }
    }

    public void chooseDirection(int enemy) {
      int tries = 0;

      do {
        tries++;
        if (tries == 500) {
        	enemies[enemy][5] = -1;
          // After 500 draws it gives up. Direction -1 matches no case in moveEnemy, so the enemy
          // stays put, and the counter is left one short of its wrap value so the next increment
          // restarts the cycle.
          enemies[enemy][9] = (16 / enemySpeeds[enemies[enemy][3]][0]) * enemySpeeds[enemies[enemy][3]][1] - 1;
          return;
        }

        // Any of the eight directions is drawn until canEntityMove accepts one.
        enemies[enemy][5] = randomInt(8);
      } while (!canEntityMove(enemies[enemy][0] + 8, enemies[enemy][1] - 8, enemy));
    }

    public void chooseWalkDirection(int enemy) {
      int tries = 0;

      do {
        tries++;
        if (tries > 500) {
        	enemies[enemy][5] = -1;
          // Same fallback, but the limit is 501 draws and the wrap value comes from this enemy's
          // actorFlags row instead of enemySpeeds.
          enemies[enemy][9] = (16 / actorFlags[enemy][0]) * actorFlags[enemy][2] - 1;
          return;
        }

        // Draws 0, 2, 3 and 5 become 6, so this walk only goes right, left, up or down, with down
        // favoured.
        int dir = randomInt(8);
        switch (dir) {
          case 1:
          case 4:
          case 6:
          case 7:
        	enemies[enemy][5] = dir;
            break;

          default:
        	enemies[enemy][5] = 6;
            break;
        }
      } while (!canEntityMove(enemies[enemy][0] + 8, enemies[enemy][1] - 8, enemy));
    }

    public void spawnEnemyShot(int part, int facing, int kind, int owner) {
      // Takes the first free shot slot. If all 27 are busy the shot is dropped.
      for (int slot = 0; slot < enemyShots.length; slot++) {
        if (enemyShots[slot][3] == 0) {
          enemyShots[slot][5] = owner;

          // Kinds 1..3 store kind * 10 + owner variant, so kind 1 from a variant-2 owner is 12, a
          // red orb.
          if (kind >= 1 && kind <= 3) {
            enemyShots[slot][4] = kind * 10 + enemies[owner][2];
          } else {
            enemyShots[slot][4] = kind;
          }

          enemyShots[slot][3] = 1;
          enemyShots[slot][2] = facing;

          // Start points depend on kind and direction. part spaces the shots of one volley along
          // the path.
          switch (kind) {
            case 1:
            case 6:
              switch (enemyShots[slot][2]) {
                case 0:
                  enemyShots[slot][0] = enemies[owner][0] + spriteSizes[enemies[owner][3]][0] + 6 * part;
                  enemyShots[slot][1] = enemies[owner][1] - spriteSizes[enemies[owner][3]][1] / 2 - 6 * part;
                  break;

                case 1:
                  enemyShots[slot][0] = enemies[owner][0] + spriteSizes[enemies[owner][3]][0] + 10 * part;
                  enemyShots[slot][1] = enemies[owner][1] - spriteSizes[enemies[owner][3]][1] / 2;
                  break;

                case 2:
                  enemyShots[slot][0] = enemies[owner][0] + spriteSizes[enemies[owner][3]][0] + 6 * part - 8;
                  enemyShots[slot][1] = enemies[owner][1] - spriteSizes[enemies[owner][3]][1] / 2 + 6 * part + 8;
                  break;

                case 3:
                  enemyShots[slot][0] = enemies[owner][0] - 6 * part;
                  enemyShots[slot][1] = enemies[owner][1] - spriteSizes[enemies[owner][3]][1] / 2 - 6 * part;
                  break;

                case 4:
                  enemyShots[slot][0] = enemies[owner][0] - 10 * part;
                  enemyShots[slot][1] = enemies[owner][1] - spriteSizes[enemies[owner][3]][1] / 2;
                  break;

                case 5:
                  enemyShots[slot][0] = enemies[owner][0] - 6 * part + 6;
                  enemyShots[slot][1] = enemies[owner][1] - spriteSizes[enemies[owner][3]][1] / 2 + 6 * part;
                  break;

                case 6:
                  if (enemies[owner][3] == 6) {
                    enemyShots[slot][0] = enemies[owner][0] + spriteSizes[enemies[owner][3]][0] / 2 - 2;
                    enemyShots[slot][1] = enemies[owner][1] + 11 + 10 * part;
                  } else {
                    enemyShots[slot][0] = enemies[owner][0] + spriteSizes[enemies[owner][3]][0] / 2 - 3;
                    enemyShots[slot][1] = enemies[owner][1] - spriteSizes[enemies[owner][3]][1] / 2 + 10 * part;
                  }
                  break;

                case 7:
                  enemyShots[slot][0] = enemies[owner][0] + spriteSizes[enemies[owner][3]][0] / 2 - 3;
                  enemyShots[slot][1] = enemies[owner][1] - spriteSizes[enemies[owner][3]][1] / 2 - 10 * part;
                  break;
              }
              break;

            // Kind 2 stacks shots 10 px apart below the flyer's centre.
            case 2:
              enemyShots[slot][1] = enemies[owner][1] + 4 + 10 * part;
              enemyShots[slot][0] = enemies[owner][0] + spriteSizes[enemies[owner][3]][0] / 2 - 6;
              break;

            // Kind 3 makes three columns of three: parts 0..2 in the centre, 3..5 drifting left,
            // 6..8 drifting right.
            case 3:
              if (part < 3) {
                enemyShots[slot][1] = enemies[owner][1] + 3 + 10 * part;
                enemyShots[slot][0] = enemies[owner][0] + spriteSizes[enemies[owner][3]][0] / 2 - 6;
              } else if (part >= 3 && part < 6) {
                enemyShots[slot][1] = enemies[owner][1] + 3 + 10 * (part - 3);
                enemyShots[slot][0] = enemies[owner][0] + spriteSizes[enemies[owner][3]][0] / 2 - 6 - 10 - 3 * (part - 3);
              } else if (part >= 6 && part < 9) {
                enemyShots[slot][1] = enemies[owner][1] + 3 + 10 * (part - 6);
                enemyShots[slot][0] = enemies[owner][0] + spriteSizes[enemies[owner][3]][0] / 2 - 6 + 10 + 3 * (part - 6);
              }
              break;

            // Kind 8 starts 8 px apart in the fired direction, just outside the boss.
            case 8:
              switch (enemyShots[slot][2]) {
                case 1:
                  enemyShots[slot][0] = enemies[owner][0] + 15 + 8 * part;
                  enemyShots[slot][1] = enemies[owner][1] + 1;
                  break;

                case 4:
                  enemyShots[slot][0] = enemies[owner][0] - 17 - 8 * part;
                  enemyShots[slot][1] = enemies[owner][1] + 1;
                  break;

                case 6:
                  enemyShots[slot][0] = enemies[owner][0] + 2;
                  enemyShots[slot][1] = enemies[owner][1] + 17 + 8 * part;
                  break;

                case 7:
                  enemyShots[slot][0] = enemies[owner][0] - 1;
                  enemyShots[slot][1] = enemies[owner][1] - 20 - 8 * part;
                  break;
              }
              break;

            // Kind 70 puts one shot on each side of the boss.
            case 70:
              switch (part) {
                case 0:
                  enemyShots[slot][0] = enemies[owner][0] - 1;
                  enemyShots[slot][1] = enemies[owner][1] + 22;
                  break;
                case 1:
                  enemyShots[slot][0] = enemies[owner][0] - 1;
                  enemyShots[slot][1] = enemies[owner][1] - 25;
                  break;
                case 2:
                  enemyShots[slot][0] = enemies[owner][0] - 22;
                  enemyShots[slot][1] = enemies[owner][1] + 1;
                  break;
                case 3:
                  enemyShots[slot][0] = enemies[owner][0] + 20;
                  enemyShots[slot][1] = enemies[owner][1] + 1;
                  break;
              }
              break;

            // Beams are laid 25 px apart across the firing direction, from 50 px before the boss.
            case 71:
              switch (enemyShots[slot][2]) {
                case 1:
                  enemyShots[slot][0] = enemies[owner][0] + 20;
                  enemyShots[slot][1] = enemies[owner][1]- 1 - 50 + 25 * part;
                  break;

                case 4:
                  enemyShots[slot][0] = enemies[owner][0] - 23;
                  enemyShots[slot][1] = enemies[owner][1] - 1 - 50 + 25 * part;
                  break;

                case 6:
                  enemyShots[slot][0] = enemies[owner][0] - 1 - 50 + 25 * part;
                  enemyShots[slot][1] = enemies[owner][1] + 23;
                  break;

                case 7:
                  enemyShots[slot][0] = enemies[owner][0] - 1 - 50 + 25 * part;
                  enemyShots[slot][1] = enemies[owner][1];
                  break;
              }
              break;
          }
          break;
        }
      }
    }

    public void fireEnemyShots(int enemy, int facing, int count) {
      // Picks the volley by enemy type. count is used by types 1, 6, 7 and 8.
      switch (enemies[enemy][3]) {
        case 1:
        case 6:
          for (int part = 0; part < count; part++) {
            spawnEnemyShot(part, facing, enemies[enemy][3], enemy);
          }
          break;

        case 2:
          for (int part = 0; part < 3; part++) {
            spawnEnemyShot(part, facing, enemies[enemy][3], enemy);
          }
          break;

        // Type 3 always fires the nine-shot fan: down, down-left and down-right.
        case 3:
          for (int part = 0; part < 3; part++) {
            spawnEnemyShot(part, 6, enemies[enemy][3], enemy);
          }
          for (int part = 3; part < 6; part++) {
            spawnEnemyShot(part, 5, enemies[enemy][3], enemy);
          }
          for (int part = 6; part < 9; part++) {
            spawnEnemyShot(part, 2, enemies[enemy][3], enemy);
          }
          break;

        // Type 7 fires one kind 70 shot each way in state 1, and beams toward the player in state
        // 3.
        case 7:
          if (enemies[enemy][6] == 1) {
            spawnEnemyShot(0, 6, 70, enemy);
            spawnEnemyShot(1, 7, 70, enemy);
            spawnEnemyShot(2, 4, 70, enemy);
            spawnEnemyShot(3, 1, 70, enemy);
          } else if (enemies[enemy][6] == 3) {
            for (int part = 0; part < count; part++) {
              if (playerState[0] > enemies[enemy][0]) {
                spawnEnemyShot(part, 1, 71, enemy);
              } else if (playerState[0] < enemies[enemy][0]) {
                spawnEnemyShot(part, 4, 71, enemy);
              } else if (playerState[1] > enemies[enemy][1]) {
                spawnEnemyShot(part, 6, 71, enemy);
              } else if (playerState[1] < enemies[enemy][1]) {
                spawnEnemyShot(part, 7, 71, enemy);
              }
            }
          }
          break;

        // Type 8 can fire on both axes per part, so one volley may hold up to twice count shots.
        case 8:
          for (int part = 0; part < count; part++) {
            if (playerState[0] > enemies[enemy][0]) {
              spawnEnemyShot(part, 1, 8, enemy);
            } else if (playerState[0] < enemies[enemy][0]) {
              spawnEnemyShot(part, 4, 8, enemy);
            }

            if (playerState[1] > enemies[enemy][1]) {
              spawnEnemyShot(part, 6, 8, enemy);
            } else if (playerState[1] < enemies[enemy][1]) {
              spawnEnemyShot(part, 7, 8, enemy);
            }
          }
          break;
      }
    }

    public boolean isPassable(int x, int y, boolean isPlayer, int enemy) {
      boolean result = false;

      // Enemies may not go outside the field. The player is checked against the exit points below
      // first.
      if (x <= 0 || x >= 176 || y >= 176 || y <= 0) {
        if (!isPlayer) {
          return result;
        }
      }

      if (isPlayer) {
        // Layer 10 lets the player walk off the right edge, and updateMovement then starts the
        // next stage intro.
        if (x >= 176 && eventCodes[3] == 10) {
          return true;
        }

        // Walking off the top is allowed on layers 20, 30 and 32, and on 40 once its type 7 boss
        // is gone.
        if (y <= 0) {
          if (eventCodes[4] == 20 || eventCodes[4] == 30 || eventCodes[4] == 40 && !hasActiveEnemy(7) || eventCodes[4] == 32) {
            return true;
          }
        }

        if (x <= 0 || x >= 176 || y >= 176 || y <= 0) {
          return result;
        }
      }

      try {
        // Converts the field point into local coordinates of both layers by scroll direction.
        // Example for direction 0 with scrollOffset[1] = -32: y 170 gives local 202, past 176, so
        // altTiles is read at 170 - 144 = 26, row 1.
        switch (eventCodes[2]) {
          case 0:
            result = checkTileCollision(x, y - scrollOffset[1], x, y - (176 + scrollOffset[1]), 176, enemy, isPlayer, y - scrollOffset[1]);
            break;

          case 1:
            result = checkTileCollision(x - scrollOffset[0], y, x - (scrollOffset[0] + 176), y, 176, enemy, isPlayer, x - scrollOffset[0]);
            break;

          case 2:
            result = checkTileCollision(176 - scrollOffset[0] + x, y, x - scrollOffset[0], y, 0, enemy, isPlayer, x - scrollOffset[0]);
            break;

          case 3:
            result = checkTileCollision(x, 176 - (scrollOffset[1] - y), x, y - scrollOffset[1], 0, enemy, isPlayer, y - scrollOffset[1]);
            break;
        }
      } catch (Exception ignored) {
      }

      return result;
    }

    public boolean checkTileCollision(int x, int y, int altX, int altY, int limit, int enemy, boolean isPlayer, int localPos) {
      boolean blocked = false;

      // localPos at or below limit reads tiles, otherwise altTiles. For directions 2 and 3 the
      // limit is 0.
      if (localPos <= limit) {
        // A coordinate of exactly 176 is pulled back to 175 so the row or column stays within
        // 0..10.
        if (y == 176) {
          y--;
        } else if (x == 176) {
          x--;
        }

        // Codes 21..30, 45 and 46 block movement.
        if ((tiles[y / 16][x / 16] >= 21 && tiles[y / 16][x / 16] <= 30) || tiles[y / 16][x / 16] == 46 || tiles[y / 16][x / 16] == 45) {
          blocked = true;
        } else if (tiles[y / 16][x / 16] == 48 && isPlayer) {
          eventCodes[7] = 1;
          if (unlockFlags[0] != -1) {
            eventCodes[9] = 1;
          }
          eventCodes[8] = (byte) ((y / 16) * 10 + x / 16);
        } else if ((tiles[y / 16][x / 16] == 31 || tiles[y / 16][x / 16] == 32 || tiles[y / 16][x / 16] == 48 || tiles[y / 16][x / 16] == 53) && !isPlayer && enemies[enemy][6] == 1) {
        	actorFlags[enemy][3] = 1;
        }

        // Facing up into tiles 9, 10 or 19 on layer 19, with no dragon around, queues hint 7 once.
        if (eventCodes[3] == 19 && playerState[2] == 3 && (tiles[y / 16][x / 16] == 19 || tiles[y / 16][x / 16] == 9 || tiles[y / 16][x / 16] == 10) && unlockFlags[6] != -1 && dragonState[6] == 0) {
          eventCodes[9] = 7;
        }
      } else {
        if ((altTiles[altY / 16][altX / 16] >= 21 && altTiles[altY / 16][altX / 16] <= 30) || altTiles[altY / 16][altX / 16] == 46 || altTiles[altY / 16][altX / 16] == 45) {
          blocked = true;
        } else if (altTiles[altY / 16][altX / 16] == 48 && isPlayer) {
          eventCodes[7] = 2;
          if (unlockFlags[0] != -1) {
            eventCodes[9] = 1;
          }
          eventCodes[8] = (byte) ((altY / 16) * 10 + altX / 16);
        } else if ((altTiles[altY / 16][altX / 16] == 31 || altTiles[altY / 16][altX / 16] == 32 || altTiles[altY / 16][altX / 16] == 48 || altTiles[altY / 16][altX / 16] == 53) && !isPlayer && enemies[enemy][6] == 1) {
        	actorFlags[enemy][3] = 1;
        }

        if (eventCodes[4] == 19 && playerState[2] == 3 && (altTiles[altY / 16][altX / 16] == 19 || altTiles[altY / 16][altX / 16] == 9 || altTiles[altY / 16][altX / 16] == 10) && unlockFlags[6] != -1 && dragonState[6] == 0) {
          eventCodes[9] = 7;
        }
      }

      return blocked;
    }

    public boolean canEntityMove(int x, int y, int enemy) {
      boolean result = false;

      // Moving in this direction would leave the play area
      if ((x - 8 + 16 >= 176 || y + 8 - 16 <= 0) && enemies[enemy][5] == 0) {
        return result;
      }

      if (x - 8 + 16 >= 176 && enemies[enemy][5] == 1) {
        return result;
      }

      if ((x - 8 + 16 >= 176 || y + 8 >= 176) && enemies[enemy][5] == 2) {
        return result;
      }

      if ((x - 8 <= 0 || y + 8 - 16 <= 0) && enemies[enemy][5] == 3) {
        return result;
      }

      if (x - 8 <= 0 && enemies[enemy][5] == 4) {
        return result;
      }

      if ((x - 8 <= 0 || y + 8 >= 176) && enemies[enemy][5] == 5) {
        return result;
      }

      if (y + 8 >= 176 && enemies[enemy][5] == 6) {
        return result;
      }

      if (y + 8 - 16 <= 0 && enemies[enemy][5] == 7) {
        return result;
      }

      // x and y are the centre of the enemy's cell. Straight moves probe the next cell, and
      // diagonals must find all three cells around the corner passable.
      switch (enemies[enemy][5]) {
        case 0:
          if (isPassable(x, y - 16, false, enemy) && isPassable(x + 16, y - 16, false, enemy) && isPassable(x + 16, y, false, enemy)) {
            result = true;
          }
          break;

        case 1:
          result = isPassable(x + 16, y, false, enemy);
          break;

        case 2:
          if (isPassable(x, y + 16, false, enemy) && isPassable(x + 16, y + 16, false, enemy) && isPassable(x + 16, y, false, enemy)) {
            result = true;
          }
          break;

        case 3:
          if (isPassable(x, y - 16, false, enemy) && isPassable(x - 16, y - 16, false, enemy) && isPassable(x - 16, y, false, enemy)) {
            result = true;
          }
          break;

        case 4:
          result = isPassable(x - 16, y, false, enemy);
          break;

        case 5:
          if (isPassable(x, y + 16, false, enemy) && isPassable(x - 16, y + 16, false, enemy) && isPassable(x - 16, y, false, enemy)) {
            result = true;
          }
          break;

        case 6:
          result = isPassable(x, y + 16, false, enemy);
          break;

        case 7:
          result = isPassable(x, y - 16, false, enemy);
          break;
      }

      return result;
    }

    public void chooseChaseDirection(int enemy) {
      int blocked = 0;
      // Only enemies with [6] = 0 react. blocked is set when the chosen direction is blocked, and a
      // random direction then replaces it.
      if (enemies[enemy][6] == 0) {
        // Type 5 turns toward the player when within 32 px on an axis. If that way is blocked a
        // random direction is drawn. Further away it falls back to chooseApproachDirection.
        if (playerState[1] - enemies[enemy][1] <= 32 && Math.abs((playerState[0] + 8) - (enemies[enemy][0] + 8)) <= 32) {
        	enemies[enemy][5] = 6;
          if (!canEntityMove(enemies[enemy][0] + 8, enemies[enemy][1] - 8, enemy)) {
            blocked = 1;
          }
        } else if (enemies[enemy][1] - playerState[1] <= 32 && Math.abs((playerState[0] + 8) - (enemies[enemy][0] + 8)) <= 32) {
        	enemies[enemy][5] = 7;
          if (!canEntityMove(enemies[enemy][0] + 8, enemies[enemy][1] - 8, enemy)) {
            blocked = 1;
          }
        } else if (playerState[0] - enemies[enemy][0] <= 32 && Math.abs((playerState[1] - 8) - (enemies[enemy][1] - 8)) <= 32) {
        	enemies[enemy][5] = 1;
          if (!canEntityMove(enemies[enemy][0] + 8, enemies[enemy][1] - 8, enemy)) {
            blocked = 1;
          }
        } else if (enemies[enemy][0] - playerState[0] <= 32 && Math.abs((playerState[1] - 8) - (enemies[enemy][1] - 8)) <= 32) {
        	enemies[enemy][5] = 4;
          if (!canEntityMove(enemies[enemy][0] + 8, enemies[enemy][1] - 8, enemy)) {
            blocked = 1;
          }
        } else {
          chooseApproachDirection(enemy);
        }

        // A blocked choice is replaced by a random free direction.
        if (blocked != 0) {
          chooseDirection(enemy);
        }
      }
    }

    public void chooseApproachDirection(int enemy) {
      int blocked = 0;

      // Close and lined up within 5 px: step straight toward the player. Exactly a tile off
      // diagonally: take the matching diagonal. Otherwise pick at random.
      if (Math.abs(playerState[0] - enemies[enemy][0]) <= 5 && (playerState[1] - enemies[enemy][1] <= 32 && playerState[1] - enemies[enemy][1] > 0)) {
    	  enemies[enemy][5] = 6;
        if (!canEntityMove(enemies[enemy][0] + 8, enemies[enemy][1] - 8, enemy)) {
          blocked = 1;
        }
      } else if (Math.abs(playerState[0] - enemies[enemy][0]) <= 5 && (enemies[enemy][1] - playerState[1] <= 32 && enemies[enemy][1] - playerState[1] > 0)) {
    	  enemies[enemy][5] = 7;
        if (!canEntityMove(enemies[enemy][0] + 8, enemies[enemy][1] - 8, enemy)) {
          blocked = 1;
        }
      } else if (Math.abs(playerState[1] - enemies[enemy][1]) <= 5 && (enemies[enemy][0] - playerState[0] <= 32 && enemies[enemy][0] - playerState[0] > 0)) {
    	  enemies[enemy][5] = 4;
        if (!canEntityMove(enemies[enemy][0] + 8, enemies[enemy][1] - 8, enemy)) {
          blocked = 1;
        }
      } else if (Math.abs(playerState[1] - enemies[enemy][1]) <= 5 && (playerState[0] - enemies[enemy][0] <= 32 && playerState[0] - enemies[enemy][0] > 0)) {
    	  enemies[enemy][5] = 1;
        if (!canEntityMove(enemies[enemy][0] + 8, enemies[enemy][1] - 8, enemy)) {
          blocked = 1;
        }
      } else if (Math.abs(enemies[enemy][1] - (playerState[1] - 16)) <= 5 && Math.abs(enemies[enemy][0] - (playerState[0] - 16)) <= 5) {
    	  enemies[enemy][5] = 2;
      } else if (Math.abs(enemies[enemy][1] - (playerState[1] - 16)) <= 5 && Math.abs(enemies[enemy][0] - (playerState[0] + 16)) <= 5) {
    	  enemies[enemy][5] = 5;
      } else if (Math.abs(enemies[enemy][1] - (playerState[1] + 16)) <= 5 && Math.abs(enemies[enemy][0] - (playerState[0] - 16)) <= 5) {
    	  enemies[enemy][5] = 0;
      } else if (Math.abs(enemies[enemy][1] - (playerState[1] + 16)) <= 5 && Math.abs(enemies[enemy][0] - (playerState[0] + 16)) <= 5) {
    	  enemies[enemy][5] = 3;
      } else {
        chooseDirection(enemy);
      }

      if (blocked != 0) {
        chooseDirection(enemy);
      }
    }


    public void drawPotionDrops(Graphics graphics) {
      // Draws each live potion drop at its field position.
      for (int index = 0; index < potionDrops.length; index++) {
        if (potionDrops[index][3] == 1) {
          // Types 0..2 are 13-pixel cells of image 16. Type 3 is its own 16-pixel image.
          if (potionDrops[index][2] <= 2) {
            ensureImage(16);
            graphics.setClip(potionDrops[index][0], potionDrops[index][1] - 16, 13, 16);
            graphics.drawImage(images[16], potionDrops[index][0] - 13 * potionDrops[index][2], potionDrops[index][1] - 16, 20);
          } else if (potionDrops[index][2] == 3) {
            ensureImage(15);
            graphics.setClip(potionDrops[index][0], potionDrops[index][1] - 16, 16, 16);
            graphics.drawImage(images[15], potionDrops[index][0], potionDrops[index][1] - 16, 20);
          }
        }
      }
    }

    public void drawEnemies(Graphics g) {
        // The first visible type 5 enemy is drawn in a pass of its own before all others.
        for(int i = 0; i < this.enemies.length; i++) {
            if (this.enemies[i][0] >= -16 && this.enemies[i][0] <= 176 && this.enemies[i][1] >= 0 && this.enemies[i][1] <= 192 && this.enemies[i][3] == 5 && this.enemies[i][4] >= 1) {
                drawEnemyType5(g, i);
                break;
            }
        }

        for(int i = 0; i < this.enemies.length; i++) {
            if (this.enemies[i][4] >= 1) {
                if (this.enemies[i][0] >= -16 && this.enemies[i][0] <= 176 && this.enemies[i][1] >= 0 && this.enemies[i][1] <= 192) {
                    switch (this.enemies[i][3]) {
                        case 0:
                            drawAnimatedSprite(g, i, 7 + this.enemies[i][2], 16, 11);
                            break;
                        case 1:
                            drawEnemyType1(g, i);
                            break;
                        case 2:
                            drawAnimatedSprite(g, i, 19, 13, 21);
                            break;
                        case 3:
                            drawEnemyType3(g, i);
                            break;
                        case 4:
                            drawEnemyType4(g, i);
                            break;
                        case 6:
                            // Boss type 6 runs its attack timing here. State 1 shows rings, fires
                            // at tick 14 and rests after 20. State 3 shows rings and a shockwave
                            // and releases followers.
                            if (this.enemies[i][4] == 1) {
                                switch (this.enemies[i][6]) {
                                    case 1:
                                        if (this.enemies[i][11] <= 19)
                                            drawRingEffect(g, this.enemies[i][0] + 3, this.enemies[i][1] - 5, this.enemies[i][11] % 5, 0, 0, 255, 255);
                                        if (this.enemies[i][11] == 14)
                                            fireEnemyShots(i, 6, 1);
                                        this.enemies[i][11]++;
                                        if (this.enemies[i][11] == 20) {
                                            this.enemies[i][11] = 0;
                                            this.enemies[i][6] = 2;
                                        }
                                        break;
                                    case 3:
                                        if (this.enemies[i][11] <= 17) {
                                            drawRingEffect(g, this.enemies[i][0] + 3, this.enemies[i][1] - 5, this.enemies[i][11] % 6, 1, 0, 255, 255);
                                        } else if (this.enemies[i][11] >= 18 && this.enemies[i][11] <= 22) {
                                            drawShockwave(g, this.enemies[i][0] - 3, this.enemies[i][1] - this.spriteSizes[6][1] - 3, this.enemies[i][11] - 18, 255, 255, 255);
                                        } else if (this.enemies[i][11] >= 23 && this.enemies[i][11] <= 32) {
                                            drawRingEffect(g, this.enemies[i][0] + 3, this.enemies[i][1] - 5, (this.enemies[i][11] - 23) % 5, 0, 0, 255, 255);
                                        }
                                        // On ticks 22, 25, 28 and 31 one waiting type 0 follower
                                        // is released, so a summon frees at most four.
                                        if (this.enemies[i][11] == 22 || this.enemies[i][11] == 25 || this.enemies[i][11] == 28 || this.enemies[i][11] == 31)
                                            for(int j = 0; j < this.enemies.length; j++) {
                                                if (this.enemies[j][4] == 0 && this.enemies[j][12] == 1 && this.enemies[j][3] == 0) {
                                                    this.enemies[j][4] = 2;
                                                    // The released follower copies its variant from
                                                    // entry 0. Only type 0 entries are picked here, so
                                                    // slot 14 gets enemyHealth[0] * 50 = 3 * 50 = 150.
                                                    this.enemies[j][2] = this.enemies[0][2];
                                                    this.enemies[j][14] = this.enemyHealth[this.enemies[j][3]] * 50;
                                                    break;
                                                }
                                            }
                                        this.enemies[i][11]++;
                                        if (this.enemies[i][11] == 33) {
                                            this.enemies[i][11] = 0;
                                            this.enemies[i][6] = 2;
                                        }
                                        break;
                                }
                                drawAnimatedSprite(g, i, 26, 14, 19);
                                break;
                            }
                            // A defeated boss shows image 32 while its life state counts up. At 20
                            // it queues conversation 10 and switches to track 1.
                            if (this.enemies[i][4] >= 2) {
                                ensureImage(32);
                                g.setClip(this.enemies[i][0], this.enemies[i][1] - 16, 24, 16);
                                g.drawImage(this.images[32], this.enemies[i][0], this.enemies[i][1] - 16, 20);
                                this.enemies[i][4]++;
                                if (this.enemies[i][4] == 20 &&
                                        this.unlockFlags[9] != -1) {
                                    this.eventCodes[9] = 10;
                                    stopMusic();
                                    playTrack(1, -1);
                                }
                            }
                            break;
                        case 7:
                            // Boss type 7: state 1 fires four shots at tick 12 and state 3 fires
                            // five beams at tick 10, each followed by rest state 2.
                            if (this.enemies[i][4] == 1) {
                                switch (this.enemies[i][6]) {
                                    case 1:
                                        if (this.enemies[i][11] <= 17)
                                            drawRingEffect(g, this.enemies[i][0] + 5, this.enemies[i][1] - 7, this.enemies[i][11] % 6, 1, 0, 255, 255);
                                        if (this.enemies[i][11] == 12)
                                            fireEnemyShots(i, this.enemies[i][5], 4);
                                        this.enemies[i][11]++;
                                        if (this.enemies[i][11] == 18) {
                                            this.enemies[i][11] = 0;
                                            this.enemies[i][6] = 2;
                                        }
                                        break;
                                    case 3:
                                        if (this.enemies[i][11] <= 14)
                                            drawRingEffect(g, this.enemies[i][0] + 5, this.enemies[i][1] - 7, this.enemies[i][11] % 5, 0, 0, 255, 255);
                                        if (this.enemies[i][11] == 10)
                                            fireEnemyShots(i, this.enemies[i][5], 5);
                                        this.enemies[i][11]++;
                                        if (this.enemies[i][11] == 15) {
                                            this.enemies[i][11] = 0;
                                            this.enemies[i][6] = 2;
                                        }
                                        break;
                                }
                                drawAnimatedSprite(g, i, 27, 20, 25);
                                break;
                            }
                            if (this.enemies[i][4] >= 2) {
                                ensureImage(33);
                                g.setClip(this.enemies[i][0], this.enemies[i][1] - 16, 24, 16);
                                g.drawImage(this.images[33], this.enemies[i][0], this.enemies[i][1] - 16, 20);
                                this.enemies[i][4]++;
                                // Defeat image 33. At 15, conversation 14 starts with track 0.
                                if (this.enemies[i][4] == 15 &&
                                        this.unlockFlags[13] != -1) {
                                    this.eventCodes[9] = 14;
                                    stopMusic();
                                    playTrack(0, -1);
                                }
                            }
                            break;
                        case 8:
                            // Boss type 8 mirrors type 6, releasing type 4 followers in state 3,
                            // and is drawn from image 28.
                            if (this.enemies[i][4] == 1) {
                                switch (this.enemies[i][6]) {
                                    case 1:
                                        if (this.enemies[i][11] <= 17)
                                            drawRingEffect(g, this.enemies[i][0] + 5, this.enemies[i][1] - 7, this.enemies[i][11] % 6, 1, 0, 255, 255);
                                        if (this.enemies[i][11] == 12)
                                            fireEnemyShots(i, this.enemies[i][5], 5);
                                        this.enemies[i][11]++;
                                        if (this.enemies[i][11] == 18) {
                                            this.enemies[i][11] = 0;
                                            this.enemies[i][6] = 2;
                                        }
                                        break;
                                    case 3:
                                        if (this.enemies[i][11] <= 17) {
                                            drawRingEffect(g, this.enemies[i][0] + 5, this.enemies[i][1] - 5, this.enemies[i][11] % 6, 1, 0, 255, 255);
                                        } else if (this.enemies[i][11] >= 18 && this.enemies[i][11] <= 22) {
                                            drawShockwave(g, this.enemies[i][0] - 3, this.enemies[i][1] - this.spriteSizes[6][1] - 3, this.enemies[i][11] - 18, 255, 255, 255);
                                        } else if (this.enemies[i][11] >= 23 && this.enemies[i][11] <= 32) {
                                            drawRingEffect(g, this.enemies[i][0] + 5, this.enemies[i][1] - 5, (this.enemies[i][11] - 23) % 5, 0, 0, 255, 255);
                                        }
                                        if (this.enemies[i][11] == 22 || this.enemies[i][11] == 25 || this.enemies[i][11] == 28 || this.enemies[i][11] == 31)
                                            for(int j = 0; j < this.enemies.length; j++) {
                                                // Type 4 followers are switched to state 2 with
                                                // full health; their variant keeps what it held.
                                                if (this.enemies[j][4] == 0 && this.enemies[j][12] == 1 && this.enemies[j][3] == 4) {
                                                    this.enemies[j][4] = 2;
                                                    this.enemies[j][14] = this.enemyHealth[this.enemies[j][3]] * 50;
                                                    break;
                                                }
                                            }
                                        this.enemies[i][11]++;
                                        if (this.enemies[i][11] == 33) {
                                            this.enemies[i][11] = 0;
                                            this.enemies[i][6] = 2;
                                        }
                                        break;
                                }
                                ensureImage(28);
                                g.setClip(this.enemies[i][0], this.enemies[i][1] - 32, 19, 32);
                                g.drawImage(this.images[28], this.enemies[i][0], this.enemies[i][1] - 32, 20);
                            }
                            // While type 8 is defeated and conversation 18 has not been shown, it
                            // is queued every frame.
                            if (this.enemies[i][4] >= 2 &&
                                    this.unlockFlags[17] != -1)
                                this.eventCodes[9] = 18;
                            break;
                    }
                    // hit effect overlay
                    if (this.enemies[i][14] > 0 && this.enemies[i][16] >= 0 && this.enemies[i][14] > 0)
                        switch (this.enemies[i][15]) {
                            // [15] is 4 times the weapon plus its level, or 11 for dragon hits.
                            // Kinds 0, 2, 5 and 11 show three bursts of sparks over 5 frames.
                            case 0:
                            case 2:
                            case 5:
                            case 11:
                                drawHitSparks(g, i, this.enemies[i][16]);
                                this.enemies[i][16]++;
                                if (enemies[i][16] == 5) {
                                    this.enemies[i][16] = -1;
                                    if (this.enemies[i][15] != 5)
                                        this.enemies[i][15] = -1;
                                    // When weaponKind[0] is 0, finishing the effect also returns
                                    // slot 6 to 0.
                                    if (this.weaponKind[0] == 0)
                                        this.enemies[i][6] = 0;
                                }
                                break;
                            // Other kinds show the 31x28 slash frames of image 31 for three
                            // frames.
                            case 4:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                                g.setClip(this.enemies[i][0] + this.spriteSizes[this.enemies[i][3]][0] / 2 - 15, this.enemies[i][1] - this.spriteSizes[this.enemies[i][3]][1] / 2 - 14, 31, 28);
                                g.drawImage(this.images[31], this.enemies[i][0] + this.spriteSizes[this.enemies[i][3]][0] / 2 - this.enemies[i][16] * 31 - 15, this.enemies[i][1] - this.spriteSizes[this.enemies[i][3]][1] / 2 - 14, 20);
                                this.enemies[i][16]++;
                                if (this.enemies[i][16] == 3) {
                                    this.enemies[i][16] = -1;
                                    if (this.enemies[i][15] != 4 && this.enemies[i][15] != 6 && this.enemies[i][15] != 7)
                                        this.enemies[i][15] = -1;
                                    if (this.weaponKind[0] == 0 || this.weaponKind[0] == 2)
                                        this.enemies[i][6] = 0;
                                }
                                break;
                        }
                }
                // death animation: health counts down below zero as the frame counter
                if (this.enemies[i][12] == 1 && this.enemies[i][14] <= 0) {
                    // Each frame lowers health by one more, so v = -health counts frames since
                    // defeat.
                    this.enemies[i][14]--;
                    int v = -this.enemies[i][14];
                    // Frames 1..4 draw the shockwave and frames 2..5 the defeat marker.
                    if (v >= 1 && v <= 4)
                        drawShockwave(g, this.enemies[i][0] - 3, this.enemies[i][1] - this.spriteSizes[6][1] - 3, v - 1, 255, 255, 255);
                    if (v >= 2 && v <= 5)
                        drawIndicator(g, i, v - 2);
                    // On the third frame the enemy drops an item and is switched off, which ends
                    // these frames.
                    if (v == 3) {
                        if (this.enemies[i][3] != 2 && this.enemies[i][3] != 3) {
                            // Drops: below 10 gives potion type 0 (10 in 100), 10..12 type 1 (3 in
                            // 100), 13..17 type 2 (5 in 100), 18..19 type 3 (2 in 100). The rest
                            // drop nothing, and flyers never drop.
                            int r = randomInt(100);
                            if (r < 10) {
                                spawnAt(this.enemies[i][0], this.enemies[i][1], 0);
                            } else if (r >= 10 && r < 13) {
                                spawnAt(this.enemies[i][0], this.enemies[i][1], 1);
                            } else if (r >= 13 && r < 18) {
                                spawnAt(this.enemies[i][0], this.enemies[i][1], 2);
                            } else if (r >= 18 && r < 20) {
                                spawnAt(this.enemies[i][0], this.enemies[i][1], 3);
                            }
                        }
                        this.enemies[i][4] = 0;
                        this.enemies[i][16] = -1;
                        if (this.weaponKind[0] == 0 || this.weaponKind[0] == 2)
                            this.enemies[i][6] = 0;
                        if (this.enemies[i][3] == 6) {
                            if (this.unlockFlags[10] != -1)
                                this.eventCodes[9] = 11;
                        } else if (this.enemies[i][3] == 7) {
                            if (this.unlockFlags[14] != -1)
                                this.eventCodes[9] = 15;
                        } else if (this.enemies[i][3] == 8 &&
                                this.unlockFlags[18] != -1) {
                            this.eventCodes[9] = 19;
                            stopMusic();
                            playTrack(1, -1);
                        }
                    }
                }
            }
        }
    }

    /**
     * This takes the first projectile slot whose slot 3 is 0 and marks it used. If every slot is
     * in use, the spawn is dropped without notice.
     */
    public void spawnAt(int x, int y, int type) {
        // Takes the first free drop slot of four.
        int i = 0;
        while (i < this.potionDrops.length) {
            if (this.potionDrops[i][3] == 0) {
                this.potionDrops[i][0] = x;
                this.potionDrops[i][1] = y;
                this.potionDrops[i][2] = type;
                this.potionDrops[i][3] = 1;
                break;
            }
            i++;
        }
    }

    public void drawHitSparks(Graphics g, int idx, int frame) {
        // Three 10-pixel spark bursts, top centre, right and left, each three frames long and
        // starting one frame apart, cover frames 0..4.
        if (frame >= 0 && frame <= 2) {
            g.setClip(this.enemies[idx][0] + this.spriteSizes[this.enemies[idx][3]][0] / 2 - 5, this.enemies[idx][1] - this.spriteSizes[this.enemies[idx][3]][1], 10, 10);
            g.drawImage(this.images[14], this.enemies[idx][0] + this.spriteSizes[this.enemies[idx][3]][0] / 2 - 5 - frame * 10, this.enemies[idx][1] - this.spriteSizes[this.enemies[idx][3]][1], 20);
        }
        if (frame >= 1 && frame <= 3) {
            g.setClip(this.enemies[idx][0] + this.spriteSizes[this.enemies[idx][3]][0] - 5, this.enemies[idx][1] - 10, 10, 10);
            g.drawImage(this.images[14], this.enemies[idx][0] + this.spriteSizes[this.enemies[idx][3]][0] - 5 - frame * 10, this.enemies[idx][1] - 10, 20);
        }
        if (frame >= 2 && frame <= 4) {
            g.setClip(this.enemies[idx][0] - 5, this.enemies[idx][1] - 10, 10, 10);
            g.drawImage(this.images[14], this.enemies[idx][0] - 5 - frame * 10, this.enemies[idx][1] - 10, 20);
        }
    }

    public void drawEnemyType5(Graphics g, int idx) {
        ensureImage(10);
        // [13] counts ticks in every state. Idle loops it over 1..4.
        this.enemies[idx][13]++;
        g.setClip(this.enemies[idx][0], this.enemies[idx][1] - 18, 16, 18);
        // Idle or shaking: ticks 1 and 2 show cell 0 and ticks 3 and 4 cell 1.
        if (this.enemies[idx][6] == 0 || this.enemies[idx][6] >= 10) {
            if (this.enemies[idx][13] == 1 || this.enemies[idx][13] == 2) {
                g.drawImage(this.images[10], this.enemies[idx][0], this.enemies[idx][1] - 18, 20);
            } else if (this.enemies[idx][13] == 3 || this.enemies[idx][13] == 4) {
                g.drawImage(this.images[10], this.enemies[idx][0] - 16, this.enemies[idx][1] - 18, 20);
            }
            if (this.enemies[idx][13] == 4)
                this.enemies[idx][13] = 0;
        } else if (this.enemies[idx][6] == 1) {
            // Attack: ticks 1..10 alternate cells 0 and 1, 11..13 show cells 2..4, 14 shows cell
            // 3, 15..22 hold cell 4, and 23..25 show cells 4, 3, 2. At 25 it returns to idle.
            // Contact hurts only during ticks 14..22.
            if (this.enemies[idx][13] <= 10) {
                g.drawImage(this.images[10], this.enemies[idx][0] - 16 * ((this.enemies[idx][13] - 1) % 2), this.enemies[idx][1] - 18, 20);
            } else if (this.enemies[idx][13] <= 13) {
                g.drawImage(this.images[10], this.enemies[idx][0] - 16 * (2 + this.enemies[idx][13] - 11), this.enemies[idx][1] - 18, 20);
            } else if (this.enemies[idx][13] == 14) {
                g.drawImage(this.images[10], this.enemies[idx][0] - 48, this.enemies[idx][1] - 18, 20);
            } else if (this.enemies[idx][13] <= 22) {
                g.drawImage(this.images[10], this.enemies[idx][0] - 64, this.enemies[idx][1] - 18, 20);
            } else if (this.enemies[idx][13] <= 25) {
                g.drawImage(this.images[10], this.enemies[idx][0] - 16 * (2 - (this.enemies[idx][13] - 25)), this.enemies[idx][1] - 18, 20);
                if (this.enemies[idx][13] == 25) {
                    this.enemies[idx][6] = 0;
                    this.enemies[idx][13] = 0;
                    this.enemies[idx][9] = 0;
                }
            }
        }
    }

    public void drawEnemyType1(Graphics g, int idx) {
        // Image 11 + variant - 1. Cells 0..2 face right when the enemy is left of the player, and
        // cells 3..5 face left.
        ensureImage(11 + (this.enemies[idx][2] - 1));
        g.setClip(this.enemies[idx][0], this.enemies[idx][1] - 21, 23, 21);
        // [13] runs 0..4 and shows cells 0, 1, 2, 1, 0. It holds still while the enemy shakes.
        if (this.enemies[idx][13] <= 2) {
            if (this.enemies[idx][0] - this.playerState[0] < 0) {
                g.drawImage(this.images[11 + (this.enemies[idx][2] - 1)], this.enemies[idx][0] - 23 * this.enemies[idx][13], this.enemies[idx][1] - 21, 20);
            } else {
                g.drawImage(this.images[11 + (this.enemies[idx][2] - 1)], this.enemies[idx][0] - 23 * (this.enemies[idx][13] + 3), this.enemies[idx][1] - 21, 20);
            }
        } else if (this.enemies[idx][13] >= 3 && this.enemies[idx][13] <= 4) {
            if (this.enemies[idx][0] - this.playerState[0] < 0) {
                g.drawImage(this.images[11 + (this.enemies[idx][2] - 1)], this.enemies[idx][0] - 23 * -(this.enemies[idx][13] - 4), this.enemies[idx][1] - 21, 20);
            } else {
                g.drawImage(this.images[11 + (this.enemies[idx][2] - 1)], this.enemies[idx][0] - 23 * (-(this.enemies[idx][13] - 4) + 3), this.enemies[idx][1] - 21, 20);
            }
        }
        if (this.enemies[idx][6] < 10)
            this.enemies[idx][13]++;
        if (this.enemies[idx][13] == 5)
            this.enemies[idx][13] = 0;
    }

    /**
     * Image 24 holds 36 by 16 cells. Frames 0 to 3 show cells 0, 1, 2, 1, and this short loop
     * repeats until animCounters[1] reaches 3. Then frame 4 shows cell 0, frames 5 to 7 show cells
     * 0 to 2, and frames 8 to 15 hold cell 2 before both counters reset.
     */
    public void drawEnemyType3(Graphics g, int idx) {
        // Flyer type 3 plays the pattern described above with image 24.
        ensureImage(24);
        g.setClip(this.enemies[idx][0], this.enemies[idx][1] - 16, 36, 16);
        if (this.enemies[idx][13] <= 2) {
            g.drawImage(this.images[24], this.enemies[idx][0] - 36 * this.enemies[idx][13], this.enemies[idx][1] - 16, 20);
        } else if (this.enemies[idx][13] == 3) {
            g.drawImage(this.images[24], this.enemies[idx][0] - 36, this.enemies[idx][1] - 16, 20);
        } else if (this.enemies[idx][13] == 4) {
            g.drawImage(this.images[24], this.enemies[idx][0], this.enemies[idx][1] - 16, 20);
        } else if (this.enemies[idx][13] >= 5 && this.enemies[idx][13] <= 7) {
            g.drawImage(this.images[24], this.enemies[idx][0] - 36 * (this.enemies[idx][13] - 5), this.enemies[idx][1] - 16, 20);
        } else if (this.enemies[idx][13] <= 15) {
            g.drawImage(this.images[24], this.enemies[idx][0] - 72, this.enemies[idx][1] - 16, 20);
        }
        this.enemies[idx][13]++;
        if (this.enemies[idx][13] == 4) {
            // animCounters[1] is also the ring stage that drawAnimatedSprite uses for type 6, so
            // both share one counter.
            animCounters[1] = (byte) (animCounters[1] + 1);
            if (this.animCounters[1] != 3)
                this.enemies[idx][13] = 0;
        } else if (this.enemies[idx][13] == 16) {
            this.enemies[idx][13] = 0;
            this.animCounters[1] = 0;
        }
    }

    /**
     * ringStage is 0 to 4, for a ring growing 8, 16, 22 and 28 pixels wide. keepPrevious = 1 also
     * keeps the previous ring. Stage 4 with keepPrevious = 0, and any stage above 4, draw nothing,
     * which leaves a blank frame in the cycle.
     */
    public void drawRingEffect(Graphics g, int x, int y, int ringStage, int keepPrevious, int r, int gr, int b) {
        g.setColor(r, gr, b);
        g.setClip(0, 0, 176, 176);
        switch (ringStage) {
            case 0:
                g.drawArc(x, y, 8, 8, 0, 360);
                break;
            case 1:
                if (keepPrevious == 1)
                    g.drawArc(x, y, 8, 8, 0, 360);
                g.drawArc(x - 4, y - 4, 16, 16, 0, 360);
                break;
            case 2:
                if (keepPrevious == 1)
                    g.drawArc(x - 4, y - 4, 16, 16, 0, 360);
                g.drawArc(x - 7, y - 7, 22, 22, 0, 360);
                break;
            case 3:
                if (keepPrevious == 1)
                    g.drawArc(x - 7, y - 7, 22, 22, 0, 360);
                g.drawArc(x - 10, y - 10, 28, 28, 0, 360);
                break;
            case 4:
                if (keepPrevious == 1)
                    g.drawArc(x - 10, y - 10, 28, 28, 0, 360);
                break;
        }
    }

    public void drawIndicator(Graphics g, int idx, int state) {
        // Image 29 holds three 12x26 frames. States 2 and 3 both show the last.
        g.setClip(this.enemies[idx][0] + 3, this.enemies[idx][1] - 26 - 3, 12, 26);
        if (state == 0) {
            g.drawImage(this.images[29], this.enemies[idx][0] + 3, this.enemies[idx][1] - 26 - 3, 20);
        } else if (state == 1) {
            g.drawImage(this.images[29], this.enemies[idx][0] - 12 + 3, this.enemies[idx][1] - 26 - 3, 20);
        } else if (state == 2 || state == 3) {
            g.drawImage(this.images[29], this.enemies[idx][0] - 24 + 3, this.enemies[idx][1] - 26 - 3, 20);
        }
    }

    public void drawAnimatedSprite(Graphics g, int idx, int img, int frameW, int frameH) {
        ensureImage(img);
        // A type 6 boss at rest shows growing rings around itself, with the stage advanced every
        // second frame.
        if (this.enemies[idx][3] == 6 && this.enemies[idx][6] != 1 && this.enemies[idx][6] != 3) {
            if (this.enemies[idx][13] % 2 == 0)
                this.animCounters[1] = (byte) (this.animCounters[1] + 1);
            drawRingEffect(g, this.enemies[idx][0] + 3, this.enemies[idx][1] - 5, this.animCounters[1] % 6, 1, 0, 255, 255);
            if (this.animCounters[1] == 6)
                this.animCounters[1] = 0;
        }
        g.setClip(this.enemies[idx][0], this.enemies[idx][1] - frameH, frameW, frameH);
        // Released followers, life state 2..4, show the marker for three frames. State 4 wraps to
        // 0 and the increment makes it 1, so the follower becomes active.
        if (this.enemies[idx][4] > 1) {
            g.drawImage(this.images[img], this.enemies[idx][0], this.enemies[idx][1] - frameH, 20);
            drawIndicator(g, idx, (this.enemies[idx][4] - 2));
            if (this.enemies[idx][4] == 4)
                this.enemies[idx][4] = 0;
            this.enemies[idx][4]++;
        } else {
            // Moving frames: [13] runs 0..3, and [13]/2 shows cells 0, 0, 1, 1.
            g.drawImage(this.images[img], this.enemies[idx][0] - frameW * (this.enemies[idx][13] / 2), this.enemies[idx][1] - frameH, 20);
            if (this.enemies[idx][6] < 10)
                this.enemies[idx][13]++;
            if (this.enemies[idx][13] == 4)
                this.enemies[idx][13] = 0;
        }
    }

  public void drawEnemyType4(Graphics g, int c)
  {
    ensureImage(22);
    g.setClip(enemies[c][0], enemies[c][1] - 16, 16, 16);

    // Image 22 holds four 16-pixel cells by direction: right 0, left 1, down 2, up 3. Any other
    // direction shows cell 2.
    switch(enemies[c][5])
    {
      case 1:
        g.drawImage(images[22], enemies[c][0], enemies[c][1] - 16, 20);
        break;
      case 4:
        g.drawImage(images[22], enemies[c][0] - 16, enemies[c][1] - 16, 20);
        break;
      case 6:
        g.drawImage(images[22], enemies[c][0] - 32, enemies[c][1] - 16, 20);
        break;
      case 7:
        g.drawImage(images[22], enemies[c][0] - 48, enemies[c][1] - 16, 20);
        break;
      default:
        g.drawImage(images[22], enemies[c][0] - 32, enemies[c][1] - 16, 20);
    }

    // The same three-frame release marker, ending at life state 1.
    if (enemies[c][4] > 1)
    {
      g.setClip(enemies[c][0] + 3, enemies[c][1] - 26 - 3, 12, 26);

      switch (enemies[c][4])
      {
        case 2:
          g.drawImage(images[29], enemies[c][0] + 3, enemies[c][1] - 26 - 3, 20);
          break;
        case 3:
          g.drawImage(images[29], enemies[c][0] - 12 + 3, enemies[c][1] - 26 - 3, 20);
          break;
        case 4:
          g.drawImage(images[29], enemies[c][0] - 24 + 3, enemies[c][1] - 26 - 3, 20);
          enemies[c][4] = 0;
          break;
      }
      enemies[c][4]++;
    }
    else if (actorFlags[c][4] == 1)
    {
      // While stunned, image 25 is drawn at each of the three debris points.
      ensureImage(25);

      for (int i = 0; i < 3; ++i)
      {
        g.setClip(actorParts[c][i][0], actorParts[c][i][1] - 4, 5, 4);
        g.drawImage(images[25], actorParts[c][i][0], actorParts[c][i][1] - 4, 20);
      }
    }
  }

  /**
   * Frames of images[20] are 36 px wide. A pose is picked by shifting the strip left by 0, 36 or
   * 72 under the 36x40 clip. Nothing is drawn while dragonState[6] is 0 or less.
   */
  public void drawDragon(Graphics g)
  {
    if (dragonState[6] > 0)
    {
      ensureImage(20);
      g.setClip(dragonState[0], dragonState[1] - 40, 36, 40);

      if (playerState[7] == 0)
      {
        // Before pickup the dragon flaps on a 10-tick loop, showing cells 0, 1, 2, 1, 0 for two
        // ticks each.
        if (dragonState[3] >= 0 && dragonState[3] <= 1)
          g.drawImage(images[20], dragonState[0], dragonState[1] - 40, 20);
        else if (dragonState[3] >= 2 && dragonState[3] <= 3)
          g.drawImage(images[20], dragonState[0] - 36, dragonState[1] - 40, 20);
        else if (dragonState[3] >= 4 && dragonState[3] <= 5)
          g.drawImage(images[20], dragonState[0] - 72, dragonState[1] - 40, 20);
        else if (dragonState[3] >= 6 && dragonState[3] <= 7)
          g.drawImage(images[20], dragonState[0] - 36, dragonState[1] - 40, 20);
        else if (dragonState[3] >= 8 && dragonState[3] <= 9)
          g.drawImage(images[20], dragonState[0], dragonState[1] - 40, 20);
        dragonState[3]++;

        if (dragonState[3] == 10)
        {
          dragonState[3] = 0;
        }

        // This fires only when playerState[17] equals playerState[20], so the subtraction leaves
        // playerState[17] at 0. dragonState[4] stays 1 until drawDragonAttacks has finished every drop.
        if (dragonState[1] <= 166 && dragonState[4] == 0 && dragonState[5] == 1 && !(playerState[17] != playerState[20]))
        {
          dragonState[4] = 1;
          createRainDrops();
          playerState[17] -= playerState[20];
        }                
      }
      else
      {
        // Carrying with no key held: a short flap repeated 3 or 4 times, then a longer glide.
        if (heldDirection == -1)
        {
          if (dragonState[3] >= 0 && dragonState[3] <= 1)
            g.drawImage(images[20], dragonState[0], dragonState[1] - 40, 20);
          else if (dragonState[3] >= 2 && dragonState[3] <= 3)
            g.drawImage(images[20], dragonState[0] - 36, dragonState[1] - 40, 20);
          else if (dragonState[3] >= 4 && dragonState[3] <= 5)
            g.drawImage(images[20], dragonState[0] - 72, dragonState[1] - 40, 20);
          else if (dragonState[3] >= 6 && dragonState[3] <= 7)
            g.drawImage(images[20], dragonState[0] - 36, dragonState[1] - 40, 20);
          else if (dragonState[3] >= 8 && dragonState[3] <= 9)
            g.drawImage(images[20], dragonState[0], dragonState[1] - 40, 20);
          else if (dragonState[3] >= 10 && dragonState[3] <= 11)
            g.drawImage(images[20], dragonState[0], dragonState[1] - 40, 20);
          else if (dragonState[3] >= 12 && dragonState[3] <= 13)
            g.drawImage(images[20], dragonState[0] - 36, dragonState[1] - 40, 20);
          else if (dragonState[3] <= 23)
            g.drawImage(images[20], dragonState[0] - 72, dragonState[1] - 40, 20);

          dragonState[3]++;

          if (dragonState[3] == 10)
          {
            // repeat the short cycle a random number of times before the long one
            int extraLoops = randomInt(2);
            animCounters[0]++;

            // extraLoops is drawn afresh on every pass, so the short cycle ends on the first pass whose
            // count reaches extraLoops + 3. Values 10 to 23 then play frames 0 and 1 and a ten-tick hold
            // on frame 2.
            if (animCounters[0] < extraLoops + 3)
              dragonState[3] = 0;
          }
          else if (dragonState[3] == 24)
          {
            dragonState[3] = 0;
            animCounters[0] = 0;
          }
        }
        else
        {
          // Carrying with a key held: the quick flap described below.
          if (dragonState[3] <= 2)
          {
            g.drawImage(images[20], dragonState[0] - 36 * dragonState[3], dragonState[1] - 40, 20);
          }
          else if (dragonState[3] == 3)
            g.drawImage(images[20], dragonState[0] - 36, dragonState[1] - 40, 20);
          else if (dragonState[3] == 4)
            g.drawImage(images[20], dragonState[0], dragonState[1] - 40, 20);
          else if (dragonState[3] >= 5 && dragonState[3] <= 7)
            g.drawImage(images[20], dragonState[0] - 36 * (dragonState[3] - 5), dragonState[1] - 40, 20);
          else if (dragonState[3] <= 15)
            g.drawImage(images[20], dragonState[0] - 72, dragonState[1] - 40, 20);

          dragonState[3]++;

          // Ticks 0 to 3 show frames 0, 1, 2, 1 and repeat until animCounters[0] reaches 3. The
          // counter then runs on from 4 to 15 and ends held on frame 2.
          if (dragonState[3] == 4)
          {
            animCounters[0]++;

            if (animCounters[0] != 3)
              dragonState[3] = 0;
          }
          else if (dragonState[3] == 16)
          {
            dragonState[3] = 0;
            animCounters[0] = 0;
          }
        }

        // The clip is playerState[5] wide. Shifting images[17] left by 9 * playerState[5] shows its
        // tenth column of that width.
        g.setClip(dragonState[0] + 11, dragonState[1] - 40 + 6, playerState[5], playerState[6] - 4);
        if (playerState[21] > 0)
        {
          // blink while the counter runs
          if (playerState[21] % 3 == 0)
            g.drawImage(images[17], dragonState[0] + 11 - 9 * playerState[5], dragonState[1] - 40 + 6, 20);

          playerState[21]++;

          if (playerState[21] == 12)
            playerState[21] = 0;
        }
        else
          g.drawImage(images[17], dragonState[0] + 11 - 9 * playerState[5], dragonState[1] - 40 + 6, 20);
        updateMovement(dragonState, 8);
        // The player is tied to the dragon: 11 px in from its left and 20 px above its bottom (40 -
        // 6 - 14).
        playerState[0] = dragonState[0] + 11;
        playerState[1] = dragonState[1] - 40 + 6 + 14;
      }
      // The dragon climbs 6 px a tick. In state 2 it stops once it is within 4 px of the point 28 px
      // above playerState[1].
      if (dragonState[5] == 1 || (dragonState[1] - 40 - (playerState[1] - 28) >= 4 && dragonState[5] == 2 && playerState[7] == 0) || dragonState[5] == 3)
      {
        dragonState[1] -= 6;
      }

      // Centres the dragon (x + 18) on the player (x + 16) in 2 px steps. Once they are within 5 px,
      // dragonState[6] counts up to 10; that marks the player as carried (playerState[7] = 1) and
      // turns the dragon upward (direction 3).
      if (playerState[7] == 0 && dragonState[5] == 2 && dragonState[1] - 40 - (playerState[1] - 28) < 4)
      {
        if (Math.abs((dragonState[0] + 18 - (playerState[0] + 16))) < 5)
        {
          dragonState[6]++;

          if (dragonState[6] == 10)
          {
            playerState[7] = 1;
            clearFlags();
            dragonState[2] = 3;
          }
        }
        else
        {
          if (dragonState[0] + 18 > playerState[0] + 16)
            dragonState[0] -= 2;
          else
            dragonState[0] += 2;
        }
      }

      // At 40 px above the top the whole 40 px sprite is off screen, so the dragon deactivates.
      if (dragonState[1] < -40)
      {
        dragonState[6] = 0;
      }
    }
  }

  /**
   * While the player is carried, enemies of types 2 and 3 keep their state; otherwise every
   * enemy's fields [4] and [12] are cleared. Potion drops and enemy shots in state 1 go back to 0.
   */
  public void clearFlags()
  {
    // Clears enemies, drops and shots when a stage starts or the dragon picks the player up.
    for (int c = 0; c < enemies.length; c++)
    {
      if (playerState[7] == 1 && (enemies[c][3] != 2 && enemies[c][3] != 3) || playerState[7] == 0)
      {
        enemies[c][4] = 0;
        enemies[c][12] = 0;
      }
    }

    for (int c = 0; c < potionDrops.length; c++)
      if (potionDrops[c][3] == 1)
        potionDrops[c][3] = 0;

    for (int c = 0; c < enemyShots.length; c++)
      if (enemyShots[c][3] == 1)
        enemyShots[c][3] = 0;
  }

  public void drawDragonAttacks(Graphics g)
  {    
    // Blade rain: each blade animates while falling, then plays an impact. The attack ends when
    // every blade has finished.
    if (dragonState[4] == 1)
    {
      boolean finishedAll = true;

      for (int c = 0; c < rainDrops.length; c++)
      {
        g.setClip(rainDrops[c][0], rainDrops[c][1] - 21, 7, 21);

        // Falling blades alternate two 7x21 cells. Counts 5..10 show the three 10-pixel impact
        // cells of image 14.
        if (rainDrops[c][2] >= 0 && rainDrops[c][2] <= 1)
          g.drawImage(images[38], rainDrops[c][0], rainDrops[c][1] - 21, 20);
        else if (rainDrops[c][2] >= 2 && rainDrops[c][2] <= 3)
          g.drawImage(images[38], rainDrops[c][0] - 7, rainDrops[c][1] - 21, 20);
        else
        {
          ensureImage(14);
          g.setClip(rainDrops[c][0], rainDrops[c][1] - 10, 10, 10);

          if (rainDrops[c][2] >= 5 && rainDrops[c][2] <= 6)
            g.drawImage(images[14], rainDrops[c][0], rainDrops[c][1] - 10, 20);
          else if (rainDrops[c][2] >= 7 && rainDrops[c][2] <= 8)
            g.drawImage(images[14], rainDrops[c][0] - 10, rainDrops[c][1] - 10, 20);
          else if (rainDrops[c][2] >= 9 && rainDrops[c][2] <= 10)
            g.drawImage(images[14], rainDrops[c][0] - 20, rainDrops[c][1] - 10, 20);
        }
        // While falling the counter wraps 0..3. Setting it to 5 starts the impact, which runs
        // through 10.
        rainDrops[c][2]++;

        if (rainDrops[c][2] == 4)
          rainDrops[c][2] = 0;

        // fall until the target distance is reached, then start the end animation
        if (rainDrops[c][3] > rainDrops[c][4])
        {
          // Each tick a blade falls 4 px until the distance fallen matches its target.
          rainDrops[c][1] += 4;
          rainDrops[c][4] += 4;
        }
        else
          if (rainDrops[c][3] == rainDrops[c][4] && rainDrops[c][2] < 5)
          rainDrops[c][2] = 5;

        // dragonState[4] is released only after every drop has passed counter 10.
        if (rainDrops[c][2] <= 10)
          finishedAll = false;
      }

      if (finishedAll)
      {
        dragonState[4] = 0;
      }
    }

    // A dragon bolt is drawn until it passes the top of the field, which ends dragonState[9].
    if (dragonState[9] == 2 && bullets != null)
    {
      drawSkillEffects(g);
      if (bullets[0][1] <= 0)
        dragonState[9] = 0;
    }
  }

  public void createRainDrops()
  {
    rainDrops = null;
    // Four to eight blades per attack.
    rainDrops = new int[4 + randomInt(5)][6];    
    for (int c = 0; c < rainDrops.length; c++)
    {
      // Blades are spread evenly across the field, with up to 9 px of jitter. With 4 blades the
      // spacing is 176/4 = 44, so x is 5 + 44c plus 0..9.
      rainDrops[c][0] = 5 + (176/rainDrops.length)*c + randomInt(10);
      // Start heights range from -29 to 20, so blades arrive at different times.
      rainDrops[c][1] = 20 - randomInt(50);
      rainDrops[c][3] = 40 + randomInt(80);
      
      // Rounds the fall distance down to a multiple of 4, so 95 becomes 92 and the 4 px steps in
      // drawDragonAttacks land on it exactly.
      rainDrops[c][3] = (rainDrops[c][3]/4)*4;
    }
  }

  public void updatePlayerWalk()
  {
    // Exceptions from the move are swallowed, so the passability check and the playerState[4]
    // counter still run this tick.
    try
    {
      updateMovement(playerState, playerState[8]);
    }
    catch (Exception e)
    {
    }

    // playerState[3] is 1 only in a tick where heldDirection is set and the next step in that
    // direction is passable.
    playerState[3] = 0;
      if (heldDirection >= 0)
      {        
        // The held direction becomes the facing before the next step is checked.
        playerState[2] = heldDirection;
        {
          if ((playerState[2] == 0 && isPassable(playerState[0] + 5, playerState[1] - 5 + playerState[8], true, 0) && isPassable(playerState[0] + 16 - 5, playerState[1] - 5 + playerState[8], true, 0))
           || (playerState[2] == 3 && isPassable(playerState[0] + 5, playerState[1] - 2 - playerState[8], true, 0) && isPassable(playerState[0] + 16 - 5, playerState[1] - 2 - playerState[8], true, 0))
           || (playerState[2] == 1 && isPassable(playerState[0] + 16 - 1 + playerState[8], playerState[1] - 5, true, 0))
           || (playerState[2] == 2 && isPassable(playerState[0] + 2 - playerState[8], playerState[1] - 5, true, 0))
          )
            playerState[3] = 1;
        }
      }

    playerState[4]++;

    // The walk cycle is playerState[9] ticks long. With step 4 and a cycle of 4, one cycle covers
    // 16 px, one tile.
    if (playerState[4] == playerState[9])
    {
        playerState[4] = 0;
    }
  }

  /**
   * Moves the actor array one tick in direction actor[2], or scrolls the level when eventCodes[2] marks
   * that direction for scrolling. Cases 0 to 2 step by playerState[8]; only the upward scroll uses
   * upStep.
   */
  public void updateMovement(int actor[], int upStep)
  {
    // Each direction either moves the actor or, on a level scrolling that way, scrolls the map and
    // everything on it instead.
    switch (actor[2])
    {
      case 0:
        // Moving down walks normally unless the level scrolls down, the actor is at y 48 or lower,
        // and the layer is not 52.
        if (eventCodes[2] != 0 || actor[1] < 48 || eventCodes[3] == 52)
        {
          actor[1] += playerState[8];
          
          if (playerState[7] == 1 && heldDirection != 0)
            actor[2] = 5;

        }
        else
        {          
          // scroll the level instead of moving the actor
          if (eventCodes[5] == 1 && actor[1] - scrollOffset[1] == 192)
          {
            // When the next layer's header differs and the actor sits exactly one screen below the
            // scroll origin, the turn scroll in stepTurnScroll takes over.
            eventCodes[5] = 0;
            eventCodes[6] = 1;
            return;
          }

          // The last step is shortened so the offset lands exactly on -176. Example: at -174 with
          // step 4 only 2 px are left.
          if (scrollOffset[1] + 176 >= playerState[8])
          {
            scrollOffset[1] -= playerState[8];
            offsetY -= playerState[8];
            scrollY(-playerState[8], 0, 0);
          }
          else
          {
            offsetY -= scrollOffset[1] + 176;
            scrollY(-(scrollOffset[1] + 176), 0, 0);
            scrollOffset[1] -= scrollOffset[1] + 176;
          }
        
          if (playerState[7] == 1 && heldDirection != 0)
            actor[2] = 5;
          
          if (scrollOffset[1] == -176)
          {
            // a whole screen has scrolled: the next layer becomes the current one
            scrollOffset[1] = 0;

            // A full screen has passed: the neighbour becomes the current layer and the next layer
            // is loaded into altTiles with enemies.
            for (int d = 0; d < 11; d++)
              System.arraycopy(altTiles[d], 0, tiles[d], 0, 11);

            eventCodes[0] = eventCodes[1];
            eventCodes[3] = eventCodes[4];

            // Layer 52 is the last of this chain, so nothing further is loaded.
            if (eventCodes[4] != 52)
              loadLevelLayer((byte)(eventCodes[4] + 1), altTiles, 1, 1);
          }
        }
        break;
      case 1:
        // Moving right walks normally unless the level scrolls right, x is 32 or more, and the
        // layer is not 10.
        if (eventCodes[2] != 1 || actor[0] < 32 || eventCodes[3] == 10)        
        {
          actor[0] += playerState[8];
          
          // Walking off the right edge starts the next stage intro.
          if(actor[0] >= 176){
            screenState = STATE_STAGE_INTRO;
            stopMusic();
            animCounters[0] = 0;
          }
          
          if (playerState[7] == 1 && heldDirection != 1)
            actor[2] = 5;
        }
        else
        {
          if (eventCodes[5] == 1 && actor[0] - scrollOffset[0] == 176)
          {
            eventCodes[5] = 0;
            eventCodes[6] = 1;
            return;
          }

          if (scrollOffset[0] + 176 >= playerState[8])
          {
            scrollOffset[0] -= playerState[8];
            offsetX -= playerState[8];
            scrollX(-playerState[8], -40, 1);
          }
          else
          {
            offsetX -= scrollOffset[0] + 176;
            scrollX(-(scrollOffset[0] + 176), -40, 1);
            scrollOffset[0] -= scrollOffset[0] + 176;
          }

          if (scrollOffset[0] == -176)
          {
            scrollOffset[0] = 0;

            for (int d = 0; d < 11; d++)
              System.arraycopy(altTiles[d], 0, tiles[d], 0, 11);
            eventCodes[0] = eventCodes[1];
            eventCodes[3] = eventCodes[4];

            // Layer 10 ends the rightward chain.
            if (eventCodes[3] != 10)
              loadLevelLayer((byte)(eventCodes[4] + 1), altTiles, 1, 1);
          }
        }
        break;
      case 2:
        // Moving left scrolls only on a left-scrolling level once x is at 128 or less.
        if (eventCodes[2] != 2 || actor[0] > 176 - 48)
        {
          actor[0] -= playerState[8];
          
          if (playerState[7] == 1 && heldDirection != 2)
            actor[2] = 5;
        }
        else
        {
          // A pending direction change starts the turn scroll when the actor is exactly placed.
          if (eventCodes[5] == 1 && 176 - actor[0] + scrollOffset[0] == 192)
          {
            eventCodes[5] = 0;
            eventCodes[6] = 1;
            return;
          }

          // Same clamp as the other cases, so scrollOffset[0] lands exactly on 176.
          if (176-scrollOffset[0] >= playerState[8])
          {
            scrollOffset[0] += playerState[8];
            offsetX += playerState[8];
            scrollX(playerState[8], 176, 2);
          }
          else
          {
            offsetX += 176-scrollOffset[0];
            scrollX(176 - scrollOffset[0], 176, 2);
            scrollOffset[0] += 176-scrollOffset[0];
          }

          if (scrollOffset[0] == 176)
          {
            scrollOffset[0] = 0;

            for (int d = 0; d < 11; d++)
              System.arraycopy(tiles[d], 0, altTiles[d], 0, 11);
            eventCodes[1] = eventCodes[0];
            eventCodes[4] = eventCodes[3];

            // The current layer slides into altTiles, and the next layer number loads into tiles
            // with enemies.
            loadLevelLayer((byte)(eventCodes[3] + 1), tiles, 0, 1);
          }
        }
        break;
      case 3:
        // dragonState[6] counts down from 9 to 1, one step per upward tick. 10 is the carried
        // value, and it is lowered to 9 on entering layer 20 or 32 below. At 1 the player is
        // released and the dragon climbs away in state 3.
        if (dragonState[6] > 1 && dragonState[6] <= 9)
        {
          dragonState[6]--;

          if (dragonState[6] == 1)
          {
            playerState[7] = 0;
            dragonState[5] = 3;
            playerState[2] = 3;
            images[24] = null;
            images[19] = null;
            ensureImage(34 + weaponKind[0]);
          }
        }


        // Upward movement scrolls the map on foot on an up-scrolling level once y is 144 or less,
        // except on layers 20, 32 and 40 and on layer 29 while its boss lives. While carried it
        // scrolls everywhere except layer 30. Otherwise the actor just moves up.
        if (!((eventCodes[2] == 3 && actor[1] <= 144 && eventCodes[4] != 20 && eventCodes[4] != 32 && eventCodes[4] != 40 && (eventCodes[4] != 29 || !hasActiveEnemy(6)) && (eventCodes[4] != 40 || !hasActiveEnemy(7)) && playerState[7] == 0)
          || (playerState[7] == 1 && eventCodes[4] != 30)))
        {
          actor[1] -= playerState[8];
        }
        else
        {
          // A pending direction change starts the turn scroll at the exact position.
          if (eventCodes[5] == 1 && 176 - actor[1] + scrollOffset[1] == 176)
          {
            eventCodes[5] = 0;
            eventCodes[6] = 1;
            return;
          }

          // While the player is carried, scrolling waits until dragonState[6] is 10.
          if (playerState[7] == 0 || (playerState[7] == 1 && dragonState[6] == 10))
          {
            // Same clamp on the way up: the step is shortened so the offset lands on 176.
            if (176 - scrollOffset[1] >= upStep)
            {
              scrollOffset[1] += upStep;
              offsetY += upStep;

              scrollY(upStep, 216, 3);
            }
            else
            {
              offsetY += 176 - scrollOffset[1];

              scrollY(176 - scrollOffset[1], 216, 3);
              scrollOffset[1] += 176 - scrollOffset[1];
            }

            // A full screen has scrolled: the current layer moves to altTiles and a new one is
            // loaded into tiles.
            if (scrollOffset[1] == 176)
            {
              scrollOffset[1] = 0;

              for (int d = 0; d < 11; d++)
                System.arraycopy(tiles[d], 0, altTiles[d], 0, 11);
              eventCodes[1] = eventCodes[0];
              eventCodes[4] = eventCodes[3];

              if (eventCodes[4] == 20 || eventCodes[4] == 32)
                dragonState[6]--;

              // Layers 19 and 30 start the sky sequence counted by eventCodes[10].
              if (eventCodes[4] == 19 || eventCodes[4] == 30)
                eventCodes[10] = 1;

              // eventCodes[10] counts the layers of a special sequence
              if (eventCodes[10] > 0)
              {
                // The counter is 2 on the first pass, so passes 2 to 20 load 19 layers of 53 +
                // randomInt(4). After that, stageNumber 2 adds 57 and 20, stageNumber 3 adds 58, 59 and 31,
                // and the counter returns to 0.
                eventCodes[10]++;

                if (eventCodes[10] <= 20)
                  loadLevelLayer((byte)(53 + randomInt(4)), tiles, 0, 1);
                else if (eventCodes[10] > 20)
                {
                  if (stageNumber == 2)
                  {
                    if (eventCodes[10] == 21)
                      loadLevelLayer((byte)57, tiles, 0, 0);
                    else if (eventCodes[10] == 22)
                    {
                      loadLevelLayer((byte) 20, tiles, 0, 0);
                      eventCodes[10] = 0;
                    }
                  }
                  else if (stageNumber == 3)
                  {
                    if (eventCodes[10] == 21)
                      loadLevelLayer((byte) 58, tiles, 0, 1);
                    else if (eventCodes[10] == 22)
                      loadLevelLayer((byte) 59, tiles, 0, 1);
                    else if (eventCodes[10] == 23)
                    {
                      loadLevelLayer((byte) 31, tiles, 0, 0);
                      eventCodes[10] = 0;
                    }
                  }
                }
              }
              else
                if (eventCodes[3] != 40 && eventCodes[3] != 20 && eventCodes[3] != 32)
                  loadLevelLayer((byte)(eventCodes[3] + 1), tiles, 0, 1);
                else
                  loadLevelLayer((byte)(eventCodes[3] + 1), tiles, 0, 0);
            }
          }
        }
        break;
    }

    // Carried drift is bounded: x stays between 2 and 140 (176 - 36), so the 36 px dragon stays on
    // screen.
    if (playerState[7] == 1 && heldDirection >= 0)
    {
      switch (heldDirection)
      {
        case 0:
          if (actor[1] <= 182)
            actor[1] += 2;
          break;
        case 1:
          if (actor[0] <= 176 - 36)
            actor[0] += 4;
          break;
        case 2:
          if (actor[0] >= 2)
            actor[0] -= 4;
          break;
        case 3:
          if (actor[1] >= 40)
            actor[1] -= 2;
          break;
      }
    }

    // Reaching the top on foot ends the stage. Carried, the sky transition runs instead.
    if (actor[1] <= 0 && playerState[7] == 0)
    {
      screenState = STATE_STAGE_INTRO;
      stopMusic();
      animCounters[0] = 0;
    }
    else if (actor[1] < 0 && playerState[7] == 1)
    {
      screenState = STATE_SKY_TRANSITION;
    }
  }

  public boolean hasActiveEnemy(int type)
  {
    boolean res = false;

    // True when any slot holds an active enemy of that type. Inactive followers do not count.
    for (int c = 0; c < enemies.length; c++)
    {
      if (enemies[c][3] == type && enemies[c][4] == 1)
        res = true;
    }

    return res;
  }

  public boolean isEnemyVisible()
  {
    boolean res = false;
    // True when an active enemy lies within the drawn field. saveGame and its result message use
    // it to refuse saving.
    for (int c = 0; c < enemies.length; c++)
    {
      if (enemies[c][0] <= 176 && enemies[c][0] >= -16 && enemies[c][1] >= 0 && enemies[c][1] <= 192 && enemies[c][4] == 1)
        res = true;
    }

    return res;
  }

  public void drawFrame(Graphics g, int x, int y, int width, int height)
  {
      // Outside the pause menu the background is tiled with image 3: 13 by 17 tiles of 19 px,
      // enough for 240 by 320.
      if (screenState != STATE_GAME_MENU)
      {
          for (int col = 0; col < 13; col++)
              for (int row = 0; row < 17; row++)
                  g.drawImage(images[3], col * 19, row * 19, 20);
      }

      g.setColor(33, 40, 132);
      g.drawRect(x, y, width, height);
      g.setColor(82, 130, 198);
      g.drawRect(x + 1, y + 1, width - 2, height - 2);

      if (screenState == STATE_GAME_MENU)
      {
          g.setColor(8, 20, 49);
          g.fillRect(x + 2, y + 2, width - 3, height - 3);
      }

      // corner pieces
      g.drawImage(images[4], x, y, 20);
      // Image 4 supplies the corner pieces, placed 5 px in from the right and 8 px up from the
      // bottom.
      g.drawImage(images[4], x + width - 5, y, 20);
      g.drawImage(images[4], x, y + height - 8, 20);
      g.drawImage(images[4], x + width - 5, y + height - 8, 20);
  }

    /**
     * 地图横向滚动时移动各实体
     * @param speed 每次位移量（正负表示方向）
     * @param limit 越过此坐标的对象被移出
     * @param direction 滚动方向（1 或 2）
     */
    public void scrollX(int speed, int limit, int direction) {
        // Moves active enemies, their spawn points, live shots and drops by speed on x. Anything
        // pushed past limit in the scroll direction is dropped.
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i][12] == 1) {
                enemies[i][0] += speed;
                enemies[i][7] += speed;
                // 越过边界的对象被隐藏
                if ((enemies[i][0] > limit && direction == 2) || (enemies[i][0] < limit && direction == 1 && enemies[i][6] == 0)) {
                    enemies[i][4] = 0;
                    enemies[i][12] = 0;
                }
            }
            // This test is outside the active check, so the three actorParts points of a type 4
            // enemy with actorFlags[4] == 1 move even when it is inactive.
            if (enemies[i][3] == 4 && actorFlags[i][4] == 1) {
                for (int j = 0; j < 3; j++) {
                    actorParts[i][j][0] += speed;
                }
            }
        }
        // Shots are only moved here. drawEnemyShots drops them at the field edge.
        for (int i = 0; i < enemyShots.length; i++) {
            if (enemyShots[i][3] == 1) {
                enemyShots[i][0] += speed;
            }
        }
        // Drops past the limit are freed.
        for (int i = 0; i < potionDrops.length; i++) {
            if (potionDrops[i][3] == 1) {
                potionDrops[i][0] += speed;
                if ((potionDrops[i][0] > limit && direction == 2) || (potionDrops[i][0] < limit && direction == 1)) {
                    potionDrops[i][3] = 0;
                }
            }
        }
    }


    /**
     * 地图纵向滚动时移动各实体
     * @param speed 每次位移量（正负表示方向）
     * @param limit 越过此坐标的对象被移出
     * @param direction 滚动方向（0 或 3）
     */
    public void scrollY(int speed, int limit, int direction) {
        // The y counterpart of scrollX, with limit 0 for direction 0 and 216 for direction 3.
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i][12] == 1) {
                // Flyers sink 1 px per call whatever the scroll speed, so they keep their own
                // descent.
                if (enemies[i][3] != 2 && enemies[i][3] != 3) {
                    enemies[i][1] += speed;
                    enemies[i][8] += speed;
                } else {
                    enemies[i][1]++;
                    enemies[i][8]++;
                }
                // 越过边界的对象被隐藏
                if ((enemies[i][1] > limit && direction == 3) || (enemies[i][1] < limit && direction == 0)) {
                    // Enemies past the limit are switched off and their slots freed.
                    enemies[i][4] = 0;
                    enemies[i][12] = 0;
                }
                if (enemies[i][3] == 4 && actorFlags[i][4] == 1) {
                    for (int j = 0; j < 3; j++) {
                        actorParts[i][j][1] += speed;
                    }
                }
            }
        }
        // Shots move with the map. Drops past the limit are freed.
        for (int i = 0; i < enemyShots.length; i++) {
            if (enemyShots[i][3] == 1) {
                enemyShots[i][1] += speed;
            }
        }
        for (int i = 0; i < potionDrops.length; i++) {
            if (potionDrops[i][3] == 1) {
                potionDrops[i][1] += speed;
                if ((potionDrops[i][1] > limit && direction == 3) || (potionDrops[i][1] < limit && direction == 0)) {
                    potionDrops[i][3] = 0;
                }
            }
        }
    }

    /**
     * 切屏滚动：每次移动 4 像素，滚满 176 像素后载入下一屏地图。
     */
    public void stepTurnScroll() {
        // eventCodes[2] selects the switch: cases 0 and 1 move everything by -4 on y and x, cases 2
        // and 3 by +4 on x and y. Each call is one step, so a full 176-pixel screen takes 44
        // calls.
        switch (eventCodes[2]) {
            case 0:
                if (scrollOffset[1] + 176 >= 4) {
                    scrollOffset[1] -= 4;
                    offsetY -= 4;
                    // The player rides along with the map in 4-pixel steps, with the last step
                    // clamped to land on -176.
                    playerState[1] -= 4;
                } else {
                    offsetY -= (scrollOffset[1] + 176);
                    playerState[1] -= (scrollOffset[1] + 176);
                    scrollOffset[1] -= scrollOffset[1] + 176;
                }
                // Enemies pushed above y 0 by this step are removed.
                scrollY(-4, 0, 0);
                // The scroll only ends on an exact match, so scrollOffset must start at a multiple of
                // 4 for the -4 steps to land on -176.
                if (scrollOffset[1] != -176) {
                    break;
                }
                // 滚动完毕，复位状态
                eventCodes[6] = 0;
                // The turn is complete. The neighbour's header becomes the new scroll direction.
                eventCodes[2] = eventCodes[1];
                scrollDone = true;
                offsetX = 0;
                offsetY = 0;
                scrollOffset[1] = 0;
                playerState[3] = 0;
                playerState[4] = 0;
                // The two 11x11 grids act as a pair: the one being kept is copied into tiles,
                // and altTiles is refilled with the layer after eventCodes[4].
                if (eventCodes[2] == 1) {
                    for (int i = 0; i < 11; i++) {
                        System.arraycopy(altTiles[i], 0, tiles[i], 0, 11);
                    }
                    eventCodes[0] = eventCodes[1];
                    eventCodes[3] = eventCodes[4];
                    loadLevelLayer((byte) (eventCodes[4] + 1), altTiles, 1, 1);
                } else {
                    loadLevelLayer((byte) (eventCodes[4] + 1), tiles, 0, 1);
                }
                break;
            case 1:
                if (scrollOffset[0] + 176 >= 4) {
                    playerState[0] -= 4;
                    scrollOffset[0] -= 4;
                    offsetX -= 4;
                } else {
                    playerState[0] -= (scrollOffset[0] + 176);
                    offsetX -= (scrollOffset[0] + 176);
                    scrollOffset[0] -= (scrollOffset[0] + 176);
                }
                // Horizontal case of the same step: the player and the map move 4 px left, and
                // enemies left of x -40 at rest are removed.
                scrollX(-4, -40, 1);
                if (scrollOffset[0] == -176) {
                    // 滚动完毕，复位状态
                    eventCodes[6] = 0;
                    // When the new direction is up, only tiles is reloaded. Otherwise the
                    // neighbour becomes current and the next layer fills altTiles.
                    eventCodes[2] = eventCodes[1];
                    scrollDone = true;
                    offsetX = 0;
                    offsetY = 0;
                    scrollOffset[0] = 0;
                    playerState[3] = 0;
                    playerState[4] = 0;
                    if (eventCodes[2] == 3) {
                        loadLevelLayer((byte) (eventCodes[4] + 1), tiles, 0, 1);
                    } else {
                        for (int i = 0; i < 11; i++) {
                            System.arraycopy(altTiles[i], 0, tiles[i], 0, 11);
                        }
                        eventCodes[0] = eventCodes[1];
                        eventCodes[3] = eventCodes[4];
                        loadLevelLayer((byte) (eventCodes[4] + 1), altTiles, 1, 1);
                    }
                }
                break;
            case 2:
                // Leftward turn: the player and map move 4 px right until scrollOffset[0] reaches
                // 176.
                if (176 - scrollOffset[0] >= 4) {
                    scrollOffset[0] += 4;
                    offsetX += 4;
                    playerState[0] += 4;
                } else {
                    offsetX += (176 - scrollOffset[0]);
                    playerState[0] += (176 - scrollOffset[0]);
                    scrollOffset[0] += (176 - scrollOffset[0]);
                }
                scrollX(4, 176, 2);
                if (scrollOffset[0] == 176) {
                    // 滚动完毕，复位状态
                    eventCodes[6] = 0;
                    // For the leftward and upward turns the new direction comes from the current
                    // layer's header in eventCodes[0].
                    eventCodes[2] = eventCodes[0];
                    scrollDone = true;
                    offsetX = 0;
                    offsetY = 0;
                    scrollOffset[0] = 0;
                    playerState[3] = 0;
                    playerState[4] = 0;
                    if (eventCodes[2] == 0) {
                        loadLevelLayer((byte) (eventCodes[3] + 1), altTiles, 1, 1);
                    } else {
                        // This is the mirror of case 1: tiles is copied into altTiles, and the
                        // level indexes [1] and [4] take [0] and [3].
                        for (int i = 0; i < 11; i++) {
                            System.arraycopy(tiles[i], 0, altTiles[i], 0, 11);
                        }
                        eventCodes[1] = eventCodes[0];
                        eventCodes[4] = eventCodes[3];
                        loadLevelLayer((byte) (eventCodes[3] + 1), tiles, 0, 1);
                    }
                }
                break;
            case 3:
                // Upward turn: 4-pixel steps until scrollOffset[1] reaches 176, dropping enemies
                // below y 216.
                if (176 - scrollOffset[1] >= 4) {
                    scrollOffset[1] += 4;
                    offsetY += 4;
                    playerState[1] += 4;
                } else {
                    offsetY += (176 - scrollOffset[1]);
                    playerState[1] += (176 - scrollOffset[1]);
                    scrollOffset[1] += (176 - scrollOffset[1]);
                }
                scrollY(4, 216, 3);
                if (scrollOffset[1] == 176) {
                    // 滚动完毕，复位状态
                    eventCodes[6] = 0;
                    eventCodes[2] = eventCodes[0];
                    scrollDone = true;
                    offsetX = 0;
                    offsetY = 0;
                    scrollOffset[1] = 0;
                    playerState[3] = 0;
                    playerState[4] = 0;
                    if (eventCodes[2] == 1) {
                        loadLevelLayer((byte) (eventCodes[3] + 1), altTiles, 1, 1);
                    } else {
                        for (int i = 0; i < 11; i++) {
                            System.arraycopy(tiles[i], 0, altTiles[i], 0, 11);
                        }
                        eventCodes[1] = eventCodes[0];
                        eventCodes[4] = eventCodes[3];
                        loadLevelLayer((byte) (eventCodes[3] + 1), tiles, 0, 1);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void loadAttributes() {
        DataInputStream fileStream;
        InputStream inputStream = null;
        StringBuffer buffer = null;
        try {
            // attribute.bin holds UTF-16 strings ending in '$' (7 about lines, 6 menu labels, 5
            // pause labels), then signed bytes: 35 for levelData, 18 for spriteSizes, 36 each for
            // the two box tables and 120 for damageTable.
            inputStream = getClass().getResourceAsStream("/attribute.bin");
            fileStream = new DataInputStream(inputStream);
            buffer = new StringBuffer();
            // 文本以 '$' 结尾
            for (int i = 0; i < aboutLines.length; i++) {
                buffer.delete(0, buffer.length());
                char ch = fileStream.readChar();
                while (ch != '$') {
                    buffer.append(ch);
                    ch = fileStream.readChar();
                }
                aboutLines[i] = buffer.toString();
            }
            // These entries are read first and then replaced, so the read above still has to
            // consume them to keep the stream aligned. aboutLines needs at least 7 slots.
            aboutLines[0] = "发行商:";
            aboutLines[1] = "示例发行商";
            aboutLines[2] = "公司网站:www.publisher.example";
            aboutLines[3] = "客服电话:000-00000000";
            aboutLines[4] = "客服邮箱:";
            aboutLines[5] = "support@publisher.example";
            aboutLines[6] = "开发商:示例开发组";
            // The reads follow the array lengths, so resizing any of them moves every value read
            // after it.
            for (int i = 0; i < labels.length; i++) {
                buffer.delete(0, buffer.length());
                char ch = fileStream.readChar();
                while (ch != '$') {
                    buffer.append(ch);
                    ch = fileStream.readChar();
                }
                labels[i] = buffer.toString();
            }
            for (int i = 0; i < gameMenuLabels.length; i++) {
                buffer.delete(0, buffer.length());
                char ch = fileStream.readChar();
                while (ch != '$') {
                    buffer.append(ch);
                    ch = fileStream.readChar();
                }
                gameMenuLabels[i] = buffer.toString();
            }
            for (int i = 0; i < levelData.length; i++) {
                for (int j = 0; j < levelData[i].length; j++) {
                    levelData[i][j] = fileStream.readByte();
                }
            }
            for (int i = 0; i < spriteSizes.length; i++) {
                for (int j = 0; j < spriteSizes[i].length; j++) {
                    spriteSizes[i][j] = fileStream.readByte();
                }
            }
            for (int i = 0; i < bodyBoxes.length; i++) {
                for (int j = 0; j < bodyBoxes[i].length; j++) {
                    bodyBoxes[i][j] = fileStream.readByte();
                }
            }
            for (int i = 0; i < magicBoxes.length; i++) {
                for (int j = 0; j < magicBoxes[i].length; j++) {
                    magicBoxes[i][j] = fileStream.readByte();
                }
            }
            for (int i = 0; i < damageTable.length; i++) {
                for (int j = 0; j < damageTable[i].length; j++) {
                    for (int k = 0; k < damageTable[i][j].length; k++) {
                        damageTable[i][j][k] = fileStream.readByte();
                    }
                }
            }
        } catch (IOException e) {
            // A read failure leaves the remaining tables at 0.
            e.printStackTrace();
        }
    }



    /**
     * 绘制小箭头：direction 为 0 向上、1 向下、2 向右。
     */
    private void drawArrow(Graphics g, int startX, int startY, int direction, int color) {
        // Resets the clip to the whole screen, so callers can draw the arrow outside their own
        // clip.
        g.setClip(0, 0, 240, getHeight());
        g.setColor(color);
        switch (direction) {
            case 0:
                // Direction 0 is a 5-pixel shaft from startY - 5 to startY with a two-pixel head
                // at the top, direction 1 points down from startY, and direction 2 points right at
                // startY + 4.
                g.drawLine(startX + 2, startY - 5, startX + 2, startY - 5 + 5);
                g.drawLine(startX + 2 - 2, startY - 5 + 2, startX + 2, startY - 5);
                g.drawLine(startX + 2 + 2, startY - 5 + 2, startX + 2, startY - 5);
                break;
            case 1:
                g.drawLine(startX + 2, startY + 5 - 5, startX + 2, startY + 5);
                g.drawLine(startX + 2 - 2, startY + 5 - 2, startX + 2, startY + 5);
                g.drawLine(startX + 2 + 2, startY + 5 - 2, startX + 2, startY + 5);
                break;
            case 2:
                g.drawLine(startX + 4 - 5, startY + 4, startX + 4, startY + 4);
                g.drawLine(startX + 4 - 2, startY + 4 - 2, startX + 4, startY + 4);
                g.drawLine(startX + 4 - 2, startY + 4 + 2, startX + 4, startY + 4);
                break;
            default:
                break;
        }
        // animFrame cycles 0, 1, 2, advancing once per arrow drawn.
        animFrame++;
        if (animFrame == 3) {
            animFrame = 0;
        }
    }

    /**
     * 按朝向检查前方是否可通行，距上次移动超过 300 毫秒时置移动标志。
     */
    public void tryStartWalking() {
        // A move is allowed only when heldDirection equals the facing (playerState[2]) and more than
        // 300 ms have passed since the turn to that direction (timestamps[direction]). Vertical moves
        // probe two points, 5 pixels in from each side of a 16-pixel body, while horizontal moves
        // probe one. playerState[8] extends the probe ahead.
        switch (playerState[2]) {
            case 0:
                if (System.currentTimeMillis() - timestamps[0] > 300 && heldDirection == 0) {
                    if (isPassable(playerState[0] + 5, playerState[1] - 2 + playerState[8], true, 0)
                            && isPassable(playerState[0] + 16 - 5, playerState[1] - 2 + playerState[8], true, 0)) {
                        playerState[3] = 1;
                    }
                }
                break;
            case 1:
                if (System.currentTimeMillis() - timestamps[1] > 300 && heldDirection == 1) {
                    if (isPassable(playerState[0] + 16 - 1 + playerState[8], playerState[1] - 5, true, 0)) {
                        playerState[3] = 1;
                    }
                }
                break;
            case 2:
                if (System.currentTimeMillis() - timestamps[2] > 300 && heldDirection == 2) {
                    if (isPassable(playerState[0] + 2 - playerState[8], playerState[1] - 5, true, 0)) {
                        playerState[3] = 1;
                    }
                }
                break;
            case 3:
                if (System.currentTimeMillis() - timestamps[3] > 300 && heldDirection == 3) {
                    if (isPassable(playerState[0] + 5, playerState[1] - 5 - playerState[8], true, 0)
                            && isPassable(playerState[0] + 16 - 5, playerState[1] - 5 - playerState[8], true, 0)) {
                        playerState[3] = 1;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 绘制先知对话画面，对话结束后按场景切换。
     */
    public void drawInfoScreen(Graphics g) {
        // Prologue and ending screen: the prophet panel, a walking player sprite, and the story
        // text scrolling in the lower box.
        ensureImage(18);
        drawFrame(g, 0, 0, getWidth() - 1, getHeight() - 1);
        /* 画先知头像（图片） */
        g.drawImage(images[18], 13, 4, Graphics.TOP | Graphics.LEFT);
        g.setColor(0, 0, 0);
        g.drawString("先知", 40, 15, Graphics.TOP | Graphics.LEFT);
        // The sprite is drawn 130 px left of playerState[0] and clipped to one 14x18 frame.
        g.setClip(playerState[0] - 130, playerState[1] - playerState[6], playerState[5], playerState[6]);
        // 动画帧计数
        playerState[4]++;
        if (playerState[4] == 4) {
            playerState[4] = 0;
        }
        // The counter runs 0..3 and shows cells 3, 4, 3, 5 as it loops.
        if (playerState[4] == 0 || playerState[4] == 2) {
            g.drawImage(images[17], playerState[0] - playerState[5] * 3 - 130, playerState[1] - playerState[6], Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(images[17], playerState[0] - playerState[5] * (4 + playerState[4] / 2) - 130, playerState[1] - playerState[6], Graphics.TOP | Graphics.LEFT);
        }

        // The dialog stays up, with elapsed counting frames, until storyScrollDone is set.
        if (!storyScrollDone) {
            drawHelpBox(5, getHeight() - 45, 235, 88, textBuffer.toString(), g, true, 3);
            elapsed++;
        } else {
            // When the story ends, the prologue starts play and the ending returns to the title,
            // freeing the play images.
            if (screenState == STATE_PROLOGUE) {
                startNewLevel();
            } else if (screenState == STATE_ENDING) {
                stopMusic();
                // 释放除 13 号以外的 7~30 号图片
                for (int i = 7; i < 31; i++) {
                    if (i != 13) {
                        images[i] = null;
                    }
                }
                ensureImage(0);
                ensureImage(1);
                ensureImage(40);
                screenState = STATE_TITLE;
                frameTimer = 0;
            }
        }
    }

    /**
     * 播放 MIDI 音乐
     * @param id 音乐编号，对应 music/ 下的文件
     * @param mode 播放次数，负数为无限循环
     */
    public void playTrack(int id, int mode) {
        try {
            if (musicEnabled) {
                // A new Player is built only when none exists or the track differs. The old one is
                // stopped and closed first.
                if (midi == null || loadedTrack != id) {
                    if (midi != null) {
                        midi.stop();
                        midi.close();
                        midi = null;
                        Thread.sleep(20);
                    }

                    // Tracks are read from music/<id>.mid and played as MIDI, with this canvas as
                    // the listener.
                    midi = Manager.createPlayer(getClass().getResourceAsStream("music/" + id + ".mid"), "audio/midi");
                    midi.addPlayerListener(this);
                }
                midi.stop();
                // Mode below 0 loops forever and mode n plays n times in all, so n - 1 replays.
                // Mode 0 keeps the current replay count.
                if (mode < 0) {
                    replay = -1;
                } else if (mode > 0) {
                    replay = mode - 1;
                }
                loadedTrack = id;
                this.currentTrack = id;
                midi.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止音乐播放
     */
    public void stopMusic() {
        // Stops without closing, so playTrack can restart the same Player.
        if (midi != null) {
            try {
                midi.stop();
            } catch (Exception e) {
            }
        }
    }

    /**
     * 若仍有剩余播放次数，则重新播放当前音乐。
     */
    private void resumeMusic() {
        // Restarts the last track with the replay count left, unless the sound is off or no
        // replays remain.
        if (musicEnabled && replay != 0) {
            playTrack(currentTrack, replay);
        }
    }

    /**
     * 播放器事件回调：播放结束时按剩余次数重播，负数时无限循环。
     */
    public void playerUpdate(Player player, String msg, Object event) {
        try {
            // At the end of media the player restarts while replays remain, or forever when replay
            // is negative.
            if (msg == PlayerListener.END_OF_MEDIA) {
                if (replay > 0) {
                    player.start();
                    replay--;
                } else if (replay < 0) {
                    player.start();
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * 按需加载图片，已加载或编号为 1 时跳过。
     */
    public void ensureImage(int res) {
        // Images already loaded are kept, and number 1 is never loaded here.
        if (images[res] != null) {
            return;
        }
        if (res == 1) {
            return;
        }
        // The file name is the number itself: image 37 is /37.png.
        images[res] = loadImage(String.valueOf(res));
    }

    /**
     * 加载图片，失败时返回 null
     */
    public Image loadImage(String id) {
        Image image = null;
        try {
            // Any failure gives null.
            image = Image.createImage("/" + id + ".png");
        } catch (Exception e) {
        }
        return image;
    }

    /**
     * 加载前 count 张图片
     */
    private void loadResource(int count) {
        try {
            // Loads images 0..count-1 in order and stops at the first exception.
            for (int i = 0; i < count; i++) {
                ensureImage(i);
            }
        } catch (Exception e) {
        }
    }

    private void drawLoadingScreen(Graphics gfx) {
        // 背景渐变
        gfx.setColor(0x000000);
        gfx.fillRect(0, 0, screenWidth, screenHeight);

        // Each y fills two rows, so the band covers halfHeight up to 3*halfHeight-1. Red and
        // green equal y, so halfHeight must stay at or below 256 for valid colour values.
        for (int y = 0; y < halfHeight; y++) {
            gfx.setColor(y, y, Math.min(255, y * 5));
            gfx.drawLine(0, y * 2 + halfHeight, screenWidth, y * 2 + halfHeight);
            gfx.drawLine(0, y * 2 + halfHeight + 1, screenWidth, y * 2 + halfHeight + 1);
        }

        // thirdHeight must be nonzero.
        spinPhase = (spinPhase + 7) % thirdHeight;

        gfx.setColor(0xffffff);
        gfx.drawString("加载中...", 120, 160, Graphics.HCENTER | Graphics.TOP);

        // 星点，随机一颗放大
        for (int i = 0; i < 16; i++) {
            // starX and starY need at least 16 entries.
            drawMarker(gfx, starX[i], starY[i], 1);
        }

        // One random star per frame is drawn as a small cross, which makes the field twinkle.
        int focusIndex = randomInt(16);
        drawMarker(gfx, starX[focusIndex], starY[focusIndex], 2);


        // 底部进度条背景
        gfx.setColor(0xe4dc04);
        // A 101-pixel frame centred above the bottom edge.
        gfx.drawRoundRect((screenWidth - (82 + 19)) / 2, screenHeight - barOffset, 82 + 19, 6, 2, 2);

        // 渐变进度条填充
        for (int i = 0; i < frameTimer; i++) {
            // One bar segment per tick, 2 px apart, shading from orange to green. At 49, the
            // colour is (5, 247, 147).
            gfx.setColor(250 - i * 5, 100 + i * 3, i * 3);
            gfx.fillRect((screenWidth - (82 + 19)) / 2 + 2 + i * 2, screenHeight - barOffset + 2, 1, 3);
        }

        // Leaves the full screen as the clip for whatever is drawn next.
        gfx.setClip(0, 0, screenWidth, screenHeight);
    }


    private void drawMarker(Graphics gfx, int x, int y, int size) {
        // Size 1 is a single pixel. Size 2 draws a 5-pixel cross with a small square over it.
        if (size == 1) {
            gfx.drawLine(x, y, x, y);
        } else if (size == 2) {
            gfx.drawLine(x - size, y, x + size, y);
            gfx.drawLine(x, y - size, x, y + size);
            gfx.drawRect(x - 1, y - 1, size, size);
        }
    }
}
