import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * 游戏画布类，负责游戏的渲染、状态与逻辑控制。
 */
public class GameCanvas extends FullCanvas implements Runnable, PlayerListener {
    private boolean gamePaused;
    private byte mapTopScroll;
    private byte mapLeftScroll;
    private byte[][] mapData;
    private byte[][] mapData2;
    private byte[] mLevel;
    private int[] mapScroll;
    private int[] playerState;
    private int[][] enemyList;
    private byte[][] enemyState;
    private int[][][] enemyAnim;
    private byte[][] spriteSizes;
    private byte[][] attackTable;
    private byte[][] defenseTable;
    private int[][] itemList;
    private byte[][][] animFrames;
    private int[][] effectList;
    private byte subState;
    private byte[][] levelData;
    private String[] labels;
    private String[] hintLabels;
    private StringBuffer messageBuffer;
    private byte actionType;
    private byte actionIndex;
    private byte[] stateFlags;
    private byte pushX;
    private byte dir;
    private byte stageId;
    private String[] dialogText;
    private int frameTimer;
    private int tickCount;
    private int stepCount;
    private int gradientStart;
    private int animCounter;
    private int[] barX;
    private int[] barY;
    private int spinPhase;
    private int barOffset;
    private int screenWidth;
    private int screenHeight;
    private Image[] images;
    private final byte tileSize;
    private final byte charOffset;
    public byte sceneLevel;
    private long[] lastMove;
    private int gameTime;
    private boolean isDead;
    private int selectedId;
    private int id;
    private int replay;
    private Player midi;
    private boolean soundEnabled;

