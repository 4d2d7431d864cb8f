import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends FullCanvas implements Runnable, PlayerListener {
    private Image[] images; // массив всех изображений игры
    private final byte baseCode;
    private final byte difficulty;
    private final byte codeZero;
    private final int frameDelay;
    private boolean needsReset;
    private int[][] projectiles;
    /*
    projectiles[i][0] - x
    projectiles[i][1] - y
    projectiles[i][2] - type
    projectiles[i][3] - 0 - not existing, 1 - existing
     */
    private byte[] eventCodes; // коды событий
    private byte[][] attackFlags; // специальные коды использующиеся для обработки атакующих событий игры
    private byte[][][] animFrames;
    /**
     * This is the health the player loses per hit, indexed by enemy type from enemies[i][3].
     */
    private byte[] hitCosts = {5, 10, 5, 5, 20, 15, 15, 25, 20};
    private int[][] effects;
    private int[] playerPos;
    private int[] counters;
    private int[][] enemies;
    /*
    enemies[i][0] - x
    enemies[i][1] - y
    enemies[i][3] - type
    enemies[i][4] - slot (1 => exists)
    enemies[i][14] - health
    enemies[i][16] - -1 - can be hit, 0 - has just been hit
     */
    private int[] actionFlags;
    /*
    actionFlags[0] - x
    actionFlags[4] - flag for wave of blades
    actionFlags[7] - damage for blades
    actionFlags[8] - damage for missiles
    actionFlags[9] - flag for wave of missiles
     */
    private int[][] items;
    /*
    items[i][0] - x
    items[i][1] - y
    items[i][3] - status (1 => exists)
    items[i][4] - type of item
     */
    private int[][] bullets;
    /*
    bullets[i][0] - x
    bullets[i][1] - y
    bullets[i][2] - status (0 -> not exists, 2 -> held at the player)
    bullets[i][3] - orientation (0 -> forward, 1 -> right, 2 -> left, 3 -> back)
     */
    private int[][] bonuses;
    /*
    bonuses[i][0] - x
    bonuses[i][1] - y
    bonuses[i][2] - orientation (0 -> forward, 1 -> right, 2 -> left, 3 -> back)
    bonuses[i][3] - status (0 -> does not exist, 1 -> exists)
     */
    private int[][][] animFrames2;
    private byte[] animFrame2;
    private byte mode;
    private String[] labels;
    private int frameCounter;
    private byte alertFlag;
    private byte stage;
    private byte[][] attackTable;
    private byte[][] defenseTable;

    public void drawEnding(Graphics g) { // метод для отрисовки эффектов атаки
        /*
        DRAWING EFFECTS
         */
        if (attackFlags[0][0] == 1) {
            switch (playerPos[12]) {
                case 0:
                case 2:
                    drawSkillEffects(g); // вывод эффектов умений
                    break; // конец блока

                case 3:
                    animFrames2[0][3][1]++;
                    if (animFrames2[0][3][1] == 7) {
                        animFrames2[0][3][1] = 0;
                        attackFlags[0][0] = 0;
                    }
                    // The counter runs 1..6 and drops to 0 on the frame it reaches 7, so the stage
                    // passed is -1..4, then -2. Negative stages draw nothing, so the first frame
                    // and the reset frame are blank and five ring stages show.
                    drawShockwave(g, playerPos[0] - 4, playerPos[1] - 20, animFrames2[0][3][1] - 2, 255, 255, 0);
                    break; // конец блока
            }
        }

        // The flag is cleared right after spawning, so each request creates one set of bonuses.
        if (attackFlags[2][0] == 1) {
            spawnBonuses();
            attackFlags[2][0] = 0;
        }

        /*
        DRAWING BONUSES
         */
        if (bonuses != null) { // если бонусы существуют
            for (int i = 0; i < bonuses.length; i++) {
                boolean stop = false;
                if (bonuses[i][3] == 1) { // если бонус существует
                    switch (bonuses[i][2]) { // переключатель направления
                        case 0: // снаряд летит вниз
                            bonuses[i][1] += 16;
                            // Bonuses move 16 px per frame. One that leaves the screen is marked
                            // gone and is not drawn that frame.
                            if (bonuses[i][1] > 192) {
                                stop = true;
                            }
                            break; // конец блока

                        case 1: // снаряд летит вправо
                            bonuses[i][0] += 16;
                            if (bonuses[i][0] > 192) {
                                stop = true;
                            }
                            break; // конец блока

                        case 2: // снаряд летит влево
                            bonuses[i][0] -= 16;
                            if (bonuses[i][0] < -32) {
                                stop = true;
                            }
                            break; // конец блока

                        case 3: // снаряд летит вверх
                            bonuses[i][1] -= 16;
                            if (bonuses[i][1] < 0) {
                                stop = true;
                            }
                            break; // конец блока
                    } // конец переключателя направления

                    if (stop == true) {
                        bonuses[i][3] = 0;
                    } else { // иначе
                        /*
                        DRAWING BONUSES TO THE SCREEN
                         */
                        switch (bonuses[i][2]) { // переключатель направления
                            // Vertical bonuses use a 5 x 16 clip and horizontal ones a 16 x 5
                            // clip, with a separate image for each direction.
                            case 0: // снаряд летит вниз
                                g.setClip(bonuses[i][0], bonuses[i][1] - 16, 5, 16);
                                g.drawImage(images[39], bonuses[i][0], bonuses[i][1] - 16, 20);
                                break; // конец блока

                            case 1: // снаряд летит вправо
                                g.setClip(bonuses[i][0], bonuses[i][1] - 5, 16, 5);
                                g.drawImage(images[44], bonuses[i][0], bonuses[i][1] - 5, 20);
                                break; // конец блока

                            case 2: // снаряд летит влево
                                g.setClip(bonuses[i][0], bonuses[i][1] - 5, 16, 5);
                                g.drawImage(images[45], bonuses[i][0], bonuses[i][1] - 5, 20);
                                break; // конец блока

                            case 3: // снаряд летит вверх
                                g.setClip(bonuses[i][0], bonuses[i][1] - 16, 5, 16);
                                g.drawImage(images[46], bonuses[i][0], bonuses[i][1] - 16, 20);
                                break; // конец блока
                        } // конец переключателя направления
                    }
                }
            } // конец цикла
        }
    } // конец метода для отрисовки эффектов атаки

    public void spawnBonuses() {
        // There are three bonuses per unit of playerPos[14], and one bonus when it is 0. A
        // negative value throws NegativeArraySizeException.
        if (playerPos[14] == 0) {
            bonuses = new int[1][4];
        } else { // иначе
            bonuses = new int[playerPos[14] * 3][4];
        }

        for (int i = 0; i < bonuses.length; i++) {
            // Every bonus takes the player's facing at spawn time and keeps it while flying.
            bonuses[i][2] = playerPos[2];
            bonuses[i][3] = 1;

            switch (bonuses[i][2]) { // переключатель направления
                case 0: // вниз
                    // (15) * bonuses.length / 3 is evaluated left to right, so three bonuses give
                    // 15 and offsets of 15, 5 and -5 from the player, 10 px apart. A single bonus
                    // gives 5.
                    bonuses[i][0] = playerPos[0] + (15) * bonuses.length / 3 - i * 10 + 1;
                    bonuses[i][1] = playerPos[1];
                    break; // конец блока
                case 1: // вправо
                    bonuses[i][0] = playerPos[0];
                    bonuses[i][1] = playerPos[1] + (15) * bonuses.length / 3 - i * 10 - 12;
                    break; // конец блока
                case 2: // влево
                    bonuses[i][0] = playerPos[0];
                    bonuses[i][1] = playerPos[1] + (15) * bonuses.length / 3 - i * 10 - 12;
                    break; // конец блока
                case 3: // вверх
                    bonuses[i][0] = playerPos[0] + (15) * bonuses.length / 3 - i * 10 - 2;
                    bonuses[i][1] = playerPos[1];
                    break; // конец блока
            } // конец переключателя направления
        } // конец цикла
    }

    public void drawShockwave(Graphics g, int x, int y, int pos, int red, int green, int blue) {
        /*
        DRAWING SHOCKWAVE ANIMATION
         */
        g.setColor(red, green, blue);
        // The clip goes back to the full 176 x 176 area, since the sprite draws leave a small clip
        // set.
        g.setClip(0, 0, 176, 176);
        // Every ring is centred on (x + 12, y + 12). The 72 box starts 24 earlier (half width 36).
        // The 150 box starts 63 earlier (half width 75). The 230 box starts 103 earlier (half
        // width 115). Stages outside 0..4 draw nothing.
        switch (pos) { // переключатель стадии волны
            case 0: // 0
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

    public void drawLives(Graphics g, int n) {
        g.setClip(counters[0], counters[1] - 10, 10, 10);
        // This uses the same strip method: frame n is 10 px wide and is shifted left by n * 10.
        // 0x14 is Graphics.TOP | Graphics.LEFT.
        g.drawImage(images[14], counters[0] - n * 10, counters[1] - 10, 0x14);
    }

    public void drawPlayerIcon(Graphics g) {
        byte[] xOffsets = {-3, 9, -15, 0};
        byte[] yOffsets = {15, 2, 2, -14};

        /*
        counters[0] - x
        counters[1] - y
         */
        counters[0] = playerPos[0] + xOffsets[playerPos[2]];
        counters[1] = playerPos[1] + yOffsets[playerPos[2]];
        g.setClip(counters[0], counters[1] - 22, 22, 22);
        // The icon image is a strip of 22 px frames, one per facing. Shifting it left by facing *
        // 22 leaves that frame inside the clip.
        g.drawImage(images[21], counters[0] - playerPos[2] * 22, counters[1] - 22, 0x14);
    }

    public void updateMarkers() { // метод для обновления данных маркеров
        // Status 2 means the markers are held and follow the player. Only marker 0 is placed
        // unless playerPos[12] == 2, which adds two side markers 32 or 33 px away.
        if (bullets[0][2] == 2) { // если маркеры находятся у игрока
            switch (bullets[0][3]) { // переключатель направления
                case 0: // быть обращенными вперед
                    /*
                    GO in -FORWARD- DIR
                     */
                    bullets[0][0] = playerPos[0] - 1 + 9;
                    bullets[0][1] = playerPos[1] + 8 + 15;

                    if (playerPos[12] == 2) {
                        bullets[1][0] = playerPos[0] - 1 - 32 + 9;
                        bullets[1][1] = playerPos[1] + 8 + 15;
                        bullets[2][0] = playerPos[0] - 1 + 32 + 9;
                        bullets[2][1] = playerPos[1] + 8 + 15;
                    }

                    break; // конец блока

                case 1: // быть обращенными вправо
                    /*
                    GO in -RIGHT- DIR
                     */
                    bullets[0][0] = playerPos[0] + 16 - 7 + 16;
                    bullets[0][1] = playerPos[1] - 16 - 4 + 23 - 7;

                    if (playerPos[12] == 2) {
                        bullets[1][0] = playerPos[0] + 16 - 7 + 16;
                        bullets[1][1] = playerPos[1] - 16 - 4 + 23 - 33 - 7;
                        bullets[2][0] = playerPos[0] + 16 - 7 + 16;
                        bullets[2][1] = playerPos[1] - 16 - 4 + 23 + 33 - 7;
                    }

                    break; // конец блока

                case 2: // быть обращенными влево
                    /*
                    GO in -LEFT- DIR
                     */
                    bullets[0][0] = playerPos[0] - 16 + 1 - 10;
                    bullets[0][1] = playerPos[1] - 18 + 23 - 10 + 2;

                    if (playerPos[12] == 2) {
                        bullets[1][0] = playerPos[0] - 16 + 1 - 10;
                        bullets[1][1] = playerPos[1] - 18 + 23 - 33 - 10 + 2;
                        bullets[2][0] = playerPos[0] - 16 + 1 - 10;
                        bullets[2][1] = playerPos[1] - 18 + 23 + 33 - 10 + 2;
                    }

                    break; // конец блока

                case 3: // быть обращенными назад
                    /*
                    GO in -BACK- DIR
                     */
                    if (playerPos[7] == 1) {
                        // With playerPos[7] set, marker 0 follows actionFlags[0] instead of the
                        // player, and no side markers are placed.
                        bullets[0][0] = actionFlags[0] + 18 - 2;
                    } else { // иначе
                        bullets[0][0] = playerPos[0] + 8;

                        if (playerPos[12] == 2) {
                            bullets[1][0] = playerPos[0] - 32 + 8;
                            bullets[1][1] = playerPos[1] - 36 + 23 - 10;
                            bullets[2][0] = playerPos[0] + 32 + 8;
                            bullets[2][1] = playerPos[1] - 36 + 23 - 10;
                        }
                    }

                    // The back-facing y is shared by both branches above.
                    bullets[0][1] = playerPos[1] - 36 + 23 - 10;
                    break; // конец блока
            } // конец переключателя направления
        } else { // иначе
            /*
            MOVE -OTHER- MARKERS
             */
            boolean stop = false;
            for (int i = 0; i < bullets.length; i++) {
                switch (bullets[i][3]) { // переключатель направления
                    case 0: // расход маркера вниз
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

                // A marker leaving the screen clears attackFlags[0][0] as well as its own status.
                if (stop == true) {
                    bullets[i][2] = 0;
                    attackFlags[0][0] = 0;
                }
            } // конец цикла
        }
    } // конец метода для обновления данных маркеров

    /**
     * In one pass this checks enemy contact with the player, then player attacks against each
     * enemy, then enemy projectiles against the player.
     */
    public void updateCollisions() { // метод для отслеживания столкновений
        for (int i = 0; i < enemies.length; i++) {
            /*
                COLLISIONS WITH PLAYER
             */
            if (enemies[i][4] == 1) {
                for (int k = 0; k < items.length; k++) {
                    if (items[k][3] == 1) {
                        int[] stack0 = new int[2];
                        int th = 0;
                        int tw = 0;

                        switch (items[k][4]) {
                            case 6:
                                stack0[0] = items[k][0];
                                stack0[1] = items[k][1] - 16;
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
                                stack0[0] = items[k][0] + 1;
                                stack0[1] = items[k][1] - 5 + 1;
                                tw = 4;
                                th = 4;
                                break;

                            case 70:
                                switch (items[k][2]) {
                                    case 1:
                                        stack0[0] = items[k][0] + 6;
                                        stack0[1] = items[k][1] - 22;
                                        tw = 12;
                                        th = 22;
                                        break;

                                    case 4:
                                        stack0[0] = items[k][0] + 4;
                                        stack0[1] = items[k][1] - 22;
                                        tw = 12;
                                        th = 22;
                                        break;

                                    case 6:
                                    case 7:
                                        stack0[0] = items[k][0] + 1;
                                        stack0[1] = items[k][1] - 14;
                                        tw = 20;
                                        th = 9;
                                        break;
                                }
                                break;

                            case 71:
                                switch (items[k][2]) {
                                    case 1:
                                    case 4:
                                        stack0[0] = items[k][0] + 2;
                                        stack0[1] = items[k][1] - 6;
                                        tw = 16;
                                        th = 5;
                                        break;

                                    case 6:
                                    case 7:
                                        stack0[0] = items[k][0] + 1;
                                        stack0[1] = items[k][1] - 20;
                                        tw = 5;
                                        th = 16;
                                        break;
                                }
                                break;

                            case 8:
                                switch (items[k][2]) {
                                    case 1:
                                        stack0[0] = items[k][0] + 6;
                                        stack0[1] = items[k][1] - 22;
                                        tw = 12;
                                        th = 22;
                                        break;

                                    case 4:
                                        stack0[0] = items[k][0] + 4;
                                        stack0[1] = items[k][1] - 22;
                                        tw = 12;
                                        th = 22;
                                        break;

                                    case 6:
                                    case 7:
                                        stack0[0] = items[k][0] + 1;
                                        stack0[1] = items[k][1] - 14;
                                        tw = 20;
                                        th = 9;
                                        break;
                                }
                                break;
                        } // конец переключателя типов предметов

                        if (playerPos[21] == 0 && rectsOverlap(stack0[0], stack0[1], tw, th, playerPos[0] + 3, playerPos[1] - 17, 8, 16)) {
                            // The cost is indexed by the type of the enemy in the outer loop, so
                            // hitCosts needs an entry for every type from 0 to 8. Setting
                            // playerPos[21] = 1 stops every later contact check in this pass from
                            // costing health again.
                            playerPos[15] -= hitCosts[enemies[i][3]];
                            playerPos[21] = 1;
                        }
                    }
                } // конец цикла

                /*
                COLLISIONS WITH PLAYER ATTACK RECTANGLE
                 */
                if (playerPos[21] == 0 && rectsOverlap(enemies[i][0] + attackTable[enemies[i][3]][0], enemies[i][1] - attackTable[enemies[i][3]][1], attackTable[enemies[i][3]][2], attackTable[enemies[i][3]][3], playerPos[0] + 3, playerPos[1] - 9, 8, 6)) {
                    // && binds tighter than ||, so this reads as two cases. The first is any type
                    // but 5 (or type 5 with [6] == 1 and [13] in 14..22) while playerPos[7] == 0.
                    // The second is playerPos[7] == 1 against types 2 and 3 only.
                    if (((enemies[i][3] != 5) || ((enemies[i][3] == 5) && (enemies[i][6] == 1) && (enemies[i][13] >= 14) && (enemies[i][13] <= 22))) && (playerPos[7] == 0) || ((playerPos[7] == 1) && ((enemies[i][3] == 2) || (enemies[i][3] == 3)))) {
                        playerPos[15] -= hitCosts[enemies[i][3]];
                        playerPos[21] = 1;

                    }
                    // This runs whenever the boxes overlap, even when the damage test above fails.
                    if (enemies[i][2] == 1) {
                        playerPos[8] = 2;
                        this.alertFlag = 1;
                    }
                }

                if ((actionFlags[4] == 1)) { // волна лезвий
                    for (int k = 0; k < effects.length; k++) {
                        if (rectsOverlap(effects[k][0] + 1, effects[k][1] - 20, 5, 16, enemies[i][0] + defenseTable[enemies[i][3]][0], enemies[i][1] - defenseTable[enemies[i][3]][1], defenseTable[enemies[i][3]][2], defenseTable[enemies[i][3]][3])) {
                            applyDamage(i);

                            effects[k][2] = 0;
                            // A blade that hits is set to 0 at [2] and moved to y = 196.
                            effects[k][1] = 14 * 14;
                        }
                    } // конец цикла
                }

                if (actionFlags[9] == 2) {
                    checkHits(i);
                }

                if ((playerPos[3] == 2)) { // игрок атакует
                    switch (animFrame2[0]) { // переключатель вида атаки
                        case 0:
                            // Enemies in state 10 or above are skipped by this attack; applyDamage
                            // sets that state for most types.
                            if (enemies[i][6] >= 10) {
                                break; // конец блока
                            }

                            // At playerPos[12] == 3 the plain attack damages every existing enemy
                            // with no box test.
                            if (playerPos[12] == 3) {
                                applyDamage(i);
                                break;
                            }

                            checkHits(i);
                            break; // конец блока

                        case 1: {
                            int[] stack0 = new int[2];
                            int th = 0;
                            int tw = 0;

                            // The melee box is placed relative to counters, which drawPlayerIcon
                            // sets from the player position and facing.
                            switch (playerPos[2]) {
                                case 0: // вперед
                                    stack0[0] = counters[0] + 3;
                                    stack0[1] = counters[1] - 12;
                                    tw = 16;
                                    th = 7;
                                    break; // конец блока

                                case 1: // вправо
                                    stack0[0] = counters[0] + 10;
                                    stack0[1] = counters[1] - 19;
                                    tw = 7;
                                    th = 16;
                                    break; // конец блока

                                case 2: // влево
                                    stack0[0] = counters[0] + 5;
                                    stack0[1] = counters[1] - 19;
                                    tw = 7;
                                    th = 16;
                                    break; // конец блока

                                case 3: // назад
                                    stack0[0] = counters[0] + 1;
                                    stack0[1] = counters[1] - 17;
                                    tw = 18;
                                    th = 7;
                                    break; // конец блока
                            }

                            if (rectsOverlap(enemies[i][0] + attackTable[enemies[i][3]][0], enemies[i][1] - attackTable[enemies[i][3]][1], attackTable[enemies[i][3]][2], attackTable[enemies[i][3]][3], stack0[0], stack0[1], tw, th) && enemies[i][16] == -1 && (((enemies[i][3] == 5) && (enemies[i][6] == 1) && (enemies[i][13] >= 14) && (enemies[i][13] <= 22)) || (enemies[i][3] != 5))) {
                                applyDamage(i);
                            }

                            break; // конец блока
                        }

                        case 2:
                            if (bonuses == null) {
                                break;
                            }

                            for (int k = 0; k < bonuses.length; k++) {
                                int[] stack0 = new int[2];
                                int tw = 0;
                                int th = 0;

                                switch (bonuses[k][2]) {
                                    case 0: // вниз
                                    case 3: // вверх
                                        stack0[0] = bonuses[k][0] + 1;
                                        stack0[1] = bonuses[k][1] - 16;
                                        // Integer division gives a 3 px box (16 / 5).
                                        tw = 16 / 5;
                                        th = 16;
                                        break;
                                    case 1: // вправо
                                    case 2: // влево
                                        stack0[0] = bonuses[k][0];
                                        stack0[1] = bonuses[k][1] - 4;
                                        tw = 16;
                                        th = 16 / 5;
                                        break;
                                }

                                if (rectsOverlap(stack0[0], stack0[1], tw, th, enemies[i][0] + attackTable[enemies[i][3]][0], enemies[i][1] - attackTable[enemies[i][3]][1], attackTable[enemies[i][3]][2], attackTable[enemies[i][3]][3]) && enemies[i][16] == -1 && bonuses[k][3] == 1 && (((enemies[i][3] == 5) && (enemies[i][6] == 1) && (enemies[i][13] >= 14) && (enemies[i][13] <= 22)) || (enemies[i][3] != 5))) {
                                    applyDamage(i);
                                    bonuses[k][3] = 0;
                                }
                            } // конец цикла

                            break; // конец блока
                    }
                }
            }
        } // конец цикла

        for (int i = 0; i < projectiles.length; i++) {
            if (projectiles[i][3] == 1) {
                int pw = 0;
                int ph = 0;
                // Types above 3 keep a zero-size box.
                if (projectiles[i][2] <= 2) {
                    pw = 13;
                    ph = 9;
                } else if (projectiles[i][2] == 3) {
                    pw = 15;
                    ph = 14;
                }

                if (rectsOverlap(playerPos[0] + 2, playerPos[1] - 8, 10, 8, projectiles[i][0], projectiles[i][1] - ph, pw, ph)) {
                    // The event code is 11 plus the projectile type, so type 3 gives 14. The
                    // projectile is removed on contact.
                    eventCodes[7] = (byte) (11 + projectiles[i][2]);
                    projectiles[i][3] = 0;
                }
            }
        } // конец цикла
    } // конец метода для отслеживания столкновений

    /**
     * This tests markers against enemy i's defense box from defenseTable, not the attack box used
     * by melee and bonuses.
     */
    public void checkHits(int i) {
        /*
        MARKERS ATTACK
         */
        if (bullets != null) {
            for (int k = 0; k < bullets.length; k++) {
                int[] stack0 = new int[2];
                int tw = 0;
                int th = 0;

                switch (bullets[k][3]) {
                    case 0: // вниз
                    case 3: // вверх
                        stack0[0] = bullets[k][0] + 1;
                        stack0[1] = bullets[k][1] - 20;
                        // Integer division gives a 5 px box (16 / 3).
                        tw = 16 / 3;
                        th = 16;
                        break;
                    case 1: // вправо
                    case 2: // влево
                        stack0[0] = bullets[k][0] + 2;
                        stack0[1] = bullets[k][1] - 6;
                        tw = 16;
                        th = 16 / 3;
                        break;
                }

                if (rectsOverlap(stack0[0], stack0[1], tw, th, enemies[i][0] + defenseTable[enemies[i][3]][0], enemies[i][1] - defenseTable[enemies[i][3]][1], defenseTable[enemies[i][3]][2], defenseTable[enemies[i][3]][3])) {
                    applyDamage(i);

                    bullets[k][2] = 0;
                    attackFlags[0][0] = 0;
                    // The spent marker is moved to y = 196, past the 192 limit. attackFlags[0][0]
                    // is also cleared, and drawEnding tests it before drawing attack effects.
                    bullets[k][1] = 14 * 14;
                }
            } // конец цикла
        }
    } // конец метода для отслеживания столкновений

    public void applyDamage(int i) {
        // Types 4, 6, 7 and 8 are not put into state 10, so the enemies[i][6] >= 10 test in the
        // plain attack never skips them.
        if ((enemies[i][3] != 6) && (enemies[i][3] != 7) && (enemies[i][3] != 8) && (enemies[i][3] != 4)) {
            enemies[i][6] = 10;
        }

        if (enemies[i][3] == 5) {
            enemies[i][13] = 0;
        }

        // This marks the enemy as just hit. The melee and bonus checks require -1 here, so they
        // cannot hit it again until it is set back. Marker and blade hits do not look at this
        // value.
        enemies[i][16] = 0;
        if (playerPos[7] == 0) {
            // The stored value is 4 per attack kind plus that kind's level. For example, kind 1
            // with playerPos[13] == 2 gives 6. Hits while playerPos[7] is set always store 11.
            enemies[i][15] = animFrame2[0] * 4 + playerPos[animFrame2[0] + 12];
        } else { // иначе
            enemies[i][15] = 11;
        }

        switch (enemies[i][3]) { // переключатель типа врага
            case 0:
                // Damage is animFrames[attack kind][its level][column] * 10. Type 0 uses column
                // enemies[i][2], type 1 shifts that column by 2, and types 4..8 use columns 5..9.
                enemies[i][14] -= animFrames[animFrame2[0]][playerPos[12 + animFrame2[0]]][enemies[i][2]] * 10;
                break; // конец блока

            case 1:
                enemies[i][14] -= animFrames[animFrame2[0]][playerPos[12 + animFrame2[0]]][enemies[i][2] + 2] * 10;
                break; // конец блока

            case 2:
            case 3:
                // Types 2 and 3 lose health only to blade and missile waves. Missile damage
                // applies to one hit, then actionFlags[9] is cleared.
                if (actionFlags[4] == 1) {
                    enemies[i][14] -= actionFlags[7];
                }
                if (actionFlags[9] == 2) {
                    enemies[i][14] -= actionFlags[8];
                    actionFlags[9] = 0;
                }
                break; // конец блока

            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                enemies[i][14] -= animFrames[animFrame2[0]][playerPos[12 + animFrame2[0]]][enemies[i][3] + 1] * 10;
                break; // конец блока
        } // конец переключателя типа врага

        // Types 6, 7 and 8 move to slot state 2 once health is at or below 300.
        if ((enemies[i][14] <= 300) && ((enemies[i][3] == 6) || (enemies[i][3] == 7) || (enemies[i][3] == 8))) {
            enemies[i][4] = 2;

        }
        // Health is clamped so it never stays below zero.
        if (enemies[i][14] <= 0) {
            enemies[i][14] = 0;
        }
    }

    /**
     * Each box is given as its top-left corner plus width and height.
     */
    public boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) { // метод для проверки двух квадратов на пересечения
        boolean b = false;
        // Edges count as touching, so boxes that only meet still overlap. For example, (0,0,4,4)
        // and (4,0,4,4) give 0 + 4 >= 4 on x and share the same y, so the result is true. A box
        // with zero width or height can also match this way.
        if ((((x1 + w1 >= x2) && (x1 <= x2)) || ((x1 <= x2 + w2) && (x1 >= x2))) && (((y1 + h1 >= y2) && (y1 <= y2)) || ((y1 <= y2 + h2) && (y1 >= y2)))) { // если есть пересечения
            b = true;
        }

        return b;
    } // конец метода для проверки двух квадратов на пересечения
} // конец класса
