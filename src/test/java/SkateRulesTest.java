/*
 * Tests GameScreen's skating rules by setting its statics and calling one method at a time: combos
 * and landing, per-trick scores, item triggers, goals, choosing the next level and scene, best
 * scores, and motion over frames. These statics outlive a test, so clean resets the scoring ones,
 * and tests that change others, such as fastMode or currentAction, set them back before they end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the skating jobs rest on: scoring, item triggers, goals, the next level, motion. */
public class SkateRulesTest {

    @BeforeClass
    public static void device() throws Exception {
        Phone.device();
    }

    @Before
    public void clean() {
        // Gives every test a cost table of 21 entries, zeroed scores and counters, and options[0]
        // at 1.
        GameScreen.availableTypes = new byte[32];
        GameScreen.clearBuffer();
        GameScreen.counters = new int[9];
        GameScreen.comboState = new int[] {-1, 0};
        GameScreen.costTable = new byte[] {10, 20, 40, 0, 0, 25, 25, 30, 15, 20, 25, 10, 20, 2, 2, 2, 2, 2, 2, 2, 2};
        GameScreen.pendingScore = 0;
        GameScreen.pendingLines = 0;
        GameScreen.lastLines = 0;
        GameScreen.score = 0;
        GameScreen.activeCount = 0;
        GameScreen.options = new byte[4];
        GameScreen.options[0] = 1;
    }

    @Test
    public void chainedTricksEarnTheComboBonusAndLandingBanksThemWithARank() {
        GameScreen.frame = 100;
        GameScreen.pushTile(1);
        assertEquals(-1, GameScreen.comboState[0]);
        // The first trick alone starts no combo. The second one sets comboState to {100, 2}, which
        // is the start frame and the two tricks, and adds a bonus of 200.
        GameScreen.pushTile(5);
        assertArrayEquals(new int[] {100, 2}, GameScreen.comboState);
        assertEquals(200, GameScreen.pendingScore);
        // a transfer chains on without a bonus
        GameScreen.pushTile(11);
        assertEquals(200, GameScreen.pendingScore);
        GameScreen.pendingScore = 600;
        // The landing moves the 600 pending points into score and sets animFramesLeft to 204, the
        // rank for 600. It also counts into counters 0, 3 and 4 and marks availableTypes[0] with
        // -1.
        GameScreen.scoreLanding();
        assertEquals(600, GameScreen.score);
        assertEquals(204, GameScreen.animFramesLeft);
        assertEquals(2, GameScreen.counters[0]);
        assertEquals(1, GameScreen.counters[3]);
        assertEquals(1, GameScreen.counters[4]);
        assertEquals(-1, GameScreen.availableTypes[0]);
        // under 50 is "OK", and the total stops at 65535
        GameScreen.score = 65530;
        GameScreen.pendingScore = 10;
        // 65530 + 10 would be 65540, so score stops at 65535; 10 points rank 207.
        GameScreen.scoreLanding();
        assertEquals(207, GameScreen.animFramesLeft);
        assertEquals(65535, GameScreen.score);
    }

    @Test
    public void aTrickScoresOnceTimesTheMultiplierAndTenfoldInFastModeStretch() {
        GameScreen.availableTypes[0] = 1;
        GameScreen.pathMultiplier = 2;
        GameScreen.fastMode = false;
        // Type 1 costs costTable[1] = 20, and multiplying by pathMultiplier 2 gives 40.
        GameScreen.scoreCombos();
        assertEquals(40, GameScreen.pendingScore);
        // drawQueue marks the queue as scored
        GameScreen.lockFlag = 1;
        GameScreen.scoreCombos();
        assertEquals(40, GameScreen.pendingScore);
        GameScreen.lockFlag = 127;
        GameScreen.fastMode = true;
        GameScreen.targetX = 100000;
        // With lockFlag at 127 the queue scores again, and fast mode with targetX at 100000 adds
        // 200, for 240 in all. clean does not reset fastMode, so it is turned off afterwards.
        GameScreen.scoreCombos();
        assertEquals(240, GameScreen.pendingScore);
        GameScreen.fastMode = false;
    }

