/*
 * Saving to slot 1 and 2 from the pause menu, the slots then showing their play
 * time, and continuing from a slot in the main menu, which restores level, place, facing, items,
 * keys, seals, energy and photos; an empty slot cannot be chosen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {

    /**
     * LEFT_SOFT opens the pause menu and DOWN moves to entry 2, whose FIRE gives state 7. UP picks
     * slot 1 and DOWN slot 2. The first FIRE sets subSel to the confirm row, the second saves and
     * clears it, and two RIGHT_SOFT presses return to exploring.
     */
    private static void saveTo(int slot) throws Exception {
        TombScene scene = Phone.scene();
        Phone.press(Phone.LEFT_SOFT);
        while ((Integer) Phone.get(scene, "menuIndex") != 2) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals("save slots", 7, scene.state);
        Phone.press(slot == 1 ? Phone.UP : Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("confirm row", 1, Phone.get(scene, "subSel"));
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.get(scene, "subSel"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, scene.state);
    }

    private static int photos() throws Exception {
        // Opening with true creates the store if it is missing, so the count is 0 rather than an
        // error.
        RecordStore store = RecordStore.openRecordStore("photo", true);
        int n = store.getNumRecords();
        store.closeRecordStore();
        return n;
    }

    /**
     * Entry 1 of a fresh menu opens the slots. confirmChoice becomes 1 only for a slot that holds
     * a save, and the final FIRE loads it.
     */
    private static TombScene continueFrom(int slot) throws Exception {
        Phone.toMenu();
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(slot == 1 ? Phone.UP : Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("confirm", 1, Phone.get(Phone.current(), "confirmChoice"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("restored game", () -> Phone.current() instanceof TombScene && Phone.scene().state == 3);
        return Phone.scene();
    }

    @Test
    public void savedSlotsShowTheirTimeAndContinueRestoresTheGame() throws Exception {
        // Phone runs with in-memory RMS, so both slots start empty in this JVM.
        Phone.startToMenu();
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        MenuScene menu = (MenuScene) Phone.current();
        assertEquals("--:--:--", Assets.slot1Info);
        assertEquals("--:--:--", Assets.slot2Info);
        // With both slots empty, FIRE on either leaves confirmChoice at 0. LEFT then returns to
        // entry 0 for a new game.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("an empty slot cannot be chosen", 0, Phone.get(menu, "confirmChoice"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.LEFT);
        Phone.newGame();

        // Slot 1 is saved with only the gun taken, so the camera still lies on the map.
        Phone.pickUp(false);
        Phone.place(20, 17, 8);
        saveTo(1);
        assertTrue(Assets.slot1Info.matches("\\d+:\\d\\d:\\d\\d"));

        // Taking the camera from (24,31) facing north, then digit 2 twice, stores one photo before
        // slot 2 is saved.
        Phone.place(24, 31, 4);
        Phone.walk(Phone.UP);
        Phone.clearMessage();
        Phone.digit(2);
        Phone.digit(2);
        assertEquals(1, photos());
        Phone.press(Phone.RIGHT_SOFT);
        // Values that slot 2 must bring back: cell (1,10) facing west, energy 57 and ghost counts
        // 3, 2, 1.
        Phone.place(1, 10, 1);
        TombScene.energy = 57;
        TombScene.ghostCounts[0] = 3;
        TombScene.ghostCounts[1] = 2;
        TombScene.ghostCounts[2] = 1;
        saveTo(2);
        assertTrue(Assets.slot2Info.matches("\\d+:\\d\\d:\\d\\d"));

        // a new game clears what the save must bring back
        Phone.toMenu();
        Phone.newGame();
        assertEquals(0, photos());
        assertEquals(0, TombScene.ghostCounts[0]);

        // Both pickups are gone in slot 2, so no items remain on the map. Energy is checked
        // against a window from 57 up to 69 rather than for equality.
        TombScene scene = continueFrom(2);
        TombMap map = Phone.map();
        assertEquals(0, map.level);
        assertEquals(1, map.row);
        assertEquals(10, map.col);
        assertEquals(1, map.facing);
        assertEquals(0, map.items.size());
        assertEquals("[0, 3]", Phone.get(scene, "collected").toString());
        assertEquals("[1]", ((Vector) Phone.get(scene, "sealedItems")).toString());
        assertEquals(3, TombScene.ghostCounts[0]);
        assertEquals(2, TombScene.ghostCounts[1]);
        assertEquals(1, TombScene.ghostCounts[2]);
        assertTrue("energy " + TombScene.energy, TombScene.energy >= 57 && TombScene.energy < 70);
        assertEquals(1, photos());

        // Slot 1 predates the camera, so the camera is back at (23,31) where it was taken. The
        // photo record is gone because that slot was saved before it.
        continueFrom(1);
        map = Phone.map();
        assertEquals(20, map.row);
        assertEquals(17, map.col);
        assertEquals(8, map.facing);
        assertEquals(1, map.items.size());
        MapItem camera = (MapItem) map.items.elementAt(0);
        assertEquals(MapItem.ITEM_C, camera.type);
        assertEquals(31, camera.col);
        assertEquals(23, camera.row);
        assertEquals("[0]", Phone.get(Phone.scene(), "collected").toString());
        assertEquals(0, photos());
    }
}
