/*
 * The MIDlet starts, the intro loads with its progress bar, plays its timed dream sequence
 * with dialogue and footer, and hands over to the menu by itself or on the left soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    private static volatile boolean progressSeen;

    @BeforeClass
    public static void boot() {
        Phone.screen.addDisplayRepaintListener(image -> {
            BufferedImage shot = Phone.shot();
            Display d = Display.getInstance();
            // IntroScene's bar: a light grey frame 100 px wide below the centre
            if ((shot.getRGB(d.centerX - 50, d.centerY + 5) & 0xFFFFFF) == 0xEEEEEE) {
                progressSeen = true;
            }
        });
        Phone.start();
    }

    private static boolean whiteIn(BufferedImage shot, int top, int bottom) {
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < shot.getWidth() / 2; x++) {
                // text is anti-aliased: a light grey pixel is enough
                if ((shot.getRGB(x, y) & 0x808080) == 0x808080) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void introLoadsPlaysItsDreamAndHandsOverByItself() throws Exception {
        IntroScene intro = new IntroScene();
        Display.getInstance().setScreen(intro);
        Phone.waitFor("intro", () -> Phone.current() == intro);
        assertTrue("progress bar painted while loading", progressSeen);
        Set<Integer> states = new HashSet<Integer>();
        boolean dialogue = false;
        while (Phone.current() == intro) {
            int state = (Integer) Phone.get(intro, "state");
            states.add(state);
            if (state == 2) {
                Thread.sleep(300);
                int h = Display.getInstance().height;
                // dialogue line 45 px above the bottom, footer 5 px above it
                dialogue |= whiteIn(Phone.shot(), h - 45, h - 30) && whiteIn(Phone.shot(), h - 18, h - 5);
            }
            Phone.expire(intro, "timer");
            Thread.sleep(150);
        }
        Phone.waitFor("menu", () -> Phone.current() instanceof MenuScene);
        assertTrue("dialogue and footer drawn", dialogue);
        for (int s = 0; s <= 10; s++) {
            assertTrue("dream state " + s, states.contains(s));
        }
    }

    @Test
    public void leftSoftKeySkipsTheIntroAndOtherKeysDoNot() throws Exception {
        IntroScene intro = new IntroScene();
        Display.getInstance().setScreen(intro);
        Phone.waitFor("intro", () -> Phone.current() == intro);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press('5');
        assertTrue(Phone.current() instanceof IntroScene);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("menu", () -> Phone.current() instanceof MenuScene);
        assertEquals(1, Phone.get(Phone.current(), "state"));
    }
}
