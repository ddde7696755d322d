/*
 * Models one ghost enemy: the constructor rolls its kind, hp, position and patrol direction,
 * update moves it and steps its animation, draw renders it, and attack and onShot handle combat.
 * state picks the row of frameSequences and frameIndex picks the frame within that row, so every
 * state change resets frameIndex to 0 to keep it inside the new row.
 */
import javax.microedition.lcdui.Graphics;

public final class Ghost extends Monster {
    // frames per sprite sheet, by kind
    private static final int[] frameCounts = new int[]{6,8,8,10, 5};
    // animation frame indices, by kind and state
    private static final int[][][]frameSequences = new int[][][]{
        {{0,1},{2,3},{4},{4,5}},
        {{0,1},{2,3,4},{5},{5,6,7}},
        {{0,1},{6,7},{2,3},{2,3,4,5}},
        {{0,1,2},{3,4,5},{6,7,8},{6,7,9}},
        {{0,1},{2,3,4},  {4},{4}}
    };

    public int kind;
    public int hp;
    private int frameWidth;
    private int frameHeight;
    public int state;//0-stand  1-attack  2-hit   3-dead
    private int frameIndex;
    private int originX;
    private int originY;
    private int velocityX;
    private int velocityY;
    private int range;

    /**
     * Attack cooldown; each attack restarts it with a new random duration.
     */
    private Countdown attackTimer = new Countdown(RandomUtil.nextInt(1000,2000));
    private Countdown frameTimer = new Countdown(300);
    /**
     * Shared by all ghosts; set when a ghostess is hit.
     */
    public static boolean ghostessHit;

    private Display view;

    public Ghost(int facing, int startX, int variant){
        attackTimer.start();
        frameTimer.start();
        this.facing = facing;
        view = Display.getInstance();

        if (variant==0)
            kind = RandomUtil.nextInt(0,3);
        else
            kind = 4;
        // hpRanges is static, so it is already initialised even though it is declared below.
        hp = RandomUtil.nextInt(hpRanges[kind][0], hpRanges[kind][1]);
        this.type = kind;

        x = startX;
        // The ghostess uses image 40 and kinds 0 to 3 use images 14 to 17; one frame is the sheet
        // width divided by the kind's frame count.
        if (kind == 4){
            frameWidth = Assets.sceneImages[40].getWidth()/frameCounts[kind];
            frameHeight = Assets.sceneImages[40].getHeight();
        }else{
            frameWidth = Assets.sceneImages[14+kind].getWidth()/frameCounts[kind];
            frameHeight = Assets.sceneImages[14+kind].getHeight();
        }

        if (kind == 0){
            this.y = view.centerY;
        }else if (kind == 1){
            this.y = Assets.viewTop+(frameHeight>>1)+20;
        }else if (kind == 4){
            this.y = view.centerY;
        }else{
            this.y = Assets.viewBottom-(frameHeight>>1)-20;
        }
        // The spawn point is the patrol centre; update turns the ghost around once it is more than
        // range pixels from it.
        originX = this.x;
        originY = this.y;

        // Kinds 0 and 1 patrol vertically and kinds 2 to 4 horizontally, one pixel per update, in
        // a random starting direction.
        switch (kind){
            case 0:
                velocityX = 0;
                velocityY = (RandomUtil.chance(1,2) ? -1 : +1);
                break;
            case 1:
                velocityX = 0;
                velocityY = (RandomUtil.chance(1,2) ? -1 : +1);
                break;
            case 2:
                velocityX = (RandomUtil.chance(1,2) ? -1 : +1);
                velocityY = 0;
                break;
            case 3:
                velocityX = (RandomUtil.chance(1,2) ? -1 : +1);
                velocityY = 0;
                break;
            case 4://ghostess
                velocityX = (RandomUtil.chance(1,2) ? -1 : +1);
                velocityY = 0;
                break;
            default:
                ;
        }
        range = RandomUtil.nextInt(0,5);
        state = 0;
    }
    private static int[][] hpRanges = new int[][]{ { 150,170  },
                                                     {170, 190  },
                                                     {180, 200  },
                                                     {200, 220},
                                                     {1, 2}//ghostess
                                                    };
    private static int[] attackDamage = new int[]{5,10,12, 8, 10};
    private static int[] attackChance = new int[]{20,40,40,20, 30};
    private static int[] hitChance = new int[]{10,10,10,20, 20};

