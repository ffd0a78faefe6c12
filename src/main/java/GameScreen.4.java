import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

final class GameScreen extends FullCanvas implements Runnable {

    static final int mapCellW = 136;
    static final int mapCellH = 112;
    /**
     * 2^21 - 1: x occupies the low 21 bits of an entry.
     */
    private static final int MAX_POSITION = 2097151;
    static byte[] cellIds;
    static boolean[] flags = new boolean[56];
    static int combo2 = 0;
    static int frame;
    static long animTick;
    static int lastKey = -1;
    static int score;
    static int cameraX;
    static int cameraY;
    static boolean paused;
    static Image background;
    static long startTime;
    static long endTime;
    static boolean keyDown[] = new boolean[23];
    static byte levelTable[][];
    static byte levelData[][];
    static byte cellGrid[];
    private static final byte mapW = 14;
    static byte difficulty = -1;
    static int currentLevel = -1;
    static byte phase = 0;
    static int gameState = 0;
    static int lives = 0;
    static int bonus;
    static int lastTileX;
    static int lastTileY;
    static int cachedTileX = -1;
    static int currentPack;
    static int levelColor;
    static int layerTotal;
    static byte mapWidths[];
    static byte frameCounts[];
    static byte frameOffsets[];
    static int widthPx;
    static int heightPx;
    static int anchorY;
    static int lastHit;
    static int entryCount = 0;
    static int columnCount;
    static int linkCount;
    static int drawCount;
    static int entityCount;
    static int segmentCount;
    static byte layerIds[];
    static byte regionIndexMap[];
    static byte cellMapA[];
    static byte cellMapB[];
    static short layerY[];
    static short cellEnergy[];
    static short lineXs[];
    static short lineYs[];
    static Layer mainSprite;
    static byte tileFlags[];
    static byte frameData[][];
    static byte frameMasks[][];
    static int frameOffsetY[];
    static int entries[];
    static short entryY[];
    static byte moveCount = 0;
    static short moveQueue[];
    static byte direction;
    static byte jumpPhase;
    static byte runPhase;
    static Layer hud;
    static int linkCountUnused;
    static byte[] linkKinds;
    static short[] linkX;
    static short[] linkY;
    static byte linkBounds[][];
    static int drawOrder[];
    static Layer cellSheet;
    static short[] entityXs;
    static short[] entityYs;
    static byte entityTypes[];
    static short entityFlags[];
    static int entityTimers[];
    static byte entityAnims[];
    static byte spriteProps[][];
    static int entityBaseY[];
    static short entityTargetY[];
    static short spriteCost[];
    static byte activeList[];
    static byte activeCount;
    static byte chainCount;
    static byte blockedFlag;
    static short segments[][];
    static short cornerX[] = new short[3];
    static short headerValues[];
    static byte headerFlag;
    static int lastMove = -1;
    static int anchorA;
    static int anchorB;
    static Layer cursorSprite;
    static int targetX;
    static int targetY;
    static int levelHeight;
    static int actionKind = 0;
    static final int maxEnt = 32;
    static final int maxEntries = 130;
    static final int numTiles = 105;
    /**
     * Indexed by entity type in readSprites and by path direction 1 to 5 in readPaths.
     */
    static final byte dirOffsets[] = {
            5, 8, 4, 6, 10, 14
    };
    static int currentAction;
    static byte availableTypes[];
    static int coins;
    static int pendingLines;
    static int flashCounter;
    static byte sectionData[][];
    static byte inventory[];
    static int focusSprite;
    static byte actionFlag;
    static boolean allowAll;


    /**
     * Right and bottom are exclusive against x and y, but left and top are inclusive, so a box
     * ending exactly at left still counts.
     */
    static final boolean intersects(int x, int y, int w, int h, int left, int top, int right, int bottom) {
        return x < right && x + w >= left && y < bottom && y + h >= top;
    }

    /**
     * Cells are read in rows of mapW, and inventory[2] picks the row.
     */
    static final int getCellState(int cell) {
        return cellGrid[cell + mapW * inventory[2]];
    }

