/*
 * A monster in TombScene's ghosts vector: Ghost, or Intro, the tomb's master. facing is the
 * direction the player must face to see it, x and y its place on screen. update returns false
 * once the monster is gone, attack returns the damage dealt this frame, and onShot takes a hit
 * aimed at a screen point, where damage -1 halves the hp.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Monster {
    public int facing;
    public int type;
    public int status;
    public int x;
    public int y;

    public abstract boolean update();

    public abstract int attack();

    public abstract void onShot(int damage, int x, int y);

    public abstract void draw(Graphics g);
}
