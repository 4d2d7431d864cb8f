import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Full-screen game canvas. screenState picks the screen, and keyPressed routes each key by the
 * current screen.
 */
public class GameCanvas extends FullCanvas
        implements Runnable, PlayerListener
{

    private boolean gameRunning; //游戏是否开启
    private byte offsetY;

    private byte frameTick;

    private byte[][] tiles; //瓦片地图数组
    private byte[][] altTiles;
    private byte[] eventCodes;
    private int[] playerPos; //角色的属性
    private int[] actionFlags;
    private int[][] enemies; //怪物属性
    private byte[][] freeSlots;
    private byte freeCount;
    private int[][][] animFrames2;
    private byte[][] cells;
    private byte[] animFrame2;
    private byte[][] attackFlags;
    private byte menuIndex;
    private byte cursorIndex;
    private byte frameCounter;
    private byte[][] levelData;

    private StringBuffer textBuffer; //对话文本
    private byte stage2;
    private byte[] animCounter2;
    private byte mode;
    private byte pageCount;
    private byte mode2; //用于第32屏幕
    private byte repaintCode;
    private byte[] attributes;
    private byte[] enemyTypes;
    private byte animFrame;
    private byte facing;
    private boolean inSubMenu;
    private byte stage;
    private int lastScore;

    private int frameTimer;
    private int timer;
    private int frameCounter2;
    private Image[] sprites; //图片数组
    private final byte maxAttr;
    private final byte cellWidth;
    public boolean autoRepeat;
    public boolean menuActive; //是否在游戏菜单
    private static final Random random = new Random(System.currentTimeMillis());
    public byte screenState;
    public byte paintReady;
    public byte cursorRow;
    public byte blinkCount;
    public boolean dialogOpen;
    public long lastTime;
    private long timestamps[];
    private final int frameDelay;
    private int elapsed;
    private boolean gameOver;
    private boolean musicEnabled;
    private byte optionIndex;


    public final void keyPressed(int keyCode)
    {
        // 将方向键和数字键统一成内部按键码
        int key;
        // Unmapped negative codes become their absolute value.
        if (keyCode >= 0)
        {
            key = keyCode;
        }
        else
        {
            key = -keyCode;
        }

        // Arrow codes and number keys share one code: 1 up, 6 down, 2 left, 5 right, 53 fire.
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

        // -6 and -7 are the FullCanvas left and right soft keys, mapped to 22 and 21.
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

            case 11:
                if (key == 22)
                {
                    loadState(true);
                    sprites[0] = null;
                    ensureImage(17);
                    screenState = 12;
                }

                break;

            case 12:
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
                                menuActive = false;
                                resetGameState();
                                screenState = 19;
                                playTrack(0, -1);
                                elapsed = 0;
                                gameOver = false;
                                loadDialogText(11);
                                gameRunning = true;
                                frameTick = 0;
                                offsetY = 0;
                                break;

                            case 1:
                                menuActive = false;
                                try
                                {
                                    loadState(false);
                                }
                                catch (Exception exception)
                                {
                                    resetGameState();
                                }
                                initMapLayers();
                                // Stages 2 and 4 use track 0, and stages 1, 3 and 5 use track 1.
                                // Any other stage leaves the music as it is.
                                if (stage2 == 2 || stage2 == 4)
                                {
                                    playTrack(0, -1);
                                }
                                else if (stage2 == 1 || stage2 == 3 || stage2 == 5)
                                {
                                    playTrack(1, -1);
                                }
                                gameRunning = true;
                                frameTick = 0;
                                offsetY = 0;
                                break;

                            case 5:
                                dialogOpen = true;
                                break;

                            case 2:
                                screenState = 15;
                                break;

                            case 3:
                                screenState = 13;
                                loadDialogText(58);
                                inSubMenu = true;
                                mode = 0;
                                break;

                            case 4:
                                screenState = 14;
                                break;
                        }
                        break;

                    case 56:
                    case 6:
                        // When lastScore is 0, row 1 is skipped in both directions. Rows wrap over
                        // 0..5 (6 becomes 0, -1 becomes 5), so row 1 cannot be reached at all.
                        if (lastScore == 0 && cursorRow == 0)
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
                        if (!menuActive)
                        {
                            break;
                        }
                        screenState = 21;
                        menuActive = false;
                        if (stage2 == 2 || stage2 == 4)
                        {
                            playTrack(0, -1);
                        }
                        else if (stage2 == 1 || stage2 == 3 || stage2 == 5)
                        {
                            playTrack(1, -1);
                        }
                        break;

                    case 50:
                    case 1:
                        // The mirror of the downward skip, so row 1 stays out of reach while
                        // lastScore is 0.
                        if (lastScore == 0 && cursorRow == 2)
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

            case 13:
                switch (key)
                {
                    default:
                        break;

                    case 56:
                    case 6:
                        if (mode < pageCount)
                        {
                            mode++;
                        }
                        break;

                    case 21:
                        // inSubMenu tells which menu opened the help pages: true from the main
                        // menu (row 3), false from the pause menu.
                        if (inSubMenu)
                        {
                            screenState = 12;
                            cursorRow = 0;
                            break;
                        }
                        screenState = 21;
                        clearInput();
                        repaint();
                        serviceRepaints();
                        break;

                    case 50:
                    case 1:
                        if (mode > 0)
                        {
                            mode--;
                        }
                        break;
                }
                break;

            case 14:
                if (key == 21)
                {
                    screenState = 12;
                    cursorRow = 0;
                }
                break;

            case 15:
                if (key == 22 || key == 53)
                {
                    if (optionIndex == 1)
                    {
                        screenState = 12;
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
                    // There are only two rows, so up and down both flip between them.
                    optionIndex = (byte)((optionIndex + 1) % 2);
                }
                break;

            case 19:
                if (key == 22 || key == 53)
                {
                    startNewLevel();
                }
                break;

            case 21:
                try
                {
                    switch (key)
                    {
                        default:
                            break;

                        case 1: // '\001'
                        case 50:
                            facing = 3;
                            // Movement is taken only when playerPos[7] and eventCodes[6] are 0 and
                            // no action is running (playerPos[3] == 2).
                            if (playerPos[7] == 0 && eventCodes[6] == 0 && playerPos[3] != 2)
                            {
                                // The first press in a new direction only turns the player and
                                // stamps the time for that direction. A second press is needed to
                                // step.
                                if (playerPos[2] != 3)
                                {
                                    playerPos[2] = 3;
                                    timestamps[3] = System.currentTimeMillis();
                                    break;
                                }
                                // Up and down test two points, 5 px in from each edge of the 16 px
                                // wide sprite. Left and right test a single point. playerPos[8] is
                                // added on the side of travel.
                                if (isPassable(playerPos[0] + 5, playerPos[1] - 5 - playerPos[8], true, 0) && isPassable(playerPos[0] + 16 - 5, playerPos[1] - 5 - playerPos[8], true, 0))
                                {
                                    playerPos[3] = 1;
                                }
                            }
                            break;

                        case 2: // '\002'
                        case 52:
                            facing = 2;
                            if (playerPos[7] == 0 && eventCodes[6] == 0 && playerPos[3] != 2)
                            {
                                if (playerPos[2] != 2)
                                {
                                    playerPos[2] = 2;
                                    timestamps[2] = System.currentTimeMillis();
                                }
                                else if (isPassable(playerPos[0] + 2 - playerPos[8], playerPos[1] - 5, true, 0))
                                {
                                    playerPos[3] = 1;
                                }
                            }
                            break;

                        case 21:
                            paintReady = screenState;
                            screenState = 26;
                            resetScroll();
                            break;

                        case 5: // '\005'
                        case 54:
                            facing = 1;
                            if (playerPos[7] == 0 && eventCodes[6] == 0 && playerPos[3] != 2)
                            {
                                if (playerPos[2] != 1)
                                {
                                    playerPos[2] = 1;
                                    timestamps[1] = System.currentTimeMillis();
                                }
                                else if (isPassable(playerPos[0] + 16 - 1 + playerPos[8], playerPos[1] - 5, true, 0))
                                {
                                    playerPos[3] = 1;
                                }
                            }
                            break;

                        case 6: // '\006'
                        case 56:
                            facing = 0;
                            if (playerPos[7] == 0 && eventCodes[6] == 0 && playerPos[3] != 2)
                            {
                                if (playerPos[2] != 0)
                                {
                                    // Direction codes: 0 down, 1 right, 2 left, 3 up. timestamps
                                    // is indexed by the same code.
                                    playerPos[2] = 0;
                                    timestamps[0] = System.currentTimeMillis();
                                }
                                else if (isPassable(playerPos[0] + 5, playerPos[1] - 2 + playerPos[8], true, 0) && isPassable(playerPos[0] + 16 - 5, playerPos[1] - 2 + playerPos[8], true, 0))
                                {
                                    playerPos[3] = 1;
                                }
                            }
                            break;

                        case 48: // '0'
                            switch (eventCodes[7])
                            {
                                default:
                                    break;

                                case 1: // '\001'
                                    // eventCodes[8] packs the cell as row * 10 + column, so 35
                                    // means row 3, column 5.
                                    tiles[eventCodes[8] / 10][eventCodes[8] % 10] = 53;
                                    break;

                                case 2: // '\002'
                                    altTiles[eventCodes[8] / 10][eventCodes[8] % 10] = 53;
                                    break;
                            }
                            // eventCodes[7] still holds its old value here because the switch
                            // above does not change it. Every branch below sets it above 2, so the
                            // same cell cannot be opened twice, and page turning in state 30 is
                            // also held off.
                            if (eventCodes[7] == 1 || eventCodes[7] == 2)
                            {
                                switch (eventCodes[8])
                                {
                                    default:
                                        // i runs from 0 to 99: 0-20 gives 14 (21%), 21-40 gives 12
                                        // (20%), 41-50 gives 13 (10%), and the remaining 49% give
                                        // 11.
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
                                        // in cells[group], and marks the item in animFrames2.
                                        attackFlags[0][1]++;
                                        cells[0][attackFlags[0][1]] = 3;
                                        animFrames2[0][3][0] = 1;
                                        eventCodes[7] = 9;
                                        break;

                                    case 19:
                                        attackFlags[1][1]++;
                                        cells[1][attackFlags[1][1]] = 2;
                                        animFrames2[1][2][0] = 1;
                                        eventCodes[7] = 6;
                                        break;

                                    case 21:
                                        attackFlags[0][1]++;
                                        cells[0][attackFlags[0][1]] = 2;
                                        animFrames2[0][2][0] = 1;
                                        eventCodes[7] = 7;
                                        break;

                                    case 28:
                                        attackFlags[1][1]++;
                                        cells[1][attackFlags[1][1]] = 3;
                                        animFrames2[1][3][0] = 1;
                                        eventCodes[7] = 8;
                                        break;

                                    case 35:
                                        attackFlags[0][1]++;
                                        cells[0][attackFlags[0][1]] = 1;
                                        animFrames2[0][1][0] = 1;
                                        eventCodes[7] = 5;
                                        break;

                                    case 51:
                                        attackFlags[2][1]++;
                                        cells[2][attackFlags[2][1]] = 1;
                                        animFrames2[2][1][0] = 1;
                                        eventCodes[7] = 4;
                                        break;

                                    case 57:
                                        attackFlags[1][1]++;
                                        cells[1][attackFlags[1][1]] = 1;
                                        animFrames2[1][1][0] = 1;
                                        eventCodes[7] = 3;
                                        break;

                                    case 73:
                                        attackFlags[2][1]++;
                                        cells[2][attackFlags[2][1]] = 2;
                                        animFrames2[2][2][0] = 1;
                                        eventCodes[7] = 10;
                                        break;
                                }
                            }
                            break;

                        case 42: // '*'
                            playerPos[4] = 0;
                            // Cycles 0..2. The image shown before is released before the next one
                            // loads, so only one of images 34 to 36 is held at a time.
                            animFrame2[0]++;
                            if (animFrame2[0] > 2)
                            {
                                animFrame2[0] = 0;
                            }
                            switch (animFrame2[0])
                            {
                                default:
                                    break;

                                case 0: // '\0'
                                    sprites[36] = null;
                                    ensureImage(34);
                                    break;

                                case 1: // '\001'
                                    sprites[34] = null;
                                    ensureImage(35);
                                    break;

                                case 2: // '\002'
                                    sprites[35] = null;
                                    ensureImage(36);
                                    break;
                            }
                            break;

                        case 22: // '\026'
                            screenState = 25;
                            autoRepeat = true;
                            resetScroll();
                            blinkCount = 0;
                            break;

                        case 51: // '3'
                        case 35: // '#'
                            // actionFlags[5] records which key was pressed (2 for #, 1 for 3) even
                            // when the start condition then fails.
                            if (actionFlags[6] == 0)
                            {
                                if (key == 35)
                                {
                                    actionFlags[5] = 2;
                                }
                                else
                                {
                                    actionFlags[5] = 1;
                                }
                                // Key 3 needs playerPos[17] equal to playerPos[20]. The # key
                                // needs either loaded layer (eventCodes[3] or [4]) to be 19 or 30.
                                if (key == 51 && playerPos[17] == playerPos[20] || key == 35 && (eventCodes[3] == 19 || eventCodes[4] == 19 || eventCodes[3] == 30 || eventCodes[4] == 30))
                                {
                                    actionFlags[6] = 1;
                                    actionFlags[4] = 0;
                                    animCounter2[0] = 0;
                                    actionFlags[1] = 216;
                                    actionFlags[0] = 58;
                                }
                            }
                            else if (playerPos[7] == 1 && playerPos[17] == playerPos[20] && key == 51)
                            {
                                actionFlags[4] = 1;
                                checkCollisions();
                                playerPos[17] -= playerPos[20];
                            }
                            break;

                        case 53: // '5'
                            // Starts an action only when the player is idle. playerPos[3] == 2
                            // then blocks the movement keys until it ends.
                            if (playerPos[7] == 0 && playerPos[3] == 0)
                            {
                                playerPos[3] = 2;
                                playerPos[4] = 0;
                            }
                            break;
                    }
                }
                catch (Exception exception1)
                {
                    return;
                }
                break;

            case 29:
                if (key == 22 || key == 53)
                {
                    // Stage 1 is the second option, which goes back to play without any change.
                    if (stage == 1)
                    {
                        screenState = 21;
                        stage = 0;
                        clearInput();
                    }
                    else if (stage == 3)
                    {
                        return;
                    }
                    else
                    {
                        // Stage 3 shows the result message. Its counter starts at 0 and is
                        // advanced by drawSaveDialog, which returns to play after 14 frames.
                        stage = 3;
                        animCounter2[0] = 0;
                        // lastScore grows only when no enemy is on screen, and a non-zero
                        // lastScore unlocks menu row 1.
                        if (!isEnemyVisible())
                        {
                            lastScore++;
                            releaseResources();
                        }
                    }
                }
                else
                {
                    if (key == 6 && stage != 3)
                    {
                        stage = 1;
                        return;
                    }
                    // Down picks the second option (stage 1) and up the first (stage 0). Both are
                    // ignored once the result is showing.
                    if (key == 1 & stage != 3)
                    {
                        stage = 0;
                    }
                }
                break;

            case 27:
                if (key == 22)
                {
                    resetScroll();
                    // Releases images 7 to 30 except 13 before the title images load again.
                    for (int i = 7; i < 31; i++)
                    {
                        if (i != 13)
                        {
                            sprites[i] = null;
                        }
                    }

                    ensureImage(0);
                    ensureImage(1);
                    ensureImage(40);
                    screenState = 11;
                    frameTimer = 0;
                }
                break;

            case 24:
                if (key == 22)
                {
                    resetScroll();
                    for (int j = 7; j < 31; j++)
                    {
                        if (j != 13)
                        {
                            sprites[j] = null;
                        }
                    }

                    ensureImage(0);
                    ensureImage(1);
                    ensureImage(40);
                    screenState = 11;
                    frameTimer = 0;
                }
                break;

            case 25:
                switch (key)
                {
                    default:
                        break;

                    case 1:
                        blinkCount--;
                        if (blinkCount < 0)
                        {
                            blinkCount = 5;
                        }
                        break;

                    case 6:
                        blinkCount++;
                        if (blinkCount > 5)
                        {
                            blinkCount = 0;
                        }
                        break;

                    case 21:
                        screenState = 21;
                        clearInput();
                        break;

                    case 22:
                    case 53:
                        switch (blinkCount)
                        {
                            default:
                                break;

                            case 4:
                                screenState = 12;
                                menuActive = true;
                                ensureImage(40);
                                break;

                            case 0:
                                screenState = 28;
                                loadDialogText(0);
                                showText(textBuffer.toString(), 8, 5);
                                break;

                            case 1:
                                inSubMenu = false;
                                screenState = 13;
                                mode = 0;
                                loadDialogText(58);
                                break;

                            case 2:
                                stage = 0;
                                screenState = 29;
                                break;

                            case 3:
                                screenState = 21;
                                clearInput();
                                break;

                            case 5:
                                dialogOpen = true;
                                break;
                        }
                        break;
                }
                break;

            case 26:
                if (key == 21)
                {
                    // hideNotify can fire while already paused and overwrite the saved state with
                    // 26. Falling back to 21 keeps resume from landing on the pause screen again.
                    screenState = paintReady;
                    if (screenState == 26)
                    {
                        screenState = 21;
                    }
                    if (screenState == 25)
                    {
                        autoRepeat = true;
                    }
                    if (screenState == 19 || screenState == 24)
                    {
                        playTrack(0, -1);
                    }
                    else if (screenState == 21)
                    {
                        if (stage2 == 1 || stage2 == 3 || stage2 == 5)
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

            case 28:
                if (frameCounter == 0)
                {
                    switch (key)
                    {
                        default:
                            break;

                        case 22:
                            // frameCounter 1 locks this screen against further keys until it is
                            // cleared elsewhere.
                            frameCounter = 1;
                            // Column 3 is text only. Columns 0 to 2 equip the chosen item into
                            // playerPos[12..14], and the chosen index is kept in slot 4 of cells
                            // for that column.
                            if (menuIndex != 3)
                            {
                                playerPos[12 + menuIndex] = cells[menuIndex][cursorIndex];
                                cells[menuIndex][4] = cursorIndex;
                            }
                            break;

                        case 5: // '\005'
                            cursorIndex = 0;
                            // Columns wrap 0..3. Right from 3 goes to 0, and the cursor goes back
                            // to the first entry.
                            menuIndex += menuIndex < 3 ? 1 : -3;
                            break;

                        case 1: // '\001'
                            // Rows wrap over 0..attackFlags[menuIndex][1]. Up from 0 jumps to the
                            // last item.
                            cursorIndex -= cursorIndex > 0 ? 1 : (byte) -attackFlags[menuIndex][1];
                            break;

                        case 6: // '\006'
                            // Down from the last item jumps back to 0.
                            cursorIndex += cursorIndex < attackFlags[menuIndex][1] ? 1 : (byte) -attackFlags[menuIndex][1];
                            break;

                        case 21:
                            screenState = 21;
                            cursorIndex = 0;
                            menuIndex = 0;
                            clearInput();
                            break;

                        case 2: // '\002'
                            cursorIndex = 0;
                            // Left from column 0 adds 3 and lands on column 3.
                            menuIndex -= menuIndex > 0 ? 1 : -3;
                            break;
                    }
                    if (key == 1 || key == 6 || key == 2 || key == 5)
                    {
                        if (menuIndex <= 2)
                        {
                            // The text index is item id + column * 4. For example, item 3 in
                            // column 2 shows text 11. Column 3 shows texts from 54 on.
                            loadDialogText(cells[menuIndex][cursorIndex] + (menuIndex * 4));
                        }
                        else if (menuIndex == 3)
                        {
                            loadDialogText(cursorIndex + 54);
                        }
                        showText(textBuffer.toString(), 8, 5);
                    }
                }
                break;

            case 30:
                if (key == 53 && eventCodes[7] <= 2)
                {
                    mode++;
                    if (mode > pageCount)
                    {
                        screenState = 21;
                    }
                }
                break;

            case 32:
                if (key == 53)
                {
                    mode++;
                    int j;
                    if (eventCodes[9] < 19)
                    {
                        // attributes holds the first text index of each event, so the part count
                        // is the next start minus this one. If attributes[0]=5 and
                        // attributes[1]=8, event 9 has 3 parts. Event 19 always has 4.
                        j = attributes[(eventCodes[9] - 9) + 1] - attributes[eventCodes[9] - 9];
                    }
                    else if (eventCodes[9] == 19)
                    {
                        j = 4;
                    }
                    else
                    {
                        j = 0;
                    }
                    // Only moves to the next part once every page of the current one has been
                    // shown.
                    if (mode > pageCount && mode2 < j - 1)
                    {
                        mode2++;
                        repaintCode++;
                        // Part text index = start of this event + part number.
                        loadDialogText(mode2 + attributes[eventCodes[9] - 9]);
                        if (enemyTypes[(eventCodes[9] - 9) + mode2] == 2)
                        {
                            showText(textBuffer.toString(), 2, 10);
                        }
                        else
                        {
                            showText(textBuffer.toString(), 2, 6);
                        }
                    }
                    else if (mode > pageCount && mode2 >= j - 1)
                    {
                        repaintCode++;
                        if (eventCodes[9] < 19)
                        {
                            screenState = 21;
                        }
                        else if (eventCodes[9] == 19)
                        {
                            screenState = 24;
                            resetScroll();
                            playTrack(0, -1);
                            // The ending screen puts the player at pixel (146, 171).
                            playerPos[0] = 146;
                            playerPos[1] = 171;
                            loadDialogText(12);
                        }
                        // Events 10, 14 and 18 clear field 14 of every live enemy of type 6, 7 or
                        // 8.
                        if (eventCodes[9] == 10 || eventCodes[9] == 14 || eventCodes[9] == 18)
                        {
                            for (int k = 0; k < enemies.length; k++)
                            {
                                if (enemies[k][4] >= 1 && (enemies[k][3] == 6 || enemies[k][3] == 7 || enemies[k][3] == 8))
                                {
                                    enemies[k][14] = 0;
                                }
                            }

                        }
                        // -1 marks the event as finished, so further key 5 presses do nothing more
                        // here.
                        eventCodes[9] = -1;
                    }
                }
                break;
        }
    }

    public void keyReleased(int i)
    {
        facing = -1;
        // Releasing any key stops the held direction. During an action it also clears
        // actionFlags[3].
        if (playerPos[7] == 1)
        {
            actionFlags[3] = 0;
        }
    }

    /**
     * Saves the current screen in paintReady so the pause screen 26 can go back to it when the
     * right soft key is pressed.
     */
    public void hideNotify()
    {
        paintReady = screenState;
        resetScroll();
        screenState = 26;
    }

    public void showNotify()
    {
    }

    /**
     * Paints the save prompt while stage is 0 or 1, or the timed result message when stage is 3.
     */
    private void drawSaveDialog(Graphics graphics)
    {
        if (stage != 3)
        {
            graphics.setColor(0xb0b0cd);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            // The arrow y is 192 for stage 0 and 212 for stage 1, just beside the two options at
            // 190 and 220.
            drawArrow(graphics, 72, 170 + stage * 20 + 22, 2, 0xff0000);
            graphics.setColor(0);
            graphics.drawString("\u539F\u6709\u8BB0\u5F55\u5C06\u88AB\u8986\u76D6", 120, 110, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("\u662F\u5426\u8BB0\u5F55\uFF1F", 120, 140, Graphics.TOP | Graphics.HCENTER);
            drawOutlinedText(graphics, "\u8BB0\u5F55", 120, 190, 1, 0, 0, 0, 255, 255, 255);
            drawOutlinedText(graphics, "\u4E0D\u8BB0\u5F55", 120, 220, 1, 0, 0, 0, 255, 255, 255);
            // The selected option is drawn a second time over the first pass in the highlight
            // colour.
            if (stage == 0)
            {
                drawOutlinedText(graphics, "\u8BB0\u5F55", 120, 190, 1, 0, 0, 0, 255, 194, 27);
            }
            else if (stage == 1)
            {
                drawOutlinedText(graphics, "\u4E0D\u8BB0\u5F55", 120, 220, 1, 0, 0, 0, 255, 194, 27);
            }
        }
        else
        {
            // The message is drawn only on the second call, when the counter has gone from 0 to 1.
            // Later calls leave the screen as it is.
            if (animCounter2[0] == 1)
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
            // The counter passes 13 on the 14th call, and then control returns to play.
            if (++animCounter2[0] > 13)
            {
                screenState = 21;
                clearInput();
            }
        }
    }

    private static int randomInt(int i)
    {
        // Shifting left then logically right clears the sign bit, so the value is never negative.
        // The result is 0 to i-1, and i must be above zero or the modulo throws
        // ArithmeticException.
        return (random.nextInt() << 1 >>> 1) % i;
    }

    /**
     * Loads one 11x11 layer from map.bin into abyte0. i picks the slot (0 or 1): its header goes
     * into eventCodes[0] or [1] and its layer number into eventCodes[3] or [4]. Layers past 52
     * always get header 3. eventCodes[5] is set to 1 when the header differs from eventCodes[2]. j
     * == 1 also rebuilds the menu for this layer.
     */
    public void loadLevelLayer(byte byte0, byte abyte0[][], int i, int j)
    {
        freeCount = 0;
        freeSlots = (byte[][])null;
        freeSlots = new byte[2][11 * 11];
        try
        {
            DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream("map.bin"));
            // 前53层每层带1字节头，之后每层只有11*11个字节
            if (byte0 <= 52)
            {
                // Layers 0 to 52 take 122 bytes each (one header byte plus an 11x11 grid), so
                // layer 53 starts at 53 * 122 = 6466.
                datainputstream.skip(122 * byte0);
            }
            else
            {
                // Layers from 53 on have no header and take 121 bytes each, so layer 54 starts at
                // 6466 + 121 = 6587.
                datainputstream.skip(6466 + (byte0 - 53) * 121);
            }
            if (i == 0)
            {
                if (byte0 <= 52)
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
                eventCodes[3] = byte0;
            }
            else
            {
                if (byte0 <= 52)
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
                eventCodes[4] = byte0;
            }
            for (byte byte1 = 0; byte1 < 11; byte1++)
            {
                for (int k = 0; k < 11; k++)
                {
                    abyte0[byte1][k] = datainputstream.readByte();
                    // Layer 37 gets four fixed cells: (0,3)=27, (0,4)=49, (1,3)=27 and (1,4)=51.
                    // Each is overwritten after its byte is read, so the stream stays aligned for
                    // the next cell.
                    if (byte0 == 37)
                    {
                        if (byte1 == 0)
                        {
                            if (k == 3)
                            {
                                abyte0[byte1][k] = 27;
                            }
                            if (k == 4)
                            {
                                abyte0[byte1][k] = 49;
                            }
                        }
                        if (byte1 == 1)
                        {
                            if (k == 3)
                            {
                                abyte0[byte1][k] = 27;
                            }
                            if (k == 4)
                            {
                                abyte0[byte1][k] = 51;
                            }
                        }
                    }
                    // Only tiles 21 to 30, 45 and 46 are recorded, and none on layer 0. At most
                    // 121 cells qualify, so freeCount fits in a byte and freeSlots never
                    // overflows.
                    if (byte0 == 0 || (abyte0[byte1][k] < 21 || abyte0[byte1][k] > 30) && abyte0[byte1][k] != 46 && abyte0[byte1][k] != 45)
                    {
                        continue;
                    }
                    // Column goes in row 0 of freeSlots and row goes in row 1.
                    freeSlots[0][freeCount] = (byte)k;
                    freeSlots[1][freeCount] = byte1;
                    freeCount++;
                }

            }

        }
        catch (IOException ioexception) { }
        // Runs even when the read failed, so the menu may be built from a partly filled grid.
        if (j == 1)
        {
            initMenu(byte0);
        }
    }
}
