import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static. Fields such as collisionCell and tileTransform act as extra results of the
 * last call, so the call that sets them must come right before the code that reads them.
 */
final class GameScreen extends FullCanvas implements Runnable {
    static boolean[] flags = new boolean[56];
    static Graphics graphics;
    static int gameMode = 0;
    static int frame;
    static long animTick;
    static int stateTimer;
    static int stateParam;
    static int stateStep;
    static int cameraX;
    static int cameraY;
    static String messageText;
    static String[] textLines = new String[16];
    static int[] valueTable;
    static byte[][] byteTables;
    static byte loadStage = 0;
    static int queuedState;
    static byte[] resourceData;
    static Image bufferImage;
    static Graphics bufferGraphics;
    static int lastScrollX;
    static int lastScrollY;
    static int lastTileX = -1;
    static int lastTileY = -1;
    static Layer[] tileSheets;
    static byte[] tileMaskBits;
    static int stageNumber;
    static int selectedIndex = -1;
    static int tileTransform;
    static int backgroundColor;
    static byte[] frontWidths;
    static byte[] frontHeights;
    static byte[][] frontTiles;
    static byte[][] frontCollision;
    static byte[] backWidths;
    static byte[] backHeights;
    static byte[][] backTiles;
    static byte[][] backTransforms;
    static short collisionCell;
    static byte[] collisionMasks;
    static short[] collisionTable;
    static int zoneIndex;
    static byte[] frontBlockOf;
    static byte[] backBlockOf;
    static byte[] frontIndexByColumn;
    static byte[] backIndexByColumn;
    static short[] frontOriginY;
    static short[] frontOriginX;
    static short[] backOriginY;
    static short[] backOriginX;
    static int[] layerHits;
    static int upperHit = -1;
    static byte currentSurface = -1;
    static byte otherSurface = -1;
    static int frontBlock;
    static int frontPlacement;
    static int backBlock;
    static int backPlacement;
    static Layer mainSprite;
    static byte[][] frameData;
    static int animFrame = 0;
    static short[] entryY;
    static byte moveCount = 0;
    static short[] moveQueue;
    static byte direction;
    static int columnCount;
    static byte entryFlags;
    static byte entryKind;
    static int linkCount;
    static short[] linkX;
    static short[] linkY;
    static byte[][] linkBounds;
    static int[] drawOrder;
    static int drawCount;
    static Layer cellSheet;
    static int entityCount;
    static short[] entityXs;
    static short[] entityYs;
    static byte[] entityTypes;
    static short[] entityFlags;
    static byte[] entityScreenX;
    static byte[] entityScreenY;
    static int[] entityTimers;
    static byte[] entityAnims;
    static int[] entityBaseY;
    static short[] entityTargetY;
    static byte[] entityAnimFrames;
    static short[] visibleEntities;
    static byte visibleEntityCount;
    static int anchorA;
    static int anchorB;
    static Layer cursorSprite;
    static Layer spriteLayer;
    static int targetX;
    static int targetY;
    static int fallbackY;
    static byte moveMode;
    static int levelHeight;
    static int secondaryLevel = 0;
    static int scrollStep = 0;
    static final byte[] hudOrder = {5, 8, 4, 6, 10, 14};
    static final byte[] actionTiles = new byte[16];
    static int currentAction;
    static int lastStepLevel;
    static final Font font;
    static boolean eventPending;
    static final short[] paletteTable;
    static int lastPaletteIndex;
    static int lastColumn;
    static short cachedCell;
    static boolean allowAll;
    static int stepLevel;

