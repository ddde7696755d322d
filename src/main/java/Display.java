/*
 * The screen singleton: the game's one full-screen GameCanvas. setScreen records the next screen
 * and the loop switches to it, running its loading cycle (onStart, getResourceCount loadResource
 * steps each followed by drawProgressBar, onStop). Each frame of about 100 ms then hands the
 * current screen its queued key presses, the held key, one onTick and, unless another screen has
 * been set meanwhile, one paint. Phone keys are translated into the game's codes: FIRE 1, UP 2,
 * DOWN 4, LEFT 8, RIGHT 16, digit d 32 << d, '*' 32768, '#' 65536, left soft 131072, right soft
 * 262144 and anything else 0.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class Display extends GameCanvas implements Runnable {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static Display instance;
    public int width;
    public int height;
    public int centerX;
    public int centerY;
    private BaseScreen current;
    private volatile BaseScreen pending;
    private volatile Thread loop;
    private final Vector presses = new Vector();
    private final Object frameLock = new Object();
    private volatile int heldKey;

    private Display() {
        super(false);
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        centerX = width >> 1;
        centerY = height >> 1;
    }

    public static Display getInstance() {
        if (instance == null) {
            instance = new Display();
        }
        return instance;
    }

    public synchronized void setScreen(BaseScreen screen) {
        pending = screen;
    }

    private synchronized BaseScreen takePending() {
        BaseScreen next = pending;
        pending = null;
        return next;
    }

    /**
     * Starts the loop thread unless it runs already.
     */
    public synchronized void resume() {
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    /**
     * The loop ends after the frame it is in.
     */
    public synchronized void pause() {
        loop = null;
    }

    /**
     * Shows the last painted frame again.
     */
    public void refresh() {
        flushGraphics();
    }

    public void run() {
        Thread me = Thread.currentThread();
        Graphics g = getGraphics();
        while (loop == me) {
            long start = System.currentTimeMillis();
            synchronized (frameLock) {
                frame(g);
            }
            long rest = 100L - (System.currentTimeMillis() - start);
            if (rest > 0L) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException ex) {
                    return;
                }
            }
        }
    }

    private void frame(Graphics g) {
        BaseScreen next = takePending();
        if (next != null) {
            try {
                next.onStart();
                int n = next.getResourceCount();
                for (int i = 0; i < n; i++) {
                    next.loadResource(i);
                    g.setClip(0, 0, width, height);
                    g.setColor(0);
                    next.drawProgressBar(g, i + 1, n);
                    flushGraphics();
                }
                next.onStop();
            } catch (Throwable t) {
                logError(t, "setScreen");
            }
            current = next;
        }
        BaseScreen screen = current;
        if (screen == null) {
            return;
        }
        try {
            int down = heldKey;
            while (presses.size() > 0 && pending == null) {
                int key = ((Integer) presses.elementAt(0)).intValue();
                presses.removeElementAt(0);
                screen.onKeyPressed(key);
                // a press released before this frame is still held once
                if (key != 0 && key != down) {
                    screen.onKeyHeld(key);
                }
            }
            if (down != 0) {
                screen.onKeyHeld(down);
            }
            screen.onTick();
        } catch (Throwable t) {
            logError(t, "frame");
        }
        if (pending != null) {
            return;
        }
        try {
            g.setClip(0, 0, width, height);
            g.setColor(0);
            screen.paint(g);
        } catch (Throwable t) {
            logError(t, "paint");
        }
        flushGraphics();
    }

    protected void keyPressed(int keyCode) {
        int key = translate(keyCode);
        presses.addElement(new Integer(key));
        if (key != 0) {
            heldKey = key;
        }
    }

    protected void keyReleased(int keyCode) {
        if (translate(keyCode) == heldKey) {
            heldKey = 0;
        }
    }

    private int translate(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 32 << (keyCode - KEY_NUM0);
        }
        switch (keyCode) {
            case KEY_STAR:
                return 32768;
            case KEY_POUND:
                return 65536;
            case -6:
                return 131072;
            case -7:
                return 262144;
        }
        int action;
        try {
            action = super.getGameAction(keyCode);
        } catch (IllegalArgumentException ex) {
            return 0;
        }
        switch (action) {
            case FIRE:
                return 1;
            case UP:
                return 2;
            case DOWN:
                return 4;
            case LEFT:
                return 8;
            case RIGHT:
                return 16;
        }
        return 0;
    }

    /**
     * The screens get translated codes already, so the code is its own game action.
     */
    public int getGameAction(int keyCode) {
        return keyCode;
    }

    protected void showNotify() {
        if (current != null) {
            current.onShow();
        }
    }

    protected void hideNotify() {
        if (current != null) {
            current.onHide();
        }
    }

    /**
     * The game's transform codes: 0 none, 1 mirror left-right, 2 mirror top-bottom, 8 both.
     */
    public void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        int trans;
        switch (transform) {
            case 1:
                trans = Sprite.TRANS_MIRROR;
                break;
            case 2:
                trans = Sprite.TRANS_MIRROR_ROT180;
                break;
            case 8:
                trans = Sprite.TRANS_ROT180;
                break;
            default:
                trans = Sprite.TRANS_NONE;
        }
        g.drawRegion(img, sx, sy, w, h, trans, x, y, anchor);
    }

    /**
     * Draws text in the small system font of the given style; null text draws nothing.
     */
    public static void drawString(Graphics g, int style, String text, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        g.setFont(Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_SMALL));
        g.drawString(text, x, y, anchor);
    }

    public void logError(Throwable t, String where) {
        System.out.println(where + ": " + t);
        t.printStackTrace();
    }
}