    /**
     * 地图横向滚动时移动各实体
     * @param speed 每次位移量（正负表示方向）
     * @param limit 越过此坐标的对象被移出
     * @param direction 滚动方向（1 或 2）
     */
    public void scrollX(int speed, int limit, int direction) {
        // Only active enemies ([12] == 1) move. [0] and [7] shift together so both coordinates
        // stay in step.
        for (int i = 0; i < enemyList.length; i++) {
            if (enemyList[i][12] == 1) {
                enemyList[i][0] += speed;
                enemyList[i][7] += speed;
                // 越过边界的对象被隐藏
                if ((enemyList[i][0] > limit && direction == 2) || (enemyList[i][0] < limit && direction == 1 && enemyList[i][6] == 0)) {
                    enemyList[i][4] = 0;
                    enemyList[i][12] = 0;
                }
            }
            // This test is outside the active check, so the three enemyAnim points of a type 4
            // enemy with enemyState[4] == 1 move even when it is inactive.
            if (enemyList[i][3] == 4 && enemyState[i][4] == 1) {
                for (int j = 0; j < 3; j++) {
                    enemyAnim[i][j][0] += speed;
                }
            }
        }
        // Items only move; they are never hidden here.
        for (int i = 0; i < itemList.length; i++) {
            if (itemList[i][3] == 1) {
                itemList[i][0] += speed;
            }
        }
        for (int i = 0; i < effectList.length; i++) {
            if (effectList[i][3] == 1) {
                effectList[i][0] += speed;
                if ((effectList[i][0] > limit && direction == 2) || (effectList[i][0] < limit && direction == 1)) {
                    effectList[i][3] = 0;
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
    public void addStat(int speed, int limit, int direction) {
        for (int i = 0; i < enemyList.length; i++) {
            if (enemyList[i][12] == 1) {
                // Types 2 and 3 ignore speed and always gain 1 on y per call, whatever the scroll
                // direction.
                if (enemyList[i][3] != 2 && enemyList[i][3] != 3) {
                    enemyList[i][1] += speed;
                    enemyList[i][8] += speed;
                } else {
                    enemyList[i][1]++;
                    enemyList[i][8]++;
                }
                // 越过边界的对象被隐藏
                if ((enemyList[i][1] > limit && direction == 3) || (enemyList[i][1] < limit && direction == 0)) {
                    enemyList[i][4] = 0;
                    enemyList[i][12] = 0;
                }
                if (enemyList[i][3] == 4 && enemyState[i][4] == 1) {
                    for (int j = 0; j < 3; j++) {
                        enemyAnim[i][j][1] += speed;
                    }
                }
            }
        }
        for (int i = 0; i < itemList.length; i++) {
            if (itemList[i][3] == 1) {
                itemList[i][1] += speed;
            }
        }
        for (int i = 0; i < effectList.length; i++) {
            if (effectList[i][3] == 1) {
                effectList[i][1] += speed;
                if ((effectList[i][1] > limit && direction == 3) || (effectList[i][1] < limit && direction == 0)) {
                    effectList[i][3] = 0;
                }
            }
        }
    }

    /**
     * 切屏滚动：每次移动 4 像素，滚满 176 像素后载入下一屏地图。
     */
    public void loadLevel() {
        // mLevel[2] selects the switch: cases 0 and 1 move everything by -4 on y and x, cases 2
        // and 3 by +4 on x and y. Each call is one step, so a full 176-pixel screen takes 44
        // calls.
        switch (mLevel[2]) {
            case 0:
                // A full 4-pixel step is taken while at least 4 pixels remain before -176.
                if (mapScroll[1] + 176 >= 4) {
                    mapScroll[1] -= 4;
                    mapTopScroll -= 4;
                    playerState[1] -= 4;
                } else {
                    mapScroll[1] -= mapScroll[1] + 176;
                    mapTopScroll -= (mapScroll[1] + 176);
                    playerState[1] -= (mapScroll[1] + 176);
                }
                // Entities shift by the same step so they keep their place on the map; with limit
                // 0, enemies and effects whose y falls below 0 are hidden.
                addStat(-4, 0, 0);
                // The scroll only ends on an exact match, so mapScroll must start at a multiple of
                // 4 for the -4 steps to land on -176.
                if (mapScroll[1] != -176) {
                    break;
                }
                // 滚动完毕，复位状态
                mLevel[6] = 0;
                mLevel[2] = mLevel[1];
                gamePaused = true;
                mapLeftScroll = 0;
                mapTopScroll = 0;
                mapScroll[1] = 0;
                playerState[3] = 0;
                playerState[4] = 0;
                // The two 11x11 grids act as a pair: the one being kept is copied into mapData,
                // and mapData2 is refilled with the layer after mLevel[4].
                if (mLevel[2] == 1) {
                    for (int i = 0; i < 11; i++) {
                        System.arraycopy(mapData2[i], 0, mapData[i], 0, 11);
                    }
                    mLevel[0] = mLevel[1];
                    mLevel[3] = mLevel[4];
                    loadLevelLayer((byte) (mLevel[4] + 1), mapData2, 1, 1);
                } else {
                    loadLevelLayer((byte) (mLevel[4] + 1), mapData, 0, 1);
                }
                break;
            case 1:
                if (mapScroll[0] + 176 >= 4) {
                    playerState[0] -= 4;
                    mapScroll[0] -= 4;
                    mapLeftScroll -= 4;
                } else {
                    playerState[0] -= (mapScroll[0] + 176);
                    mapScroll[0] -= (mapScroll[0] + 176);
                    mapLeftScroll -= (mapScroll[0] + 176);
                }
                // Enemies past x -40 are hidden only if their [6] is 0; effects past it are always
                // hidden.
                scrollX(-4, -40, 1);
                if (mapScroll[0] == -176) {
                    // 滚动完毕，复位状态
                    mLevel[6] = 0;
                    mLevel[2] = mLevel[1];
                    gamePaused = true;
                    mapLeftScroll = 0;
                    mapTopScroll = 0;
                    mapScroll[0] = 0;
                    playerState[3] = 0;
                    playerState[4] = 0;
                    if (mLevel[2] == 3) {
                        loadLevelLayer((byte) (mLevel[4] + 1), mapData, 0, 1);
                    } else {
                        for (int i = 0; i < 11; i++) {
                            System.arraycopy(mapData2[i], 0, mapData[i], 0, 11);
                        }
                        mLevel[0] = mLevel[1];
                        mLevel[3] = mLevel[4];
                        loadLevelLayer((byte) (mLevel[4] + 1), mapData2, 1, 1);
                    }
                }
                break;
            case 2:
                if (176 - mapScroll[0] >= 4) {
                    mapScroll[0] += 4;
                    mapLeftScroll += 4;
                    playerState[0] += 4;
                } else {
                    mapScroll[0] += (176 - mapScroll[0]);
                    mapLeftScroll += (176 - mapScroll[0]);
                    playerState[0] += (176 - mapScroll[0]);
                }
                // Anything pushed past x 176 by the rightward scroll is hidden.
                scrollX(4, 176, 2);
                if (mapScroll[0] == 176) {
                    // 滚动完毕，复位状态
                    mLevel[6] = 0;
                    mLevel[2] = mLevel[0];
                    gamePaused = true;
                    mapLeftScroll = 0;
                    mapTopScroll = 0;
                    mapScroll[0] = 0;
                    playerState[3] = 0;
                    playerState[4] = 0;
                    if (mLevel[2] == 0) {
                        loadLevelLayer((byte) (mLevel[3] + 1), mapData2, 1, 1);
                    } else {
                        // This is the mirror of case 1: mapData is copied into mapData2, and the
                        // level indexes [1] and [4] take [0] and [3].
                        for (int i = 0; i < 11; i++) {
                            System.arraycopy(mapData[i], 0, mapData2[i], 0, 11);
                        }
                        mLevel[1] = mLevel[0];
                        mLevel[4] = mLevel[3];
                        loadLevelLayer((byte) (mLevel[3] + 1), mapData, 0, 1);
                    }
                }
                break;
            case 3:
                if (176 - mapScroll[1] >= 4) {
                    mapScroll[1] += 4;
                    mapTopScroll += 4;
                    playerState[1] += 4;
                } else {
                    mapScroll[1] += (176 - mapScroll[1]);
                    mapTopScroll += (176 - mapScroll[1]);
                    playerState[1] += (176 - mapScroll[1]);
                }
                // Entities pushed below y 216 are hidden.
                addStat(4, 216, 3);
                if (mapScroll[1] == 176) {
                    // 滚动完毕，复位状态
                    mLevel[6] = 0;
                    mLevel[2] = mLevel[0];
                    gamePaused = true;
                    mapLeftScroll = 0;
                    mapTopScroll = 0;
                    mapScroll[1] = 0;
                    playerState[3] = 0;
                    playerState[4] = 0;
                    if (mLevel[2] == 1) {
                        loadLevelLayer((byte) (mLevel[3] + 1), mapData2, 1, 1);
                    } else {
                        for (int i = 0; i < 11; i++) {
                            System.arraycopy(mapData[i], 0, mapData2[i], 0, 11);
                        }
                        mLevel[1] = mLevel[0];
                        mLevel[4] = mLevel[3];
                        loadLevelLayer((byte) (mLevel[3] + 1), mapData, 0, 1);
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
        StringBuffer textBuffer = null;
        try {
            inputStream = getClass().getResourceAsStream("/attribute.bin");
            fileStream = new DataInputStream(inputStream);
            textBuffer = new StringBuffer();
            // 文本以 '$' 结尾
            for (int i = 0; i < dialogText.length; i++) {
                textBuffer.delete(0, textBuffer.length());
                char ch = fileStream.readChar();
                while (ch != '$') {
                    textBuffer.append(ch);
                    ch = fileStream.readChar();
                }
                dialogText[i] = textBuffer.toString();
            }
            // These entries are read first and then replaced, so the read above still has to
            // consume them to keep the stream aligned. dialogText needs at least 7 slots.
            dialogText[0] = "发行商:";
            dialogText[1] = "示例发行商";
            dialogText[2] = "公司网站:www.publisher.example";
            dialogText[3] = "客服电话:000-00000000";
            dialogText[4] = "客服邮箱:";
            dialogText[5] = "support@publisher.example";
            dialogText[6] = "开发商:示例开发组";
            for (int i = 0; i < labels.length; i++) {
                textBuffer.delete(0, textBuffer.length());
                char ch = fileStream.readChar();
                while (ch != '$') {
                    textBuffer.append(ch);
                    ch = fileStream.readChar();
                }
                labels[i] = textBuffer.toString();
            }
            for (int i = 0; i < hintLabels.length; i++) {
                textBuffer.delete(0, textBuffer.length());
                char ch = fileStream.readChar();
                while (ch != '$') {
                    textBuffer.append(ch);
                    ch = fileStream.readChar();
                }
                hintLabels[i] = textBuffer.toString();
            }
            // After the strings, the file holds one signed byte per cell in this exact order. The
            // counts come from the preallocated array sizes, so changing any size shifts every
            // later table.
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
            for (int i = 0; i < attackTable.length; i++) {
                for (int j = 0; j < attackTable[i].length; j++) {
                    attackTable[i][j] = fileStream.readByte();
                }
            }
            for (int i = 0; i < defenseTable.length; i++) {
                for (int j = 0; j < defenseTable[i].length; j++) {
                    defenseTable[i][j] = fileStream.readByte();
                }
            }
            for (int i = 0; i < animFrames.length; i++) {
                for (int j = 0; j < animFrames[i].length; j++) {
                    for (int k = 0; k < animFrames[i][j].length; k++) {
                        animFrames[i][j][k] = fileStream.readByte();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    /**
     * 绘制小箭头：direction 为 0 向上、1 向下、2 向右。
     */
    private void drawArrow(Graphics g, int startX, int startY, int direction, int color) {
        // The clip is reset so the arrow is not cut off by an earlier clip.
        g.setClip(0, 0, 240, getHeight());
        g.setColor(color);
        switch (direction) {
            // Each arrow is a 5-pixel shaft with two 2-pixel head strokes. Case 0 has its tip at
            // startY-5, case 1 at startY+5 and case 2 at startX+4.
            case 0:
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
        // pushX cycles 0, 1, 2, advancing once per arrow drawn.
        pushX++;
        if (pushX == 3) {
            pushX = 0;
        }
    }

    /**
     * 按朝向检查前方是否可通行，距上次移动超过 300 毫秒时置移动标志。
     */
    public void nextStage() {
        // A move is allowed only when facing (playerState[2]) equals dir and more than 300 ms have
        // passed since lastMove[0]. Vertical moves probe two points, 5 pixels in from each side of
        // a 16-pixel body, while horizontal moves probe one. playerState[8] extends the probe
        // ahead.
        switch (playerState[2]) {
            case 0:
                if (System.currentTimeMillis() - lastMove[0] > 300 && dir == 0) {
                    if (isPassable(playerState[0] + 5, playerState[1] - 2 + playerState[8], true, 0)
                            && isPassable(playerState[0] + 16 - 5, playerState[1] - 2 + playerState[8], true, 0)) {
                        playerState[3] = 1;
                    }
                }
                break;
            case 1:
                if (System.currentTimeMillis() - lastMove[0] > 300 && dir == 1) {
                    if (isPassable(playerState[0] + 16 - 1 + playerState[8], playerState[1] - 5, true, 0)) {
                        playerState[3] = 1;
                    }
                }
                break;
            case 2:
                if (System.currentTimeMillis() - lastMove[0] > 300 && dir == 2) {
                    if (isPassable(playerState[0] + 2 - playerState[8], playerState[1] - 5, true, 0)) {
                        playerState[3] = 1;
                    }
                }
                break;
            case 3:
                if (System.currentTimeMillis() - lastMove[0] > 300 && dir == 3) {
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
    public void drawProphetDialog(Graphics g) {
        ensureImage(18);
        drawFrame(g, 0, 0, getWidth() - 1, getHeight() - 1);
        /* 画先知头像（图片） */
        g.drawImage(images[18], 13, 4, Graphics.TOP | Graphics.LEFT);
        g.setColor(0, 0, 0);
        g.drawString("先知", 40, 15, Graphics.TOP | Graphics.LEFT);
        // The clip is a window one frame wide (playerState[5]) and playerState[6] tall. Shifting
        // image 17 left by n frame widths shows frame n, and the -130 applies to both.
        g.setClip(playerState[0] - 130, playerState[1] - playerState[6], playerState[5], playerState[6]);
        // 动画帧计数
        playerState[4]++;
        if (playerState[4] == 4) {
            playerState[4] = 0;
        }
        // Counter values 1, 2, 3, 0 give frames 4, 3, 5, 3.
        if (playerState[4] == 0 || playerState[4] == 2) {
            g.drawImage(images[17], playerState[0] - playerState[5] * 3 - 130, playerState[1] - playerState[6], Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(images[17], playerState[0] - playerState[5] * (4 + playerState[4] / 2) - 130, playerState[1] - playerState[6], Graphics.TOP | Graphics.LEFT);
        }

        // The dialog stays up, with gameTime counting frames, until isDead is set.
        if (!isDead) {
            drawHelpBox(5, getHeight() - 45, 235, 88, messageBuffer.toString(), g, true, 3);
            gameTime++;
        } else {
            if (sceneLevel == 19) {
                startNewLevel();
            } else if (sceneLevel == 24) {
                resetScroll();
                // 释放除 13 号以外的 7~30 号图片
                for (int i = 7; i < 31; i++) {
                    if (i != 13) {
                        images[i] = null;
                    }
                }
                ensureImage(0);
                ensureImage(1);
                ensureImage(40);
                sceneLevel = 11;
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
            if (soundEnabled) {
                // A new player is created only when none exists or the id changes; the same id
                // reuses the current player.
                if (midi == null || selectedId != id) {
                    if (midi != null) {
                        midi.stop();
                        midi.close();
                        midi = null;
                        Thread.sleep(20);
                    }

                    midi = Manager.createPlayer(getClass().getResourceAsStream("music/" + id + ".mid"), "audio/midi");
                    midi.addPlayerListener(this);
                }
                midi.stop();
                // mode 3 gives replay 2, so the track plays three times in all. A negative mode
                // loops forever, and 0 leaves replay unchanged.
                if (mode < 0) {
                    replay = -1;
                } else if (mode > 0) {
                    replay = mode - 1;
                }
                selectedId = id;
                this.id = id;
                midi.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止音乐播放
     */
    public void resetScroll() {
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
    private void clearInput() {
        // replay is passed as the mode, so 2 becomes 1 and a negative value keeps looping.
        if (soundEnabled && replay != 0) {
            playTrack(id, replay);
        }
    }

    /**
     * 播放器事件回调：播放结束时按剩余次数重播，负数时无限循环。
     */
    public void playerUpdate(Player player, String msg, Object event) {
        try {
            if (msg == PlayerListener.END_OF_MEDIA) {
                // Each end of media uses up one remaining play; at 0 playback simply stops.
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
        if (images[res] != null) {
            return;
        }
        // Index 1 is never loaded here, so its slot keeps whatever it already holds.
        if (res == 1) {
            return;
        }
        // A failed load leaves the slot null, so the next call tries again.
        images[res] = loadImage(String.valueOf(res));
    }

    /**
     * 加载图片，失败时返回 null
     */
    public Image loadImage(String id) {
        Image image = null;
        try {
            image = Image.createImage("/" + id + ".png");
        } catch (Exception e) {
        }
        return image;
    }

    /**
     * 加载前 count 张图片
     */
    private void loadResource(int count) {

        int index = 0;
        Image[] loaded = new Image[count];
        try {
            // images needs at least count slots. Any exception, including a too-short array, ends
            // the loop silently.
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

        // Each y fills two rows, so the band covers gradientStart up to 3*gradientStart-1. Red and
        // green equal y, so gradientStart must stay at or below 256 for valid colour values.
        for (int y = 0; y < gradientStart; y++) {
            gfx.setColor(y, y, Math.min(255, y * 5));
            gfx.drawLine(0, y * 2 + gradientStart, screenWidth, y * 2 + gradientStart);
            gfx.drawLine(0, y * 2 + gradientStart + 1, screenWidth, y * 2 + gradientStart + 1);
        }

        // animCounter must be nonzero.
        spinPhase = (spinPhase + 7) % animCounter;

        gfx.setColor(0xffffff);
        // The centre x of 120 assumes a 240-pixel-wide screen.
        gfx.drawString("加载中...", 120, 160, Graphics.HCENTER | Graphics.TOP);

        // 星点，随机一颗放大
        for (int i = 0; i < 16; i++) {
            // barX and barY need at least 16 entries.
            drawMarker(gfx, barX[i], barY[i], 1);
        }

        int focusIndex = randomInt(16);
        drawMarker(gfx, barX[focusIndex], barY[focusIndex], 2);


        // 底部进度条背景
        gfx.setColor(0xe4dc04);
        // The frame is 101 pixels wide and centred; on a 240-wide screen it starts at x 69.
        gfx.drawRoundRect((screenWidth - (82 + 19)) / 2, screenHeight - barOffset, 82 + 19, 6, 2, 2);

        // 渐变进度条填充
        for (int i = 0; i < frameTimer; i++) {
            gfx.setColor(250 - i * 5, 100 + i * 3, i * 3);
            gfx.fillRect((screenWidth - (82 + 19)) / 2 + 2 + i * 2, screenHeight - barOffset + 2, 1, 3);
        }

        // The full clip is restored for the next drawing.
        gfx.setClip(0, 0, screenWidth, screenHeight);
    }


    private void drawMarker(Graphics gfx, int x, int y, int size) {
        // Size 1 is a single pixel. Size 2 is a 5-pixel cross inside a 3x3 box, since drawRect
        // spans width+1 pixels. Other sizes draw nothing.
        if (size == 1) {
            gfx.drawLine(x, y, x, y);
        } else if (size == 2) {
            gfx.drawLine(x - size, y, x + size, y);
            gfx.drawLine(x, y - size, x, y + size);
            gfx.drawRect(x - 1, y - 1, size, size);
        }
    }
}