    static final void updateState() {
        if (gameState == 8) {
            int idx;
            if (inventory[1] != 1) {
                idx = 0;
            } else {
                // Fills empty cells among the first three. The scan below then starts at index 3.
                for (idx = 0; idx < 3; ++idx) {
                    if (getCellState(idx) == 0) {
                        cellGrid[idx + inventory[2] * mapW] = 1;
                    }
                }
            }

            while (idx < mapW) {
                byte id;
                // The first id whose slot state is 0 becomes the level. Ids under 4, under 100 and
                // from 100 map to difficulty -1, 0 and 1. With none left, level 1 is used.
                if (getCellState(slotOf(id = cellIds[idx])) == 0) {
                    currentLevel = id;
                    if (id < 4) {
                        if (id == 1) {
                            lastKey = 16;
                            playSound(6);
                        }

                        difficulty = -1;
                    } else if (id < 100) {
                        difficulty = 0;
                    } else {
                        difficulty = 1;
                    }

                    return;
                }

                ++idx;
            }

            currentLevel = 1;
            difficulty = 0;
        } else {
            if (actionFlag == 0) {
                lastKey = 9;
                return;
            }

            if (difficulty == -1 && currentLevel == 3) {
                difficulty = 0;
                currentLevel = lastMove;
            } else if (lastMove == 100) {
                difficulty = 1;
                currentLevel = lastMove;
            } else if (lastMove == 255) {
                lastKey = 17;
            } else {
                lastKey = 9;
                if (lastMove < 100 && currentLevel >= 100) {
                    difficulty = 0;
                } else if (lastMove >= 100 && currentLevel < 100) {
                    difficulty = 1;
                }

                lastKey = 16;
                playSound(6);
                currentLevel = lastMove;
            }
        }
    }

    static final byte[] findRecord(int target, byte records[][], int length) {
        for (int i = 0; i < length; i++) {
            byte key;
            if ((key = records[i][0]) == target)
                return records[i];
        }

        return null;
    }

    static final void loadLevel(int level) {
        int idx;
        byte[] levelEntry;
        // findRecord matches on byte 0. A negative index in byte 1 sets flags[12], and its
        // absolute value selects the height table.
        if ((idx = (levelEntry = findRecord(level, levelData, mapW))[1]) < 0) {
            flags[12] = true;
            idx = -idx;
        } else
            flags[12] = false;

        byte[] heightBytes = findRecord(idx, levelTable, 9);
        widthPx = 0;
        layerTotal = 0;
        lastHit = -1;
        anchorY = -1;
        for (idx = 0; idx < maxEntries; ++idx) {
            entries[idx] = 0;
            entryY[idx] = 0;
        }

        entryCount = 0;
        anchorA = -1;
        anchorB = -1;
        linkCount = 0;
        idx = readLinks(heightBytes, 1);
        int dataIdx;
        // Layers stack from 184 (23 << 3). Example: runStart 3 and runEnd 10 place the layer at
        // 181 and move the next start to 191.
        int maxY = 23 << 3;
        int maxX;
        layerTotal = heightBytes[idx++] & 255;
        maxX = 0;

        int tile;
        int k;
        for (dataIdx = 0; maxX < layerTotal; ++maxX) {
            tile = heightBytes[idx++] & 255;
            layerIds[maxX] = (byte) tile;
            int runStart = findTileRun(tile, (byte) 0);
            int runEnd = findTileRun(tile, (byte) 1);
            layerY[maxX] = (short) (maxY - runStart);
            maxY += runEnd - runStart;
            cellEnergy[maxX] = (short) (dataIdx * 8);

            for (k = 0; k < mapWidths[tile]; ++k) {
                cellMapA[dataIdx++] = (byte) maxX;
            }
        }

        // 2048 is 8 << 8, so 10 cells give 20480.
        heightPx = dataIdx * 2048;

        // Cells past the last layer map to layerTotal, one past the last valid layer index.
        while (dataIdx < cellMapA.length) {
            cellMapA[dataIdx++] = (byte) maxX;
        }

        widthPx = heightBytes[idx++] & 255;

        int region = 0;
        int cellIdx = 0;
        for (; region < widthPx; ++region) {
            tile = heightBytes[idx++] & 255;
            // shift is signed. Tile offset 2 with shift -1 gives 184 - 16 - 8 = 160.
            int shift = heightBytes[idx++];
            regionIndexMap[region] = (byte) tile;
            lineXs[region] = (short) (23 * 8 - frameOffsets[tile] * 8 + shift * 8);
            lineYs[region] = (short) (cellIdx * 8);

            for (k = 0; k < frameCounts[tile]; ++k) {
                cellMapB[cellIdx++] = (byte) region;
            }
        }

        // Same padding: trailing cells map to widthPx.
        while (cellIdx < cellMapB.length) {
            cellMapB[cellIdx++] = (byte) region;
        }

        lastMove = levelEntry[2] & 255;
        headerValues[4] = readShort(levelEntry, 3);
        // The level record is read strictly in sequence. Each reader returns the offset just past
        // its part, so the nesting fixes the order as table, sprites, header, paths. Reordering
        // the calls shifts every later field.
        readPaths(levelEntry, readHeader(levelEntry, readSprites(levelEntry, readTable(levelEntry, 5))));

        // Levels 100 and up form the second set. updateState switches difficulty at the same
        // bound.
        if (level >= 100) {
            currentPack = 10115;
            levelColor = 35298;
        } else {
            currentPack = 5624;
            levelColor = 7842542;
        }

        // Runs after readPaths because it rewrites the direction bits of the entries just stored.
        linkEntries();
    }

