/*
 * Starts the MIDlet fresh and follows its startup: the game's screen takes the display, states 2
 * then 28 pass before 26, and the left soft key answers the sound question, reaching state 8 with
 * Play as the chosen menu entry.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class StartTest {

    @Test
    public void loadsShowsTheIntroAsksAboutSoundAndReachesTheMainMenu() throws Exception {
        Phone.start();
        assertEquals(Phone.screen, Phone.display().getCurrent().getClass());
        List<Integer> states = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 10000;
        while (Phone.getInt("gameState") != 26 && System.currentTimeMillis() < end) {
            int state = Phone.getInt("gameState");
            // Only changes are recorded, so a state seen over many polls counts once.
            if (states.isEmpty() || states.get(states.size() - 1) != state) {
                states.add(state);
            }
            Thread.sleep(5);
        }
        assertEquals(Arrays.asList(2, 28), states);
        assertEquals("Play with sound?", Phone.text(297));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(8, 5);
        assertEquals(1, ((byte[]) Phone.get("options"))[0]);
        assertEquals("Play", Phone.text(((byte[][]) Phone.get("dataBlocks"))[0][Phone.getInt("mainMenuIndex")]));
    }
}
