import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * A single full-screen canvas draws every screen according to screenState, while run() advances
 * the state and repaints on a fixed frame interval.
 */
public class GameCanvas extends FullCanvas implements Runnable, PlayerListener {
    // 图片对象数组，用于存储和管理游戏中所有使用的图片;
    private Image[] images;
    private Lqs host;
    private final byte cellWidth;
    private final byte cellHeight;
    private byte imageCount;
    public boolean menuActive;
    private byte[] attributes;
    public boolean autoRepeat;
    private byte[] unlockFlags;
    private final byte codeZero;
    private byte frameInterval;
    public byte screenState;
    public byte cursorRow;

    public byte blinkCount;
    public boolean dialogOpen;
    private int[] scrollOffset;
    // 记录上一帧的时间戳;
    public long lastTime;
    public long frameElapsed;
    private int[] playerPos;
    private boolean gameRunning;
    // 存储过渡动画的当前帧;
    private byte[] animCounter2;
    private int[][] enemies;
    private int[][] bonuses;
    private byte[][] levelData;
    private final int frameDelay;
    private String[] labels;
    private byte[] eventCodes;
    private int[] actionFlags;
    private byte[] codes;
    private String[] helpLines;

    private String[] hintLabels;
    private int frameCounter3;
    //文本对象，用于加载文本时使用;
    private StringBuffer textBuffer;
    private int frameTimer;
    private byte animFrame;
    // 存储地形数据;
    private byte[][] tiles;
    private byte[][] altTiles;
    private int timer;
    private int logoX;
    private int logoLimit;
    private int frameCounter2;
    private byte cursorPosition;
    private byte optionPressed;
    private boolean musicEnabled;
    private Image logoImage;
    private int screenWidth;
    private byte[] enemyTypes;

    private byte facing2;
    private byte offsetY;
    private byte frameTick;

    private byte[] scrollRow;
    private byte tabIndex;
    private byte tableIndex;
    private byte stage2;
    private byte mode2;
    private byte alertFlag;
    private int[][][] animFrames2;
    private byte[][] cells;
    private byte[][] attackFlags;
    private final int[][] buttonColors = {{5407430, 3234204, 5876991}, {5425094, 3250836, 8716287}, {5425011, 3250762, 8716197},
            {8421568, 6513584, 12369118}};
    /**
     * Each row holds the count and the amount per use. They are stored as bytes, so both must stay
     * within -128..127.
     */
    private byte[][] potionStats = {{0, 50}, {0, 50}, {0, 50}, {0, 5}};
    private byte itemIndex;
    private byte pulseTimer;

