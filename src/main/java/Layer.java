import javax.microedition.lcdui.Graphics;

/**
 * A sheet read from GameScreen.resourceData: sprite frames made of boxes, or 8x8 tiles.
 *
 * Every sheet starts with its colours: a count byte, then that many 16-bit little-endian colours
 * in ARGB 4444 (an alpha of 0 is not drawn). Then:
 *
 * Sprite sheet: an animation count byte; per animation a frame count byte; per frame a signed
 * vertical offset in pixels (the skater's lift), a box count byte, then per box six bytes: type,
 * left, top, right, bottom (signed, relative to the frame's origin) and colour index. Type 0
 * boxes are drawn and make the frame's bounds; boxes of types 4, 8 and 16 are not drawn and are
 * what getFrameRect returns (surfaces and sides of path pieces, hit boxes of items). A box may
 * have its bottom above its top: the surface then slopes from top at the left to bottom at the
 * right. The frames of an animation play in order, one per step.
 *
 * Tile sheet: a tile count byte, then 64 colour indexes per tile, row by row.
 */
final class Layer {

    static Graphics target;

    // bounds of the frame last measured
    int left;
    int top;
    int right;
    int bottom;
    int width;
    int height;
    int offset;

    short[] colors;
    // colors as 24-bit RGB, made again when paletteIndex is -1
    int[] palette;
    /**
     * -1 marks the palette as stale; after any change to colors it must be set back to -1 before
     * the next draw.
     */
    int paletteIndex = -1;

    // per animation, per frame: offset, box count, boxes
    byte[][][] frames;
    byte[] tiles;
    int[] buffer;

    int anim;
    int frame;

    Layer(int start, boolean tileSheet) {
        byte[] data = GameScreen.resourceData;
        // Counts are read unsigned, so a count byte of 0xff means 255, not -1.
        int count = data[start++] & 0xff;
        colors = new short[count];
        for (int i = 0; i < count; i++) {
            colors[i] = GameScreen.readShort(data, start);
            start += 2;
        }
        count = data[start++] & 0xff;
        if (tileSheet) {
            // 64 index bytes per tile; a sheet shorter than count * 64 bytes makes arraycopy
            // throw.
            tiles = new byte[count * 64];
            System.arraycopy(data, start, tiles, 0, tiles.length);
            buffer = new int[64];
            return;
        }
        frames = new byte[count][][];
        for (int a = 0; a < count; a++) {
            frames[a] = new byte[data[start++] & 0xff][];
            for (int f = 0; f < frames[a].length; f++) {
                // data[start] is the frame's offset and data[start + 1] its box count; 3 boxes
                // make 2 + 18 = 20 bytes.
                int size = 2 + 6 * (data[start + 1] & 0xff);
                frames[a][f] = new byte[size];
                System.arraycopy(data, start, frames[a][f], 0, size);
                start += size;
            }
        }
    }

    static void setTarget(Graphics g) {
        target = g;
    }

    // A blank backdrop over the whole of a 136x112 back buffer.
    static void drawBackdrop(Graphics g) {
        g.setClip(0, 0, GameScreen.mapCellW, GameScreen.mapCellH);
        g.setColor(0xffffff);
        g.fillRect(0, 0, GameScreen.mapCellW, GameScreen.mapCellH);
    }

    void setFrame(int a, int f) {
        anim = a;
        frame = f;
    }

    // Bounds of the drawn boxes of the current frame; all 0 for a frame with none.
    void measure() {
        byte[] f = getBoxes(anim, frame);
        // Zeroed first, so a frame that does not exist measures as all 0, offset included.
        left = top = right = bottom = offset = 0;
        boolean first = true;
        if (f != null) {
            offset = f[0];
            for (int i = 2; i < f.length; i += 6) {
                if (f[i] == 0) {
                    // The first drawn box sets the bounds outright; comparing it with the zeros
                    // would pull every frame's bounds out to the origin.
                    if (first || f[i + 1] < left) left = f[i + 1];
                    if (first || f[i + 2] < top) top = f[i + 2];
                    if (first || f[i + 3] > right) right = f[i + 3];
                    if (first || f[i + 4] > bottom) bottom = f[i + 4];
                    first = false;
                }
            }
        }
        width = right - left;
        height = bottom - top;
    }

    // The frame shown at this step of the current animation, or -1 past its end.
    int getFrame(int step) {
        // One frame per step: step n shows frame n.
        return step >= 0 && step < getFrameCount() ? step : -1;
    }

