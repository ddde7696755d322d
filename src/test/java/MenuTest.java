/*
 * In the main menu: moving through the six entries, help and about paging, and
 * the sound entry starting and stopping the music.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    @BeforeClass
    public static void boot() throws Exception {
        Phone.startToMenu();
    }

    @Before
    public void freshMenu() throws Exception {
        Phone.toMenu();
    }

    private static Object menu(String field) throws Exception {
        return Phone.get(Phone.current(), field);
    }

    /**
     * Reads the private Player of the menu music by reflection, so a test can check whether it is
     * STARTED.
     */
    static int musicState() throws Exception {
        return ((Player) Phone.get(Assets.ambientMusic, "player")).getState();
    }

    @Test
    public void leftAndRightWrapThroughSixEntriesAndFireOrLeftSoftChooses() throws Exception {
        // LEFT from entry 0 wraps to 5; four RIGHT presses go 5, 0, 1, 2, 3. LEFT_SOFT chooses
        // like FIRE, and two LEFT presses after returning move from 3 to 1.
        Phone.press(Phone.LEFT);
        assertEquals(5, menu("menuIndex"));
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(3, menu("menuIndex"));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("help", 3, menu("state"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertEquals("load screen", 2, menu("state"));
    }

    /**
     * Moves right from entry 0 to the chosen entry. DOWN is pressed pageCount + 1 times and UP
     * pageCount + 2 times, so the page count must stop at the last page and at page 1 rather than
     * wrap; state 1 is the plain menu.
     */
    private void pages(int entry, int state, TextBlock text) throws Exception {
        for (int i = 0; i < entry; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        assertEquals(state, menu("state"));
        assertTrue("more than one page", text.pageCount > 1);
        for (int i = 1; i < text.pageCount + 2; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(text.pageCount, menu("page"));
        for (int i = 0; i < text.pageCount + 2; i++) {
            Phone.press(Phone.UP);
        }
        assertEquals(1, menu("page"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, menu("state"));
    }

    @Test
    public void helpPagesTurnWithDownAndUpAndRightSoftReturns() throws Exception {
        pages(3, 3, (TextBlock) menu("pageViewOne"));
    }

    @Test
    public void aboutPagesTurnWithDownAndUpAndRightSoftReturns() throws Exception {
        pages(4, 4, (TextBlock) menu("pageViewTwo"));
    }

    @Test
    public void soundEntryTogglesAndStartsOrStopsTheMusic() throws Exception {
        // soundOn is static and outlives each fresh menu, so it is set to a known value first.
        MenuScene.soundOn = true;
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(5, menu("state"));
        // LEFT switches sound off and FIRE applies it, stopping the music. RIGHT switches it back
        // on and LEFT_SOFT applies it, starting the music.
        Phone.press(Phone.LEFT);
        assertFalse(MenuScene.soundOn);
        Phone.press(Phone.FIRE);
        assertTrue(musicState() != Player.STARTED);
        Phone.press(Phone.RIGHT);
        assertTrue(MenuScene.soundOn);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(Player.STARTED, musicState());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, menu("state"));
    }
}
