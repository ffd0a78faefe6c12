/*
 * Operates the main menu with Phone key presses. It checks the state that each entry reaches, the
 * option labels and their stored values, the help texts, the about pages, and that an exit keeps
 * options across a restart. Each test starts a new run with no saved data through Phone.mainMenu,
 * and it waits on gameState after every step that changes the screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu, options, help, about and exit, driven with the keys as a player does. */
public class MenuTest {

    static String[] labels() throws Exception {
        // The labels are cut to optionCount, the number that the shown screen uses.
        String[] labels = ((String[]) Phone.get("optionLabels")).clone();
        return java.util.Arrays.copyOf(labels, Phone.getInt("optionCount"));
    }

    static void open(int entry, int state) throws Exception {
        // Presses RIGHT until the highlighted entry is the one wanted, then opens it and waits for
        // its state.
        while (Phone.getInt("mainMenuIndex") != entry) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        Phone.waitForState(state, 5);
    }

    @Test
    public void everyMainMenuEntryOpens() throws Exception {
        Phone.mainMenu();
        // LEFT from the menu's starting point lands on entry 5, the last of the six entries that
        // are opened below.
        Phone.press(Phone.LEFT);
        assertEquals(5, Phone.getInt("mainMenuIndex"));
        // stage list, options, help, about, exit; each leads back
        int[] states = {22, 21, 14, 15, 24};
        for (int entry = 1; entry <= 5; entry++) {
            open(entry, states[entry - 1]);
            if (entry == 1) {
                assertEquals(14, labels().length);
                assertEquals("1: First Roll", labels()[0]);
            }
            Phone.press(entry == 4 ? Phone.LEFT : Phone.LEFT_SOFT);
            Phone.waitForState(8, 5);
        }
        open(0, 16);
    }

    @Test
    public void optionsCycleAndResetAsksFirst() throws Exception {
        Phone.mainMenu();
        open(2, 21);
        assertEquals("Sound On", labels()[0]);
        Phone.press(Phone.FIRE);
        assertEquals("Sound Off", labels()[0]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("Tutorial Off", labels()[1]);
        Phone.press(Phone.DOWN);
        // Each FIRE on the difficulty line moves to the next value: Normal, then Hard, then Easy.
        for (String value : new String[] {"Normal", "Hard", "Easy"}) {
            Phone.press(Phone.FIRE);
            assertEquals("Difficulty " + value, labels()[2]);
        }
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // reset progress: a yes/no dialog with no chosen first
        assertEquals("Sure?", Phone.text(Phone.getInt("menuStyle")));
        assertEquals(1, Phone.getInt("selectedOption"));
        Phone.press(Phone.FIRE);
        // Choosing no leaves every option as it was, so sound is still off.
        assertEquals("Sound Off", labels()[0]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitForState(8, 5);
        // Yes returns to the main menu with options[0] at 0.
        assertEquals(0, ((byte[]) Phone.get("options"))[0]);
    }

    @Test
    public void helpAndAboutShowTheirPagesAndLeadBack() throws Exception {
        Phone.mainMenu();
        open(3, 14);
        for (int i = 212; i < 220; i++) {
            // Every help text from 212 to 219 has a colon somewhere after its first character.
            assertTrue(Phone.text(i), Phone.text(i).indexOf(':') > 0);
        }
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(8, 5);
        open(4, 15);
        java.lang.reflect.Field message = Phone.screen.getDeclaredField("message");
        message.setAccessible(true);
        // message is the instance field that GameMidlet fills from the MIDlet-Version property of
        // the jad file Phone starts with. It is read by reflection on the emulator's copy of
        // GameScreen.
        assertEquals("1.0.0", message.get(Phone.display().getCurrent()));
        for (int page = 1; page < 4; page++) {
            Phone.press(Phone.RIGHT);
            assertEquals(page, Phone.getInt("pageIndex"));
        }
        Phone.press(Phone.RIGHT);
        Phone.waitForState(8, 5);
    }

    @Test
    public void exitSavesAndAnOptionStaysSetAfterARestart() throws Exception {
        Phone.mainMenu();
        open(2, 21);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // This FIRE sets the difficulty, options[2], to 1, which is checked again after the
        // restart.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(8, 5);
        open(5, 24);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        // State 1 saves and then destroys the MIDlet, so after a short wait the emulator's current
        // MIDlet is no longer GameMidlet.
        Phone.waitForState(1, 5);
        Thread.sleep(500);
        assertTrue(!"GameMidlet".equals(org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName()));
        Phone.restart();
        Phone.waitForState(26, 10);
        assertEquals(1, ((byte[]) Phone.get("options"))[2]);
    }
}
