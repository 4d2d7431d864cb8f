import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable, PlayerListener
{
    private Lqs host;
    private Image[] bufferImages = new Image[12];
    private Graphics[] bufferGraphics = new Graphics[12];
    private boolean gameRunning = true;
    private byte[] scrollRow = new byte[12];
    private byte facing2;
    private byte offsetY;
    private byte frameTick;
    private byte[][] tiles = new byte[11][11];
    private byte[][] altTiles = new byte[11][11];
    private byte[] eventCodes = new byte[11];
    private int[] scrollOffset = new int[2];
    private byte[] unlockFlags = new byte[19];
    private int[] playerPos = new int[22];
    private int[] items;
    private int[][] effects;
    private int[][] enemies;
    private byte attackCycle;
    private byte[][] enemyFrames;
    private byte[][] actorFlags;
    private int[][][] actorParts;
    private byte[][] spriteSizes;
    private byte[][] attackTable;
    private byte[][] defenseTable;
    private boolean bossSpawned;
    private byte[][] freeSlots;
    private byte freeCount;
    private int[][] objectTable = new int[27][6];
    private byte[][][] animFrames;
    private byte[] hitCosts =
    { 5, 10, 5, 5, 20, 15, 15, 25, 20 };
    private byte[] durationList =
    { 3, 6, 1, 3, 12, 8, 30, 40, 60 };
    private int[][][] animFrames2 = new int[4][4][2];
    private byte[][] cells = new byte[4][5];
    private byte[] animFrame2 = new byte[2];
    private byte[][] attackFlags = new byte[4][2];
    private final int[][] panelColors =
    { { 5407430, 3234204, 5876991 }, { 5425094, 3250836, 8716287 }, { 5425011, 3250762, 8716197 },
            { 8421568, 6513584, 12369118 } };
    private int[][] bonusTable = new int[4][4];
    private byte[][] bonus =
    { { 0, 50 }, { 0, 50 }, { 0, 50 }, { 0, 5 } };

    private byte[] chargeCosts =
    { 20, 50, 80, 100 };
    private String[] potionLabels =
    { "\u6062\u590d50\u70b9\u4f53\u529b", "\u6062\u590d50\u70b9\u9b54\u6cd5",
            "\u6062\u590d50\u70b9\u98de\u9f99\u9b54\u6cd5", "\u6b64\u79cd\u836f\u6c34\u5df2\u7528\u5b8c",
            "\u65e0\u9700\u4f7f\u7528\u6b64\u836f\u6c34" };
    private byte menuIndex;
    private byte cursorIndex;
    private byte frameCounter;
    private String[][] menuLabels =
    {
            { "\u8749\u7fbd\u4e4b\u6756 ", "\u5343\u8bdb\u4e4b\u6756 ", "  \u9b3c\u795e\u6740",
                    "  \u6151\u9b42\u6756" },
            { "    \u7d2b\u6028 ", "    \u7130\u7687 ", "\u82cd\u96f7\u5bd2\u94c1", "\u98ce\u5203\u6c99\u6d41" },
            { "  \u96f7\u5207 ", "\u80e1\u8776\u95ea", "  \u4e91\u96c0 ", "    " },
            { "\u8865\u8840\u836f\u6c34", "\u9b54\u6cd5\u836f\u6c34", "\u795e\u9f99\u836f\u6c34",
                    "\u7cbe\u795e\u836f\u6c34" } };
    private String[] weaponNames =
    { "\u795e\u5251\u7130\u7687", "\u795e\u5f13\u80e1\u8776\u95ea",
            "\u795e\u6756\u5343\u8bdb\u4e4b\u6756", "\u795e\u5251\u82cd\u96f7\u5bd2\u94c1",
            "\u795e\u6756\u9b3c\u795e\u6740", "\u795e\u5251\u98ce\u5203\u6c99\u6d41", "\u795e\u6756\u6151\u9b42\u6756",
            "\u795e\u5f13\u4e91\u96c0", "\u8865\u8840\u836f\u6c34", "\u9b54\u6cd5\u836f\u6c34",
            "\u795e\u9f99\u836f\u6c34", "\u7cbe\u795e\u529b\u836f\u6c34" };
    private int[] counters = new int[2];
    private int[][] bonuses;
    private int[][] bullets;
    /**
     * This is 11 tiles of 16 pixels, 176, matching the 11 by 11 layer arrays.
     */
    private final int mapWidth = 11 * 16;
    private final int mapHeight = 11 * 16;
    private byte[][] levelData;
    private String[] labels;
    private String[] hintLabels;
    private short[] levelOffsets =
    { (short) 2, (short) 48, (short) 90, (short) 152, (short) 212, (short) 252, (short) 294, (short) 338, (short) 366, (short) 394, (short) 422, (short) 444, (short) 730, (short) 972, (short) 1024, (short) 1082, (short) 1124, (short) 1196, (short) 1292, (short) 1338, (short) 1386, (short) 1430, (short) 1508, (short) 1540, (short) 1596, (short) 1622, (short) 1656,
            (short) 1748, (short) 1866, (short) 1906, (short) 2004, (short) 2014, (short) 2080, (short) 2144, (short) 2166, (short) 2200, (short) 2222, (short) 2260, (short) 2326, (short) 2394, (short) 2460, (short) 2470, (short) 2492, (short) 2534, (short) 2582, (short) 2654, (short) 2698, (short) 2772, (short) 2822, (short) 2840, (short) 2906, (short) 2942, (short) 2988, (short) 3066, (short) 3078, (short) 3098, (short) 3118,
            (short) 3142, (short) 3172, };
    private StringBuffer textBuffer = new StringBuffer(200);
    private byte stage2 = 1;
    private byte[] animCounter2 = new byte[2];
    private byte mode = 0;
    private byte pageCount = 0;
    private byte mode2;
    private byte repaintCode;
    private byte[] attributes =
    { 21, 27, 31, 32, 33, 37, 42, 43, 44, 49, 50 };
    private byte[] enemyTypes =
    { 0, 1, 2, 1, 2, 0, 0, 1, 0, 1, 2, 2, 0, 2, 0, 1, 0, 1, 0, 1, 0, 2, 2, 0, 1, 0, 1, 0, 0, 2, 1, 2, 1 };
    private byte animFrame = 0;
    private byte facing = -1;
    private byte alertFlag = 0;
    private boolean inSubMenu = true;
    private byte stage = 0;
    private String[] helpLines;
    private int lastScore;
    private int frameTimer = 0;
    private Image logoImage;
    public Random random;
    private int originY;
    private int originX;
    private int timer;
    private int frameCounter2;
    private int halfHeight;
    private int thirdHeight;
    private int hudValue;
    private int hudDelta;
    private int[] barX = new int[16];
    private int[] barY = new int[16];
    private int spinPhase = 0;
    private int barOffset = 25;
    private int screenWidth = getWidth();
    private int screenHeight = getHeight();
    private Image[] images;
    private byte hudAlpha = 47;
    private final byte STATE_RESULT_SCREEN = 11;
    private final byte STATE_VICTORY = 12;
    private final byte STATE_DEATH = 13;
    private final byte STATE_CUTSCENE = 14;
    private final byte STATE_GAME_CLEAR = 15;
    private final byte STATE_DIALOG = 19;
    private final byte STATE_BATTLE_INTRO = 21;
    private final byte STATE_WORLD_MAP_TRANS = 22;
    private final byte STATE_WORLD_MAP = 23;
    private final byte STATE_CONFIRM_EXIT = 24;
    private final byte STATE_SKILL_LEARN = 25;
    public boolean autoRepeat = true;
    public boolean menuActive = false;
    private final byte STATE_MAIN_MENU = 26;
    private final byte STATE_FADE_OUT = 27;
    private final byte STATE_WORLD_MAP_2 = 28;
    private final byte STATE_BATTLE = 29;
    private final byte STATE_SUMMON = 30;
    private final byte STATE_SUMMON_2 = 31;
    private final byte STATE_SUMMON_3 = 32;
    private final byte DIR_DOWN = 0;
    private final byte DIR_LEFT = 1;
    private final byte DIR_RIGHT = 2;
    private final byte DIR_UP = 3;
    private final byte DIR_NONE = 4;
    private final byte DIR_BACK = 5;
    private final int highlightColor = 11579597;
    private int[] ampersandIndices = new int[50];
    private static final Random random2 = new Random(System.currentTimeMillis());
    public Thread gameThread;
    private RecordStore saveStore = null;
    private byte frameInterval = 100;
    public byte screenState;
    public byte paintReady;
    public byte cursorRow = 0;
    public byte blinkCount = 0;
    public boolean dialogOpen = false;
    public long lastTime;
    public long frameElapsed;
    private long[] timestamps = new long[4];
    private final int frameDelay = 16;
    private final int viewTiles = 18;
    private final int minLevel = 1;
    private final int maxLevel = 3;
    private int elapsed;
    private boolean gameOver = false;
    private int lastKey = -1;
    private int frameCounter3 = -1;
    private int loopRemaining = 0;
    private Player musicPlayer;
    private boolean musicEnabled = true;
    private int musicTrack = 1;
    private boolean needsReset = true;
    private byte optionIndex;
    private Image dragonImage;

    public GameCanvas(Lqs host)
    {
        this.host = host;
        for (int i = 0; i < bufferImages.length; i++)
        {
            // There are twelve off-screen strips, each 12 tiles wide and 1 tile high (192 by 16
            // pixels).
            bufferImages[i] = Image.createImage(12 * 16, 1 * 16);
            bufferGraphics[i] = bufferImages[i].getGraphics();
        }

        enemies = new int[10][17];
        enemyFrames = new byte[9][3];
        actorFlags = new byte[10][5];
        actorParts = new int[10][3][2];
        helpLines = new String[7];
        labels = new String[6];
        hintLabels = new String[5];

        levelData = new byte[5][7];
        spriteSizes = new byte[9][2];
        attackTable = new byte[9][4];
        defenseTable = new byte[9][4];
        animFrames = new byte[3][4][10];
        // These two entries are set only here. resetGameState leaves them unchanged.
        playerPos[5] = 14;
        playerPos[6] = 18;

        try
        {
            logoImage = Image.createImage("/logo1.png");
            dragonImage = Image.createImage("/dragon.png");
        }
        catch (Exception e2)
        {}

        // This centres a 128 by 128 area. A 176-wide screen gives 24. It goes negative on screens
        // smaller than 128.
        originX = (screenWidth - 128) / 2;
        originY = (screenHeight - 128) / 2;
        halfHeight = screenHeight / 2;
        thirdHeight = screenHeight / 3;
        random = new Random(System.currentTimeMillis());
        for (int i = 0; i < 12; i++)
        {
            barX[i] = (short) randomBelow(screenWidth);
            barY[i] = (short) randomBelow(thirdHeight);
        }
        // the last bars must land in the lower half; retry until they do
        for (int i = 12; i < 16; i++)
        {
            barX[i] = (short) randomBelow(screenWidth);
            // Values below halfHeight are redrawn, so the kept values are at least halfHeight and
            // come from the range below two thirds of the height.
            barY[i] = (short) randomBelow(thirdHeight * 2);
            if (barY[i] < halfHeight)
                i--;
        }
        // The canvas starts in state -3, below every named STATE_ constant.
        screenState = 0 - 3;
        loadAttributes();

        initTables();
    }

    public void startGameThread()
    {
        // Only the first call starts a thread. Later calls do nothing while gameThread is set.
        if (gameThread == null)
        {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    public void initMapLayers()
    {
        screenState = STATE_WORLD_MAP_TRANS;
        loadLevelLayer(eventCodes[3], tiles, 0, 0);
        loadLevelLayer(eventCodes[4], altTiles, 1, 0);
    }

    public void initTables()
    {
        playerPos[8] = 4;
        // This is derived from playerPos[8]: 16 / 4 = 4. A value of 8 that does not divide 16
        // truncates, and 0 throws.
        playerPos[9] = 16 / playerPos[8];
        attackFlags[3][1] = 3;

        cells[3][0] = 0;
        cells[3][1] = 1;
        cells[3][2] = 2;
        cells[3][3] = 3;

        for (int i = 0; i < 4; i++)
        {
            animFrames2[3][i][0] = 1;
        }

        items = new int[10];
        items[7] = 50;
        items[8] = 80;
    }

    /**
     * Unlike initMapLayers, this also resets the scroll, starts track 1 and places the player at
     * (80,144). It passes 1 instead of 0 as the last argument for the first layer.
     */
    public void startNewLevel()
    {

        screenState = STATE_WORLD_MAP_TRANS;
        resetScroll();
        playTrack(1, -1);
        playerPos[4] = 0;
        playerPos[0] = 80;
        playerPos[1] = 144;

        loadLevelLayer(eventCodes[3], tiles, 0, 1);
        loadLevelLayer(eventCodes[4], altTiles, 1, 0);
    }

    public void resetGameState()
    {
        enemies = null;
        enemies = new int[10][17];
        // The array is replaced, so every entry not set below starts at 0.
        eventCodes = null;
        eventCodes = new byte[11];
        animFrame2[0] = 0;
        playerPos[0] = 146;
        playerPos[1] = getHeight() - 5;
        playerPos[2] = 3;
        playerPos[7] = 0;
        playerPos[8] = 4;
        playerPos[12] = 0;
        playerPos[13] = 0;
        playerPos[14] = 0;
        // Entries 15 to 17 are the current gauge values and 18 to 20 their maximums. They are set
        // equal here, so the status bar starts full. The maximums must stay non-zero.
        playerPos[15] = 300;
        playerPos[16] = 300;
        playerPos[17] = 100;
        playerPos[18] = 300;
        playerPos[19] = 300;
        playerPos[20] = 100;
        items = null;
        items = new int[10];
        // These match the starting values in initTables.
        items[7] = 50;
        items[8] = 80;
        for (int i = 0; i < 4; i++)
            bonus[i][0] = 0;
        stage2 = 1;
        // Row 5 gets 2 in column 0, rows 0 and 5 get 2 in column 1, and every other cell of those
        // columns gets 1.
        for (int i = 0; i < 9; i++)
        {
            if (i != 5)
                enemyFrames[i][0] = 1;
            else
                enemyFrames[i][0] = 2;
            if (i == 0 || i == 5)
                enemyFrames[i][1] = 2;
            else
                enemyFrames[i][1] = 1;
            // This runs on each pass of the outer loop. It sets columns 0 and 2 of actorFlags to 1
            // for every actor.
            for (int j = 0; j < enemies.length; j++)
            {
                actorFlags[j][0] = 1;
                actorFlags[j][2] = 1;
            }
        }
        // For groups 0 to 2, only the first frame flag ends up 1. Group 3 keeps the all-1 frames
        // set in initTables.
        for (int i = 0; i < 3; i++)
        {
            animFrames2[i][0][0] = 1;
            attackFlags[i][1] = 0;
        }
        for (int i = 0; i < 3; i++)
        {
            for (int j = 1; j < 4; j++)
                animFrames2[i][j][0] = 0;
        }

        // Layout 3 draws tiles one map height above altTiles.
        eventCodes[2] = 3;
        eventCodes[3] = 1;
        eventCodes[4] = 0;
        eventCodes[7] = 0;
        eventCodes[9] = 0;
        for (int i = 0; i < scrollOffset.length; i++)
            scrollOffset[i] = 0;

        for (int i = 0; i < unlockFlags.length; i++)
            unlockFlags[i] = 0;
    }

    public void drawMenuBackground(Graphics g)
    {
        // Everything below is drawn relative to (32,56) until the translate back at the end.
        // Returning early would leave the offset on the Graphics.
        g.translate(32, 56);

        // the two map layers are placed next to each other along the scroll direction
        try
        {
            // eventCodes[2] picks the layout. Cases 0 and 1 put altTiles one map length after
            // tiles. Cases 2 and 3 put tiles one map length before altTiles. Case 0 shifts y by
            // mapWidth, which works only because mapWidth equals mapHeight. Any other value draws
            // no map.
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
        // The play area is reset to 176 by 208 in translated coordinates before the overlays,
        // whatever clip the map drawing left.
        g.setClip(0, 0, 176, 208);
        try
        {
            drawEffects(g);
        }
        catch (Exception e)
        {
            System.out.println("drawMedition");
        }

        // Each layer has its own try, so an exception in one layer skips only that layer and the
        // ones after it still draw.
        try
        {
            drawEnemies(g);
        }
        catch (Exception e5)
        {}

        // This is drawn only while playerPos[7] is 0. It comes before drawHero so the hero ends up
        // on top.
        if (playerPos[7] == 0)
            drawLoading(g);
        try
        {
            drawHero(g);
        }
        catch (Exception e9)
        {}

        try
        {
            drawEffects2(g);
        }
        catch (Exception e10)
        {}

        try
        {
            drawEnding(g);
        }
        catch (Exception e11)
        {}

        try
        {
            drawOptions(g);
        }
        catch (Exception e12)
        {}
        // status bar: the three gauges are covered from the right by the used-up share
        try
        {
            g.setClip(0, 174, 176, 208);
            g.drawImage(images[6], 0, 174, 20);
            g.setColor(255, 255, 255);
            // Worked example: with current 150 and maximum 300 the cover starts at x = 11 +
            // 84*150/300 = 53 and is 42 wide. At full value it starts at 95 with width 0. Integer
            // division truncates the width. A zero maximum throws, which the catch absorbs, so the
            // rest of the bar is skipped.
            g.fillRect(11 + 84 * playerPos[15] / playerPos[18], 184, (84 - 84 * playerPos[15] / playerPos[18]), 2);
            g.fillRect(11 + 84 * playerPos[16] / playerPos[19], 190, (84 - 84 * playerPos[16] / playerPos[19]), 2);
            g.fillRect(11 + 84 * playerPos[17] / playerPos[20], 196, (84 - 84 * playerPos[17] / playerPos[20]), 2);
            // The selection box moves 20 pixels per slot: slot 0 is at x 106, slot 1 at 126.
            g.drawRect(106 + animFrame2[0] * 20, 184, 17, 16);

        }
        catch (Exception e14)
        {}

        // The offset is removed first, so the full-screen clip and the dragon image use plain
        // screen coordinates.
        g.translate(-32, -56);
        g.setClip(0, 0, 240, 320);
        // An anchor of 0 is taken as top-left.
        g.drawImage(dragonImage, 0, 0, 0);

    }

}
