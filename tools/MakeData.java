import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the game's four resource files "/d", "/l", "/o" and "/t" into the folder given, byte for
 * byte at the offsets GameScreen reads them from. Pictures, frames and tiles are blank one-colour
 * placeholders; sheets are in the format Layer.java describes.
 *
 *   java tools/MakeData.java src/main/resources
 */
public class MakeData {

    // A resource file of a fixed size, written from a cursor.
    static class Out {
        /**
         * Fixed size: writing past it throws ArrayIndexOutOfBoundsException, and bytes never
         * written stay 0.
         */
        final byte[] data;
        int pos;

        Out(int size) {
            data = new byte[size];
        }

        Out at(int offset) {
            pos = offset;
            return this;
        }

        /**
         * Keeps only the low 8 bits: -7 is written as 0xf9, and 300 as 44.
         */
        Out b(int... values) {
            for (int v : values) {
                data[pos++] = (byte) v;
            }
            return this;
        }

        /**
         * 16 bits, low byte first: 0x1234 is written as 0x34, 0x12. Higher bits are lost.
         */
        Out s(int... values) {
            for (int v : values) {
                b(v & 0xff, v >> 8 & 0xff);
            }
            return this;
        }

        Out bytes(byte[] values) {
            System.arraycopy(values, 0, data, pos, values.length);
            pos += values.length;
            return this;
        }

        /**
         * Checks only that a section does not run past its slot; a shorter one leaves zeros up to
         * the next at().
         */
        void check(int end, String what) {
            if (pos > end) {
                throw new IllegalStateException(what + " ends at " + pos + ", past " + end);
            }
        }
    }

