/*
 * Plays a timed intro cut-scene of dream images with dialog, and loads the shared images and
 * sounds that it and later screens read from Assets. onStart builds the image path list and
 * resizes Assets.images, so it must run before getResourceCount and loadResource. loadResource
 * fills one image per index and then, at the last index, the music and frame sizes, while
 * drawProgressBar draws the loading bar. onTick walks stageTable, setting state and re-arming the
 * countdown with each row's duration, and paint draws the picture, dialog and footer for that
 * state. State 11, or the left soft key, switches the display to a new MenuScene.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScene extends BaseScreen {
    /**
     * Each row is {state, duration in ms, unused}. The rows are taken in order by onTick(), and
     * the last row's state 11 leaves for the menu.
     */
    private static final int[][] stageTable;

    /**
     * Shared display instance, fetched once in the constructor; all sizes, centering and screen
     * changes go through it.
     */
    private Display display;

    private String[] imagePaths;

    private String[] introTexts;

    private String[] footerTexts;

    private int state;

    private int stageIndex;

    private Countdown timer;

    /**
     * Scratch buffer for fadeOverlay, rebuilt on every call and set back to null afterwards, so it
     * is null between frames.
     */
    public int[] overlayPixels = null;

    public String[] dialogLines = {"啊……这是哪里……", "面具？他难道是？", "夫君……", "皇上为什么要置你于死地", "我恨啊……", "这是谁？为什么会梦到她……"};

    /**
     * Index-aligned with dialogLines: the count of leading characters drawText shows before it
     * reveals the whole line.
     */
    public int[] dialogLengths = {3, 3, 2, 5, 3, 4};

    public IntroScene() {
        display = Display.getInstance();
    }

    public final void onStart() {
        this.imagePaths = new String[]{"/menu.png", "/act.png", "/foot.png", "/gate.png", "/act.png", "/dream_1.png", "/dream_2.png", "/dream_3.png", "/dream_4.png", "/A_open.png", "/jindutiao.png", "/jinduhuo.png", "/jindugui.png", "/dream_5.png" };
        // Replaces the shared image array, so its length, 14 here, fixes the image indices
        // loadResource will fill.
        Assets.images = new Image[this.imagePaths.length];
        this.introTexts = new String[2];
        this.footerTexts = new String[2];
        try {
            // Text ids 3 and 4 go to introTexts and 5 and 6 become the two footers paint picks
            // between.
            this.introTexts[0] = Assets.getText(3);
            this.introTexts[1] = Assets.getText(4);
            this.footerTexts[0] = Assets.getText(5);
            this.footerTexts[1] = Assets.getText(6);
            Assets.finishLoading();
        } catch (IOException ex) {
            display.logError(ex, getClass().getName());
        }
        // A zero duration lets the first onTick() move to stage 0 at once.
        this.timer = new Countdown(0L);
        this.timer.start();
    }

    public final int getResourceCount() {
        // The extra slot is the final step in loadResource that loads sounds and derives sizes;
        // with 14 paths this gives 15.
        return Assets.images.length + 1;
    }

    public final boolean loadResource(int index) {
        // Indices 0 to 13 load one image each. A failed image is logged and reported as false.
        if (index < Assets.images.length) {
            try {
                Assets.images[index] = Assets.loadImage(this.imagePaths[index]);
            } catch (IOException ex) {
                display.logError(ex, getClass().getName());
                return false;
            }
        } else {
            try {
                // Any sound failure is only printed, and the method still returns true, so loading
                // goes on without music.
                Assets.ambientMusic = Assets.loadSound("/music.mid");
                Assets.battleMusic = Assets.loadSound("/fight.mid");
                Assets.battleMusic.setLoopCount(-1);
                Assets.deathMusic = Assets.loadSound("/lost.mid");
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // These read images 0 and 3, so this step must come after those image indices have
            // loaded. The menu sheet is split into 2 columns by 8 rows, and the gate sheet into 3
            // frames side by side.
            Assets.menuItemWidth = Assets.images[0].getWidth() >> 1;
            Assets.menuItemHeight = Assets.images[0].getHeight() / 8;
            Assets.gateFrameWidth = Assets.images[3].getWidth() / 3;
            Assets.gateFrameHeight = Assets.images[3].getHeight();
            return true;
        }
        return true;
    }

    public final void onStop() {
        try {
            // Ambient music starts here only if sound is enabled in MenuScene; onShow plays it
            // without that check.
            if (!MenuScene.soundOn)
                return;
            Assets.ambientMusic.play();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void onTick() {
        // Advances only once the countdown reports zero. After the twelfth row stageIndex stays at
        // 12, so state stays at 11.
        if (this.stageIndex < stageTable.length && this.timer.remaining() == 0L) {
            this.state = stageTable[this.stageIndex][0];
            this.timer.duration = stageTable[this.stageIndex][1];
            // stageIndex now points at the next row, and the timer restarts with this row's
            // duration.
            this.stageIndex++;
            this.timer.reset();
            this.timer.start();
        }
    }

    public final void drawProgressBar(Graphics g, int loaded, int total) {
        g.setFont(Display.font);
        g.fillRect(0, 0, display.width, display.height);
        g.setColor(15658734);
        // Light track 100 by 6 pixels just below center. The filled part inside it is inset by one
        // pixel on each side.
        g.fillRect(display.centerX - 50, display.centerY + 5, 100, 6);
        g.setColor(10729676);
        g.drawString(Assets.loadingText, display.centerX - 50, display.centerY - 5, Graphics.BOTTOM | Graphics.LEFT);
        // Fill width scales to 98 pixels, for example 7 of 15 resources gives 7*98/15 = 45 pixels;
        // total must not be zero.
        g.fillRect(display.centerX - 49, display.centerY + 6, loaded * 98 / total, 4);
    }

    public final void paint(Graphics g) {
        g.setFont(Display.font);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, display.width, display.height);
        System.out.println("====================state:" + this.state);
        switch (this.state) {
            case 0:
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, display.width, display.height);
                break;
            case 1:
                g.drawImage(Assets.images[5], display.centerX, display.centerY, Graphics.HCENTER | Graphics.VCENTER);
                g.setColor(16711680);
                drawText(g, this.dialogLines[0], dialogLengths[0], 5, display.height - 45);
                // A translucent white band from y=45 down, half the screen height plus 15 tall,
                // drawn over the picture in states 1 and 4.
                fadeOverlay(g, 0, 45, display.width, display.height / 2 + 15, 255, 255, 255);
                break;
            case 2:
                g.drawImage(Assets.images[5], display.centerX, display.centerY, Graphics.HCENTER | Graphics.VCENTER);
                g.setColor(16711680);
                drawText(g, this.dialogLines[1], dialogLengths[1], 5, display.height - 45);
                break;
            case 3:
                g.drawImage(Assets.images[5], display.centerX, display.centerY, Graphics.HCENTER | Graphics.VCENTER);
                g.setColor(16711680);
                drawText(g, this.dialogLines[2], dialogLengths[2], 5, display.height - 45);
                break;
            case 4:
                g.drawImage(Assets.images[5], display.centerX, display.centerY, Graphics.HCENTER | Graphics.VCENTER);
                fadeOverlay(g, 0, 45, display.width, display.height / 2 + 15, 255, 255, 255);
                drawText(g, this.dialogLines[3], dialogLengths[3], 5, display.height - 45);
                break;
            case 5:
                g.drawImage(Assets.images[5], display.centerX, display.centerY, Graphics.HCENTER | Graphics.VCENTER);
                drawText(g, this.dialogLines[4], dialogLengths[4], 5, display.height - 45);
                break;
            case 6:
                g.drawImage(Assets.images[5], display.centerX, display.centerY, Graphics.HCENTER | Graphics.VCENTER);
                drawText(g, this.dialogLines[5], dialogLengths[5], 5, display.height - 45);
                break;
            case 7:
                g.drawImage(Assets.images[6], display.centerX, display.centerY, Graphics.HCENTER | Graphics.VCENTER);
                drawText(g, this.dialogLines[2], dialogLengths[2], 5, display.height - 45);
                break;
            case 8:
                g.drawImage(Assets.images[7], display.centerX, display.centerY, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 9:
                g.drawImage(Assets.images[8], display.centerX, display.centerY, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 10:
                g.drawImage(Assets.images[9], display.centerX, display.centerY, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 11:
                // Every frame drawn in state 11 sets the menu screen; the footer below is still
                // drawn on this graphics.
                display.setScreen(new MenuScene());
                break;
        }
        g.setColor(16777215);
        // Only state 7 uses the second footer text; every other state, including 0 and 11, uses
        // the first.
        if (this.state == 7) {
            Display.drawString(g, 0, this.footerTexts[1], 5, display.height - 5, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            Display.drawString(g, 0, this.footerTexts[0], 5, display.height - 5, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    public final void onKeyPressed(int keyCode) {
        // The left soft key skips the intro.
        if (Assets.isSoftKey(keyCode, true))
            display.setScreen(new MenuScene());
    }

    // Note: the blue value goes into the green byte and the green value into the blue byte.
    private void fadeOverlay(Graphics g, int x, int y, int w, int h, int r, int g2, int b) {
        if (this.overlayPixels == null) {
            this.overlayPixels = new int[w * h];
            // Alpha 80 of 255 gives about a third opacity. On a 240 by 320 screen the band is 240
            // by 175, filling 42000 pixels.
            int argb = 80 << 24 | r << 16 | b << 8 | g2;
            for (int i = 0; i < w * h; i++)
                this.overlayPixels[i] = argb;
        }
        // Scan length equals the width because the buffer holds rows packed end to end, and alpha
        // processing is on so the band blends.
        g.drawRGB(this.overlayPixels, 0, w, x, y, w, h, true);
        this.overlayPixels = null;
    }

    private void drawText(Graphics g, String text, int maxChars, int textX, int textY){
        int print=0;
        // Shows only maxChars characters until fewer than 2000 ms remain, then the full line. A
        // 4000 ms stage reveals its line halfway through, and a 200 ms stage such as state 7 shows
        // it whole at once.
        if (timer.remaining() < 2000L) {
            print=text.length();
        } else {
            print=maxChars;
        }
      // White overrides the red the caller set just before, so dialog always draws white.
      g.setColor(255,255,255);
      g.drawString(text.substring(0,print),textX,textY,Graphics.TOP | Graphics.LEFT);
    }

    public final void onShow() {
        display.resume();
        try {
            Assets.ambientMusic.play();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void onHide() {
        try {
            // Music is stopped before the display is paused.
            Assets.ambientMusic.stop();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        display.pause();
    }

    static {
        // Twelve rows of {state, duration}, with the states in order 0 to 11. Summing rows 0 to 10
        // gives 1000 + 6*4000 + 3*200 + 800 + 800 = 26400 ms before state 11 switches to the menu.
        int[][] arrayOfInt = new int[12][];
        int[] arrayOfInt1 = new int[3];
        // Row 0 keeps state 0, the white screen, for 1000 ms; the array's default zeros supply the
        // state and unused columns.
        arrayOfInt1[1] = 1000;
        arrayOfInt[0] = arrayOfInt1;
        int[] arrayOfInt2 = new int[3];
        arrayOfInt2[0] = 1;
        arrayOfInt2[1] = 4000;
        arrayOfInt[1] = arrayOfInt2;
        int[] arrayOfInt3 = new int[3];
        arrayOfInt3[0] = 2;
        arrayOfInt3[1] = 4000;
        arrayOfInt[2] = arrayOfInt3;
        int[] arrayOfInt4 = new int[3];
        arrayOfInt4[0] = 3;
        arrayOfInt4[1] = 4000;
        arrayOfInt[3] = arrayOfInt4;
        int[] arrayOfInt5 = new int[3];
        arrayOfInt5[0] = 4;
        arrayOfInt5[1] = 4000;
        arrayOfInt[4] = arrayOfInt5;
        int[] arrayOfInt6 = new int[3];
        arrayOfInt6[0] = 5;
        arrayOfInt6[1] = 4000;
        arrayOfInt[5] = arrayOfInt6;
        int[] arrayOfInt7 = new int[3];
        arrayOfInt7[0] = 6;
        arrayOfInt7[1] = 4000;
        arrayOfInt[6] = arrayOfInt7;
        int[] arrayOfInt8 = new int[3];
        arrayOfInt8[0] = 7;
        arrayOfInt8[1] = 200;
        arrayOfInt[7] = arrayOfInt8;
        int[] arrayOfInt9 = new int[3];
        arrayOfInt9[0] = 8;
        arrayOfInt9[1] = 200;
        arrayOfInt[8] = arrayOfInt9;
        int[] arrayOfInt10 = new int[3];
        arrayOfInt10[0] = 9;
        arrayOfInt10[1] = 200;
        arrayOfInt[9] = arrayOfInt10;
        int[] arrayOfInt11 = new int[3];
        arrayOfInt11[0] = 10;
        arrayOfInt11[1] = 800;
        arrayOfInt[10] = arrayOfInt11;
        int[] arrayOfInt12 = new int[3];
        arrayOfInt12[0] = 11;
        arrayOfInt12[1] = 800;
        arrayOfInt[11] = arrayOfInt12;
        stageTable = arrayOfInt;
    }
}
