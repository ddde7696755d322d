/*
 * Plays a short animation of one of five kinds and reports that kind's score and delay through
 * getDamage and getDuration. The caller calls isActive each tick until it returns false, and calls draw
 * in between. isActive first moves the animation from its default spot to the given start point,
 * then steps one frame each time the timer expires.
 */
import javax.microedition.lcdui.Graphics;

public final class Snapshot {
    /**
     * This array is public and mutable; kind 0 repeats its animation only while points[0] equals
     * 120.
     */
    public static int[] points = new int[]{40,20,30,0,80};
    private static int[] delays = new int[]{600,700,800,1500,500};

    private static final int[] frameCounts = new int[]{2,2,2,1, 5};
    /**
     * These are strips of image 10 used only by kind 4, one strip per frame; cases 1 and 2 of draw
     * also read the next entry, and the highest index read is 4.
     */
    private int[] xOffsets = new int[]{0, 86, 164, 242, 281};
    private int[] widths = new int[]{86, 78, 78,39, 39};

    public int kind;
    public int posX;
    public int posY;
    public int jitterX;
    public int jitterY;
    private int drawX;
    private int baseY;

    private int frameWidth;
    private int frameHeight;
    private int frameIndex;
    private Countdown timer;
    private Display view;
    private int cycles;

    public int getDamage(){
        return points[kind];
    }

    public int getDuration(){
        return delays[kind];
    }

    public Snapshot(int kind, int startX, int startY) {
        view = Display.getInstance();
        this.kind = kind;
        drawX = view.centerX+30;
        baseY = Assets.viewBottom-10;
        posX = startX;
        posY = startY;

        // Kind 2 keeps the whole image width as one frame; draw flips that frame instead of
        // slicing the image.
        frameWidth = Assets.sceneImages[8+kind].getWidth();
        if (kind != 2)
            frameWidth /= frameCounts[kind];
        frameHeight = Assets.sceneImages[8+kind].getHeight();
        // Kind 3 has a single frame held for this longer timer, so it lasts one expiry.
        if (kind == 3){
            timer = new Countdown(800);
        }else
            timer = new Countdown(100);
        timer.start();

    }

    public boolean isActive() {
        if (timer.remaining() == 0) {
            // drawX and baseY start on the default spot, so unless the start point already
            // equals it, the first expiry only snaps to posX,posY. The timer is not restarted, so
            // the next isActive begins animating at once.
            if (posX == drawX && posY == baseY) {
                timer.reset();
                timer.start();
                frameIndex++;
                // Kind 0 with points[0] at 120 replays with fresh jitter until cycles reaches 3,
                // which makes four passes in all, and cycles is then cleared. Resetting baseY here
                // sends the animation through the snap step again.
                if (frameIndex == frameCounts[kind]) {
                    if (kind == 0&&cycles != 3&&points[0]==120){
                        frameIndex = 0;
                        baseY = Assets.viewBottom-10;
                        drawX = view.centerX+30;
                        cycles++;
                        jitterX = RandomUtil.nextInt(-25, 25);
                        jitterY = RandomUtil.nextInt(-25, 25);
                        return  true;
                    }
                    frameIndex = 0;
                    cycles = 0;
                    return false;
                }
            } else {
                drawX = posX;
                baseY = posY;
            }
        }
        return true;
    }

    public void draw(Graphics g){
        switch (kind){
            case 0:
                // Jitter applies only once the animation is running; before the snap, the second
                // frame is shown at the default spot.
                if (posY == baseY)
                    view.drawRegion(g, Assets.sceneImages[8+kind],
                            (posY==baseY?(frameIndex*frameWidth):frameWidth), 0,
                            frameWidth, frameHeight, 0, drawX+jitterX, baseY+jitterY, Graphics.HCENTER | Graphics.VCENTER);

                else
                    view.drawRegion(g, Assets.sceneImages[8+kind],
                        (posY==baseY?(frameIndex*frameWidth):frameWidth), 0,

                            frameWidth, frameHeight, 0, drawX, baseY, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 1:
                view.drawRegion( g, Assets.sceneImages[8+kind],
                         frameIndex*frameWidth, 0, frameWidth, frameHeight, 0, drawX, baseY, Graphics.HCENTER | Graphics.VCENTER );
                break;
            case 2:
                view.drawRegion(g, Assets.sceneImages[8 + kind], 0, 0, frameWidth, frameHeight,
                       frameIndex % 2 == 0 ? 0:1, drawX, baseY, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 3:
                // Image 39 follows the cursor.
                g.drawImage(Assets.sceneImages[8+kind], view.centerX,view.centerY, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(Assets.sceneImages[39], TombScene.cursorX+32, TombScene.cursorY+20, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 4:
                System.out.println("------------------y:"+baseY);
                int stripY = 0;
                // Kind 4 slices image 10 by the xOffsets and widths tables rather than by
                // frameWidth. Frames 1 to 4 first black out a band of the screen that starts at y
                // 60.
                switch (frameIndex){
                    case 0:
                        view.drawRegion(g, Assets.sceneImages[10], xOffsets[frameIndex], 0,
                            widths[frameIndex], 80+60, 0, view.centerX, baseY-10, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 1:
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 60, view.width, 200);
                        stripY = baseY+30;
                        view.drawRegion(g, Assets.sceneImages[10], xOffsets[frameIndex + 1], 0,
                            widths[frameIndex + 1], 80, 0, view.centerX, stripY+30, Graphics.HCENTER | Graphics.VCENTER);
                        view.drawRegion(g, Assets.sceneImages[10], xOffsets[frameIndex], 0,
                            widths[frameIndex], 140, 0, view.centerX, stripY+10, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 2:
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 60, view.width, 200);
                        stripY = baseY+30+10;
                        view.drawRegion(g, Assets.sceneImages[10], xOffsets[frameIndex], 0,
                            widths[frameIndex], 140, 0, view.centerX, stripY, Graphics.HCENTER | Graphics.VCENTER);
                        view.drawRegion(g, Assets.sceneImages[10], xOffsets[frameIndex + 1], 0,
                            widths[frameIndex + 1], 140, 0, view.centerX, baseY-30+30, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 3:
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 60, view.width, 200);
                        view.drawRegion(g, Assets.sceneImages[10], xOffsets[frameIndex], 0,
                            widths[frameIndex], 140, 0, view.centerX, baseY-40+30, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 4:
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 60, view.width, 200);
                        view.drawRegion(g, Assets.sceneImages[10], xOffsets[frameIndex], 0,
                            widths[frameIndex], 140, 0, view.centerX, baseY-60+30, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    default:
                        ;
                }

        }

    }

}
