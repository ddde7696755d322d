/*
 * Base for the screens: the lifecycle, tick and key hooks do nothing by default, and each
 * subclass must supply its load steps, their count and painting.
 */
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {

    public void onShow(){}
    public void onHide(){}
    public void onStart(){}
    public void onStop(){}
    public void onTick(){}
    public abstract boolean loadResource(int index);
    public abstract int getResourceCount();
    public void onKeyPressed(int key){}
    public void onKeyHeld(int key) {}
    public abstract void paint(Graphics g);
    /**
     * Clears the screen in the caller's current colour, then draws a bar three quarters of the
     * screen width. total must be nonzero: at width 240, 50 of 100 gives 50% and a fill 89 wide.
     */
    public void drawProgressBar(Graphics g, int current, int total){
        Display view = Display.getInstance();
        int pbWidth = view.width - (view.width>>2);
        g.fillRect(0, 0, view.width, view.height);

        g.setColor(0x808080);
        g.drawString((current*100/total)+"%",
                     view.centerX+(pbWidth>>1), view.centerY+3,Graphics.TOP|Graphics.RIGHT);
        g.fillRect(view.centerX - (pbWidth>>1)+2, view.centerY-3, pbWidth, 5);

        g.setColor(0xEEEEEE);
        g.fillRect(view.centerX-(pbWidth>>1), view.centerY-5, pbWidth, 5);
        g.setColor(0xFF8000);
        g.fillRect(view.centerX-((pbWidth>>1)-1), view.centerY-4, (current*(pbWidth-2))/total, 3);

    }
}
