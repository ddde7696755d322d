/*
 * The tomb's master. Built with apparition true it is the vision of a new game: it shows itself
 * for three seconds, never attacks, and its update then returns false. Otherwise it is the final
 * fight: it attacks like a Ghost and takes shots inside its frame box, -1 halving its hp, and
 * update returns false once it is dead. It is drawn from scene images 18 and 19, with 20 while
 * an attack shows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Intro extends Monster {
    private boolean apparition;
    private int hp;
    private int frame;
    private Countdown lifeTimer = new Countdown(3000);
    private Countdown attackTimer = new Countdown(RandomUtil.nextInt(1000, 2000));
    private Countdown frameTimer = new Countdown(300);
    private Countdown magicTimer = new Countdown(600);
    private Display view;

    public Intro(int facing) {
        this(facing, false);
    }

    public Intro(int facing, boolean apparition) {
        this.facing = facing;
        this.apparition = apparition;
        view = Display.getInstance();
        x = view.centerX;
        y = view.centerY;
        hp = RandomUtil.nextInt(200, 220);
        lifeTimer.start();
        attackTimer.start();
        frameTimer.start();
        magicTimer.expire();
    }

    public boolean update() {
        if (frameTimer.remaining() == 0) {
            frameTimer.reset();
            frameTimer.start();
            frame = 1 - frame;
        }
        if (apparition) {
            return lifeTimer.remaining() > 0;
        }
        return hp > 0;
    }

    public int attack() {
        if (apparition || hp <= 0 || attackTimer.remaining() != 0) {
            return 0;
        }
        attackTimer.duration = RandomUtil.nextInt(1000, 4000);
        attackTimer.reset();
        attackTimer.start();
        magicTimer.reset();
        magicTimer.start();
        return RandomUtil.chance(20, 100) ? 8 : 0;
    }

    public void onShot(int damage, int fromX, int fromY) {
        if (apparition || hp <= 0) {
            return;
        }
        if (damage == -1) {
            hp -= hp / 2;
            return;
        }
        Image body = Assets.sceneImages[18];
        if (RandomUtil.inRange(x - (body.getWidth() >> 1), body.getWidth(), fromX, 0)
                && RandomUtil.inRange(y - (body.getHeight() >> 1), body.getHeight(), fromY, 0)
                && RandomUtil.chance(20, 30)) {
            hp -= damage;
        }
    }

    public void draw(Graphics g) {
        g.drawImage(Assets.sceneImages[18 + frame], x, y, Graphics.HCENTER | Graphics.VCENTER);
        if (magicTimer.remaining() > 0) {
            g.drawImage(Assets.sceneImages[20], x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
