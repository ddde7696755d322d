/*
 * The rules the game rests on: the screen loop's loading cycle, key translation, held keys and
 * error handling; the game's drawRegion transforms; text pages; countdowns and random rolls;
 * text entries; save times; and the door rules of TombMap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {

    /** A screen that records the hooks the loop calls. */
    static final class Recorder extends BaseScreen {
        /**
         * Vectors are used because the screen loop's thread adds to them while the test thread
         * reads them. ticks and throwOnTick are volatile for the same two threads.
         */
        final Vector calls = new Vector();
        final Vector pressed = new Vector();
        final Vector held = new Vector();
        volatile int ticks;
        volatile boolean throwOnTick;

        public void onStart() { calls.addElement("start"); }
        /**
         * Returning 3 makes the loop call loadResource 0, 1 and 2, drawing the bar after each.
         */
        public int getResourceCount() { calls.addElement("count"); return 3; }
        public boolean loadResource(int i) { calls.addElement("load" + i); return true; }
        public void drawProgressBar(Graphics g, int done, int total) { calls.addElement("bar" + done + "/" + total); }
        public void onStop() { calls.addElement("stop"); }
        public void onKeyPressed(int key) { pressed.addElement(new Integer(key)); }
        public void onKeyHeld(int key) { held.addElement(new Integer(key)); }
        public void onTick() {
            ticks++;
            if (throwOnTick) {
                throw new RuntimeException("hook failure");
            }
        }
        public void paint(Graphics g) { }
    }

    @BeforeClass
    public static void boot() throws Exception {
        Phone.startToMenu();
    }

    /**
     * Waits for a first tick as well as the switch, so the recorded loading calls are complete
     * before a test asserts on them.
     */
    private static Recorder show() throws Exception {
        Recorder screen = new Recorder();
        Display.getInstance().setScreen(screen);
        Phone.waitFor("recorder", () -> Phone.current() == screen && screen.ticks > 0);
        return screen;
    }

    @Test
    public void setScreenRunsTheLoadingCycleInOrder() throws Exception {
        Recorder screen = show();
        // The bar's done count runs from 1 after each load: load0 is followed by bar1/3. onStop is
        // called last.
        assertEquals("[start, count, load0, bar1/3, load1, bar2/3, load2, bar3/3, stop]", screen.calls.toString());
    }

    @Test
    public void phoneKeysAreTranslatedAndUnknownKeysStillDelivered() throws Exception {
        Recorder screen = show();
        // The codes become single bits: FIRE 1, UP 2, DOWN 4, LEFT 8, RIGHT 16. Digit n gives 32
        // << n, so '5' is 1024 and '9' is 16384. STAR, POUND and the soft keys follow at 32768 to
        // 262144, and the unmapped -8 arrives as 0.
        int[] keys = {Phone.FIRE, Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT, '0', '1', '5', '9',
                Phone.STAR, Phone.POUND, Phone.LEFT_SOFT, Phone.RIGHT_SOFT, -8};
        // Presses and releases are sent without pauses, so several land inside one frame; held
        // must still list each of them once.
        for (int i = 0; i < keys.length; i++) {
            Phone.access().keyPressed(keys[i]);
            Phone.access().keyReleased(keys[i]);
        }
        Phone.waitFor("all keys", () -> screen.pressed.size() == keys.length);
        assertEquals("[1, 2, 4, 8, 16, 32, 64, 1024, 16384, 32768, 65536, 131072, 262144, 0]", screen.pressed.toString());
        assertFalse("a code of 0 is never held", screen.held.contains(new Integer(0)));
        assertEquals("each press released before the next frame is still held once",
                "[1, 2, 4, 8, 16, 32, 64, 1024, 16384, 32768, 65536, 131072, 262144]", screen.held.toString());
        assertEquals(5, Display.getInstance().getGameAction(5));
    }

    @Test
    public void aHeldKeyReachesOnKeyHeldEveryFrame() throws Exception {
        Recorder screen = show();
        // UP is held 650 ms. The 4 to 9 window leaves room for frame timing, and the later equal
        // count shows held stops after the release.
        Phone.access().keyPressed(Phone.UP);
        Thread.sleep(650);
        Phone.access().keyReleased(Phone.UP);
        Thread.sleep(300);
        int held = screen.held.size();
        assertTrue("held " + held, held >= 4 && held <= 9);
        Thread.sleep(300);
        assertEquals("released", held, screen.held.size());
    }

    @Test
    public void aThrowingHookIsLoggedAndTheLoopGoesOn() throws Exception {
        Recorder screen = show();
        // Every tick throws while the flag is set, yet at least three more ticks must follow
        // within 500 ms.
        screen.throwOnTick = true;
        int ticks = screen.ticks;
        Thread.sleep(500);
        assertTrue(screen.ticks >= ticks + 3);
        screen.throwOnTick = false;
    }

    @Test
    public void drawRegionUsesTheGamesTransformCodes() {
        // a 2x2 image: red top-left, green top-right, blue bottom-left, white bottom-right
        int[] argb = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF};
        Image source = Image.createRGBImage(argb, 2, 2, true);
        // Each row gives a transform code, then the four result pixels in reading order. Code 1
        // mirrors left to right, 2 flips top to bottom, and 8 turns the image half round.
        int[][] expected = {
                {0, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF},
                {1, 0x00FF00, 0xFF0000, 0xFFFFFF, 0x0000FF},
                {2, 0x0000FF, 0xFFFFFF, 0xFF0000, 0x00FF00},
                {8, 0xFFFFFF, 0x0000FF, 0x00FF00, 0xFF0000}};
        for (int i = 0; i < expected.length; i++) {
            Image target = Image.createImage(2, 2);
            Display.getInstance().drawRegion(target.getGraphics(), source, 0, 0, 2, 2, expected[i][0], 0, 0, Graphics.TOP | Graphics.LEFT);
            int[] out = new int[4];
            target.getRGB(out, 0, 2, 0, 0, 2, 2);
            for (int p = 0; p < 4; p++) {
                // Alpha is masked off, so only RGB is compared.
                assertEquals("transform " + expected[i][0] + " pixel " + p, expected[i][p + 1], out[p] & 0xFFFFFF);
            }
        }
    }

    @Test
    public void textBlocksWrapToWidthBreakAtNewlinesAndPageFromOne() {
        Font font = Display.font;
        // The width fits three glyphs and the height fits two lines. The lines come out as 3+2
        // glyphs, then 1, then an empty one from "\n\n", then 2. That is five lines, giving pages
        // [3,2], [1,empty] and [2], numbered from 1.
        int w = font.stringWidth("墓墓墓");
        TextBlock text = new TextBlock("墓墓墓墓墓\n墓\n\n墓墓", w, font.getHeight() * 2, font);
        assertEquals(3, text.pageCount);
        assertEquals("[墓墓墓, 墓墓]", java.util.Arrays.asList(text.getPage(1)).toString());
        assertEquals("[墓, ]", java.util.Arrays.asList(text.getPage(2)).toString());
        assertEquals("[墓墓]", java.util.Arrays.asList(text.getPage(3)).toString());
        assertEquals(3, new TextBlock("一\n二\n三", 1000, 170, font).getPage(1).length);
    }

    @Test
    public void countdownsReadTheirDurationLiveAndNeverGoBelowZero() throws Exception {
        // After 150 ms of a 100 ms countdown, remaining is 0, not -50. Raising duration afterwards
        // gives about 9850 ms, because remaining reads the duration live; expire zeroes it and
        // reset restarts it from now.
        Countdown c = new Countdown(100L);
        c.start();
        assertTrue(c.remaining() > 50L);
        Thread.sleep(150);
        assertEquals(0L, c.remaining());
        c.duration = 10000L;
        assertTrue("a longer duration moves the end", c.remaining() > 9000L);
        c.expire();
        assertEquals(0L, c.remaining());
        c.reset();
        assertTrue(c.remaining() > 9000L);
    }

    @Test
    public void randomRollsIncludeBothBoundsAndRangesMeetAtTheirEdges() {
        boolean[] seen = new boolean[4];
        // nextInt includes both bounds, so 0 and 3 must both turn up in 2000 rolls. chance(0,5)
        // must fail and chance(5,5) must succeed.
        for (int i = 0; i < 2000; i++) {
            int n = RandomUtil.nextInt(0, 3);
            assertTrue(n >= 0 && n <= 3);
            seen[n] = true;
        }
        assertTrue("ghost kind 3 is reachable", seen[0] && seen[3]);
        assertFalse(RandomUtil.chance(0, 5));
        assertTrue(RandomUtil.chance(5, 5));
        // 53 and 28 fall just inside these ranges, and 54 and 27 just outside.
        assertTrue(RandomUtil.inRange(30, 23, 53, 0));
        assertTrue(RandomUtil.inRange(30, 23, 28, 2));
        assertFalse(RandomUtil.inRange(30, 23, 54, 0));
        assertFalse(RandomUtil.inRange(30, 23, 27, 2));
    }

    @Test
    public void textEntriesAreReadByIndexAndAMissingOneFails() throws Exception {
        // Entry 9 is the back label. Index 52 has no entry and must raise IOException rather than
        // return a value.
        assertEquals(Assets.backLabel, TextLoader.loadString("/text.str", 9));
        try {
            TextLoader.loadString("/text.str", 52);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void saveTimesShowHoursMinutesAndSeconds() throws Exception {
        Assets.loadSaveTimes();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // 3723000 ms is 1 h 2 min 3 s, which shows as 1:02:03. The empty record in slot 2 shows
        // the placeholder.
        new DataOutputStream(bytes).writeLong(3723000L);
        RecordStore store = RecordStore.openRecordStore("ghostess", true);
        store.setRecord(1, bytes.toByteArray(), 0, 8);
        store.setRecord(2, new byte[0], 0, 0);
        store.closeRecordStore();
        Assets.loadSaveTimes();
        assertEquals("1:02:03", Assets.slot1Info);
        assertEquals("--:--:--", Assets.slot2Info);
    }

    /**
     * Builds a level-2 map outside the running game and runs loadStep getLoadTotal times, each of
     * which must succeed. The constructor takes column before row, unlike this helper.
     */
    private static TombMap level2(Vector inventory, int row, int col, int facing) {
        TombMap map = new TombMap(2, facing, col, row, inventory, new TombScene());
        for (int i = map.getLoadTotal(); i > 0; i--) {
            assertTrue(map.loadStep());
        }
        return map;
    }

    @Test
    public void theFinalDoorNeedsAllThreePiecesAndAKeyIsUsedUp() {
        Vector inventory = new Vector();
        // The inventory holds MapItem codes minus 4.
        inventory.addElement(new Integer(MapItem.ITEM_I - 4));
        inventory.addElement(new Integer(MapItem.ITEM_K - 4));
        TombMap map = level2(inventory, 0, 31, 8);
        // Presetting the message shows that the refused step replaces it.
        map.hud.message = "日之间";
        // At (0,31) facing south, two of the three pieces are refused and keep the inventory at 2.
        // With the third, the player reaches row 1 and all three pieces are removed.
        assertFalse(map.moveForward());
        assertEquals("门上有奇怪的封印，无法用钥匙打开。", map.hud.message);
        assertEquals("nothing is used up", 2, inventory.size());
        inventory.addElement(new Integer(MapItem.ITEM_J - 4));
        assertTrue(map.moveForward());
        assertEquals(1, map.row);
        assertEquals(0, inventory.size());

        inventory.addElement(new Integer(MapItem.ITEM_F - 4));
        inventory.addElement(new Integer(MapItem.ITEM_F - 4));
        // Two copies of F are held. The west door at (10,20) stays shut to them, and the north
        // door at (23,31) opens and removes just one copy.
        map = level2(inventory, 10, 20, 1);
        assertFalse("the F key does not open the H door", map.moveForward());
        assertEquals(2, inventory.size());
        map = level2(inventory, 23, 31, 4);
        assertTrue(map.moveForward());
        assertEquals("one copy is used", 1, inventory.size());
        assertTrue("the door stays open", map.stepBackward() && map.moveForward());
    }
}