    static final void drawTargetSprites() {
        Layer cursor = cursorSprite;
        Layer sprite = spriteLayer;
        byte[] spriteBox = new byte[4];
        sprite.refresh();
        spriteBox[0] = (byte) sprite.left;
        spriteBox[1] = (byte) sprite.top;
        spriteBox[2] = (byte) sprite.right;
        spriteBox[3] = (byte) sprite.bottom;
        byte[] cursorBox = new byte[4];
        cursor.refresh();
        cursorBox[0] = (byte) cursor.left;
        cursorBox[1] = (byte) cursor.top;
        cursorBox[2] = (byte) cursor.right;
        cursorBox[3] = (byte) cursor.bottom;
        int cursorX = targetX - cameraX >> 8;
        int cursorY = targetY - cameraY >> 8;
        int spriteX = targetX - cameraX >> 8;
        int spriteY = fallbackY - cameraY >> 8;
        byte currentLayer = actionTiles[levelHeight];
        int viewX = cameraX >> 8;
        int viewY = cameraY >> 8;
        for (int layer = currentLayer + 1; layer < 6; layer++) {
            for (int k = 0; k < moveCount; k++) {
                short entry;
                decodeEntry(entry = moveQueue[k]);
                int entryLayer;
                if ((entryLayer = direction) == layer) {
                    // Entries with flag bit 1 drop one layer, never below 1, while allowAll is set
                    // or the action is 1 or 128. Only entries still above the current layer are
                    // then drawn over.
                    if ((entryFlags & 1) != 0 && (allowAll || currentAction == 1 || currentAction == 128) && entryLayer > 1) {
                        entryLayer--;
                    }
                    if (entryLayer > currentLayer) {
                        int entryX = columnCount - viewX;
                        int entryTop = entryY[entry] - viewY;
                        byte[] entryBox = frameData[entryKind];
                        // Only the part of the entry frame that overlaps each box is redrawn, so
                        // the entry covers the cursor and the sprite where they cross.
                        drawSpriteAt(cursorBox, cursorX, cursorY, entryBox, entryX, entryTop, mainSprite, entryKind);
                        drawSpriteAt(spriteBox, spriteX, spriteY, entryBox, entryX, entryTop, mainSprite, entryKind);
                    }
                }
            }
        }
    }

    static final void drawEntitiesOfType(int layer) {
        int viewLeft;
        int viewRight = (viewLeft = cameraX >> 8) + 128;
        int viewTop;
        int viewBottom = (viewTop = cameraY >> 8) + 100;
        visibleEntityCount = 0;
        // Labels are skipped on one tick in four, which makes them blink. The one pixel bob below
        // alternates every tick.
        int blinkPhase = (int) animTick % 4;
        for (int e = 0; e < entityCount; e++) {
            short x = entityXs[e];
            short y = entityYs[e];
            byte type = entityTypes[e];
            int frameIndex = 0;
            if ((entityFlags[e] & 8) != 0) {
                frameIndex = 1;
            }
            if (hudOrder[type] == layer && (entityFlags[e] & 4) == 0) {
                if (entityTimers[e] != -1) {
                    // collected entities fly towards the corner over 127 frames
                    int elapsed;
                    int progress;
                    // Progress runs from 0 to 255 over 127 frames: after 64 frames it is 16384 /
                    // 127 = 129. From frame 128 on it exceeds 255, and flag 4 hides the entity
                    // from then on.
                    if ((progress = ((elapsed = frame - entityTimers[e]) << 8) / 127) > 255) {
                        entityFlags[e] |= 4;
                    } else {
                        // The end point uses the same 8 fractional bits as the start: 23040 and
                        // 3584 are pixels 90 and 14.
                        int flyX = interpolate((entityScreenX[e] & 0xff) << 8, 23040, progress);
                        int flyY = interpolate((entityScreenY[e] & 0xff) << 8, 3584, progress);
                        if ((entityFlags[e] & 1) == 0) {
                            cellSheet.drawSprite(frameIndex, 0, flyX >> 8, flyY >> 8, true);
                        }
                    }
                } else if (x >= viewLeft && x < viewRight && y >= viewTop && y < viewBottom) {
                    int screenX = x - viewLeft;
                    int screenY = y - viewTop;
                    if ((entityFlags[e] & 1) == 0) {
                        cellSheet.drawFrame(frameIndex, 0, screenX, (int) (screenY + animTick % 2L));
                    }
                    // The last on-screen position is kept as the start of the fly animation. It is
                    // read back unsigned, so values up to 255 are valid.
                    entityScreenX[e] = (byte) screenX;
                    entityScreenY[e] = (byte) screenY;
                    if ((entityFlags[e] & 8) != 0 && (entityFlags[e] & 1) == 0) {
                        String label = labelText(e);
                        int labelX = screenX - font.stringWidth(label) - 8 - 2 + 0;
                        int labelY = (int) (screenY + 28 + animTick % 2L - 8L);
                        if (blinkPhase != 0) {
                            resetClip();
                            // 16777215 is white, 0xFFFFFF; anchor 20 is TOP | LEFT.
                            drawString(labelX, labelY, label, 16777215, 20);
                            if (labelY <= 24) {
                                eventPending = true;
                            }
                        }
                    }
                }
            }
            // This list is rebuilt from every entity on each call, whatever layer was asked for.
            // Its window reaches 48 pixels further left than the view.
            if (entityBaseY[e] != -1 && entityBaseY[e] + 48 >= viewLeft && entityBaseY[e] < viewRight) {
                visibleEntities[visibleEntityCount++] = (short) e;
            }
        }
    }