    public void paint(Graphics g) {
        int state = this.screenState;
        switch (state) {
            case -1:
                g.setColor(0xffffff);
                g.fillRect(0, 0, 240, 320);
                // Anchor 20 is TOP|LEFT, so the logo's top-left corner is offset by half the free
                // space, centring it.
                g.drawImage(this.logoImage, (this.getWidth() - this.logoImage.getWidth()) / 2, (this.getHeight() - this.logoImage.getHeight()) / 2, 20);
                break;
            case 0:
                if (this.frameTimer < 50) {
                    this.drawLoadingScreen(g);
                    break;
                }
                break;
            case 11:
                this.drawBackdrop(g, 0);
                break;
            case -3:
                g.setColor(0xffffff);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(this.logoImage, (this.getWidth() - this.logoImage.getWidth()) / 2, (this.getHeight() - this.logoImage.getHeight()) / 2, 20);
                break;
            case 12:
                this.drawFrame(g, 0, 0, this.getWidth() - 1, this.getHeight() - 1);
                for (byte i = 0; i < this.labels.length; i = (byte) (i + 1)) {
                    g.setClip(90, 45 + 35 * i, 60, 30);
                    if (i == this.cursorRow) {
                        // The selected button is drawn 60 px further left inside the same 60-pixel
                        // clip, so the right half of images[40] is shown instead of the left half.
                        g.drawImage(this.images[40], 30, 45 + 35 * this.cursorRow, 20);
                        this.drawOutlinedText(g, this.labels[i], 90 + 8, 49 + 35 * i - 2, 0, 74, 40, 8, 255, 255, 0);
                        continue;
                    }
                    g.drawImage(this.images[40], 90, 45 + 35 * i, 20);
                    this.drawOutlinedText(g, this.labels[i], 90 + 8, 49 + 35 * i - 2, 0, 0, 36, 57, 0, 186, 255);
                }
                this.drawSelector(g, 65, 45 + 35 * this.cursorRow, 160, 45 + 35 * this.cursorRow);
                if (this.menuActive) {
                    g.setClip(187, this.getHeight() - 16 - 6, 45, 35);
                    g.drawString("返回", 187, this.getHeight() - 16 - 6, 20);
                }
                g.setClip(4, this.getHeight() - 16 - 6, 45, 35);
                g.drawString("确定", 4, this.getHeight() - 16 - 6, 20);
                break;
            case 13:
                this.drawHelpBox(0, 25, 240, this.getHeight() - 25, this.textBuffer.toString(), g, true, 1);
                g.drawString("返回", 200, 300, 20);
                break;
            case 14:
                g.setColor(0xb0b0cd);
                g.fillRect(0, 0, 240, this.getHeight());
                g.setColor(0);
                for (byte i = 0; i < this.helpLines.length; i = (byte) (i + 1)) {
                    g.drawString(this.helpLines[i], 0, 20 + 22 * i, 20);
                }
                g.drawString("返回", 200, 300, 20);
                break;
            case 15:
                g.setColor(0xb0b0cd);
                g.fillRect(0, 0, 240, this.getHeight());
                g.setColor(0xff);
                // Highlight sits at y = 80 for the sound row and y = 122 for the return row.
                g.fillRect(62, 80 + 42 * this.optionPressed, 104, 25);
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
            case 19:
                this.drawInfoScreen(g);
                break;
            case 21:
                this.drawMenuBackground(g);
                break;
            case 22:
                g.setColor(0);
                g.fillRect(0, 0, 176, 176);
                g.setColor(0xffffff);
                g.drawString("加载中...", 176 / 2, 64 + 1, 1 | 0x10);
                break;
            case 23:
                this.animCounter2[0] = (byte) (this.animCounter2[0]+1);
                // Runs once, on the first frame of the transition: it resets the sprite and
                // advances the stage.
                if (this.animCounter2[0] == 1) {
                    this.playerPos[0] = -30;
                    this.playerPos[1] = 171;
                    this.playerPos[2] = 1;
                    this.clearFlags();
                   this.stage2 = (byte) (this.stage2+1);
                    this.gameRunning = true;
                }
                g.setColor(0);
                g.fillRect(0, 0, 240, this.getHeight());
                g.setClip(this.playerPos[0], this.playerPos[1] - this.playerPos[6], this.playerPos[5], this.playerPos[6]);
                // playerPos[4] cycles 0..7 and picks frame offsets 0,1,0,2,0,1,0,2 within the
                // block of three frames chosen by playerPos[2]; each frame is playerPos[5] wide,
                // and the clip shows just one of them.
                if (this.playerPos[4] == 0 || this.playerPos[4] == 4 || this.playerPos[4] == 2 || this.playerPos[4] == 6) {
                    g.drawImage(this.images[17], this.playerPos[0] - this.playerPos[2] * 3 * this.playerPos[5], this.playerPos[1] - this.playerPos[6], 20);
                } else if (this.playerPos[4] == 1 || this.playerPos[4] == 5) {
                    g.drawImage(this.images[17], this.playerPos[0] - (this.playerPos[2] * 3 + 1) * this.playerPos[5], this.playerPos[1] - this.playerPos[6], 20);
                } else if (this.playerPos[4] == 3 || this.playerPos[4] == 7) {
                    g.drawImage(this.images[17], this.playerPos[0] - (this.playerPos[2] * 3 + 2) * this.playerPos[5], this.playerPos[1] - this.playerPos[6], 20);
                }
                // Wraps the animation step back to 0 after 8 frames.
                ++this.playerPos[4];
                if (this.playerPos[4] == 8) {
                    this.playerPos[4] = 0;
                }
                final int[] pos = this.playerPos;
                final int posIndex = 0;
                pos[posIndex] = pos[posIndex] + 2;
                g.setColor(0xffffff);
                g.setClip(0, 0, 240, 320);
                // Anchor 17 is TOP|HCENTER, centring the stage text at x = 120.
                g.drawString("第" + this.stage2 + "关", 120, this.playerPos[1] - 80, 17);
                g.drawRect(68, this.playerPos[1] - 40, 103, 9);
                g.setColor(128, 255, 0);
                // The bar grows one pixel per frame while the sprite moves 2 px per frame from -30
                // to 176, which takes (176 + 30) / 2 = 103 frames, so the fill ends exactly at the
                // 103-pixel outline drawn above.
                g.fillRect(69, this.playerPos[1] - 40 + 1, this.animCounter2[0], 8);
                if (this.playerPos[0] < 176) {
                    break;
                }
                this.screenState = 21;
                if (this.stage2 == 2 || this.stage2 == 4) {
                    this.playTrack(0, -1);
                } else if (this.stage2 == 3 || this.stage2 == 5) {
                    this.playTrack(1, -1);
                }
                // Enemy slots are re-created as 10 entries of 17 ints for each level, so no enemy
                // state carries over.
                this.enemies = (int[][]) null;
                this.enemies = new int[10][17];
                // levelData rows are indexed by stage2 - 1, since stage2 counts from 1 after the
                // increment on the first transition frame.
                this.eventCodes[2] = this.levelData[this.stage2 - 1][6];
                this.loadLevelLayer(this.levelData[this.stage2 - 1][2], this.tiles, 0, this.levelData[this.stage2 - 1][4]);
                this.loadLevelLayer(this.levelData[this.stage2 - 1][3], this.altTiles, 1, this.levelData[this.stage2 - 1][5]);

                // levelData[...][0] and [1] give the start position in the new level and replace
                // the transition sprite's coordinates.
                this.playerPos[0] = this.levelData[this.stage2 - 1][0];
               this.playerPos[1] = this.levelData[this.stage2 - 1][1];
               this.playerPos[4] = 0;
                break;
            case 24:
                this.drawInfoScreen(g);
                break;
            case 25:
                if (this.autoRepeat) {
                    this.drawMenuBackground(g);
                    this.autoRepeat = false;
                }
                g.setFont(Font.getFont(0, 0, 8));
                g.setClip(0, 38, 105, 150);
                this.drawFrame(g, 0, 38, 95, 150);
                g.setColor(8, 125, 247);
                // The last hint label is skipped here; highlight indices 0..3 still read from
                // hintLabels.
                for (byte i = 0; i < this.hintLabels.length - 1; i = (byte) (i + 1)) {
                    g.drawString(this.hintLabels[i], 6, 46 + 21 * i, 20);
                }
                g.drawString("回主菜单", 6, 130, 20);
                g.drawString("退出游戏", 6, 151, 20);
                g.setColor(255, 182, 0);
                if (this.blinkCount < 4) {
                    g.drawString(this.hintLabels[this.blinkCount], 6, 46 + 21 * this.blinkCount, 20);
                    break;
                } else if (this.blinkCount == 4) {
                    // 46 + 21 * 4 = 130 and 46 + 21 * 5 = 151, matching the fixed positions of the
                    // two extra entries, so the highlight overdraws them exactly.
                    g.drawString("回主菜单", 6, 46 + 21 * this.blinkCount, 20);
                    break;
                } else if (this.blinkCount == 5) {
                    g.drawString("退出游戏", 6, 46 + 21 * this.blinkCount, 20);
                }
                break;
            case 26:
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                this.drawOutlinedText(g, "暂停中...", 120, 120, 1, 0xff, 0, 0, 0, 255, 0);
                this.drawOutlinedText(g, "按右软键返回游戏", 120, 180, 1, 0xff, 0, 0, 0, 255, 0);
                break;
            case 27:
                if (this.frameTimer < 16) {
                    ++this.frameTimer;
                }
                g.setColor(0x3d7acd);
                // Each 16-pixel band is filled frameTimer pixels high, so the screen is fully
                // covered after 16 frames. The extra band covers a partial last row; at height 320
                // that makes 21 bands.
                for (int i = 0; i < this.getHeight() / 16 + 1; ++i) {
                    g.fillRect(0, i * 16, 240, this.frameTimer);
                }
                g.setColor(0xffffff);
                if (this.frameTimer == 16) {
                    this.drawOutlinedText(g, "游戏失败", 120, 140, 1, 0xff, 0, 0, 0, 255, 0);
                }
                this.drawOutlinedText(g, "按左软键继续", 120, 160, 1, 0xff, 0, 0, 0, 255, 0);
                break;
            case 28:
                g.setFont(Font.getFont(0, 0, 8));
                this.drawFrame(g, 0, 0, 239, this.getHeight() - 1);
                // Drawing from here on is relative to (32, 56).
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
                g.fillRoundRect(11, 32, 240 - 74, 240 - 76, 5, 5);
                g.setColor(this.buttonColors[this.tabIndex][1]);
                for (byte i = 0; i < this.menuLabels[this.tabIndex].length; i = (byte) (i + 1)) {
                    g.fillRoundRect(17, 30 + i * 25 + 5, 70, 20, 4, 4);
                }
                g.setColor(this.buttonColors[this.tabIndex][2]);
                g.fillRoundRect(17, 30 + this.itemIndex * 25 + 5, 70, 20, 4, 4);
                g.setColor(0);
                // Weapon tabs take their row count from attackFlags[tab][1], and the potion tab
                // uses 3. The loop draws count + 1 rows, so there are 4 potion rows.
                byte menuRows = this.tabIndex == 0 ? this.attackFlags[0][1] : (this.tabIndex == 1 ? this.attackFlags[1][1] : (this.tabIndex == 2 ? this.attackFlags[2][1] : 3));
                int[] labelOffsets = new int[4];
                labelOffsets[0] = 20;
                labelOffsets[1] = 19;
                labelOffsets[2] = 25;
                labelOffsets[3] = 19;
                int offsets = labelOffsets[this.tabIndex];
                for (int i = 0; i < menuRows + 1; ++i) {
                    // cells maps display rows to label indices, and a label is drawn only when its
                    // animFrames2 entry has flag [0] equal to 1.
                    if (this.animFrames2[this.tabIndex][this.cells[this.tabIndex][i]][0] == 1) {
                        g.drawString(this.menuLabels[this.tabIndex][this.cells[this.tabIndex][i]], offsets - 4, 31 + 25 * i + 5, 20);
                    }
                }
                if (this.tabIndex <= 2) {
                    this.drawLabel(g, this.textBuffer.toString(), 90, 37, 8, 5);
                    g.setClip(143, 176, 16, 16);
                    g.drawImage(this.images[13], 153 - 16 * this.tabIndex - 10, 176, 20);
                } else if (this.tabIndex == 3) {
                    this.drawLabel(g, this.textBuffer.toString(), 86, 37, 8, 5);
                    if (this.itemIndex <= 2) {
                        g.setClip(116, 115, 13, 16);
                        ensureImage(16);
                        // images[16] is a strip of 13-pixel icons, and shifting left by 13 *
                        // itemIndex brings the wanted one into the clip.
                        g.drawImage(this.images[16], 116 - 13 * this.itemIndex, 115, 20);
                    }else if(this.itemIndex==3){
                        g.setClip(116, 115, 16, 16);
                        ensureImage(15);
                        g.drawImage(this.images[15], 116, 115, 20);
                    }
                    g.setClip(90 + 52, 115 + 5, 44, 16);
                    g.drawString("X" + this.potionStats[this.itemIndex][0], 142, 120, 20);
                }
                if (this.pulseTimer < 1) {
                    break;
                }
                g.setClip(5 + 10, 50, 146, 81);
                g.fillRect(15, 50, 146, 81);
                g.setColor(0xffffff);
                if (this.tabIndex == 3) {
                    // For potions 0..2, a stat already at its maximum shows potionLabels[4]; this
                    // is checked before the empty-stock message.
                    if (this.playerPos[15] >= this.playerPos[18] && this.itemIndex == 0 || this.playerPos[16] >= this.playerPos[19] && this.itemIndex == 1 || this.playerPos[17] >= this.playerPos[20] && this.itemIndex == 2) {
                        g.drawString(this.potionLabels[4], 88, 65, 17);
                    } else if (this.potionStats[this.itemIndex][0] <= 0) {
                        g.drawString(this.potionLabels[3], 88, 65, 17);
                    } else if (this.itemIndex <= 2 && this.playerPos[15 + this.itemIndex] < this.playerPos[18 + this.itemIndex]) {
                        g.drawString(this.potionLabels[this.itemIndex], 88, 65, 17);
                    } else if (this.itemIndex == 3 && this.potionStats[this.itemIndex][0] > 0) {
                        g.drawString("永久增加5", 88, 60, 17);
                        g.drawString("点体力/魔法", 88, 80, 17);
                    }
                    // The effect applies only on the frame where pulseTimer reaches 9. Since the
                    // timer wraps at 10, a potion is used once per message cycle, and the count
                    // drops only when the stat was below its maximum.
                    if (this.potionStats[this.itemIndex][0] > 0 && this.pulseTimer == 9) {
                        switch (this.itemIndex) {
                            case 0:
                            case 1:
                            case 2:
                                if (this.playerPos[15 + this.itemIndex] < this.playerPos[18 + this.itemIndex]) {
                                    final int[] stats = this.playerPos;
                                    final int statIndex = 15 + this.itemIndex;
                                    // Restores the stat and caps it at the matching maximum in
                                    // playerPos[18 + itemIndex]; for example 130 + 50 = 180
                                    // against a maximum of 150 is clamped to 150.
                                    stats[statIndex] += this.potionStats[this.itemIndex][1];
                                    if (this.playerPos[15 + this.itemIndex] > this.playerPos[18 + this.itemIndex]) {
                                        this.playerPos[15 + this.itemIndex] = this.playerPos[18 + this.itemIndex];
                                    }
                                    this.potionStats[this.itemIndex][0] = (byte) (this.potionStats[this.itemIndex][0] - 1);
                                    break;
                                }
                                break;
                            case 3:
                                // The fourth potion raises both maxima, playerPos[18] and
                                // playerPos[19], by potionStats[3][1]; it does not restore current
                                // values.
                                this.potionStats[this.itemIndex][0] = (byte) (this.potionStats[this.itemIndex][0] - 1);
                                final int[] maxHpStats = this.playerPos;
                                final int maxHpIndex = 18;
                                maxHpStats[maxHpIndex] += this.potionStats[this.itemIndex][1];
                                final int[] maxMpStats = this.playerPos;
                                final int maxMpIndex = 19;
                                maxMpStats[maxMpIndex] += this.potionStats[this.itemIndex][1];
                                break;
                        }
                    }
                } else {
                    g.drawString("携带" + this.menuLabels[this.tabIndex][this.cells[this.tabIndex][this.itemIndex]], 88, 65, 17);
                }
                pulseTimer = (byte) (pulseTimer + 1);
                if (pulseTimer == 10) {
                    pulseTimer = 0;
                }
                g.translate(-32, -56);
                g.drawString("返回", 206, 300, 0);
                break;
            case 29:
                this.drawSaveDialog(g);
                break;
            case 30:
                this.drawMessage(g);
                break;
            case 31:
                this.animCounter2[0] = (byte) (this.animCounter2[0]+1);
                g.setColor(0);
                g.fillRect(0, 0, 240, this.getHeight());
                if (this.animCounter2[0] == 20) {
                    this.gameRunning = true;
                    // Copies the 11x11 current layer into altTiles and saves eventCodes[0] and [3]
                    // before a new layer is loaded into tiles.
                    for (byte i = 0; i < 11; i = (byte) (i + 1)) {
                        System.arraycopy(this.tiles[i], 0, this.altTiles[i], 0, 11);
                    }
                    this.eventCodes[1] = this.eventCodes[0];
                    this.eventCodes[4] = this.eventCodes[3];
                    this.loadLevelLayer((byte) (53 + randomInt(4)), this.tiles, 0, 1);
                    this.actionFlags[1] = 216;
                    this.animCounter2[0] = 0;
                    this.screenState = 21;
                    this.actionFlags[1] = 176;
                }
                break;
            case 32:
                this.drawBattle(g);
                break;
        }
    }

