import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

//Nokia Specific
public class GameCanvas extends FullCanvas implements Runnable, PlayerListener {


    /**
     * Cell grid indexed [row][col] with 16-px cells; the 176-px play area spans cells 0 to 10.
     */
    private byte[][] tiles;
    // Alternate tiles layer to handle tile interactions


    private byte[][] altTiles;
    private byte[] eventCodes;
    private int[] scrollOffset;
    private byte[] unlockFlags;
    private int[] playerPos;
    private int[] actionFlags;
    /**
     * Per enemy: [0] x, [1] bottom y, [3] index into enemyFrames and spriteSizes, [5] direction 0
     * to 7 or -1, [9] animation counter.
     */
    private int[][] enemies;
    private byte[][] enemyFrames;
    private byte[][] actorFlags;
    private byte[][] spriteSizes;
    /**
     * Per slot: [0] x, [1] y, [2] facing, [3] 1 when in use and 0 when free, [4] kind code, [5]
     * owning enemy index.
     */
    private int[][] items;
    private int[][] projectiles;
    private int[][] bonuses;
    private String[] labels;

    private byte mode;




    private byte stage;
    private int frameCounter2;



    private Image[] images;
    private final byte cellWidth;
    private final byte cellHeight;
    public long timestamp;

    private int frameCounter3;

    /**
     * Moves the enemy step pixels along direction [5]: 0 up-right, 1 right, 2 down-right, 3
     * up-left, 4 left, 5 down-left, 6 down, 7 up, with y growing downward. Any other value leaves
     * it in place.
     */
    public void applyDamage(int step, int frames, int enemy) {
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

      if (enemies[enemy][3] == 4 || enemies[enemy][3] == 6 || enemies[enemy][3] == 7 || enemies[enemy][3] == 8) {
        enemies[enemy][9]++;
        // Counter wraps after (16/step)*frames calls, e.g. step 2 with 3 frames wraps at 24, so it
        // runs 0 to 23. Division is integer: step 3 gives 5 per frame, and step 0 throws
        // ArithmeticException.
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
          // After 500 draws it gives up. Direction -1 matches no case in applyDamage, so the enemy
          // stays put, and the counter is left one short of its wrap value so the next increment
          // restarts the cycle.
          enemies[enemy][9] = (16 / enemyFrames[enemies[enemy][3]][0]) * enemyFrames[enemies[enemy][3]][1] - 1;
          return;
        }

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
          // actorFlags row instead of enemyFrames.
          enemies[enemy][9] = (16 / actorFlags[enemy][0]) * actorFlags[enemy][2] - 1;
          return;
        }

        // Only the straight directions 1, 4, 6 and 7 are kept; every other draw becomes 6, so
        // diagonals never result.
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

