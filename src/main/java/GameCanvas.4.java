import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends FullCanvas implements Runnable, PlayerListener {
private byte[] eventCodes;
private int[] scrollOffset;
private byte[] unlockFlags;
private int[] playerPos;
private int[] actionFlags;
private int[][] enemies;
private byte[][] enemyFrames;
private byte[][] actorFlags;
private boolean bossSpawned;
private byte[][] freeSlots;
private byte freeCount;
private byte[] durationList = {3, 6, 1, 3, 12, 8, 30, 40, 60};
private int[][][] animFrames2;
private byte[][] cells;
private byte[] animFrame2;
private byte[][] attackFlags;
private byte[][] bonus = {{0, 50}, {0, 50}, {0, 50}, {0, 5}};
private String[] textTable;
private short[] levelOffsets;
private StringBuffer textBuffer;
private byte stage2;
private byte[] animCounter2;
private byte mode;
private byte pageCount;
private byte repaintCode;
private byte[] enemyTypes;
private byte animFrame;
private byte subState;
private int lastScore;//最高纪录
private int frameTimer;
private int tickCount;
private int cursorIndex;
private Image[] images;
private final byte cellWidth;
private final byte cellHeight;
private final byte cellCount;
private RecordStore saveStore;
public byte screenState;
public long lastTime;
private final int frameDelay;

    private void initMenu(int stage) {
		this.bossSpawned = false;
		if (stage == 29) {
			canMove(6, 1, stage);
			for (int i = 0; i < 4; i++) {
				canMove(0, randomInt(2) + 1, stage);
			}
		} else if (stage == 40) {
			canMove(7, 2, stage);
		} else if (stage == 52) {
			canMove(8, 0, stage);
			for (int i = 0; i < 4; i++) {
				canMove(4, 0, stage);
			}
		}
		// The loop bound calls randomInt again on every pass, so the count is not fixed on entry.
		// Digits that match no case spawn nothing.
		for (int i = 0; i < 2 + randomInt(4); i++) {

			int k = randomInt(100) / 10;
			// Stages 20, 29, 40 and 52, and stages outside these ranges, get no random spawns
			// here. Stages 29, 40 and 52 only get the fixed spawns above.
			if (stage <= 19) {
				switch (k) {
					case 0:
					case 2:
					case 6:
					case 9: {
						this.canMove(0, randomInt(2), stage);
						break;
					}
					case 1:
					case 8: {
						this.canMove(1, 1, stage);
						break;
					}
					case 4:
					case 5: {
						this.canMove(5, 0, stage);
						break;
					}
				}
			} else if (stage > 20 && stage <= 30 && stage != 29) {
				switch (k) {
					case 0:
					case 4:
					case 9: {
						this.canMove(0, randomInt(2) + 1, stage);
						break;
					}
					case 1:
					case 5:
					case 6:
					case 8: {
						this.canMove(1, randomInt(2) + 1, stage);
						break;
					}
				}
			} else if (stage >= 31 && stage < 52 && stage != 40) {
				switch (k) {
					case 0:
					case 9: {
						this.canMove(0, 0, stage);
						break;
					}
					case 1:
					case 4:
					case 6:
					case 7: {
						this.canMove(4, 0, stage);
						break;
					}
					case 2:
					case 5:
					case 8: {
						this.canMove(5, 0, stage);
						break;
					}
				}
			} else if (stage >= 53 && stage <= 59) {
				switch (k) {
					case 2:
					case 7:
					case 9: {
						if (!this.bossSpawned) {
							this.canMove(2, 0, stage);
							this.bossSpawned = true;
						}
						break;
					}
					case 3:
					case 6:
					case 8: {
						if (!this.bossSpawned) {
							this.canMove(3, 0, stage);
							this.bossSpawned = true;
						}
						break;
					}
				}
			}
		}
	}

	// 占用第一个空闲的敌人槽位，成功返回 true
	private boolean canMove(final int n, final int n2, final int n3) {
		for (int i = 0; i < this.enemies.length; ++i) {
			if (this.enemies[i][12] == 0) {
				// Type 0 in stage 29 and type 4 in stage 52 leave column 4 as it was. Every other
				// spawn sets it to 1.
				if ((n3 != 29 || n != 0) && (n3 != 52 || n != 4)) {
					this.enemies[i][4] = 1;
				}
				this.enemies[i][12] = 1;
				this.enemies[i][13] = 0;
				this.enemies[i][3] = n;
				this.enemies[i][9] = 0;
				this.enemies[i][6] = 0;
				this.enemies[i][14] = this.durationList[n] * 50;
				this.enemies[i][15] = -1;
				this.enemies[i][16] = -1;
				this.enemies[i][2] = n2;
				if (n == 6) {
					if (n3 == 29) {
						this.enemies[i][0] = (this.enemies[i][7] = -120);
						this.enemies[i][1] = (this.enemies[i][8] = 32);
					}
				} else if (n == 7) {
					this.enemies[i][0] = (this.enemies[i][7] = 88);
					this.enemies[i][1] = (this.enemies[i][8] = -144);
				} else if (n == 8) {
					this.enemies[i][0] = (this.enemies[i][7] = 88);
					this.enemies[i][1] = (this.enemies[i][8] = 288);
				} else if (n == 5) {
					this.enemies[i][6] = 0;
				}
				int n4 = 0;
				int n5 = 0;
				switch (this.eventCodes[2]) {
					case 0: {
						n5 = 176;
						break;
					}
					case 1: {
						n4 = 176;
						break;
					}
					case 2: {
						n4 = 65360;
						break;
					}
					case 3: {
						n5 = 65360;
						break;
					}
				}
				// Types 2 and 3 ignore the free-cell list and start at y 0. Types 6, 7 and 8 use
				// the fixed coordinates set above.
				if (n == 2 || n == 3) {
					this.enemies[i][0] = (this.enemies[i][7] = 70 + randomInt(50) + n4);
					this.enemies[i][1] = (this.enemies[i][8] = 0);
				} else if (n != 6 && n != 7 && n != 8) {
					// 随机取一个空闲格子，并用最后一个格子填补
					final int randomInt = randomInt((int) this.freeCount);
					this.enemies[i][0] = (this.enemies[i][7] = this.freeSlots[0][randomInt] * 16 + n4);
					this.enemies[i][1] = (this.enemies[i][8] = this.freeSlots[1][randomInt] * 16 + 16 + n5);
					this.freeSlots[0][randomInt] = this.freeSlots[0][this.freeCount - 1];
					this.freeSlots[1][randomInt] = this.freeSlots[1][this.freeCount - 1];
					--this.freeCount;
				}
				return true;
			}
		}
		return false;
	}

	private void drawSelector(final Graphics graphics, final int n, final int y, final int n2, final int n3) {
		// Counter cycles 0, 1, 2. The 10x17 clip shows one frame of the strip. The right marker
		// runs one frame ahead of the left, with frame 2 wrapping to offset 0.
		++this.animCounter2[0];
		if (this.animCounter2[0] >= 3) {
			this.animCounter2[0] = 0;
		}
		graphics.setClip(n, y, 10, 17);
		graphics.drawImage(this.images[2], n - 10 * this.animCounter2[0], y, 20);
		graphics.setClip(n2, n3, 10, 17);
		if (this.animCounter2[0] == 2) {
			graphics.drawImage(this.images[2], n2, n3, 20);
		} else {
			graphics.drawImage(this.images[2], n2 - 10 * (this.animCounter2[0] + 1), n3, 20);
		}
	}

	private void drawBackdrop(final Graphics graphics, final int n) {
		// Tiles are 19 px and shift diagonally by 0 to 9 px, wrapping every 10 frames. The 10x11
		// grid covers the screen after the shift.
		++this.frameTimer;
		if (this.frameTimer == 10) {
			this.frameTimer = 0;
		}
		for (int i = 0; i < 10; ++i) {
			for (int j = 0; j < 11; ++j) {
				graphics.drawImage(this.images[3], i * 19 - this.frameTimer, j * 19 + this.frameTimer, 20);
			}
		}
		graphics.drawImage(this.images[0], 0, 0, 20);
		this.drawOutlinedText(graphics, "\u6309\u5de6\u8f6f\u952e\u7ee7\u7eed", 120, 180, 1, 0, 0, 0, 252, 97, 195);
		this.drawSelector(graphics, 13, 225, 222, 225);
	}

	public void drawBattle(final Graphics graphics) {
		int n2 = 0;
		int y = 0;
		// rgb2 is 0xFFFFFF (white), and 255*256*256 below is pure red.
		final int rgb2 = 255 * 256 * 256 + 255 * 256 + 255;
		this.drawMenuBackground(graphics);
		final byte b = this.enemyTypes[this.repaintCode];
		if (b == 0) {
			n2 = 75 - 5;
			y = 35 - 33;
		} else if (b == 1) {
			n2 = 75 - 73;
			y = 35 + 25;
		} else if (b == 2) {
			this.drawBottomPanel(graphics);
		}
		// Types 0 and 1 use a 102x43 box at their own positions. The arrow bobs through 0 to 2 px
		// only while further pages remain.
		if (b == 0 || b == 1) {
			graphics.setColor(0, 0, 0);
			graphics.setClip(n2, y, 102, 43);
			graphics.fillRect(n2, y, 102, 43);
			graphics.setColor(rgb2);
			this.drawLabel(graphics, this.textBuffer.toString(), n2 + 3, y + 3, 2, 6);
			if (this.mode < this.pageCount) {
				this.drawArrow(graphics, n2 + 66 + 33, y + 43 - 9 + this.animFrame, 1, 255 * 256 * 256);
				++this.animFrame;
				if (this.animFrame == 3) {
					this.animFrame = 0;
				}
			}
		}
	}

	public void drawMessage(final Graphics graphics) {
		if (this.eventCodes[7] >= 3) {
			++this.animFrame;
			if (this.animFrame == 1) {
				graphics.setClip(15, 15 + 15, 146, 60);
				graphics.setColor(0, 0, 0);
				graphics.fillRect(15, 15 + 15, 146, 60);
				// The bonus counter is bumped only on the first frame, so once per message. Codes
				// 11 to 14 map to the four bonus rows.
				if (this.eventCodes[7] >= 11) {
					++this.bonus[this.eventCodes[7] - 11][0];
				}
			}
			graphics.setColor(255, 255, 255);
			graphics.drawString("\u4f60\u5f97\u5230\u4e86", 88, 43, 17);
			graphics.drawString(this.weaponNames[this.eventCodes[7] - 3], 88, 43 + 21, 17);
			// After 10 frames the message ends and code -1 keeps it from showing again.
			if (this.animFrame == 10) {
				this.screenState = 21;
				this.eventCodes[7] = -1;
			}
		} else {
			this.drawBottomPanel(graphics);
		}
	}


	public void drawBottomPanel(final Graphics g) {
		// The panel is placed from getHeight(), so it stays at the bottom whatever the screen
		// height.
		ensureImage(18);
		g.setClip(1, 59 - 4, 176, getHeight() - 55);
		g.drawImage(images[18], 1, getHeight() - 73, 20);
		g.setColor(99, 154, 0);
		g.fillRect(1, getHeight() - 50, 176 - 2, 49);
		g.setColor(0, 0, 0);
		g.fillRect(2, getHeight() - 49, 176 - 4, 47);
		g.setColor(140, 247, 74);
		drawLabel(g, this.textBuffer.toString(), 3 + 2, getHeight() - 45, 2, 10);
		if (this.mode < this.pageCount) {
			drawArrow(g, 168, getHeight() - 14 + this.animFrame, 1, 255 * 256 * 256);
			++this.animFrame;
			if (this.animFrame == 3) {
				this.animFrame = 0;
			}
		}
	}

	/**
	 * pageCount is the index of the last page. Length is reduced by one for the trailing '\r'.
	 * With 2x6 = 12 chars per page, 25 chars give 24/12 = 2, minus 1 because it divides evenly, so
	 * pages 0 and 1. Resets to page 0.
	 */
	public void showText(final String s, final int n, final int n2) {
		final int n3 = n * n2;
		this.pageCount = (byte) ((s.length() - 1) / n3);
		if (s.length() - 1 <= n3) {
			this.pageCount = 0;
		} else {
			this.pageCount -= (byte) (((s.length() - 1) % n3 != 0) ? 0 : 1);
		}
		this.mode = this.animFrame = 0;
	}

	private void drawOutlinedText(final Graphics graphics, final String str, final int x, final int n3, final int n, final int n4, final int n5, final int n6, final int n7, final int n8, final int n9) {
		int n10 = 0;
		// Anchor 20 is TOP|LEFT and 17 is TOP|HCENTER. Any other n leaves 0, which MIDP treats as
		// TOP|LEFT.
		switch (n) {
			case 0: {
				n10 = 20;
				break;
			}
			case 1: {
				n10 = 17;
				break;
			}
		}
		// Eight copies offset by one pixel form the outline, then the fill colour is drawn on top.
		graphics.setColor(n4, n5, n6);
		graphics.drawString(str, x, n3 - 1, n10);
		graphics.drawString(str, x, n3 + 1, n10);
		graphics.drawString(str, x - 1, n3, n10);
		graphics.drawString(str, x + 1, n3, n10);
		graphics.drawString(str, x - 1, n3 - 1, n10);
		graphics.drawString(str, x - 1, n3 + 1, n10);
		graphics.drawString(str, x + 1, n3 - 1, n10);
		graphics.drawString(str, x + 1, n3 + 1, n10);
		graphics.setColor(n7, n8, n9);
		graphics.drawString(str, x, n3, n10);
	}


    /**
     * Writes a one-string placeholder record. It is only meant to claim record ID 1 in a fresh
     * store before the real save overwrites it.
     */
    private final void initAssets() {
		try {
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final DataOutputStream o = new DataOutputStream(bos);
			o.writeUTF("$");
			final byte[] b = bos.toByteArray();
			this.saveStore.addRecord(b, 0, b.length);
		} catch (Exception ex) {
		}
	}

	/**
	 * Record 1 is read in exactly the order and widths that releaseResources writes, so any change
	 * to one must be mirrored in the other. With b true only the leading int (best score) is read
	 * and the rest of the record is ignored.
	 */
	private final void loadState(final boolean b) {
		try {
			this.saveStore = RecordStore.openRecordStore("shenfa_longqishi", false);
			final byte[] b2 = this.saveStore.getRecord(1);
			if (b2 != null) {
				try {
					final ByteArrayInputStream bis = new ByteArrayInputStream(b2);
					final DataInputStream i = new DataInputStream(bis);
					if (b) {
						this.lastScore = i.readInt();
					} else {
						this.lastScore = i.readInt();
						this.stage2 = i.readByte();
						this.repaintCode = i.readByte();
						for (int i2 = 0; i2 < this.eventCodes.length; ++i2) {
							this.eventCodes[i2] = i.readByte();
						}
						for (int i2 = 0; i2 < this.scrollOffset.length; ++i2) {
							this.scrollOffset[i2] = i.readInt();
						}
						for (int i2 = 0; i2 < this.playerPos.length; ++i2) {
							this.playerPos[i2] = i.readInt();
						}
						for (int i2 = 0; i2 < this.enemies.length; ++i2) {
							for (int j = 0; j < this.enemies[i2].length; ++j) {
								this.enemies[i2][j] = i.readInt();
							}
						}
						for (int i2 = 0; i2 < this.animFrame2.length; ++i2) {
							this.animFrame2[i2] = i.readByte();
						}
						for (int i2 = 0; i2 < this.unlockFlags.length; ++i2) {
							this.unlockFlags[i2] = i.readByte();
						}
						for (int i2 = 0; i2 < this.enemyFrames.length; ++i2) {
							for (int j = 0; j < this.enemyFrames[i2].length; ++j) {
								this.enemyFrames[i2][j] = i.readByte();
							}
						}
						for (int i2 = 0; i2 < this.actionFlags.length; ++i2) {
							this.actionFlags[i2] = i.readInt();
						}
						for (int i2 = 0; i2 < this.animFrames2.length; ++i2) {
							for (int j = 0; j < this.animFrames2[i2].length; ++j) {
								for (int k = 0; k < this.animFrames2[i2][j].length; ++k) {
									this.animFrames2[i2][j][k] = i.readInt();
								}
							}
						}
						for (int i2 = 0; i2 < this.attackFlags.length; ++i2) {
							this.attackFlags[i2][1] = i.readByte();
						}
						for (int i2 = 0; i2 < this.actorFlags.length; ++i2) {
							for (int j = 0; j < this.actorFlags[i2].length; ++j) {
								this.actorFlags[i2][j] = i.readByte();
							}
						}
						for (int i2 = 0; i2 < this.cells.length; ++i2) {
							for (int j = 0; j < this.cells[i2].length; ++j) {
								this.cells[i2][j] = i.readByte();
							}
						}
					}
					i.close();
				} catch (IOException ex3) {
				}
			}
		} catch (RecordStoreException ex) {
			try {
				this.saveStore.closeRecordStore();
				this.saveStore = null;
				return;
			} catch (Exception ex2) {
				return;
			}
		} finally {
			try {
				this.saveStore.closeRecordStore();
				this.saveStore = null;
			} catch (Exception ex6) {
			}
		}
		try {
			this.saveStore.closeRecordStore();
			this.saveStore = null;
		} catch (Exception ex4) {
		}
	}

	/**
	 * Save layout: int score, byte stage2, byte repaintCode, then each array in turn (ints or
	 * bytes by field type). Only index 1 of each attackFlags row is stored.
	 */
	private final void releaseResources() {
		try {
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final DataOutputStream o = new DataOutputStream(bos);
			o.writeInt(this.lastScore);
			o.writeByte(this.stage2);
			o.writeByte(this.repaintCode);
			for (int i2 = 0; i2 < this.eventCodes.length; ++i2) {
				o.writeByte(this.eventCodes[i2]);
			}
			for (int i2 = 0; i2 < this.scrollOffset.length; ++i2) {
				o.writeInt(this.scrollOffset[i2]);
			}
			for (int i2 = 0; i2 < this.playerPos.length; ++i2) {
				o.writeInt(this.playerPos[i2]);
			}
			for (int i2 = 0; i2 < this.enemies.length; ++i2) {
				for (int j = 0; j < this.enemies[i2].length; ++j) {
					o.writeInt(this.enemies[i2][j]);
				}
			}
			for (int i2 = 0; i2 < this.animFrame2.length; ++i2) {
				o.writeByte(this.animFrame2[i2]);
			}
			for (int i2 = 0; i2 < this.unlockFlags.length; ++i2) {
				o.writeByte(this.unlockFlags[i2]);
			}
			for (int i2 = 0; i2 < this.enemyFrames.length; ++i2) {
				for (int j = 0; j < this.enemyFrames[i2].length; ++j) {
					o.writeByte(this.enemyFrames[i2][j]);
				}
			}
			for (int i2 = 0; i2 < this.actionFlags.length; ++i2) {
				o.writeInt(this.actionFlags[i2]);
			}
			for (int i2 = 0; i2 < this.animFrames2.length; ++i2) {
				for (int j = 0; j < this.animFrames2[i2].length; ++j) {
					for (int k = 0; k < this.animFrames2[i2][j].length; ++k) {
						o.writeInt(this.animFrames2[i2][j][k]);
					}
				}
			}
			for (int i2 = 0; i2 < this.attackFlags.length; ++i2) {
				o.writeByte(this.attackFlags[i2][1]);
			}
			for (int i2 = 0; i2 < this.actorFlags.length; ++i2) {
				for (int j = 0; j < this.actorFlags[i2].length; ++j) {
					o.writeByte(this.actorFlags[i2][j]);
				}
			}
			for (int i2 = 0; i2 < this.cells.length; ++i2) {
				for (int j = 0; j < this.cells[i2].length; ++j) {
					o.writeByte(this.cells[i2][j]);
				}
			}
			final byte[] b = bos.toByteArray();
			o.close();
			// A new store is probed for record 1. If it is absent, initAssets adds a placeholder
			// so setRecord(1, ...) has a record to replace, since RMS numbers the first record 1.
			if (this.saveStore == null) {
				this.saveStore = RecordStore.openRecordStore("shenfa_longqishi", true);
				try {
					this.saveStore.getRecord(1);
				} catch (Exception ex) {
					this.initAssets();
				}
			}
			try {
				this.saveStore.setRecord(1, b, 0, b.length);
			} catch (RecordStoreException ex3) {
			}
			try {
				this.saveStore.closeRecordStore();
				this.saveStore = null;
			} catch (Exception ex2) {
			}
			try {
				this.saveStore.closeRecordStore();
				this.saveStore = null;
			} catch (Exception ex9) {
			}
			try {
				this.saveStore.closeRecordStore();
				this.saveStore = null;
			} catch (Exception ex8) {
			}
			try {
				this.saveStore.closeRecordStore();
				this.saveStore = null;
			} catch (Exception ex6) {
			}
		} catch (Exception ex7) {
		}
	}

	// 按页绘制文字，每页 maxRows 行、每行 maxCols 个字符
	private void drawLabel(final Graphics g, final String text, final int baseX, final int baseY, final int maxRows, final int maxCols) {
		g.setFont(Font.getFont(0, 0, 8));
		int textOffset = this.mode * maxRows * maxCols;
		int charIndex = textOffset;
		int col2 = 0;
		int row2 = 0;
		// Stops before the final char, which is the '\r' terminator. The row break on multiples of
		// maxCols works because every page starts at mode*rows*cols. Cells are 16 px wide and 21
		// px tall.
		while (charIndex < text.length() - 1) {
			if (charIndex % maxCols == 0 && charIndex != textOffset) {
				col2 = 0;
				++row2;
			}
			if (row2 == maxRows) {
				break;
			}
			g.drawString(text.substring(charIndex, charIndex + 1), baseX + col2 * 16, baseY + row2 * 21, 20);
			++charIndex;
			++col2;
		}
	}

    private void loadDialogText(int n) {
		char readChar = ' ';
		try {
			this.textBuffer.delete(0, this.textBuffer.length());
			final InputStream resourceAsStream = this.getClass().getResourceAsStream("/1.txt");
			final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
			dataInputStream.skip(this.levelOffsets[n]);
			// In state 32 the speaker label and a full-width colon are put before the line, chosen
			// by enemyTypes and stage2.
			if (this.screenState == 32) {
				if (this.enemyTypes[this.repaintCode] == 0) {
					if (this.stage2 == 3) {
						this.textBuffer.append("\u5927\u738b\u5b50");
					} else if (this.stage2 == 4) {
						this.textBuffer.append("\u56fd\u738b");
					} else if (this.stage2 == 5) {
						this.textBuffer.append("\u6b7b\u795e");
					}
				} else if (this.enemyTypes[this.repaintCode] == 1) {
					this.textBuffer.append("\u5c0f\u738b\u5b50");
				} else if (this.enemyTypes[this.repaintCode] == 2) {
					this.textBuffer.append("\u5148\u77e5");
				}
				this.textBuffer.append("\uff1a");
			}
			// Text is read as 2-byte chars from byte offset levelOffsets[n] up to and including
			// '\r'. Any exception leaves whatever was appended so far.
			while (readChar != '\r') {
				readChar = dataInputStream.readChar();
				this.textBuffer.append(readChar);
			}
			resourceAsStream.close();
		} catch (Exception ex) {
		}
	}

}
