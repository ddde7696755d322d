/*
 * At the level-0 door the camera shows three seal marks, three gun shots at each break
 * them, and stepping in asks for the full game, answered unpaid: back to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Plays one scripted run through the Phone helpers: a new game puts the player at the seal, a walk
 * up is refused, then nine timed shots go at the three spots read from sealSpots. After each spot
 * the test checks the ghost count and whether allReady is set.
 */
public class SealDoorTest {

    @Test
    public void sealMarksBreakUnderTheGunAndTheDoorAsksForTheFullGame() throws Exception {
        Phone.startToMenu();
        Phone.newGame();
        Phone.pickUp(true);
        TombScene scene = Phone.scene();
        TombMap map = Phone.map();
        Phone.place(1, 4, 4);
        // The pause gives the game time to set sealVisible before it is read.
        Thread.sleep(300);
        assertTrue("the seal spot shows the marks", TombMap.sealVisible);
        Phone.walk(Phone.UP);
        assertEquals("门锁住了，没办法进去！", scene.message);
        // Row 1 is unchanged, so the refused walk did not move the player.
        assertEquals(1, map.row);
        Phone.clearMessage();

        int[][] spots = (int[][]) Phone.get(scene, "sealSpots");
        Phone.digit(1);
        for (int i = 0; i < 3; i++) {
            for (int shot = 0; shot < 3; shot++) {
                // The cursor sits 10 right and 30 below each stored spot coordinate.
                TombScene.cursorX = spots[i][0] + 10;
                TombScene.cursorY = spots[i][1] + 30;
                // Each shot waits until shootTimer reaches 0, so all three presses per spot are
                // counted.
                Phone.waitFor("gun ready", () -> ((Countdown) Phone.get(scene, "shootTimer")).remaining() == 0);
                Phone.digit(1);
            }
            assertEquals(3, TombScene.ghostCounts[i]);
            // allReady must stay false after spots 0 and 1 and turn true only after spot 2.
            assertEquals(i == 2, map.allReady);
        }
        Phone.press(Phone.RIGHT_SOFT);
        // Nothing is selected (-1) when the final walk up is made.
        assertEquals(-1, scene.selected);
        Phone.walk(Phone.UP);
        Phone.waitFor("unpaid: back to the menu", () -> Phone.current() instanceof MenuScene);
        assertTrue(GameProfile.getInstance().smsText.indexOf("激活") >= 0);
        assertEquals(1, GameProfile.getInstance().finished);
        // The unpaid answer must not leave mapid at 1.
        assertFalse(GameProfile.getInt("mapid") == 1);
    }
}