    static final short readShort(byte buf[], int ofs) {
        // Little-endian: bytes 0x34, 0x12 give 0x1234 (4660). Values of 32768 and above come back
        // negative.
        return (short) ((buf[ofs++] & 255) + ((buf[ofs] & 255) << 8));
    }

    static final int readSprites(byte buf[], int idx) {
        int i;
        int ofs;
        // All maxEnt slots are reset, not only entityCount of them, so earlier entities leave no
        // timers, base Y, costs or flags.
        for (i = 0; i < maxEnt; ++i) {
            entityTimers[i] = -1;
            entityBaseY[i] = -1;
            entityTargetY[i] = -1;
            spriteCost[i] = 0;
            entityFlags[i] = 0;
        }

        chainCount = 0;
        blockedFlag = 0;
        ofs = 0;
        entityCount = buf[idx++] & 255;

        for (i = 0; i < entityCount; i++) {
            int x = readShort(buf, idx);
            idx += 2;
            entityXs[i] = (short) x;
            int h = buf[idx++] & 255;
            ofs = buf[idx++] & 255;
            // Flag byte: bits 0 to 2 give the type, bit 3 adds flag 32 (2 becomes 34), bit 4 adds
            // 64, and bits 5 to 7 give the number of prop bytes that follow (0 to 7).
            entityTypes[i] = (byte) ((ofs & 7) >> 0);
            short flags = 2;
            if ((ofs & 8) != 0) {
                flags = 34;
            }

            if ((ofs & 16) != 0) {
                flags |= 64;
            }

            int slot;
            // If no slot is found at this x, entityYs keeps whatever it held before.
            if ((slot = searchSlot(x << 8, dirOffsets[entityTypes[i]])) != -1) {
                entityYs[i] = (short) ((slot >> 8) - h);
            }

            int numProps = (ofs & 224) >> 5;
            spriteProps[i] = new byte[numProps + 1];
            spriteProps[i][0] = (byte) numProps;
            System.arraycopy(buf, idx, spriteProps[i], 1, numProps);
            idx += numProps;
            byte anim = 0;

            // The first prop that is 19 or 20 gives anim 1, and the first that is -2 or 13 to 18
            // gives anim 2. Later props are ignored.
            for (int j = 1; j <= numProps; ++j) {
                byte prop;
                if ((prop = spriteProps[i][j]) != 20 && prop != 19) {
                    if (prop < 13 || prop > 18) {
                        if (prop != -2) {
                            continue;
                        }
                    }

                    anim = 2;
                } else {
                    anim = 1;
                }
                break;
            }

            entityAnims[i] = anim;
            byte buttons;
            // Button byte: bit 0 adds flag 8, bit 1 means a 16-bit base Y follows, bit 2 adds flag
            // 1, bit 3 adds flag 128. The cost byte always follows, after the optional base Y.
            if (((buttons = buf[idx++]) & 1) == 1) {
                flags |= 8;
            }

            if ((buttons & 2) == 2) {
                x = readShort(buf, idx);
                idx += 2;
                entityBaseY[i] = (short) x;
            }

            byte cost = buf[idx++];
            // Cost is stored in hundreds: a byte of 3 gives 300.
            spriteCost[i] = (short) ((cost & 255) * 100);
            if ((buttons & 4) != 0) {
                flags |= 1;
            }

            if ((buttons & 8) != 0) {
                flags |= 128;
            }

            entityFlags[i] = flags;
        }
        return idx;
    }

