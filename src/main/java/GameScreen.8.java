import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

final class GameScreen extends FullCanvas implements Runnable {

	private static final int L_FLAGS_EXIT_ZONE = 10;

	private static final int L_FLAGS_ITEM_HOLDING = 16;

	private static final int L_FLAGS_ACTIVATED = 19;

	private static final int L_FLAGS_WARPING = 21;

	private static final int L_FLAGS_TILT_ROTATE = 23;

	private static final int L_FLAGS_LOCK_INPUT = 26;

	private static final int L_FLAGS_NO_CAMERA = 27;

	private static final int L_FLAGS_FAST_DESCENT = 33;

	private static final int L_FLAGS_HIT_ENEMY = 34;

	private static final int L_FLAGS_ON_SURFACE = 35;

	private static final int L_FLAGS_SLOW_TRANSITION = 36;

	static final int UNFIXED = -1;

	static final int VIEW_W = 128;

	static final int VIEW_H = 128;

	static boolean[] flags = new boolean[56];

	public String message = "";

	static Graphics graphics;

	static int counter = 0;

	static int frame;

	static long animTick;

	static int lastKey = -1;

	static int score;

	static int cameraX;

	static int cameraY;

	static boolean fastMode;

	static long startTime;

	static long elapsedMillis = 0L;

	static int lastSelection;

	static int cursor = -1;

	static byte[][] levelData;

	static byte[] cellGrid;

	static byte difficulty = -1;

	static int currentLevel = -1;

	static byte phase = 0;

	static byte[] buffer = new byte[28];

	static int bonus;

	static int lastTileX;

	static int highlightColor;

	static byte[][] tableRows;

	static short sectionCount;

	static short[] sectionStarts;

	static short[] sectionEnds;

	static int levelWidth;

	static int[] laneFloors;

	static int forcedFloor = -1;

	static int spawnFloor;

	static Sprite mainSprite;

	static byte[] tileFlags;

	static byte[][] frameData;

	static byte[][] frameMasks;

	static int lastEntry = 0;

	static short[] entryY;

	static byte moveCount = 0;

	static short[] moveQueue;

	static byte direction;

	static int columnCount;

	static byte entryFlags;

	static byte entryKind;

	static int entryWidth;

	static int entryHeight;

	static short[] goals = new short[3];

	static short[] resultCursors;

	static byte menuMode;

	static int pendingAnim = -1;

	static byte previewSteps;

	static Sprite playerSprite;

	static byte currentAnim;

	static int animFrame;

	static int animTimer;

	static int targetX;

	static int targetY;

	static int previousX = -1;

	static int defaultFloor;

	static int launchSpeed = 0;

	static short hitSprite;

	static int levelHeight;

	static int lookAhead;

	static int targetLane;

	static int actionKind = 0;

	static byte actionTile;

	static int groundOffset = 0;

	static final byte[] dirOffsets = {5, 8, 4, 6, 10, 14};

	static int currentAction;

	static byte[] playerMask;

	static byte jumpVelocity;

	static int isGrounded;

	static int trickId;

	static int stateTicks;

	static int entrySpeed;

	static byte hitLayer;

	static int cooldown;

	static int chosenColumn;

	static int tiltTimer;

	static byte landingAnim;

	static long lastTickTime;

	static byte[] inv;

	static int coins;

	static int pendingScore;

	static byte grounded;

	static byte warpCounter;

	static int[] stats;

	static int statFlash;

	static boolean eventPending;

	static byte[][] flags2;

	static byte[] resources;

	static int animFramesLeft;

	static int lastValue;

	static boolean hasFloor;

	static byte deathTimer;

	static byte actionFlag;

	static byte commandType;

	static byte[] itemIds;

	static byte[] itemFlags;

	static boolean allowAll;

	static int stepY;

	static int fromX1;

	static int approachX;

	static int active;

	static int ability;

	static int curSpeed1;

	static int curSpeed2;

	static int accel1;

	static int accel2;

	static int pos1;

	static int start1;

	static boolean clampFlag1;

	static int elapsed1;

	static int pos2;

	static int accumulator;

	static boolean clampFlag2;

	static int elapsed2;