    // path kinds
    static final int RAIL = 1, RAMP = 2, BOX = 3, LEDGE = 9;
    // lane surface codes for lanes 0 to 5 (GameScreen.dirOffsets)
    static final int[] LANE = {5, 8, 4, 6, 10, 14};
    // y of lane 1's surface; lanes below it follow 8 pixels apart
    static final int LANE_Y = 184;
    static final int BLOCK_W = 8, AREA_BLOCKS = 20, HOLE_BLOCK = 12;

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        dir.mkdirs();
        write(new File(dir, "d"), makeD());
        write(new File(dir, "l"), makeL());
        write(new File(dir, "o"), makeO());
        write(new File(dir, "t"), makeT());
    }

    static void write(File file, Out out) throws Exception {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(out.data);
        }
    }

    /**
     * The PNG's length depends on ImageIO; the check() after each call keeps it inside its slot.
     */
    static byte[] png(int width, int height, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    // ---- "/d": pictures, tables, texts, sounds

    static Out makeD() throws Exception {
        Out d = new Out(8112);
        // the splash, drawn at 23,53: 82x22 in the middle of the screen
        d.at(2).bytes(png(82, 22, 0xc00000)).check(524, "splash");
        // behind the main menu, drawn at 0,34 down to the banner at 105
        d.at(524).bytes(png(128, 71, 0x3060a0)).check(1453, "menu picture");
        d.at(1453);
        // [0] main-menu entries: play, stage list, options, help, about, exit
        block(d, new int[] {0, 1, 3, 19, 4, 5});
        // [1] points per trick tile type, 0 to 20
        block(d, new int[] {10, 20, 40, 0, 0, 25, 25, 30, 15, 20, 25, 10, 20, 2, 2, 2, 2, 2, 2, 2, 2});
        // [2] multiplier per path kind, read while grinding a solid piece
        int[] multiplier = new int[105];
        java.util.Arrays.fill(multiplier, 1);
        multiplier[LEDGE] = 2;
        block(d, multiplier);
        // [3] flags per path kind: 4 land/grind on top, 2 ramp, 16 solid sides
        int[] flags = new int[105];
        flags[RAIL] = 4;
        flags[RAMP] = 2;
        flags[BOX] = 16;
        flags[LEDGE] = 4 | 16;
        block(d, flags);
        d.check(1698, "tables");
        String[] texts = texts();
        // The count covers only the characters, not the 0 after each text: "Play" adds 4 but takes
        // 5 bytes.
        int length = 0;
        for (String text : texts) {
            length += text.length();
        }
        d.at(1698).s(length);
        for (String text : texts) {
            for (char c : text.toCharArray()) {
                // One byte per char, so only chars up to 255 are written unchanged.
                d.b(c);
            }
            d.b(0);
        }
        d.check(7849, "texts");
        // nine sounds, a few bytes each
        for (int i = 0; i < 9; i++) {
            d.s(4).b(2, 0x40 + i, 4, 0);
        }
        d.check(8112, "sounds");
        return d;
    }

    static void block(Out d, int[] values) {
        // A 16-bit count, then one byte per value, so each value must fit in a byte.
        d.s(values.length);
        d.b(values);
    }

    static final String[] LEVEL_NAMES = {"First Roll", "Jump", "Grind", "Main Street", "Car Park", "Docks",
        "Old Town", "Market", "Park", "Plaza", "Bridge", "Mall", "Harbour", "Rooftops"};

    // first text id of each level: name, intro, score goal, item goal, an empty end
    static int levelText(int stage) {
        // Five ids per stage: stage 0 uses 22 to 26, and stage 13 uses 87 to 91, right below
        // SUCCESS_TEXT 92.
        return 22 + stage * 5;
    }

    static final int SUCCESS_TEXT = 92, FAIL_TEXT = 93;

    static String[] texts() {
        String[] t = new String[300];
        // Ids without a text stay empty and are written as a lone 0 byte.
        java.util.Arrays.fill(t, "");
        String[][] fixed = {
            {"0", "Play"}, {"1", "Stages"}, {"2", "Reset progress"}, {"3", "Options"}, {"4", "About"},
            {"5", "Exit"}, {"6", "Sure?"}, {"7", "Yes"}, {"8", "No"}, {"9", "Sound"}, {"10", "Tutorial"},
            {"11", "Difficulty"}, {"12", "Back"}, {"13", "On"}, {"14", "Off"}, {"15", "Easy"},
            {"16", "Normal"}, {"17", "Hard"}, {"18", "Main menu"}, {"19", "Help"}, {"20", "Restart"},
            {"21", "Stage list"},
            {"129", "Press 6 to roll"}, {"145", "Press 5"}, {"146", "Stage"}, {"147", "5: skip"},
            {"148", "Level complete!"}, {"149", "Level over"}, {"150", "\nAir tricks"},
            {"151", "\nGrinds"}, {"152", "\nManuals"}, {"153", "\nCombos"}, {"154", "\nTransfers"},
            {"155", "\nItems"}, {"156", "\nStyle"}, {"157", "Record:"}, {"158", " points"},
            {"159", "New record"}, {"160", "No new record"}, {"161", "No record yet"},
            {"202", "Skate!"}, {"203", "Insane!"}, {"204", "Great!"}, {"205", "Good"}, {"206", "Nice"},
            {"207", "OK"}, {"208", "Bail!"}, {"209", "Ouch!"}, {"210", "Slam!"}, {"211", "Style -1"},
            {"212", "5:Jump, grind"}, {"213", "6:Faster, flip"}, {"214", "4:Manual, brake"},
            {"215", "3:Nose manual"}, {"216", "2 8:Change lane"}, {"217", "1 7 9:Air tricks"},
            {"218", "Hold 4:Grab"}, {"219", "Soft:Pause"},
            {"220", "A skateboarding game"}, {"221", "for phones"}, {"222", "128x128"},
            {"223", "Skate the streets"}, {"224", "Jump, grind and"}, {"225", "flip your way"},
            {"226", "to the end of"}, {"227", "every stage"}, {"228", "Score points"},
            {"229", "with tricks"}, {"230", "Collect items"}, {"231", "on the way"},
            {"232", "Reach the goals"}, {"233", "to go on"}, {"234", "Thanks for"},
            {"235", "playing!"}, {"236", "Options keep"}, {"237", "your sound and"},
            {"238", "difficulty"}, {"239", "Next up:"}, {"240", "Street stages"},
            {"241", "Park stages"}, {"242", "You did it!"}, {"243", "All stages skated."},
            {"244", "Try the next difficulty!"},
            {"245", "Ollie"}, {"246", "Kickflip"}, {"247", "Double flip"}, {"250", "Heelflip"},
            {"251", "Shove-it"}, {"252", "Impossible"}, {"253", "Grab"}, {"254", "Long grab"},
            {"255", "Tail grab"}, {"256", "Transfer"}, {"257", "Airwalk"}, {"258", "50-50"},
            {"259", "Nosegrind"}, {"260", "5-0"}, {"261", "Crooked"}, {"262", "Boardslide"},
            {"263", "Lipslide"}, {"264", "Manual"}, {"265", "Nose manual"},
            {"266", "Learn the moves, easy does it."}, {"267", "Learn the moves."},
            {"268", "Learn the moves, no mercy."}, {"269", "Goals:"}, {"271", "Select"},
            {"284", "Welcome"}, {"285", "to the streets."}, {"286", ""}, {"287", "Roll, jump,"},
            {"288", "grind and flip"}, {"289", "to the end"}, {"290", "of every"}, {"291", "stage."},
            {"292", "Ready?"}, {"293", ""}, {"294", "Here"}, {"295", "we"}, {"296", "go!"},
            {"297", "Play with sound?"},
            {"" + SUCCESS_TEXT, "Goals reached!"}, {"" + FAIL_TEXT, "Goals missed. Try again!"},
        };
        for (String[] entry : fixed) {
            // A later entry for the same id wins. The success and fail ids go in as strings
            // through "" +.
            t[Integer.parseInt(entry[0])] = entry[1];
        }
        String[] tips = {"Roll", "Press 6 to push off and roll faster.", "Jump", "Hold 5, let go to jump higher.",
            "Grind", "Press 5 in the air over a rail to grind it.", "Lanes", "2 and 8 change lane.",
            "Manual", "Press 4 to balance on the back wheels.", "Brake", "Hold 4 to slow down.",
            "Flip", "In the air press 6, 7 or 9 for a flip.", "Combo", "Chain tricks for a combo bonus.",
            "Items", "Skate through items for points.", "Goal", "Some items need a trick first.",
            "Ramp", "Roll up a ramp to fly off its end.", "Boxes", "Jump over boxes or you stumble.",
            "Land", "Finish a trick before you land.", "Pause", "The right soft key pauses.",
            "Record", "Beat your best score on a stage.", "Ready?", "Get ready to skate!",
            "Style", "Falls cost style points.", "Grab", "Hold 4 in the air for a long grab.",
            "Nose", "3 starts a nose manual.", "Stages", "Finished stages can be played again."};
        // 20 title-and-text pairs fill ids 162 to 201, just below 202.
        for (int i = 0; i < tips.length; i++) {
            t[162 + i] = tips[i];
        }
        for (int stage = 0; stage < 14; stage++) {
            int id = levelText(stage);
            t[id] = LEVEL_NAMES[stage];
            t[id + 1] = "Stage " + (stage + 1) + ": " + LEVEL_NAMES[stage] + ". Skate to the end.";
            t[id + 2] = "Score #points";
            t[id + 3] = stage < 3 ? "" : "Grab the star";
        }
        return t;
    }

    // ---- "/l": map blocks, collision, levels and areas

    static Out makeL() {
        Out l = new Out(16569);
        // front block 0: a street of five lanes, one tile row each, and a kerb below; block 1 the
        // same with a hole (tile 3, collision cell 6) across lane 1
        for (int block = 0; block < 2; block++) {
            // Width 8 and height 6, then 48 tile bytes and 48 collision bytes, row by row.
            l.b(BLOCK_W, 6);
            for (int row = 0; row < 6; row++) {
                for (int column = 0; column < BLOCK_W; column++) {
                    // Row 5 is the kerb (tile 2), and block 1 puts hole tile 3 in row 0; the other
                    // rows alternate tiles 0 and 1.
                    l.b(row == 5 ? 2 : block == 1 && row == 0 ? 3 : row % 2);
                }
            }
            for (int row = 0; row < 6; row++) {
                for (int column = 0; column < BLOCK_W; column++) {
                    // Rows 0 to 4 point at collision cells 1 to 5 (6 for the hole), and the kerb
                    // gets 255.
                    l.b(row == 5 ? 255 : block == 1 && row == 0 ? 6 : row + 1);
                }
            }
        }
        // the other 71 front blocks are empty 1x1 blocks
        for (int n = 2; n < 73; n++) {
            l.b(1, 1, 255, 255);
        }
        // back block 0: a house front of walls and windows
        l.b(BLOCK_W, 5);
        for (int row = 0; row < 5; row++) {
            for (int column = 0; column < BLOCK_W; column++) {
                l.b(row > 0 && row < 4 && column % 3 == 1 ? 1 : 0);
            }
        }
        // (8 * 5 - 1) >> 2 is 9, since the shift binds looser than the minus, so ten zero bytes
        // follow.
        l.bytes(new byte[1 + (BLOCK_W * 5 - 1 >> 2)]);
        for (int n = 1; n < 56; n++) {
            l.b(1, 1, 255, 0);
        }
        l.check(9492, "map blocks");
        // collision cells: 1 to 5 are lanes 1 to 5 (all four quarters: plain surface, lane code,
        // full mask), 6 a hole in lane 1 (surface kind 4: a fall), the rest empty
        l.at(9492);
        // 100 cells of 8 bytes end exactly at 10292, where the shape starts.
        for (int cell = 0; cell < 100; cell++) {
            // Kind from bit 10 up, lane code in bits 6 to 9: cell 1 is 1 << 10 | 8 << 6 = 1536,
            // and cell 6 is 4 << 10 | 8 << 6 = 4608.
            int value = cell >= 1 && cell <= 5 ? 1 << 10 | LANE[cell] << 6 : cell == 6 ? 4 << 10 | LANE[1] << 6 : 0;
            l.s(value, value, value, value);
        }
        // shape 0: a full 4x4 mask
        l.at(10292).b(0xff, 0xff);
        l.at(10308);
        int[] order = {1, 2, 3, 4, 5, 6, 10, 7, 100, 101, 103, 11, 102, 8};
        for (int stage = 0; stage < 14; stage++) {
            // 255 after the last stage marks that no level follows.
            int next = stage == 13 ? 255 : order[stage + 1];
            chunk(l, level(order[stage], 1 + stage % 9, next, stage));
        }
        l.check(14794, "levels");
        l.at(14794);
        for (int area = 1; area <= 9; area++) {
            chunk(l, area(area));
        }
        l.check(16569, "areas");
        return l;
    }

    static void chunk(Out out, Out record) {
        // The length counts its own 2 bytes. Only the written part of the record is copied, not
        // the rest of its buffer.
        out.s(record.pos + 2);
        out.bytes(java.util.Arrays.copyOf(record.data, record.pos));
    }

    static int laneY(int lane) {
        return LANE_Y + (lane - 1) * 8;
    }

    static Out level(int id, int area, int next, int stage) {
        Out r = new Out(400);
        int text = levelText(stage);
        // 20 blocks × 8 tiles × 8 pixels = 1280.
        int width = AREA_BLOCKS * BLOCK_W * 8;
        r.b(id, area, next).s(text);
        // checkpoint segments: first x, last x, where a fall there starts again
        r.b(2).s(0, width / 2 - 1, 48, width / 2, width, width / 2);
        // items: x, height above the lane, type (lane) and flags, props, buttons, points / 100
        boolean tutorial = stage < 3;
        // Tutorial stages 0 to 2 get no goal item, so they have two items instead of three.
        r.b(tutorial ? 2 : 3);
        r.s(260).b(4, 3).b(0).b(1);
        // an item that only counts with a kickflip (trick type 1) in the queue
        r.s(560).b(14, 3 | 1 << 5, 1).b(1).b(3);
        if (!tutorial) {
            // the goal item
            r.s(860).b(4, 3 | 8).b(0).b(2);
        }
        // header: intro text, goals per difficulty, goal items needed, success and fail texts
        int goal = tutorial ? 0 : 200;
        // Goals of 200, 400 and 600 by difficulty; tutorials need no score and no item.
        r.s(text + 1, goal, goal * 2, goal * 3).b(tutorial ? 0 : 1).s(SUCCESS_TEXT, FAIL_TEXT);
        // path pieces (x and y stored doubled): a rail, two boxes, a ramp, a ledge
        r.b(5);
        // The rail sits at x 400 on lane 3's surface, y 184 + 16 = 200, stored as 800 and 400.
        r.s(400 * 2, laneY(3) * 2).b(RAIL);
        r.s(600 * 2, laneY(2) * 2).b(BOX);
        r.s(700 * 2, laneY(3) * 2).b(BOX);
        r.s(1000 * 2, laneY(3) * 2).b(RAMP);
        r.s(1100 * 2, laneY(1) * 2).b(LEDGE);
        return r;
    }

    static Out area(int id) {
        Out r = new Out(200);
        r.b(id);
        // decor: a post every 256 pixels, standing on the house line
        r.b(4);
        for (int i = 0; i < 4; i++) {
            // Posts at x 100, 356, 612 and 868, y 150, stored doubled.
            r.s((100 + i * 256) * 2, (LANE_Y - 34) * 2).b(0);
        }
        r.b(AREA_BLOCKS);
        for (int i = 0; i < AREA_BLOCKS; i++) {
            // Area block 12 uses front block 1, the one with the hole: x 768 to 831.
            r.b(i == HOLE_BLOCK ? 1 : 0);
        }
        r.b(AREA_BLOCKS);
        for (int i = 0; i < AREA_BLOCKS; i++) {
            r.b(0, 0);
        }
        return r;
    }

    // ---- "/o": sprite sheets

    static Out makeO() {
        Out o = new Out(17410);
        // decor links: a post
        List<int[][]> decor = new ArrayList<>();
        decor.add(new int[][] {{0, 0, 0, 4, 34, 1}});
        sheet(o.at(0), new int[] {0xf444, 0xf888}, decor, 1).check(625, "decor");
        // path kinds: boxes of type 8 are the surface (initTables) and the solid sides
        List<int[][]> paths = new ArrayList<>();
        for (int n = 0; n < 105; n++) {
            paths.add(new int[0][]);
        }
        paths.set(RAIL, new int[][] {{0, 0, -7, 48, -5, 1}, {0, 4, -5, 6, 0, 1}, {0, 42, -5, 44, 0, 1},
            {8, 0, -6, 48, -6, 0}});
        paths.set(BOX, new int[][] {{0, 0, -6, 8, 0, 2}, {8, 0, -6, 8, 0, 0}});
        paths.set(RAMP, new int[][] {{0, 4, -3, 12, 0, 2}, {0, 12, -6, 20, 0, 2}, {0, 20, -9, 28, 0, 2},
            {0, 28, -12, 32, 0, 2}, {8, 0, 0, 32, -12, 0}});
        paths.set(LEDGE, new int[][] {{0, 0, -8, 40, 0, 2}, {8, 0, -8, 2, 0, 0}, {16, 0, -8, 40, -8, 0}});
        sheet(o.at(625), new int[] {0, 0xfccc, 0xfa74}, paths, 1).check(7216, "path kinds");
        // items 0 (plain) and 1 (needs a trick), markers 3, 6 and 9, arrows 3 (down) and 4 (up)
        List<int[][]> cells = new ArrayList<>();
        for (int n = 0; n < 10; n++) {
            cells.add(new int[0][]);
        }
        cells.set(0, new int[][] {{0, -3, -8, 3, -2, 1}, {8, -4, -9, 4, -1, 0}});
        cells.set(1, new int[][] {{0, -3, -8, 3, -2, 2}, {8, -4, -9, 4, -1, 0}});
        cells.set(3, new int[][] {{0, 0, 0, 7, 4, 3}, {0, 2, 4, 5, 6, 4}});
        cells.set(4, new int[][] {{0, 2, 0, 5, 2, 4}, {0, 0, 2, 7, 6, 3}});
        cells.set(6, new int[][] {{0, -2, -6, 2, 0, 3}});
        cells.set(9, new int[][] {{0, -2, -6, 2, 0, 4}});
        sheet(o.at(7216), new int[] {0, 0xfff0, 0xf0f0, 0xfb20, 0xfd88}, cells, 1).check(7606, "items");
        // the skater: every animation the code plays, one body box per frame
        List<int[][]> skater = new ArrayList<>();
        for (int n = 0; n < 47; n++) {
            skater.add(new int[][] {{0, -3, -14, 3, 0, 1}, {0, -5, -2, 5, 0, 2}});
        }
        skater.set(46, new int[][] {{0, -4, -3, 0, 3, 1}});
        o.at(7606);
        o.b(3).s(0, 0xf22f, 0xf222).b(skater.size());
        for (int n = 0; n < skater.size(); n++) {
            // the speed-up runs 14 frames, the walk 16, landings 3; the jumps (8, 11: poses up to
            // 5), tricks (31 to 42) and falls 6
            int count = n == 5 ? 14 : n == 43 ? 16 : n == 13 || n == 14 ? 3
                : n == 8 || n == 11 || n == 15 || n == 16 || n > 30 && n < 43 ? 6 : 4;
            frames(o, skater.get(n), count);
        }
        o.check(17097, "skater");
        // shadow poses 0 to 8
        List<int[][]> shadows = new ArrayList<>();
        for (int n = 0; n < 9; n++) {
            shadows.add(new int[][] {{0, -5, -1, 5, 1, 1}});
        }
        sheet(o.at(17097), new int[] {0, 0xf333}, shadows, 1).check(17410, "shadows");
        return o;
    }

    static Out sheet(Out o, int[] colors, List<int[][]> anims, int frameCount) {
        // Colours take 16 bits each, and every animation here gets the same frame count.
        o.b(colors.length).s(colors).b(anims.size());
        for (int[][] boxes : anims) {
            frames(o, boxes, frameCount);
        }
        return o;
    }

    static void frames(Out o, int[][] boxes, int count) {
        o.b(count);
        for (int f = 0; f < count; f++) {
            // Each frame is a 0 byte, the box count, then 6 bytes per box; negative coordinates go
            // in as two's-complement bytes.
            o.b(0, boxes.length);
            for (int[] box : boxes) {
                o.b(box);
            }
        }
    }

    // ---- "/t": tile sheets

    static Out makeT() {
        Out t = new Out(14224);
        // front: two street greys, a kerb and a hole
        tiles(t.at(0), new int[] {0xf555, 0xf666, 0xf999, 0xf111}).check(5624, "front tiles");
        // back: wall and window, for levels below 100 and from 100
        tiles(t.at(5624), new int[] {0xf963, 0xf9bd}).check(10115, "back tiles");
        tiles(t.at(10115), new int[] {0xf696, 0xf9bd}).check(14192, "back tiles 100");
        // no front tile lets the back tile show through
        t.at(14192).bytes(new byte[32]);
        return t;
    }

    static Out tiles(Out t, int[] colors) {
        t.b(colors.length).s(colors).b(colors.length);
        for (int tile = 0; tile < colors.length; tile++) {
            // Tile i is 64 bytes of palette index i, so each tile is one solid colour.
            for (int i = 0; i < 64; i++) {
                t.b(tile);
            }
        }
        return t;
    }
}