    /**
     * Header layout, 11 bytes: a short for headerValues[0], three cornerX shorts, one flag byte,
     * then shorts for headerValues[1] and headerValues[3]. headerValues[2] is not set here.
     */
    static final int readHeader(byte buf[], int idx) {
        headerValues[0] = readShort(buf, idx);
        idx += 2;

        for (int i = 0; i < 3; ++i) {
            cornerX[i] = (short) readShort(buf, idx);
            idx += 2;
        }

        headerFlag = buf[idx++];
        headerValues[1] = (short) readShort(buf, idx);
        idx += 2;
        headerValues[3] = (short) readShort(buf, idx);
        idx += 2;
        return idx;
    }

    static final int readTable(byte buf[], int idx) {
        // A count byte, then three shorts per segment, so 1 + 6 * n bytes.
        segmentCount = buf[idx++] & 255;

        for (int i = 0; i < segmentCount; ++i) {
            for (int j = 0; j < 3; ++j) {
                segments[i][j] = (short) readShort(buf, idx);
                idx += 2;
            }
        }

        return idx;
    }

    static final int readLinks(byte buf[], int idx) {
        // Each link is 5 bytes: x and y, both halved when stored, and a frame kind.
        int n = buf[idx++] & 255;
        for (int i = 0; i < n; ++i) {
            int a = readShort(buf, idx);
            idx += 2;
            int b = readShort(buf, idx);
            idx += 2;
            int kind = buf[idx++];

            linkKinds[linkCount] = (byte) kind;
            linkX[linkCount] = (short) (a >> 1);
            linkY[linkCount] = (short) (b >> 1);
            // The hud frame for this kind gives the extent drawLayer uses to cull the link.
            hud.setFrame(kind, 0);
            hud.measure();
            linkBounds[linkCount][2] = (byte) hud.right;
            linkBounds[linkCount][3] = (byte) hud.bottom;
            linkCount++;
        }

        return idx;
    }

    static final int readPaths(byte buf[], int idx) {
        int numEntries = buf[idx++] & 255;
        for (int i = 0; i < numEntries; i++) {
            int a = readShort(buf, idx) >> 1;
            idx += 2;
            int b = readShort(buf, idx) >> 1;
            idx += 2;
            int tile = buf[idx++] & 255;

            // Strict < keeps the lowest direction on a tie. A height difference of 1000 or more is
            // never chosen and leaves dir at -1.
            int dist = 1000;
            int dir = -1;
            int targetY = 0;

            // pick the direction whose slot height is closest to the entry's y
            for (int j = 1; j < 6; j++) {
                int slot;
                if ((slot = searchSlot(a << 8, dirOffsets[j])) != -1) {
                    int y = slot >> 8;
                    int distY = b - y;
                    if (distY < 0)
                        distY = -distY;
                    if (distY < dist) {
                        dist = distY;
                        dir = j;
                        targetY = y;
                    }
                }
            }

            if (isSpecial(tile) || (tileFlags[tile] & 1) == 1)
                entryY[i] = (short) (b - targetY);
            // Direction 0 is never stored, so drawLayerRects, which draws directions 1 to 5,
            // reaches every entry.
            if (dir == -1 || dir == 0)
                dir = 1;

            // Entries past maxEntries, or with x at or above MAX_POSITION, are dropped. Their
            // bytes are still consumed, so the offset stays aligned.
            if (a < MAX_POSITION && entryCount < maxEntries) {
                entryY[entryCount] = (short) b;
                // Example: tile 5, direction 2 and x 300 pack to (5 << 25) | (2 << 21) | 300 =
                // 171966764. x must fit the 21 bits below MAX_POSITION, direction the 4 bits above
                // it, and the tile must be below 128 to survive the shift.
                entries[entryCount++] = (tile << 25) | (dir << 21) | a;
            }
        }

        return idx;
    }

