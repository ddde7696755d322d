/*
 * Behind the paywall: the purchase is set here, in test code only. Level 1 and 2 with
 * their keys and doors, level changes both ways, the final room, the fight with Intro, the
 * ending texts and the way back to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class FullGameTest {

    /**
     * Takes one step forward and blocks until the scene is a TombScene whose map reports the given
     * level and has its grid built, then pauses 200 ms before the test moves the player on the new
     * level.
     */
    private static void walkTo(int level) throws Exception {
        Phone.walk(Phone.UP);
        Phone.waitFor("level " + level, () -> Phone.current() instanceof TombScene && Phone.map().level == level
                && Phone.map().grid != null);
        Thread.sleep(200);
    }

    /**
     * Facing uses the codes that Phone.place takes: 1 west, 2 east, 4 north, 8 south.
     */
    private static void at(int row, int col, int facing) throws Exception {
        TombMap map = Phone.map();
        assertEquals(row, map.row);
        assertEquals(col, map.col);
        assertEquals(facing, map.facing);
    }

    /**
     * Makes one step into a door or item cell and checks the exact message it raised, then closes
     * that message so it is gone before the next step.
     */
    private static void take(String message) throws Exception {
        Phone.walk(Phone.UP);
        assertEquals(message, Phone.scene().message);
        Phone.clearMessage();
    }

    @Test
    public void levelsOneAndTwoTheFinalFightAndTheEnding() throws Exception {
        // Set before startToMenu because Phone.start boots the MIDlet only once per JVM.
        GameProfile.setInt("mapid", 1);
        Phone.startToMenu();
        Phone.newGame();
        Phone.pickUp(true);
        TombScene scene = Phone.scene();
        for (int i = 0; i < 3; i++) {
            TombScene.ghostCounts[i] = 3;
        }
        // From (1,4) facing north the step into row 0 opens the door; once level 1 has loaded, the
        // player stands at (15,0) facing north.
        Phone.place(1, 4, 4);
        Phone.walk(Phone.UP);
        assertEquals("门开了！", scene.message);
        at(0, 4, 4);
        Phone.clearMessage();
        Phone.waitFor("level 1", () -> Phone.map().level == 1 && Phone.map().grid != null);
        Thread.sleep(200);
        at(15, 0, 4);

        // The same cell turned south meets a locked door. At (15,24) the pickup message is text
        // entry 16 followed by the item name.
        Phone.place(15, 0, 8);
        take("门锁住了，没办法进去！");
        Phone.place(15, 24, 8);
        take(Assets.getText(16) + "星之碎片");
        // Checks the stairs both ways: north from level 1 (1,24) arrives on level 2 at (26,31),
        // and south from there returns to (1,24) facing south.
        Phone.place(1, 24, 4);
        walkTo(2);
        at(26, 31, 4);
        Phone.place(26, 31, 8);
        walkTo(1);
        at(1, 24, 8);
        Phone.place(1, 24, 4);
        walkTo(2);

        // The door at (23,31) refuses until the silver key from (24,15) is held. Each opened door
        // leads to the room holding the next key, ending with the gold key's room.
        Phone.place(23, 31, 4);
        take("星之间门锁住了，需要钥匙。");
        Phone.place(24, 15, 4);
        take(Assets.getText(16) + "银钥匙、火铳");
        Phone.place(23, 31, 4);
        take("使用银钥匙，门开了！");
        Phone.walk(Phone.UP);
        take(Assets.getText(16) + "玉钥匙、日之碎片");
        Phone.place(10, 20, 1);
        take("使用玉钥匙，门开了！");
        Phone.walk(Phone.UP);
        take(Assets.getText(16) + "金钥匙");
        Phone.place(4, 1, 2);
        take("使用金钥匙，门开了！");
        Phone.walk(Phone.UP);
        take(Assets.getText(16) + "月之碎片");
        // Ending one row further on at (1,31) shows the final door moved the player; state 10
        // follows.
        Phone.place(0, 31, 8);
        take("日之间");
        at(1, 31, 8);
        Phone.waitFor("ending", () -> scene.state == 10);

        Vector ghosts = (Vector) Phone.get(scene, "ghosts");
        // Expiring stepTimer forces each animation step at once; step 23 is where Intro stands
        // first in ghosts.
        while ((Integer) Phone.get(scene, "animStep") < 23) {
            Phone.expire(scene, "stepTimer");
            Thread.sleep(120);
        }
        assertTrue(ghosts.elementAt(0) instanceof Intro);
        // Digit 2 and a long right hold drive the camera frame into the right edge at width - 72;
        // the second digit 2 stores one photo.
        Phone.digit(2);
        Phone.hold(Phone.RIGHT, 2500);
        assertEquals("the camera frame stays on screen", Display.getInstance().width - 72, TombScene.cursorX);
        Phone.digit(2);
        RecordStore store = RecordStore.openRecordStore("photo", true);
        assertEquals("a photo at the edge is stored", 1, store.getNumRecords());
        store.closeRecordStore();
        long end = System.currentTimeMillis() + 60000;
        // Fires with digit 1 whenever shootTimer reaches 0, until the step moves past 23 or 60 s
        // pass.
        while ((Integer) Phone.get(scene, "animStep") == 23 && System.currentTimeMillis() < end) {
            Phone.waitFor("gun ready", () -> ((Countdown) Phone.get(scene, "shootTimer")).remaining() == 0);
            Phone.digit(1);
        }
        assertEquals("Intro is dead: the closing texts", 34, Phone.get(scene, "animStep"));
        while (Phone.current() == scene) {
            Phone.expire(scene, "stepTimer");
            Thread.sleep(120);
        }
        Phone.waitFor("back to the menu", () -> Phone.current() instanceof MenuScene);
    }
}
