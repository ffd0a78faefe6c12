/*
 * Drives the running game through Phone with key presses. Each of the 14 stage list entries is
 * opened and its loaded level is checked against levelOrder and the level's sizes. Level one is
 * skated from a single RIGHT press until its end message, its results and the next level's screen.
 * Every wait has a clock deadline, so a game stuck in one state fails the test instead of hanging
 * it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Levels load from the resource files and can be skated to their end. */
public class LevelTest {

    // From the stage screen of a level just chosen: past the tip and the messages, standing.
    static void skate() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // flags is read again on each pass, so an array that the game assigns anew is still seen.
        boolean[] flags = (boolean[]) Phone.get("flags");
        while (Phone.getInt("gameState") != 3 || Phone.getInt("currentAction") != 32 || Phone.getInt("messageId") != -1
                || flags[13] || flags[15] || flags[18]) {
            assertTrue("stage screen left in state " + Phone.getInt("gameState") + ", action " + Phone.getInt("currentAction")
                + ", message " + Phone.getInt("messageId"), System.currentTimeMillis() < end);
            int state = Phone.getInt("gameState");
            // FIRE moves past the screens of states 9, 4 and 10 until the skater is standing in
            // play.
            if (state == 9 || state == 4 || state == 10) {
                Phone.press(Phone.FIRE);
            }
            Thread.sleep(20);
            flags = (boolean[]) Phone.get("flags");
        }
    }

    @Test
    public void everyStageLoadsFromTheStageList() throws Exception {
        Phone.mainMenu();
        // The first 14 entries of finishedStages, one for each listed stage, are set before the
        // list opens.
        java.util.Arrays.fill((byte[]) Phone.get("finishedStages"), 0, 14, (byte) 1);
        byte[] order = (byte[]) Phone.get("levelOrder");
        for (int stage = 0; stage < 14; stage++) {
            MenuTest.open(1, 22);
            for (int i = 0; i < stage; i++) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.FIRE);
            // the record message, then the level
            Phone.waitForState(4, 10);
            assertEquals(order[stage], Phone.getInt("currentLevel"));
            assertEquals(1280 << 8, Phone.getInt("levelWidth"));
            assertEquals(5, Phone.getInt("entryCount"));
            assertEquals(4, Phone.getInt("linkCount"));
            assertTrue(Phone.getInt("entityCount") >= 2);
            Phone.press(Phone.FIRE);
            Phone.waitForState(3, 5);
            quit();
        }
    }

    // From a level: pause, main menu, yes.
    static void quit() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(5, 5);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitForState(8, 5);
    }

    @Test
    public void levelOneIsSkatedToItsResultsAndTheNextLevel() throws Exception {
        Phone.mainMenu();
        Phone.press(Phone.FIRE);
        skate();
        assertEquals(1, Phone.getInt("currentLevel"));
        // One RIGHT press is the only input. The loop then allows up to 40 seconds for message 92
        // to appear.
        Phone.press(Phone.RIGHT);
        // the end zone: the level's success text
        long end = System.currentTimeMillis() + 40000;
        while (Phone.getInt("messageId") != 92) {
            assertTrue("no end reached", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        Phone.waitForState(4, 2);
        Phone.press(Phone.FIRE);
        // FIRE on the results screen sets messageId to -2.
        assertEquals(-2, Phone.getInt("messageId"));
        assertEquals("Level complete!", Phone.text(148));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitForState(16, 5);
        assertEquals(2, Phone.getInt("currentLevel"));
        assertEquals(1, ((byte[]) Phone.get("finishedStages"))[0]);
        byte[] stats = (byte[]) Phone.get("bestScores");
        // The first best score, read as two big-endian bytes in the same way readBestScore reads
        // them, must be above 0.
        assertTrue(((stats[0] & 0xff) << 8 | stats[1] & 0xff) > 0);
    }
}