    static final void clearActive() {
        int i;
        byte idx;
        for (i = 0; i < activeCount; ++i) {
            idx = activeList[i];
            entityFlags[idx] &= ~4;
            entityTimers[idx] = -1;

            // focusSprite is released only when the cleared entity carries flag 8.
            if ((entityFlags[idx] & 8) != 0 && focusSprite == idx) {
                focusSprite = -1;
            }

            activeList[i] = -1;
            // flashCounter is reset only when at least one entity was active.
            flashCounter = -1;
        }

        activeCount = 0;
    }

    static final void checkHits() {
        if (currentAction != 1) {
            int viewL, viewR, viewT, viewB;
            // Camera values are shifted down by 8. The tested area is 128 by 100 from the camera's
            // top-left.
            viewL = cameraX >> 8;
            viewR = viewL + 128;
            viewT = cameraY >> 8;
            viewB = viewT + 100;

            for (int i = 0; i < entityCount; ++i) {
                short ex, ey;
                byte etype;
                int ebase;
                ex = entityXs[i];
                ey = entityYs[i];
                etype = entityTypes[i];
                ebase = 0;
                // Flag 8 entities use frame 1 of cellSheet for their hit box.
                if ((entityFlags[i] & 8) != 0) {
                    ebase = 1;
                }

                // Only idle, inactive entities whose type's dirOffsets value equals levelHeight
                // are tested. Type 2 is also tested while actionKind is nonzero.
                if (entityTimers[i] == -1 && (entityFlags[i] & 4) == 0
                        && (dirOffsets[etype] == levelHeight || (etype == 2 && actionKind != 0))
                        && ex >= viewL && ex < viewR && ey >= viewT && ey < viewB) {
                    int erx = ex - viewL;
                    int ery = ey - viewT;
                    byte earr[] = cellSheet.getFrameRect(ebase, 0, 8, 0);
                    byte arr[] = new byte[4];
                    cursorSprite.measure();
                    arr[0] = (byte) cursorSprite.left;
                    arr[1] = (byte) cursorSprite.top;
                    arr[2] = (byte) cursorSprite.right;
                    arr[3] = (byte) cursorSprite.bottom;
                    if (spritesOverlap(earr, erx, ery, arr, (targetX >> 8) - viewL, (targetY >> 8) - viewT) && canTrigger(i)) {
                        activate(i);
                    }
                }
            }
        }
    }

    static final boolean canTrigger(int pid) {
        byte np = spriteProps[pid][0];
        boolean inOrder = (entityFlags[pid] & 128) != 0;
        int match = 0;
        // Ordered checks start true and AND each prop. Unordered ones start false and OR, so one
        // match suffices. With no props this part always passes.
        match = inOrder ? 1 : 0;
        boolean matchesAll = np == 0 ? true : match != 0;

        for (int i = 1; i <= np; ++i) {
            byte prop = spriteProps[pid][i];
            boolean matchesCur = false;
            if (prop == -1) {
                // A -1 prop ends the check, and the result becomes allowAll whatever earlier props
                // gave.
                matchesAll = allowAll;
                break;
            }

            int j;
            int ac;
            j = 0;

            while (j < maxEnt) {
                ac = availableTypes[j] & 255;

                if (prop == -2) {
                    // -2 matches any available type from 13 to 18, but only while currentAction is
                    // 64 or 128.
                    if (ac >= 13 && ac <= 18 && (currentAction == 128 || currentAction == 64)) {
                        matchesCur = true;
                        break;
                    }
                } else if (prop == ac) {
                    matchesCur = true;
                    break;
                }

                ++j;
            }

            if (inOrder) {
                // In-order mode needs the i-th prop at availableTypes[i - 1]. == binds tighter
                // than &. An unmatched scan ends with j at maxEnt, which fails the test.
                matchesAll &= matchesCur & j == i - 1;
            } else {
                matchesAll |= matchesCur;
            }
        }

        if (matchesAll && coins >= 0) {
            return true;
        } else {
            return false;
        }
    }