    public void spawnEffect(int part, int facing, int kind, int owner) {
      // Takes the first slot whose [3] is 0; when every slot is in use nothing is spawned.
      for (int slot = 0; slot < items.length; slot++) {
        if (items[slot][3] == 0) {
          items[slot][5] = owner;

          // Kinds 1 to 3 are tagged with the owner's [2], e.g. kind 2 with [2] = 3 stores 23.
          if (kind >= 1 && kind <= 3) {
            items[slot][4] = kind * 10 + enemies[owner][2];
          } else {
            items[slot][4] = kind;
          }

          items[slot][3] = 1;
          items[slot][2] = facing;

          // Kinds without a case here, and facings or parts without a case below, keep whatever
          // [0] and [1] the slot held before.
          switch (kind) {
            case 1:
            case 6:
              switch (items[slot][2]) {
                case 0:
                  items[slot][0] = enemies[owner][0] + spriteSizes[enemies[owner][3]][0] + 6 * part;
                  items[slot][1] = enemies[owner][1] - spriteSizes[enemies[owner][3]][1] / 2 - 6 * part;
                  break;

                case 1:
                  items[slot][0] = enemies[owner][0] + spriteSizes[enemies[owner][3]][0] + 10 * part;
                  items[slot][1] = enemies[owner][1] - spriteSizes[enemies[owner][3]][1] / 2;
                  break;

                case 2:
                  items[slot][0] = enemies[owner][0] + spriteSizes[enemies[owner][3]][0] + 6 * part - 8;
                  items[slot][1] = enemies[owner][1] - spriteSizes[enemies[owner][3]][1] / 2 + 6 * part + 8;
                  break;

                case 3:
                  items[slot][0] = enemies[owner][0] - 6 * part;
                  items[slot][1] = enemies[owner][1] - spriteSizes[enemies[owner][3]][1] / 2 - 6 * part;
                  break;

                case 4:
                  items[slot][0] = enemies[owner][0] - 10 * part;
                  items[slot][1] = enemies[owner][1] - spriteSizes[enemies[owner][2]][1] / 2;
                  break;

                case 5:
                  items[slot][0] = enemies[owner][0] - 6 * part + 6;
                  items[slot][1] = enemies[owner][1] - spriteSizes[enemies[owner][3]][1] / 2 + 6 * part;
                  break;

                case 6:
                  if (enemies[owner][3] == 6) {
                    items[slot][0] = enemies[owner][0] + spriteSizes[enemies[owner][3]][0] / 2 - 2;
                    items[slot][1] = enemies[owner][1] + 11 + 10 * part;
                  } else {
                    items[slot][0] = enemies[owner][0] + spriteSizes[enemies[owner][3]][0] / 2 - 3;
                    items[slot][1] = enemies[owner][1] - spriteSizes[enemies[owner][3]][1] / 2 + 10 * part;
                  }
                  break;

                case 7:
                  items[slot][0] = enemies[owner][0] + spriteSizes[enemies[owner][3]][0] / 2 - 3;
                  items[slot][1] = enemies[owner][1] - spriteSizes[enemies[owner][3]][1] / 2 - 10 * part;
                  break;
              }
              break;

            case 2:
              items[slot][1] = enemies[owner][1] + 4 + 10 * part;
              items[slot][0] = enemies[owner][0] + spriteSizes[enemies[owner][3]][0] / 2 - 6;
              break;

            case 3:
              // Nine parts in three columns 10 px apart vertically: parts 0 to 2 go straight down,
              // 3 to 5 drift left and 6 to 8 right by 3 px per part. Part 9 or more gets no
              // position.
              if (part < 3) {
                items[slot][1] = enemies[owner][1] + 3 + 10 * part;
                items[slot][0] = enemies[owner][0] + spriteSizes[enemies[owner][3]][0] / 2 - 6;
              } else if (part >= 3 && part < 6) {
                items[slot][1] = enemies[owner][1] + 3 + 10 * (part - 3);
                items[slot][0] = enemies[owner][0] + spriteSizes[enemies[owner][3]][0] / 2 - 6 - 10 - 3 * (part - 3);
              } else if (part >= 6 && part < 9) {
                items[slot][1] = enemies[owner][1] + 3 + 10 * (part - 6);
                items[slot][0] = enemies[owner][0] + spriteSizes[enemies[owner][3]][0] / 2 - 6 + 10 + 3 * (part - 6);
              }
              break;

            case 8:
              switch (items[slot][2]) {
                case 1:
                  items[slot][0] = enemies[owner][0] + 15 + 8 * part;
                  items[slot][1] = enemies[owner][1] + 1;
                  break;

                case 4:
                  items[slot][0] = enemies[owner][0] - 17 - 8 * part;
                  items[slot][1] = enemies[owner][1] + 1;
                  break;

                case 6:
                  items[slot][0] = enemies[owner][0] + 2;
                  items[slot][1] = enemies[owner][1] + 17 + 8 * part;
                  break;

                case 7:
                  items[slot][0] = enemies[owner][0] - 1;
                  items[slot][1] = enemies[owner][1] - 20 - 8 * part;
                  break;
              }
              break;

            case 70:
              switch (part) {
                case 0:
                  items[slot][0] = enemies[owner][0] - 1;
                  items[slot][1] = enemies[owner][1] + 22;
                  break;
                case 1:
                  items[slot][0] = enemies[owner][0] - 1;
                  items[slot][1] = enemies[owner][1] - 25;
                  break;
                case 2:
                  items[slot][0] = enemies[owner][0] - 22;
                  items[slot][1] = enemies[owner][1] + 1;
                  break;
                case 3:
                  items[slot][0] = enemies[owner][0] + 20;
                  items[slot][1] = enemies[owner][1] + 1;
                  break;
              }
              break;

            // Parts lie on a line across the facing, 25 px apart, starting 51 px before the owner:
            // with facing 1, part 0 is at y-51, part 2 at y-1 and part 4 at y+49.
            case 71:
              switch (items[slot][2]) {
                case 1:
                  items[slot][0] = enemies[owner][0] + 20;
                  items[slot][1] = enemies[owner][1]- 1 - 50 + 25 * part;
                  break;

                case 4:
                  items[slot][0] = enemies[owner][0] - 23;
                  items[slot][1] = enemies[owner][1] - 1 - 50 + 25 * part;
                  break;

                case 6:
                  items[slot][0] = enemies[owner][0] - 1 - 50 + 25 * part;
                  items[slot][1] = enemies[owner][1] + 23;
                  break;

                case 7:
                  items[slot][0] = enemies[owner][0] - 1 - 50 + 25 * part;
                  items[slot][1] = enemies[owner][1];
                  break;
              }
              break;
          }
          break;
        }
      }
    }