    static final void drawEntityMarkers() {
        for (int layer = 0; layer < 6; layer++) {
            for (int k = 0; k < visibleEntityCount; k++) {
                short e = visibleEntities[k];
                byte type;
                if ((type = entityTypes[e]) == layer) {
                    if (entityTargetY[e] == -1) {
                        int searchLevel;
                        if ((searchLevel = levelHeight) == 5) {
                            searchLevel = 8;
                        }
                        int hit;
                        // A failed search or surface 4 ends the whole pass, so no later markers
                        // are drawn this frame. entityTargetY stays -1, and the search is repeated
                        // on the next call.
                        if ((hit = searchSlot(entityBaseY[e] << 8, searchLevel)) == -1) {
                            return;
                        }
                        if (extractBits(3) == 4) {
                            return;
                        }
                        entityTargetY[e] = (short) (hit >> 8);
                        if (searchLevel != hudOrder[type]) {
                            int hitLayer = -1;
                            for (int n = 0; n < 6; n++) {
                                if (hudOrder[n] == searchLevel) {
                                    hitLayer = n;
                                    break;
                                }
                            }
                            // A hit on another level picks frame 9 when that level's layer is
                            // below this type, or when no layer matches, and frame 6 otherwise.
                            entityAnimFrames[e] = hitLayer < type ? (byte) 9 : (byte) 6;
                        } else {
                            entityAnimFrames[e] = 3;
                        }
                    }
                    if (flags[2]) {
                        int paletteIndex = entityAnims[e] << 1;
                        // Palette colours 3 and 4 are rewritten only when this entity's pair
                        // differs from the last one applied. paletteTable holds two values per
                        // entityAnims value.
                        if (lastPaletteIndex != paletteIndex) {
                            cellSheet.paletteIndex = -1;
                            cellSheet.colors[3] = paletteTable[paletteIndex];
                            cellSheet.colors[4] = paletteTable[paletteIndex + 1];
                            lastPaletteIndex = paletteIndex;
                        }
                        int screenX = entityBaseY[e] - (cameraX >> 8);
                        int screenY = entityTargetY[e] - (cameraY >> 8);
                        cellSheet.drawFrame(entityAnimFrames[e], 0, screenX, screenY);
                    }
                }
            }
        }
    }