    static final void activate(int pid) {
        activeList[activeCount++] = (byte) pid;
        // Flag 8 entities start the flash instead of adding their cost to pendingLines.
        if ((entityFlags[pid] & 8) != 0) {
            flashCounter = 0;
        } else {
            pendingLines += spriteCost[pid];
        }

        // Flag 1 mutes the trigger sound.
        if ((entityFlags[pid] & 1) == 0) {
            playSound(3);
        }

        // Flag 32 wins over 64, so an entity with both only counts toward chainCount.
        if ((entityFlags[pid] & 32) != 0) {
            chainCount++;
        } else if ((entityFlags[pid] & 64) != 0) {
            blockedFlag--;
        }

        // A timer other than -1 stops checkHits from triggering this entity again until
        // clearActive resets it.
        entityTimers[pid] = frame;
    }

    static final void initTables() {
        entries = new int[maxEntries];
        entryY = new short[maxEntries];

        for (int r = 0; r < entryCount; ++r) {
            entryY[r] = 0;
        }

        // Must run before loadLevel, which fills entries and reads frameData through linkEntries.
        tileFlags = sectionData[3];
        frameData = new byte[numTiles][4];
        frameMasks = new byte[numTiles][];
        frameOffsetY = new int[numTiles];

        byte f[];

        for (int n = 0; n < numTiles; ++n) {
            if ((tileFlags[n] & 0x4) != 0) {
                frameOffsetY[n] = -204;
            }

            mainSprite.setFrame(n, 0);
            mainSprite.measure();
            // Left is clamped to at most 0 so every box contains the frame origin.
            if (mainSprite.left > 0) {
                mainSprite.left = 0;
            }

            f = new byte[4];
            f[0] = (byte) mainSprite.left;
            f[1] = (byte) mainSprite.top;
            f[2] = (byte) mainSprite.right;
            f[3] = (byte) mainSprite.bottom;
            frameData[n] = f;
            if ((tileFlags[n] & 0x6) != 0) {
                int width = f[2] - f[0];
                frameMasks[n] = new byte[width];
                byte g[] = mainSprite.getFrameRect(n, 0, 24, -1);
                if (null != g) {
                    int f4 = 0;
                    if (n == 4) {
                        g[0] -= mainSprite.left;
                        g[2] -= mainSprite.left;
                        g[1] -= mainSprite.top;
                        g[3] -= mainSprite.top;
                    } else {
                        g[1] *= -1;
                        g[3] *= -1;
                        f4 = g[1] << 8;
                    }

                    // slope of the surface in 8.8 fixed point
                    int k4 = (g[3] - g[1] << 8) / (g[2] - g[0]);

                    // Example: a height change of 8 over 16 columns gives 2048 / 16 = 128, half a
                    // pixel per column.
                    if (n == 4) {
                        k4 = -k4;
                    }

                    // Columns from g[0] start at -1. A column whose computed height is 0 keeps -1,
                    // and columns before g[0] stay 0.
                    for (int i5 = g[0]; i5 < width; ++i5) {
                        frameMasks[n][i5] = -1;
                    }

                    for (int k = g[0]; k < g[2]; ++k) {
                        if (k >= 0 && k < width && k >= g[0] && k < g[2]) {
                            int i = f4 >> 8;
                            if (i != 0) {
                                frameMasks[n][k] = (byte) i;
                            }
                        }

                        f4 += k4;
                    }
                }
            }
        }

        // Set after the loop so they replace any -204 from tile flags.
        frameOffsetY[6] = 1734;
        frameOffsetY[7] = -2176;
    }

    // entry layout: tile << 25 | direction << 21 | x position
    static final void decodeEntry(int idx) {
        int val;
        // Decoding sets runPhase, direction, columnCount and jumpPhase as shared state, and any
        // later decodeEntry call replaces them. 171966764 decodes to tile 5, direction 2, x 300.
        runPhase = (byte) ((val = entries[idx]) >>> 25 & 0xff);
        direction = (byte) ((val & 0x1e00000) >>> 21);
        columnCount = val & MAX_POSITION;
        jumpPhase = tileFlags[runPhase];
    }

    static final boolean isSpecial(int t) {
        if (t >= 5 && t <= 7)
            return true;
        return t == 45;
    }

