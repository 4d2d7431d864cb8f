import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends FullCanvas implements Runnable, PlayerListener {
    private byte[] eventCodes;

    private byte[] unlockFlags;

    private int[] playerPos;

    /**
     * Each row holds: 0 x, 1 y of the bottom edge, 2 variant, 3 type, 4 state (0 inactive), 6
     * action phase, 11 phase tick, 13 animation frame, 14 a countdown that goes negative during
     * the death sequence, 15 hit-effect kind, 16 hit-effect frame.
     */
    private int[][] enemies;

    private byte[][] spriteSizes;

    /**
     * This is indexed by entry type and multiplied by 50 to seed slot 14 of a released follower.
     */
    private byte[] durationList = {3, 6, 1, 3, 12, 8, 30, 40, 60};

    private byte[] animFrame2;

    private int[][] projectiles;

    private int[][] bonuses;

    private String[] labels;

    private byte[] animCounter2;

    private byte mode;

    private byte stage;

    private int timer;

    private int frameCounter2;

    private Image[] images;
    private final byte cellWidth;
    private final byte cellHeight;

    private int frameCounter3;

    public void drawEnemies(Graphics g) {
        // Only the first visible, active type 5 entry is drawn, and it is drawn before all others
        // so it lies beneath them. Type 5 has no case in the switch below, so it is never drawn
        // twice. The visible window is x from -16 to 176 and y from 0 to 192, with y as the
        // sprite's bottom edge.
        for(int i = 0; i < this.enemies.length; i++) {
            if (this.enemies[i][0] >= -16 && this.enemies[i][0] <= 176 && this.enemies[i][1] >= 0 && this.enemies[i][1] <= 192 && this.enemies[i][3] == 5 && this.enemies[i][4] >= 1) {
                drawCharacter(g, i);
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
                            drawEquip(g, i);
                            break;
                        case 2:
                            drawAnimatedSprite(g, i, 19, 13, 21);
                            break;
                        case 3:
                            drawDashAnimation(g, i);
                            break;
                        case 4:
                            drawEnemySprite(g, i);
                            break;
                        case 6:
                            if (this.enemies[i][4] == 1) {
                                switch (this.enemies[i][6]) {
                                    case 1:
                                        // Phase 1 lasts 20 ticks, 0 to 19. The effect spawn
                                        // happens once, at tick 14, and phase 2 follows.
                                        if (this.enemies[i][11] <= 19)
                                            drawRingEffect(g, this.enemies[i][0] + 3, this.enemies[i][1] - 5, this.enemies[i][11] % 5, 0, 0, 255, 255);
                                        if (this.enemies[i][11] == 14)
                                            spawnEffectsFor(i, 6, 1);
                                        this.enemies[i][11]++;
                                        if (this.enemies[i][11] == 20) {
                                            this.enemies[i][11] = 0;
                                            this.enemies[i][6] = 2;
                                        }
                                        break;
                                    case 3:
                                        // Phase 3 runs 33 ticks. Ticks 0 to 17 show double rings
                                        // cycling six stages, 18 to 22 show shockwave frames 0 to
                                        // 4, and 23 to 32 show single rings cycling five stages.
                                        if (this.enemies[i][11] <= 17) {
                                            drawRingEffect(g, this.enemies[i][0] + 3, this.enemies[i][1] - 5, this.enemies[i][11] % 6, 1, 0, 255, 255);
                                        } else if (this.enemies[i][11] >= 18 && this.enemies[i][11] <= 22) {
                                            // The shockwave is placed using the height of type 6,
                                            // whatever the entry's own type.
                                            drawShockwave(g, this.enemies[i][0] - 3, this.enemies[i][1] - this.spriteSizes[6][1] - 3, this.enemies[i][11] - 18, 255, 255, 255);
                                        } else if (this.enemies[i][11] >= 23 && this.enemies[i][11] <= 32) {
                                            drawRingEffect(g, this.enemies[i][0] + 3, this.enemies[i][1] - 5, (this.enemies[i][11] - 23) % 5, 0, 0, 255, 255);
                                        }
                                        // Up to four followers are released per 33-tick phase, at
                                        // ticks 22, 25, 28 and 31. Each release takes only the
                                        // first inactive type 0 entry with slot 12 set, and does
                                        // nothing if none is left.
                                        if (this.enemies[i][11] == 22 || this.enemies[i][11] == 25 || this.enemies[i][11] == 28 || this.enemies[i][11] == 31)
                                            for(int j = 0; j < this.enemies.length; j++) {
                                                if (this.enemies[j][4] == 0 && this.enemies[j][12] == 1 && this.enemies[j][3] == 0) {
                                                    this.enemies[j][4] = 2;
                                                    // The released follower copies its variant from
                                                    // entry 0. Only type 0 entries are picked here, so
                                                    // slot 14 gets durationList[0] * 50 = 3 * 50 = 150.
                                                    this.enemies[j][2] = this.enemies[0][2];
                                                    this.enemies[j][14] = this.durationList[this.enemies[j][3]] * 50;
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
                                // This break leaves the type 6 case, so the branch for state 2 and
                                // above runs only when slot 4 is not 1.
                                drawAnimatedSprite(g, i, 26, 14, 19);
                                break;
                            }
                            if (this.enemies[i][4] >= 2) {
                                ensureImage(32);
                                g.setClip(this.enemies[i][0], this.enemies[i][1] - 16, 24, 16);
                                g.drawImage(this.images[32], this.enemies[i][0], this.enemies[i][1] - 16, 20);
                                this.enemies[i][4]++;
                                // Slot 4 keeps climbing past 20, so this event, scroll reset and
                                // music change fire only on the single frame it equals 20. The
                                // unlock flag checked always sits at the index one below the code
                                // written.
                                if (this.enemies[i][4] == 20 &&
                                        this.unlockFlags[9] != -1) {
                                    this.eventCodes[9] = 10;
                                    resetScroll();
                                    playTrack(1, -1);
                                }
                            }
                            break;
                        case 7:
                            if (this.enemies[i][4] == 1) {
                                switch (this.enemies[i][6]) {
                                    case 1:
                                        if (this.enemies[i][11] <= 17)
                                            drawRingEffect(g, this.enemies[i][0] + 5, this.enemies[i][1] - 7, this.enemies[i][11] % 6, 1, 0, 255, 255);
                                        if (this.enemies[i][11] == 12)
                                            spawnEffectsFor(i, this.enemies[i][5], 4);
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
                                            spawnEffectsFor(i, this.enemies[i][5], 5);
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
                                if (this.enemies[i][4] == 15 &&
                                        this.unlockFlags[13] != -1) {
                                    this.eventCodes[9] = 14;
                                    resetScroll();
                                    playTrack(0, -1);
                                }
                            }
                            break;
                        case 8:
                            if (this.enemies[i][4] == 1) {
                                switch (this.enemies[i][6]) {
                                    case 1:
                                        if (this.enemies[i][11] <= 17)
                                            drawRingEffect(g, this.enemies[i][0] + 5, this.enemies[i][1] - 7, this.enemies[i][11] % 6, 1, 0, 255, 255);
                                        if (this.enemies[i][11] == 12)
                                            spawnEffectsFor(i, this.enemies[i][5], 5);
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
                                                // Type 4 followers are only switched to state 2;
                                                // their variant and slot 14 keep whatever they held.
                                                if (this.enemies[j][4] == 0 && this.enemies[j][12] == 1 && this.enemies[j][3] == 4) {
                                                    this.enemies[j][4] = 2;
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
                                // Type 8 draws image 28 directly as one 19 by 32 cell rather than
                                // through drawAnimatedSprite.
                                ensureImage(28);
                                g.setClip(this.enemies[i][0], this.enemies[i][1] - 32, 19, 32);
                                g.drawImage(this.images[28], this.enemies[i][0], this.enemies[i][1] - 32, 20);
                            }
                            // Unlike types 6 and 7, this writes code 18 on every frame that slot 4
                            // is 2 or more, not once at a threshold.
                            if (this.enemies[i][4] >= 2 &&
                                    this.unlockFlags[17] != -1)
                                this.eventCodes[9] = 18;
                            break;
                    }
                    // hit effect overlay
                    if (this.enemies[i][14] > 0 && this.enemies[i][16] >= 0 && this.enemies[i][14] > 0)
                        switch (this.enemies[i][15]) {
                            case 0:
                            case 2:
                            case 5:
                            case 11:
                                drawShotTrail(g, i, this.enemies[i][16]);
                                this.enemies[i][16]++;
                                // The effect stops after five frames, 0 to 4. Kind 5 survives, so
                                // only its frame is cleared, while other kinds are reset to -1.
                                if (enemies[i][16] == 5) {
                                    this.enemies[i][16] = -1;
                                    if (this.enemies[i][15] != 5)
                                        this.enemies[i][15] = -1;
                                    // When animFrame2[0] is 0, finishing the effect also returns
                                    // slot 6 to 0.
                                    if (this.animFrame2[0] == 0)
                                        this.enemies[i][6] = 0;
                                }
                                break;
                            case 4:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                                // The clip is a 31 by 28 box centred on the sprite. Frame n of
                                // image 31 is shifted left by n * 31, so the three frames span 93
                                // pixels.
                                g.setClip(this.enemies[i][0] + this.spriteSizes[this.enemies[i][3]][0] / 2 - 15, this.enemies[i][1] - this.spriteSizes[this.enemies[i][3]][1] / 2 - 14, 31, 28);
                                g.drawImage(this.images[31], this.enemies[i][0] + this.spriteSizes[this.enemies[i][3]][0] / 2 - this.enemies[i][16] * 31 - 15, this.enemies[i][1] - this.spriteSizes[this.enemies[i][3]][1] / 2 - 14, 20);
                                this.enemies[i][16]++;
                                // Kinds 4, 6 and 7 are kept after their three frames; the rest are
                                // cleared.
                                if (this.enemies[i][16] == 3) {
                                    this.enemies[i][16] = -1;
                                    if (this.enemies[i][15] != 4 && this.enemies[i][15] != 6 && this.enemies[i][15] != 7)
                                        this.enemies[i][15] = -1;
                                    if (this.animFrame2[0] == 0 || this.animFrame2[0] == 2)
                                        this.enemies[i][6] = 0;
                                }
                                break;
                        }
                }
                // death animation: health counts down below zero as the frame counter
                if (this.enemies[i][12] == 1 && this.enemies[i][14] <= 0) {
                    // This block sits outside the bounds check, so the countdown goes on while the
                    // entry is off screen.
                    this.enemies[i][14]--;
                    int v = -this.enemies[i][14];
                    if (v >= 1 && v <= 4)
                        drawShockwave(g, this.enemies[i][0] - 3, this.enemies[i][1] - this.spriteSizes[6][1] - 3, v - 1, 255, 255, 255);
                    if (v >= 2 && v <= 5)
                        drawIndicator(g, i, v - 2);
                    // Tick 3 of the countdown is where the entry rolls for a drop and goes
                    // inactive with slot 4 set to 0.
                    if (v == 3) {
                        if (this.enemies[i][3] != 2 && this.enemies[i][3] != 3) {
                            // Rolls below 10 spawn type 0, 10 to 12 spawn type 1, 13 to 17 spawn
                            // type 2, 18 and 19 spawn type 3, and 20 or more spawn nothing. Entry
                            // types 2 and 3 skip the roll entirely.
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
                        if (this.animFrame2[0] == 0 || this.animFrame2[0] == 2)
                            this.enemies[i][6] = 0;
                        // Each boss death writes the code one above the threshold event of the
                        // same type (11, 15, 19), again gated on the flag at code minus one. Only
                        // type 8 also resets scroll and music here.
                        if (this.enemies[i][3] == 6) {
                            if (this.unlockFlags[10] != -1)
                                this.eventCodes[9] = 11;
                        } else if (this.enemies[i][3] == 7) {
                            if (this.unlockFlags[14] != -1)
                                this.eventCodes[9] = 15;
                        } else if (this.enemies[i][3] == 8 &&
                                this.unlockFlags[18] != -1) {
                            this.eventCodes[9] = 19;
                            resetScroll();
                            playTrack(1, -1);
                        }
                    }
                }
            }
        }
    }

    /**
     * This takes the first projectile slot whose slot 3 is 0 and marks it used. If every slot is
     * in use, the spawn is dropped without notice. Values are narrowed to byte before being
     * stored.
     */
    public void spawnAt(int x, int y, int type) {
        int i = 0;
        while (i < this.projectiles.length) {
            if (this.projectiles[i][3] == 0) {
                this.projectiles[i][0] = (byte) x;
                this.projectiles[i][1] = (byte) y;
                this.projectiles[i][2] = (byte) type;
                this.projectiles[i][3] = 1;
                break;
            }
            i++;
        }
    }

    /**
     * Three 10 by 10 bursts from image 14 are staggered by one frame: top centre on frames 0 to 2,
     * right edge on 1 to 3, left edge on 2 to 4. Each burst uses the strip cell equal to the
     * frame, so frame 2 shows cell 2 in all three.
     */
    public void drawShotTrail(Graphics g, int idx, int frame) {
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

    /**
     * Slot 13 is incremented before drawing, so its values start at 1. Image 10 is a strip of 16
     * by 18 cells. A slot 6 value other than those handled here still advances slot 13 but draws
     * nothing.
     */
    public void drawCharacter(Graphics g, int idx) {
        ensureImage(10);
        this.enemies[idx][13]++;
        g.setClip(this.enemies[idx][0], this.enemies[idx][1] - 18, 16, 18);
        // Idle shows cells 0, 0, 1, 1 and then wraps.
        if (this.enemies[idx][6] == 0 || this.enemies[idx][6] >= 10) {
            if (this.enemies[idx][13] == 1 || this.enemies[idx][13] == 2) {
                g.drawImage(this.images[10], this.enemies[idx][0], this.enemies[idx][1] - 18, 20);
            } else if (this.enemies[idx][13] == 3 || this.enemies[idx][13] == 4) {
                g.drawImage(this.images[10], this.enemies[idx][0] - 16, this.enemies[idx][1] - 18, 20);
            }
            if (this.enemies[idx][13] == 4)
                this.enemies[idx][13] = 0;
        } else if (this.enemies[idx][6] == 1) {
            // Action 1 lasts 25 ticks. Ticks 1 to 10 alternate cells 0 and 1, 11 to 13 step
            // through cells 2, 3 and 4, 14 shows cell 3, and 15 to 22 hold cell 4. Ticks 23 to 25
            // step back through cells 4, 3 and 2, then the entry returns to idle and slot 9 is
            // cleared.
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

    /**
     * The image index is 11 + variant - 1, so variant 1 uses image 11. Cells are 23 by 21; cells 0
     * to 2 are used when the entry is left of the player, and cells 3 to 5 otherwise.
     */
    public void drawEquip(Graphics g, int idx) {
        ensureImage(11 + (this.enemies[idx][2] - 1));
        g.setClip(this.enemies[idx][0], this.enemies[idx][1] - 21, 23, 21);
        if (this.enemies[idx][13] <= 2) {
            if (this.enemies[idx][0] - this.playerPos[0] < 0) {
                g.drawImage(this.images[11 + (this.enemies[idx][2] - 1)], this.enemies[idx][0] - 23 * this.enemies[idx][13], this.enemies[idx][1] - 21, 20);
            } else {
                g.drawImage(this.images[11 + (this.enemies[idx][2] - 1)], this.enemies[idx][0] - 23 * (this.enemies[idx][13] + 3), this.enemies[idx][1] - 21, 20);
            }
        } else if (this.enemies[idx][13] >= 3 && this.enemies[idx][13] <= 4) {
            if (this.enemies[idx][0] - this.playerPos[0] < 0) {
                g.drawImage(this.images[11 + (this.enemies[idx][2] - 1)], this.enemies[idx][0] - 23 * -(this.enemies[idx][13] - 4), this.enemies[idx][1] - 21, 20);
            } else {
                g.drawImage(this.images[11 + (this.enemies[idx][2] - 1)], this.enemies[idx][0] - 23 * (-(this.enemies[idx][13] - 4) + 3), this.enemies[idx][1] - 21, 20);
            }
        }
        // A slot 6 value of 10 or more freezes the animation on its current frame.
        if (this.enemies[idx][6] < 10)
            this.enemies[idx][13]++;
        if (this.enemies[idx][13] == 5)
            this.enemies[idx][13] = 0;
    }

    /**
     * Image 24 holds 36 by 16 cells. Frames 0 to 3 show cells 0, 1, 2, 1, and this short loop
     * repeats until animCounter2[1] reaches 3. Then frame 4 shows cell 0, frames 5 to 7 show cells
     * 0 to 2, and frames 8 to 15 hold cell 2 before both counters reset.
     */
    public void drawDashAnimation(Graphics g, int idx) {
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
            // animCounter2[1] is also the ring stage that drawAnimatedSprite uses for type 6, so
            // both share one counter.
            animCounter2[1] = (byte) (animCounter2[1] + 1);
            if (this.animCounter2[1] != 3)
                this.enemies[idx][13] = 0;
        } else if (this.enemies[idx][13] == 16) {
            this.enemies[idx][13] = 0;
            this.animCounter2[1] = 0;
        }
    }

    /**
     * s is the stage, 0 to 4, of a ring growing 8, 16, 22 and 28 pixels wide. f = 1 also keeps the
     * previous ring. Stage 4 with f = 0, and any stage above 4, draw nothing, which leaves a blank
     * frame in the cycle.
     */
    public void drawRingEffect(Graphics g, int x, int y, int s, int f, int r, int gr, int b) {
        g.setColor(r, gr, b);
        // Callers leave the clip narrowed to a sprite cell, so it is widened to the 176 by 176
        // area before drawing.
        g.setClip(0, 0, 176, 176);
        switch (s) {
            case 0:
                g.drawArc(x, y, 8, 8, 0, 360);
                break;
            case 1:
                if (f == 1)
                    g.drawArc(x, y, 8, 8, 0, 360);
                g.drawArc(x - 4, y - 4, 16, 16, 0, 360);
                break;
            case 2:
                if (f == 1)
                    g.drawArc(x - 4, y - 4, 16, 16, 0, 360);
                g.drawArc(x - 7, y - 7, 22, 22, 0, 360);
                break;
            case 3:
                if (f == 1)
                    g.drawArc(x - 7, y - 7, 22, 22, 0, 360);
                g.drawArc(x - 10, y - 10, 28, 28, 0, 360);
                break;
            case 4:
                if (f == 1)
                    g.drawArc(x - 10, y - 10, 28, 28, 0, 360);
                break;
        }
    }

    /**
     * Image 29 holds 12 by 26 cells, drawn 3 pixels right of and above the entry. States 0, 1 and
     * 2 pick cells 0 to 2, and state 3 repeats cell 2.
     */
    public void drawIndicator(Graphics g, int idx, int state) {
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
        // Idle type 6 entries get a double ring whose stage advances on every even value of slot
        // 13 and wraps from 6 to 0.
        if (this.enemies[idx][3] == 6 && this.enemies[idx][6] != 1 && this.enemies[idx][6] != 3) {
            if (this.enemies[idx][13] % 2 == 0)
                this.animCounter2[1] = (byte) (this.animCounter2[1] + 1);
            drawRingEffect(g, this.enemies[idx][0] + 3, this.enemies[idx][1] - 5, this.animCounter2[1] % 6, 1, 0, 255, 255);
            if (this.animCounter2[1] == 6)
                this.animCounter2[1] = 0;
        }
        g.setClip(this.enemies[idx][0], this.enemies[idx][1] - frameH, frameW, frameH);
        // States 2, 3 and 4 show cell 0 with indicator states 0, 1 and 2. At 4 the slot is set to
        // 0 and then incremented, so the entry returns to state 1.
        if (this.enemies[idx][4] > 1) {
            g.drawImage(this.images[img], this.enemies[idx][0], this.enemies[idx][1] - frameH, 20);
            drawIndicator(g, idx, (this.enemies[idx][4] - 2));
            if (this.enemies[idx][4] == 4)
                this.enemies[idx][4] = 0;
            this.enemies[idx][4]++;
        } else {
            // Each cell is held for two frames: slot 13 runs 0 to 3, giving cells 0, 0, 1, 1.
            g.drawImage(this.images[img], this.enemies[idx][0] - frameW * (this.enemies[idx][13] / 2), this.enemies[idx][1] - frameH, 20);
            if (this.enemies[idx][6] < 10)
                this.enemies[idx][13]++;
            if (this.enemies[idx][13] == 4)
                this.enemies[idx][13] = 0;
        }
    }

}