    static final void updateVisibleLists() {
        int viewLeft = cameraX >> 8;
        int viewTop = cameraY >> 8;
        int viewRight = viewLeft + 136;
        int viewBottom = viewTop + 112;
        // The lists are rebuilt only when the left view edge moves; vertical scrolling keeps them.
        // Both loops stop at the first item past the right edge, so entries and links must be
        // sorted by x.
        if (anchorA != viewLeft) {
            int entry;
            // scrolling right can resume from the first entry found last time
            if (viewLeft > anchorA && anchorB != -1) {
                // Entries before anchorB were already off the left edge, and moving right cannot
                // bring them back.
                entry = anchorB;
            } else {
                entry = 0;
                anchorB = -1;
            }
            moveCount = 0;
            int firstEntry = -1;
            for (; entry < animFrame; entry++) {
                decodeEntry(entry);
                int width = frameData[entryKind][2] - frameData[entryKind][0];
                // The window reaches left by the entry's frame width, so an entry that starts off
                // the left edge but still overlaps the view is kept.
                if (columnCount >= viewLeft - width && columnCount < viewRight) {
                    moveQueue[moveCount++] = (short) entry;
                    if (firstEntry == -1) {
                        firstEntry = entry;
                    }
                } else if (columnCount > viewRight) {
                    break;
                }
            }
            if (firstEntry != -1) {
                anchorB = firstEntry;
            }
            drawCount = 0;
            int firstLink = -1;
            for (int n = 0; n < linkCount; n++) {
                short x = linkX[n];
                if (intersects(x, linkY[n], linkBounds[n][2], linkBounds[n][3], viewLeft, viewTop, viewRight, viewBottom)) {
                    drawOrder[drawCount++] = (short) n;
                    if (firstLink == -1) {
                        firstLink = n;
                    }
                } else if (x > viewRight) {
                    break;
                }
            }
            anchorA = viewLeft;
        }
    }

    static final void drawSpriteAt(byte[] box, int x, int y, byte[] otherBox, int otherX, int otherY, Layer layer, int frameIndex) {
        if (spritesOverlap(box, x, y, otherBox, otherX, otherY)) {
            int clipX = x + box[0];
            int clipY = y + box[1];
            int clipWidth = box[2] - box[0];
            int clipHeight = box[3] - box[1];
            // the play area starts 28 pixels below the top of the screen
            layer.drawRegion(frameIndex, 0, otherX, otherY + 28, clipX, clipY + 28, clipWidth, clipHeight, true);
        }
    }

    static final void loadMapTables() {
        int pos = 0;
        frontWidths = new byte[73];
        frontHeights = new byte[73];
        frontTiles = new byte[73][];
        frontCollision = new byte[73][];
        backWidths = new byte[56];
        backHeights = new byte[56];
        backTiles = new byte[56][];
        backTransforms = new byte[56][];
        // Front blocks are stored as width, height, width*height tile bytes, then as many
        // collision bytes. Back blocks follow with their tile bytes and packed transforms. The
        // collision data below is read at fixed offsets, wherever pos ends.
        for (int n = 0; n < 73; n++) {
            frontWidths[n] = resourceData[pos++];
            frontHeights[n] = resourceData[pos++];
            int size = frontWidths[n] * frontHeights[n];
            frontTiles[n] = new byte[size];
            System.arraycopy(resourceData, pos, frontTiles[n], 0, size);
            int next = pos + size;
            frontCollision[n] = new byte[size];
            System.arraycopy(resourceData, next, frontCollision[n], 0, size);
            pos = next + size;
        }
        for (int n = 0; n < 56; n++) {
            backWidths[n] = resourceData[pos++];
            backHeights[n] = resourceData[pos++];
            int size = backWidths[n] * backHeights[n];
            backTiles[n] = new byte[size];
            System.arraycopy(resourceData, pos, backTiles[n], 0, size);
            int next = pos + size;
            size--;
            // two bits per tile, four tiles to a byte
            int packedSize = 1 + (size >> 2);
            backTransforms[n] = new byte[packedSize];
            System.arraycopy(resourceData, next, backTransforms[n], 0, packedSize);
            pos = next + packedSize;
        }
        collisionMasks = new byte[16];
        System.arraycopy(resourceData, 10292, collisionMasks, 0, 16);
        collisionTable = new short[400];
        int offset = 9492;
        for (int n = 0; n < 400; n++) {
            // Java evaluates left to right, so the first offset++ reads the low byte and entries
            // are little-endian. The 400 entries take bytes 9492 to 10291, so the 16 mask bytes at
            // 10292 follow straight after, and the resource must hold at least 10308 bytes.
            collisionTable[n] = (short) (resourceData[offset++] & 0xff | (resourceData[offset++] & 0xff) << 8);
        }
    }