	static final int findLandingPlatform(int pixelX, int tileY) {
		chosenColumn = UNFIXED;
		int columnStart = pixelX >> 8;
		int entryTileY = tileY >> 8;
		if (moveCount == 0) {
			return UNFIXED;
		}
		int spawnX = levelHeight;
		int spawnY = lookAhead;
		if (actionKind != 0) {
			spawnX = actionKind;
			spawnY = actionTile;
		}
		columnStart += 2;
		entryTileY -= 8;
		hitLayer = (byte) UNFIXED;
		for (int i = 0; i < moveCount; i++) {
			// Only the low 8 bits of the queue entry index entryY here. checkHitSprites passes the
			// whole short to decodeEntry.
			int entryPacked = moveQueue[i] & 255;
			decodeEntry(entryPacked);
			byte entryType = tileFlags[entryKind];
			if ((entryType & 4) != 0) {
				if (((spawnX == dirOffsets[direction]))
						|| (((entryType & 1) != 0) && ((spawnY - 1 <= direction)) && ((direction <= spawnY + 1)))) {
					int relativeX = columnStart - columnCount;
					byte[] columnRange = frameData[entryKind];
					int rangeSize = columnRange[2] - columnRange[0];
					if ((relativeX >= 0) && (relativeX < rangeSize)) {
						short topY = (short) frameMasks[entryKind][relativeX];
						if (topY != -1) {
							hitLayer = entryKind;
							chosenColumn = entryY[entryPacked] - topY;
						}
						// The first entry whose column range covers the x stops the search, even
						// when its mask has no surface there (-1).
						break;
					}
				}
			}
		}

		// Only a platform whose surface lies below the raised entry point counts as a landing.
		// chosenColumn stays set even when UNFIXED is returned.
		return (chosenColumn != -1) && (entryTileY < chosenColumn) ? spawnX : UNFIXED;
	}

	static final void updateCamera(boolean snapX, boolean snapY) {
		if (currentAction != 32768 && !flags[L_FLAGS_HIT_ENEMY]) {
			int floorY;
			if ((floorY = forcedFloor) == -1 && (floorY = floorAt(1)) == -1) {
				floorY = defaultFloor;
			}
			// In 8.8 fixed point, 4096 is 16 pixels and 23552 is 92 pixels. The view band below is
			// 100 pixels tall.
			int goalX = targetX - 4096;
			int goalY = floorY - 23552;
			playerSprite.updateBounds();
			int playerTop = (targetY >> 8) - 46;
			int playerBottom = (targetY >> 8) + playerSprite.height;
			int viewTop;
			int viewBottom = (viewTop = goalY >> 8) + 100;
			// keep the player inside the visible band
			if (playerTop < viewTop) {
				goalY = playerTop << 8;
			} else if (playerBottom > viewBottom) {
				goalY = (playerBottom - 100 + 4) << 8;
			}
			int dx = goalX - cameraX >> 8;
			int dy = goalY - cameraY >> 8;
			// Gaps wider than 128 pixels across or 100 pixels down are snapped instead of eased.
			if (Math.abs(dx) > 128) {
				snapX = true;
			}
			if (Math.abs(dy) > 100) {
				snapY = true;
			}
			if (snapX) {
				cameraX = goalX;
			} else {
				// Horizontal easing moves at most 4 pixels back and 4 forward, or 8 forward in
				// fast mode.
				int move = clamp(dx, -4, fastMode ? 8 : 4);
				cameraX += move << 8;
			}
			if (snapY) {
				cameraY = goalY;
			} else {
				int eased;
				int step;
				int move;
				// The easing weight is 146, or 438 in fast mode when the player is above the band.
				// Each call moves at most 8 pixels.
				if ((step = (eased = lerp(cameraY, goalY, 73 * (fastMode && playerTop < viewTop ? 6 : 2))) - cameraY >> 8) == 0) {
					move = clamp(step, -1, 1);
				} else {
					move = clamp(step, -8, 8);
				}
				cameraY += move << 8;
			}
			// 34816 is 136 pixels, so cameraX stays at least that far from levelWidth.
			if (cameraX > levelWidth - 34816) {
				cameraX = levelWidth - 34816;
			}
			return;
		}
	}

