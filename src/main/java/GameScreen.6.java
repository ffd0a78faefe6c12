import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class GameScreen extends FullCanvas implements Runnable {

	static boolean[] flags = new boolean[56];

	static Graphics graphics;

	static int qCount = 0;

	static int frame;

	static long animTick;

	static int lastKey = -1;

	static int keyDelay;

	static int cameraX;

	static int cameraY;

	static boolean paused;

	static int hintIndex = -1;

	static long elapsedMillis = 0L;

	static byte[] keyStates = new byte[23];

	static String message2;

	static int lastSelection;

	static int[] bestScores;

	static int cursor = -1;

	static byte[][] levelData;

	static byte phase = 0;

	static int gameState = 0;

	static byte[] buffer = new byte[28];

	static int lives = 0;

	static String caption;

	static int bonus;

	static int highlightColor;

	static byte[] gridCells;

	static short currentBits;

	static int zoneCount;

	static short[] weightTable;

	static short[] layerY;

	static int bonusTimer;

	static int[] bestCosts;

	static int bestPathCost = -1;

	static byte costLeft = -1;

	static byte dirY = -1;

	static int anchorX;

	static int anchorY;

	static int pivotX;

	static int lastHit;

	static int[] frameOffsetY;

	static int animFrame = 0;

	static int columnCount;

	static int linkCount;

	static int drawCount;

	static int entityCount;

	static short[] entityFlags;

	static byte[] activeList;

	static byte activeCount;

	static int segmentCount;

	static int lastMove = -1;

	static int anchorA;

	static int anchorB;

	static Layer cursorSprite;

	static Layer spriteLayer;

	static byte animId;

	static int frameIndex;

	static int fallbackFrame;

	static int targetX;

	static int targetY;

	static int fallbackY;

	static byte dropMode;

	static int shake = 0;

	static int levelHeight;

	static int lookAhead;

	static int lastEncoded;

	static int actionKind = 0;

	static byte actionTile;

	static int bias = 0;

	static final byte[] dirOffsets = { 5, 8, 4, 6, 10, 14 };

	static int currentAction;

	static byte[] kickOffsets;

	static byte jumpVelocity;

	static int hitDelay;

	static int flashTimer;

	static int flashValue;

	static int combo;

	static byte hitLayer;

	static int chosenColumn;

	static byte fallCounter;

	static int dangerDistance;

	static byte comboMode;

	static int idleTicks;

	static byte[] availableTypes;

	static int coins;

	static int lastBanner;

	static int pendingScore;

	static int shownPending;

	static byte grounded;

	static int pendingLines;

	static int lastLines;

	static byte lockFlag;

	static byte attackType;

	static int flashCounter;

	static int[] counters;

	static int hintTimer;

	static final Font font;

	static byte[][] flags2;

	static int[] comboBonus;

	static byte[] costTable;

	static byte messageTimer;

	static int[] comboState;

	static int animFramesLeft;

	static int lastValue;

	static int lastTileValue;

	static boolean gameOver;

	static long dodgeStart;

	static byte commandType;

	static byte[] itemIds;

	static byte[] itemFlags;

	static byte[] history;

	static byte historyCount;

	static boolean slowed;

	static boolean allowAll;

	static int active;

	static int ability;

	static int curSpeed1;

	static int curSpeed2;

	static int accel1;

	static int chargeTimer;

	// Either plays an animation (optionally looping) or shows a single fixed frame.
	static final void setPhase(int animation, boolean animate, boolean loop, boolean restart, int fixedFrame) {
		flags[22] = restart;
		if (animate) {
			flags[20] = loop;
			// Re-requesting the running animation keeps its frame position unless restart is set.
			if (animId == animation && !flags[22]) {
				return;
			}
			animId = (byte) animation;
			frameIndex = 0;
			flags[20] = loop;
			flags[21] = false;
			fallbackFrame = 0;
			return;
		}
		animId = (byte) animation;
		frameIndex = -1;
		flags[20] = false;
		flags[21] = true;
		// Fixed frames are marked finished at once, and the byte cast wraps frame ids above 127.
		fallbackFrame = (byte) fixedFrame;
	}

	static final void reset(boolean full) {
		if (full) {
			kickOffsets = new byte[4];
			kickOffsets[0] = -4;
			kickOffsets[1] = -4;
			kickOffsets[2] = 4;
			kickOffsets[3] = -2;
			availableTypes = new byte[32];
			clearBuffer();
			itemIds = new byte[13];
			itemFlags = new byte[13];
			setTileFlags(1, 34, 0);
			setTileFlags(9, 2, 0);
			setTileFlags(3, 36, 31);
			setTileFlags(4, 36, 32);
			setTileFlags(5, 40, 35);
			setTileFlags(6, 36, 38);
			setTileFlags(7, 36, 39);
			setTileFlags(8, 36, 39);
			setTileFlags(10, 36, 40);
			setTileFlags(11, 36, 41);
			setTileFlags(12, 36, 42);
			flags[19] = true;
			// flags2 must be loaded before a full reset.
			costTable = flags2[1];
		}

		// 12288 is 48 pixels in 8-bit fixed point.
		setCameraTarget(12288, 0, 0, false, true);
		targetX = 12288;
		levelHeight = 6;
		lookAhead = 3;
		currentAction = 32;
		comboMode = -1;
		bias = 0;
		setActionState(0);
		pendingScore = 0;
		coins = 0;
		lastBanner = -1;
		shownPending = -1;
		pendingScore = 0;
		lastLines = 0;
		pendingLines = 0;
		messageTimer = -1;
		dodgeStart = -1L;
		animFramesLeft = -1;
		hintTimer = -1;

		// counters needs at least seven entries; counters[6] starts at 10.
		for (int i = 0; i < 7; i++) {
			counters[i] = 0;
		}

		counters[6] = 10;
		flags[34] = false;
	}

	static final void updateSprites() {
		int tick = (int) animTick;
		// Skipping every fourth tick while flags[23] is set makes the sprites blink.
		if (flags[23] && tick % 4 == 0) {
			return;
		}
		// Positions are 8-bit fixed point; the subtraction binds before the shift, so this is
		// (targetX - cameraX) / 256 rounded down.
		int screenX = targetX - cameraX >> 8;
		int bodyY = fallbackY - cameraY >> 8;
		int pose = 2;
		if (fallbackY > 0) {
			if (dangerDistance == 0) {
				pose = 0;
			} else if (dangerDistance <= 48) {
				pose = 1;
			}

			if (currentAction == 128) {
				pose = 2;
			} else {
				updateDropMode();
				if (actionKind == 0) {
					if (dropMode == 2) {
						pose += 3;
					}

					if (dropMode == 3) {
						pose += 6;
					}
				}
			}

			if (currentAction == 1 && targetY > fallbackY) {
				bodyY = (targetY - cameraY >> 8) + 1;
				pose = 0;
			}

			spriteLayer.draw(pose, 0, screenX, bodyY);
		}

		int cursorY = targetY - cameraY >> 8;
		cursorSprite.refresh(animId, 0);
		int frameId;
		if (frameIndex == -1) {
			frameId = fallbackFrame;
		} else if ((frameId = cursorSprite.getFrame(frameIndex)) == -1) {
			if (flags[20]) {
				frameIndex = 0;
				frameId = 0;
			} else {
				flags[21] = true;
				frameId = cursorSprite.getFrame(frameIndex - 1);
			}
		} else {
			frameIndex++;
		}

		cursorSprite.draw(animId, frameId, screenX, cursorY);
		if (hintTimer == 20) {
			animFramesLeft = 211;
		}

		hintTimer--;
		if (hintTimer == 1) {
			animFramesLeft = -1;
		}

		cursorSprite.refresh(animId, frameId);
	}

	static final void drawPanel(int x, int y, int width, int height) {
		// The fill always covers 128x28 from the origin; only the clip limits it to the panel. The
		// clip stays set, so text drawn afterwards is cut to the panel.
		graphics.setClip(x, y, width, height);
		graphics.setColor(3962323);
		graphics.fillRect(0, 0, 128, 28);
		graphics.setColor(2508668);
		graphics.fillRect(2, 2, 124, 24);
	}

	static final void updateHud() {
		scoreCombos();
		if (messageTimer >= 0) {
			messageTimer--;
			// When the countdown expires, the queue is forced to redraw.
			if (messageTimer == -1) {
				lockFlag = 127;
			}
		}

		if (cursor != -1 || lastBanner != coins) {
			drawPanel(90, 0, 38, 12);
			lastBanner = coins;
			drawNumber(125, 3, coins, true);
		}

		if (shownPending != pendingScore) {
			drawPanel(90, 14, 38, 10);
			if (pendingScore > 0) {
				// Anchor 24 is RIGHT|TOP, so text ends at x; 16777215 is white.
				drawString(125, 14, "+" + pendingScore, 16777215, 24);
			}

			shownPending = pendingScore;
		}

		int comboStart;
		if ((comboStart = comboState[0]) != -1) {
			int elapsed = frame - comboStart;
			boolean holding = allowAll || currentAction == 128;
			// The combo banner clears 128 frames after its start frame; while holding, the start
			// is pushed forward so it never expires.
			if (elapsed > 128 && !holding) {
				comboState[0] = -1;
				drawPanel(4, 3, 66, 10);
			} else if (elapsed == 0) {
				drawPanel(4, 3, 66, 10);
				int count;
				if ((count = comboState[1]) >= 2) {
					drawString(4, 3, "COMBO X", 16777215, 20);
					drawNumber(4 + font.stringWidth("COMBO X") + 10, 3, count - 2 + 2, true);
				}
			} else if (holding) {
				comboState[0] = frame;
			}
		} else if (gameState == 3 && lastKey == -1 && cursor == -1) {
			if (animFramesLeft == -1) {
				lastValue = -1;
				animFramesLeft = 202;
			}

			if (animFramesLeft != lastValue) {
				drawPanel(4, 3, 66, 10);
				if (animFramesLeft != -1) {
					drawText(4, 3, animFramesLeft, 16777215, 20);
				}

				lastValue = animFramesLeft;
			}
		}
	}

	static final void endTurn() {
		clearBuffer();
		pendingScore = 0;
		clearActive();
		commandType = 0;
	}

	static final void scoreLanding() {
		byte type;
		for (int i = 0; i < 32 && (type = availableTypes[i]) != -1; i++) {
			if (type >= 0 && type <= 10) {
				counters[0]++;
			}

			if (type == 11) {
				counters[4]++;
			}

			if (type >= 13 && type <= 18) {
				counters[1]++;
			}
		}

		animFramesLeft = 203;
		// Rank text ids by score: under 50 -> 207, 150 -> 206, 500 -> 205, 1000 -> 204, else 203.
		if (pendingScore < 50) {
			animFramesLeft = 207;
		} else if (pendingScore < 150) {
			animFramesLeft = 206;
		} else if (pendingScore < 500) {
			animFramesLeft = 205;
		} else if (pendingScore < 1000) {
			animFramesLeft = 204;
		}

		coins += pendingScore;
		// Coins are capped at 65535.
		if (coins > 65535) {
			coins = 65535;
		}

		messageTimer = -1;
		if (pendingScore > 0) {
			playSound(3);
			messageTimer = 13;
		}

		clearBuffer();
		pendingScore = 0;

		for (int i = 0; i < activeCount; i++) {
			// Counts active entities that have neither bit 0 nor bit 3 set (mask 9).
			if ((entityFlags[activeList[i]] & 9) == 0) {
				counters[5]++;
			}
		}

		activeCount = 0;
		commandType = 0;
		pendingLines = 0;
		lastLines = 0;
	}

	static final void scoreCombos() {
		int count = 0;
		for (int i = 0; i < 32; i++) {
			if (availableTypes[i] != -1) {
				count++;
			}
		}

		if (count > 0) {
			byte last;
			if ((last = availableTypes[count - 1]) <= 12) {
				if (lockFlag != count) {
					lastTileValue = costTable[last];
					// A tile is scored only while lockFlag differs from the queue count; drawQueue
					// then stores the count in lockFlag. Tiles other than 11 score x10 while
					// paused between x 64000 and 264448 (pixels 250 to 1033), otherwise x
					// grounded.
					pendingScore += lastTileValue * (last != 11 && paused && targetX > 64000 && targetX < 264448 ? (byte) 10 : grounded);
				}
			} else if (last < 19) {
				if (currentAction == 128) {
					byte previous;
					if (combo == 1 && count >= 2 && (previous = availableTypes[count - 2]) >= 1 && previous < 11) {
						if (flags[25]) {
							pendingScore += costTable[previous] * (grounded - 1);
						} else {
							pendingScore += costTable[previous] * 9;
						}
					}

					if (combo > 1) {
						byte value = costTable[last];
						int gain;
						if (flags[25]) {
							gain = value * grounded;
						} else {
							gain = value * 10;
						}

						pendingScore += gain;
					}
				}
			} else if (currentAction == 1024 || currentAction == 2048) {
				pendingScore += costTable[last];
			}

			if (last == 12 && frameIndex > 2) {
				pendingScore += 1 * grounded;
			}
		}

		int gained;
		if (lastLines != pendingLines && (gained = pendingLines - lastLines) > 0) {
			pendingScore += gained;
			lastLines = pendingLines;
		}
	}

	static final void drawNumber(int x, int y, int value, boolean highlight) {
		resetClip();
		// Yellow when highlighted, else white; the number is right-aligned at x.
		graphics.setColor(highlight ? 16776960 : 16777215);
		graphics.drawString(Integer.toString(value), x, y, 24);
	}

	static final void drawCentered(int y, int textId, int color) {
		// Anchor 17 is HCENTER|TOP on the 128-pixel-wide screen.
		drawString(64, y, getText(textId), color, 17);
	}

	static final void drawText(int x, int y, int textId, int color, int anchor) {
		if (color != -1) {
			graphics.setColor(color);
		}

		graphics.drawString(getText(textId), x, y, anchor);
	}

	static final void drawCenteredText(int y, String text, int color) {
		drawString(64, y, text, color, 17);
	}

	static final void drawString(int x, int y, String text, int color, int anchor) {
		if (color != -1) {
			graphics.setColor(color);
		}

		graphics.drawString(text, x, y, anchor);
	}

	static final void clearBuffer() {
		for (int i = 0; i < 32; i++) {
			availableTypes[i] = -1;
		}

		// 127 is larger than any queue count (at most 32), so the next drawQueue always redraws.
		lockFlag = 127;
		flags[30] = false;
		// -1 so the next history[++historyCount] writes index 0.
		historyCount = -1;
	}

	static final void pushTile(int tile) {
		int chained = 0;
		int slot;
		for (slot = 0; slot < 32 && availableTypes[slot] != -1; slot++) {
			if (availableTypes[slot] != 11 && availableTypes[slot] != 0) {
				chained++;
			}
		}

		// A full 32-slot queue drops the tile.
		if (slot == 32) {
			return;
		}

		// The first tile of a chain clears the queue and score but keeps pendingLines.
		if (!flags[30]) {
			animFramesLeft = -1;
			int carried = 0;
			if (pendingLines > 0) {
				carried = pendingLines;
			}

			pendingScore = 0;
			clearBuffer();
			if (carried != 0) {
				pendingLines = carried;
				lastLines = 0;
			}

			messageTimer = -1;
			flags[30] = true;
		}

		availableTypes[slot] = (byte) tile;
		if (chained != 0 && tile != 11 && tile != 9 && tile != 10) {
			comboState[0] = frame;
			// With two earlier chained tiles this shows COMBO X 3; the bonus index is capped at 3,
			// so comboBonus needs at least four entries.
			comboState[1] = 2 + chained - 1;
			if (chained > 3) {
				chained = 3;
			}

			pendingScore += comboBonus[chained];
			if (chained == 1) {
				counters[3]++;
			}
		}
	}

	static final void drawQueue() {
		if (!flags[30] && lockFlag > 0 && messageTimer <= 0) {
			drawPanel(4, 14, 80, 16);
			lockFlag = 0;
			return;
		}

		int count = 0;
		for (int i = 0; i < 32; i++) {
			if (availableTypes[i] != -1) {
				count++;
			}
		}

		if (count > 0 && lockFlag != count) {
			drawPanel(4, 14, 80, 16);
			// Text ids for queue entries start at 245 plus the tile type.
			drawText(4, 14, 245 + availableTypes[count - 1], 16777215, 20);
		}

		lockFlag = (byte) count;
	}

	static final void stepFall() {
		if (attackType == 0) {
			if (actionKind == 0) {
				actionKind = 0;
				for (int row = 5; row > 0; row--) {
					int column = findColumn(row);
					int distance = lookAhead - row;
					// Only rows directly above or below lookAhead are candidates.
					if (column != -1 && (distance == 1 || distance == -1)) {
						int step;
						// Probes three points 3072 apart (12 pixels). The row is taken only when
						// step reaches 3, meaning none of the probes hit.
						for (step = 0; step < 3 && !checkHitSprites(targetX + step * 3072, column, dirOffsets[row], false); step++) {
						}

						if (step == 3) {
							actionKind = (byte) row;
							break;
						}
					}
				}

				if (actionKind == 0 && flags[19]) {
					setState(1);
					return;
				}

				int direction = -1;
				// Moves toward the chosen row: 1 when it lies above lookAhead, else -1.
				if (actionKind > lookAhead) {
					direction = 1;
				}

				actionKind = 0;
				if (!flags[31]) {
					startAction(direction, true);
				}
			} else {
				int distance;
				if ((distance = findColumn(actionTile) - lastEncoded) < 0) {
					distance = -distance;
				}

				int kind = actionKind;
				setActionState(levelHeight);
				setMode(kind);
				if (0 < bias) {
					bias = distance - bias;
				} else if (bias < 0) {
					bias += distance;
				}

				setTarget(targetY, targetY);
			}

			startTransition(15);
			attackType++;
		} else if (flags[21] && actionKind == 0) {
			setState(32);
		}

		updatePose(false, true, false);
	}

	static final int chooseColumn() {
		boolean airborne = (currentAction & 192) != 0;
		if (airborne && flags[25]) {
			findLandingPlatform(targetX, targetY);
			int column;
			if ((column = chosenColumn) != -1) {
				// chosenColumn is in whole units and is shifted into the same fixed point that
				// findColumn returns.
				return column << 8;
			}
			return -1;
		}
		lastEncoded = findColumn(lookAhead);
		return lastEncoded;
	}

	static final int findColumn(int row) {
		int cached;
		// -1 in bestCosts means "not cached" and forces a fresh search; the result is not stored
		// back.
		if ((cached = bestCosts[row]) == -1) {
			return searchSlot(targetX, dirOffsets[row]);
		}
		return cached;
	}

	// Scans the cell's tile bits in blocks of four, then single steps, for the wanted tile value.
	static final int searchSlot(int x, int wanted) {
		int cell;
		selectCell(cell = x >> 8);
		int pos;
		int end = (pos = weightTable[anchorY]) + gridCells[anchorX] * 8;

		// The outer pass reads two-wide blocks and only then narrows to single steps, so a match
		// in a block always ends the search, found or not.
		for (; pos <= end; pos += 4 - pos % 4) {
			decodeTileBits(cell, pos, 2);
			if (extractBits(1) == wanted) {
				for (; pos != end; pos++) {
					decodeTileBits(cell, pos, 1);
					if (extractBits(1) == wanted) {
						return pos << 8;
					}
				}

				return -1;
			}
		}

		return -1;
	}

	static final void triggerBonus(int state) {
		flags[27] = false;
		if (state == -1) {
			if (actionKind != 0) {
				return;
			}

			// A drop of 5 pixels or more (10 while paused), or action 2, becomes state 8.
			if (fallbackY - targetY >> 8 >= 5 * (paused ? 2 : 1) || currentAction == 2) {
				triggerBonus(8);
				return;
			}
		} else {
			// States 8, 16 and 4 are never overridden here.
			if (currentAction == 8 || currentAction == 16 || currentAction == 4) {
				return;
			}

			setState(state);
			if (state != 4) {
				flags[27] = true;
			}
		}
	}

	static final void updateDropMode() {
		if (costLeft == 0 && dropMode == 0) {
			dropMode = 1;
			return;
		}

		int offset;
		if (bias > 0) {
			offset = bias;
		} else {
			offset = -bias;
		}

		// 2048 is 8 pixels of horizontal offset.
		if (actionKind > 0 && offset > 2048) {
			dropMode = dirY;
		} else {
			dropMode = costLeft;
		}

		if (hitDelay >= 0) {
			dropMode = 2;
		} else if ((allowAll || flags[25]) && dropMode == 4) {
			dropMode = 1;
		}

		flags[26] = dropMode != 1 && dropMode != 4;
	}

	static final void resetPosition(boolean useAction, boolean retarget) {
		bias = 0;
		if (useAction) {
			setMode(actionKind);
		} else {
			setMode(levelHeight);
		}

		setActionState(0);
		resetMotion();
		if (retarget) {
			targetY = chooseColumn();
			setTarget(targetY, targetY);
		}
	}

	static final void refreshGrounded() {
		allowAll = (currentAction & 94) != 0;
	}

	static final void stepMovement() {
		if (actionKind == 0) {
			return;
		}

		refreshGrounded();
		if (!allowAll && hitDelay == -1) {
			if (keyStates[10] <= 3 && keyStates[16] <= 3 && keyStates[0] <= 3 && keyStates[1] <= 3 && !slowed) {
				int shift;
				if ((shift = bias >> 8) < 0) {
					shift = -shift;
				}

				// A remaining offset of at most 8 pixels is folded into fallbackY. Under 2 pixels,
				// the move ends and the position is re-anchored.
				if (shift <= 8) {
					fallbackY -= bias;
					if (shift < 2) {
						resetPosition(false, true);
						return;
					}
				}
			}

			drawOverlay();
			if ((currentAction & 7168) == 0) {
				if (actionTile > lookAhead) {
					startTransition(4);
				} else {
					startTransition(3);
				}

				if (!paused && curSpeed1 != 13056) {
					setCameraTarget(targetX, 13056, accel1, false, true);
				}
			}

			int delta = findColumn(actionTile) - lastEncoded;
			boolean arrived;
			if (delta > 0) {
				int limit = getStepDelay(dropMode, dirY);
				if (paused) {
					limit *= 2;
				}

				// Compares whole pixels with the step limit, which doubles while paused; a longer
				// jump ends the move as state 8.
				if (delta >> 8 > limit && currentAction != 4096) {
					triggerBonus(8);
					resetPosition(true, false);
					return;
				}

				// Bias moves 768 (3 pixels) per step toward delta. Once it reaches or passes
				// delta, the overshoot carries into the next action so the extra distance is not
				// lost.
				bias += 768;
				arrived = bias >= delta;
			} else {
				bias -= 768;
				arrived = bias <= delta;
			}

			if (arrived) {
				int overshoot = bias - delta;
				resetPosition(true, true);
				startAction(nextDirection(), false);
				if (actionKind != 0) {
					bias = overshoot;
					return;
				}

				int home;
				setTarget(home = findColumn(lookAhead), home);
				setCameraTarget(targetY, 0, 0, true, false);
			}
			return;
		}

		resetPosition(true, false);
	}

	static final void updateCooldown(int mode) {
		if (mode == 1) {
			if (idleTicks == -1) {
				return;
			}

			// The cooldown stays active for 256 frames after mode 2 sets it.
			flags[28] = frame - idleTicks < 256;
		}

		if (mode == 2 && !allowAll) {
			idleTicks = frame;
			history[++historyCount] = 9;
			flags[28] = true;
		}

		if (mode == 3 && (currentAction & 546) == 0) {
			flags[28] = false;
		}

		if (!flags[28]) {
			idleTicks = -1;
		}
	}

	static final void flashEffect() {
		if (flashCounter == 0) {
			resetClip();
			graphics.setColor(0);
			graphics.fillRect(0, 28, 128, 16);
			graphics.fillRect(0, 112, 128, 16);
		}

		// The counter runs from 0 to 6 and then idles at -1; the black bars are drawn only on step
		// 0.
		if (flashCounter > 5) {
			flashCounter = -1;
		}

		if (flashCounter != -1) {
			flashCounter++;
		}
	}

	static final void drawSpeedBar() {
		if (currentAction != 64 && currentAction != 2) {
			if (currentAction == 128 && combo <= 3) {
				return;
			}

			refreshGrounded();
			if (currentAction == 256) {
				if (frameIndex >= cursorSprite.getFrameCount() - 2 && flashTimer == 0) {
					flashTimer = 13;
					flashValue = 32;
				}
				return;
			}

			if (allowAll && !flags[27]) {
				return;
			}

			if (active == 0) {
				return;
			}

			// Shake is held at -8575 or lower before any lift is added.
			if (shake >= -8575) {
				shake = -8575;
			}

			if (hitDelay <= 0 && !gameOver && dropMode != 2) {
				if ((currentAction & 144) != 0 || flags[27]) {
					shake = -8575;
				}
			} else {
				int ratio;
				if ((ratio = (curSpeed1 << 8) / 13056) > 255) {
					ratio = 255;
				}

				int lift = -4287;
				if (paused || hitDelay <= 0 && !gameOver) {
					lift = -7502;
				}

				// With ratio = curSpeed1 * 256 / 13056, capped at 255, and curSpeed1 6528: ratio
				// 128, 128 * 128 >> 8 = 64, and -7502 * 64 >> 8 = -1876 (the shift rounds toward
				// negative infinity).
				shake += lift * (ratio * ratio >> 8) >> 8;
			}

			if (flags[28]) {
				pushTile(0);
			}

			setState(2);
			if (curSpeed1 < 13056) {
				setCameraTarget(targetX, 13056, accel1, false, true);
			}

			setCameraTarget(targetY, shake, 26112, true, false);
			chargeTimer -= 0;
			fallCounter = 0;
		}
	}

	static final void updateSpriteFrame() {
		if (combo == 0) {
			playSound(0);
		}

		int limit = 2;
		if (flags[28]) {
			jumpVelocity = 0;
		} else {
			jumpVelocity = -8;
		}

		// A non-negative curSpeed2 ends the jump as state 4.
		if (curSpeed2 >= 0) {
			triggerBonus(4);
			jumpVelocity = -8;
			return;
		}

		int animation = 8;
		if (flags[28]) {
			animation = 11;
		}

		if (commandType == 0) {
			int pose;
			if (canUseSkill(1)) {
				jumpVelocity = -8;
				pose = 5;
			} else {
				if (ability == -8575) {
					limit = 0;
				}

				if (combo <= limit) {
					pose = 3;
				} else {
					pose = 4;
				}
			}

			setPhase(animation, false, false, true, pose);
		}
	}

	static final void boostSpeed() {
		if (active == 0) {
			return;
		}

		updateCooldown(1);
		setState(512);
	}

	static final void drawOverlay() {
		int offset;
		// The bounds check keeps hitLayer inside frameOffsetY.
		if (flags[25] && (currentAction & 128) != 0 && hitLayer > 0 && hitLayer < frameOffsetY.length) {
			offset = frameOffsetY[hitLayer];
		} else if (dropMode == 5) {
			offset = 1734;
		} else if (dropMode == 4) {
			offset = -2176;
		} else if (dropMode == 6) {
			offset = -204;
		} else if (paused && dropMode == 3) {
			offset = 6936;
			if (currentAction == 8192) {
				setState(32);
			}
		} else {
			offset = 0;
		}

		setCameraTarget(targetX, curSpeed1, offset, false, true);
	}
}