    static final int findCollisionRow(int block, byte side) {
        byte width = frontWidths[block];
        byte height = frontHeights[block];
        int column = side == 0 ? 0 : width - 1;
        for (int row = 0; row < height; row++) {
            byte cell;
            // Side 0 scans the leftmost column and side 1 the rightmost; quarters side and side +
            // 2 are that column's upper and lower quarters. The result is the pixel row of the
            // first matching tile, and 0 both for a match in row 0 and for none.
            if ((cell = frontCollision[block][column + row * width]) != -1) {
                int base = (cell & 0xff) * 4 + side;
                for (int k = 0; k < 4; k += 2) {
                    collisionCell = collisionTable[base + k];
                    if (extractBits(1) == 8) {
                        return row * 8;
                    }
                }
            }
        }
        return 0;
    }

    static final byte lookupTileValue(int x, int y, int mode) {
        int front;
        int offsetY;
        int offsetX;
        byte width;
        byte height;
        // Modes 1 and 4 address the front block and mode 2 the back block. selectColumn must have
        // set the placements for this x first.
        if ((front = (mode & 5) != 0 ? 1 : 0) != 0) {
            if (frontPlacement == -1) {
                return -1;
            }
            offsetY = y - frontOriginY[frontPlacement];
            offsetX = x - frontOriginX[frontPlacement];
            width = frontWidths[frontBlock];
            height = frontHeights[frontBlock];
        } else {
            if (backPlacement == -1) {
                return -1;
            }
            offsetY = y - backOriginY[backPlacement];
            offsetX = x - backOriginX[backPlacement];
            width = backWidths[backBlock];
            height = backHeights[backBlock];
        }
        if (offsetY < 0) {
            return -1;
        }
        int column = offsetX / 8;
        int row = offsetY / 8;
        // Below the front block, mode 4 reports the last collision cell (400 / 4 - 1 = 99) and
        // other front modes report -2.
        if (front != 0 && row >= height) {
            if (mode == 4) {
                return (byte) (collisionTable.length / 4 - 1);
            }
            return -2;
        }
        if (row < height && column < width) {
            int index = column + row * width;
            if (mode == 1) {
                return frontTiles[frontBlock][index];
            }
            if (mode == 4) {
                return frontCollision[frontBlock][index];
            }
            int packedIndex = column + row * backWidths[backBlock];
            // Two transform bits per tile, with the first tile of each byte in the top bits:
            // packedIndex 5 reads byte 1 shifted right by 4. Masking with 3 drops any sign
            // extension. Reading a back tile also sets tileTransform as a side effect.
            tileTransform = backTransforms[backBlock][packedIndex >> 2] >> 6 - ((packedIndex & 3) << 1) & 3;
            return backTiles[backBlock][index];
        }
        return -1;
    }

    static final void selectColumn(int columnX) {
        // The cache compares the exact pixel x, so another x in the same tile column repeats the
        // lookup. Placement indexes are read unsigned.
        if (columnX == lastColumn) {
            return;
        }
        lastColumn = columnX;
        int column = columnX / 8;
        frontPlacement = frontIndexByColumn[column] & 0xff;
        frontBlock = frontBlockOf[frontPlacement];
        backPlacement = backIndexByColumn[column] & 0xff;
        backBlock = backBlockOf[backPlacement];
    }