	static final void setState(int newState) {
		if (newState != currentAction) {
			// Leaving state 8192 below full horizontal speed restores 13056, except when going
			// into failure.
			if (currentAction == 8192 && newState != 1 && curSpeed1 < 13056) {
				setCameraTarget(targetX, 13056, accel1, false, true);
			}
			if (newState == 512) {
				launchSpeed = -8575;
			}
			if (currentAction == 4096) {
				warpCounter = 0;
				flags[31] = false;
				stats[6]--;
				statFlash = 20;
				refreshPose();
				animFramesLeft = randomBetween(208, 210);
			} else if (currentAction == 128) {
				endDrop();
			} else if ((currentAction & 0xc00) != 0) {
				lastTickTime = -1L;
			} else if (currentAction == 2) {
				if (newState != 4) {
					jumpVelocity = 0;
				}
			} else if (currentAction == 4) {
				jumpVelocity = 0;
			}
			if ((currentAction & 0xc00) != 0 && newState == 2 && inv[0] < 19) {
				refreshPose();
			}
			if (newState == 1) {
				onFail();
				stats[6]--;
				statFlash = 20;
				if (resources[2] == 2) {
					// The failure penalty depends on resources[2], and coins never go below 0.
					coins -= 500;
				} else if (resources[2] == 1) {
					coins -= 200;
				}
				if (coins < 0) {
					coins = 0;
				}
				animFramesLeft = randomBetween(208, 210);
			}
			// The exit handlers above read the old state, so currentAction is assigned only after
			// them. stateTicks resets only on a real change.
			currentAction = newState;
			stateTicks = 0;
		}
	}

