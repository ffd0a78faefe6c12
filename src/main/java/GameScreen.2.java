import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class GameScreen extends FullCanvas implements Runnable {
    static byte[] levelOrder;
    static boolean[] flags = new boolean[56];
    static int page = 0;
    public String message = "";
    static Graphics graphics;
    static int stateCounter = 0;
    static int frame;
    static long animTick;
    static int nextGameState = -1;
    static int score;
    static int fadeLevel;
    static int keyDelay;
    static Random random;
    static int cameraX;
    static int cameraY;
    static Image background;
    static long lastTime = 0L;
    // per key: 0 = up, 1 = just pressed, 2 = held, 3 = just released
    static byte[] keyStates = new byte[23];
    static boolean[] keyDown = new boolean[23];
    static String statusText;
    static String[] labels = new String[16];
    static byte[] textData;
    static int[] textOffsets;
    static int selectedIndex = -1;
    static byte[] cellGrid;
    static byte resultIndex = -1;
    static int level = -1;
    static RecordStore recordStore = null;
    static byte phase = 0;
    static int gameState = 0;
    static byte[] statsData = new byte[28];
    static boolean fullRedraw;
    static String caption;
    static String nameText;
    static int[] stageInfo = new int[5];
    static byte[] resourceData;
    static int timer;
    static int menuCursor = -1;
    static int menuSelection = -1;
    static Layer bg;
    static short[] stageTextIds;
    static Layer introLayer;
    static int action;
    static int idleTimer;
    static boolean hidden;
    static int pendingGameState;
    static final Font font;
    static final int lineHeight;
    static boolean eventPending;
    static int previousKeys;
    static int pressedKeys;
    static int releasedKeys;
    static int currentKeys;
    static int clearedKeys;
    static StringBuffer textBuffer;
    static Sound[] sounds;
    static int menuType;
    static byte[] options;
    static byte subPhase;
    static int pauseState;

    /**
     * Each mapped key gets one bit whose index is its slot in keyStates, e.g. key code 53 gives
     * 8192, bit 13. Unmapped codes give 0, and bits 5 to 7 and 20 are never produced.
     */
    static final int keyToMask(int p_key) {
        return p_key == -1 ? 1 : (p_key == -2 ? 2 : (p_key == -3 ? 4 : (p_key == -4 ? 8 : (p_key == -5 ? 16 : (p_key == -6 ? 4194304 : (p_key == -7 ? 2097152 : (p_key == 49 ? 512 : (p_key == 50 ? 1024 : (p_key == 51 ? 2048 : (p_key == 52 ? 4096 : (p_key == 53 ? 8192 : (p_key == 54 ? 16384 : (p_key == 55 ? 32768 : (p_key == 56 ? 65536 : (p_key == 57 ? 131072 : (p_key == 48 ? 256 : (p_key == 42 ? 262144 : (p_key == 35 ? 524288 : 0))))))))))))))))));
    }


    static final void resetKeyStates() {

        idleTimer = 0;
        idleTimer = 0;

        for (int i = 0; i < 23; ++i) {
            keyDown[i] = false;
            keyStates[i] = 0;
        }

    }

    static final void updateKeyStates() {
        if (gameState != 2 && gameState != 28) {
            // Pressed holds bits newly set since the last update, released holds bits newly
            // cleared. In states 2 and 28 previousKeys stays frozen, so changes pile up until
            // input is read again.
            pressedKeys = (~previousKeys & currentKeys);
            releasedKeys = (previousKeys & ~currentKeys);
            previousKeys = currentKeys;
            int unusedIndex = 0;

            for (int key = 0; key < 23; ++key) {

                boolean changed = false;
                int bit = 1 << key;
                if ((pressedKeys & bit) != 0) {
                    keyStates[key] = 1;
                    changed = true;
                } else if ((releasedKeys & bit) != 0) {
                    // pressed and released within the same frame
                    if (keyStates[key] == 0) {
                        keyDown[key] = true;
                        keyStates[key] = 1;
                        changed = true;
                    } else {
                        keyStates[key] = 3;
                    }
                }

                // Only press events reset the idle timer; a plain release does not.
                if (changed) {
                    idleTimer = 0;
                }
            }

            // Counts frames only while state 3 is running with action not 1 and pauseState 0.
            // Otherwise a nonzero count becomes -1 and stays there, so the next counted frame
            // starts again from 0.
            if (gameState == 3 && action != 1 && pauseState == 0) {
                ++stateCounter;
            } else {
                if (stateCounter != 0) {
                    stateCounter = -1;
                }

            }
        }
    }

    /**
     * Run once at the end of a frame, after the logic has read keyStates. It moves 1 to 2 (held)
     * or to 3 (tapped) and 3 to 0, so each of 1 and 3 lasts exactly one frame.
     */
    static final void endKeyStates() {
        // Bits in clearedKeys are dropped from the live key mask once, then clearedKeys starts
        // empty again.
        currentKeys &= ~clearedKeys;
        clearedKeys = 0;

        for (int key = 0; key < 23; ++key) {
            if (keyStates[key] == 1) {
                if (keyDown[key]) {
                    keyStates[key] = 3;
                } else {
                    keyStates[key] = 2;
                }
            } else if (keyStates[key] == 3) {
                keyStates[key] = 0;
            }

            keyDown[key] = false;
        }

    }

    // Splits the text into lines no wider than maxWidth, stores them in labels and returns the line count.
    static final int wrapText(String text, int maxWidth) {
        int length = text.length();
        int start = 0;
        int count = 0;
        int lineCount = 0;
        int lastSpace = 0;
        int unusedCount = 0;

        // Empty text writes no labels and returns 0. labels has 16 slots, so text needing more
        // lines throws.
        while (start < length) {
            char ch = 0;
            boolean atEnd;
            if (!(atEnd = start + count >= length)) {
                ch = text.charAt(start + count);
            }

            int pos = start + count;
            if (atEnd || font.substringWidth(text, start, count) > maxWidth || ch == '\n') {
                text.substring(start, start + count);
                text.substring(lastSpace, text.length());
                // The line began just after the last space, so it is a single word too wide to
                // fit. It is cut one character early and gets a trailing hyphen.
                if (!atEnd && ch != '\n' && start == lastSpace + 1) {
                    labels[lineCount++] = text.substring(start, start + count - 1) + "-";
                    start += count - 1;
                    count = 0;
                } else {
                    int end = start + count;
                    // Prefer breaking at the last space inside the line unless the break is at the
                    // end of text or at a newline.
                    if (lastSpace > start && !atEnd && ch != '\n') {
                        end = lastSpace;
                    }
                    if (atEnd) {
                        labels[lineCount++] = text.substring(start, text.length());
                    } else {
                        labels[lineCount++] = text.substring(start, end);
                    }

                    // The +1 steps over the space or newline the line was broken at.
                    start += end - start + 1;
                    count = 0;
                }
            } else {
                ++count;
            }

            if (ch == ' ') {
                lastSpace = pos;
            }
        }

        return lineCount;
    }

    static final void drawWrappedText(String string, int x, int y, int width, int anchor) {
        int lineCount = wrapText(string, width);

        for (int line = 0; line < lineCount; ++line) {
            // Line n is drawn at y + n * lineHeight.
            graphics.drawString(labels[line], x, y + line * lineHeight, anchor);
        }

    }

    static final String getText(int p_a) {
        // delete clamps its end to the buffer length, so this empties the buffer only while the
        // previous text had at most 200 characters.
        textBuffer.delete(0, 200);

        // Text n covers textOffsets[n] up to textOffsets[n + 1], so textOffsets needs one more
        // entry than there are texts. Each byte becomes a char in 0 to 255.
        for (int idx = textOffsets[p_a]; idx < textOffsets[p_a + 1]; ++idx) {
            textBuffer.append((char) (textData[idx] & 255));
        }

        return textBuffer.toString();
    }

    static final void loadSounds() {
        sounds = new Sound[9];
        // Nine sounds are stored back to back from this offset. Here the two-byte length counts
        // only the data, unlike the chunks in readChunks.
        int offset = 7849;

        for (int index = 0; index < 9; ++index) {
            short size = readShort(resourceData, offset);
            offset += 2;
            byte[] data = new byte[size];
            System.arraycopy(resourceData, offset, data, 0, size);
            sounds[index] = new Sound(data, 1);
            offset += size;
        }

    }

    static final void playSound(int id) {
        // Sound plays only while options[0] is 0, and play(1) plays it once.
        if (options[0] == 0) {
            sounds[id].play(1);
        }

    }

    // Reads count chunks, each preceded by a two-byte size that includes the size field itself.
    static final byte[][] readChunks(int offset, int count) {
        Object unusedChunk = null;
        byte[][] chunks = new byte[count][];

        for (int index = 0; index < count; ++index) {
            int size = readShort(resourceData, offset);
            offset += 2;
            // Example: a size field of 10 gives 8 data bytes, and the next size field starts 10
            // bytes after this one.
            size -= 2;
            chunks[index] = new byte[size];
            System.arraycopy(resourceData, offset, chunks[index], 0, size);
            offset += size;
        }

        return chunks;
    }

    static final void loadRecords() {
        Object unusedRecord = null;
        // Buffers are zeroed first, so any read that fails leaves zeros rather than stale values.
        clearSaveData();

        try {
            recordStore = null;
            // Opening with create false throws when no store exists yet. resetSave(true) then
            // creates it.
            recordStore = RecordStore.openRecordStore("s", false);
        } catch (Exception e) {

            resetSave(true);
            return;
        }

        try {
            // Record ids 1, 2 and 3 match the order in which saveRecords(false) adds the three
            // buffers to a new store. cellGrid must hold at least the 42 bytes that are saved.
            recordStore.getRecord(1, cellGrid, 0);
            recordStore.getRecord(2, statsData, 0);
            recordStore.getRecord(3, options, 0);
        } catch (Exception e) {

            resetSave(true);
        }

        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {

        }

    }

    /**
     * overwrite true replaces records 1 to 3; false appends three new records. Every exception is
     * swallowed, so a failed save is never reported.
     */
    static final void saveRecords(boolean overwrite) {
        try {
            recordStore = RecordStore.openRecordStore("s", true);
            if (overwrite) {
                recordStore.setRecord(1, cellGrid, 0, 42);
                recordStore.setRecord(2, statsData, 0, 28);
                recordStore.setRecord(3, options, 0, 4);
            } else {
                recordStore.addRecord(cellGrid, 0, 42);
                recordStore.addRecord(statsData, 0, 28);
                recordStore.addRecord(options, 0, 4);
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {

        }

    }

    static final void clearSaveData() {
        int index;
        for (index = 0; index < cellGrid.length; ++index) {
            cellGrid[index] = 0;
        }

        for (index = 0; index < 28; ++index) {
            statsData[index] = 0;
        }

        for (index = 0; index < 4; ++index) {
            options[index] = 0;
        }

    }

    static final void resetSave(boolean create) {
        // flags[7] is set whenever the save data is reset, whether or not records are written.
        flags[7] = true;
        clearSaveData();
        if (create) {
            saveRecords(false);
        }

    }

    public final void paint(Graphics p_graphics) {
        if (!hidden) {
            // A state change requested since the last paint is applied before anything is drawn.
            applyPendingState();
            graphics = p_graphics;
            Layer.setGraphics(graphics);
            graphics.setFont(font);
            // Nothing is drawn while a transition is queued or in state 1, and animTick does not
            // advance then.
            if (gameState != 1 && nextGameState == -1) {
                if (gameState == 3) {
                    drawGame(true);
                    // The last argument alternates between 118 and 119 on every frame.
                    bg.drawFrame(3, 0, 118, 118 + (int) animTick % 2, false);
                } else {
                    int index;
                    switch (gameState) {
                        case 2:
                            if (background != null) {
                                clearScreen(0);
                                // Anchor 20 is TOP|LEFT. The image is dropped after one draw, so
                                // later paints in this state leave the screen unchanged.
                                graphics.drawImage(background, 23, 53, 20);
                                background = null;
                            }
                            break;
                        case 3:
                        case 6:
                        case 7:
                        case 11:
                        case 13:
                        case 18:
                        case 19:
                        case 20:
                        case 25:
                        case 27:
                        default:
                            break;
                        case 4:
                            drawLoadingScreen();
                            break;
                        case 5:
                        case 12:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                            drawMenu();
                            break;
                        case 8:
                            drawStageLabel();
                            break;
                        case 9:
                            if (caption.length() > 0) {
                                clearScreen(16777215);
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 128, 20);
                                graphics.fillRect(0, 108, 128, 20);
                                int textHeight = wrapText(caption, 104) * lineHeight;
                                int unusedOffset = 0;
                                // The text is centered in the 84 pixels below the top bar.
                                // Example: 3 lines of 12 pixels give y = 22 + (84 - 36) / 2 = 46.
                                drawWrappedText(caption, 8, 22 + (84 - textHeight) / 2, 104, 20);
                                drawCenteredText(5, nameText, 16777215);
                                if (flags[2]) {
                                    drawTextById(64, 123, 145, 16777215, 33);
                                }
                            } else if (phase != 0) {
                                // Finds where level sits among the first 14 entries of levelOrder.
                                // If it is absent, index ends at 14 and 15 is shown.
                                for (index = 0; index < 14 && levelOrder[index] != level; ++index) {
                                }

                                clearScreen(0);
                                drawCenteredText(54, getText(146) + " " + (index + 1), 16777215);
                                short textId;
                                // -1 means this stage has no extra text.
                                if ((textId = stageTextIds[4]) != -1) {
                                    drawCenteredTextById(66, textId, 16777215);
                                }
                            }
                            break;
                        case 10:
                            // When stageInfo[3] is nonzero, the first four frames are left blank.
                            if (animTick > 3L || stageInfo[3] == 0) {
                                drawGame(false);
                                if (stageInfo[3] == 1) {
                                    drawCenteredTextById(14, 147, 16711680);
                                }
                            }
                            break;
                        case 14:
                            clearScreen(0);

                            for (index = 0; index < 8; ++index) {
                                String entry = getText(212 + index);
                                int separator = entry.indexOf(":");
                                int y = 10 + index * lineHeight;
                                // Entries take the form "left:right". The part after the colon is
                                // drawn white at the left edge, the part before it yellow and
                                // right-aligned at x 118. Entries with no colon, or a leading one,
                                // are skipped.
                                if (separator > 0) {
                                    drawText(0, y, entry.substring(separator + 1, entry.length()), 16777215, 0);
                                    drawText(118, y, entry.substring(0, separator), 16776960, 24);
                                }
                            }

                            drawLabels(12, -1);
                            break;
                        case 15:
                            clearScreen(0);
                            if (page == 0) {
                                p_graphics.setColor(16777215);
                                p_graphics.drawString("Vans Skate & Slam", 64, 26, 17);
                                p_graphics.drawString(getText(220), 64, 48, 17);
                                p_graphics.setColor(16776960);
                                p_graphics.drawString(getText(221), 64, 58, 17);
                                p_graphics.drawString(getText(222), 64, 68, 17);
                                p_graphics.drawString("ver." + this.message, 64, 88, 17);
                            } else if (page == 1) {
                                int unusedLine = 0;
                                p_graphics.setColor(16776960);
                                p_graphics.drawString(getText(223), 64, 12, 17);
                                p_graphics.setColor(16777215);
                                p_graphics.drawString(getText(224), 64, 44, 17);
                                p_graphics.setColor(16776960);
                                p_graphics.drawString(getText(225), 64, 56, 17);
                                p_graphics.setColor(16777215);
                                p_graphics.drawString(getText(226), 64, 78, 17);
                                p_graphics.setColor(16776960);
                                p_graphics.drawString(getText(227), 64, 90, 17);
                            }

                            if (page == 2) {
                                int unusedLine = 0;
                                p_graphics.setColor(16777215);
                                p_graphics.drawString(getText(228), 64, 12, 17);
                                p_graphics.setColor(16776960);
                                p_graphics.drawString(getText(229), 64, 22, 17);
                                p_graphics.setColor(16777215);
                                p_graphics.drawString(getText(230), 64, 44, 17);
                                p_graphics.setColor(16776960);
                                p_graphics.drawString(getText(231), 64, 56, 17);
                                p_graphics.setColor(16777215);
                                p_graphics.drawString(getText(232), 64, 78, 17);
                                p_graphics.setColor(16776960);
                                p_graphics.drawString(getText(233), 64, 90, 17);
                            }

                            if (page == 3) {
                                p_graphics.setColor(16777215);
                                p_graphics.drawString(getText(234), 64, 22, 17);
                                p_graphics.setColor(16776960);
                                p_graphics.drawString(getText(235), 64, 34, 17);
                                p_graphics.drawString(getText(236), 64, 46, 17);
                                p_graphics.drawString(getText(237), 64, 58, 17);
                                p_graphics.drawString(getText(238), 64, 70, 17);
                            }

                            // The arrows blink because flags[2] flips on every painted frame.
                            if (flags[2]) {
                                p_graphics.drawString("<", 12, 111, 0);
                                p_graphics.drawString(">", 112, 111, 0);
                            }
                            break;
                        case 16:
                            // Drawn only on the first frame of the state; later frames keep the
                            // picture. A resultIndex of -1 is shown as result 0.
                            if (animTick == 0L) {
                                clearScreen(0);
                                byte result;
                                if ((result = resultIndex) == -1) {
                                    result = 0;
                                }

                                drawCenteredTextById(54, 239, 16777215);
                                drawCenteredTextById(66, 240 + result, 16777215);
                            }
                            break;
                        case 17:
                            clearScreen(0);
                            if (animTick >= 15L) {
                                // After 15 frames the text advances every 30 frames: ticks 15 to
                                // 44 show text 242, 45 to 74 show 243, and later ticks show 244.
                                if ((index = (int) ((animTick - 15L) / 30L)) > 2) {
                                    index = 2;
                                }

                                String text = getText(242 + index);
                                graphics.setColor(16711680);
                                drawWrappedText(text, 8, 8, 112, 20);
                            }

                            index = 0;
                            int height = 80;
                            if (animTick < 15L) {
                                // Grows linearly from 0 to 80 over the first 15 frames; at tick 6
                                // it is 32.
                                height = (int) animTick * 80 / 15;
                            }

                            if ((index = (int) animTick) > 15) {
                                index = 15;
                            }

                            introLayer.drawFrame(43, index, height, 120, false);
                            break;
                        case 26:
                            clearScreen(0);
                            String text = getText(297);
                            index = wrapText(text, 108);
                            p_graphics.setColor(16777215);
                            // Centered on y 64: 4 lines of 12 pixels start at 64 - 24 = 40.
                            drawWrappedText(text, 64, 64 - index * lineHeight / 2, 108, 17);
                            drawLabels(8, 7);
                            break;
                        case 28:
                            index = 8;
                            int firstText = 284;
                            // For the first 15 frames 8 lines from text 284 are shown, after that
                            // 5 lines from text 292.
                            if (animTick >= 15L) {
                                index = 5;
                                firstText = 292;
                            }

                            clearScreen(0);
                            int top = 64 - (index * font.getHeight() >> 1);

                            for (int line = 0; line < index; ++line) {
                                drawCenteredTextById(top + line * lineHeight, firstText + line, 16711680);
                            }
                            break;
                    }
                }

                ++animTick;
                flags[2] = animTick % 2L == 0L;
            }

            if (nextGameState != -1) {
                if (nextGameState == 3) {
                    eventPending = true;
                }

                // A 5 to 3 switch keeps animTick running; every other switch restarts it. The new
                // state is first drawn on the next paint.
                if (nextGameState != 3 || gameState != 5) {
                    animTick = 0L;
                }

                gameState = nextGameState;
                nextGameState = -1;
            }

        }
    }

    private final void applyPendingState() {
        // Input is cleared so a key held during the switch does not act in the new state.
        if (pendingGameState != -1) {
            resetKeyStates();
            pressedKeys = 0;
            releasedKeys = 0;
            currentKeys = 0;
            animTick = 0L;
            eventPending = true;
            fullRedraw = true;
            nextGameState = -1;
            menuSelection = -1;
            menuCursor = -1;
            // A request for 3 enters state 5 with menuType 1. Only this case changes gameState
            // here; other values only reset input and set flags.
            if (pendingGameState == 3) {
                gameState = 5;
                menuType = 1;
            } else if (pendingGameState == 9) {
            } else if (pendingGameState == 4) {
                flags[17] = true;
                subPhase = 0;
                statusText = null;
            } else if (pendingGameState == 2) {
                flags[9] = false;
            }

            pendingGameState = -1;
        }
    }
}
