import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: the phone creates this MIDlet and calls startApp, which shows the one GameScreen
 * and runs it on its own thread.
 */
public class GameMidlet extends MIDlet {

    static GameMidlet midlet;

    protected void startApp() {
        // startApp runs again when the phone resumes the MIDlet; the game is started only once.
        if (midlet == null) {
            midlet = this;
            GameScreen screen = new GameScreen();
            // The JAD's MIDlet-Version goes into message; the about-screen test expects "1.0.0"
            // there.
            screen.message = getAppProperty("MIDlet-Version");
            Display.getDisplay(this).setCurrent(screen);
            // Running the screen on its own thread lets startApp return to the phone at once.
            new Thread(screen).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