	static final void updateGame() {
		// A tiltTimer of -1 keeps the tilt on without counting down.
		if (tiltTimer <= 0 && tiltTimer != -1) {
			flags[L_FLAGS_TILT_ROTATE] = false;
			flags[L_FLAGS_ACTIVATED] = true;
		} else {
			flags[L_FLAGS_TILT_ROTATE] = true;
			flags[L_FLAGS_ACTIVATED] = false;
			if (tiltTimer != -1) {
				tiltTimer--;
			}
		}
		if (currentAction == 1) {
			updateFail();
			return;
		}
		syncPosition();
		previousX = targetX;
		// The horizontal step is clamped to at least 0, so targetX never moves backward. It moves
		// at most 4 pixels per update, or 8 in fast mode. The extra 1 is removed by the mask that
		// follows.
		targetX += clamp(easeTarget(true) - targetX, 0, 1024 * (fastMode ? 2 : 1) + 1);
		targetX &= ~0xff;
		// The vertical step is limited to 8 pixels either way. After the shift, stepY holds whole
		// pixels and is compared with the floor gap below.
		stepY = clamp(easeTarget(false) - targetY, -2048, 2048);
		targetY += stepY;
		stepY >>= 8;
		targetY &= ~0xff;
		if (actionKind != 0) {
			updateHitState(true);
		} else {
			updateHitState(false);
		}
		// updateHitState may have switched to the failure state, so this is checked again before
		// any motion runs.
		if (currentAction == 1) {
			updateFail();
			stateTicks++;
			return;
		}
		updateMotion();
		syncPosition();
		updatePhysics();
		int ground;
		if ((ground = findGround()) != -1) {
			ground += groundOffset;
			if (isGrounded != -1) {
				ground -= isGrounded;
			}
		}
		applyGround(ground, targetY);
		updateHitbox();
		if (!allowAll && (currentAction & 0x1c0) == 0) {
			updateLean(-1);
		}
		syncPosition();
		updateCollisions();
		if ((currentAction & 0x1c) != 0) {
			flags[L_FLAGS_NO_CAMERA] = false;
			flags[L_FLAGS_ACTIVATED] = true;
			if (currentAction != 4 && stateTicks < 4) {
				flags[L_FLAGS_NO_CAMERA] = true;
				flags[L_FLAGS_ACTIVATED] = false;
			}
			if (accel2 != 26112) {
				setCameraTarget(targetY, 0, 26112, true, false);
			}
			int floorY = defaultFloor;
			if (actionKind != 0 && actionTile >= 0 && actionTile < laneFloors.length) {
				floorY = floorAt(actionTile);
			}
			int fallSpeed = curSpeed2 >> 8;
			flags[L_FLAGS_FAST_DESCENT] = false;
			if (fallSpeed >= 60) {
				flags[L_FLAGS_FAST_DESCENT] = true;
			}
			if (!flags[L_FLAGS_NO_CAMERA] && cooldown <= -1 && commandType == 0 && currentAnim != 12 && floorY != -1) {
				int minSpeed = 30;
				if (ability == -10660) {
					minSpeed = 25;
				}
				int heightAbove = targetY - groundLevel() >> 8;
				int floorAbove;
				if ((floorAbove = floorY - groundLevel() >> 8) > 0 && floorAbove >= heightAbove && fallSpeed >= minSpeed) {
					jumpVelocity = 0;
					playAnimation(12);
				} else if (commandType == 0) {
					setPhase(8, false, false, true, 5);
					jumpVelocity = -8;
				}
			}
			advanceFrame(false, false, false);
			if (floorY != -1) {
				int base;
				if ((base = groundLevel()) > targetY) {
					base = targetY;
				}
				int gap;
				// The floor counts as reached when it is no further below than this frame's
				// vertical step in pixels.
				if ((gap = (floorY >> 8) - (base >> 8)) <= stepY) {
					advanceFrame(false, true, false);
					if (currentAction == 1) {
						return;
					}
					if (landingAnim != 15) {
						landingAnim = 14;
						if (fallSpeed < 100) {
							landingAnim = 13;
						}
						if (commandType != 0) {
							if ((itemFlags[commandType] & 8) != 0) {
								if (currentAnim == itemIds[commandType] && flags[L_FLAGS_ACTIVATED]) {
									setState(1);
									return;
								}
							} else if (animFrame < playerSprite.getFrameCount() - 1) {
								// Landing during the last four frames of an item animation, but
								// not the final one, costs half of lastValue and plays animation
								// 15. Landing earlier fails only while L_FLAGS_ACTIVATED is set.
								if (animFrame >= playerSprite.getFrameCount() - 4) {
									pendingScore -= lastValue / 2;
									landingAnim = 15;
								} else if (flags[L_FLAGS_ACTIVATED]) {
									setState(1);
									return;
								}
							}
						}
					}
					if (trickId == 11) {
						landingAnim = 30;
					} else if (trickId == 12) {
						landingAnim = 29;
					}
					if (landingAnim == 15) {
						stats[6]--;
						statFlash = 20;
					}
					playAnimation(landingAnim);
					landingAnim = -1;
					flags[L_FLAGS_ACTIVATED] = true;
					setState(256);
					playSound(1);
				}
			}
		} else if (currentAction == 256) {
			updateLanding();
		} else if (currentAction == 512) {
			advanceFrame(true, true, true);
			launchSpeed = -10660;
			// The launch speed steps up: -8575 through tick 3, -10660 at tick 4, -12666 from tick
			// 5.
			if (stateTicks <= 3) {
				launchSpeed = -8575;
			} else if (stateTicks >= 5) {
				launchSpeed = -12666;
			}
		} else if (currentAction == 2) {
			updateTakeoff();
		} else if (currentAction == 32) {
			advanceFrame(true, true, true);
		} else if (currentAction == 64) {
			updateTumble();
		} else if (currentAction == 128) {
			updateDrop();
		} else if ((currentAction & 0xc00) != 0) {
			advanceFrame(false, true, true);
			if (currentAction != 1) {
				// Leaves after more than 6 animation ticks since lastTickTime, or at once while
				// input is locked.
				if (animTick - lastTickTime > 6L || flags[L_FLAGS_LOCK_INPUT]) {
					refreshPose();
					setState(32);
					setPhase(0, true, false, false, 0);
				}
				stats[2] += 120;
			}
		} else if (currentAction == 8192) {
			advanceFrame(false, true, true);
			boolean unsupported = isGrounded == -1 && !flags[L_FLAGS_LOCK_INPUT];
			if (actionKind == 0 && unsupported) {
				setPhase(5, true, true, false, 0);
			}
			if (!unsupported) {
				advanceFrame(true, true, true);
			}
			if (currentAction != 1) {
				int accel;
				if ((accel = accel1) < 0) {
					accel = 0;
				}
				if (animFrame >= 4 && animFrame < 9) {
					// (animFrame - 4) << 8 divided by 4 gives weights 0, 64, 128, 192 and 256 for
					// frames 4 to 8. Over those frames the horizontal speed ramps from entrySpeed
					// to 13056.
					int progress = (animFrame - 4 << 8) / 4;
					if (entrySpeed >= 0 && entrySpeed < 13056) {
						int speed = lerp(entrySpeed, 13056, progress);
						setCameraTarget(targetX, speed, accel1, false, true);
					} else {
						setCameraTarget(targetX, 13056, accel, false, true);
					}
				}
				if (!unsupported && curSpeed1 < 13056) {
					setCameraTarget(targetX, 13056, accel1, false, true);
				}
				if (animFrame >= 13) {
					setState(32);
				}
			}
		} else if (currentAction == 16384) {
			int speed = 0;
			int currentSpeed;
			// Each update restarts the horizontal motion 7446 slower. Once less than that is left,
			// speed drops to 0 and the state becomes 32.
			if ((currentSpeed = curSpeed1) - 7446 >= 0) {
				speed = currentSpeed - 7446;
			} else {
				setState(32);
			}
			setCameraTarget(targetX, speed, 0, false, true);
			advanceFrame(false, true, false);
			refreshPose();
		} else if (currentAction == 32768) {
			if (stateTicks < 13) {
				if (currentAnim != 43) {
					playAnimation(43);
				}
				int walkX;
				// At 682 per tick, tick 12 gives 4096 + 8184 = 12280, just short of the 12288 the
				// next ticks pin.
				setCameraTarget(walkX = 4096 + stateTicks * 682, 0, 0, false, true);
				targetX = walkX;
			} else if (stateTicks < 18) {
				targetX = 12288;
			} else {
				targetX = 12288;
				setState(32);
			}
		} else if (currentAction == 4096) {
			updateWarp();
		} else if (currentAction == 65536) {
			playAnimation(44);
			if (curSpeed1 > 0) {
				setCameraTarget(targetX, curSpeed1 / (fastMode ? 8 : 2), 0, false, true);
			} else if (flags[L_FLAGS_WARPING] && deathTimer == 0) {
				eventPending = true;
				deathTimer = 4;
				animTick = 0L;
			}
		}
		syncPosition();
		if (allowAll) {
			// count the frames until the predicted path reaches the ground
			previewSteps = 1;
			int x = targetX;
			int y = targetY;
			int step;
			for (step = 1; step <= 3; step++) {
				// The shared frame counter is pushed 73, 146 and 219 ticks ahead so easeTarget
				// samples future positions, then put back at once. Each step is measured from the
				// real frame, not from the previous step, and frame must be restored before
				// anything else reads it.
				frame += 73 * step;
				x += clamp(easeTarget(true) - x, 0, 1024);
				y += clamp(easeTarget(false) - y, -2048, 2048);
				frame -= 73 * step;
				if (y >= groundHeight(x, levelHeight)) {
					step = -1;
					break;
				}
				previewSteps++;
			}
			// previewSteps stays set only if the path met the ground within 3 samples while in
			// state 4 or 8.
			if (step != -1 || currentAction != 4 && currentAction != 8) {
				previewSteps = -1;
			}
		} else {
			previewSteps = -1;
		}
		finishFrame();
		stateTicks++;
	}