    public void spawnEffectsFor(int enemy, int facing, int count) {
      switch (enemies[enemy][3]) {
        case 1:
        case 6:
          for (int part = 0; part < count; part++) {
            spawnEffect(part, facing, enemies[enemy][3], enemy);
          }
          break;

        case 2:
          // Always three parts; count is ignored.
          for (int part = 0; part < 3; part++) {
            spawnEffect(part, facing, enemies[enemy][3], enemy);
          }
          break;

        case 3:
          // The three columns of kind 3 are spawned with facings 6, 5 and 2.
          for (int part = 0; part < 3; part++) {
            spawnEffect(part, 6, enemies[enemy][3], enemy);
          }
          for (int part = 3; part < 6; part++) {
            spawnEffect(part, 5, enemies[enemy][3], enemy);
          }
          for (int part = 6; part < 9; part++) {
            spawnEffect(part, 2, enemies[enemy][3], enemy);
          }
          break;

        case 7:
          if (enemies[enemy][6] == 1) {
            spawnEffect(0, 6, 70, enemy);
            spawnEffect(1, 7, 70, enemy);
            spawnEffect(2, 4, 70, enemy);
            spawnEffect(3, 1, 70, enemy);
          } else if (enemies[enemy][6] == 3) {
            // Aims at the player with the x offset taking priority; nothing spawns when both
            // positions match.
            for (int part = 0; part < count; part++) {
              if (playerPos[0] > enemies[enemy][0]) {
                spawnEffect(part, 1, 71, enemy);
              } else if (playerPos[0] < enemies[enemy][0]) {
                spawnEffect(part, 4, 71, enemy);
              } else if (playerPos[1] > enemies[enemy][1]) {
                spawnEffect(part, 6, 71, enemy);
              } else if (playerPos[1] < enemies[enemy][1]) {
                spawnEffect(part, 7, 71, enemy);
              }
            }
          }
          break;

        case 8:
          // Both axes are tested per part, so a player off on both axes gets two effects per part,
          // using up to 2*count slots.
          for (int part = 0; part < count; part++) {
            if (playerPos[0] > enemies[enemy][0]) {
              spawnEffect(part, 1, 8, enemy);
            } else if (playerPos[0] < enemies[enemy][0]) {
              spawnEffect(part, 4, 8, enemy);
            }

            if (playerPos[1] > enemies[enemy][1]) {
              spawnEffect(part, 6, 8, enemy);
            } else if (playerPos[1] < enemies[enemy][1]) {
              spawnEffect(part, 7, 8, enemy);
            }
          }
          break;
      }
    }

