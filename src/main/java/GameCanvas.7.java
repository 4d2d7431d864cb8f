import com.nokia.mid.ui.FullCanvas;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends FullCanvas implements Runnable,
PlayerListener  {

	private int[][] enemies;
	private int[][] bonuses;
	private int[] playerPos;
	private int[] scrollOffset;
	private int[] actionFlags;
	private int[][] bullets;
	private byte frameTick;
	private final byte cellWidth;
	private byte[][] enemyFrames, actorFlags, spriteSizes;
	private byte[] unlockFlags,
		eventCodes;
	private int[][][] actorParts;
	private String[] labels;
	private byte attackCycle;
	private byte stage;
	private byte cursorIndex;
	private byte offsetY;
	public long lastTime;
	private int frameCounter;
	private int frameCounter2; 
	
	public void updateEnemies(){
		//for each enemy
		for (int i = 0; i < enemies.length; i++){
			if (enemies[i][4] == 1) {
			// The shake branch below runs only when [6] is at least 10 and [15] is 3 or in 4..7.
			if (enemies[i][6] < 10 || (enemies[i][15] < 4
					|| enemies[i][15] > 7) && enemies[i][15] != 3) {
				//if enemy is on screen 
				if (enemies[i][0] >= -16 && enemies[i][0] <= 176 &&
				enemies[i][1] <= 192 && enemies[i][1] >= 0) {
					// Decisions are made only when [9] is 0, at the start of an animation cycle.
					if (enemies[i][9] == 0) {
						
						if (enemies[i][3] == 5) applyMagic(i);
						else if (enemies[i][3] == 0 || enemies[i][3] == 1)
							advanceStage(i);
						// Later checks in the same tick overwrite eventCodes[9]. For type 1 with
						// [2] == 1, the value 4 replaces 2. Setting unlockFlags[n] to -1 disables
						// that event.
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
							// Checks eight directions in a fixed order and the first match wins.
							// Diagonals need an exact ±48 offset, while rows and columns allow 10
							// px of slack.
							if (enemies[i][0] == playerPos[0] - 48
									&& enemies[i][1] == playerPos[1] + 48) {
								spawnEffectsFor(i,0,3);
							} 
							else if (enemies[i][0] <= playerPos[0] - 48
									&& Math.abs(enemies[i][1] - playerPos[1]) <= 10) {
								spawnEffectsFor(i,1,3);
							} 
							else if (enemies[i][0] == playerPos[0] - 48
									&& enemies[i][1] == playerPos[1] - 48) {
								spawnEffectsFor(i,2,3);
							} 
							else if (Math.abs(enemies[i][0] - playerPos[0]) <= 10
									&& enemies[i][1] <= playerPos[1] - 48) {
								spawnEffectsFor(i,6,3);
							} 
							else if (enemies[i][0] == playerPos[0] + 48
									&& enemies[i][1] == playerPos[1] - 48) {
								spawnEffectsFor(i,5,3);
							} 
							else if (enemies[i][0] >= playerPos[0] + 48
									&& Math.abs(enemies[i][1] - playerPos[1]) <= 10) {
								spawnEffectsFor(i,4,3);
							} 
							else if (enemies[i][0] == playerPos[0] + 48
									&& enemies[i][1] == playerPos[1] + 48) {
								spawnEffectsFor(i,3,3);
							} 
							else if (Math.abs(enemies[i][0] - playerPos[0]) <= 10
									&& enemies[i][1] >= playerPos[1] + 48) {
								spawnEffectsFor(i,7,3);
							}
						}
						
					}
					if (enemies[i][3] == 0 || enemies[i][3] == 1
							|| enemies[i][3] == 5 && enemies[i][6] == 0) {
						// applyDamage runs every tick when enemyFrames[type][1] is 1. When it is
						// 2, it runs only on ticks where [9] is odd. For other values it does not
						// run here.
						if (!(enemies[i][9] % enemyFrames[enemies[i][3]][1] != 0
								&& enemyFrames[enemies[i][3]][1] == 2)
								&& enemyFrames[enemies[i][3]][1] != 1) {
						} else {
							applyDamage(enemyFrames[enemies[i][3]][0],
									enemyFrames[enemies[i][3]][1], i);
						}
						enemies[i][9]++;
						// The cycle length uses integer division before multiplying, e.g. 16 / 3 *
						// 2 = 10. enemyFrames[type][0] must be nonzero, and [9] resets only on an
						// exact match.
						if (enemies[i][9] == 16
								/ enemyFrames[enemies[i][3]][0]
								* enemyFrames[enemies[i][3]][1]) {
							enemies[i][9] = 0;
						}
						if (enemies[i][3] == 5
								&& Math.abs(enemies[i][1] - playerPos[1]) <= 5
								&& Math.abs(enemies[i][0] - playerPos[0]) <= 5) {
							enemies[i][6] = 1;
						}
					}
					else if (enemies[i][3] != 2 && enemies[i][3] != 3) {
						if (enemies[i][3] == 6) {
							if (unlockFlags[8] == -1) {
								switch (enemies[i][6]) {
								case 0:
									boolean hasMinis;
									hasMinis = false;
									// The visibility test here uses strict bounds, unlike the
									// inclusive on-screen check above.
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
									// Only when no minions are visible, the scroll is 0 and the
									// player is at x <= 144 does this choose state 3. State 1
									// requires visible minions and the player within 20 px in x.
									if ((enemies[i][9] == 0)) {
										if (hasMinis == false
												&& scrollOffset[0] == 0
												&& playerPos[0] <= 144) {
											enemies[i][6] = 3;
										}
										else if (Math.abs(enemies[i][0] - playerPos[0]) <= 20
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
													// Picks 1 or 4 when randomInt(2) yields 0 or 1. At x
													// >= 160 it forces 4, and at x <= 0 it forces 1.
													enemies[i][5] = 1 + 3 * randomInt(2);
												}
												else {
													enemies[i][5] = 4;
												}
											} else {
												enemies[i][5] = 1;
											}
										}
										
										applyDamage(enemyFrames[enemies[i][3]][0],
												enemyFrames[enemies[i][3]][1], i);
									}
									break;
								// Here [11] is a pause counter: after 15 ticks the enemy returns
								// to state 0. For type 4 the same field holds the saved direction.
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
							// The state switch above runs only while unlockFlags[8] is -1.
							// Otherwise this sets the event and calls playTrack on every tick the
							// enemy is at x >= 0.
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
										if (Math.abs(enemies[i][0] - playerPos[0]) <= 15
												|| Math.abs(enemies[i][1] - playerPos[1]) <= 17 ) {
											// attackCycle is shared by all enemies of this type
											// and gives the pattern state 1, 1, 1, then state 3.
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
											startLevel(i);
										}
										applyDamage(enemyFrames[enemies[i][3]][0],
													enemyFrames[enemies[i][3]][1], i);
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
									
									if ((enemies[i][9] == 0)) {
										if (hasMinis == false
												&& scrollOffset[1] == 0
												&& playerPos[1] > 32) {
											enemies[i][6] = 3;
										}
										else if ((Math.abs(enemies[i][0] - playerPos[0]) <= 18
												|| Math.abs(enemies[i][1] - playerPos[1]) <= 20)
												&& hasMinis == true) {
											enemies[i][6] = 1;
										}
									}
									if (enemies[i][6] == 0) {
										if ((enemies[i][9] == 0)) {
											startLevel(i);
										}
										applyDamage(enemyFrames[enemies[i][3]][0],
												enemyFrames[enemies[i][3]][1], i);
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
							setPosition(enemies[i][3],i);
						}
					} 
					
					else {
						if (enemies[i][0] < actionFlags[0]) {
							enemies[i][0] += enemyFrames[enemies[i][3]][0];
						} 
						else if (enemies[i][0] > actionFlags[0]) {
							enemies[i][0] -= enemyFrames[enemies[i][3]][0];
						}
						// move down
						enemies[i][1]++;
						// Fires only while y is between 20 and actionFlags[1] - 40, and only with
						// no cooldown running. Type 3 always fires. Type 2 fires on randomInt(100)
						// <= 30 and only when it is within 10 px of actionFlags[0] + 18.
						if (enemies[i][1] > 20 && enemies[i][10] == 0
								&& enemies[i][1] < actionFlags[1] - 40) {
							if (enemies[i][3] == 3
								|| randomInt(100)
									<= 30	&& enemies[i][3] == 2
								&& Math.abs(enemies[i][0] + spriteSizes[enemies[i][3]][0]
										/ 2 - (actionFlags[0] + 18)) <= 10 
									) {
								spawnEffectsFor(i,6,-1);
								enemies[i][10] = 1;
							}
						}
						// if the player is beneath the enemy
						if (Math
								.abs(actionFlags[0] + 18
										- (enemies[i][0] + spriteSizes[enemies[i][3]][0]
												/ 2)) <= spriteSizes[enemies[i][3]][0]
								/ 2
								&& (actionFlags[1] - 40 >= enemies[i][1])
								&& enemies[i][1] >= 21
								&& enemies[i][14] > 0) {
							// The bullets array is created only on first use, with a single 6-int
							// slot.
							if (bullets == null) {
								bullets = new int[1][6];
							}
							actionFlags[9] = 2;
						}
						
						// enemy firing cooldown
						if (enemies[i][10] >= 1) {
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
				// Alternates the x position by one pixel each tick: the first shake tick (counter
				// 11) moves -1, the next (12) moves +1. Both shake lengths are even, so with 8
				// ticks there are four -1 and four +1 steps and the enemy ends where it started.
				enemies[i][0] += 1 - 2 * ((enemies[i][6] - 10) % 2);
				int shakeLength;
				if (enemies[i][15] != 6 && enemies[i][15] != 3) {
					shakeLength = 8;
				}
				else {
					shakeLength = 26;
				}
				// Types 3 and 6 shake for 26 ticks and then have [15] cleared to -1. All others
				// shake for 8 ticks.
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
	
	public void startLevel(int i) {
		int attempts = 0;
		// Rerolls when the next cell is blocked, or when the enemy has already strayed 48 px from
		// its anchor ([7], [8]) in its current direction.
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
					// Bounds the reroll loop so a boxed-in enemy cannot stall the frame. The
					// direction becomes -1, and [9] is set one below the cycle length, e.g. 16 / 4
					// * 1 - 1 = 3.
					enemies[i][9] = 16 / actorFlags[i][0]
							* actorFlags[i][2] - 1;
					return;
				} else {
					dir = randomInt(8);
					switch (dir) {
					case 1:
					// Only 1, 4, 6 and 7 are kept as directions. Every other result becomes 6, so
					// 6 is picked more often.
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
				// Direction 4 turns to 1 at x <= 0, and 1 turns to 4 once x + 16 reaches 176.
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
	
	
	public void setPosition(int direction, int characterIndex) {
		// Saves the direction before the state machine runs. If any state changes it, the check at
		// the end forces state 2, a 4-tick pause.
		enemies[characterIndex][11] = enemies[characterIndex][5];
		int attempts = 0;
		switch (enemies[characterIndex][6]) {
		case 0:
			if (enemies[characterIndex][9] == 0) {
				startLevel(characterIndex);
			}
			if (enemies[characterIndex][0] == playerPos[0]
					&& enemies[characterIndex][1] >= 16
					&& enemies[characterIndex][1] <= 176) {
				// Snaps y down to the 16 px grid, e.g. 37 becomes 32. This is only reached with y
				// of at least 16, so truncation always rounds down.
				enemies[characterIndex][1] = enemies[characterIndex][1]
						/ 16 * 16;
				if (enemies[characterIndex][1] > playerPos[1]) {
					enemies[characterIndex][5] = 7;
				} else {
					enemies[characterIndex][5] = 6;
				}
				if (this.canEntityMove(enemies[characterIndex][0]
						+ 8,
						enemies[characterIndex][1] - 8, characterIndex) == true) {
					enemies[characterIndex][6] = 3;
					// Records the player's y when the charge starts. Case 1 stops the charge 80 px
					// from it.
					playerPos[11] = playerPos[1];
				} else {
					chooseWalkDirection(characterIndex);
				}
				
			} else if (enemies[characterIndex][1] == playerPos[1]
					&& enemies[characterIndex][0] >= 0
					&& enemies[characterIndex][0] <= 160) {
				enemies[characterIndex][0] = enemies[characterIndex][0]
						/ 16 * 16;
				if (enemies[characterIndex][0] > playerPos[0]) {
					enemies[characterIndex][5] = 4;
				} else {
					enemies[characterIndex][5] = 1;
				}
				
				if (this.canEntityMove(enemies[characterIndex][0]
						+ 8,
						enemies[characterIndex][1] - 8, characterIndex) == true) {
					enemies[characterIndex][6] = 3;
					// Records the player's x when the charge starts, for the 80 px stop in case 1.
					playerPos[10] = playerPos[0];
				} else {
					chooseWalkDirection(characterIndex);
				}
				
			}
			if (enemies[characterIndex][6] == 0) {
				applyDamage(actorFlags[characterIndex][0],
						actorFlags[characterIndex][2], characterIndex);
			}
			break;
		case 1:
			if (enemies[characterIndex][9] == 0) {
				if (this.canEntityMove(enemies[characterIndex][0]
						+ 8,
						enemies[characterIndex][1] - 8, characterIndex) == false) {
					// A blocked charge becomes the knockback state 4 when actorFlags[..][3] is 1.
					// Otherwise the enemy just resumes walking.
					if (actorFlags[characterIndex][3] == 1) {
						enemies[characterIndex][6] = 4;
					} else {
						enemies[characterIndex][6] = 0;
						actorFlags[characterIndex][0] = 1;
						chooseWalkDirection(characterIndex);
					}
				} else {

					// Stops only on an exact 80 px distance or at a screen edge. The direction
					// then reverses (1 becomes 4, 4 becomes 1, 6 becomes 7, 7 becomes 6) and the
					// speed drops back to 1.
					if (enemies[characterIndex][5] == 1
							&& (enemies[characterIndex][0]
							- playerPos[10] == 80
							|| enemies[characterIndex][0]
									+ 16 >= 176)) {
						enemies[characterIndex][5] = enemies[characterIndex][5] + 3;
						enemies[characterIndex][6] = 0;
						actorFlags[characterIndex][0] = 1;
					}
					else if (enemies[characterIndex][5] == 4
							&& (enemies[characterIndex][0]
							- playerPos[10] == -80
							|| enemies[characterIndex][0] <= 0)) {
						enemies[characterIndex][5] = enemies[characterIndex][5] - 3;
						enemies[characterIndex][6] = 0;
						actorFlags[characterIndex][0] = 1;
					}
					else if (enemies[characterIndex][5] == 6
							&& (enemies[characterIndex][1]
							- playerPos[11] == 80
							|| enemies[characterIndex][1] >= 176)) {
						enemies[characterIndex][5] = enemies[characterIndex][5] + 1;
						enemies[characterIndex][6] = 0;
						actorFlags[characterIndex][0] = 1;
					}
					else if (enemies[characterIndex][5] == 7
							&& (enemies[characterIndex][1]
							- playerPos[11] == -80
							|| enemies[characterIndex][1]
									- 16 <= 0)) {
						enemies[characterIndex][5] = enemies[characterIndex][5] - 1;
						enemies[characterIndex][6] = 0;
						actorFlags[characterIndex][0] = 1;
					}
				}
			}
			if (enemies[characterIndex][6]==1 ) {
				applyDamage(actorFlags[characterIndex][0], actorFlags[characterIndex][2], characterIndex);
			}
			
			break;
		case 2:
			actorFlags[characterIndex][1]++;
			if (actorFlags[characterIndex][1] == 4) {
				actorFlags[characterIndex][1] = 0;
				enemies[characterIndex][6] = 0;
			}
			break;
		case 3:
			actorFlags[characterIndex][1]++;
			if (actorFlags[characterIndex][1] == 16) {
				actorFlags[characterIndex][1] = 0;
				enemies[characterIndex][6] = 1;
				// After the 16-tick wind-up the enemy charges at speed 4, starting a fresh frame
				// cycle.
				actorFlags[characterIndex][0] = 4;
				enemies[characterIndex][9] = 0;
			}
			// Jitters one pixel across the charge direction: x for 6 and 7, y for 1 and 4. Ticks
			// 1..15 plus the reset to 0 give eight odd and eight even steps, so the net drift over
			// the wind-up is zero.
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
			actorFlags[characterIndex][1]++;
			// Shakes the view for 8 ticks: four +1 and four -1 steps, so the scroll and all
			// enemies return to where they were.
			if (actorFlags[characterIndex][1] <= 8) {
				if (eventCodes[2] == 0 || eventCodes[2] == 3) {
					if ((actorFlags[characterIndex][1] % 2 == 1)) {
						scrollOffset[0]++;
						frameTick++;
						// Moves field 7 along with x so every live enemy's anchor shifts with it.
						moveAllEnemies(1, 0, 7);
					} 
					else {
						scrollOffset[0]--;
						frameTick--;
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
			switch (enemies[characterIndex][5]) {
			case 1:
				// Knockback totals 16 px: 6 + 6 on ticks 1 and 2, then 1 px on ticks 3, 4, 6 and
				// 7. Ticks 5 and 8 do not move.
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
			if (actorFlags[characterIndex][1] == 8) {
				enemies[characterIndex][6] = 5;
				actorFlags[characterIndex][4] = 1;
				actorFlags[characterIndex][1] = 0;
			}
			break;
		case 5:
			// Cycles six hit-box layouts by counter % 6. Thirty ticks give five full cycles before
			// the state returns to 0.
			if (actorFlags[characterIndex][1] % 6 == 0) {
				setHitBoxes(characterIndex, 1, 11, 6, -10, -10, -18);
			}
			else if (actorFlags[characterIndex][1] % 6 == 1) {
				setHitBoxes(characterIndex, 6, 11, 1, -8, -16, -16);
			}
			else if (actorFlags[characterIndex][1] % 6 == 2) {
				setHitBoxes(characterIndex, 11, 6, 1, -10, -18, 10);
			}
			else if (actorFlags[characterIndex][1] % 6 == 3) {
				setHitBoxes(characterIndex, 11, 1, 6, -16, -16, -8);
			}
			else if (actorFlags[characterIndex][1] % 6 == 4) {
				setHitBoxes(characterIndex, 6, 1, 11, -18, -10, -10);
			}
			else if (actorFlags[characterIndex][1] % 6 == 5) {
				setHitBoxes(characterIndex, 1, 6, 11, -16, -8, -16);
			}
			actorFlags[characterIndex][1]++;
				if (actorFlags[characterIndex][1] == 30) {
					actorFlags[characterIndex][1] = 0;
					actorFlags[characterIndex][4] = 0;
					enemies[characterIndex][6] = 0;
					actorFlags[characterIndex][0] = 1;
	
				}
		}
		if (enemies[characterIndex][11] != enemies[characterIndex][5]) {
			enemies[characterIndex][6] = 2;
		}
	}

	public void setHitBoxes(int characterIndex,
			int topPoint, int leftPoint, int rightPoint, int topOffset,
			int leftOffset, int rightOffset) {
		// Each part stores [0] = x and [1] = y, offset from the enemy's own position.
		actorParts[characterIndex][0][0] = enemies[characterIndex][0] + topPoint;
		actorParts[characterIndex][1][0] = enemies[characterIndex][0] + leftPoint;
		actorParts[characterIndex][2][0] = enemies[characterIndex][0] + rightPoint;
		actorParts[characterIndex][0][1] = enemies[characterIndex][1] + topOffset;
		actorParts[characterIndex][1][1] = enemies[characterIndex][1] + leftOffset;
		actorParts[characterIndex][2][1] = enemies[characterIndex][1] + rightOffset;
	}

	/**
	 * Shifts two fields of every live enemy by the same amount, e.g. x and its anchor [7].
	 */
	public void moveAllEnemies(int moveAmount,
			int axis1, int axis2) {
		for (int j = 0; j < this.enemies.length; j++) {
			// if the enemy is live
			if (enemies[j][4] == 1) {
				// move the enemy too
				enemies[j][axis1] += moveAmount;
				enemies[j][axis2] += moveAmount;
			}
		}
	}
	
}