	static final boolean checkHitSprites(int ox, int oy, int targetSpawnX,
			boolean useChosenColumn) {
		int collisionColumn = 8;
		if (useChosenColumn) {
			grounded = 1;
		}
		hitSprite = (short) UNFIXED;
		for (short i = 0; i < moveCount; i++) {
			short entryPacked = moveQueue[i];
			decodeEntry(entryPacked);
			boolean anchorHit = targetSpawnX == dirOffsets[direction];
			if ((entryFlags & 1) != 0) {
				for (int j = 1; j <= 2; j++) {
					int newDirection = direction - j;
					if (newDirection > 0) {
						if (j == 2) {
							collisionColumn = 4;
						}
						byte[] up = mainSprite.getFrameMask(entryKind, 0, 16, 0);
						boolean hit = (up != null) && targetSpawnX == dirOffsets[newDirection];
						if (hit) {
							collisionColumn = 16;
							anchorHit = true;
							break;
						}
					}
				}
			}
			if (anchorHit) {
				int spriteX = columnCount;
				byte tileKind = entryKind;
				if (entryFlags == 2) {
					int anchorX = (targetX >> 8) + 13;
					int spanWidth = frameMasks[tileKind].length + 13 + 4;
					if ((anchorX >= spriteX) && (anchorX < spriteX + spanWidth)) {
						hitSprite = i;
					}
				}
				else if ((entryFlags & 0x10) != 0 && ((!flags[L_FLAGS_SLOW_TRANSITION]) || ((entryFlags & 0x40) == 0))) {
					int frameIndex = spriteX;
					short frameFlags = entryY[entryPacked];
					if (useChosenColumn && (grounded == 1)) {
						int playerX = targetX >> 8;
						mainSprite.setFrame(entryKind, 0);
						mainSprite.updateBounds();
						int width = mainSprite.width;
						int left = spriteX - 20;
						int right = spriteX + width;
						right += 20;
						if ((playerX >= left) && (playerX < right)) {
							if (!allowAll && currentAction != 128) {
								grounded = 1;
							} else {
								grounded = flags2[2][entryKind];
							}
						}
					}
					// This loop variable hides the static frame counter inside the loop.
					for (int frame = 0; frame < 8; frame++) {
						byte[] spritePixels;
						if ((spritePixels = mainSprite.getFrameMask(tileKind, 0, collisionColumn, frame)) == null) {
							break;
						}
						boolean playerHit = masksOverlap(playerMask, ox >> 8, (oy >> 8) + jumpVelocity, spritePixels, frameIndex, frameFlags);
						if (playerHit) {
							hitSprite = i;
							// A pixel overlap returns at once. Otherwise the result is true only
							// if a type-2 span matched earlier.
							return true;
						}
					}
				}
			}
		}
		return hitSprite != UNFIXED;
	}

