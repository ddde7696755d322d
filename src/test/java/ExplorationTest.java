/*
 * In the tomb: a new game through the story and the apparition,
 * walking, turning, walls, locked doors and clues, picking up items, the pause menu with its
 * sound switch, and a call hiding and showing the canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ExplorationTest {

    @BeforeClass
    public static void boot() throws Exception {
        Phone.startToMenu();
    }

    @Before
    public void newGame() throws Exception {
        Phone.toMenu();
        Phone.newGame();
    }

    @Test
    public void newGameRunsStoryStartTextAndApparitionIntoExploration() throws Exception {
        // Goes back to the menu so this test sees the whole new-game path, not the game that was
        // already set up for it.
        Phone.toMenu();
        Phone.press(Phone.FIRE);
        Phone.waitFor("story", () -> Phone.current() instanceof TombScene && Phone.scene().state == 0);
        assertEquals(100, TombScene.energy);
        // The '7' key moves the story on to the start text, state 1, and RIGHT_SOFT moves on to
        // the apparition, state 2.
        Phone.press('7');
        assertEquals(1, Phone.scene().state);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, Phone.scene().state);
        Vector ghosts = (Vector) Phone.get(Phone.scene(), "ghosts");
        assertTrue(ghosts.elementAt(0) instanceof Intro);
        // An apparition Intro's update turns false after 3 s, so a 10 s wait leaves room for that
        // and the frames around it.
        Phone.waitFor("the apparition ends by itself", () -> Phone.scene().state == 3, 10000);
        assertEquals(0, ghosts.size());
        TombMap map = Phone.map();
        assertEquals(27, map.row);
        assertEquals(17, map.col);
        assertEquals(4, map.facing);
    }

    @Test
    public void walkingTurningWallsLockedDoorsAndClues() throws Exception {
        TombMap map = Phone.map();
        Phone.walk(Phone.UP);
        assertEquals(26, map.row);
        Phone.walk(Phone.DOWN);
        assertEquals(27, map.row);
        // the locked door behind the start
        Phone.walk(Phone.DOWN);
        assertEquals(27, map.row);
        // Moving back into the locked door leaves the row unchanged and shows the lock message,
        // which is cleared before the next step.
        assertEquals("门锁住了，没办法进去！", Phone.scene().message);
        Phone.clearMessage();
        // a turn takes two 200 ms frames before the facing changes
        Phone.walk(Phone.LEFT);
        // Right after the press, the turn is either still under way, with map.state 1, or already
        // done.
        assertTrue(map.state == 1 || map.facing == 1);
        Phone.waitFor("turned left", () -> map.state == 0 && map.facing == 1);
        Phone.walk(Phone.UP);
        assertEquals("wall to the west", 17, map.col);
        // Unlike the door, a wall leaves col at 17 and shows no message.
        assertEquals("", Phone.scene().message);
        Phone.walk(Phone.RIGHT);
        Phone.waitFor("turned right", () -> map.state == 0 && map.facing == 4);
        // a clue ahead appends the hall's name
        Phone.place(23, 0, 2);
        Phone.walk(Phone.UP);
        assertEquals(1, map.col);
        // The step lands on col 1, where the clue that matches the facing puts the hall name in
        // the message.
        assertEquals("风之间", Phone.scene().message);
    }

    @Test
    public void facingAnItemAndPressingUpPicksItUpThenTheMapTextOffersTheGps() throws Exception {
        Phone.place(23, 2, 2);
        Phone.walk(Phone.UP);
        // The item cell is not entered; its items are taken instead and listed after text 16,
        // joined with '、'.
        assertEquals("the item cell blocks the step", 2, Phone.map().col);
        assertEquals(Assets.getText(16) + "铁钥匙、手枪", Phone.scene().message);
        // Type 0 goes to collected and type 1 to sealedItems, and one item stays on the map.
        assertEquals(new Integer(0), ((Vector) Phone.get(Phone.scene(), "collected")).elementAt(0));
        assertEquals(new Integer(1), ((Vector) Phone.get(Phone.scene(), "sealedItems")).elementAt(0));
        assertEquals(1, Phone.map().items.size());
        Phone.clearMessage();
        // Once the message is cleared, the map text shows as state 12; FIRE sends a GPS request
        // whose unpaid answer returns to state 3 and adds nothing to collected.
        Phone.waitFor("map text", () -> Phone.scene().state == 12);
        Phone.press(Phone.FIRE);
        assertTrue(GameProfile.getInstance().smsText.indexOf("GPS") >= 0);
        assertEquals("unpaid: back to exploration", 3, Phone.scene().state);
        assertEquals(1, ((Vector) Phone.get(Phone.scene(), "collected")).size());
    }

    @Test
    public void minimapOpensFromTheGpsSlot() throws Exception {
        // A stored gps value of 1 makes FIRE show the hint, state 19, and lets digit 2 open the
        // minimap, state 6; the finally block resets it so later tests start without it.
        GameProfile.setInt("gps", 1);
        try {
            Phone.place(23, 2, 2);
            Phone.walk(Phone.UP);
            Phone.clearMessage();
            Phone.waitFor("map text", () -> Phone.scene().state == 12);
            Phone.press(Phone.FIRE);
            assertEquals("GPS hint", 19, Phone.scene().state);
            Phone.press(Phone.RIGHT_SOFT);
            assertEquals(3, Phone.scene().state);
            Phone.digit(2);
            assertEquals("minimap", 6, Phone.scene().state);
            Phone.press(Phone.RIGHT_SOFT);
            assertEquals(3, Phone.scene().state);
        } finally {
            GameProfile.setInt("gps", 0);
        }
    }

    @Test
    public void pauseMenuTogglesSoundContinuesOpensHelpAndReturnsToTheMenu() throws Exception {
        TombScene scene = Phone.scene();
        MenuScene.soundOn = true;
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(5, scene.state);
        Phone.press(Phone.FIRE);
        assertEquals("sound", 18, scene.state);
        Phone.press(Phone.RIGHT);
        assertFalse(MenuScene.soundOn);
        // FIRE confirms with the music stopped; then LEFT turns sound back on and LEFT_SOFT
        // confirms, which restarts the music.
        Phone.press(Phone.FIRE);
        assertTrue(MenuTest.musicState() != Player.STARTED);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(MenuScene.soundOn);
        assertEquals(Player.STARTED, MenuTest.musicState());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(5, scene.state);
        // DOWN then FIRE picks continue; after LEFT_SOFT reopens the menu, two UP presses reach
        // help.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("continue", 3, scene.state);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals("help", 16, scene.state);
        Phone.press(Phone.DOWN);
        assertEquals(2, Phone.get(scene, "textPage"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(5, scene.state);
        Phone.press(Phone.UP);
        PrintStream console = System.err;
        // Display.logError prints stack traces to System.err, so capturing it shows whether any
        // frame inside TombScene threw while the game was left; the finally block restores the
        // console for later tests.
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        System.setErr(new PrintStream(errors, true));
        try {
            Phone.press(Phone.FIRE);
            Phone.waitFor("main menu", () -> Phone.current() instanceof MenuScene);
        } finally {
            System.setErr(console);
        }
        // Leaving the game releases the scene images.
        assertNull(Assets.sceneImages);
        assertFalse(errors.toString(), errors.toString().contains("TombScene."));
    }

    @Test
    public void aCallHidesAndShowsTheCanvas() throws Exception {
        TombScene scene = Phone.scene();
        javax.microedition.lcdui.Display phone = Phone.access().getDisplay();
        // A Form made current, as during a call, hides the canvas; hideNotify passes this to the
        // scene, which stops the loop and keeps state 3 as prevState.
        phone.setCurrent(new Form("call"));
        Phone.waitFor("onHide pauses the loop", () -> Phone.get(Display.getInstance(), "loop") == null);
        assertEquals(17, scene.state);
        assertEquals(3, scene.prevState);
        // Making the canvas current again restarts the loop, but the scene stays in state 17 until
        // RIGHT_SOFT returns to exploration with the map kept.
        phone.setCurrent(Display.getInstance());
        Phone.waitFor("onShow resumes the loop", () -> Phone.get(Display.getInstance(), "loop") != null);
        assertEquals(17, scene.state);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, scene.state);
        assertNotNull(Phone.map());
    }
}
