/*
 * The game's exit, set by the main menu's last entry once the music has stopped: starting it ends
 * the MIDlet. It loads and draws nothing.
 */
import javax.microedition.lcdui.Graphics;

public final class TitleScreen extends BaseScreen {

    public void onStart() {
        GameMIDlet.exit();
    }

    public int getResourceCount() {
        return 0;
    }

    public boolean loadResource(int i) {
        return false;
    }

    public void paint(Graphics g) {
    }
}
