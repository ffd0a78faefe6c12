import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends FullCanvas implements Runnable {

    static byte[] stepSequence;
    static boolean[] flags = new boolean[56];
    static int pageIndex = 0;
    static int stageIndex = 0;
    public String statusText = "";
    static Graphics graphics;
    static int subState = 0;
    static int frame;
    static long animCounter;
    static int nextScene = -1;
    static int currentMessageId;
    static int tempMessage;
    static int previousMenu;
    static int cameraX;
    static int cameraY;
    static boolean checkConnections;
    static Image splashImage;
    static int lastHit = -1;
    static long frameStart;
    static long elapsedTime = 0L;
    static long lastTick;
    /**
     * Per-key state for the same 23 key slots as keyStates; the code tests the values 1, 2 and 3.
     */
    static byte[] keyDownState = new byte[23];
    static boolean[] keyStates = new boolean[23];
    static String message2;
    static int textLine;
    static byte[] levelBytes;
    static int phase = -1;
    static byte[][] mapData;
    static byte[][] levelData;
    static byte[] tileLookup;
    static byte stageGroup = -1;
    static int levelId = -1;
    static byte writeLevelMode = 0;
    static int gameState = 0;
    static int mainMenuIndex = 0;
    static boolean nextMessage2;
    static String caption;
    static String nameText;
    /**
     * Intro scroll settings: [0] start X, [1] end X, [2] last camera Y or -1 for none yet, [3] 1
     * when the confirm keys may skip, [4] frames to wait before moving.
     */
    static int[] scrollParams = new int[5];
    static int timerValue;
    static byte[] resourceBytes;
    static Image bufferImage;
    static Graphics bufferGraphics;
    static int redrawFlags;
    static int lastCursorX = -1;
    static int lastCursorY = -1;
    static Layer[] layers;
    static int tilesetId;
    static int loadedTilesetId = -1;
    static short[] tileMap;
    static int levelBoundary;
    static Layer uiLayer;
    static int groundLevel;
    static int speedBarValue;
    static int anchorA;
    static int anchorB;
    static byte moveDelay;
    static Layer cursorSprite;
    static int scrollLimit;
    static int scoreTotal = 0;
    static int scoreShown = 0;
    static int actionTimer;
    static int autoDropTimer;
    static int autoDropDuration;
    static int[] counters;
    static boolean exitRequested;
    static final Font font;
    static final int halfWidth;
    static boolean needsRedraw;
    static boolean keepSelection;
    static byte[][] menuTable;
    static String[] optionLabels;
    static int optionCount;
    static int selectedOption;
    static int menuMode;
    static byte menuStyle;
    static int maxSelectable;
    static byte[] options;
    static byte[] optionRanges;
    static byte[] spawnRates;
    static byte difficulty;
    static byte pendingStage;
    static int curSpeed1;

    public final void run() {
        gameState = 2;
        nextScene = -1;
        frame = 0;
        do {
            if (gameState == 1)
                break;
            // While exitRequested is set, a pass does no update, repaint or key bookkeeping.
            if (exitRequested)
                continue;
            resetState();
            if (gameState == 3)
                frame += 18;
            updateKeyStates();
            // Game and menu logic run only while no scene change is pending (nextScene == -1).
            if (nextScene == -1) {
                if (gameState == 3) {
                    // At this action state all key states are cleared before input is read.
                    if (actionTimer == 32768)
                        resetKeyStates();

                    // a queued key is released once the action state it waits for is reached
                    if (autoDropTimer != 0 && (actionTimer == autoDropDuration || autoDropDuration == -1)) {
                        keyStates[autoDropTimer] = true;
                        keyDownState[autoDropTimer] = 1;
                        autoDropTimer = 0;
                        autoDropDuration = 0;
                        refreshGrounded();
                    }

                    handleInput();
                    // Input can set phase; the game then moves to scene 4 instead of updating this
                    // frame.
                    if (phase != -1) {
                        nextScene = 4;
                    } else {
                        updateGame();
                        updateCamera(false, false);
                        updateVisibleLists();
                    }
                } else {
                    switch (gameState) {
                        case 2:
                            loadTitle();
                            nextScene = 28;
                            break;
                        case 8:
                            byte nextAction = menuTable[0][mainMenuIndex];
                            if (keyDownState[13] == 3 || keyDownState[4] == 3 || keyDownState[21] == 3) {
                                // Entry 0 always starts the game, whatever menuTable holds for it,
                                // and leaves level-select mode.
                                if (mainMenuIndex == 0) {
                                    flags[10] = false;
                                    nextScene = 9;
                                    updateState();
                                } else if (nextAction == 1) {
                                    menuMode = 3;
                                    nextMessage2 = true;
                                    nextScene = 22;
                                } else if (nextAction == 3) {
                                    nextScene = 21;
                                    menuMode = 2;
                                    nextMessage2 = true;
                                } else if (nextAction == 19) {
                                    nextScene = 14;
                                    currentMessageId = 8;
                                } else if (nextAction == 4) {
                                    nextScene = 15;
                                    pageIndex = 0;
                                    currentMessageId = 8;
                                } else if (nextAction == 5) {
                                    tempMessage = menuMode;
                                    menuMode = 5;
                                    nextMessage2 = true;
                                    nextScene = 24;
                                    currentMessageId = 1;
                                }
                            } else if (keyDownState[2] == 3 || keyDownState[12] == 3) {
                                mainMenuIndex--;
                            } else if (keyDownState[3] == 3 || keyDownState[14] == 3)
                                mainMenuIndex++;
                            int sz = menuTable[0].length;
                            // Java's % keeps the sign, so a negative index is lifted first; with 5
                            // entries, -1 becomes 4 and 5 becomes 0.
                            if (mainMenuIndex < 0)
                                mainMenuIndex += sz;
                            mainMenuIndex %= sz;
                            break;
                        case 5:
                        case 12:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                            handleMenuInput();
                            break;
                        case 15:
                            if (keyDownState[2] == 3) {
                                if (pageIndex == 0)
                                    nextScene = 8;
                                else
                                    pageIndex--;
                            } else if (keyDownState[3] == 3) {
                                // Pages run from 0 to 3; stepping past either end returns to scene
                                // 8.
                                if (pageIndex == 3)
                                    nextScene = 8;
                                else
                                    pageIndex++;
                            } else if (keyDownState[13] == 3 || keyDownState[4] == 3 || keyDownState[21] == 3)
                                nextScene = 8;
                            break;
                        case 14:
                            if (keyDownState[22] == 3) {
                                nextScene = 5;
                            }
                            menuMode = 1;
                            nextMessage2 = true;
                            tempMessage = -1;
                            break;
                        case 26:
                            if (keyDownState[22] == 3) {
                                options[0] = 1;
                                nextScene = 8;
                            } else if (keyDownState[21] == 3) {
                                options[0] = 0;
                                nextScene = 8;
                                playSound(5);
                            }
                            break;
                        case 28:
                            // The splash stays up for more than 30 ticks of animCounter and is
                            // then dropped.
                            if (animCounter > 30L) {
                                nextScene = 26;
                                currentMessageId = -1;
                                splashImage = null;
                                resetKeyStates();
                            }
                            break;
                        case 16:
                            if (animCounter >= 10L)
                                nextScene = 9;
                            break;
                        case 9:
                            stageIndex = levelId;
                            // map level ids to their stage numbers
                            if (stageIndex == 10)
                                stageIndex = 7;
                            else if (stageIndex == 7)
                                stageIndex = 8;
                            else if (stageIndex == 100)
                                stageIndex = 9;
                            else if (stageIndex == 101)
                                stageIndex = 10;
                            else if (stageIndex == 103)
                                stageIndex = 11;
                            else if (stageIndex == 11)
                                stageIndex = 12;
                            else if (stageIndex == 102)
                                stageIndex = 13;
                            else if (stageIndex == 8)
                                stageIndex = 14;
                            // Loading is spread over several frames: writeLevelMode runs 0, 1, 2,
                            // then -1, then back to 0, and each break lets one repaint happen
                            // between steps.
                            if (writeLevelMode == 0) {
                                playSound(5);
                                caption = "";
                                loadLevel(levelId);
                                writeLevelMode = 1;
                                break;
                            }
                            if (writeLevelMode == 1) {
                                reset(false);
                                if (levelId == 1 && !flags[10])
                                    flags[18] = true;
                                else
                                    flags[15] = true;
                                // These references are dropped before System.gc so the buffer and
                                // splash can be collected before the tileset is loaded.
                                bufferGraphics = null;
                                bufferImage = null;
                                splashImage = null;
                                System.gc();
                                // The tileset is reloaded only when the level needs a different id
                                // than the one already held in layers[1].
                                if (loadedTilesetId != tilesetId) {
                                    loadedTilesetId = tilesetId;
                                    if (layers[1] != null) {
                                        layers[1].tiles = null;
                                        layers[1].palette = null;
                                        layers[1].buffer = null;
                                        layers[1] = null;
                                    }
                                    loadResource("/t", 14224);
                                    layers[1] = new Layer(tilesetId, true);
                                    // The raw resource is released once the layer has been built
                                    // from it.
                                    resourceBytes = null;
                                    System.gc();
                                }
                                // bufferImage was set to null above, so a new 136x112 buffer is
                                // made on every load.
                                if (bufferImage == null) {
                                    bufferImage = Image.createImage(136, 112);
                                    bufferGraphics = bufferImage.getGraphics();
                                }

                                writeLevelMode = 2;
                                break;
                            }
                            if (writeLevelMode == 2) {
                                // Without level-select mode, loadStageNames fills caption, and the
                                // stage then waits for a confirm key before going on.
                                if (caption.length() == 0 && animCounter > 8L) {
                                    Layer.drawBackdrop(bufferGraphics);
                                    drawSymbol(48, 193, 6);
                                    if (flags[10])
                                        writeLevelMode = -1;
                                    else
                                        loadStageNames();
                                }
                                if (caption.length() > 0 && animCounter > 8L && (keyDownState[13] == 3 || keyDownState[4] == 3))
                                    writeLevelMode = -1;
                                break;
                            }
                            if (writeLevelMode == -1) {
                                // The intro scroll is shown only for levels above 3 and outside
                                // level-select mode.
                                if (!flags[10] && levelId > 3) {
                                    nextScene = 10;
                                    scrollParams[0] = 12288;
                                    scrollParams[1] = levelBoundary - 51200;
                                    scrollParams[2] = -1;
                                    scrollParams[3] = 1;
                                    scrollParams[4] = 3;
                                } else {
                                    nextScene = 3;
                                    updateCamera(true, true);
                                }
                                // Only levels 10 to 12 turn on connection checks.
                                if (levelId >= 10 && levelId <= 12)
                                    checkConnections = true;
                                else
                                    checkConnections = false;
                                needsRedraw = true;
                                writeLevelMode = 0;
                                reset(false);
                                setCameraTarget(52224, 0, 0, false, false);
                                scrollLimit = 52224;
                                setTarget(52224, 52224);
                                setState(32768);
                            }
                            break;
                        case 10:
                            int startX = scrollParams[0];
                            int endX = scrollParams[1];
                            if (animCounter >= scrollParams[4]) {
                                // Shift binds looser than the multiply, so the step is (4 *
                                // frames) << 8; with scrollParams[0] = 12288, a delay of 3 and
                                // animCounter 13 this gives 12288 + 10240 - 4096 = 18432.
                                cameraX = startX + (4 * (int) (animCounter - scrollParams[4]) << 8) - 4096;
                                if (cameraX > levelBoundary - 34816)
                                    cameraX = levelBoundary - 34816;
                                int prevTarget = scrollParams[2];
                                int targetY = searchSlot(cameraX + 30720, 14) - 23040;
                                int oldY = cameraY;
                                if (prevTarget == -1)
                                    cameraY = targetY;
                                else
                                    cameraY = stepTowards(prevTarget, targetY, 146);
                                // A negative result from the slot search is rejected and the
                                // previous camera Y is kept.
                                if (cameraY < 0)
                                    cameraY = oldY;
                                scrollParams[2] = cameraY;
                            }
                            // endX - 4096 equals levelBoundary - 55296, below the levelBoundary -
                            // 34816 clamp above, so the clamp never stops the scroll from reaching
                            // its end.
                            if (cameraX >= endX - 4096 || scrollParams[3] == 1 && (keyDownState[13] == 3 || keyDownState[4] == 3)) {
                                nextScene = 3;
                                needsRedraw = true;
                                lastCursorY = -1;
                                lastCursorX = -1;
                                // A skippable scroll snaps the camera to a fixed start when it
                                // ends.
                                if (scrollParams[3] == 1) {
                                    cameraX = 8192;
                                    cameraY = 32768;
                                    updateCamera(true, true);
                                }
                                anchorA = -1;
                                anchorB = -1;
                            }
                            updateVisibleLists();
                            break;
                        case 17:
                            if (keyDownState[13] == 3 || keyDownState[4] == 3 || keyDownState[21] == 3) {
                                // options[2] is raised by one per visit and capped at 2.
                                if (options[2] < 2)
                                    options[2]++;
                                nextScene = 8;
                            }
                            break;
                        case 18:
                            if (keyDownState[13] == 3 || keyDownState[4] == 3 || keyDownState[21] == 3) {
                                nextScene = 9;
                            }
                            break;
                        default:
                            break;
                        case 4:
                            if (keyDownState[13] == 3 || keyDownState[4] == 3 || keyDownState[21] == 3) {
                                needsRedraw = true;
                                phase = -1;
                                message2 = null;
                                if (difficulty == 0) {
                                    nextScene = 3;
                                } else if (difficulty == 4) {
                                    if (flags[12] || flags[10])
                                        difficulty = 6;
                                    else {
                                        difficulty = 5;
                                        if (counters[6] < 0)
                                            counters[6] = 0;
                                        phase = -2;
                                        animCounter = 0L;
                                    }
                                } else if (difficulty == 5) {
                                    if (counters[7] < 7) {
                                        counters[7] = 7;
                                        phase = -2;
                                    } else {
                                        difficulty = 6;
                                    }
                                }
                                // Checked after the chain above rather than in it, so a 4 that
                                // turns into 6 finishes in the same frame.
                                if (difficulty == 6) {
                                    flags[34] = false;
                                    difficulty = 0;
                                    if (flags[10]) {
                                        nextScene = 12;
                                        menuMode = 4;
                                    } else if (pendingStage != 0) {
                                        updateState();
                                        if (nextScene != 16 && nextScene != 17)
                                            nextScene = 9;
                                    } else {
                                        nextScene = 23;
                                        menuMode = 6;
                                        nextMessage2 = true;
                                    }
                                }
                            }
                            break;
                    }
                }
            }
            repaint();
            serviceRepaints();
            endKeyStates();
        } while (true);
        // The loop ends only when gameState is 1; records are saved before the app is destroyed.
        saveRecords(true);
        GameMidlet.midlet.destroyApp(true);
    }

    static final void drawBackground(int scrollOffset) {
        clearWithColor(0);
        // The splash is built lazily from bytes 524 to 1452 of the "/d" resource, after the
        // off-screen buffer is dropped to make room.
        if (splashImage == null) {
            bufferGraphics = null;
            bufferImage = null;
            loadResource("/d", 8112);
            splashImage = Image.createImage(resourceBytes, 524, 929);
            resourceBytes = null;
            System.gc();
        }
        graphics.drawImage(splashImage, 0, scrollOffset, 0);
    }

    static final void drawStageLabel() {
        drawBackground(34); //34+19 = 53
        graphics.setColor(12976128);
        graphics.fillRect(0, 105, 128, 19);
        // The banner spans y 105 to 123 and the label sits 6 pixels into it.
        drawCenteredText(105+6, getText(menuTable[0][mainMenuIndex]), 16777215);
        // Arrows are drawn only while flags[2] is set.
        if (flags[2]) {
            graphics.drawString("<", 12, 105+6, 0);
            graphics.drawString(">", 128-16, 105+6, 0);
        }
    }

    static final void loadStageNames(){
        int textId;
        // Name and caption texts come in pairs from 162: a roll of 3 picks texts 168 and 169.
        nameText = getText(textId = 162 + randomRange(0, 20) * 2);
        caption = getText(textId + 1);
    }

    static final void handleInput() {
        if (phase != -1)
            return;
        // Input is ignored while a difficulty step is pending or actionTimer is 65536.
        if (difficulty != 0)
            return;
        if (actionTimer == 65536)
            return;
        boolean canBoost;
        // The action is not rescheduled while a menu is open or opening, or while actionTimer is
        // already 1.
        if (keyDownState[21] == 3 && gameState != 5 && nextScene != 5 && actionTimer != 1) {
            scheduleAction(1, 16L);
        }

        // Nothing below runs while either bit of 0x1001 is set in actionTimer.
        if ((actionTimer & 0x1001) == 0) {
            if (!flags[27]) {
                // Boosting needs one of the 0x2020 bits in actionTimer and a nonzero speed.
                canBoost = (actionTimer & 0x2020) != 0 && curSpeed1 != 0;
                if (keyDownState[13] == 1 || keyDownState[4] == 1) {
                    if (canBoost)
                        boostSpeed();
                    else if (shouldRetreat())
                        detectTarget();
                    else if (128 == actionTimer)
                        drawSpeedBar();
                } else if (canBoost && (keyDownState[13] == 2 || keyDownState[4] == 2) && (actionTimer & 0x20) != 0) {
                    boostSpeed();
                }
            }
            if (keyDownState[13] == 3 || keyDownState[4] == 3)
                drawSpeedBar();
            if ((actionTimer & 0x20) != 0 && (keyDownState[14] == 1 || keyDownState[14] == 2 || keyDownState[3] == 1 || keyDownState[3] == 2))
                handleModeChange(1);
            startAction(readInput(), true);

            if ((keyDownState[12] == 2 || keyDownState[2] == 2) && (actionTimer & 0x820) != 0 && curSpeed1 > 0) {
                if (lastHit == -1)
                    lastHit = frame;
                // frame grows by 18 per pass while gameState is 3, so the hold fires on the fourth
                // pass after lastHit is set (72 >= 60).
                if (frame - lastHit >= 60)
                    handleModeChange(-1);
            }
            // While key 13 is the queued key, presses of keys 11, 12 and 2 are ignored.
            if (autoDropTimer != 13) {
                if (keyDownState[11] == 1) {
                    // With one of the 0x20e bits set and moveDelay at -1 or 4 and up, the key is
                    // queued instead of acting at once.
                    if ((actionTimer & 0x20e) != 0 && (moveDelay == -1 || moveDelay >= 4))
                        pushCommand((byte) 12, 11);
                    else
                        handleKeyPress(1024);
                }
                if (keyDownState[12] == 1 || keyDownState[2] == 1) {
                    if ((actionTimer & 0x20e) != 0 && (moveDelay == -1 || moveDelay >= 4))
                        pushCommand((byte) 6, 12);
                    else {
                        handleKeyPress(2048);
                        lastHit = -1;
                    }
                }
            }
            if (keyDownState[12] == 2 || keyDownState[2] == 2)
                pushCommand((byte) 7, 12);
            if (keyDownState[9] == 1) {
                if ((actionTimer & 0x20e) != 0)
                    pushCommand((byte) 5, 9);
                else
                    updateCooldown(2);
            }
            tryAction(14, 3);
            tryAction(3, 3);
            tryAction(17, 11);
            tryAction(15, 10);
        }
    }

    static final void drawMenuItems(int titleId, String[] items, int count, int position) {
        int n = count;
        int scrollStart = 0;
        if (count > 4) {
            n = 4;
            // scrollStart is still 0 here, so the window ends at the selection: position 6 shows
            // rows 3 to 6.
            if (position < 4)
                scrollStart = 0;
            else if (position + scrollStart >= 4)
                scrollStart = (position + scrollStart + 1) - 4;
        }
        if (0 <= titleId) {
            drawString(123, 16, getText(titleId).toUpperCase(), 16777215, 24);
        }
        if (count > 4) {
            uiLayer.drawPart(4, 0, 14+104, 42, false);
            uiLayer.drawPart(3, 0, 14+104, 108, false);
        }
        for (int j = scrollStart; j < scrollStart + n; j++) {
            int Y = 50 + (j - scrollStart) * 15;
            if (j == position && menuStyle != 1) {
                cursorSprite.drawPart(46, (int) (animCounter % 4L), 10, Y + halfWidth / 2, false);
                resetClip();
            }
            int currentColor = 16777215;
            // In the stage list, entries from maxSelectable on are drawn grey.
            if (menuMode == 3 && j >= maxSelectable) {
                currentColor = 8421504;
            }
            int offset = 0;
            if (j == position) {
                if (flags[2])
                    currentColor = 16711680;
                int len;
                if ((len = font.stringWidth(items[j])) > 124)
                    offset = (int) (animCounter % (len - 124 + 20));
                else
                    offset = 0;
            }
            // Anchor 24 is Graphics.RIGHT | Graphics.TOP, so labels are right-aligned at x 124 and
            // the offset pushes them further right.
            drawString(124 + offset, Y, items[j], currentColor, 24);
        }
    }

    static final void drawMenuPanel() {
        // Labels are rebuilt only when nextMessage2 asks for it, and the request is cleared after.
        if (nextMessage2) {
            buildMenuItems();
            nextMessage2 = false;
        }
        clearWithColor(0);
        graphics.setColor(11141120);
        graphics.fillRect(74, 0, 54, 128);
        drawMenuItems(menuStyle, optionLabels, optionCount, selectedOption);
        drawLabels(12, 271);
    }

    static final void setNextState(int nextState) {
        // -1 keeps the scene already targeted; the selection is reset either way.
        if (nextState != -1)
            nextScene = nextState;
        selectedOption = 0;
    }

    static final void handleMenuInput() {
        if (keyDownState[22] == 3) {
            if (menuMode != 5) {
                if (gameState == 24) {
                    setNextState(8);
                    return;
                }
                if (currentMessageId == 3)
                    scheduleAction(8, 0L);
                setNextState(currentMessageId);
                return;
            }
            // In the confirm dialog, tempMessage holds the menu to go back to and currentMessageId
            // the scene a yes leads to.
            if (currentMessageId == 1 && tempMessage != 1) {
                nextScene = 8;
            } else {
                setNextState(-1);
                menuMode = tempMessage;
                nextMessage2 = true;
                tempMessage = -1;
            }
        }
        if (keyDownState[10] == 3 || keyDownState[0] == 3) {
            if (selectedOption > 0)
                selectedOption--;
            else
                selectedOption = optionCount - 1;
        }
        if (keyDownState[16] == 3 || keyDownState[1] == 3) {
            if (selectedOption < optionCount - 1)
                selectedOption++;
            else
                selectedOption = 0;
        }
        if (keyDownState[13] == 3 || keyDownState[4] == 3 || keyDownState[21] == 3) {
            nextMessage2 = true;
            previousMenu = menuMode;
            if (menuMode == 2) {
                // Entry 3 is the last entry built for this menu; it opens the confirm dialog with
                // id 21, which resets progress.
                if (selectedOption == 3) {
                    tempMessage = menuMode;
                    menuMode = 5;
                    currentMessageId = 21;
                }
                else {
                    options[selectedOption] = (byte) (options[selectedOption] + 1);
                    // Each option cycles within its range; a range of 3 runs 0, 1, 2, 0.
                    options[selectedOption] = (byte) (options[selectedOption] % optionRanges[selectedOption]);
                    saveRecords(true);
                }
            } else if (menuMode == 3) {
                // Stage entries at or past maxSelectable cannot be chosen.
                if (selectedOption >= maxSelectable)
                    return;
                levelId = stepSequence[selectedOption];
                // Level ids of 100 and above belong to stage group 1, lower ids to group 0.
                if (levelId < 100)
                    stageGroup = 0;
                else
                    stageGroup = 1;
                nextScene = 9;
                flags[10] = true;
                setNextState(-1);
            } else if (menuMode == 4) {
                if (selectedOption == 1) {
                    setNextState(9);
                } else if (selectedOption == 2) {
                    setNextState(8);
                } else {
                    menuMode = 3;
                    setNextState(-1);
                }
            } else if (menuMode == 5) {
                if (selectedOption == 0) {
                    if (currentMessageId == 21) {
                        resetProgress(false);
                        setNextState(8);
                        return;
                    } else {
                        setNextState(currentMessageId);
                    }
                } else if (currentMessageId == 1 && tempMessage != 1) {
                    nextScene = 8;
                } else {
                    setNextState(-1);
                    menuMode = tempMessage;
                    nextMessage2 = true;
                    tempMessage = -1;
                }
            } else if (menuMode == 6) {
                if (selectedOption == 0)
                    nextScene = 9;
                else if (selectedOption == 1)
                    nextScene = 8;
            } else if (menuMode == 1) {
                if (selectedOption == 0) {
                    scheduleAction(8, 0L);
                    setNextState(currentMessageId);
                } else if (selectedOption == 1) {
                    currentMessageId = 9;
                    tempMessage = menuMode;
                    menuMode = 5;
                } else if (selectedOption == 2) {
                    currentMessageId = 8;
                    tempMessage = menuMode;
                    menuMode = 5;
                } else if (selectedOption == 3) {
                    setNextState(14);
                    currentMessageId = 3;
                } else if (selectedOption == 4) {
                    // This always works out to index 0, the option shown in entry 4's label.
                    int index = selectedOption - 4 + 0;
                    options[index] = (byte) (options[index] + 1);
                    options[index] = (byte) (options[index] % optionRanges[index]);
                } else if (selectedOption == 5){
                    currentMessageId = 1;
                    tempMessage = menuMode;
                    menuMode = 5;
                }
            }
        }
    }

    static final void buildMenuItems() {
        int i, j;
        if (menuMode == 5) {
            menuStyle = 6;
            // The dialog opens with the second of its two entries selected.
            selectedOption = 1;
            optionLabels[0] = getText(7);
            optionLabels[1] = getText(8);
            optionCount = 2;
        } else if (menuMode == 1) {
            // The selection is kept when returning to the same menu, or when keepSelection is set.
            if (menuMode != previousMenu && !(keepSelection))
                selectedOption = 0;
            menuStyle = 3;
            currentMessageId = 3;
            optionCount = 6;
            optionLabels[0] = getText(12);
            optionLabels[1] = getText(20);
            optionLabels[2] = getText(18);
            optionLabels[3] = getText(19);
            optionLabels[4] = new StringBuffer().append(getText(9)).append(" ").append(getText(13 + options[0])).toString();
            optionLabels[5] = getText(5);
        } else if (menuMode == 3) {
            if (!(keepSelection))
                selectedOption = 0;
            menuStyle = 1;
            currentMessageId = 8;
            optionCount = 14;
            maxSelectable = 0;
            for (j = 0; j < 14; j++) {
                boolean reached = false;
                for (i = 0; i < 3; i++) {
                    // tileLookup is read as 3 rows of 14; stage j counts as reached if any of
                    // entries j, j + 14 or j + 28 is nonzero, e.g. stage 2 checks 2, 16 and 30.
                    if (tileLookup[j + i * 14] != 0) {
                        reached = true;
                        break;
                    }
                }
                if (reached && maxSelectable <= j)
                    maxSelectable = j;
            }
            // The current stage is always kept within the selectable range.
            if (maxSelectable < stageIndex)
                maxSelectable = stageIndex;
            for (j = 0; j < 14; j++) {
                optionLabels[j] = new StringBuffer().append("").append(j + 1).append(": ").append(getText(readShort(levelData[stepIndex(stepSequence[j])], 3))).toString();
            }
        } else if (menuMode == 4) {
            if (!(keepSelection))
                selectedOption = 0;
            menuStyle = 1;
            currentMessageId = 8;
            optionCount = 2;
            optionLabels[0] = getText(21);
            optionLabels[1] = getText(20);
        } else if (menuMode == 2) {
            if (menuMode != previousMenu && !(keepSelection))
                selectedOption = 0;
            currentMessageId = 8;
            menuStyle = 3;
            optionCount = 0;
            for (i = 9; i <= 11; i++) {
                optionLabels[optionCount] = new StringBuffer().append(getText(i)).append(" ").toString();
                byte value = options[optionCount];
                if (i == 2) {
                    clearRecordBuffers();
                } else {
                    // The value's label is the text at spawnRates[k] plus the current option
                    // value.
                    optionLabels[optionCount] = new StringBuffer().append(optionLabels[optionCount]).append(getText(spawnRates[optionCount] + value)).toString();
                }
                optionCount++;
            }
            optionLabels[optionCount++] = getText(2);
        } else if (menuMode == 6) {
            if (!(keepSelection))
                selectedOption = 0;
            menuStyle = 0;
            optionCount = 2;
            optionLabels[0] = getText(20);
            optionLabels[1] = getText(18);
            currentMessageId = 8;
        }
        // keepSelection applies to one rebuild only.
        keepSelection = false;
    }


}