    /**
     * Builds entity 0 from the given entityFlags and a spriteProps row whose first byte counts the
     * trick values that follow.
     */
    static void item(int flags, int... props) {
        GameScreen.entityFlags = new short[32];
        GameScreen.spriteProps = new byte[32][];
        GameScreen.entityFlags[0] = (short) flags;
        GameScreen.spriteProps[0] = new byte[props.length + 1];
        GameScreen.spriteProps[0][0] = (byte) props.length;
        for (int i = 0; i < props.length; i++) {
            GameScreen.spriteProps[0][i + 1] = (byte) props[i];
        }
    }

    @Test
    public void itemsTriggerOnlyWithTheTricksTheyAskFor() {
        item(0);
        assertTrue(GameScreen.canTrigger(0));
        // any one of the tricks
        item(0, 5, 1);
        assertFalse(GameScreen.canTrigger(0));
        GameScreen.availableTypes[0] = 1;
        assertTrue(GameScreen.canTrigger(0));
        // in order: the i-th trick at place i
        item(128, 1, 5);
        assertFalse(GameScreen.canTrigger(0));
        GameScreen.availableTypes[1] = 5;
        assertTrue(GameScreen.canTrigger(0));
        item(128, 5, 1);
        assertFalse(GameScreen.canTrigger(0));
        // -2: any grind, only while grinding
        item(0, -2);
        GameScreen.availableTypes[0] = 15;
        GameScreen.currentAction = 32;
        assertFalse(GameScreen.canTrigger(0));
        GameScreen.currentAction = 128;
        assertTrue(GameScreen.canTrigger(0));
        // -1: in the air
        item(0, -1);
        GameScreen.allowAll = false;
        assertFalse(GameScreen.canTrigger(0));
        GameScreen.currentAction = 32;
    }

    @Test
    public void goalsNeedTheGoalItemsTheScoreAndNoForbiddenItem() {
        GameScreen.chainCount = 1;
        GameScreen.score = 200;
        GameScreen.blockedFlag = 0;
        // chainCount 1 meets a count of 1 but not 2, score 200 meets 200 but not 201, and any
        // blockedFlag other than 0 fails the goals.
        assertTrue(GameScreen.goalsMet(1, 200));
        assertFalse(GameScreen.goalsMet(2, 200));
        assertFalse(GameScreen.goalsMet(1, 201));
        GameScreen.blockedFlag = -1;
        assertFalse(GameScreen.goalsMet(1, 200));
        GameScreen.blockedFlag = 0;
    }

    static void levels() {
        // Fourteen levels are given in stage order, each levelTable row holding only its level id.
        // finishedStages has 42 bytes in rows of 14, the second row starting at 14.
        GameScreen.levelOrder = new byte[] {1, 2, 3, 4, 5, 6, 10, 7, 100, 101, 103, 11, 102, 8};
        GameScreen.levelTable = new byte[14][];
        for (int i = 0; i < 14; i++) {
            GameScreen.levelTable[i] = new byte[] {GameScreen.levelOrder[i]};
        }
        GameScreen.finishedStages = new byte[42];
        GameScreen.nextScene = -1;
    }

    @Test
    public void playStartsTheFirstUnfinishedLevelOfTheDifficulty() {
        levels();
        GameScreen.gameState = 8;
        GameScreen.updateState();
        assertEquals(1, GameScreen.currentLevel);
        assertEquals(-1, GameScreen.difficulty);
        assertEquals(16, GameScreen.nextScene);
        // the tutorial switched off counts its three levels as finished
        GameScreen.options[1] = 1;
        GameScreen.updateState();
        // Levels 1, 2 and 3 count as finished, so levelOrder[3], which is level 4, comes next.
        assertEquals(4, GameScreen.currentLevel);
        assertEquals(0, GameScreen.difficulty);
        // the rows of the other difficulties are their own
        GameScreen.options[1] = 0;
        GameScreen.options[2] = 1;
        java.util.Arrays.fill(GameScreen.finishedStages, 14, 22, (byte) 1);
        // With options[2] at 1, the row that starts at 14 is read. Its first eight entries are
        // finished, so entry 8, which is level 100, comes next.
        GameScreen.updateState();
        assertEquals(100, GameScreen.currentLevel);
        assertEquals(1, GameScreen.difficulty);
        java.util.Arrays.fill(GameScreen.finishedStages, 14, 28, (byte) 1);
        GameScreen.updateState();
        assertEquals(1, GameScreen.currentLevel);
        assertEquals(0, GameScreen.difficulty);
    }

