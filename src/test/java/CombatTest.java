/*
 * Ghosts spawning, attacking and dying to the gun; the camera, the album and
 * releasing a photo with a soul; the revive request at zero energy.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class CombatTest {
    private TombScene scene;
    private Vector ghosts;

    /**
     * Each test below starts from the main menu that this one boot reaches, so the MIDlet is
     * started only once for the whole class.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Phone.startToMenu();
    }

    @Before
    public void newGame() throws Exception {
        // Each test starts a new game from the main menu, and the camera test expects the photo
        // store to hold no records right after this.
        Phone.toMenu();
        Phone.newGame();
        scene = Phone.scene();
        // The scene's private ghosts vector is read by reflection and kept, so the tests can watch
        // it shrink and add their own Ghost objects to it.
        ghosts = (Vector) Phone.get(scene, "ghosts");
    }

    private static int state(MidiPlayer music) throws Exception {
        // Reads MidiPlayer's private player again on each call, because MidiPlayer swaps in a new
        // Player whenever it reopens one that had closed itself.
        return ((Player) Phone.get(music, "player")).getState();
    }

    private static int photos() throws Exception {
        // Opening with create true means an absent store is made and counts as zero photos instead
        // of throwing.
        RecordStore store = RecordStore.openRecordStore("photo", true);
        int n = store.getNumRecords();
        store.closeRecordStore();
        return n;
    }

    /** Selects the camera in slot 2 (first press arms it) and takes a photo at the centre. */
    private void photo() throws Exception {
        // The press is made only once the shooting countdown has run out.
        Phone.waitFor("camera ready", () -> ((Countdown) Phone.get(scene, "shootTimer")).remaining() == 0);
        Phone.digit(2);
        if (TombScene.aimMode != 1) {
            Phone.digit(2);
        }
    }

    @Test
    public void ghostsSpawnAttackAndDieToTheGun() throws Exception {
        Phone.pickUp(false);
        // Expiring the spawn countdown lets ghosts appear within the next frames instead of after
        // its full duration.
        Phone.expire(scene, "spawnTimer");
        Phone.waitFor("ghosts", () -> ghosts.size() > 0);
        assertEquals(Player.STARTED, state(Assets.battleMusic));
        int before = TombScene.energy;
        Countdown bruise = (Countdown) Phone.get(scene, "hitTimer");
        boolean flash = false;
        long end = System.currentTimeMillis() + 30000;
        // Keeps zeroing every ghost's attack countdown until energy falls below its start value or
        // 30 s pass; the 40 ms sleep samples the hit countdown more than twice per frame of about
        // 100 ms, so a short bruise flash is seen.
        while (TombScene.energy >= before && System.currentTimeMillis() < end) {
            for (int i = 0; i < ghosts.size(); i++) {
                Phone.expire(ghosts.elementAt(i), "attackTimer");
            }
            Thread.sleep(40);
            flash |= bruise.remaining() > 0;
        }
        assertTrue("energy dropped", TombScene.energy < before);
        assertTrue("bruise flash", flash || bruise.remaining() > 0);

        Phone.digit(1);
        assertEquals(0, scene.selected);
        int x = TombScene.cursorX;
        Phone.press(Phone.RIGHT);
        // With a weapon selected, one RIGHT press moves the cursor 5 pixels.
        assertEquals("the cursor moves while a weapon is selected", x + 5, TombScene.cursorX);
        end = System.currentTimeMillis() + 150000;
        while (ghosts.size() > 0 && System.currentTimeMillis() < end) {
            Ghost ghost = (Ghost) ghosts.elementAt(0);
            // Each pass aims at the first ghost's current screen point and fires once the gun's
            // countdown has run out; the 150 s deadline stops the loop if ghosts outlast it.
            TombScene.cursorX = ghost.x;
            TombScene.cursorY = ghost.y;
            Phone.waitFor("gun ready", () -> ((Countdown) Phone.get(scene, "shootTimer")).remaining() == 0);
            Phone.digit(1);
        }
        assertEquals("all ghosts shot dead", 0, ghosts.size());
        // 200 ms is about two frames, time for the loop to swap the battle music back to the
        // ambient tune.
        Thread.sleep(200);
        assertEquals(Player.STARTED, state(Assets.ambientMusic));
        assertTrue(state(Assets.battleMusic) != Player.STARTED);
    }

    @Test
    public void cameraFillsThePhotoStoreToFourAndTheAlbumBrowsesAndDeletes() throws Exception {
        Phone.pickUp(true);
        assertEquals(0, photos());
        for (int i = 1; i <= 4; i++) {
            photo();
            assertEquals(i, photos());
        }
        RecordStore store = RecordStore.openRecordStore("photo", true);
        // Each photo record holds 72 × 60 pixels of 4 bytes each, which is 17280 bytes.
        assertEquals("72x60 ARGB pixels", 72 * 60 * 4, store.getRecordSize(1));
        store.closeRecordStore();
        photo();
        // With four photos stored, a fifth leaves the count at 4 and opens state 15; FIRE then
        // returns to exploration, state 3.
        assertEquals("storage full", 15, scene.state);
        assertEquals(4, photos());
        Phone.press(Phone.FIRE);
        assertEquals(3, scene.state);

        Phone.press(Phone.STAR);
        assertEquals("album", 14, scene.state);
        // The album opens on the newest photo, index 3; RIGHT wraps to 0, and two LEFT presses go
        // 0 → 3 → 2.
        assertEquals(3, Phone.get(scene, "photoIndex"));
        Phone.press(Phone.RIGHT);
        assertEquals(0, Phone.get(scene, "photoIndex"));
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(2, Phone.get(scene, "photoIndex"));
        // LEFT_SOFT asks for confirmation and RIGHT_SOFT cancels it with nothing deleted; the next
        // LEFT_SOFT pair confirms, bringing the store to 3, and RIGHT_SOFT then leaves the album.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("confirm", 15, scene.state);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(14, scene.state);
        assertEquals(4, photos());
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(3, photos());
        assertEquals(14, scene.state);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, scene.state);
    }

    @Test
    public void aPhotographedGhostessGivesASoulWhoseReleaseHalvesAGhostsHp() throws Exception {
        Phone.pickUp(true);
        int facing = Phone.map().currentDirection();
        Display d = Display.getInstance();
        // The test treats third argument 1 as the ghostess and 0 as the ordinary ghost; both are
        // placed facing the player at the screen centre, where the photo is taken.
        Ghost ghostess = new Ghost(facing, d.centerX, 1);
        Ghost ghost = new Ghost(facing, d.centerX, 0);
        ghosts.addElement(ghostess);
        ghosts.addElement(ghost);
        photo();
        assertEquals(3, Phone.get(ghostess, "state"));
        assertFalse("the flag went into the photo", Ghost.ghostessHit);
        Phone.waitFor("the ghostess is gone", () -> !ghosts.contains(ghostess));
        int hp = ghost.hp;
        Phone.waitFor("camera ready", () -> ((Countdown) Phone.get(scene, "shootTimer")).remaining() == 0);
        // '#' releases the stored photo: if it holds a soul, the ghost's hp is halved the way
        // damage -1 does, for example 75 → 75 − 37 = 38, and the record is removed.
        Phone.press(Phone.POUND);
        assertEquals(hp - hp / 2, ghost.hp);
        assertEquals("the released photo is gone", 0, photos());

        photo();
        Phone.waitFor("camera ready", () -> ((Countdown) Phone.get(scene, "shootTimer")).remaining() == 0);
        hp = ghost.hp;
        Phone.press(Phone.POUND);
        // A second photo, taken with no ghostess in view, is released without changing the hp.
        assertEquals("a photo without a soul does no harm", hp, ghost.hp);
        assertEquals(0, photos());
    }

    @Test
    public void deletingAnOlderPhotoKeepsEachSoulWithItsPhoto() throws Exception {
        Phone.pickUp(true);
        int facing = Phone.map().currentDirection();
        Display d = Display.getInstance();
        Ghost ghostess = new Ghost(facing, d.centerX, 1);
        ghosts.addElement(ghostess);
        photo();
        Phone.waitFor("the ghostess is gone", () -> !ghosts.contains(ghostess));
        photo();
        Phone.waitFor("camera ready", () -> ((Countdown) Phone.get(scene, "shootTimer")).remaining() == 0);
        // The album opens on the newer photo; LEFT moves to the older one, which holds the soul,
        // and the LEFT_SOFT pair deletes it.
        Phone.press(Phone.STAR);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("the photo with the soul is deleted", 1, photos());
        Phone.press(Phone.RIGHT_SOFT);
        Ghost ghost = new Ghost(facing, d.centerX, 0);
        ghosts.addElement(ghost);
        int hp = ghost.hp;
        Phone.waitFor("camera ready", () -> ((Countdown) Phone.get(scene, "shootTimer")).remaining() == 0);
        Phone.press(Phone.POUND);
        assertEquals("the photo left has no soul", hp, ghost.hp);
        assertEquals(0, photos());
    }

    @Test
    public void zeroEnergySendsTheReviveRequestAnsweredUnpaid() throws Exception {
        ghosts.addElement(new Ghost(Phone.map().currentDirection(), Display.getInstance().centerX, 0));
        TombScene.energy = 0;
        // Zero energy with a ghost in view leads to the revive request, and prevState 4 marks that
        // it was sent.
        Phone.waitFor("revive request", () -> scene.prevState == 4);
        assertTrue(GameProfile.getInstance().smsText.indexOf("复活") >= 0);
        assertEquals(3, scene.state);
        // The request is answered as unpaid, so play returns to state 3 without restoring energy
        // to 100.
        assertTrue("unpaid: energy is not restored", TombScene.energy < 100);
    }
}