    static final void probeLayers() {
        int x = targetX;
        byte currentLayer = actionTiles[levelHeight];
        for (int layer = 0; layer < 6; layer++) {
            // Only the current layer and its neighbours are searched; all others are marked -1.
            if (currentLayer - 1 <= layer && layer <= currentLayer + 1) {
                layerHits[layer] = searchSlot(x, hudOrder[layer]);
                if (layer == currentLayer) {
                    if (layerHits[layer] == -1) {
                        currentSurface = 0;
                    } else {
                        currentSurface = extractBits(3);
                    }
                } else if (layer == actionTiles[secondaryLevel]) {
                    if (layerHits[layer] == -1) {
                        otherSurface = 0;
                    } else {
                        otherSurface = extractBits(3);
                    }
                }
            } else {
                layerHits[layer] = -1;
            }
        }
        // Current layers 0 and 1 check layer 3, layer 2 checks layer 4, and layer 3 or above
        // checks layer 5.
        int upperLayer = 3;
        if (currentLayer >= 3) {
            upperLayer = 5;
        } else if (currentLayer >= 2) {
            upperLayer = 4;
        }
        // 30720 is 120 pixels ahead in 8 fractional bit coordinates. Unless allowAll is set, a
        // miss or a hit lower than the current layer's falls back to a search at x itself.
        upperHit = searchSlot(x + 30720, hudOrder[upperLayer]);
        if (allowAll) {
            return;
        }
        if (upperHit == -1 || upperHit < layerHits[currentLayer]) {
            upperHit = searchSlot(x, hudOrder[upperLayer]);
        }
    }

    static final byte extractBits(int field) {
        // collisionCell packs field 3 in bits 10 to 13, field 1 in bits 6 to 9 and field 2 (the
        // shape) in bits 0 to 5. Any other field gives 0.
        if (3 == field) {
            return (byte) ((collisionCell & 0x3c00) >> 10);
        }
        if (1 == field) {
            return (byte) ((collisionCell & 0x3c0) >> 6);
        }
        if (2 == field) {
            return (byte) (collisionCell & 0x3f);
        }
        return 0;
    }

    static final void loadCollisionCell(int x, int y, int mode) {
        if (mode == 2) {
            collisionCell = 0;
            selectColumn(x);
            // Points above the front block's top, or with no collision cell, leave collisionCell
            // at 0.
            if (y < frontOriginY[frontPlacement]) {
                return;
            }
            byte cell;
            if ((cell = lookupTileValue(x, y, 4)) == -1) {
                return;
            }
            // each 8x8 tile has four 4x4 collision quarters
            int index = (cell & 0xff) * 4 + (x % 8 / 4 + y % 8 / 4 * 2);
            cachedCell = collisionCell = collisionTable[index];
            return;
        }
        // Any mode other than 2 only refines the cell cached by the last mode 2 call, so a mode 2
        // lookup for the same quarter must come first.
        collisionCell = cachedCell;
        byte shape = (byte) (collisionCell & 0x3f);
        int subX = x % 4;
        int subY = y % 4;
        // Each shape has a 4x4 pixel mask in two bytes: rows 0 and 1 in the first, rows 2 and 3 in
        // the second. Even rows sit in the low nibble and odd rows in the high one, with the
        // leftmost pixel in the nibble's top bit. For subX 1, subY 2 this reads byte shape*2+1 at
        // shift 2. A clear bit empties collisionCell.
        if (0 == (collisionMasks[shape * 2 + (subY * 4 + subX >> 3)] >> subY % 2 * 4 + 3 - subX & 1)) {
            collisionCell = 0;
        }
    }

    static final void drawTile(int sheet, int tile, int x, int y, int transform) {
        // Tiles 254 and 255 are not sheet cells but solid 8x8 fills; 255 takes the stage
        // background colour.
        if (tile == 254) {
            bufferGraphics.setColor(6315353);
            bufferGraphics.fillRect(x, y, 8, 8);
            return;
        }
        if (tile == 255) {
            bufferGraphics.setColor(backgroundColor);
            bufferGraphics.fillRect(x, y, 8, 8);
            return;
        }
        tileSheets[sheet].drawCell(tile, x, y, 8, 8, transform << 13);
    }

