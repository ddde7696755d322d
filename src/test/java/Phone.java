/*
 * Test helper: starts GameMIDlet in MicroEmulator inside this JVM (one MIDlet per JVM, so one per
 * test class), presses phone keys and reads the game's state and the phone screen.
 */
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42, POUND = 35;
    static final NoUiDisplayComponent screen = new NoUiDisplayComponent();
    private static boolean started;

    /** Starts the MIDlet and waits until the intro has handed over to the menu, skipping it with left soft. */
    static void startToMenu() throws Exception {
        start();
        waitFor("intro", () -> current() instanceof IntroScene);
        press(LEFT_SOFT);
        waitFor("menu", () -> current() instanceof MenuScene);
    }

    static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context);
        common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "GameMIDlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** A key press and release, then two frames so the loop has handled it. */
    static void press(int key) throws Exception {
        access().keyPressed(key);
        access().keyReleased(key);
        Thread.sleep(250);
    }

    /** A walking key: the scene takes one step or turn each 300 ms. */
    static void walk(int key) throws Exception {
        Thread.sleep(300);
        press(key);
    }

    static void hold(int key, long ms) throws Exception {
        access().keyPressed(key);
        Thread.sleep(ms);
        access().keyReleased(key);
        Thread.sleep(200);
    }

    static void digit(int d) throws Exception {
        press('0' + d);
    }

    static BaseScreen current() throws Exception {
        return (BaseScreen) get(Display.getInstance(), "current");
    }

    static TombScene scene() throws Exception {
        return (TombScene) current();
    }

    static TombMap map() throws Exception {
        return (TombMap) get(scene(), "map");
    }

    static Object get(Object target, String name) throws Exception {
        Field f = field(target.getClass(), name);
        return f.get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    private static Field field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Ends one of a scene's private countdowns at once, as if its time had passed. */
    static void expire(Object target, String timer) throws Exception {
        ((Countdown) get(target, timer)).expire();
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        waitFor(what, condition, 20000);
    }

    static void waitFor(String what, Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Places the player on a cell of the current level, facing one way (1 west, 2 east, 4 north, 8 south). */
    static void place(int row, int col, int facing) throws Exception {
        TombMap map = map();
        map.row = row;
        map.col = col;
        map.facing = facing;
    }

    static void clearMessage() throws Exception {
        expire(scene(), "messageTimer");
        waitFor("message closed", () -> scene().message.length() == 0);
    }

    /** Level 0: picks up the gun (slot key 1) and, with camera true, the camera (slot key 2). */
    static void pickUp(boolean camera) throws Exception {
        place(23, 2, 2);
        walk(UP);
        clearMessage();
        waitFor("map text", () -> scene().state == 12);
        press(FIRE);
        waitFor("GPS refused", () -> scene().state == 3);
        if (camera) {
            place(24, 31, 4);
            walk(UP);
            clearMessage();
        }
    }

    static BufferedImage shot() {
        return (BufferedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage();
    }

    /** Sets a fresh main menu, as leaving a game does. */
    static void toMenu() throws Exception {
        MenuScene menu = new MenuScene();
        Display.getInstance().setScreen(menu);
        waitFor("menu", () -> current() == menu);
    }

    /** From the menu, a new game through the story, the start text and the apparition into exploration. */
    static void newGame() throws Exception {
        press(FIRE);
        waitFor("tomb", () -> current() instanceof TombScene && scene().state == 0);
        press(FIRE);
        waitFor("start text", () -> scene().state == 1);
        press(FIRE);
        waitFor("exploration", () -> scene().state == 3, 10000);
    }
}
