import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends FullCanvas implements Runnable, PlayerListener
{
  public byte screenState;
  public long lastTime;
  private int timer;

  private byte[] animCounter2;

  private int[] playerPos;
  private int[][][] actorParts;
  private byte[][] actorFlags;
  private int[][] bullets;
  private int[][] items;
  private byte[] levelIndex;
  private int[][] bonuses;
  private String[] skillNodes;
  private Image[] images;
  private byte frameTick;
  private byte[][] tiles;
  private byte[][] altTiles;
  private int frameCounter2;
  private byte[] eventCodes;
  private final byte dirUp;
  private final byte cellWidth;
  private final byte cellHeight;
  private final byte codeZero;
  private int[] actorState;
  private int[][] enemies;
  private int[][] effects;
  private int[] scrollOffset;
  private byte stage2;
  private byte offsetY;
  private byte mode;
  private byte facing;
  private byte animFrame;
  private byte stage;
  private int[][] projectiles;

  /**
   * Draws enemy c through a 16x16 clip whose bottom edge is enemies[c][1]. The strip images[22] is
   * shifted left so that one 16 px column shows. Anchor 20 is Graphics.TOP | LEFT. Values 1, 4, 6
   * and 7 of enemies[c][5] pick columns 0 to 3; any other value shows column 2.
   */
  public void drawEnemySprite(Graphics g, int c)
  {
    ensureImage(22);
    g.setClip(enemies[c][0], enemies[c][1] - 16, 16, 16);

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

    // States 2, 3 and 4 of enemies[c][4] play three 12 px columns of images[29] once. At 4 the
    // state drops to 0, and the increment below leaves it at 1, the value hasActiveEnemy treats as
    // active.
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
   * 72 under the 36x40 clip. Nothing is drawn while actorState[6] is 0 or less.
   */
  public void drawHero(Graphics g)
  {
    if (actorState[6] > 0)
    {
      ensureImage(20);
      g.setClip(actorState[0], actorState[1] - 40, 36, 40);

      // Two ticks per frame over counter values 0 to 9 give frames 0, 1, 2, 1, 0, and then the
      // counter wraps.
      if (playerPos[7] == 0)
      {
        if (actorState[3] >= 0 && actorState[3] <= 1)
          g.drawImage(images[20], actorState[0], actorState[1] - 40, 20);
        else if (actorState[3] >= 2 && actorState[3] <= 3)
          g.drawImage(images[20], actorState[0] - 36, actorState[1] - 40, 20);
        else if (actorState[3] >= 4 && actorState[3] <= 5)
          g.drawImage(images[20], actorState[0] - 72, actorState[1] - 40, 20);
        else if (actorState[3] >= 6 && actorState[3] <= 7)
          g.drawImage(images[20], actorState[0] - 36, actorState[1] - 40, 20);
        else if (actorState[3] >= 8 && actorState[3] <= 9)
          g.drawImage(images[20], actorState[0], actorState[1] - 40, 20);
        actorState[3]++;

        if (actorState[3] == 10)
        {
          actorState[3] = 0;
        }

        // This fires only when playerPos[17] equals playerPos[20], so the subtraction leaves
        // playerPos[17] at 0. actorState[4] stays 1 until drawEffects2 has finished every drop.
        if (actorState[1] <= 166 && actorState[4] == 0 && actorState[5] == 1 && !(playerPos[17] != playerPos[20]))
        {
          actorState[4] = 1;
          checkCollisions();
          playerPos[17] -= playerPos[20];
        }                
      }
      else
      {
        if (facing == -1)
        {
          if (actorState[3] >= 0 && actorState[3] <= 1)
            g.drawImage(images[20], actorState[0], actorState[1] - 40, 20);
          else if (actorState[3] >= 2 && actorState[3] <= 3)
            g.drawImage(images[20], actorState[0] - 36, actorState[1] - 40, 20);
          else if (actorState[3] >= 4 && actorState[3] <= 5)
            g.drawImage(images[20], actorState[0] - 72, actorState[1] - 40, 20);
          else if (actorState[3] >= 6 && actorState[3] <= 7)
            g.drawImage(images[20], actorState[0] - 36, actorState[1] - 40, 20);
          else if (actorState[3] >= 8 && actorState[3] <= 9)
            g.drawImage(images[20], actorState[0], actorState[1] - 40, 20);
          else if (actorState[3] >= 10 && actorState[3] <= 11)
            g.drawImage(images[20], actorState[0], actorState[1] - 40, 20);
          else if (actorState[3] >= 12 && actorState[3] <= 13)
            g.drawImage(images[20], actorState[0] - 36, actorState[1] - 40, 20);
          else if (actorState[3] <= 23)
            g.drawImage(images[20], actorState[0] - 72, actorState[1] - 40, 20);

          actorState[3]++;

          if (actorState[3] == 10)
          {
            // repeat the short cycle a random number of times before the long one
            int tempc = randomInt(2);
            animCounter2[0]++;

            // tempc is drawn afresh on every pass, so the count it is compared with is not fixed
            // for the whole idle run. Values 10 to 23 then play frames 0 and 1 and a ten-tick hold
            // on frame 2.
            if (animCounter2[0] != tempc + 3)
              actorState[3] = 0;
          }
          else if (actorState[3] == 24)
          {
            actorState[3] = 0;
            animCounter2[0] = 0;
          }
        }
        else
        {
          if (actorState[3] <= 2)
          {
            g.drawImage(images[20], actorState[0] - 36 * actorState[3], actorState[1] - 40, 20);
          }
          else if (actorState[3] == 3)
            g.drawImage(images[20], actorState[0] - 36, actorState[1] - 40, 20);
          else if (actorState[3] == 4)
            g.drawImage(images[20], actorState[0], actorState[1] - 40, 20);
          else if (actorState[3] >= 5 && actorState[3] <= 7)
            g.drawImage(images[20], actorState[0] - 36 * (actorState[3] - 5), actorState[1] - 40, 20);
          else if (actorState[3] <= 15)
            g.drawImage(images[20], actorState[0] - 72, actorState[1] - 40, 20);

          actorState[3]++;

          // Ticks 0 to 3 show frames 0, 1, 2, 1 and repeat until animCounter2[0] reaches 3. The
          // counter then runs on from 4 to 15 and ends held on frame 2.
          if (actorState[3] == 4)
          {
            animCounter2[0]++;

            if (animCounter2[0] != 3)
              actorState[3] = 0;
          }
          else if (actorState[3] == 16)
          {
            actorState[3] = 0;
            animCounter2[0] = 0;
          }
        }

        // The clip is playerPos[5] wide. Shifting images[17] left by 9 * playerPos[5] shows its
        // tenth column of that width.
        g.setClip(actorState[0] + 11, actorState[1] - 40 + 6, playerPos[5], playerPos[6] - 4);
        if (playerPos[21] > 0)
        {
          // blink while the counter runs
          if (playerPos[21] % 3 == 0)
            g.drawImage(images[17], actorState[0] + 11 - 9 * playerPos[5], actorState[1] - 40 + 6, 20);

          // Starting from 1, the counter draws on 3, 6 and 9 and returns to 0 after 11.
          playerPos[21]++;

          if (playerPos[21] == 12)
            playerPos[21] = 0;
        }
        else
          g.drawImage(images[17], actorState[0] + 11 - 9 * playerPos[5], actorState[1] - 40 + 6, 20);
        updateMovement(actorState, 8);
        // The player is tied to the hero: 11 px in from its left and 20 px above its bottom (40 -
        // 6 - 14).
        playerPos[0] = actorState[0] + 11;
        playerPos[1] = actorState[1] - 40 + 6 + 14;
      }
      // The hero climbs 6 px a tick. In state 2 it stops once it is within 4 px of the point 28 px
      // above playerPos[1].
      if (actorState[5] == 1 || (actorState[1] - 40 - (playerPos[1] - 28) >= 4 && actorState[5] == 2 && playerPos[7] == 0) || actorState[5] == 3)
      {
        actorState[1] -= 6;
      }

      // Centres the hero (x + 18) on the player (x + 16) in 2 px steps. Once they are within 5 px,
      // actorState[6] counts up to 10; that marks the player as carried (playerPos[7] = 1) and
      // turns the hero upward (direction 3).
      if (playerPos[7] == 0 && actorState[5] == 2 && actorState[1] - 40 - (playerPos[1] - 28) < 4)
      {
        if (Math.abs((actorState[0] + 18 - (playerPos[0] + 16))) < 5)
        {
          actorState[6]++;

          if (actorState[6] == 10)
          {
            playerPos[7] = 1;
            clearFlags();
            actorState[2] = 3;
          }
        }
        else
        {
          if (actorState[0] + 18 > playerPos[0] + 16)
            actorState[0] -= 2;
          else
            actorState[0] += 2;
        }
      }

      // At 40 px above the top the whole 40 px sprite is off screen, so the hero deactivates.
      if (actorState[1] < -40)
      {
        actorState[6] = 0;
      }
    }
  }

  /**
   * While the player is carried, enemies of types 2 and 3 keep their state; otherwise every
   * enemy's fields [4] and [12] are cleared. Projectiles and items in state 1 go back to 0.
   */
  public void clearFlags()
  {
    for (int c = 0; c < enemies.length; c++)
    {
      if (playerPos[7] == 1 && (enemies[c][3] != 2 && enemies[c][3] != 3) || playerPos[7] == 0)
      {
        enemies[c][4] = 0;
        enemies[c][12] = 0;
      }
    }

    for (int c = 0; c < projectiles.length; c++)
      if (projectiles[c][3] == 1)
        projectiles[c][3] = 0;

    for (int c = 0; c < items.length; c++)
      if (items[c][3] == 1)
        items[c][3] = 0;
  }

  public void drawEffects2(Graphics g)
  {    
    if (actorState[4] == 1)
    {
      boolean finishedAll = true;

      for (int c = 0; c < effects.length; c++)
      {
        g.setClip(effects[c][0], effects[c][1] - 21, 7, 21);

        // Falling drops alternate two 7 px columns of images[38], two ticks each. Counter values 5
        // to 10 play three 10 px splash columns of images[14], and 11 or more draws nothing.
        if (effects[c][2] >= 0 && effects[c][2] <= 1)
          g.drawImage(images[38], effects[c][0], effects[c][1] - 21, 20);
        else if (effects[c][2] >= 2 && effects[c][2] <= 3)
          g.drawImage(images[38], effects[c][0] - 7, effects[c][1] - 21, 20);
        else
        {
          ensureImage(14);
          g.setClip(effects[c][0], effects[c][1] - 10, 10, 10);

          if (effects[c][2] >= 5 && effects[c][2] <= 6)
            g.drawImage(images[14], effects[c][0], effects[c][1] - 10, 20);
          else if (effects[c][2] >= 7 && effects[c][2] <= 8)
            g.drawImage(images[14], effects[c][0] - 10, effects[c][1] - 10, 20);
          else if (effects[c][2] >= 9 && effects[c][2] <= 10)
            g.drawImage(images[14], effects[c][0] - 20, effects[c][1] - 10, 20);
        }
        effects[c][2]++;

        if (effects[c][2] == 4)
          effects[c][2] = 0;

        // fall until the target distance is reached, then start the end animation
        if (effects[c][3] > effects[c][4])
        {
          effects[c][1] += 4;
          effects[c][4] += 4;
        }
        else
          if (effects[c][3] == effects[c][4] && effects[c][2] < 5)
          effects[c][2] = 5;

        // actorState[4] is released only after every drop has passed counter 10.
        if (effects[c][2] <= 10)
          finishedAll = false;
      }

      if (finishedAll)
      {
        actorState[4] = 0;
      }
    }

    if (actorState[9] == 2 && bullets != null)
    {
      drawSkillEffects(g);
      if (bullets[0][1] <= 0)
        actorState[9] = 0;
    }
  }

  public void checkCollisions()
  {
    effects = null;
    // Creates 4 + randomInt(5) drops spread over the 176 px width. With 4 drops, x starts at 5,
    // 49, 93 and 137 before jitter. The start y may lie above the top edge.
    effects = new int[4 + randomInt(5)][6];    
    for (int c = 0; c < effects.length; c++)
    {
      effects[c][0] = 5 + (176/effects.length)*c + randomInt(10);
      effects[c][1] = 20 - randomInt(50);
      effects[c][3] = 40 + randomInt(80);
      
      // Rounds the fall distance down to a multiple of 4, so 95 becomes 92 and the 4 px steps in
      // drawEffects2 land on it exactly.
      effects[c][3] = (effects[c][3]/4)*4;
    }
  }

  public void updateAi()
  {
    // Exceptions from the move are swallowed, so the passability check and the playerPos[4]
    // counter still run this tick.
    try
    {
      updateMovement(playerPos, playerPos[8]);
    }
    catch (Exception e)
    {
    }

    // playerPos[3] is 1 only in a tick where facing is set and the next step in that direction is
    // passable.
    playerPos[3] = 0;
      if (facing >= 0)
      {        
        playerPos[2] = facing;
        {
          // Directions are 0 down, 3 up, 1 right and 2 left. Vertical moves test both sides of the
          // 16 px body, each inset by 5. Horizontal moves test one point at y - 5.
          if ((playerPos[2] == 0 && isPassable(playerPos[0] + 5, playerPos[1] - 5 + playerPos[8], true, 0) && isPassable(playerPos[0] + 16 - 5, playerPos[1] - 5 + playerPos[8], true, 0))
           || (playerPos[2] == 3 && isPassable(playerPos[0] + 5, playerPos[1] - 2 - playerPos[8], true, 0) && isPassable(playerPos[0] + 16 - 5, playerPos[1] - 2 - playerPos[8], true, 0))
           || (playerPos[2] == 1 && isPassable(playerPos[0] + 16 - 1 + playerPos[8], playerPos[1] - 5, true, 0))
           || (playerPos[2] == 2 && isPassable(playerPos[0] + 2 - playerPos[8], playerPos[1] - 5, true, 0))
          )
            playerPos[3] = 1;
        }
      }

    playerPos[4]++;

    if (playerPos[4] == playerPos[9])
    {
        playerPos[4] = 0;
    }
  }

  /**
   * Moves actor array c one tick in direction c[2], or scrolls the level when eventCodes[2] marks
   * that direction for scrolling. Cases 0 to 2 step by playerPos[8]; only the upward scroll uses
   * v.
   */
  public void updateMovement(int c[], int v)
  {
    switch (c[2])
    {
      case 0:
        // The actor moves itself when the level scrolls another way, while it is above y 48, or on
        // layer 52, after which no further layer is loaded.
        if (eventCodes[2] != 0 || c[1] < 48 || eventCodes[3] == 52)
        {
          c[1] += playerPos[8];
          
          if (playerPos[7] == 1 && facing != 0)
            c[2] = 5;

        }
        else
        {          
          // scroll the level instead of moving the actor
          if (eventCodes[5] == 1 && c[1] - scrollOffset[1] == 192)
          {
            // With eventCodes[5] set, reaching the stop position raises eventCodes[6] and ends the
            // tick without scrolling.
            eventCodes[5] = 0;
            eventCodes[6] = 1;
            return;
          }

          if (scrollOffset[1] + 176 >= playerPos[8])
          {
            scrollOffset[1] -= playerPos[8];
            offsetY -= playerPos[8];
            addStat(-playerPos[8], 0, 0);
          }
          else
          {
            scrollOffset[1] -= scrollOffset[1] + 176;
            offsetY -= scrollOffset[1] + 176;
            addStat(-(scrollOffset[1] + 176), 0, 0);
          }
        
          if (playerPos[7] == 1 && facing != 0)
            c[2] = 5;
          
          if (scrollOffset[1] == -176)
          {
            // a whole screen has scrolled: the next layer becomes the current one
            scrollOffset[1] = 0;

            // The grid is 11 by 11 tiles, and 176 px is one screen, so tiles are 16 px.
            // eventCodes[0] and [3] take the buffered values from [1] and [4], and the following
            // layer is preloaded into altTiles.
            for (int d = 0; d < 11; d++)
              System.arraycopy(altTiles[d], 0, tiles[d], 0, 11);

            eventCodes[0] = eventCodes[1];
            eventCodes[3] = eventCodes[4];

            if (eventCodes[4] != 52)
              loadLevelLayer((byte)(eventCodes[4] + 1), altTiles, 1, 1);
          }
        }
        break;
      case 1:
        if (eventCodes[2] != 1 || c[0] < 32 || eventCodes[3] == 10)        
        {
          c[0] += playerPos[8];
          
          // Walking past x 176 ends the screen in the same way as leaving the top.
          if(c[0] >= 176){
            screenState = 23;
            resetScroll();
            animCounter2[0] = 0;
          }
          
          if (playerPos[7] == 1 && facing != 1)
            c[2] = 5;
        }
        else
        {
          if (eventCodes[5] == 1 && c[0] - scrollOffset[0] == 176)
          {
            eventCodes[5] = 0;
            eventCodes[6] = 1;
            return;
          }

          if (scrollOffset[0] + 176 >= playerPos[8])
          {
            scrollOffset[0] -= playerPos[8];
            frameTick -= playerPos[8];
            scrollX(-playerPos[8], -40, 1);
          }
          else
          {
            scrollOffset[0] -= scrollOffset[0] + 176;
            frameTick -= scrollOffset[0] + 176;
            scrollX(-(scrollOffset[0] + 176), -40, 1);
          }

          if (scrollOffset[0] == -176)
          {
            scrollOffset[0] = 0;

            for (int d = 0; d < 11; d++)
              System.arraycopy(altTiles[d], 0, tiles[d], 0, 11);
            eventCodes[0] = eventCodes[1];
            eventCodes[3] = eventCodes[4];

            if (eventCodes[3] != 10)
              loadLevelLayer((byte)(eventCodes[4] + 1), altTiles, 1, 1);
          }
        }
        break;
      case 2:
        if (eventCodes[2] != 2 || c[0] > 176 - 48)
        {
          c[0] -= playerPos[8];
          
          if (playerPos[7] == 1 && facing != 2)
            c[2] = 5;
        }
        else
        {
          if (eventCodes[5] == 1 && 176 - c[0] + scrollOffset[0] == 192)
          {
            eventCodes[5] = 0;
            eventCodes[6] = 1;
            return;
          }

          if (176-scrollOffset[0] >= playerPos[8])
          {
            scrollOffset[0] += playerPos[8];
            frameTick += playerPos[8];
            scrollX(playerPos[8], 176, 2);
          }
          else
          {
            scrollOffset[0] += 176-scrollOffset[0];
            frameTick += 176-scrollOffset[0];
            scrollX(176 - scrollOffset[0], 176, 2);
          }

          // Scrolling left copies the current grid into altTiles and loads layer eventCodes[3] + 1
          // into tiles.
          if (scrollOffset[0] == 176)
          {
            scrollOffset[0] = 0;

            for (int d = 0; d < 11; d++)
              System.arraycopy(tiles[d], 0, altTiles[d], 0, 11);
            eventCodes[1] = eventCodes[0];
            eventCodes[4] = eventCodes[3];

            loadLevelLayer((byte)(eventCodes[3] + 1), tiles, 0, 1);
          }
        }
        break;
      case 3:
        // actorState[6] counts down from 9 to 1, one step per upward tick. 10 is the carried
        // value, and it is lowered to 9 on entering layer 20 or 32 below. At 1 the player is
        // released and the hero climbs away in state 3.
        if (actorState[6] > 1 && actorState[6] <= 9)
        {
          actorState[6]--;

          if (actorState[6] == 1)
          {
            playerPos[7] = 0;
            actorState[5] = 3;
            playerPos[2] = 3;
            images[24] = null;
            images[19] = null;
            ensureImage(34 + levelIndex[0]);
          }
        }


        // The actor moves itself unless one of two cases holds. Either it is on foot at or above y
        // 144 in an upward-scrolling level, on a layer other than 20, 32 or 40, and not on layer
        // 29 while an enemy of type 6 is active. Or it is carried outside layer 30.
        if (!((eventCodes[2] == 3 && c[1] <= 144 && eventCodes[4] != 20 && eventCodes[4] != 32 && eventCodes[4] != 40 && (eventCodes[4] != 29 || !hasActiveEnemy(6)) && (eventCodes[4] != 40 || !hasActiveEnemy(7)) && playerPos[7] == 0)
          || (playerPos[7] == 1 && eventCodes[4] != 30)))
        {
          c[1] -= playerPos[8];
        }
        else
        {
          if (eventCodes[5] == 1 && 176 - c[1] + scrollOffset[1] == 176)
          {
            eventCodes[5] = 0;
            eventCodes[6] = 1;
            return;
          }

          // While the player is carried, scrolling waits until actorState[6] is 10.
          if (playerPos[7] == 0 || (playerPos[7] == 1 && actorState[6] == 10))
          {
            if (176 - scrollOffset[1] >= playerPos[8])
            {
              scrollOffset[1] += v;
              offsetY += v;

              addStat(v, 216, 3);
            }
            else
            {
              scrollOffset[1] += 176 - scrollOffset[1];
              offsetY += 176 - scrollOffset[1];

              addStat(176 - scrollOffset[1], 216, 3);
            }

            if (scrollOffset[1] == 176)
            {
              scrollOffset[1] = 0;

              for (int d = 0; d < 11; d++)
                System.arraycopy(tiles[d], 0, altTiles[d], 0, 11);
              eventCodes[1] = eventCodes[0];
              eventCodes[4] = eventCodes[3];

              if (eventCodes[4] == 20 || eventCodes[4] == 32)
                actorState[6]--;

              if (eventCodes[4] == 19 || eventCodes[4] == 30)
                eventCodes[10] = 1;

              // eventCodes[10] counts the layers of a special sequence
              if (eventCodes[10] > 0)
              {
                // The counter is 2 on the first pass, so passes 2 to 20 load 19 layers of 53 +
                // randomInt(4). After that, stage2 2 adds 57 and 20, stage2 3 adds 58, 59 and 31,
                // and the counter returns to 0.
                eventCodes[10]++;

                if (eventCodes[10] <= 20)
                  loadLevelLayer((byte)(53 + randomInt(4)), tiles, 0, 1);
                else if (eventCodes[10] > 20)
                {
                  if (stage2 == 2)
                  {
                    if (eventCodes[10] == 21)
                      loadLevelLayer((byte)57, tiles, 0, 0);
                    else if (eventCodes[10] == 22)
                    {
                      loadLevelLayer((byte) 20, tiles, 0, 0);
                      eventCodes[10] = 0;
                    }
                  }
                  else if (stage2 == 3)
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

    // Carried drift is bounded: x stays between 2 and 140 (176 - 36), so the 36 px hero stays on
    // screen.
    if (playerPos[7] == 1 && facing >= 0)
    {
      switch (facing)
      {
        case 0:
          if (c[1] <= 182)
            c[1] += 2;
          break;
        case 1:
          if (c[0] <= 176 - 36)
            c[0] += 4;
          break;
        case 2:
          if (c[0] >= 2)
            c[0] -= 4;
          break;
        case 3:
          if (c[1] >= 40)
            c[1] -= 2;
          break;
      }
    }

    // Reaching the top ends the screen: state 23 on foot, 31 while carried.
    if (c[1] <= 0 && playerPos[7] == 0)
    {
      screenState = 23;
      resetScroll();
      animCounter2[0] = 0;
    }
    else if (c[1] < 0 && playerPos[7] == 1)
    {
      screenState = 31;
    }
  }

  public boolean hasActiveEnemy(int t)
  {
    boolean res = false;

    for (int c = 0; c < enemies.length; c++)
    {
      if (enemies[c][3] == t && enemies[c][4] == 1)
        res = true;
    }

    return res;
  }

  public boolean isEnemyVisible()
  {
    boolean res = false;
    for (int c = 0; c < enemies.length; c++)
    {
      // Allowing x down to -16 keeps a 16 px enemy that overlaps the left edge counted as visible.
      if (enemies[c][0] <= 176 && enemies[c][0] >= -16 && enemies[c][1] >= 0 && enemies[c][1] <= 192 && enemies[c][4] == 1)
        res = true;
    }

    return res;
  }

  public void drawFrame(Graphics g, int x, int y, int width, int height)
  {
      // 13 by 17 tiles of 19 px cover 247 by 323 px behind the frame. In state 25 the inside is
      // filled with a dark colour instead.
      if (screenState != 25)
      {
          for (int col = 0; col < 13; col++)
              for (int row = 0; row < 17; row++)
                  g.drawImage(images[3], col * 19, row * 19, 20);
      }

      g.setColor(33, 40, 132);
      g.drawRect(x, y, width, height);
      g.setColor(82, 130, 198);
      g.drawRect(x + 1, y + 1, width - 2, height - 2);

      if (screenState == 25)
      {
          g.setColor(8, 20, 49);
          // The inner drawRect ends at x + width - 1, so filling from x + 2 with width - 3 stops
          // just inside that border.
          g.fillRect(x + 2, y + 2, width - 3, height - 3);
      }

      // corner pieces
      g.drawImage(images[4], x, y, 20);
      // Offsets of 5 and 8 put the corner piece images[4] flush with the right and bottom edges.
      g.drawImage(images[4], x + width - 5, y, 20);
      g.drawImage(images[4], x, y + height - 8, 20);
      g.drawImage(images[4], x + width - 5, y + height - 8, 20);
  }
}
