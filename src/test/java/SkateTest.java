import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.Test;

/** Every skating job, played with the keys on the running MIDlet. */
public class SkateTest {

    // From a new run: "play" (level 1), past the messages, pushed off to full speed.
    static void roll() throws Exception {
        // Stage 1 is level 1 of MakeData's order; play(0) marks nothing finished.
        play(0);
    }

    // The same with the first stages counted as finished: "play" starts the next one.
    static void play(int finished) throws Exception {
        Phone.mainMenu();
        // With finished 0 nothing is filled. play(3) marks entries 0 to 2, and the tests then see
        // level 4.
        java.util.Arrays.fill((byte[]) Phone.get("finishedStages"), 0, finished, (byte) 1);
        Phone.press(Phone.FIRE);
        LevelTest.skate();
        push();
    }

    static void push() throws Exception {
        Phone.press(Phone.RIGHT);
        // Waits up to 5 seconds for action 32, the value every test waits for after a trick,
        // before checking the speed.
        waitFor("currentAction", 32, 5);
        assertEquals(13056, Phone.getInt("speedX"));
    }

    static void at(int x) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (Phone.getInt("targetX") >> 8 < x) {
            assertTrue("x " + x + " not reached", System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
    }

    static void waitFor(String field, int value, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Polled every 2 ms: a value that lasts less than one poll can be missed, and the wait
        // then fails on time. The message reads the field again, so it may show a later value.
        while (Phone.getInt(field) != value) {
            assertTrue(field + " never " + value + ", it is " + Phone.getInt(field), System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
    }

    // A high jump (fire held), then the trick keys as soon as the skater is up.
    static void jump(int... tricks) throws Exception {
        // Fire held 400 ms is the high jump. The trick keys go only after action 2 is seen, so
        // they reach the skater in the air, 60 ms each, in the given order.
        Phone.hold(Phone.FIRE, 400);
        waitFor("currentAction", 2, 2);
        for (int key : tricks) {
            Phone.hold(key, 60);
        }
    }

    static int[] counters() throws Exception {
        return (int[]) Phone.get("counters");
    }

    @Test
    public void jumpsAndLandsATrickWithItsRank() throws Exception {
        roll();
        at(150);
        jump(Phone.RIGHT);
        waitFor("currentAction", 256, 3);
        waitFor("currentAction", 32, 3);
        // a kickflip: 20 points, rank "OK"
        assertEquals(20, Phone.getInt("score"));
        assertEquals(207, Phone.getInt("animFramesLeft"));
    }

    @Test
    public void changesLanesAndStumblesWhenTheLaneIsBlocked() throws Exception {
        roll();
        at(120);
        Phone.press(Phone.UP);
        waitFor("currentLane", 2, 2);
        Phone.press(Phone.DOWN);
        waitFor("currentLane", 3, 2);
        // a box stands in lane 2 at x 600
        at(597);
        Phone.hold(Phone.UP, 60);
        waitFor("currentAction", 4096, 2);
    }

    @Test
    public void speedsUpAndBrakesWhileHeld() throws Exception {
        roll();
        at(150);
        Phone.hold(Phone.LEFT, 1200);
        // After 1200 ms of braking speedX is 0. targetX then stays put for 300 ms, and push()
        // shows the skater can start again.
        assertEquals(0, Phone.getInt("speedX"));
        int x = Phone.getInt("targetX");
        Thread.sleep(300);
        assertEquals(x, Phone.getInt("targetX"));
        push();
    }

    @Test
    public void manualsScoreWhileHeld() throws Exception {
        roll();
        at(100);
        Phone.hold('4', 60);
        waitFor("currentAction", 2048, 2);
        // Types 19 and 20 are worth 2 each in MakeData's points table; the score checks ask for
        // more than that.
        assertEquals(19, ((byte[]) Phone.get("availableTypes"))[0]);
        Thread.sleep(200);
        assertTrue(Phone.getInt("pendingScore") > 2);
        waitFor("currentAction", 32, 3);
        int score = Phone.getInt("score");
        assertTrue(score > 2);
        Phone.hold('3', 60);
        waitFor("currentAction", 1024, 2);
        assertEquals(20, ((byte[]) Phone.get("availableTypes"))[0]);
        waitFor("currentAction", 32, 3);
        assertTrue(Phone.getInt("score") > score);
    }

    @Test
    public void airTricksChainIntoACombo() throws Exception {
        roll();
        at(150);
        jump(Phone.RIGHT, '7');
        waitFor("currentAction", 256, 3);
        assertEquals(2, ((int[]) Phone.get("comboState"))[1]);
        waitFor("currentAction", 32, 3);
        // kickflip 20, heelflip (half of its 25 if it lands unfinished), combo bonus 200
        assertTrue(Phone.getInt("score") >= 232);
        assertEquals(1, counters()[3]);
    }

    @Test
    public void grindsTheRail() throws Exception {
        roll();
        // the rail runs from x 400 to 448, 6 pixels above lane 3
        at(360);
        // Jumping at 360 puts the skater in the air before the rail starts at 400; the press at
        // 392 comes over the rail's first pixels.
        Phone.hold(Phone.FIRE, 300);
        at(392);
        Phone.hold(Phone.FIRE, 60);
        waitFor("currentAction", 128, 2);
        assertEquals(13, ((byte[]) Phone.get("availableTypes"))[0]);
        waitFor("currentAction", 32, 5);
        assertTrue(Phone.getInt("score") > 20);
        assertEquals(1, counters()[1]);
    }

    @Test
    public void itemsCountOnlyWithTheirTrickAndTheGoalItemCounts() throws Exception {
        // stage 4 has a goal item
        play(3);
        // Stage index 3 plays level id order[3] = 4 in MakeData.makeL, which is not a tutorial and
        // so has a goal item.
        assertEquals(4, Phone.getInt("currentLevel"));
        int[] timers = (int[]) Phone.get("entityTimers");
        // the item at 260 is taken rolling by: 100 points
        at(280);
        assertTrue(timers[0] != -1);
        // The item at 260 stores 1 as points / 100, so it gives 100.
        assertEquals(100, Phone.getInt("pendingLines"));
        // the one at 560 hangs in the air and needs a kickflip
        at(520);
        // No trick keys means no kickflip, so the item at 560 must stay untaken (timer -1, checked
        // after landing).
        jump();
        // every pose shown in the air is a frame the skater's sheet has
        Object sheet = Phone.get("playerSprite");
        java.lang.reflect.Field frames = sheet.getClass().getDeclaredField("frames");
        frames.setAccessible(true);
        while (Phone.getInt("currentAction") != 256) {
            // fallbackFrame is checked only while frameIndex is -1. It must be below the frame
            // count of animation animId. frames is private, hence the reflection.
            if (Phone.getInt("frameIndex") == -1) {
                assertTrue(((byte[][][]) frames.get(sheet))[Phone.getInt("animId")].length > Phone.getInt("fallbackFrame"));
            }
            Thread.sleep(5);
        }
        waitFor("currentAction", 32, 3);
        assertEquals(-1, timers[1]);
        // the goal item at 860, past a box at 700 to jump
        at(650);
        jump();
        at(880);
        assertEquals(1, Phone.getInt("chainCount"));
        assertTrue(timers[2] != -1);
    }

    @Test
    public void bailsInAHoleAndStartsAgainAtTheCheckpoint() throws Exception {
        roll();
        // lane 1 has a hole from x 768
        at(650);
        Phone.press(Phone.UP);
        waitFor("currentLane", 2, 2);
        Phone.press(Phone.UP);
        waitFor("currentLane", 1, 2);
        waitFor("currentAction", 1, 5);
        assertEquals(9, counters()[6]);
        // the checkpoint of the second half is at x 640
        waitFor("currentAction", 32, 10);
        // 640 is half the level width (1280 / 2), the restart point of the second checkpoint
        // segment.
        assertEquals(640 << 8, Phone.getInt("targetX"));
        assertEquals(3, Phone.getInt("currentLane"));
    }

    @Test
    public void missedGoalsLeadToTheAfterLevelMenu() throws Exception {
        play(3);
        // no goal item: the fail text, the results, then restart or main menu
        waitFor("messageId", 93, 40);
        Phone.waitForState(4, 2);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitForState(23, 5);
        assertEquals(0, ((byte[]) Phone.get("finishedStages"))[3]);
        Phone.press(Phone.FIRE);
        Phone.waitForState(9, 5);
        assertEquals(4, Phone.getInt("currentLevel"));
    }

    @Test
    public void pauseMenuContinuesRestartsHelpsSwitchesSoundAndExits() throws Exception {
        roll();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(5, 2);
        int x = Phone.getInt("targetX");
        Thread.sleep(300);
        // targetX unchanged over 300 ms shows skating halts while paused.
        assertEquals(x, Phone.getInt("targetX"));
        // continue
        Phone.press(Phone.FIRE);
        Phone.waitForState(3, 2);
        // help, and back to the menu
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(5, 2);
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitForState(14, 2);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(5, 2);
        // sound off, the fifth entry
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals(1, ((byte[]) Phone.get("options"))[0]);
        assertEquals("Sound Off", ((String[]) Phone.get("optionLabels"))[4]);
        // restart asks first: no, then yes
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(5, Phone.getInt("menuMode"));
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.getInt("menuMode"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        LevelTest.skate();
        // main menu, then exit, each with yes
        LevelTest.quit();
        Phone.press(Phone.FIRE);
        LevelTest.skate();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(5, 2);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitForState(1, 2);
    }

    @Test
    public void reachedStagesArePlayedFromTheStageListThenItsMenu() throws Exception {
        Phone.mainMenu();
        // stage 2 finished: stages 1 and 2 can be chosen, the rest are grey
        ((byte[]) Phone.get("finishedStages"))[1] = 1;
        MenuTest.open(1, 22);
        assertEquals(2, Phone.getInt("maxSelectable"));
        for (int i = 0; i < 2; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals(22, Phone.getInt("gameState"));
        // the list is built again with the first entry chosen
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        LevelTest.skate();
        assertEquals(2, Phone.getInt("currentLevel"));
        push();
        // the end: the record message, the count-up is skipped, then the stage's menu
        waitFor("messageId", -4, 40);
        Phone.waitForState(4, 2);
        Phone.press(Phone.FIRE);
        Phone.waitForState(12, 5);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(9, 5);
        assertEquals(2, Phone.getInt("currentLevel"));
    }

    @Test
    public void theLastLevelEndsTheGameAndRaisesTheDifficulty() throws Exception {
        play(13);
        // Stage index 13 is the last record, level id order[13] = 8, whose next id is 255.
        assertEquals(8, Phone.getInt("currentLevel"));
        at(650);
        jump();
        waitFor("messageId", 92, 40);
        Phone.waitForState(4, 2);
        // Presses FIRE until state 4 is left, however many presses the results take.
        while (Phone.getInt("gameState") == 4) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitForState(17, 5);
        Thread.sleep(1500);
        Phone.press(Phone.FIRE);
        Phone.waitForState(8, 5);
        assertEquals(1, ((byte[]) Phone.get("options"))[2]);
    }

    @Test
    public void hiddenWhileSkatingItComesBackPaused() throws Exception {
        roll();
        // a call takes the screen, then gives it back
        Display display = Phone.display().getDisplay();
        Displayable screen = display.getCurrent();
        // Showing another Displayable hides the game canvas; getting the screen back must lead to
        // the pause menu (state 5, menuMode 1).
        display.setCurrent(new Form("call"));
        Thread.sleep(300);
        display.setCurrent(screen);
        Phone.waitForState(5, 3);
        assertEquals(1, Phone.getInt("menuMode"));
    }

    @Test
    public void finishedLevelAndBestScoreAreKeptAcrossRuns() throws Exception {
        roll();
        waitFor("messageId", 92, 40);
        int score = Phone.getInt("score");
        Phone.restart();
        Phone.waitForState(26, 10);
        assertEquals(1, ((byte[]) Phone.get("finishedStages"))[0]);
        byte[] stats = (byte[]) Phone.get("bestScores");
        // Two bytes, high byte first; & 0xff undoes Java's signed bytes. A score of 300 is stored
        // as 1, 44.
        assertEquals(score, (stats[0] & 0xff) << 8 | stats[1] & 0xff);
    }
}
