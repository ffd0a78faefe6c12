/*
 * Tests static GameScreen rules by calling them directly instead of through the running game: key
 * states and key masks, text wrapping, marker replacement, chunk reading, and saving and loading
 * the record store. Phone.device is called only so that the emulator's device exists. Each test
 * sets the statics it reads, and the store tests delete store "s" first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules GameScreen's jobs rest on that need no resource file. */
public class RulesTest {

    @BeforeClass
    public static void device() throws Exception {
        Phone.device();
    }

    /**
     * Steps keyStates the way one game frame does (update, copy, end), so each call returns the
     * states of one frame.
     */
    static byte[] frame() {
        GameScreen.updateKeyStates();
        byte[] states = GameScreen.keyStates.clone();
        GameScreen.endKeyStates();
        return states;
    }

    @Test
    public void keysGoThroughPressedHeldReleasedAndUp() {
        GameScreen screen = new GameScreen();
        GameScreen.gameState = 8;
        screen.keyPressed(-5);
        // FIRE uses slot 4, which goes 1 on the press frame, 2 while held, 3 after the release and
        // then 0.
        assertEquals(1, frame()[4]);
        assertEquals(2, frame()[4]);
        screen.keyReleased(-5);
        assertEquals(3, frame()[4]);
        assertEquals(0, frame()[4]);
        // a tap within one frame still shows as pressed, then released
        screen.keyPressed('5');
        screen.keyReleased('5');
        assertEquals(1, frame()[13]);
        assertEquals(3, frame()[13]);
        assertEquals(0, frame()[13]);
        // the soft keys and '#' have their own slots; unknown keys none
        assertEquals(1 << 22, GameScreen.keyToMask(-6));
        assertEquals(1 << 21, GameScreen.keyToMask(-7));
        assertEquals(1 << 19, GameScreen.keyToMask('#'));
        assertEquals(0, GameScreen.keyToMask('a'));
    }

    @Test
    public void wrapsTextAtSpacesNewlinesAndLongWords() {
        // Returns the number of lines and leaves the lines in labels.
        assertEquals(2, GameScreen.wrapText("ab\ncd", 112));
        assertEquals("ab", GameScreen.labels[0]);
        assertEquals("cd", GameScreen.labels[1]);
        int width = GameScreen.font.stringWidth("aa");
        assertEquals(2, GameScreen.wrapText("aa bb", width));
        assertEquals("aa", GameScreen.labels[0]);
        assertEquals("bb", GameScreen.labels[1]);
        // a word too wide for a line after a space is cut with a hyphen
        assertTrue(GameScreen.wrapText("a bcdefghijk", GameScreen.font.stringWidth("abcd")) > 2);
        assertEquals("a", GameScreen.labels[0]);
        assertTrue(GameScreen.labels[1].endsWith("-"));
        assertEquals(0, GameScreen.wrapText("", 112));
    }

    @Test
    public void replacesOnlyTheFirstMarker() {
        // Only the first '#' becomes the number, and a space follows it, as the expected "x5 y#"
        // shows.
        assertEquals("x5 y#", GameScreen.replaceMarker("x#y#", '#', 5));
        assertEquals("xy", GameScreen.replaceMarker("xy", '#', 5));
    }

    @Test
    public void readsChunksWhoseSizeCountsItself() {
        // Reading from offset 1 gives two chunks. The size 4, read little-endian from bytes 4 and
        // 0, covers its own two size bytes plus the payload 7, 8. The size 3 covers its two bytes
        // plus the payload 9.
        GameScreen.resourceData = new byte[] {9, 4, 0, 7, 8, 3, 0, 9};
        byte[][] chunks = GameScreen.readChunks(1, 2);
        assertArrayEquals(new byte[] {7, 8}, chunks[0]);
        assertArrayEquals(new byte[] {9}, chunks[1]);
    }

    static void deleteStore() {
        try {
            RecordStore.deleteRecordStore("s");
        } catch (Exception e) {
            // no store yet
        }
    }

    @Test
    public void savesAndLoadsProgressStatsAndOptions() throws Exception {
        GameScreen.initArrays();
        deleteStore();
        // no store: zeros, and a new store with the three records
        GameScreen.flags[7] = false;
        GameScreen.loadRecords();
        assertTrue(GameScreen.flags[7]);
        assertEquals(3, RecordStore.openRecordStore("s", false).getNumRecords());
        GameScreen.finishedStages[16] = 1;
        GameScreen.bestScores[1] = 44;
        GameScreen.options[2] = 2;
        GameScreen.saveRecords(true);
        // clearSaveData runs between the save and the load, so the values asserted below must come
        // back through the store.
        GameScreen.clearSaveData();
        GameScreen.loadRecords();
        assertEquals(1, GameScreen.finishedStages[16]);
        assertEquals(44, GameScreen.bestScores[1]);
        assertEquals(2, GameScreen.options[2]);
    }

    @Test
    public void aStoreWithoutAllItsRecordsIsWrittenAnew() throws Exception {
        GameScreen.initArrays();
        deleteStore();
        // a save cut short after its first record
        RecordStore store = RecordStore.openRecordStore("s", true);
        store.addRecord(new byte[42], 0, 42);
        store.closeRecordStore();
        // The load that finds one record out of three writes the store anew. The second load then
        // finds all three records and leaves flags[7] false.
        GameScreen.loadRecords();
        // the next start reads the three records the first one wrote
        GameScreen.flags[7] = false;
        GameScreen.loadRecords();
        assertFalse(GameScreen.flags[7]);
        store = RecordStore.openRecordStore("s", false);
        assertEquals(3, store.getNumRecords());
        store.closeRecordStore();
    }
}
