import java.io.File;
import java.lang.reflect.Field;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator in this JVM, as a phone does, presses its keys and reads the
 * running GameScreen's fields (the emulator loads the game in a class loader of its own).
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static Class<?> screen;

    // The emulator keeps record stores in files under user.home: a folder of the tests' own.
    static final File HOME = new File("target/phone-home");

    static {
        // Set in the static initializer so it is in place before the emulator first reads
        // user.home.
        System.setProperty("user.home", HOME.getAbsolutePath());
    }

    // A new run of the game on a phone with no saved data.
    static void start() throws Exception {
        stop();
        // Deleting the emulator's folder removes the record stores of runs before.
        delete(new File(HOME, ".microemulator"));
        launch();
    }

    // A new run of the game that finds the record store the run before left.
    static void restart() throws Exception {
        stop();
        launch();
    }

    // The run before ends as its exit does (state 1: save, destroy), so that it stops running.
    static void stop() throws Exception {
        if (screen != null) {
            set("gameState", 1);
            Thread.sleep(300);
        }
    }

    static void launch() throws Exception {
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        // --propertiesjad takes properties such as MIDlet-Version from the JAD; --rms file keeps
        // record stores on disk, so a restart finds them.
        Headless.main(new String[] {"GameMidlet", "--propertiesjad", "GameMidlet.jad", "--rms", "file"});
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s for a MIDlet other than the one before, with something shown.
        while (MIDletBridge.getCurrentMIDlet() == old || MIDletBridge.getCurrentMIDlet() == null || display().getCurrent() == null) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("GameMidlet did not start");
            }
            Thread.sleep(20);
        }
        // The running game's GameScreen, not the test classpath's: tests that call GameScreen
        // directly change another copy of its statics.
        screen = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameScreen");
    }

    static void delete(File file) {
        File[] files = file.listFiles();
        // listFiles gives null for a plain file or a missing one, which ends the recursion.
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    // A new run, past the intro and the sound question (sound on), at the main menu.
    static void mainMenu() throws Exception {
        start();
        waitForState(26, 10);
        press(RIGHT_SOFT);
        waitForState(8, 5);
    }

    // text id of the running game, read as getText reads it (getText itself shares a buffer with
    // the game's thread)
    static String text(int id) throws Exception {
        int[] offsets = (int[]) get("textOffsets");
        // One byte per character; a text ends where the next begins, so textOffsets holds one more
        // entry than there are texts.
        return new String((byte[]) get("textData"), offsets[id], offsets[id + 1] - offsets[id], "ISO-8859-1");
    }

    // The emulator's device, which Font and Image need, for tests that call the game's code directly.
    static void device() throws Exception {
        // Started once per JVM; a later start replaces this run.
        if (screen == null) {
            start();
        }
    }

    static Object get(String name) throws Exception {
        Field f = screen.getDeclaredField(name);
        f.setAccessible(true);
        // A null instance: only static fields can be read.
        return f.get(null);
    }

    static int getInt(String name) throws Exception {
        // Going through Number lets byte, short and int fields all be read.
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        Field f = screen.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    // Holds the key for a few frames, then lets it go and waits a few more.
    static void press(int key) throws Exception {
        hold(key, 150);
    }

    static void hold(int key, int millis) throws Exception {
        display().keyPressed(key);
        Thread.sleep(millis);
        display().keyReleased(key);
        // 150 ms after the release so it is seen before the next key.
        Thread.sleep(150);
    }

    static void waitForState(int state, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (getInt("gameState") != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state + " not reached; it is " + getInt("gameState"));
            }
            Thread.sleep(20);
        }
    }
}