    static final void renderTiles(int left, int top, int right, int bottom) {
        if (left != right && top != bottom) {
            bufferGraphics.setClip(0, 0, 136, 112);
            for (int column = left; column < right; column++) {
                int pixelX;
                selectColumn(pixelX = column * 8);
                for (int row = top; row < bottom; row++) {
                    int pixelY = row * 8;
                    // The buffer holds 17x14 tiles (136x112 pixels) and wraps, so a tile's slot is
                    // its map position modulo those sizes.
                    int bufferColumn = column % 17;
                    int bufferRow = row % 14;
                    // Lookup failures return -1 or -2, which the mask turns into 255 and 254, so
                    // an empty position is drawn like those fill tiles.
                    int frontTile = lookupTileValue(pixelX, pixelY, 1) & 0xff;
                    int backTile = lookupTileValue(pixelX, pixelY, 2) & 0xff;
                    if (frontTile != 255) {
                        // front tiles marked in the mask let the back tile show through
                        if (frontTile != 254 && (tileMaskBits[frontTile / 8] & 1 << 7 - frontTile % 8) != 0) {
                            drawTile(1, backTile, bufferColumn * 8, bufferRow * 8, tileTransform);
                        }
                        drawTile(0, frontTile, bufferColumn * 8, bufferRow * 8, 0);
                    } else {
                        drawTile(1, backTile, bufferColumn * 8, bufferRow * 8, tileTransform);
                    }
                }
            }
            drawRegionDecor(left * 8, top * 8, right * 8, bottom * 8);
            drawLayerRects(left * 8, top * 8, right * 8, bottom * 8);
        }
    }

    static final void scrollTo(int x, int y) {
        int pixelX = x >> 8;
        int pixelY = y >> 8;
        int tileX = pixelX / 8;
        int tileY = pixelY / 8;
        int lastColumnIndex = lastScrollX / 8;
        int lastRowIndex = lastScrollY / 8;
        // lastScrollX and lastScrollY change only when the tile position does, so they hold the
        // pixel position of the last redraw.
        if (tileX == lastTileX && tileY == lastTileY) {
            return;
        }
        // Both at -1 means nothing has been drawn yet, so the whole 17 by 14 tile buffer is
        // filled.
        if (lastTileX == -1 && lastTileY == -1) {
            renderTiles(tileX, tileY, tileX + 17, tileY + 14);
        } else {
            // only the columns and rows that came into view are redrawn
            int minColumn = pixelX >= lastScrollX ? lastColumnIndex : tileX;
            int minRow = pixelY >= lastScrollY ? lastRowIndex : tileY;
            int maxColumn = tileX + lastColumnIndex - minColumn;
            int maxRow = tileY + lastRowIndex - minRow;
            int columnStart;
            // Moving right one tile with no vertical change: lastScrollX 80 and pixelX 88 give
            // minColumn 10, maxColumn 11, columnStart 27 and columnEnd 28. Only column 27 is
            // redrawn, over all 14 rows, and the row strip is empty.
            int columnEnd = (columnStart = lastScrollX < pixelX ? minColumn + 17 : minColumn) - minColumn + maxColumn;
            // With no whole column gained, a pixel move still redraws one edge column: the last
            // one when moving right, the first one when moving left.
            if (columnStart == columnEnd) {
                if (pixelX > lastScrollX) {
                    columnStart--;
                } else if (pixelX < lastScrollX) {
                    columnEnd++;
                }
            }
            int rowStart;
            int rowBase = rowStart = lastScrollY <= pixelY ? maxRow : minRow;
            renderTiles(columnStart, rowStart, columnEnd, rowBase + 14);
            int stripLeft = maxColumn;
            int stripRight = minColumn + 17;
            int stripTop = lastScrollY < pixelY ? minRow + 14 : minRow;
            int stripBottom = lastScrollY < pixelY ? maxRow + 14 : maxRow;
            if (stripTop == stripBottom) {
                if (pixelY > lastScrollY) {
                    stripTop--;
                } else if (pixelY < lastScrollY) {
                    stripBottom++;
                }
            }
            renderTiles(stripLeft, stripTop, stripRight, stripBottom);
        }
        lastTileX = tileX;
        lastTileY = tileY;
        lastScrollX = pixelX;
        lastScrollY = pixelY;
    }