    int getFrameCount() {
        return anim < frames.length ? frames[anim].length : 0;
    }

    // The index-th box (the last one for -1) whose type shares a bit with typeMask, or null.
    byte[] getFrameRect(int a, int f, int typeMask, int index) {
        byte[] boxes = getBoxes(a, f);
        byte[] found = null;
        for (int i = 2; boxes != null && i < boxes.length; i += 6) {
            if ((boxes[i] & typeMask) != 0) {
                found = new byte[] {boxes[i + 1], boxes[i + 2], boxes[i + 3], boxes[i + 4]};
                // An index of -1 never equals 0 here, so the loop runs on and index ends below -1
                // once anything matched.
                if (index-- == 0) {
                    return found;
                }
            }
        }
        // index < -1 only when -1 was asked and a box matched, which returns the last match;
        // asking past the matches gives null.
        return index < -1 ? found : null;
    }

    // view coordinates: the play area is drawn from 28 pixels down
    void draw(int a, int f, int x, int y) {
        drawFrame(a, f, x, y, true);
    }

    // inView true: x, y are view coordinates and drawing stays in the play area; false: screen
    // coordinates with the target's clip as it is.
    void drawFrame(int a, int f, int x, int y, boolean inView) {
        if (inView) {
            // View row 0 lands on screen row 28; the clip keeps the frame to the 100 rows below
            // the HUD.
            drawRegion(a, f, x, y + 28, 0, 28, GameScreen.VIEW_W, 100, false);
        } else {
            drawBoxes(a, f, x, y);
        }
    }

    // Draws the frame cut to the given clip. inView true also keeps it out of the HUD above the
    // play area. The target's clip is left set to the region.
    void drawRegion(int a, int f, int x, int y, int clipX, int clipY, int clipW, int clipH, boolean inView) {
        target.setClip(clipX, clipY, clipW, clipH);
        if (inView) {
            // clipRect intersects, so a clip reaching above row 28 is still cut there.
            target.clipRect(0, 28, GameScreen.VIEW_W, 100);
        }
        drawBoxes(a, f, x, y);
    }

    // Draws a tile; 0x2000 in flips mirrors it across, 0x4000 turns it upside down.
    void drawCell(int tile, int x, int y, int w, int h, int flips) {
        makePalette();
        for (int i = 0; i < 64; i++) {
            // The source pixel is picked per target pixel; both flips together turn the tile half
            // a turn.
            int column = (flips & 0x2000) != 0 ? 7 - i % 8 : i % 8;
            int row = (flips & 0x4000) != 0 ? 7 - i / 8 : i / 8;
            int color = tiles[tile * 64 + row * 8 + column] & 0xff;
            // An alpha nibble of 0 gives a fully clear pixel; any other alpha is drawn opaque.
            buffer[i] = (colors[color] & 0xf000) == 0 ? 0 : 0xff000000 | palette[color];
        }
        // Scan length 8 is one tile row; w and h under 8 draw only the top-left part.
        target.drawRGB(buffer, 0, 8, x, y, w, h, true);
    }

    private byte[] getBoxes(int a, int f) {
        return a >= 0 && a < frames.length && f >= 0 && f < frames[a].length ? frames[a][f] : null;
    }

    private void drawBoxes(int a, int f, int x, int y) {
        byte[] boxes = getBoxes(a, f);
        makePalette();
        for (int i = 2; boxes != null && i < boxes.length; i += 6) {
            int color = boxes[i + 5] & 0xff;
            if (boxes[i] == 0 && (colors[color] & 0xf000) != 0) {
                target.setColor(palette[color]);
                // A type-0 box with bottom above top gets a negative height, and fillRect then
                // draws nothing.
                target.fillRect(x + boxes[i + 1], y + boxes[i + 2], boxes[i + 3] - boxes[i + 1], boxes[i + 4] - boxes[i + 2]);
            }
        }
    }

    private void makePalette() {
        if (paletteIndex == -1) {
            palette = new int[colors.length];
            for (int i = 0; i < colors.length; i++) {
                int c = colors[i];
                // Each 4-bit channel n becomes n * 0x11, so 0xf0f0 turns into 0x00ff00; the alpha
                // bits are masked off, so the short's sign does not matter.
                palette[i] = (c & 0xf00) * 0x1100 | (c & 0xf0) * 0x110 | (c & 0xf) * 0x11;
            }
            paletteIndex = 0;
        }
    }
}