    public void run() {
        while (!this.dialogOpen) {
            this.lastTime = System.currentTimeMillis();
            switch (this.screenState) {
                case -3:
                    try {
                        this.images = new Image[this.imageCount];
                        this.ensureImage(37);
                    } catch (Exception ex) {
                    }
                    ++this.frameTimer;
                    // Startup sequence: -3 for 10 ticks, then -1 for 10 ticks, then 0 for 50
                    // ticks, then 11.
                    if (this.frameTimer == 10) {
                        this.screenState = -1;
                        try {
                            this.logoImage = Image.createImage("/logo2.png");
                            this.timer = this.logoImage.getWidth();
                            this.frameCounter2 = this.logoImage.getHeight() / 2;
                            this.logoX = (this.screenWidth - this.timer) / 2;
                            this.logoLimit = this.timer - 4;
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
                    ++this.frameTimer;
                    // The 50-tick limit matches the check in paint, which draws the loading screen
                    // only while frameTimer is below 50.
                    if (this.frameTimer >= 50) {
                        this.logoImage = null;
                        this.screenState = 11;
                        this.frameTimer = 0;
                        break;
                    } else {
                        this.loadResource(7);
                        break;
                    }
                case 21:
                    try {



                        // Zero or negative health switches to the failure screen. frameTimer is
                        // reset so the stripe wipe there starts empty.
                        if (this.playerPos[15] <= 0) {
                            this.screenState = 27;
                            this.frameTimer = 0;
                        }
                        if (this.alertFlag >= 1) {
                            ++this.alertFlag;
                            if (this.alertFlag >= 50) {
                                // Integer division truncates toward zero, so 37 / 4 * 4 gives 36
                                // but -5 / 4 * 4 gives -4; positions snap to a multiple of 4 in
                                // both cases.
                                this.playerPos[1] = this.playerPos[1] / 4 * 4;
                                this.scrollOffset[1] = this.scrollOffset[1] / 4 * 4;
                                this.playerPos[0] = this.playerPos[0] / 4 * 4;
                                this.scrollOffset[0] = this.scrollOffset[0] / 4 * 4;
                                this.playerPos[8] = 4;
                                this.alertFlag = 0;
                            }
                        }
                        if (this.eventCodes[6] == 1) {
                            this.loadLevel();
                        } else {
                            this.updateCollisions();
                            this.updateEnemies();
                        }

                        if (this.eventCodes[3] == 29 && this.unlockFlags[7] != -1) {
                            this.eventCodes[9] = 8;
                        }
                        if (this.stage2 == 4 && this.playerPos[1] <= 36 * 4 && this.playerPos[2] == 3 && this.unlockFlags[11] != -1) {
                            this.eventCodes[9] = 12;
                        }
                        if (this.stage2 == 5 && this.playerPos[1] <= 36 * 4 && this.playerPos[2] == 3 && this.unlockFlags[15] != -1) {
                            this.eventCodes[9] = 16;
                        }
                        // The trigger checks run in order and each overwrites eventCodes[9], so
                        // when several match, the low-health one wins.
                        if (this.playerPos[15] < 150 && this.unlockFlags[4] != -1) {
                            this.eventCodes[9] = 5;
                        }

                        // Codes 1 to 8 open a message and set unlockFlags[code - 1] to -1 so that
                        // trigger cannot fire again; codes 9 and above start a battle instead.
                        if (this.eventCodes[9] >= 1 && this.eventCodes[9] <= 8) {
                            this.screenState = 30;
                            this.frameTimer = 0;
                            this.loadDialogText(13 + (this.eventCodes[9] - 1));
                            this.showText(this.textBuffer.toString(), 2, 10);
                            this.unlockFlags[this.eventCodes[9] - 1] = -1;
                            this.eventCodes[9] = -1;
                            if (this.unlockFlags[3] == -1) {
                                this.unlockFlags[1] = -1;
                            }
                        } else if (this.eventCodes[9] >= 9) {
                            this.screenState = 32;
                            this.mode2 = 0;
                            this.loadDialogText(this.attributes[this.eventCodes[9] - 9]);
                            if (this.enemyTypes[this.eventCodes[9] - 9 + this.mode2] == 2) {
                                this.showText(this.textBuffer.toString(), 2, 10);
                            } else {
                                this.showText(this.textBuffer.toString(), 2, 6);
                            }
                            this.unlockFlags[this.eventCodes[9] - 1] = -1;
                        }
                        if (this.eventCodes[7] >= 3) {
                            this.screenState = 30;
                            this.animFrame = 0;
                        }
                        // Scrolling runs only if none of the checks above moved to another screen
                        // this frame.
                        if (this.screenState == 21) {
                            this.updateScroll();
                        }
                    } catch (Exception ex) {
                    }
                    break;
                case 22:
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
                    this.ensureImage(34 + this.codes[0]);
                    this.ensureImage(29);
                    // Drops the menu button image before play begins, after the gameplay images
                    // have been loaded.
                    this.images[40] = null;
                    this.ensureImage(5);
                    this.screenState = 21;
                    break;
                case 32:
                    this.playerPos[3] = 0;
                    break;
            }
            this.repaint();
            this.serviceRepaints();
            this.frameElapsed = System.currentTimeMillis() - this.lastTime;
            // Sleeps for the rest of the frame budget; for example, with an interval of 80 ms and
            // 30 ms spent, it sleeps 50 ms. frameInterval is a byte, so the budget is at most 127
            // ms.
            if (this.frameElapsed < this.frameInterval) {
                try {
                    Thread.sleep(this.frameInterval - this.frameElapsed);
                } catch (Exception ex) {
                }
            }
        }
        // The loop exits only when dialogOpen becomes true, and the application quits after that.
        this.host.quit();
    }

    public void updateScroll() {
        if (!this.gameRunning) {
            // eventCodes[2] is the scroll direction loaded from levelData[...][6]. Once the offset
            // crosses a 16-pixel step, the row rotates and facing2 moves one step, wrapping within
            // 0..10.
            switch (this.eventCodes[2]) {
                case 0:
                    if (this.offsetY <= -16) {
                        this.rotateRow();
                        if (this.facing2 <= 10) {
                            this.facing2 = (byte) (this.facing2+1);
                        }
                        if (this.facing2 == 11) {
                            this.facing2 = 0;
                        }
                        break;
                    }
                    break;
                case 3:
                    if (this.offsetY >= 0) {
                        this.rotateRow();
                        if (this.facing2 >= 0) {
                            this.facing2 = (byte) (this.facing2-1);
                        }
                        if (this.facing2 == -1) {
                            this.facing2 = 10;
                        }
                        break;
                    }
                    break;
                case 2:
                    if (this.frameTick >= 0) {
                        this.rotateRow();
                        if (this.facing2 >= 0) {
                            this.facing2 = (byte) (this.facing2-1);
                        }
                        if (this.facing2 == -1) {
                            this.facing2 = 10;
                        }
                        break;
                    }
                    break;
                case 1:
                    if (this.frameTick <= -16) {
                        this.rotateRow();
                        if (this.facing2 <= 10) {
                            this.facing2 = (byte) (this.facing2+1);
                        }
                        if (this.facing2 == 11) {
                            this.facing2 = 0;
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
                final byte temp = this.scrollRow[0];
                for (int i = 1; i < this.scrollRow.length; ++i) {
                    this.scrollRow[i + -1] = this.scrollRow[i];
                }
                // Index 11 is written directly, so scrollRow is expected to hold exactly 12
                // entries; directions 0 and 1 rotate left, 2 and 3 rotate right.
                this.scrollRow[11] = temp;
                break;
            case 3:
            case 2:
                final byte temp2 = this.scrollRow[11];
                for (int k = this.scrollRow.length - 1; k >= 1; k += -1) {
                    this.scrollRow[k] = this.scrollRow[k + -1];
                }
                this.scrollRow[0] = temp2;
                break;
        }
    }
}
