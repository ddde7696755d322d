/*
 * A ghost ambush before any item is held plays the scripted escape and leaves the player
 * in the hall with the first items ahead.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class EscapeTest {

    @Test
    public void anAmbushWithEmptyHandsPlaysTheEscape() throws Exception {
        Phone.startToMenu();
        Phone.newGame();
        TombScene scene = Phone.scene();
        TombMap map = Phone.map();
        Vector ghosts = (Vector) Phone.get(scene, "ghosts");
        // Expiring the spawn countdown starts an ambush at once, while the player holds no item.
        Phone.expire(scene, "spawnTimer");
        Phone.waitFor("escape", () -> scene.state == 8);
        assertTrue(ghosts.size() > 0);
        Phone.waitFor("ghosts cleared and turned", () -> ghosts.size() == 0 && map.facing == 2);
        // The scripted run east can take many frames, so this wait gets 30 s; step 5 is reached at
        // row 27, col 31.
        Phone.waitFor("ran east until blocked", () -> (Integer) Phone.get(scene, "animStep") == 5, 30000);
        assertEquals(27, map.row);
        assertEquals(31, map.col);
        // Each FIRE moves the script on: two presses reach step 7, and a third ends it in
        // exploration at the hall of the first clue.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(7, Phone.get(scene, "animStep"));
        Phone.press(Phone.FIRE);
        assertEquals(3, scene.state);
        assertEquals(23, map.row);
        assertEquals(1, map.col);
        assertEquals(2, map.facing);
        assertEquals("风之间", scene.message);
        Phone.clearMessage();
        // One step north faces the cell that holds the first items.
        Phone.walk(Phone.UP);
        assertEquals("the first items lie ahead", Assets.getText(16) + "铁钥匙、手枪", scene.message);
    }
}
