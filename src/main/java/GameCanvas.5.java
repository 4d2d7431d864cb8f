import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Full-screen Nokia canvas that draws the map, player, items, skill bullets, help text and
 * scrolling text. Play coordinates assume a 176 pixel view, and the help screen is 240 pixels
 * wide.
 */
public class GameCanvas extends FullCanvas implements Runnable, PlayerListener {
    // 地图数据，tiles[行][列]，存储每个格子的贴图编号
    private byte[][] tiles;
    // 事件标志，[6]为0时行走中调用updateAi
    private byte[] eventCodes;
    // 玩家状态参数，index:[0]X坐标,[1]Y坐标,[2]朝向,[3]动作组别,[4]帧编号,[5]帧宽度,[6]帧高度,[7]为0时技能子弹从角色处发射,[12]英雄编号,[15][18]技能回复值与上限,[16]能量值,[21]受伤闪烁计数
    private int[] playerPos;
    // 动作参数，[0][1]坐标,[5]为2时技能子弹从该坐标落下
    private int[] actionFlags;
    // 敌人数据，[13]动画帧
    private int[][] enemies;
    // 道具/子弹数据，index:[0]X坐标,[1]Y坐标,[2]方向0-7,[3]为1时有效,[4]类别,[5]所属敌人索引
    private int[][] items;
    // 动画状态，[0]攻击类型
    private byte[] animFrame2;
    // 攻击判定标志位,[0][0]技能攻击,[2][0]人物攻击
    private byte[][] attackFlags;
    // 各英雄能量消耗
    private byte[] chargeCosts = {20, 50, 80, 100};
    private byte cursorIndex;
    // 技能子弹中心坐标，[0]X,[1]Y
    private int[] counters;
    private int[][] bonuses;
    // 技能子弹数据，index:[0]X坐标,[1]Y坐标,[2]帧计数,[3]方向
    private int[][] bullets;
    private String[] labels;
    // 帮助文本当前页
    private byte mode;
    // 帮助文本最后一页的页号
    private byte pageCount;
    // 翻页箭头的动画偏移
    private byte animFrame;
    private byte stage;
    private int frameCounter2;
    // 贴图
    private Image[] images;
    private final byte cellHeight;
    private final byte difficulty;
    // 帮助文本中'&'的位置
    private int[] ampersandIndices;
    private final int frameDelay;
    // 滚动文本的滚动计数
    private int elapsed;
    // 滚动文本全部滚出后置为true
    private boolean attackHit;
    private int frameCounter3;
    private boolean needsReset;