    public final int attack(){
        if (attackTimer.remaining()!=0||state==3) return 0;
        // The attack animation plays even if the damage roll below fails.
        state = 1;
        frameIndex = 0;
        attackTimer.duration = RandomUtil.nextInt(1000, 4000);
        attackTimer.reset();
        attackTimer.start();

        if (RandomUtil.chance(attackChance[kind],100)){
            return attackDamage[kind];
        }

        return 0;
    }

    public final void onShot(int damage, int fromX, int fromY){
        if (damage==-1){
            // hp - hp/2 rounds in the ghost's favour, so 151 becomes 76; the state does not
            // change.
            hp -= hp/2;
            System.out.println("=====hp:"+hp);
            return;
        }
        if (kind!=4){
            if (state==3) return;
            // A hit at -1,-1 is unaimed; otherwise the point must lie in the frame box centred on
            // x,y, which is where draw centres kinds 0 to 3.
            if ((fromX==-1&&fromY==-1) || (RandomUtil.inRange(this.x-(frameWidth>>1),
                       frameWidth, fromX, 0)
                    &&RandomUtil.inRange(this.y-(frameHeight>>1), frameHeight, fromY,0))){
                if (RandomUtil.chance(hitChance[kind],30)){
                    hp -= damage;
                    // A hit does not interrupt an attack animation, but hp at or below 0 always
                    // switches the ghost to dead.
                    if (state!=1){
                        state = 2;
                        frameIndex=0;
                    }
                    if (hp<= 0){
                        state = 3;
                        frameIndex = 0;
                    }
                }
            }
        }
        // The ghostess hit box starts at x, matching its top-left draw, and one hit kills it
        // regardless of hp.
        if (kind == 4&&!TombScene.capturing&&RandomUtil.inRange(this.x,frameWidth,fromX,32)
              && RandomUtil.inRange(this.y+10, frameHeight - 45, fromY, 0)){
            state = 3;
            frameIndex = 0;
            status = 3;
            ghostessHit = true;
            System.out.println("--------------ghostess_Num:"+ghostessHit);
        }
    }

    /* false-means dead */
    public final boolean update(){
        //---------------------movement-----------------
        if (state != 3){
            // With range 3 and velocityX 1, x walks to origin+4, flips, and walks to origin-4;
            // with range 0 it jitters one pixel either side.
            x += velocityX;
            y += velocityY;
            if (Math.abs(x-originX) > range)
                velocityX *= -1;
            if (Math.abs(y-originY) > range)
                velocityY *= -1;
        }

        if (frameTimer.remaining() == 0){
            frameTimer.reset();
            frameTimer.start();
            frameIndex++;
            // At the end of its row a dead ghost returns false so the caller can drop it; other
            // states fall back to standing, so attack and hit animations play once.
            if (frameIndex == frameSequences[kind][state].length){
                frameIndex = 0;
                if (state == 3)
                    return false;
                state = 0;
            }
        }
        return true;
    }
    public final void draw(Graphics graphics){
        if (kind < 4) view.drawRegion( graphics, Assets.sceneImages[14+kind],
                frameSequences[kind][state][frameIndex]*frameWidth,0,
                frameWidth, frameHeight, 0,

                    x, y, Graphics.HCENTER | Graphics.VCENTER );
        else if (kind == 4){
            // The ghostess is shown only while aiming and only through the cursor's 72 by 60
            // window; the clip starts at whichever corner, the ghost's or the cursor's, is further
            // right and down.
            if (TombScene.aiming){
                graphics.setClip(  x > TombScene.cursorX ? x : TombScene.cursorX,
                                   y > TombScene.cursorY ? y : TombScene.cursorY,
                                   x > TombScene.cursorX ?
                                           x + frameWidth < TombScene.cursorX+72 ? frameWidth : TombScene.cursorX+72-x     :
                                              x+frameWidth-TombScene.cursorX,
                                   y > TombScene.cursorY ?
                                           y + frameHeight < TombScene.cursorY + 60 ? frameHeight : TombScene.cursorY + 60-y :
                                              y + frameHeight-TombScene.cursorY);//clip_ghostess
                // The sheet is shifted left so the current frame lands at x.
                graphics.drawImage(Assets.sceneImages[40], x-frameSequences[kind][state][frameIndex]*frameWidth, y, Graphics.TOP | Graphics.LEFT);
                // Restores the full-screen clip.
                graphics.setClip(0, 0, view.width, view.height);

            }
            graphics.setColor(0xFF0000);

        }

    }

}