    static final void linkEntries() {
        boolean linked[] = new boolean[entryCount];
        for (int i = 0; i < entryCount; i++) {
            linked[i] = false;
        }

        for (int i = 0; i < entryCount; ++i) {
            decodeEntry(i);

            byte dir;
            if (!linked[i] && isSpecial(runPhase)) {
                linked[i] = true;
                // decodeEntry overwrites the shared static fields, so the chain start's direction
                // is saved before the inner scan decodes other entries.
                dir = direction;

                byte fd[] = frameData[runPhase];
                int span = fd[2] - fd[0];
                int nextX = columnCount + span;

                // entries that continue the chain take over its direction
                for (int j = 0; j < entryCount; j++) {
                    // This is a single pass in index order. A piece stored at a lower index than
                    // the piece it continues is not reached here, and it later starts its own
                    // chain.
                    decodeEntry(j);
                    if (!linked[j] && isSpecial(runPhase) && columnCount == nextX) {
                        linked[j] = true;
                        // 0xfe1fffff clears bits 21 to 24, the direction field, before the chain's
                        // direction is ORed in. Tile and x are kept.
                        entries[j] &= 0xfe1fffff;
                        entries[j] |= dir << 21;

                        fd = frameData[runPhase];
                        span = fd[2] - fd[0];
                        nextX = columnCount + span;
                    }
                }
            }
        }
    }

    static final void drawLayer(int aL, int aT, int aR, int aB) {
        int lid, lx, ly, lr, lb, i, j;
        for (j = 0; j < drawCount; ++j) {
            // drawOrder is walked from its end, so its first entry is drawn last and ends up on
            // top.
            i = drawCount - 1 - j;
            i = drawOrder[i];

            lid = linkKinds[i] & 255;
            lx = linkX[i];
            ly = linkY[i];

            lr = lx + linkBounds[i][2];
            lb = ly + linkBounds[i][3];
            if (!(lx >= aR || ly >= aB || lr < aL || lb < aT)) {
                drawTiled(hud, lid, linkX[i], linkY[i], aL, aT, aR, aB);
            }
        }
    }

    // draws the frame in up to four pieces where the area crosses a cell boundary
    static final void drawTiled(Layer l, int f, int x, int y, int aL, int aT, int aR, int aB) {
        // Example: aL 130 and aR 150 give sx1 130 and sx2 14 in different cell columns, so a
        // second piece 14 wide is drawn one cell to the left.
        int mx_0 = x - aL + (aL % mapCellW);
        int sx1 = aL % mapCellW;
        int sx2 = aR % mapCellW;
        int sw2 = aL / mapCellW;
        int sw3 = aR / mapCellW;
        int sw = aR - aL;
        int my_0 = y - aT + (aT % mapCellH);
        int sy1 = aT % mapCellH;
        int sy2 = aB % mapCellH;
        int sh2 = aT / mapCellH;
        int sh3 = aB / mapCellH;
        int sh = aB - aT;

        l.drawRegion(f, 0, mx_0, my_0, sx1, sy1, sw, sh, false);
        if (sw2 != sw3) {
            l.drawRegion(f, 0, mx_0 - mapCellW, my_0, 0, sy1, sx2, sh, false);
        }
        if (sh2 != sh3) {
            l.drawRegion(f, 0, mx_0, my_0 - mapCellH, sx1, 0, sw, sy2, false);
        }
        if (sw2 != sw3 && sh2 != sh3) {
            l.drawRegion(f, 0, mx_0 - mapCellW, my_0 - mapCellH, 0, 0, sx2, sy2, false);
        }
    }

    static final void drawLayerRects(int aL, int aT, int aR, int aB) {

        // Groups are drawn in direction order 1 to 5, so direction 5 ends on top.
        for (int num = 1; num < 6; num++) {
            for (int i = 0; i < moveCount; i++) {
                short entryIdx;
                decodeEntry(entryIdx = moveQueue[i]);
                if (direction == num) {
                    int ox1 = columnCount;
                    short oy1 = entryY[entryIdx];

                    byte[] fd = frameData[runPhase];
                    int lx = ox1 + fd[0];
                    int ly = oy1 + fd[1];
                    int lr = ox1 + fd[2];
                    int lb = oy1 + fd[3];

                    if (!(lx >= aR || ly >= aB || lr < aL || lb < aT)) {
                        drawTiled(mainSprite, runPhase, ox1, oy1, aL, aT, aR, aB);
                    }
                }
            }
        }
    }

}
