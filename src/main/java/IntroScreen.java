/*
 * Plays a timed intro sequence before the main menu. onStart sets up the image paths, the
 * title and footer text and the timer. loadResource then fills one of getResourceCount() slots per
 * call, and drawProgressBar can draw a bar for that progress. After loading, onTick moves state
 * through stateTable each time the timer runs down, and paint draws the picture, dialogue
 * and footer for the current state; state 11, or a key that Assets.isSoftKey accepts, replaces
 * this screen with MenuScene. onShow and onHide start and stop the menu music kept
 * in Assets.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScreen extends BaseScreen
{

    public IntroScreen()
    {
        fadeBuffer = null;
        // Entry k goes with revealCounts[k], and paint always passes the two together to
        // drawText.
        dialogueLines = (new String[] {
            "\u0410\u0445 ... ... ... ... \u0413\u0434\u0435 \u044f", "\u041a\u0442\u043e \u0442\u044b?", "\u0414\u0436\u043e\u043d ... ...", "\u041f\u043e\u0447\u0435\u043c\u0443 \u0438\u043c\u043f\u0435\u0440\u0430\u0442\u043e\u0440 \u0443\u0431\u0438\u043b \u0442\u0435\u0431\u044f", "\u0410\u0445 ... \u042f \u043d\u0435\u043d\u0430\u0432\u0438\u0436\u0443 ...", "\u041a\u0442\u043e \u044d\u0442\u043e? \u0417\u0430\u0447\u0435\u043c \u043c\u0435\u0447\u0442\u0430\u0442\u044c \u043e \u043d\u0435\u0439 ... ..."
        });
        revealCounts = (new int[] {
            3, 3, 2, 5, 3, 4
        });
        host = Display.getInstance();
    }

    public final void onStart()
    {
        // Order matters: loadResource reads sprite sizes from slots 0 and 3, and paint draws
        // slots 5 to 8 and 13 by index.
        imagePaths = (new String[] {
            "/menu.png", "/top.png", "/foot.png", "/gate.png", "/act.png", "/dream_1.png", "/dream_2.png", "/dream_3.png",
            "/dream_4.png", "/A_open.png", "/jindutiao.png", "/jinduhuo.png", "/jindugui.png", "/dream_5.png"
        });
        Assets.images = new Image[imagePaths.length];
        titles = new String[2];
        footerTexts = new String[2];
        // If one read fails, the error is logged and the later reads and finishLoading are skipped,
        // so some titles or footerTexts entries can stay null.
        try
        {
            titles[0] = Assets.getText(3);
            titles[1] = Assets.getText(4);
            footerTexts[0] = Assets.getText(5);
            footerTexts[1] = Assets.getText(6);
            Assets.finishLoading();
        }
        catch (IOException ex)
        {
            host.logError(ex, getClass().getName());
        }
        // onTick and drawText both read this timer, so they must not run before onStart.
        timer = new Countdown(0L);
        timer.reset();
    }

    public final int getResourceCount()
    {
        // Adds one slot past the images: with 14 paths this returns 15, and loadResource(14) does
        // the music and sprite-size step.
        return Assets.images.length + 1;
    }

    public final boolean loadResource(int i)
    {
        // Needs onStart first, because imagePaths and Assets.images are created there.
        if (i < Assets.images.length)
            try
            {
                Assets.images[i] = Assets.loadImage(imagePaths[i]);
                return true;
            }
            catch (IOException ex)
            {
                host.logError(ex, getClass().getName());
                return false;
            }
        // The slot after the last image loads the music and derives sprite sizes
        try
        {
            Assets.ambientMusic = Assets.loadSound("/music.mid");
            Assets.battleMusic = Assets.loadSound("/fight.mid");
            Assets.battleMusic.setLoopCount(-1);
            Assets.deathMusic = Assets.loadSound("/lost.mid");
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        // These sizes read images[0] and images[3], so slots 0 and 3 must load before the last
        // slot. For a menu image 240 wide and 320 high, menuItemWidth is 120 and menuItemHeight is 40.
        Assets.menuItemWidth = Assets.images[0].getWidth() >> 1;
        Assets.menuItemHeight = Assets.images[0].getHeight() / 8;
        // The gate image is split into three frames of equal width, so a width of 90 gives
        // x 30.
        Assets.gateFrameWidth = Assets.images[3].getWidth() / 3;
        Assets.gateFrameHeight = Assets.images[3].getHeight();
        return true;
    }

    public static void loadMusic()
    {
        try
        {
            // The player it replaces is closed first, so each show does not leave one open
            if (Assets.ambientMusic != null)
            {
                Assets.ambientMusic.close();
            }
            Assets.ambientMusic = Assets.loadSound("/music.mid");
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public static void loadFightMusic()
    {
        try
        {
            Assets.battleMusic = Assets.loadSound("/fight.mid");
            Assets.battleMusic.setLoopCount(-1);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public static void loadLostMusic()
    {
        try
        {
            Assets.deathMusic = Assets.loadSound("/lost.mid");
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public final void onStop()
    {
        try
        {
            // Menu music is reloaded and played only after MenuScene.soundOn is set; before
            // that, this call does nothing.
            if (!MenuScene.soundOn)
            {
                return;
            }
            loadMusic();
            Assets.ambientMusic.play();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public final void onTick()
    {
        // A new row is taken only when remaining() reports 0. After the twelfth row, stepIndex
        // equals the table length, so state stays at 11.
        if (stepIndex < stateTable.length && timer.remaining() == 0L)
        {
            state = stateTable[stepIndex][0];
            timer.duration = stateTable[stepIndex][1];
            stepIndex++;
            timer.start();
            timer.reset();
        }
    }

    public final void drawProgressBar(Graphics g, int loaded, int total)
    {
        g.setFont(Display.font);
        g.fillRect(0, 0, host.width, host.height);
        g.setColor(150, 10, 10);
        // The bar width grows with loaded out of total. For loaded = 7 and total = 14 it is
        // 182 * 7 / 14 = 91 pixels. A total of 0 would throw ArithmeticException.
        g.fillRect(host.centerX - 90, host.centerY - 5, 182 * loaded / total, 22);
        try
        {
            // The frame image is loaded from the resource on every call. If the load fails, the
            // exception is swallowed and only the red bar shows.
            Image image = Image.createImage("/jindutiao.png");
            g.drawImage(image, host.centerX - 90, host.centerY - 5, Graphics.TOP | Graphics.LEFT);
            return;
        }
        catch (Exception exception)
        {
            return;
        }
    }

    public final void paint(Graphics g)
    {
        g.setFont(Display.font);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, host.width, host.height);
        System.out.println((new StringBuffer()).append("====================state:").append(state).toString());
        switch (state)
        {
        case 1:
            // Each scene image is centred on the host's centre point.
            g.drawImage(Assets.images[5], host.centerX, host.centerY, Graphics.HCENTER | Graphics.VCENTER);
            g.setColor(0xff0000);
            drawText(g, dialogueLines[0], revealCounts[0], 20, host.height - 50);
            drawFade(g, 0, 80, host.width, host.height / 2, 255, 255, 255);
            break;

        case 2:
            g.drawImage(Assets.images[5], host.centerX, host.centerY, Graphics.HCENTER | Graphics.VCENTER);
            g.setColor(0xff0000);
            drawText(g, dialogueLines[1], revealCounts[1], 20, host.height - 50);
            break;

        case 3:
            g.drawImage(Assets.images[5], host.centerX, host.centerY, Graphics.HCENTER | Graphics.VCENTER);
            g.setColor(0xff0000);
            drawText(g, dialogueLines[2], revealCounts[2], 20, host.height - 50);
            break;

        case 4:
            g.drawImage(Assets.images[5], host.centerX, host.centerY, Graphics.HCENTER | Graphics.VCENTER);
            drawFade(g, 0, 80, host.width, host.height / 2, 255, 255, 255);
            drawText(g, dialogueLines[3], revealCounts[3], 20, host.height - 50);
            break;

        case 5:
            g.drawImage(Assets.images[5], host.centerX, host.centerY, Graphics.HCENTER | Graphics.VCENTER);
            drawText(g, dialogueLines[4], revealCounts[4], 20, host.height - 50);
            break;

        case 6:
            g.drawImage(Assets.images[5], host.centerX, host.centerY, Graphics.HCENTER | Graphics.VCENTER);
            drawText(g, dialogueLines[5], revealCounts[5], 20, host.height - 50);
            break;

        case 7:
            g.drawImage(Assets.images[6], host.centerX, host.centerY, Graphics.HCENTER | Graphics.VCENTER);
            drawText(g, dialogueLines[2], revealCounts[2], 20, host.height - 50);
            break;

        case 8:
            g.drawImage(Assets.images[7], host.centerX, host.centerY, Graphics.HCENTER | Graphics.VCENTER);
            break;

        case 9:
            g.drawImage(Assets.images[8], host.centerX, host.centerY, Graphics.HCENTER | Graphics.VCENTER);
            break;

        case 10:
            g.drawImage(Assets.images[13], host.centerX, host.centerY, Graphics.HCENTER | Graphics.VCENTER);
            break;

        case 11:
            // Reaching the last table state moves on to the menu, the same as a key press.
            host.setScreen(new MenuScene());
            break;

        case 0:
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, host.width, host.height);
            break;
        }
        g.setColor(0xffffff);
        // State 7 uses the second footer text, and every other state uses the first. The footer
        // sits 5 pixels above the bottom edge.
        if (state == 7)
        {
            Display.drawString(g, 0, footerTexts[1], 5, host.height - 5, Graphics.BOTTOM | Graphics.LEFT);
            return;
        } else
        {
            Display.drawString(g, 0, footerTexts[0], 5, host.height - 5, Graphics.BOTTOM | Graphics.LEFT);
            return;
        }
    }

    public final void onKeyPressed(int keyCode)
    {
        // Any key that isSoftKey accepts skips the rest of the intro.
        if (Assets.isSoftKey(keyCode, true))
            host.setScreen(new MenuScene());
    }

    // Draws a translucent rectangle (alpha 80) of the given color
    private void drawFade(Graphics g, int x, int y, int width, int height, int red, int blue, int green)
    {
        if (fadeBuffer == null)
        {
            // The callers pass 255 for every channel, so the fill is translucent white. With alpha
            // 80 of 255, the fill covers about a third.
            fadeBuffer = new int[width * height];
            int color = 80 << 24 | red << 16 | green << 8 | blue;
            for (int l = 0; l < width * height; l++)
            {
                fadeBuffer[l] = color;
            }
        }
        g.drawRGB(fadeBuffer, 0, width, x, y, width, height, true);
        // Clearing the buffer means the next call builds it again, so each call can pass a
        // different size or colour.
        fadeBuffer = null;
    }

    private void drawText(Graphics g, String text, int maxChars, int x, int y)
    {
        int shown = maxChars;
        if (timer.remaining() < 2000L)
            shown = text.length();
        g.setColor(255, 255, 255);
        g.drawString(text.substring(0, shown), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void onShow()
    {
        host.resume();
        try
        {
            loadMusic();
            Assets.ambientMusic.play();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public final void onHide()
    {
        try
        {
            // Stopping can throw if ambientMusic was never loaded. The exception is printed, and
            // host.pause still runs.
            Assets.ambientMusic.stop();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        host.pause();
    }

    private Display host;
    private int state;
    private int stepIndex;
    private Countdown timer;
    private String imagePaths[];
    private String titles[];
    private String footerTexts[];
    public int fadeBuffer[];
    public String dialogueLines[];
    public int revealCounts[];
    // Pairs of {state, duration in ms}
    private static final int stateTable[][];

    static 
    {
        // Running every row takes 1000 + 6 * 4000 + 3 * 200 + 800 + 800 = 27200 ms before state 11
        // hands off to the menu.
        stateTable = (new int[][] {
            {
                0, 1000, 0
            }, {
                1, 4000, 0
            }, {
                2, 4000, 0
            }, {
                3, 4000, 0
            }, {
                4, 4000, 0
            }, {
                5, 4000, 0
            }, {
                6, 4000, 0
            }, {
                7, 200, 0
            }, {
                8, 200, 0
            }, {
                9, 200, 0
            }, {
                10, 800, 0
            }, {
                11, 800, 0
            }
        });
    }
}
