/*
 * The game's start: startApp makes the Display singleton the current full-screen canvas, sets the
 * intro as the first screen and starts the loop; pauseApp and destroyApp stop the loop. exit ends
 * the MIDlet, and TitleScreen, the main menu's last entry, calls it.
 */
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
    private static GameMIDlet midlet;
    private Display display;

    protected void startApp() {
        midlet = this;
        if (display == null) {
            display = Display.getInstance();
            javax.microedition.lcdui.Display.getDisplay(this).setCurrent(display);
            display.setScreen(new IntroScene());
        }
        display.resume();
    }

    protected void pauseApp() {
        display.pause();
    }

    protected void destroyApp(boolean unconditional) {
        if (display != null) {
            display.pause();
        }
    }

    public static void exit() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