	static final void updateHitState(boolean skipCollisionPass) {
		flags[L_FLAGS_ON_SURFACE] = false;
		if (currentAction == 4096) {
			return;
		}
		isGrounded = UNFIXED;
		hasFloor = false;
		int skipSpawnX = levelHeight;
		if (skipCollisionPass) {
			skipSpawnX = actionKind;
		}
		if (checkHitSprites(targetX, targetY, skipSpawnX, true)) {
			decodeEntry(moveQueue[hitSprite]);
			if (entryFlags == 2) {
				if (skipCollisionPass) {
					return;
				}
				// The mask span has a 13-pixel lead-in, then 4 unsupported pixels, then one height
				// per pixel. Positive heights become isGrounded in 8.8 fixed point, and 0 means no
				// lift.
				int maskRow = (targetX >> 8) + 13 - columnCount;
				int maskHeight;
				int rangeEnd = (maskHeight = frameMasks[entryKind].length) + 13 + 4;
				byte[] collisionMask = frameMasks[entryKind];
				if (!(0 <= maskRow && maskRow < rangeEnd)) {
					return;
				}
				isGrounded = -1;
				if (maskRow < 13) {
					isGrounded = -1;
					return;
				}
				maskRow -= 13;
				if (maskRow < 4) {
					isGrounded = -1;
					return;
				}
				if (maskRow < maskHeight) {
					byte height;
					if ((height = collisionMask[maskRow]) > 0) {
						isGrounded = height << 8;
						hasFloor = true;
						return;
					}
					isGrounded = 0;
					return;
				}
				isGrounded = -1;
				return;
			}
			boolean tumbling = (currentAction & 0xc0) != 0;
			if (tumbling) {
				return;
			}
			boolean shouldInteract = true;
			if ((entryFlags & 0x40) != 0) {
				flags[L_FLAGS_ON_SURFACE] = true;
				if (actionKind == 0) {
					return;
				}
				shouldInteract = false;
			} else if ((entryFlags & 4) != 0 && dirOffsets[direction] == skipSpawnX) {
				shouldInteract = !allowAll && !tumbling;
			}
			if (shouldInteract && flags[L_FLAGS_ACTIVATED]
					&& (skipCollisionPass || actionKind == 0 || allowAll)) {
				if (allowAll || currentAction == 256) {
					setState(1);
					return;
				}
				setState(4096);
			}
		}
	}

	static final void clearWithColor(int color) {
		graphics.setColor(color);
		// The clip is reset first so the fill covers the whole 128x128 view whatever clip was
		// left.
		resetClip();
		graphics.fillRect(0, 0, VIEW_W, VIEW_H);
	}

	static final void resetClip() {
		graphics.setClip(0, 0, VIEW_W, VIEW_H);
	}