    @Test
    public void aFinishedLevelLeadsToItsNextTheSecondSetOrTheEnding() {
        levels();
        GameScreen.gameState = 4;
        GameScreen.stagePassed = 0;
        GameScreen.updateState();
        // A level that is not passed leads to scene 9.
        assertEquals(9, GameScreen.nextScene);
        GameScreen.stagePassed = 1;
        GameScreen.difficulty = -1;
        GameScreen.currentLevel = 3;
        GameScreen.nextLevel = 4;
        GameScreen.updateState();
        assertEquals(4, GameScreen.currentLevel);
        assertEquals(0, GameScreen.difficulty);
        GameScreen.nextLevel = 100;
        GameScreen.updateState();
        assertEquals(100, GameScreen.currentLevel);
        assertEquals(1, GameScreen.difficulty);
        GameScreen.nextLevel = 101;
        GameScreen.updateState();
        assertEquals(16, GameScreen.nextScene);
        assertEquals(101, GameScreen.currentLevel);
        GameScreen.nextLevel = 255;
        GameScreen.updateState();
        // A nextLevel of 255 leads to scene 17.
        assertEquals(17, GameScreen.nextScene);
    }

    @Test
    public void bestScoresAreReadBigEndianByLevelRow() {
        levels();
        GameScreen.bestScores = new byte[28];
        GameScreen.bestScores[2] = 0x01;
        GameScreen.bestScores[3] = 0x2c;
        // Level 2 is at levelOrder index 1, so its best score is bytes 2 and 3, 0x01 and 0x2c,
        // read big-endian as 0x012c = 300.
        assertEquals(300, GameScreen.readBestScore(2));
        assertEquals(8, GameScreen.findLevelIndex(100));
        // a level not in the table reads row 1
        assertEquals(1, GameScreen.findLevelIndex(99));
        assertEquals(300, GameScreen.readBestScore(99));
    }

    @Test
    public void motionMovesAtItsSpeedAcceleratesAndStopsWhenSpentUnlessClamped() {
        GameScreen.frame = 1000;
        GameScreen.startMotion(1000, 512, 0, false, true);
        GameScreen.frame = 1010;
        // Ten frames at 512 make 5120, and 5120 over 256 is 20, so the position goes from 1000 to
        // 1020.
        assertEquals(1020, GameScreen.motionPosition(true));
        assertEquals(512, GameScreen.speedX);
        GameScreen.startMotion(1000, 512, 256, false, false);
        GameScreen.frame = 1042;
        // Starting at frame 1010, the speed rises by 256 over 256, which is 1, each frame: after
        // 32 frames it is 544. The mean speed of 528 over 32 frames makes 16896, and 16896 over
        // 256 is 66.
        assertEquals(1066, GameScreen.motionPosition(false));
        assertEquals(544, GameScreen.speedY);
        // a motion whose speed runs out stays where it was last
        GameScreen.startMotion(1000, -100, 0, false, true);
        assertEquals(1000, GameScreen.motionPosition(true));
        GameScreen.frame = 1052;
        assertEquals(1000, GameScreen.motionPosition(true));
        assertEquals(0, GameScreen.speedX);
        GameScreen.startMotion(1000, -256, 0, true, true);
        GameScreen.frame = 1062;
        // The clamped motion keeps moving from frame 1052: ten frames at -256 make -2560, which is
        // -10 over 256, so the position is 990.
        assertEquals(990, GameScreen.motionPosition(true));
    }
}
