/*
 * The main menu's last entry ends the MIDlet.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void lastMenuEntryEndsTheMidlet() throws Exception {
        Phone.startToMenu();
        // LEFT from the first entry wraps to the last entry, whose FIRE sets the TitleScreen that
        // ends the MIDlet.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitFor("loop stopped", () -> Phone.get(Display.getInstance(), "loop") == null);
        Phone.waitFor("MIDlet destroyed", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));
    }
}