    // 绘制文本框，boxType为1时绘制分页的帮助文本，为3时绘制滚动文本
    private void drawHelpBox(int x, int y, int w, int h, String text, Graphics g, boolean ench, int boxType) {
        int bracketNum; //记录'&'数量
        // This assumes 20 pixels per character plus 5 pixel margins. w must be at least 30 for the
        // scrolling box, or widPerShow is 0.
        int widPerShow = (w - 10) / 20; //每行显示文本数量
        int pageShowNum; //各页显示行数
        int sum;
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        switch (boxType) {
            case 1: {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 240, getHeight());
                g.setColor(255, 255, 255);
                // Anchor 17 is TOP|HCENTER, centring the title on x=120; anchor 20, used
                // everywhere else, is TOP|LEFT.
                g.drawString("帮助", 120, 2, 17); //四边画白色的线
                g.drawRect(2, 20, 236, getHeight() - 22);
                bracketNum = 0;
                int len = text.length();
                // Each line is the text between two consecutive '&'. h must be at least 30, or
                // this is 0 and the divisions below fail. ampersandIndices must have room for
                // every '&' in text, since the loop writes without a bound check.
                pageShowNum = (h - 6) / 24;
                for (int i = 0; i < len; i++) {
                    if (text.charAt(i) == '&') {
                        ampersandIndices[bracketNum] = i;
                        bracketNum++;
                    }
                }
                pageCount = (byte) (bracketNum / pageShowNum);
                if (bracketNum <= pageShowNum)
                    pageCount = 0; //不足一页不翻页
                if ((bracketNum - mode * pageShowNum) / pageShowNum >= 1)  //不是最后一页
                    sum = pageShowNum;
                else   //最后一页
                    sum = (bracketNum - mode * pageShowNum) % pageShowNum - 1;
                //绘制文本
                for (int i = 0 + mode * pageShowNum; i < sum + mode * pageShowNum; i++) {
                    // The row within the page is i mod pageShowNum, so every page starts at y+5
                    // with a 24 pixel line step.
                    g.drawString(text.substring(ampersandIndices[i] + 1, ampersandIndices[i + 1]), x + 5, y + 5 + (i - (i / pageShowNum) * pageShowNum) * 24, 20);
                }
                // The down arrow shows while pages remain after this one, and the up arrow when
                // not on the first page. animFrame makes both bob.
                if (mode != pageCount)
                    drawArrow(g, w - 12, h + 3 + animFrame - 15, 1, 0xff0000);
                if (mode != 0)
                    drawArrow(g, w - 12, 40 - animFrame, 0, 0xff0000);
                break;
            }
            case 3: {
                g.setClip(0, 0, w, 176);

                //计算文本行数，行首的标点并入上一行
                pageShowNum = text.length();
                // A line start that lands on '，' or '。' lets that mark join the previous line, so
                // it is dropped from the count. Example: w=240 gives 11 characters per line, so 30
                // characters with no such marks give 3 lines.
                for (int i = 0; i < pageShowNum; i += widPerShow) {
                    if (i < text.length() && (text.charAt(i) == '，' || text.charAt(i) == '。')) {
                        i++;
                        pageShowNum--;
                    }
                }
                int lineCount = pageShowNum / widPerShow + ((pageShowNum % widPerShow) > 0 ? 1 : 0);

                int pageStartPos = 0;
                bracketNum = 0;
                // Text is clipped to a 200 pixel band that ends 45 pixels above the screen bottom.
                g.setClip(0, getHeight() - 45 - 200, w, 200);
                g.setColor(0, 0, 0);
                //绘制文本
                for (int i = 0; i < lineCount; i++) {
                    // bracketNum is the running shift from marks pulled back; each line ends one
                    // character later for every mark met so far.
                    if ((i + 1) * widPerShow + bracketNum < text.length() && (text.charAt((i + 1) * widPerShow + bracketNum) == '，' || text.charAt((i + 1) * widPerShow + bracketNum) == '。'))
                        bracketNum++;
                    // The end index is capped by text.length()-1 so substring stays in range on
                    // the last line. Lines rise 2 pixels per elapsed step.
                    g.drawString(text.substring(i * widPerShow + pageStartPos, Math.min(text.length() - 1, (i + 1) * widPerShow + bracketNum)), x + 3, y + i * 24 - elapsed * 2, 20);
                    pageStartPos = bracketNum;
                }
                // Scrolling counts as finished once the offset exceeds lines times 14, plus the
                // box height, plus 40.
                if (elapsed * 2 > lineCount * 14 + h + 40)
                    attackHit = true;
            }
            break;
            default:
                break;
        }
    }

    // 地图与地图元素绘制
    public void drawMapTiles(Graphics g, byte[][] tiles, int playerRealX, int playerRealY) {
        // The grid is fixed at 11x11, so tiles must be at least that size. Cells starting left of
        // -16 or right of 176 are skipped.
        for (int i = 0; i < 11; i++)
            for (int pageStartPos = 0; pageStartPos < 11; pageStartPos++) {
                //只绘制屏幕范围内的格子
                if (playerRealX + pageStartPos * 16 < -16 || playerRealX + pageStartPos * 16 > 176 || playerRealY + i * 16 < -16 || playerRealY + i * 16 > 176)
                    continue;
                if (tiles[i][pageStartPos] < 49) {
                    g.setClip(playerRealX + pageStartPos * 16, playerRealY + i * 16, 16, 16);
                    // Tiles 1 to 48 come from an 8-column sheet of 16 pixel cells: value v uses
                    // column (v-1)%8 and row (v-1)/8. Example: v=10 shifts the sheet 16 left and
                    // 16 up.
                    g.drawImage(images[37], playerRealX + pageStartPos * 16 - ((tiles[i][pageStartPos] - 1) % 8) * 16, playerRealY + i * 16 - ((tiles[i][pageStartPos] - 1) / 8) * 16, 20);
                } else if (tiles[i][pageStartPos] == 49) {
                    g.setClip(playerRealX + (pageStartPos << 4), playerRealY + (i << 4), 16, 16);
                    g.drawImage(images[5], playerRealX + (pageStartPos << 4), playerRealY + (i << 4), 20);
                } else if (this.tiles[i][pageStartPos] == 50) {
                    // Values 50 and 51 draw a 32x32 image anchored one cell left or one cell up,
                    // so it spills into neighbouring cells. Value 52 and values above 53 draw
                    // nothing.
                    g.setClip(playerRealX + (pageStartPos << 4) - 16, playerRealY + (i << 4), 32, 32);
                    g.drawImage(images[5], playerRealX + (pageStartPos << 4) - 16, playerRealY + (i << 4), 20);
                } else if (tiles[i][pageStartPos] == 51) {
                    g.setClip(playerRealX + (pageStartPos << 4), playerRealY + (i << 4) - 16, 32, 32);
                    g.drawImage(images[5], playerRealX + (pageStartPos << 4), playerRealY + (i << 4) - 16, 20);
                } else if (tiles[i][pageStartPos] == 53) {
                    g.setClip(playerRealX + pageStartPos * 16, playerRealY + i * 16, 16, 16);
                    ensureImage(23);
                    g.drawImage(images[23], playerRealX + pageStartPos * 16, playerRealY + i * 16, 20);
                }
            }
    }

    //画角色----------------------------
    // 绘制玩家角色精灵
    public void drawLoading(Graphics g) {
        int rightTxtTemp, j, k, sum;
        switch (playerPos[3]) {
            case 0:
                // Any exception inside this block is swallowed, so a bad index only skips the rest
                // of that frame.
                try {
                    g.setClip(playerPos[0] + 1, playerPos[1] - playerPos[6], playerPos[5], playerPos[6]);
                    // Hurt flash: [21] counts up each frame and resets at 12. The sprite is drawn
                    // only on multiples of 3, so it shows on counts 3, 6 and 9.
                    if (playerPos[21] > 0) {  //受伤闪烁
                        if (playerPos[21] % 3 == 0)
                            g.drawImage(images[17], playerPos[0] - playerPos[2] * 3 * playerPos[5] + 1, playerPos[1] - playerPos[6], 20); //朝向，动作
                        playerPos[21]++;
                        if (playerPos[21] == 12)
                            playerPos[21] = 0;
                    } else { //非受伤状态下
                        // Attack type 2 idles on the first frame of its pair in images[36] (column
                        // 2*direction). The attack itself shows the second frame.
                        if (animFrame2[0] == 2) {
                            ensureImage(36); // 按需加载
                            rightTxtTemp = 23;
                            j = 28;
                            sum = playerPos[0] + 1;
                            k = playerPos[1] - 28;
                            // Per-direction offsets keep the 23x28 frame aligned with the body.
                            // The same table is repeated for attack type 2.
                            switch (playerPos[2]) { //方向
                                case 0:
                                    sum -= 5;
                                    k += 3;
                                    break;
                                case 1:
                                    k += 4;
                                    break;
                                case 2:
                                    sum -= 8;
                                    k += 5;
                                    break;
                                case 3:
                                    sum -= 5;
                                    k += 5;
                                    break;
                                default:
                                    break;
                            }
                            g.setClip(sum, k, rightTxtTemp, j);
                            g.drawImage(images[36], sum - 2 * playerPos[2] * rightTxtTemp, k, 20); //帧图
                        } else
                            g.drawImage(images[17], playerPos[0] - playerPos[2] * 3 * playerPos[5] + 1, playerPos[1] - playerPos[6], 20); //朝向，动作
                    }
                    nextStage();
                } catch (Exception ignored) {
                }

                break;
            case 1:
                //走
                if (eventCodes[6] == 0)
                    updateAi();

                g.setClip(playerPos[0] + 1, playerPos[1] - playerPos[6], playerPos[5], playerPos[6]);
                try {
                    if (playerPos[21] > 0) { //受伤闪烁
                        if (playerPos[21] % 3 == 0)
                            g.drawImage(images[17], playerPos[0] - playerPos[2] * 3 * playerPos[5], playerPos[1] - playerPos[6], 20); //朝向，动作
                        playerPos[21]++;
                        if (playerPos[21] == 12)
                            playerPos[21] = 0;
                    } else {
                        // Walk cycle over [4]: 0, 2, 4 and 6 use the first frame of the direction,
                        // 1 and 5 the second, 3 and 7 the third. The sheet holds 3 frames of width
                        // [5] per direction.
                        if (playerPos[4] == 0 || playerPos[4] == 4 || playerPos[4] == 2 || playerPos[4] == 6)
                            g.drawImage(images[17], playerPos[0] - playerPos[2] * 3 * playerPos[5] + 1, playerPos[1] - playerPos[6], 20); //朝向，动作
                        else if (playerPos[4] == 1 || playerPos[4] == 5)
                            g.drawImage(images[17], playerPos[0] - (playerPos[2] * 3 + 1) * playerPos[5] + 1, playerPos[1] - playerPos[6], 20); //朝向，动作
                        else if (playerPos[4] == 3 || playerPos[4] == 7)
                            g.drawImage(images[17], playerPos[0] - (playerPos[2] * 3 + 2) * playerPos[5] + 1, playerPos[1] - playerPos[6], 20);
                    }
                } catch (Exception ignored) {
                    System.out.println("walk");
                }
                break;
            case 2:
                try {
                    if (playerPos[21] > 0) { //[21]：受伤硬直
                        // A hit cancels the attack: at count 1 the player returns to standing
                        // frame 0, and the break skips the attack animation while the flash runs.
                        if (playerPos[21] == 1) {
                            //角色站立状态
                            playerPos[4] = 0;
                            playerPos[3] = 0;
                        }
                        if (playerPos[21] % 3 == 0) { //硬直 闪烁
                            g.setClip(playerPos[0] + 1, playerPos[1] - playerPos[6], playerPos[5], playerPos[6]);
                            g.drawImage(images[17], playerPos[0] - playerPos[2] * 3 * playerPos[5] + 1, playerPos[1] - playerPos[6], 20); //朝向，动作
                        }
                        playerPos[21]++;
                        if (playerPos[21] == 12)
                            playerPos[21] = 0;
                        break;
                    }

                    // [4] is advanced before drawing, so the first drawn attack frame is 1.
                    playerPos[4]++;
                    switch (animFrame2[0]) {
                        case 0:
                            rightTxtTemp = 21; //图片宽度
                            j = 22;
                            sum = playerPos[0] + 1;
                            k = playerPos[1] - 22;
                            if (playerPos[2] == 2 || playerPos[2] == 3)
                                sum -= 6;
                            if (playerPos[4] <= 12) { //动作帧数
                                g.setClip(sum, k, rightTxtTemp, j);
                                g.drawImage(images[34], sum - playerPos[2] * rightTxtTemp, k, 20); //帧图

                                //能量足够时释放技能
                                if (playerPos[16] >= chargeCosts[playerPos[12]]) {
                                    if (playerPos[4] == 1) {
                                        drawPlayerIcon(g);
                                    }
                                    if (playerPos[4] == 2) {
                                        attackFlags[0][0] = 1; //技能判定打开
                                        // Only heroes 0 and 2 get a new bullets array, with 1 and
                                        // 3 entries; other heroes keep the array already there.
                                        // chargeCosts is indexed by [12], so [12] must be 0 to 3.
                                        switch (playerPos[12]) {
                                            case 0:
                                                bullets = new int[1][6];
                                                break;
                                            case 2:
                                                bullets = new int[3][6];
                                                break;
                                            default:
                                                break;
                                        }
                                        // Hero 1 restores [15] instead of firing, and energy is
                                        // spent only while [15] is below [18]. Example: 50 of 100
                                        // becomes 140, clamped to 100. At full value nothing is
                                        // deducted.
                                        if (playerPos[12] == 1) {
                                            if (playerPos[15] < playerPos[18]) {
                                                playerPos[16] -= chargeCosts[playerPos[12]];
                                                playerPos[15] += 90;
                                                if (playerPos[15] > playerPos[18])
                                                    playerPos[15] = playerPos[18];
                                            }
                                        } else
                                            playerPos[16] -= chargeCosts[playerPos[12]]; //扣除能量
                                    }
                                } else
                                    playerPos[4] = 12;
                            }
                            if (playerPos[4] >= 12) { //动作结束
                                playerPos[4] = 0;
                                playerPos[3] = 0;
                            }
                            break;
                        case 1:
                            rightTxtTemp = 22;
                            j = 23;
                            sum = playerPos[0] + 1;
                            k = playerPos[1] - 23;
                            switch (playerPos[2]) {
                                case 0:
                                    if (playerPos[4] <= 1) {
                                        sum -= 7;
                                    }
                                    k += 2;
                                    break;
                                case 1:
                                    sum -= 3;
                                    k += 3;
                                    break;
                                case 2:
                                    sum -= 7;
                                    k += 3;
                                    break;
                                case 3:
                                    if (playerPos[4] <= 1) {
                                        sum -= 4;
                                    } else
                                        sum++;
                                    k += 3;
                                    break;
                                default:
                                    break;
                            }
                            g.setClip(sum, k, rightTxtTemp, j);
                            // Type 1 is a two-frame swing using column 2*direction, then
                            // 2*direction+1. The action ends after frame 2.
                            if (playerPos[4] == 1)
                                g.drawImage(images[35], sum - 2 * playerPos[2] * rightTxtTemp, k, 20); //帧图
                            else if (playerPos[4] == 2) {
                                g.drawImage(images[35], sum - (2 * playerPos[2] + 1) * rightTxtTemp, k, 20);
                                drawPlayerIcon(g);
                                playerPos[4] = 0;
                                playerPos[3] = 0;
                            }
                            break;
                        case 2:
                            rightTxtTemp = 23;
                            j = 28;
                            sum = playerPos[0] + 1;
                            k = playerPos[1] - 28;
                            switch (playerPos[2]) { //方向
                                case 0:
                                    sum -= 5;
                                    k += 3;
                                    break;
                                case 1:
                                    k += 4;
                                    break;
                                case 2:
                                    sum -= 8;
                                    k += 5;
                                    break;
                                case 3:
                                    sum -= 5;
                                    k += 5;
                                    break;
                                default:
                                    break;
                            }
                            // Frames 1 to 10 are drawn, the hit flag is set only on frame 1, and
                            // the action ends on frame 10.
                            if (playerPos[4] >= 1 && playerPos[4] <= 10) {
                                if (playerPos[4] == 1) // 角色攻击判定
                                    attackFlags[2][0] = 1; //技能判定打开
                                g.setClip(sum, k, rightTxtTemp, j);
                                g.drawImage(images[36], sum - (2 * playerPos[2] + 1) * rightTxtTemp, k, 20); //帧图
                            }
                            if (playerPos[4] >= 10) { //动作结束
                                playerPos[4] = 0;
                                playerPos[3] = 0;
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
    public void drawOptions(Graphics g) {
        // Items are never removed from the array. Setting [3] to 0 hides an item and stops its
        // movement, and the loop skips it.
        for (int i = 0; i < items.length; i++) {
            if (items[i][3] == 1) {
                switch (items[i][4]) { //种类
                    case 6:
                        drawEffectSprite(g, 30, items[i][5], i, 7, 21);
                        break;
                    case 8:
                        ensureImage(21);
                        g.setClip(items[i][0], items[i][1] - 22, 22, 22);
                        // Kinds 8 and 70 share a four-frame 22x22 strip: direction 6 uses column
                        // 0, 1 column 1, 4 column 2 and 7 column 3. Other directions still move
                        // but draw nothing. [1] is the bottom edge.
                        switch (items[i][2]) {
                            case 1:
                                g.drawImage(images[21], items[i][0] - 22, items[i][1] - 22, 20);
                                break;
                            case 4:
                                g.drawImage(images[21], items[i][0] - 44, items[i][1] - 22, 20);
                                break;
                            case 6:
                                g.drawImage(images[21], items[i][0], items[i][1] - 22, 20);
                                break;
                            case 7:
                                g.drawImage(images[21], items[i][0] - 66, items[i][1] - 22, 20);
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
                        // Only the last digit picks the colour, so 10, 20 and 30 look alike.
                        if (items[i][4] % 10 == 1) //浅蓝
                            g.setColor(24, 203, 247);
                        else if (items[i][4] % 10 == 2) //红
                            g.setColor(255, 56, 57);
                        else if (items[i][4] % 10 == 0)  //深蓝
                            g.setColor(8, 0, 49);
                        g.setClip(items[i][0], items[i][1] - 5, 6, 6);
                        g.fillArc(items[i][0] + 1, items[i][1] - 4, 3, 3, 0, 360);
                        g.setColor(255, 255, 255);
                        g.drawArc(items[i][0], items[i][1] - 5, 5, 5, 0, 360);
                        break;
                    case 70:
                        ensureImage(21);
                        g.setClip(items[i][0], items[i][1] - 22, 22, 22);
                        switch (items[i][2]) { //方向
                            case 1:
                                g.drawImage(images[21], items[i][0] - 22, items[i][1] - 22, 20);
                                break;
                            case 4:
                                g.drawImage(images[21], items[i][0] - 44, items[i][1] - 22, 20);
                                break;
                            case 6:
                                g.drawImage(images[21], items[i][0], items[i][1] - 22, 20);
                                break;
                            case 7:
                                g.drawImage(images[21], items[i][0] - 66, items[i][1] - 22, 20);
                                break;
                        }
                        break;
                    case 71: //1朝右 4朝左 6朝下 7朝上
                        switch (items[i][2]) {
                            case 1:
                                g.setClip(items[i][0], items[i][1] - 7, 21, 7);
                                // Kind 71 alternates two frames with the parity of the owning
                                // enemy's [13], so [5] must index a valid entry of enemies.
                                // Horizontal frames are 21x7 and vertical frames 7x21.
                                g.drawImage(images[41], items[i][0] - (enemies[items[i][5]][13] % 2) * 21, items[i][1] - 7, 20);
                                break;
                            case 4:
                                g.setClip(items[i][0], items[i][1] - 7, 21, 7);
                                g.drawImage(images[42], items[i][0] - (enemies[items[i][5]][13] % 2) * 21, items[i][1] - 7, 20);
                                break;
                            case 6:
                                g.setClip(items[i][0], items[i][1] - 21, 7, 21);
                                g.drawImage(images[38], items[i][0] - (enemies[items[i][5]][13] % 2) * 7, items[i][1] - 21, 20);
                                break;
                            case 7:
                                g.setClip(items[i][0], items[i][1] - 21, 7, 21);
                                g.drawImage(images[43], items[i][0] - (enemies[items[i][5]][13] % 2) * 7, items[i][1] - 21, 20);
                                break;
                        }
                        break;
                }
                // Kinds 2 and 3 move 2 pixels per frame and all others 8. Diagonals move that much
                // on both axes.
                int speed = 8;
                if (items[i][4] == 2 || items[i][4] == 3)
                    speed = 2;
                switch (items[i][2]) {  //方向
                    case 0: //up_right
                        items[i][1] -= speed;
                        items[i][0] += speed;
                        // Up-right uses 186 on x where the others use 180. Items are dropped once
                        // they pass -10 on the left or top edges.
                        if (items[i][1] < (-10) || items[i][0] > 186) //超出屏幕即删除
                            items[i][3] = 0;
                        break;
                    case 1: //right
                        items[i][0] += speed;
                        if (items[i][0] > 180)
                            items[i][3] = 0;
                        break;
                    case 2: //down_right
                        items[i][1] += speed;
                        items[i][0] += speed;
                        if (items[i][1] > 180 || items[i][0] > 180) //超出屏幕即删除
                            items[i][3] = 0;
                        break;
                    case 3: //up_left
                        items[i][1] -= speed;
                        items[i][0] -= speed;
                        if (items[i][1] < (-10) || items[i][0] < (-10)) //超出屏幕即删除
                            items[i][3] = 0;
                        break;
                    case 4: //left
                        items[i][0] -= speed;
                        if (items[i][0] < (-10))
                            items[i][3] = 0;
                        break;
                    case 5: //down_left
                        items[i][1] += speed;
                        items[i][0] -= speed;
                        if (items[i][1] > 180 || items[i][0] < (-10)) //超出屏幕即删除
                            items[i][3] = 0;
                        break;
                    case 6: //down
                        items[i][1] += speed;
                        if (items[i][1] > 180)
                            items[i][3] = 0;
                        break;
                    case 7: //up
                        items[i][1] -= speed;
                        if (items[i][1] < (-10)) //超出屏幕即删除
                            items[i][3] = 0;
                        break;
                }
            }
        }
    }


    // 按道具方向绘制随敌人动画帧变化的道具贴图（Fx:图索引,imageNum:敌人索引,i:道具索引,wid/hgt:帧宽高）
    public void drawEffectSprite(Graphics g, int Fx, int imageNum, int i, int wid, int hgt) {
        ensureImage(Fx);
        g.setClip(items[i][0], items[i][1] - hgt, wid, hgt);
        switch (items[i][2]) {  //朝向
            case 1:
                g.drawImage(images[Fx], items[i][0] - wid * (2 + (enemies[imageNum][13] % 2)), items[i][1] - hgt, 20);
                break;
            case 4:
                g.drawImage(images[Fx], items[i][0] - wid * (4 + (enemies[imageNum][13] % 2)), items[i][1] - hgt, 20);
                break;
            case 6:
                g.drawImage(images[Fx], items[i][0] - wid * (enemies[imageNum][13] % 2), items[i][1] - hgt, 20);
                break;
            case 7:
                g.drawImage(images[Fx], items[i][0] - wid * (6 + (enemies[imageNum][13] % 2)), items[i][1] - hgt, 20);
                break;
        }
    }

    // 绘制技能子弹
    public void drawSkillEffects(Graphics g) {
        // 遍历所有子弹/特效
        for (int i = 0; i < bullets.length; i++) {
            bullets[i][2]++;
            // Positioning runs only on the first call after a bullet is created, since [2] starts
            // at 0 in a new array.
            if (bullets[i][2] == 1) {  // 初始化子弹位置（只在刚发射时执行一次）
                // 由角色处按朝向发射
                if (playerPos[7] == 0) {
                    byte[] wid = {5, 16, -10, 7};
                    byte[] gatFace = {3, -2, -2, -15};
                    bullets[i][3] = playerPos[2]; //方向
                    // The centre uses bullet 0's direction for every bullet, and all bullets take
                    // the player's direction here. Example: facing 1 puts the centre 16 right of
                    // and 2 above the player.
                    counters[0] = (playerPos[0] + wid[bullets[0][3]]); //子弹中心x
                    counters[1] = (playerPos[1] + gatFace[bullets[0][3]]); //子弹中心y
                }
                // 从actionFlags坐标处落下
                if (actionFlags[5] == 2) {
                    bullets[0][3] = 3;
                    counters[0] = actionFlags[0] + 18 - 5;
                    bullets[0][1] = actionFlags[1] - 40 + 5;
                    counters[1] = bullets[0][1];
                    bullets[0][0] = counters[0] - 12; //子弹左上角X
                }
            }
        }
        // The step passed to drawLives advances every two frames: counters 1-2 give 0 and 3-4 give
        // 1. bullets must hold at least one entry.
        drawLives(g, ((bullets[0][2] - 1) / 2));

        // Nothing is drawn on the first frame. From the second frame on, updateMarkers runs before
        // drawing.
        if (bullets[0][2] >= 2) {
            updateMarkers();
            for (int i = 0; i < bullets.length; i++) {
                // Directions 0 to 3 share images 38, 41, 42 and 43 with kind 71 items, where those
                // images are down, right, left and up. Frames alternate with the parity of the
                // player's [4].
                switch (bullets[i][3]) {
                    case 0:
                        g.setClip(bullets[i][0], bullets[i][1] - 21, 7, 21);
                        g.drawImage(images[38], bullets[i][0] - (playerPos[4] % 2) * 7, bullets[i][1] - 21, 20);
                        break;
                    case 1:
                        g.setClip(bullets[i][0], bullets[i][1] - 7, 21, 7);
                        g.drawImage(images[41], bullets[i][0] - (playerPos[4] % 2) * 21, bullets[i][1] - 7, 20);
                        break;
                    case 2:
                        g.setClip(bullets[i][0], bullets[i][1] - 7, 21, 7);
                        g.drawImage(images[42], bullets[i][0] - (playerPos[4] % 2) * 21, bullets[i][1] - 7, 20);
                        break;
                    case 3:
                        g.setClip(bullets[i][0], bullets[i][1] - 21, 7, 21);
                        g.drawImage(images[43], bullets[i][0] - (playerPos[4] % 2) * 7, bullets[i][1] - 21, 20);
                        break;
                }
            }
        }
    }
}