    static final void blitBuffer(int destX, int destY, int srcX, int srcY, int width, int height) {
        graphics.setClip(destX, destY, width, height);
        // Only the clipped area shows, so drawing the whole buffer shifted by the source offset
        // copies just that rectangle. Anchor 20 is TOP | LEFT. The clip stays set after return.
        graphics.drawImage(bufferImage, destX - srcX, destY - srcY, 20);
    }

    static final void drawBackground() {
        // A camera at pixel 150 gives offsetX 14. Buffer columns 14 to 135 then fill screen
        // columns 0 to 121, and buffer columns 0 to 13 fill the last 14.
        int offsetX = (cameraX >> 8) % 136;
        int offsetY = (cameraY >> 8) % 112;
        int leftWidth = 136 - offsetX;
        int rightWidth = 136 - leftWidth;
        int topHeight = 112 - offsetY;
        int bottomHeight = 112 - topHeight;
        // the buffer wraps around, so it is drawn in four pieces
        blitBuffer(0, 28, offsetX, offsetY, leftWidth, topHeight);
        blitBuffer(0, 28 + topHeight, offsetX, 0, leftWidth, bottomHeight);
        blitBuffer(leftWidth, 28, 0, offsetY, rightWidth, topHeight);
        blitBuffer(leftWidth, 28 + topHeight, 0, 0, rightWidth, bottomHeight);
    }

    static final boolean spritesOverlap(byte[] box, int x, int y, byte[] otherBox, int otherX, int otherY) {
        int left = x + box[0];
        int right = x + box[2];
        int otherLeft = otherX + otherBox[0];
        int otherRight = otherX + otherBox[2];
        int minRight;
        // Edges that only touch count as overlapping. The test fails only when the smaller right
        // edge lies strictly left of the larger left edge.
        if ((minRight = right < otherRight ? right : otherRight) < (left > otherLeft ? left : otherLeft)) {
            return false;
        }
        int top = y + box[1];
        int bottom = y + box[3];
        int otherTop = otherY + otherBox[1];
        int otherBottom = otherY + otherBox[3];
        int minBottom;
        if ((minBottom = bottom < otherBottom ? bottom : otherBottom) < (top > otherTop ? top : otherTop)) {
            return false;
        }
        return true;
    }

    static final void loadResource(String path, int size) {
        // The old buffer is released and collected before allocating, so two resource buffers are
        // never held at once. The buffer is exactly the given size.
        resourceData = null;
        System.gc();
        resourceData = new byte[size];
        try {
            InputStream stream;
            (stream = path.getClass().getResourceAsStream(path)).read(resourceData);
            stream.close();
            System.gc();
            return;
        } catch (Exception e) {
            // a missing resource leaves the buffer empty
            return;
        }
    }

    static final void handleStep(int step) {
        // A step of 1 is ignored while stepLevel is nonzero and moveMode is 2 or 3. Steps other
        // than 1 and -1 only record lastStepLevel.
        if (step == 1 && stepLevel != 0 && (moveMode == 3 || moveMode == 2)) {
            return;
        }
        lastStepLevel = stepLevel;
        if (step == -1 && stepLevel > 0) {
            if (!allowAll) {
                enterScreen(29, false, false, false, 0);
            }
            setState(16384);
            return;
        }
        if (step == 1) {
            setState(8192);
        }
    }

    static final void openScreen(int screen) {
        enterScreen(screen, true, false, false, 0);
    }
}