    /**
     * The play area is 176 px square. Off-area points are never passable for enemies; for the
     * player they are passable only through the exits allowed by eventCodes[3] and [4].
     */
    public boolean isPassable(int x, int y, boolean isPlayer, int enemy) {
      boolean result = false;

      if (x <= 0 || x >= 176 || y >= 176 || y <= 0) {
        if (!isPlayer) {
          return result;
        }
      }

      if (isPlayer) {
        if (x >= 176 && eventCodes[3] == 10) {
          return true;
        }

        if (y <= 0) {
          // && binds tighter than ||, so the hasActiveEnemy(7) test gates only code 40; codes 20,
          // 30 and 32 open the top edge whatever enemies remain.
          if (eventCodes[4] == 20 || eventCodes[4] == 30 || eventCodes[4] == 40 && !hasActiveEnemy(7) || eventCodes[4] == 32) {
            return true;
          }
        }

        if (x <= 0 || x >= 176 || y >= 176 || y <= 0) {
          return result;
        }
      }

      // Any exception, such as an out-of-range cell index, is swallowed and leaves result false,
      // so the point counts as blocked.
      try {
        // eventCodes[2] selects the scroll direction, which decides how x and y are shifted into
        // each layer.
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

      // localPos is the point's offset along the scroll axis. At or below limit the point falls in
      // tiles, beyond it in altTiles, so during a scroll the 176-px view spans both layers.
      if (localPos <= limit) {
        // A coordinate of exactly 176 maps to cell 11; stepping back one pixel keeps it in cell
        // 10, the last of the 11 cells. Only one axis is adjusted per call.
        if (y == 176) {
          y--;
        } else if (x == 176) {
          x--;
        }

        // Tiles 21 to 30, 45 and 46 block everyone; the other tile checks here only raise events
        // and never block.
        if ((tiles[y / 16][x / 16] >= 21 && tiles[y / 16][x / 16] <= 30) || tiles[y / 16][x / 16] == 46 || tiles[y / 16][x / 16] == 45) {
          blocked = true;
        } else if (tiles[y / 16][x / 16] == 48 && isPlayer) {
          eventCodes[7] = 1;
          if (unlockFlags[0] != -1) {
            eventCodes[9] = 1;
          }
          // Cell packed as row*10+col, e.g. row 3, col 7 gives 37; the largest, 110, still fits a
          // byte.
          eventCodes[8] = (byte) ((y / 16) * 10 + x / 16);
        } else if ((tiles[y / 16][x / 16] == 31 || tiles[y / 16][x / 16] == 32 || tiles[y / 16][x / 16] == 48 || tiles[y / 16][x / 16] == 53) && !isPlayer && enemies[enemy][6] == 1) {
        	actorFlags[enemy][3] = 1;
        }

        if (eventCodes[3] == 19 && playerPos[2] == 3 && (tiles[y / 16][x / 16] == 19 || tiles[y / 16][x / 16] == 9 || tiles[y / 16][x / 16] == 10) && unlockFlags[6] != -1 && actionFlags[6] == 0) {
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

        if (eventCodes[4] == 19 && playerPos[2] == 3 && (altTiles[altY / 16][altX / 16] == 19 || altTiles[altY / 16][altX / 16] == 9 || altTiles[altY / 16][altX / 16] == 10) && unlockFlags[6] != -1 && actionFlags[6] == 0) {
          eventCodes[9] = 7;
        }
      }

      return blocked;
    }

    /**
     * x, y is the centre of the enemy's 16-px cell; callers pass [0]+8 and [1]-8.
     */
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

      // A direction of -1 matches no case and yields false.
      switch (enemies[enemy][5]) {
        case 0:
          // A diagonal step needs both side cells as well as the corner, so an enemy cannot cut
          // past a wall corner.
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

    public void applyMagic(int enemy) {
      int moved = 0;
      // Only enemies with [6] = 0 react. moved is set when the chosen direction is blocked, and a
      // random direction then replaces it.
      if (enemies[enemy][6] == 0) {
        if (playerPos[1] - enemies[enemy][1] <= 32 && Math.abs((playerPos[0] + 8) - (enemies[enemy][0] + 8)) <= 32) {
        	enemies[enemy][5] = 6;
          if (!canEntityMove(enemies[enemy][0] + 8, enemies[enemy][1] - 8, enemy)) {
            moved = 1;
          }
        } else if (enemies[enemy][1] - playerPos[1] <= 32 && Math.abs((playerPos[0] + 8) - (enemies[enemy][0] + 8)) <= 32) {
        	enemies[enemy][5] = 7;
          if (!canEntityMove(enemies[enemy][0] + 8, enemies[enemy][1] - 8, enemy)) {
            moved = 1;
          }
        } else if (playerPos[0] - enemies[enemy][0] <= 32 && Math.abs((playerPos[1] - 8) - (enemies[enemy][1] - 8)) <= 32) {
        	enemies[enemy][5] = 1;
          if (!canEntityMove(enemies[enemy][0] + 8, enemies[enemy][1] - 8, enemy)) {
            moved = 1;
          }
        } else if (enemies[enemy][0] - playerPos[0] <= 32 && Math.abs((playerPos[1] - 8) - (enemies[enemy][1] - 8)) <= 32) {
        	enemies[enemy][5] = 4;
          if (!canEntityMove(enemies[enemy][0] + 8, enemies[enemy][1] - 8, enemy)) {
            moved = 1;
          }
        } else {
          advanceStage(enemy);
        }

        if (moved != 0) {
          chooseDirection(enemy);
        }
      }
    }

    public void advanceStage(int enemy) {
      int moved = 0;

      // Aligned within 5 px on one axis and 1 to 32 px away on the other: head straight at the
      // player.
      if (Math.abs(playerPos[0] - enemies[enemy][0]) <= 5 && (playerPos[1] - enemies[enemy][1] <= 32 && playerPos[1] - enemies[enemy][1] > 0)) {
    	  enemies[enemy][5] = 6;
        if (!canEntityMove(enemies[enemy][0] + 8, enemies[enemy][1] - 8, enemy)) {
          moved = 1;
        }
      } else if (Math.abs(playerPos[0] - enemies[enemy][0]) <= 5 && (enemies[enemy][1] - playerPos[1] <= 32 && enemies[enemy][1] - playerPos[1] > 0)) {
    	  enemies[enemy][5] = 7;
        if (!canEntityMove(enemies[enemy][0] + 8, enemies[enemy][1] - 8, enemy)) {
          moved = 1;
        }
      } else if (Math.abs(playerPos[1] - enemies[enemy][1]) <= 5 && (enemies[enemy][0] - playerPos[0] <= 32 && enemies[enemy][0] - playerPos[0] > 0)) {
    	  enemies[enemy][5] = 4;
        if (!canEntityMove(enemies[enemy][0] + 8, enemies[enemy][1] - 8, enemy)) {
          moved = 1;
        }
      } else if (Math.abs(playerPos[1] - enemies[enemy][1]) <= 5 && (playerPos[0] - enemies[enemy][0] <= 32 && playerPos[0] - enemies[enemy][0] > 0)) {
    	  enemies[enemy][5] = 1;
        if (!canEntityMove(enemies[enemy][0] + 8, enemies[enemy][1] - 8, enemy)) {
          moved = 1;
        }
      } else if (Math.abs(enemies[enemy][1] - (playerPos[1] - 16)) <= 5 && Math.abs(enemies[enemy][0] - (playerPos[0] - 16)) <= 5) {
    	  enemies[enemy][5] = 2;
      } else if (Math.abs(enemies[enemy][1] - (playerPos[1] - 16)) <= 5 && Math.abs(enemies[enemy][0] - (playerPos[0] + 16)) <= 5) {
    	  enemies[enemy][5] = 5;
      } else if (Math.abs(enemies[enemy][1] - (playerPos[1] + 16)) <= 5 && Math.abs(enemies[enemy][0] - (playerPos[0] - 16)) <= 5) {
    	  enemies[enemy][5] = 0;
      } else if (Math.abs(enemies[enemy][1] - (playerPos[1] + 16)) <= 5 && Math.abs(enemies[enemy][0] - (playerPos[0] + 16)) <= 5) {
    	  enemies[enemy][5] = 3;
      } else {
        chooseDirection(enemy);
      }

      if (moved != 0) {
        chooseDirection(enemy);
      }
    }


    public void drawEffects(Graphics graphics) {
      for (int index = 0; index < projectiles.length; index++) {
        if (projectiles[index][3] == 1) {
          // Values of [2] up to 2 pick a 13-px-wide frame from a strip in image 16. The clip shows
          // one frame while the image shifts left 13 px per frame, e.g. 26 px for frame 2.
          if (projectiles[index][2] <= 2) {
            ensureImage(16);
            graphics.setClip(projectiles[index][0], projectiles[index][1] - 16, 13, 16);
            // Anchor 20 is TOP | LEFT; [1] is the bottom edge, hence the -16. The clip stays set
            // after return.
            graphics.drawImage(images[16], projectiles[index][0] - 13 * projectiles[index][2], projectiles[index][1] - 16, 20);
          } else if (projectiles[index][2] == 3) {
            ensureImage(15);
            graphics.setClip(projectiles[index][0], projectiles[index][1] - 16, 16, 16);
            graphics.drawImage(images[15], projectiles[index][0], projectiles[index][1] - 16, 20);
          }
        }
      }
    }
}