	static final void refreshSprite(boolean from2) {
		int deliverX = 3;
		int deliverY = levelSlot(currentLevel);
		byte level = resources[2];
		int best = levelBest(currentLevel);
		if ((from2) && (coins > best)) {
			if (coins < 0) {
				coins = 0;
			}
			if (coins > 65535) {
				coins = 65535;
			}
			// The best score is stored big-endian in two bytes per level slot, hence the clamp to
			// 0..65535.
			buffer[deliverY * 2] = (byte) ((coins & 0xff00) >> 8);
			buffer[deliverY * 2 + 1] = (byte) (coins & 255);
		}
		if ((flags[L_FLAGS_EXIT_ZONE])) {
			if (from2) {
				cursor = -5;
			}
			actionFlag = 0;
			if (coins > best) {
				actionFlag = 1;
				if (from2) {
					cursor = -4;
				}
			}
			if (from2) {
				flags[L_FLAGS_ITEM_HOLDING] = false;
				saveRecords(true);
			}
			return;
		}
		if (!flags[L_FLAGS_ITEM_HOLDING]
				&& !meetsGoal(menuMode, goals[level])) {
			actionFlag = 0;
		} else {
			if (from2) {
				deliverX = 1;
				// cellGrid holds 14 slots per resources[2] value.
				cellGrid[deliverY + level * 14] |= 1;
			}
			actionFlag = 1;
		}
		if (from2) {
			flags[L_FLAGS_ITEM_HOLDING] = false;
			saveRecords(true);
			cursor = resultCursors[deliverX];
		}
	}

	static final void drawLabels(int l, int r) {
		graphics.setColor(0xFFFFFF);
		if (l != -1) {
			graphics.drawString(getText(l), 1, 118, 0);
		}
		if (r != -1) {
			// The right label is anchored at its right edge. For the left one, MIDP treats anchor
			// 0 as TOP|LEFT.
			graphics.drawString(getText(r), VIEW_W - 1, 118, Graphics.TOP | Graphics.RIGHT);
		}
	}

	// starts a motion on the horizontal (useOverlay1) or vertical axis
	static final void setCameraTarget(int newX, int newVel, int newAccel,
			boolean clampVel, boolean useOverlay1) {
		// Storing the current frame makes easeTarget measure elapsed time from now. The seeded
		// position is what a stopped motion returns.
		if (useOverlay1) {
			fromX1 = newX;
			active = newVel;
			accel1 = newAccel;
			start1 = frame;
			pos1 = newX;
			clampFlag1 = clampVel;
			return;
		}
		approachX = newX;
		ability = newVel;
		accel2 = newAccel;
		accumulator = frame;
		pos2 = newX;
		clampFlag2 = clampVel;
	}

	// position of the current motion at this frame, in 8.8 fixed point
	static final int easeTarget(boolean useOverlay1) {
		int p = 0;
		if (useOverlay1) {
			// A start later than the current frame counts as elapsed 0.
			elapsed1 = frame - start1;
			if (elapsed1 < 0) {
				elapsed1 = 0;
			}
			if (accel1 == 0) {
				p = fromX1 + ((active * elapsed1) >> 8);
				curSpeed1 = active;
			} else {
				// The acceleration term truncates twice. With accel1=256 and elapsed1=16, 16*16>>8
				// = 1 and 256*1>>8 = 1, halved to 0, so acceleration moves position only from
				// about 16 ticks in, though it changes speed at once.
				p = fromX1 + ((active * elapsed1) >> 8)
						+ ((accel1 * ((elapsed1 * elapsed1) >> 8)) >> 8) / 2;
				curSpeed1 = active + ((accel1 * elapsed1) >> 8);
			}
			// Without the clamp flag, a motion whose speed has gone negative stops: speed reads 0
			// and the position stays at the last stored one. At elapsed 0 the raw position is
			// still returned.
			if (!(clampFlag1) && curSpeed1 < 0 && elapsed1 != 0) {
				curSpeed1 = 0;
				return pos1;
			}
			pos1 = p;
			return pos1;
		} else {
			elapsed2 = frame - accumulator;
			if (elapsed2 < 0) {
				elapsed2 = 0;
			}
			if (accel2 == 0) {
				p = approachX + ((ability * elapsed2) >> 8);
				curSpeed2 = ability;
			} else {
				p = approachX + ((ability * elapsed2) >> 8)
						+ ((accel2 * ((elapsed2 * elapsed2) >> 8)) >> 8) / 2;
				curSpeed2 = ability + ((accel2 * elapsed2) >> 8);
			}
			if (!(clampFlag2) && curSpeed2 < 0 && elapsed2 != 0) {
				curSpeed2 = 0;
				return pos2;
			}
			pos2 = p;
			return pos2;
		}
	}
}
