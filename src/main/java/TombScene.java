/*
 * Runs the tomb part of the game as one screen. onTick advances the timers, ghost waves and
 * scripted sequences, paint draws the view for the current state, and onKeyPressed and onKeyHeld
 * turn keys into moves, item use and menu choices. All four branch on the state field and share
 * the ghosts, the collected items, the selected slot, the cursor, animStep and a set of Countdown
 * timers, so a change in one path often shows up in another. onStart must run before
 * getResourceCount and loadResource, because both read the map it builds, and scene images are
 * loaded only while needsInit is true. Camera photos are stored as 72x60 pixel records in the
 * "photo" record store, with one soul flag each in "photoNum", and saveGame writes a slot into
 * "ghostess" and copies the photos into a per-slot store. SMS results come back through
 * onSmsSuccess and onSmsFailed with the same Integer id that was passed to requestSms.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One scene runs the whole tomb: the intro, exploration, fights, camera album, shop, menus and the
 * ending. The value of state picks the branch in onTick(), paint() and onKeyPressed(), so a new
 * state needs a case in each place that should react to it.
 */
public final class TombScene extends BaseScreen {
    /**
     * Text shown in state 19 and scrolled by hintOffset. The shop, the GPS pickup in state 12 and
     * a successful SMS with id 1 set it.
     */
    public String hint;
    /**
     * Source rows in Assets.images[0] for the five pause-menu entries. drawMenu reads each row at
     * menuOrder[i] * menuItemHeight, and handleMenuKey wraps menuIndex modulo 5, so the array
     * length must stay at 5.
     */
    private static final int[] menuOrder = { 4, 5, 6, 7, 1 };
    /**
     * Paged text for state 13. Any key there moves on to state 1. The constructor leaves it null,
     * and onStart builds it only while needsInit is true.
     */
    private TextBlock warningText;
    /**
     * startText is drawn in state 1, before the tutorial fight. mapText is drawn in state 12,
     * which onTick enters after the first item pickup message expires.
     */
    private TextBlock startText, mapText;
    /**
     * fireText is shown at animStep 1 of the state 8 script. paint reads snapText's first page as
     * three separate lines at animSteps 5, 6 and 7.
     */
    private TextBlock fireText, snapText;
    /**
     * Multi-page text for state 16. textPage selects the page, and handleTextPage keeps it between
     * 1 and backText.pageCount.
     */
    private TextBlock backText;
    /**
     * 1-based page number for backText. handleMenuKey sets it to 1 when state 16 is entered.
     */
    private int textPage;
    /**
     * Indexed by subState in drawNotice: 0 storage full, 1 confirm delete, 2 combat, 3 album
     * empty, 4 pause.
     */
    private String[] noticeMsgs = { "存储已满，请删除像册照片。", "是否删除这张照片？", "战斗状态不能拍照!", "像册中没有照片！", "暂停" };
    /**
     * Three shop lines. shopSel wraps over this length, and drawShopList also indexes
     * shopItemsBought and bought with the same position, so all three must stay in step.
     */
    private String[] shopItems = { "购买GPS定位仪和攻略", "增加照相机的储存数量", "升级枪的威力" };
    /**
     * Replaces the shopItems line at the same index once bought[i] is true.
     */
    private String[] shopItemsBought = { "查看古墓攻略", "增加照相机的储存数量(已购买)", "升级枪的威力(已购买)" };
    /**
     * Rebuilt on every onStart. Its items, triggers, grid, position and facing are read and
     * changed directly from this class.
     */
    private TombMap map; 
    /**
     * ghosts holds the live Monster objects; drawMap draws only those whose facing matches the
     * current view. collected holds item types 0-3 as Integers in pickup order, and a slot key
     * picks one by position. sealedItems holds each picked-up type 4 and above, stored minus 4.
     */
    private Vector ghosts, collected, sealedItems;
    /**
     * The effect of the last shot or photo. onTick sets it to null once it is no longer active,
     * and while it exists drawMap shakes the gun sprite.
     */
    private Snapshot snapshot; 
    /**
     * Image paths in load order. Code elsewhere reads fixed indexes of Assets.sceneImages, such as
     * 7 for the frame corners and 41 for the album art, so an entry can't be inserted or moved
     * without changing those indexes.
     */
    private String[] resPaths;
    /**
     * X positions of the four HUD slots. Only onStop assigns it, and drawHud loops over it.
     */
    private int[] iconX; 
    /**
     * photoLabel appears on the save confirm row, fadeLabel over the map in state 4, and exitLabel
     * in state 3 when no ghost is present.
     */
    private String photoLabel, fadeLabel, exitLabel; 
    /**
     * menuSel is the save slot, 0 or 1: it is written to record menuSel+1 and its photos to store
     * "photo"+menuSel. subSel is 0 while a slot is being chosen, 1 when confirm is highlighted and
     * 2 when cancel is highlighted.
     */
    private int menuSel, subSel;
    /**
     * Raised once per onTick, and also by paint while the sealed-door picture shows. The save menu
     * blinks when frameCount % 4 < 2, which means two frames on and two frames off.
     */
    private long frameCount; 
    /**
     * Base for the elapsed time written by saveGame. The resume constructor moves it back by the
     * saved elapsed time, so the play time carries on.
     */
    private long startTime; 
    /**
     * A non-empty message freezes the rest of the state 3 tick and blocks held-key movement until
     * messageTimer runs out. onTick then clears it.
     */
    public String message; 
    /**
     * Text placed in front of the first item name in a pickup message. Later names in the same
     * message get "、" instead.
     */
    private String itemSeparator; 
    /**
     * The position handed to TombMap on the next onStart. changeLevel overwrites these values, and
     * onSmsSuccess id 4 uses startX and startY as the grid cell.
     */
    private int startLevel, startDir, startX, startY; 
    /**
     * pendingItems is the item list installed into the next map once and then set to null.
     * savedMap1 and savedMap2 hold the items of levels 1 and 2 when the player leaves them, so
     * items already taken stay gone.
     */
    private Vector pendingItems, savedMap1, savedMap2;
    /**
     * Player health from 0 to 100. Monster attacks lower it, clamped at 0. The sanity timer raises
     * it by 1 per second, capped at 100. drawHud picks a bar frame from it, and saveGame stores
     * it.
     */
    public static int energy; 
    /**
     * Branch selector for onTick, paint and onKeyPressed: 0 intro lines, 1 start text, 2 tutorial
     * fight, 3 exploration, 4 map with fadeLabel until endTimer, 5 pause menu, 6 minimap, 7 save
     * slots, 8 first-wave script, 9 blinking image script, 10 ending, 11 text interlude, 12 map
     * text, 13 warning text, 14 album, 15 notice, 16 text pages, 17 shop, 18 sound setting, 19
     * hint.
     */
    public int state; 
    /**
     * Index into collected of the item in hand, or -1 when nothing is held. While it is -1, left
     * and right turn the view and held keys walk. Otherwise they move the cursor.
     */
    public int selected = -1;
    /**
     * Highlighted pause-menu entry, from 0 to 4.
     */
    private int menuIndex; 
    /**
     * Aim position. The crosshair is drawn centred on it, while the camera frame and the photo
     * grab use it as the top-left corner. It is static, so its value carries over to the next
     * scene.
     */
    public static int cursorX, cursorY;
    /**
     * Pixels moved per accepted held-key event. At 5 px, crossing a 176 px wide screen takes about
     * 35 events.
     */
    private int moveStep; 
    /**
     * roamTimer waits 60 to 120 s and only delays spawning. ambushTimer, when it expires, restarts
     * the ambient music and picks a new wait of up to 150 s. stepTimer paces the scripted states
     * 8, 9, 10 and 11. delayTimer allows one walking step per 300 ms while a key is held.
     */
    private Countdown roamTimer, ambushTimer, stepTimer, delayTimer; 
    /**
     * Lasts 2 s per message, and 4 s for the sealed-door message, whose duration paint resets on
     * every frame.
     */
    public Countdown messageTimer; 
    /**
     * sanityTimer adds 1 energy per second. shootTimer blocks another use until the last
     * snapshot's duration has passed. hitTimer shows the bruise overlay for 200 ms after a hit.
     * spawnTimer waits 30 to 60 s between ghost waves. endTimer gives 5 s before state 4 returns
     * to the title.
     */
    private Countdown sanityTimer, shootTimer, hitTimer, spawnTimer, endTimer; 
    /**
     * Shared Display instance, the source of sizes, clipping helpers, setScreen, pause and resume.
     */
    private Display screen; 
    /**
     * Set when the first item ever is picked up. When that pickup message expires, onTick turns it
     * off and shows state 12.
     */
    private boolean firstItem; 
    /**
     * True from construction until onStop. While it is true, onStart builds the text blocks and
     * resPaths, and getResourceCount includes the scene images.
     */
    public boolean needsInit; 
    /**
     * Read in state 2: while it is true and ghosts exist, each tick has a 1-in-20 chance to switch
     * to state 11. The flag is then cleared.
     */
    private boolean ghostAlert; 
    /**
     * animStep is the position in the scripts of states 8, 9 and 10. encounterSteps counts walking
     * steps taken during a wave, and onKeyHeld ends the wave once it passes 50.
     */
    private int animStep, encounterSteps; 
    /**
     * canSeal is given by the resume constructor and saved with the game. On level 1, waves spawn
     * only when it is false. hintShown is set when a kind-1 wave spawns, so state 3 scrolls
     * hintTexts[8] until the ghosts are gone.
     */
    private boolean canSeal, hintShown; 
    /**
     * Shown one line at a time by drawIntro in state 0. The step is timed by paint calls, not by
     * the clock.
     */
    private String[] introLines = {
    		"我叫赵培源，",
    		"从事考古工作多年。",
    		"前段时间，我发现了", 
    		"兰陵王高长恭的墓葬。",
    		"从那之后，我每晚都",
    		"会做同样的梦……",
    		"一个刚摘面具的美男子，", 
    		"和一个伤痛欲绝的女子……",
    		"我为什么会梦到这些？", 
    		"是墓主人想告诉我什么吗？", 
    		"难道他有什么遗愿未了？",
    		"我必须进墓找出真相。"};
    /**
     * introTimer counts paint calls for the current line, and introIndex is the line being shown.
     */
    private int introTimer, introIndex;
    /**
     * Saved with the game. When it is true, each photo removal adds photoBonusBase to photoBonus.
     */
    public static boolean musicOn;
    /**
     * Set to 0 when the ending starts, and grown by removePhoto while musicOn is set.
     */
    private static int photoBonus;
    /**
     * Offscreen image the size of the screen, created at the first capture and reused after that.
     * The ghost layer is drawn into it so that a 72x60 area can be read back as pixels.
     */
    private Image photoBuffer;
    /**
     * 72 x 60 = 4320 ARGB ints. Capture, save, album loading and the album view all share this
     * buffer, so viewing a photo overwrites the last capture.
     */
    private int[] photoPixels = new int[4320];
    /**
     * Set by drawHud once item 3 is found among the shown slots. After that, spawns may choose
     * ghost kind 1.
     */
    private boolean hasItem3;
    /**
     * Index 0 is used when aimMode is -1, since drawMap reads aimMode+1. Entries 1-3 follow
     * aimMode 0-2, and entries 6 and 7 are reached through releaseHint 5 and 6.
     */
    private String[] hintTexts = {
            "*键查看,数字键3拍照,#键删除",
            "查看相册照片",
            "拍照,可封印灵魂",
            "释放封印幽灵的照片攻击，可以直接消灭敌人1/2的血量，对血多的鬼火特别有效",
            "数字键1开火,右软键退出战斗",
            "数字键2查看地图",
            "释放的照片没有灵魂",
            "相册中没有照片",
            "出现幽灵！移动相机取景框可以看到它们，拍照能把它们封印。",
            "数字键4开火,右软键退出战斗" };
    /**
     * Horizontal offset shared by every drawScrollText call, so switching to another hint keeps
     * the previous text's scroll position.
     */
    private int scrollX; 
    /**
     * Zero or below. Each step moves the state 19 hint 20 px upward inside its clip.
     */
    private int hintOffset;
    /**
     * Highlighted shop line, 0 to 2, wrapping in both directions.
     */
    private int shopSel;
    /**
     * Only entries 0 to 2 are read, by drawShopList. They are set by a successful purchase or when
     * the shop finds the profile flag already stored.
     */
    private boolean[] bought = new boolean[5]; 
    /**
     * Set by album key 8 and cleared right after paint draws the lit left arrow, so the highlight
     * lasts one frame.
     */
    private boolean arrowLeft;
    /**
     * Set by album key 16 and cleared after drawing, like arrowLeft.
     */
    private boolean arrowRight;
    /**
     * Slot picked by the last number key, or -1. A change of slot recentres the cursor. On the
     * middle slots, the first press on a camera only selects it, without taking a photo.
     */
    private int lastSel = -1;
    /**
     * Size of the camera frame while the camera is held (72x60), otherwise 0. onKeyHeld subtracts
     * it from the cursor's upper limits so the frame stays on screen.
     */
    private int pickW;
    private int pickH;
    /**
     * Turned on by firing an item of type 0 or 1, and off when the camera is used.
     */
    public static boolean capturing;
    /**
     * Set by drawMap each frame: true while the held item is type 3, false otherwise.
     */
    public static boolean aiming; 
    /**
     * Camera mode: -1 none, 0 open album, 1 take photo, 2 release the newest photo. drawMap shows
     * hintTexts[aimMode+1], and drawPhotoFrame lights the icon row at 26 * aimMode.
     */
    public static int aimMode = -1; 
    /**
     * One less than the hintTexts index shown while aimMode is 2: 2 gives entry 3, 5 gives entry 6
     * and 6 gives entry 7. drawMap puts it back to 2 whenever another mode is shown.
     */
    private int releaseHint = -1; 
    /**
     * Selects the notice line and the key behaviour in state 15. Entering the shop sets it to 4,
     * which handlePhotoKey ignores.
     */
    private int subState; 
    /**
     * Amount added to photoBonus on each photo removal while musicOn is set.
     */
    private static int photoBonusBase; 
    /**
     * Screen positions of the three 23x60 seal marks tested in checkSealHit and drawn in
     * drawSealMarks. ghostCounts is indexed the same way.
     */
    private int[][] sealSpots = { { 30, 70 }, { 75, 90 }, { 110, 80 } }; 
    /**
     * Static, so counts survive scene changes. saveGame writes all three. A spot counts as broken
     * once it reaches 3.
     */
    public static int[] ghostCounts = new int[3];
    public static int[] ghostSeen = new int[3]; 
    /**
     * 0-based album position. The photo itself is record photoIndex+1 in "photo", and its flag is
     * the same record number in "photoNum".
     */
    private static int photoIndex; 
    /**
     * Blocks a second photo while savePhoto is still writing one. selectSlot checks it before
     * taking a photo.
     */
    private boolean savingPhoto; 
    /**
     * Tinted pixels for the camera frame, built once by drawPhotoFrame. handleAlbumKey sets it to
     * null, so the next frame builds it again.
     */
    public int[] fadeBuffer = null; 
    /**
     * State to go back to from the album, the empty-album notice, the minimap and the shop. onHide
     * saves the current state here.
     */
    public int prevState; 

    /**
     * Defaults for a new game: level 0, facing 4, start 17,27 and state 0 (the intro). Every timer
     * is started here, so spawn and roam delays count from the scene's creation.
     */
    public TombScene() {
    	this.startLevel = 0;
    	this.startDir = 4;
        this.startX = 17;
        this.startY = 27;
        this.state = 0;
    	this.selected = -1;
    	this.moveStep = 5;
    	this.message = "";
    	(this.roamTimer = new Countdown(RandomUtil.nextInt(60000, 120000))).start();
        (this.ambushTimer = new Countdown(0L)).start();
        (this.delayTimer = new Countdown(300L)).start();
        (this.sanityTimer = new Countdown(1000L)).start();
        (this.stepTimer = new Countdown(3000L)).start();
        (this.shootTimer = new Countdown(0L)).start();
        (this.hitTimer = new Countdown(200L)).start();
        (this.spawnTimer = new Countdown(RandomUtil.nextInt(30000, 60000))).start();
        (this.endTimer = new Countdown(5000L)).start();
        (this.messageTimer = new Countdown(2000L)).start();
        this.ghosts = new Vector();
        this.collected = new Vector();
        this.sealedItems = new Vector();
        this.startTime = System.currentTimeMillis();
        this.needsInit = true;
        this.screen = Display.getInstance();
        this.canSeal = true;
        // Makes this scene the target of SMS results, which arrive in onSmsSuccess and
        // onSmsFailed.
        GameProfile.getInstance().listener = this;
    }
    
    /**
     * Resumes a saved game. The default constructor runs first, then the saved position, item
     * lists and canSeal replace the defaults. The caller's vectors are used directly as collected
     * and sealedItems.
     */
    public TombScene(final int startLevel, final int startDir, final int startX, final int startY, final Vector pendingItems, final long elapsed, final Vector collected, final Vector sealedItems, final boolean canSeal) {
    	this();
        this.startLevel = startLevel;
        this.startDir = startDir;
        this.startX = startX;
        this.startY = startY;
        this.pendingItems = pendingItems;
        this.collected = collected;
        this.sealedItems = sealedItems;
        this.canSeal = canSeal;
        // Moving startTime back by the saved elapsed time keeps saveGame's play-time total
        // running. For example, 600000 ms saved and then 30 s played gives 630000 ms at the next
        // save.
        this.startTime = System.currentTimeMillis() - elapsed;
        // State 3 skips the intro and tutorial and goes straight to exploration.
        this.state = 3;
    }

    /**
     * Sets up for play after loading. The bruise and ambush timers are made to run out, so the
     * first exploration tick restarts the ambient music, and the spawn delay starts over from
     * full. Clearing needsInit makes later onStart calls, such as the one after changeLevel, skip
     * image and text setup.
     */
    public final void onStop() {
        this.iconX = new int[] { 4, 31, 58, 85 };
        this.hitTimer.expire();
        this.spawnTimer.reset();
        this.spawnTimer.start();
        this.ambushTimer.expire();
        this.needsInit = false;
    }

    /**
     * Builds the text blocks and image table only on the first pass. The map is built on every
     * call, so a level change lands in a fresh map at the stored start position.
     */
    public final void onStart() {
        if (this.needsInit) {
            this.resPaths = new String[] { "/tubiao.png", "/collimator.png", "/hp_border.png", "/hp.png", "/item_border.png", "/item.png", "/key.png", "/qujingkuang.png", "/act_fire.png", "/act_water.png", "/shifang.png", "/act_snap.png", "/act_seal.png", "/bruise.png", "/app1.png", "/app2.png", "/app3.png", "/app4.png",
                    				"/boss_1.png", "/boss_2.png", "/magic.png", "/box_1.png", "/box_2.png", "/box_3.png", "/box_4.png", "/flash.png", "/seal.png", "/door.png", "/mirror1.png", "/mirror2.png", 
                    				"/mirror3.png", "/mirror4.png", "/glass.png", "/ysis.png", "/osis.png", "/gun.png", "/ghost.png", "/fu.png", "/act.png", "/shanguang.png", "/app5.png", "/xiangkuang.png" };
            // Only the empty array is made here; loadResource fills it one image per call.
            Assets.sceneImages = new Image[this.resPaths.length];
            try {
            	this.photoLabel = Assets.getText(14);
                this.fadeLabel = Assets.getText(15);
                this.itemSeparator = Assets.getText(16);
                this.exitLabel = Assets.getText(45);
                new TextBlock(Assets.getText(41), this.screen.width - 30, this.screen.centerY - 50, Display.font);
                this.warningText = new TextBlock(Assets.getText(51), this.screen.width - 30, this.screen.height - 50, Display.font);
                this.startText = new TextBlock(Assets.getText(42), this.screen.width - 30, this.screen.height - 50, Display.font);
                this.fireText = new TextBlock(Assets.getText(43), this.screen.width - 30, this.screen.height - 50, Display.font);
                this.snapText = new TextBlock(Assets.getText(44), 1000, this.screen.height - 50, Display.font);
                this.mapText = new TextBlock(Assets.getText(46), this.screen.width - 30, this.screen.height - 50, Display.font);
                this.backText = new TextBlock(Assets.getText(1), this.screen.width - 30, this.screen.height - 50, Display.font);
            }
            catch (IOException ex) {
                this.screen.logError(ex, this.getClass().getName());
            }
        }
        // The map receives sealedItems and this scene, so it works with the same list the HUD and
        // saveGame read.
        this.map = new TombMap(this.startLevel, this.startDir, this.startX, this.startY, this.sealedItems, this);
        // Back on level 1 or 2, the items kept from the last visit replace the ones TombMap
        // placed. A resume's pendingItems is overridden the same way if a saved list exists.
        if (this.startLevel == 1 && this.savedMap1 != null) {
            this.pendingItems = this.savedMap1;
        }
        else if (this.startLevel == 2 && this.savedMap2 != null) {
            this.pendingItems = this.savedMap2;
        }
        // pendingItems is installed once and then set to null, so the next onStart doesn't install
        // it again.
        if (this.pendingItems != null) {
            this.map.items = this.pendingItems;
            this.pendingItems = null;
        }
    }

    /**
     * Total load steps: the scene images (first load only) plus what the map reports. onStart must
     * already have built the map.
     */
    public final int getResourceCount() {
        return (this.needsInit ? Assets.sceneImages.length : 0) + this.map.getLoadTotal();
    }

    /**
     * Steps with n below the image count load image n. All later calls go to map.loadStep, which
     * ignores n. An image failure is logged and returns false.
     */
    public final boolean loadResource(final int n) {
        if (this.needsInit && n < Assets.sceneImages.length) {
            try {
                Assets.sceneImages[n] = Image.createImage(this.resPaths[n]);
                System.out.println("-----------resIndex:" + n);
                return true;
            }
            catch (IOException ex) {
                this.screen.logError(ex, this.getClass().getName());
                return false;
            }
        }
        return this.map.loadStep();
    }

    /**
     * One frame of game logic. Only the states with a case do anything, and any exception is
     * printed so the loop keeps running.
     */
    public final void onTick() {
        try {
        	this.frameCount += 1L;
            switch (this.state) {
            	// Tutorial fight. The first monster whose update returns false empties the whole
            	// list and returns play to exploration.
            	case 2: {
            		for (int i = 0; i < this.ghosts.size(); ++i) {
            			if (!((Monster) this.ghosts.elementAt(i)).update()) {
            				this.ghosts.removeAllElements();
            				this.state = 3;
            			}
            		}
            		// Drops a finished shot effect, so drawMap stops drawing it and stops shaking
            		// the gun.
            		if (this.snapshot != null && !this.snapshot.isActive()) {
            			this.snapshot = null;
            		}
            		// With ghosts present and ghostAlert set, each tick has a 1 in 20 chance to
            		// start the state 11 interlude. stepTimer is restarted so that state 11
            		// returns to 2 once it runs out.
            		if (this.ghosts.size() > 0 && this.ghostAlert && RandomUtil.chance(1, 20)) {
            			this.stepTimer.reset();
            			this.stepTimer.start();
            			this.state = 11;
            			this.ghostAlert = false;
            			return;
            		}
            		break;
            	}
            	// Exploration. While a message is up, nothing else runs; the ghosts, regeneration
            	// and spawning wait until messageTimer runs out.
            	case 3: {
            		if (this.message.length() > 0) {
            			if (this.messageTimer.remaining() == 0L) {
            				// The first pickup goes to the map-text screen (state 12) once its
            				// message times out.
            				if (this.firstItem) {
            					this.firstItem = false;
            					this.state = 12;
            				}
            				else if (this.message.equals("使用了封印碎片，门开了！")) {
            					this.animStep = 0;
            					this.stepTimer.duration = 500L;
            					this.stepTimer.reset();
            					this.stepTimer.start();
            				}
            				this.message = "";
            				// Map events fire only after the message has been cleared, so each new
            				// message they raise gets its own full display time.
            				this.map.triggerEvents();
            			}
            			return;
            		}
            		// Fight in progress. Every live monster acts, and the one at index i is
            		// removed when its update returns false.
            		if (this.ghosts.size() != 0) {
                        int i = 0;
                        while (i < this.ghosts.size()) {
                            final Monster monster = (Monster) this.ghosts.elementAt(i);
                            if (monster.update()) {
                               final int damage = monster.attack();
                               if (damage > 0) {
                                  // Damage is clamped at 0. For example, energy 7 hit for 10
                                  // becomes 0, not -3.
                                  energy = Math.max(0, energy - damage);
                                  this.hitTimer.reset();
                                  this.hitTimer.start();
                               }
                               // At zero energy, a revive SMS with id 5 is requested, death music
                               // replaces battle music, and endTimer starts its 5 s.
                               if (energy == 0) {
                                  GameProfile profile = GameProfile.getInstance();
                                  profile.smsText = "发送短信原地复活，继续精彩古墓之旅，信息费1元/条。";
                                  profile.requestSms(new Integer(5));

                                  try {
                                     if (MenuScene.soundOn) {
                                        Assets.battleMusic.stop();
                                        Assets.battleMusic.seek(0L);
                                        Assets.deathMusic.play();
                                     }

                                     this.endTimer.reset();
                                     this.endTimer.start();
                                  } catch (MediaException ex) {
                                     ex.printStackTrace();
                                  }
                               }

                               // The index moves on only for a monster that stays. After a
                               // removal, the next monster has moved into slot i.
                               ++i;
                            } else {
                               this.ghosts.removeElementAt(i);
                               // When the last ghost goes, battle music stops and rewinds, and
                               // ambient music plays again.
                               if (this.ghosts.size() == 0) {
                                  try {
                                     if (MenuScene.soundOn) {
                                        Assets.battleMusic.stop();
                                        Assets.battleMusic.seek(0L);
                                        Assets.ambientMusic.play();
                                     }
                                  } catch (MediaException ex) {
                                     ex.printStackTrace();
                                  }
                               }
                            }
                         }

                         // Restarted on every tick of a fight, so the next wave's delay counts
                         // from the end of this one.
                         this.spawnTimer.reset();
                         this.spawnTimer.start();
                      } else if (this.roamTimer.remaining() == 0L && this.map.state == 0) {
                         this.roamTimer.duration = RandomUtil.nextInt(60000, 120000);
                         this.roamTimer.reset();
                         this.roamTimer.start();
                      } else {
                         // When ambushTimer runs out, ambient music restarts (if sound is on) and
                         // a new random wait of up to 150 s begins.
                         if (this.ambushTimer.remaining() == 0L) {
                            this.ambushTimer.duration = RandomUtil.nextInt(0, 150000);
                            this.ambushTimer.reset();
                            this.ambushTimer.start();

                            try {
                               if (MenuScene.soundOn) {
                                  Assets.ambientMusic.play();
                               }
                            } catch (Exception ex) {
                               ex.printStackTrace();
                            }
                         }

                         // A new wave comes only when spawnTimer has run out and the map is idle.
                         // On level 1 it also needs canSeal to be false.
                         if (this.spawnTimer.remaining() == 0L && this.map.state == 0) {
                            if (this.map.level != 1 || this.map.level == 1 && !this.canSeal) {
                               int kind = 0;
                               // Kind 1 needs item 3 to have been shown on the HUD, and it also
                               // turns on the spawn hint for state 3.
                               if (RandomUtil.nextInt(0, 1) == 1 && this.hasItem3) {
                                  kind = 1;
                                  this.hintShown = true;
                               }

                               // With a count of 2, ghosts stand 30 px left and right of centre.
                               // Otherwise the first stands at centre and any others 60 px to each
                               // side; a count of 1 gives a single centred ghost. All of them face
                               // the current view direction.
                               int count = RandomUtil.nextInt(1, 3);

                               for (int j = 0; j < count; ++j) {
                                  if (count == 2) {
                                     this.ghosts.addElement(new Ghost(this.map.currentDirection(), j == 0 ? this.screen.centerX - 30 : this.screen.centerX + 30, kind));
                                  } else {
                                     this.ghosts.addElement(new Ghost(this.map.currentDirection(), j == 1 ? this.screen.centerX - 60 : (j == 2 ? this.screen.centerX + 60 : this.screen.centerX), kind));
                                  }
                               }

                               // A wave that arrives before any item is held starts the state 8
                               // escape script instead of a normal fight.
                               if (this.collected.size() == 0) {
                                  this.state = 8;
                                  this.stepTimer.reset();
                                  this.stepTimer.start();
                               }

                               // A new wave clears encounterSteps, picks the next 30 to 60 s spawn
                               // delay and swaps ambient music for battle music.
                               this.encounterSteps = 0;
                               this.spawnTimer.duration = RandomUtil.nextInt(30000, 60000);
                               this.spawnTimer.reset();
                               this.spawnTimer.start();

                               try {
                                  if (MenuScene.soundOn) {
                                     Assets.ambientMusic.stop();
                                     Assets.ambientMusic.seek(0L);
                                     Assets.battleMusic.play();
                                  }
                               } catch (MediaException ex) {
                                  ex.printStackTrace();
                               }
                            }
                         }
                      }

                      // Shot effects are cleared both during and outside fights.
                      if (this.snapshot != null && !this.snapshot.isActive()) {
                         this.snapshot = null;
                      }

                      // Adds one energy point each time the 1 s timer runs out, capped at 100. For
                      // example, 99 becomes 100, and 100 stays 100.
                      if (this.sanityTimer.remaining() == 0L) {
                         this.sanityTimer.reset();
                         this.sanityTimer.start();
                         energy = Math.min(100, energy + 1);
                         return;
                      }
                      break;
                   }
                   // Stays in state 4 until the 5 s endTimer runs out, then goes back to the
                   // title.
                   case 4:
		                if (this.endTimer.remaining() == 0L) {
		                   this.switchToTitle();
		                   return;
		                }
		                break;
		             // First-wave escape script. The ghosts keep animating, and each stepTimer
		             // expiry moves animStep forward. At step 5 and beyond, onKeyPressed takes
		             // over the script.
		             case 8:
		                for (int i = 0; i < this.ghosts.size(); ++i) {
		                   ((Monster)this.ghosts.elementAt(i)).update();
		                }
		                
			             if (this.stepTimer.remaining() == 0L) {
			                 // Step 0 waits out the timer. Step 1 shows fireText, and setting the
			                 // duration to 0 lets the script go on at the next tick. Step 2 drops
			                 // the ghosts and turns right.
			                 switch(this.animStep) {
			                 case 0:
			                    ++this.animStep;
			                    break;
			                 case 1:
			                    ++this.animStep;
			                    this.stepTimer.duration = 0L;
			                    break;
			                 case 2:
			                    this.ghosts.removeAllElements();
			                    this.map.turnRight();
			                    this.stepTimer.duration = 1000L;
			                    ++this.animStep;
			                    break;
			                 // Step 3 turns right until a forward move succeeds, then walks in 300
			                 // ms steps (delayTimer's duration). Step 4 walks until blocked, then
			                 // waits 2 s and restores ambient music.
			                 case 3:
			                    if (this.map.moveForward()) {
			                       this.stepTimer.duration = this.delayTimer.duration;
			                       ++this.animStep;
			                       break;
			                    }
			
			                    this.map.turnRight();
			                    break;
			                 case 4:
			                    if (this.map.moveForward()) {
			                       break;
			                    }
			
			                    this.stepTimer.duration = 2000L;
			                    ++this.animStep;
			
			                    try {
			                       if (MenuScene.soundOn) {
			                          Assets.battleMusic.stop();
			                          Assets.battleMusic.seek(0L);
			                          Assets.ambientMusic.play();
			                       }
			                    } catch (MediaException ex) {
			                       ex.printStackTrace();
			                    }
			                    break;
			                 default:
			                    break;
			               }
			
			                // The timer restarts after every expiry, even at step 5 and beyond
			                // where it no longer changes anything.
			                this.stepTimer.reset();
			                this.stepTimer.start();
			                return;
			             }
			             break;
                   // Blinking script. Steps 0 to 10 advance at the current timer length. The new
                   // lengths are set after reset and start, so the 5 s chosen at step 11 and the 2
                   // s chosen at step 12 apply from the following restart. Past step 12, play
                   // returns to exploration.
                   case 9:
                	   if (this.stepTimer.remaining() == 0L) {
	                      ++this.animStep;
	                      this.stepTimer.reset();
	                      this.stepTimer.start();
	                      if (this.animStep == 11) {
	                         this.stepTimer.duration = 5000L;
	                         return;
	                      }
	
	                      if (this.animStep == 12) {
	                         this.stepTimer.duration = 2000L;
	                         return;
	                      }
	
	                      if (this.animStep > 12) {
	                         this.state = 3;
	                         this.animStep = 0;
	                         return;
	                      }
                		}
                   	  break;
                   // Ending script. Steps 21 and 22 wait for the map to be idle, step 23 is the
                   // final fight, and every other step advances on stepTimer.
                   case 10:
                      // Step 21 turns right once the map is idle; the turn itself is drawn through
                      // map.drawTurn.
                      if (this.animStep == 21) {
                         if (this.map.state == 0) {
                            this.map.turnRight();
                            ++this.animStep;
                            return;
                         }
                         break;
                      }

                      // Step 22 replaces all monsters with one Intro monster facing the current
                      // view, switches to battle music and calls selectSlot(0), which selects slot
                      // 0 without using it.
                      if (this.animStep == 22) {
                         if (this.map.state == 0) {
                            this.ghosts.removeAllElements();
                            this.ghosts.addElement(new Intro(this.map.currentDirection()));

                            try {
                               if (MenuScene.soundOn) {
                                  Assets.ambientMusic.stop();
                                  Assets.ambientMusic.seek(0L);
                                  Assets.battleMusic.play();
                               }
                            } catch (MediaException ex) {
                               ex.printStackTrace();
                            }

                            this.selectSlot(0);
                            ++this.animStep;
                            return;
                         }
                         break;
                      }

                      // The final fight mirrors the exploration fight. Damage, death, the revive
                      // SMS and regeneration work the same way, but the last removal jumps the
                      // script to step 34.
                      if (this.animStep == 23) {
                         int j = 0;

                         while (j < this.ghosts.size()) {
                            final Monster monster = (Monster)this.ghosts.elementAt(j);
                            if (monster.update()) {
                               int damage = monster.attack();
                               if (damage > 0) {
                                  energy = Math.max(0, energy - damage);
                                  this.hitTimer.reset();
                                  this.hitTimer.start();
                               }

                               if (energy == 0) {
                                  GameProfile profile = GameProfile.getInstance();
                                  profile.smsText = "发送短信原地复活，继续精彩古墓之旅，信息费1元/条。";
                                  profile.requestSms(new Integer(5));

                                  try {
                                     if (MenuScene.soundOn) {
                                        Assets.battleMusic.stop();
                                        Assets.battleMusic.seek(0L);
                                        Assets.deathMusic.play();
                                     }

                                     this.endTimer.reset();
                                     this.endTimer.start();
                                  } catch (MediaException ex) {
                                     ex.printStackTrace();
                                  }
                               }

                               ++j;
                            } else {
                               this.ghosts.removeElementAt(j);
                               if (this.ghosts.size() == 0) {
                                  try {
                                     // Jumping to step 34 skips steps 24 to 33, drops the held
                                     // item and stops battle music without starting ambient music.
                                     this.animStep = 34;
                                     this.stepTimer.reset();
                                     this.stepTimer.start();
                                     this.selected = -1;
                                     if (MenuScene.soundOn) {
                                        Assets.battleMusic.stop();
                                        Assets.battleMusic.seek(0L);
                                     }
                                  } catch (MediaException ex) {
                                     ex.printStackTrace();
                                  }
                               }
                            }
                         }

                         if (this.snapshot != null && !this.snapshot.isActive()) {
                            this.snapshot = null;
                         }

                         if (this.sanityTimer.remaining() == 0L) {
                            this.sanityTimer.reset();
                            this.sanityTimer.start();
                            energy = Math.min(100, energy + 1);
                            return;
                         }
                         break;
                      }

                      // Each expiry moves animStep up by one. The duration set when leaving step k
                      // is the one the timer runs with during step k+1, because it is assigned
                      // before reset and start. For example, leaving step 29 sets 5 s, so step 30
                      // lasts 5 s.
                      if (this.stepTimer.remaining() == 0L) {
                         if (this.animStep == 5) {
                            this.stepTimer.duration = 200L;
                         } else if (this.animStep == 19) {
                            this.stepTimer.duration = 3000L;
                         } else if (this.animStep == 20) {
                            this.map.turnRight();
                         } else if (this.animStep == 29) {
                            this.stepTimer.duration = 5000L;
                         } else if (this.animStep == 30) {
                            this.stepTimer.duration = 800L;
                         } else if (this.animStep == 33) {
                            this.stepTimer.duration = 5000L;
                         } else if (this.animStep == 34) {
                            this.stepTimer.duration = 3000L;
                         } else if (this.animStep == 35) {
                            this.stepTimer.duration = 3000L;
                         } else if (this.animStep == 36) {
                            this.stepTimer.duration = 3000L;
                         } else if (this.animStep == 37) {
                            this.stepTimer.duration = 3000L;
                         } else if (this.animStep == 38) {
                            // Reaching step 38 opens the title screen. animStep still moves on and
                            // the timer restarts afterwards.
                            this.switchToTitle();
                         }

                         ++this.animStep;
                         this.stepTimer.reset();
                         this.stepTimer.start();
                         return;
                      }
                      break;
                   // Interlude. When the timer runs out, play returns to the tutorial fight.
                   case 11:
                      if (this.stepTimer.remaining() == 0L) {
                         this.state = 2;
                         return;
                      }
                      break;
                   default:
                      return;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
         }

      }

        /**
         * Fills the whole screen with the current colour, then draws a bar that grows from centreX
         * - 80. A marker image sits 20 px left of the bar's end, and four small animated sprites
         * sit around it.
         */
        public final void drawProgressBar(final Graphics graphics, final int current, final int total) {
         graphics.setFont(Display.font);
         graphics.fillRect(0, 0, this.screen.width, this.screen.height);
         graphics.setColor(150, 10, 10);
         // The bar is 160 px wide and filled in proportion to current/total, so total must be above
         // 0. For example, current=30, total=60 gives 80 px.
         graphics.fillRect(this.screen.centerX - 80, this.screen.centerY - 5, 160 * current / total, 19);
         // The frame image goes over the red fill, so the fill shows only where the frame lets it.
         graphics.drawImage(Assets.images[10], this.screen.centerX - 80, this.screen.centerY - 5, Graphics.TOP | Graphics.LEFT);
         graphics.drawImage(Assets.images[12], this.screen.centerX - 80 + 160 * current / total - 20, this.screen.centerY - 18, Graphics.TOP | Graphics.LEFT);
         int offset = 0;
         // Four 5x7 sprite cuts from Assets.images[11], 5 px apart. Each of the four sprites
         // starts one frame later, so they cycle as current grows.
         int frame = current % 4 * 5;
         graphics.setClip(this.screen.centerX - 80 + 160 * current / total - 25, this.screen.centerY - 13 + offset, 5, 7);
         graphics.drawImage(Assets.images[11], this.screen.centerX - 80 + 160 * current / total - 25 - frame, this.screen.centerY - 13 + offset, Graphics.TOP | Graphics.LEFT);
         graphics.setClip(0, 0, this.screen.width, this.screen.height);
         frame = (current + 1) % 4 * 5;
         graphics.setClip(this.screen.centerX - 80 + 160 * current / total - 25, this.screen.centerY + 2 - offset, 5, 7);
         graphics.drawImage(Assets.images[11], this.screen.centerX - 80 + 160 * current / total - 25 - frame, this.screen.centerY + 2 - offset, Graphics.TOP | Graphics.LEFT);
         graphics.setClip(0, 0, this.screen.width, this.screen.height);
         frame = (current + 2) % 4 * 5;
         graphics.setClip(this.screen.centerX - 80 + 160 * current / total, this.screen.centerY + 7 + offset, 5, 7);
         graphics.drawImage(Assets.images[11], this.screen.centerX - 80 + 160 * current / total - frame, this.screen.centerY + 7 + offset, Graphics.TOP | Graphics.LEFT);
         graphics.setClip(0, 0, this.screen.width, this.screen.height);
         frame = (current + 3) % 4 * 5;
         graphics.setClip(this.screen.centerX - 80 + 160 * current / total, this.screen.centerY - 13 - offset, 5, 7);
         graphics.drawImage(Assets.images[11], this.screen.centerX - 80 + 160 * current / total - frame, this.screen.centerY - 13 - offset, Graphics.TOP | Graphics.LEFT);
         graphics.setClip(0, 0, this.screen.width, this.screen.height);
      }

    /**
     * Moves the intro forward once per paint call: each line stays for 12 calls, because the
     * counter must climb from 0 past 10 before the next call switches lines. After the last line
     * the state becomes 1, but the last line is still drawn on that call.
     */
    private void drawIntro(Graphics g,String[] intro, int x, int y, int w, int h) {
        if (introTimer > 10) {
            if (introIndex < intro.length - 1) {
                introIndex++;
                introTimer = 0;
            }
            else {
                this.state = 1;
            }
        }
        else {
            introTimer++;
        }
        // Clipping to the text box keeps long lines from spilling outside it. The full-screen clip
        // is then restored for the rest of paint.
        g.setClip(x, y, w, h);
        g.setColor(255,255,255);
        g.drawString(intro[introIndex], x, y-0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, this.screen.width, this.screen.height);
    }

    /**
     * Clears the screen, draws the band behind the view, and then the picture for the state. The
     * HUD is drawn on top except in states 0, 14, 16 and 18 and on the black end-text steps of
     * state 10, which return early.
     */
    public final void paint(final Graphics graphics) {
        try {
            graphics.setFont(Display.font);
            graphics.fillRect(0, 0, this.screen.width, this.screen.height);
            graphics.setColor(1912369);
            graphics.fillRect(0, 42, this.screen.width, 126);
            // The intro and the album draw their own backgrounds, so the shared background is
            // skipped for them.
            if (this.state != 0 && this.state != 14) {
                Assets.drawBackground(graphics);
            }
            System.out.println("------------------------state:"+this.state);
            switch (this.state) {
                // Intro: black screen, centred logo, the current intro line near the bottom and a
                // press-any-key prompt.
                case 0: {
                	graphics.setColor(0,0,0);
					graphics.fillRect(0, 0, screen.width, screen.height);
					graphics.drawImage(Assets.images[9], screen.centerX, screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                	drawIntro(graphics,introLines,5,screen.height-40,screen.width,60);
                	graphics.drawString("任意键开始", screen.centerX, screen.height-25, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                // Start text, drawn left-aligned from x 12 and centred vertically.
                case 1: {
                	graphics.setColor(16777215);
					Assets.drawLines(graphics, this.startText.getPage(1), 12, this.screen.centerY, Graphics.VCENTER | Graphics.LEFT);
                    break;
                }
                case 2: {
                	this.drawMap(graphics);
                    break;
                }
                case 3: {
                    if (this.message.length() == 0) {
                        // The final room at level 2 row 1 col 31 is detected here during painting
                        // and starts the ending (state 10).
                        if (this.map.level == 2 && this.map.col == 31 && this.map.row == 1) {
                            TombScene.photoBonus = 0;
                            this.state = 10;
                            this.animStep = 0;
                            this.stepTimer.duration = 500L;
                            this.stepTimer.reset();
                            this.stepTimer.start();
                            this.message = "";
                            this.map.triggerEvents();
                        }
                        this.drawMap(graphics);
                        // Seal marks are only visible at level 0 row 1 col 4 facing direction 4.
                        if (this.map.level == 0 && this.map.col == 4 && this.map.row == 1 && this.map.facing == 4) {
                            TombMap.sealVisible = true;
                        }
                        else {
                            TombMap.sealVisible = false;
                        }
                    }
                    else if (this.message.equals("门上有奇怪的封印，无法用钥匙打开。")) {
                        // The sealed-door message runs 4 s. The first 2 s show the door with a
                        // seal blinking every 2 frames, the last 2 s show the text. frameCount
                        // also moves forward here, on top of the count in onTick().
                        this.messageTimer.duration = 4000L;
                        if (this.messageTimer.remaining() > 2000L) {
                            this.screen.drawRegion(graphics, Assets.sceneImages[27], 0, 0, 90, 152, 0, this.screen.centerX, this.screen.centerY, Graphics.VCENTER | Graphics.LEFT);
                            this.screen.drawRegion(graphics, Assets.sceneImages[27], 0, 0, 90, 152, 0, this.screen.centerX, this.screen.centerY, Graphics.VCENTER | Graphics.RIGHT);
                            this.screen.drawRegion(graphics, Assets.sceneImages[26], (int)(this.frameCount++ % 4L) < 2 ? 0 : 32, 0, 32, 32, 0, this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        else {
                        	Assets.drawText(graphics, this.message, this.screen.centerX, this.screen.centerY, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    else {
                        this.messageTimer.duration = 2000L;
                        Assets.drawText(graphics, this.message, this.screen.centerX, this.screen.centerY, Graphics.TOP | Graphics.HCENTER);
                    }
                    // With no ghosts, the exit label shows bottom-left and the spawn hint is
                    // turned off. While ghosts remain and nothing is held, the spawn hint scrolls
                    // instead.
                    if (this.ghosts.size() == 0) {
                        graphics.setColor(16777215);
                        graphics.drawString(this.exitLabel, 5, this.screen.height - 5, Graphics.BOTTOM | Graphics.LEFT);
                        this.hintShown = false;
                    }
                    else if (this.hintShown && this.selected == -1) {
                        graphics.setColor(255, 255, 255);
                        this.drawScrollText(graphics, this.hintTexts[8], 10, this.screen.height - 35);
                    }
                    // The shop label shows bottom-right only while nothing is held.
                    if (this.selected == -1) {
                        graphics.setColor(16777215);
                        graphics.drawString("购买", this.screen.width - 35, this.screen.height - 5, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    break;
                }
                case 4: {
                	this.drawMap(graphics);
					Assets.drawText(graphics, this.fadeLabel, this.screen.centerX, this.screen.centerY, Graphics.BASELINE | Graphics.HCENTER);
                    break;
                }
                case 5: {
                	this.drawMenu(graphics);
                    break;
                }
                case 6: {
                	this.map.drawMinimap(graphics, 4);
                    break;
                }
                case 7: {
                	this.drawSaveMenu(graphics);
                    break;
                }
                // Picture for each step of the escape script. Steps 5 to 7 show one snapText line
                // each, waiting for a key.
                case 8: {
                    switch (this.animStep) {
                        case 0: {
                        	this.drawMap(graphics);
                            break;
                        }
                        case 1: {
                            graphics.setColor(16711680);
							Assets.drawLines(graphics, this.fireText.getPage(1), this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        case 2:
                        case 3:
                        case 4: {
                        	this.drawMap(graphics);
                            break;
                        }
                        case 5: {
                        	Assets.drawText(graphics, this.snapText.getPage(1)[0], this.screen.centerX, this.screen.centerY, Graphics.BASELINE | Graphics.HCENTER);
                            break;
                        }
                        case 6: {
                        	Assets.drawText(graphics, this.snapText.getPage(1)[1], this.screen.centerX, this.screen.centerY, Graphics.BASELINE | Graphics.HCENTER);
                            break;
                        }
                        case 7: {
                        	Assets.drawText(graphics, this.snapText.getPage(1)[2], this.screen.centerX, this.screen.centerY, Graphics.BASELINE | Graphics.HCENTER);
                            break;
                        }
                    }
                    break;
                }
                // Below step 12, the image shows on steps divisible by 4 and on steps with
                // remainder 2, and nothing shows on odd steps, so it blinks with each timer
                // expiry.
                case 9: {
                    if (this.animStep < 12) {
                        if (this.animStep % 4 == 0) {
                            graphics.drawImage(Assets.images[4], this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        else if (this.animStep % 4 == 2) {
                            graphics.drawImage(Assets.images[4], this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                    else {
                    	Assets.drawText(graphics, "刚才是怎么回事……", this.screen.centerX, this.screen.centerY, Graphics.TOP | Graphics.HCENTER);
                    }
                    break;
                }
                // Steps 0 to 18 build the ending picture from images 28 to 34, plus one 21x56
                // frame cut from image 32 at x 0, 21, 42 or 63. Step 19 has no case here, so only
                // the background and HUD show.
                case 10: {
                    switch (this.animStep) {
                        case 0: {
                            graphics.drawImage(Assets.sceneImages[28], this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        case 1: {
                            graphics.drawImage(Assets.sceneImages[29], this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        case 2: {
                            graphics.drawImage(Assets.sceneImages[30], this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        case 3: {
                            graphics.drawImage(Assets.sceneImages[31], this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            this.screen.drawRegion(graphics, Assets.sceneImages[32], 0, 0, 21, 56, 0, this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        case 4: {
                            graphics.drawImage(Assets.sceneImages[31], this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            this.screen.drawRegion(graphics, Assets.sceneImages[32], 42, 0, 21, 56, 0, this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        case 5: {
                            graphics.drawImage(Assets.sceneImages[31], this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            graphics.drawImage(Assets.sceneImages[33], this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            this.screen.drawRegion(graphics, Assets.sceneImages[32], 0, 0, 21, 56, 0, this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        case 6: {
                            graphics.drawImage(Assets.sceneImages[31], this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            graphics.drawImage(Assets.sceneImages[33], this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            this.screen.drawRegion(graphics, Assets.sceneImages[32], 21, 0, 21, 56, 0, this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        case 7: {
                            graphics.drawImage(Assets.sceneImages[31], this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            graphics.drawImage(Assets.sceneImages[33], this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            this.screen.drawRegion(graphics, Assets.sceneImages[32], 42, 0, 21, 56, 0, this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        case 8: {
                            graphics.drawImage(Assets.sceneImages[31], this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            graphics.drawImage(Assets.sceneImages[33], this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        case 9: {
                            graphics.drawImage(Assets.sceneImages[31], this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        case 10: {
                            graphics.drawImage(Assets.sceneImages[31], this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            graphics.drawImage(Assets.sceneImages[33], this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        case 11: {
                            graphics.drawImage(Assets.sceneImages[31], this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            graphics.drawImage(Assets.sceneImages[33], this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            this.screen.drawRegion(graphics, Assets.sceneImages[32], 42, 0, 21, 56, 0, this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        case 12: {
                            graphics.drawImage(Assets.sceneImages[31], this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            graphics.drawImage(Assets.sceneImages[33], this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            this.screen.drawRegion(graphics, Assets.sceneImages[32], 21, 0, 21, 56, 0, this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        case 13: {
                            graphics.drawImage(Assets.sceneImages[31], this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            graphics.drawImage(Assets.sceneImages[33], this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            this.screen.drawRegion(graphics, Assets.sceneImages[32], 21, 0, 21, 56, 0, this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        case 14: {
                            graphics.drawImage(Assets.sceneImages[31], this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            this.screen.drawRegion(graphics, Assets.sceneImages[32], 63, 0, 21, 56, 0, this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        case 15: {
                            graphics.drawImage(Assets.sceneImages[31], this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            graphics.drawImage(Assets.sceneImages[34], this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            this.screen.drawRegion(graphics, Assets.sceneImages[32], 21, 0, 21, 56, 0, this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        case 16: {
                            graphics.drawImage(Assets.sceneImages[31], this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            graphics.drawImage(Assets.sceneImages[34], this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            this.screen.drawRegion(graphics, Assets.sceneImages[32], 21, 0, 21, 56, 0, this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        case 17: {
                            graphics.drawImage(Assets.sceneImages[31], this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            graphics.drawImage(Assets.sceneImages[34], this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            this.screen.drawRegion(graphics, Assets.sceneImages[32], 42, 0, 21, 56, 0, this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        case 18: {
                            graphics.drawImage(Assets.sceneImages[31], this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            graphics.drawImage(Assets.sceneImages[34], this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        // Step 20 shows a text line while stepTimer runs out.
                        case 20: {
                        	Assets.drawText(graphics, "夫君……夫君……", this.screen.centerX, this.screen.centerY, Graphics.TOP | Graphics.HCENTER);
                            break;
                        }
                        // Steps 21 and 22 draw the map's turn animation while onTick waits for the
                        // map to become idle.
                        case 21:
                        case 22: {
                            this.map.drawTurn(graphics);
                            break;
                        }
                        case 23: {
                        	this.drawMap(graphics);
                            break;
                        }
                        // Steps 34 to 38 clear the screen to black and return before the HUD, so
                        // only the closing lines are visible.
                        case 34: {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, this.screen.width, this.screen.height);
							Assets.drawText(graphics, "啊……夫君，当年你仅仅因为面目俊美，就被妒忌的皇上赐死，我怎么也无法接受，在怨恨中渡过了这么多年……", this.screen.centerX, this.screen.centerY - 50, Graphics.TOP | Graphics.HCENTER);
                            return;
                        }
                        case 35: {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, this.screen.width, this.screen.height);
                            Assets.drawText(graphics, "今天，终于解脱了……", this.screen.centerX, this.screen.centerY, Graphics.TOP | Graphics.HCENTER);
                            return;
                        }
                        case 36: {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, this.screen.width, this.screen.height);
							Assets.drawText(graphics, "脱下你的面具，不用再躲藏了……", this.screen.centerX, this.screen.centerY, Graphics.TOP | Graphics.HCENTER);
                            return;
                        }
                        case 37: {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, this.screen.width, this.screen.height);
                            Assets.drawText(graphics, "在地府，我们继续做夫妻吧……", this.screen.centerX, this.screen.centerY, Graphics.TOP | Graphics.HCENTER);
                            return;
                        }
                        case 38: {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, this.screen.width, this.screen.height);
                            Assets.drawText(graphics, "游戏结束", this.screen.centerX, this.screen.centerY, Graphics.TOP | Graphics.HCENTER);
                            return;
                        }
                    }
                    break;
                }
                // Interlude text over the background. onTick leaves it when stepTimer runs out.
                case 11: {
                	Assets.drawText(graphics, "夫君……夫君……", this.screen.centerX, this.screen.centerY, Graphics.BASELINE | Graphics.HCENTER);
                    break;
                }
                case 12: {
                    graphics.setColor(16777215);
					Assets.drawLines(graphics, this.mapText.getPage(1), 12, this.screen.centerY, Graphics.VCENTER | Graphics.LEFT);
                    break;
                }
                // Warning text in red.
                case 13: {
                    graphics.setColor(16711680);
					Assets.drawLines(graphics, this.warningText.getPage(1), 12, this.screen.centerY, Graphics.VCENTER | Graphics.LEFT);
                    break;
                }
                // Album screen. Cuts from image 41 draw the frame, a blinking mark at top right,
                // the arrows and a film strip. The stored photo is drawn as raw pixels in a 72x60
                // box centred on the screen and raised 40 px.
                case 14: {
                    graphics.setClip(5, 40, 70, 16);
                    graphics.drawImage(Assets.sceneImages[41], 5, 40, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, this.screen.width, this.screen.height);
                    // This mark shows only when the clock reads an even millisecond, so it
                    // flickers from frame to frame.
                    if (System.currentTimeMillis() % 2L == 0L) {
                        graphics.setClip(this.screen.width - 30, 50, 16, 17);
                        graphics.drawImage(Assets.sceneImages[41], this.screen.width - 30 - 100, 28, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(0, 0, this.screen.width, this.screen.height);
                    }
                    graphics.setClip(10, this.screen.height - 80, 16, 17);
                    graphics.drawImage(Assets.sceneImages[41], -22, this.screen.height - 80 - 16, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, this.screen.width, this.screen.height);
                    graphics.setClip(this.screen.width - 35, this.screen.height - 80, 16, 17);
                    graphics.drawImage(Assets.sceneImages[41], this.screen.width - 35 - 64, this.screen.height - 80 - 16, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, this.screen.width, this.screen.height);
                    graphics.setClip(this.screen.centerX - 36 - 20, this.screen.centerY - 60 + 40, 16, 17);
                    graphics.drawImage(Assets.sceneImages[41], this.screen.centerX - 36 - 20, this.screen.centerY - 60 + 40 - 17, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, this.screen.width, this.screen.height);
                    // The left arrow's lit cut is drawn 16 px further into the image and only on
                    // the frame after the key press. The right arrow works the same way, with a
                    // flipped region.
                    if (this.arrowLeft) {
                        graphics.setClip(this.screen.centerX - 36 - 20, this.screen.centerY - 60 + 40, 16, 17);
                        graphics.drawImage(Assets.sceneImages[41], this.screen.centerX - 36 - 20 - 16, this.screen.centerY - 60 + 40 - 17, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(0, 0, this.screen.width, this.screen.height);
                        this.arrowLeft = false;
                    }
                    this.screen.drawRegion(graphics, Assets.sceneImages[41], 0, 16, 16, 17, 1, this.screen.centerX + 36 + 5, this.screen.centerY - 60 + 38, Graphics.TOP | Graphics.LEFT);
                    if (this.arrowRight) {
                        this.screen.drawRegion(graphics, Assets.sceneImages[41], 16, 16, 16, 17, 1, this.screen.centerX + 36 + 5, this.screen.centerY - 60 + 38, Graphics.TOP | Graphics.LEFT);
                        this.arrowRight = false;
                    }
                    // The pixels come from loadPhoto, at 72 ints per row, with alpha ignored.
                    graphics.drawRGB(this.photoPixels, 0, 72, this.screen.centerX - 36, this.screen.centerY - 60 + 20, 72, 60, false);
                    // Twelve 6x4 sprocket cuts above and twelve below the photo fill its 72 px
                    // width.
                    for (int i = 0; i < 12; ++i) {
                        graphics.setClip(this.screen.centerX - 36 + i * 6, this.screen.centerY - 60 - 4 + 20, 6, 4);
                        graphics.drawImage(Assets.sceneImages[41], this.screen.centerX - 36 - 117 + i * 6, this.screen.centerY - 60 - 22 - 4 + 20, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(0, 0, this.screen.width, this.screen.height);
                        graphics.setClip(this.screen.centerX - 36 + i * 6, this.screen.centerY - 4 + 20, 6, 4);
                        graphics.drawImage(Assets.sceneImages[41], this.screen.centerX - 36 - 117 + i * 6, this.screen.centerY - 22 - 4 + 20, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(0, 0, this.screen.width, this.screen.height);
                    }
                    graphics.setColor(84, 193, 19);
                    graphics.drawLine(this.screen.centerX - 36, this.screen.centerY - 60 + 20, this.screen.centerX - 36, this.screen.centerY - 4 + 20);
                    graphics.drawLine(this.screen.centerX - 36 + 72, this.screen.centerY - 60 + 20, this.screen.centerX - 36 + 72, this.screen.centerY - 4 + 20);
                    graphics.setColor(84, 193, 19);
                    // Shows a 1-based position over the count, such as "2/3" for photoIndex 1 of
                    // three photos.
                    graphics.drawString(new StringBuffer(String.valueOf(TombScene.photoIndex + 1)).append("/").append(this.getPhotoCount()).toString(), this.screen.centerX, this.screen.centerY + 10 + 20, Graphics.TOP | Graphics.HCENTER);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("左软键删除，右软键返回", this.screen.centerX, this.screen.height - 40, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                }
                // Notice screen. subStates 0, 2 and 3 show a return prompt; subState 1 shows yes
                // and no labels.
                case 15: {
                	this.drawNotice(graphics, this.subState);
                    if (this.subState == 0 || this.subState == 2 || this.subState == 3) {
                        graphics.drawString("任意键返回", this.screen.centerX, this.screen.height - 60, Graphics.TOP | Graphics.HCENTER);
                    }
                    else if (this.subState == 1) {
                        graphics.drawString("是", 1, this.screen.height - 80, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString("否", this.screen.width - 20, this.screen.height - 80, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    break;
                }
                // Paged text on a cleared screen, without the HUD.
                case 16: {
                	this.drawTextPage(graphics, this.backText);
                    break;
                }
                // Shop list with a return label. Keys go to handleShop.
                case 17: {
                    this.drawShopList(graphics, this.shopSel);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("返回", this.screen.width - 50, this.screen.height - 80, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 18: {
                	this.drawSound(graphics);
                    break;
                }
                // The hint is clipped to the band from y 50 to 140 and shifted by 20 px per
                // hintOffset step, so long hints scroll into view.
                case 19: {
                    graphics.setClip(0, 50, this.screen.width, 90);
					Assets.drawText(graphics, this.hint, this.screen.centerX, this.screen.centerY + this.hintOffset * 20, Graphics.TOP | Graphics.HCENTER);
                    graphics.setClip(0, 0, this.screen.width, this.screen.height);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("返回", this.screen.width - 50, this.screen.height - 60, Graphics.TOP | Graphics.LEFT);
                    break;
                }
            }
            // These states fill the whole screen themselves, so no HUD goes over them.
            if (this.state == 0 || this.state == 14 || this.state == 16 || this.state == 18) return;
            this.drawHud(graphics);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws the health bar in the top right and four item slots. Bottom slot frames and seal keys
     * appear only when nothing is held and no ghosts are present.
     */
    private void drawHud(final Graphics graphics) {
        graphics.drawImage(Assets.sceneImages[2], 134, 0, Graphics.TOP | Graphics.LEFT);
        // Picks one of six 32 px frames: energy 100 gives frame 0, 60 gives 5 - 3 = 2 (x 64), and
        // 0 gives frame 5 (x 160). Integer division gives 99 the same frame as 80.
        this.screen.drawRegion(graphics, Assets.sceneImages[3], (5 - TombScene.energy * 5 / 100) * 32, 0, 32, 32, 0, 138, 4, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < this.iconX.length; ++i) {
            if (this.selected == -1 && this.ghosts.size() == 0) {
                this.screen.drawRegion(graphics, Assets.sceneImages[4], 22, 0, 22, 22, 0, this.iconX[i] + 30, this.screen.height - 30, Graphics.TOP | Graphics.LEFT);
            }
            // Only the first four collected items and sealed items get a slot, one per iconX
            // entry. hasItem3 is set here while drawing and is never cleared. Spawns in onTick()
            // read it to allow the second ghost kind.
            if (i < this.collected.size()) {
                if ((int)(Integer)this.collected.elementAt(i) == 3) {
                    this.hasItem3 = true;
                }
                this.screen.drawRegion(graphics, Assets.sceneImages[5], (int)(Integer)this.collected.elementAt(i) * 16, 0, 16, 16, 0, this.iconX[i] + 3, 3, Graphics.TOP | Graphics.LEFT);
            }
            // Sealed values 3 and up are reduced by 3, so stored values 0 and 3 show the same key
            // frame.
            if (i < this.sealedItems.size()) {
                int n = (int)(Integer)this.sealedItems.elementAt(i);
                if (n > 2) {
                    n -= 3;
                }
                if (this.selected == -1 && this.ghosts.size() == 0) {
                    this.screen.drawRegion(graphics, Assets.sceneImages[6], n * 16, 0, 16, 16, 0, this.iconX[i] + 30 + 3, this.screen.height - 30 + 3, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Draws one line of small system font, starting 10 px to the right of x and scrolling left by
     * 2 px per call. Once the scroll passes the text's width, it starts again one screen width to
     * the right, so the text re-enters from the right edge.
     */
    private void drawScrollText(final Graphics graphics, final String s, final int x, final int y) {
        final int lineHeight = Font.getFont(0, 0, 8).getHeight() + 3;
        final int stringWidth = Font.getFont(0, 0, 8).stringWidth(s);
        graphics.setClip(x + 10, y, this.screen.width - 10, lineHeight);
        graphics.drawString(s, x - this.scrollX, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, this.screen.width, this.screen.height);
        // Example: a text 120 px wide on a 176 px screen restarts at -176 and needs (120 + 176) /
        // 2 = 148 calls to scroll past.
        if (this.scrollX < stringWidth) {
            this.scrollX += 2;
        }
        else {
            this.scrollX = -this.screen.width;
        }
    }

    /**
     * Draws the view for states 2, 3, 4 and parts of 8 and 10: floor, objects, seal marks, ghosts
     * facing this view, the shot effect, the held item's cursor or camera frame, its hint, and the
     * bruise overlay while hitTimer runs.
     */
    private void drawMap(final Graphics graphics) {
        this.map.drawFloor(graphics);
        this.map.drawObjects(graphics);
        if (TombMap.sealVisible) {
            this.drawSealMarks(graphics);
        }
        for (int i = 0; i < this.ghosts.size(); ++i) {
            final Monster monster = (Monster)this.ghosts.elementAt(i);
            if (this.map.currentDirection() == monster.facing) {
                monster.draw(graphics);
            }
        }
        int shakeX = 0;
        int shakeY = 0;
        // A live shot effect moves the gun sprite by a random -3 to 3 px on each axis each frame.
        if (this.snapshot != null) {
            this.snapshot.draw(graphics);
            shakeX = RandomUtil.nextInt(-3, 3);
            shakeY = RandomUtil.nextInt(-3, 3);
        }
        // The crosshair is drawn for every held item except the GPS (type 2) and the camera (type
        // 3), which gets the frame instead.
        if (this.selected != -1 && this.selected < this.collected.size()) {
            if ((int)(Integer)this.collected.elementAt(this.selected) != 2 && (int)(Integer)this.collected.elementAt(this.selected) != 3) {
                graphics.drawImage(Assets.sceneImages[1], TombScene.cursorX, TombScene.cursorY, Graphics.HCENTER | Graphics.VCENTER);
            }
            if ((int)(Integer)this.collected.elementAt(this.selected) == 3) {
                TombScene.aiming = true;
                this.drawPhotoFrame(graphics,cursorX,cursorY,72,60,255,255,255);
                graphics.setColor(84, 193, 19);
                // Outside release mode, the hint follows aimMode+1, so mode -1 shows entry 0.
                // Setting releaseHint back to 2 makes the next release start on entry 3.
                if (TombScene.aimMode != 2) {
                	this.drawScrollText(graphics, this.hintTexts[TombScene.aimMode+1], 10, this.screen.height - 35);
                    this.releaseHint = 2;
                }
                else {
                	this.drawScrollText(graphics, this.hintTexts[this.releaseHint+1], 10, this.screen.height - 35);
                }
                // These sizes limit how far onKeyHeld lets the cursor go, so the 72x60 frame can't
                // leave the screen.
                this.pickW = 72;
                this.pickH = 60;
            }
            else {
            	this.pickW=0;
            	this.pickH=0;
                TombScene.aiming = false;
            }
            // Item types 1, 2 and 0 each scroll their own hint. Type 0 also draws the gun sprite
            // at the bottom right.
            if ((int)(Integer)this.collected.elementAt(this.selected) == 1) {
            	graphics.setColor(84, 193, 19);
            	this.drawScrollText(graphics, this.hintTexts[9], 10, this.screen.height - 35);
            }
            if ((int)(Integer)this.collected.elementAt(this.selected) == 2) {
            	graphics.setColor(84, 193, 19);
            	this.drawScrollText(graphics, this.hintTexts[5], 10, this.screen.height - 35);
            }
            if ((int)(Integer)this.collected.elementAt(this.selected) == 0) {
            	graphics.setColor(84, 193, 19);
            	this.drawScrollText(graphics, this.hintTexts[4], 10, this.screen.height - 35);
                graphics.setClip(0, 0, this.screen.width, this.screen.height);
                graphics.drawImage(Assets.sceneImages[35], this.screen.centerX + 60 + shakeX, this.screen.centerY + 80 + shakeY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        else {
            TombScene.aiming = false;
        }
        // The bruise image stays up for as long as hitTimer (200 ms) runs after a hit.
        if (this.hitTimer.remaining() > 0L) {
            graphics.drawImage(Assets.sceneImages[13], this.screen.centerX, this.screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Same scene as drawMap without the HUD, cursor or shot effect. It is drawn into photoBuffer
     * for a photo. Monsters of type 4 show up in the photo only while their status is 3.
     */
    private void drawGhostLayer(final Graphics graphics) {
        this.map.drawFloor(graphics);
        this.map.drawObjects(graphics);
        if (TombMap.sealVisible) {
            this.drawSealMarks(graphics);
        }
        for (int i = 0; i < this.ghosts.size(); ++i) {
            final Monster monster = (Monster)this.ghosts.elementAt(i);
            if (this.map.currentDirection() == monster.facing) {
            	if (monster.type != 4) {
            		monster.draw(graphics);
            	}
            	else if (monster.status == 3) {
            		monster.draw(graphics);
            	}
            }
        }
    }

    /**
     * Each entry's row is cut from Assets.images[0]. The highlighted entry uses the left column
     * and the others the right column, and rows are spaced menuItemHeight + 10 apart from 50 px
     * above centre.
     */
    private void drawMenu(final Graphics graphics) {
        for (int i = 0; i < TombScene.menuOrder.length; ++i) {
            this.screen.drawRegion(graphics, Assets.images[0], (this.menuIndex == i) ? 0 : Assets.menuItemWidth, TombScene.menuOrder[i] * Assets.menuItemHeight, Assets.menuItemWidth, Assets.menuItemHeight, 0, this.screen.centerX, this.screen.centerY - 50 + i * (Assets.menuItemHeight + 10), Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Sound setting screen. It shows on or off from MenuScene.soundOn, with confirm and return
     * labels.
     */
    private void drawSound(final Graphics graphics) {
        graphics.fillRect(0, 0, this.screen.width, this.screen.height);
        graphics.setColor(255, 255, 255);
        String s;
        if (MenuScene.soundOn) {
            s = "开";
        }
        else {
            s = "关";
        }
        graphics.drawString(new StringBuffer("游戏声音：").append(s).toString(), this.screen.centerX - 45, this.screen.centerY, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("确定", 1, this.screen.height - 20, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("返回", this.screen.width - 35, this.screen.height - 20, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Two save slots with their stored info. The selected slot and the highlighted confirm or
     * cancel label blink between white and red every two ticks.
     */
    private void drawSaveMenu(final Graphics graphics) {
        graphics.setColor(16777215);
        graphics.drawString(Assets.backLabel, this.screen.width - 10, this.screen.height - 10, Graphics.BASELINE | Graphics.RIGHT);
        if (this.menuSel == 0 && this.frameCount % 4L < 2L) {
            graphics.setColor(16777215);
        }
        else {
            graphics.setColor(16711680);
        }
        graphics.drawString(new StringBuffer(String.valueOf(Assets.slotLabel)).append(1).toString(), 30, this.screen.centerY - 50, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(Assets.slot1Info, this.screen.centerX, this.screen.centerY - 50, Graphics.TOP | Graphics.LEFT);
        if (this.menuSel == 1 && this.frameCount % 4L < 2L) {
            graphics.setColor(16777215);
        }
        else {
            graphics.setColor(16711680);
        }
        graphics.drawString(new StringBuffer(String.valueOf(Assets.slotLabel)).append(2).toString(), 30, this.screen.centerY, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(Assets.slot2Info, this.screen.centerX, this.screen.centerY, Graphics.TOP | Graphics.LEFT);
        // The confirm row appears only once a slot is chosen, that is, while subSel is not 0.
        if (this.subSel != 0) {
            if (this.subSel == 1 && this.frameCount % 4L < 2L) {
                graphics.setColor(16777215);
            }
            else {
                graphics.setColor(16711680);
            }
            graphics.drawString(Assets.confirmLabel, this.screen.width - 30, this.screen.height - 70, Graphics.BASELINE | Graphics.RIGHT);
            if (this.subSel == 2 && this.frameCount % 4L < 2L) {
                graphics.setColor(16777215);
            }
            else {
                graphics.setColor(16711680);
            }
            graphics.drawString(Assets.cancelLabel, this.screen.width - 10, this.screen.height - 70, Graphics.BASELINE | Graphics.RIGHT);
            graphics.setColor(16711680);
            graphics.drawString(this.photoLabel, 30, this.screen.height - 70, Graphics.BASELINE | Graphics.LEFT);
        }
    }

    /**
     * Sends key presses to the handler for the current state. States 2, 4, 9 and 11 take no keys,
     * and exceptions are printed and ignored.
     */
    public final void onKeyPressed(final int n) {
        try {
            switch (this.state) {
                case 0: {
                    this.state = 1;
                    return;
                }
                // Starts the tutorial fight with one Intro monster facing the current view.
                case 1: {
                    this.state = 2;
                    this.ghosts.addElement(new Intro(this.map.currentDirection(), true));
                    return;
                }
                case 3: {
                    this.handleMapKey(n);
                    return;
                }
                case 5: {
                    this.handleMenuKey(n);
                    return;
                }
                case 6: {
                    this.handleMinimapKey(n);
                    return;
                }
                case 7: {
                    this.handleSaveMenu(n);
                    return;
                }
                // Keys move through the text steps 5 and 6. Step 7 places the player, shows the
                // room name and returns to exploration; the message then holds input for its 2 s.
                case 8: {
                    switch (this.animStep) {
                        case 5:
                            ++this.animStep;
                            return;
                        case 6:
                            ++this.animStep;
                            return;
                        case 7:
                            // After the escape sequence, the player is placed at row 23 col 1
                            // facing 2 and the room name is shown.
                            this.map.col = 1;
                            this.map.row = 23;
                            this.map.facing = 2;
                            this.state = 3;
                            this.animStep = 0;
                            this.message = "风之间";
                            this.messageTimer.reset();
                            this.messageTimer.start();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                // During the final fight, keys work like handleMapKey's number and mode keys.
                // Turning and the soft keys are not available.
                case 10: {
                    if (this.animStep == 23) {
                        switch (n) {
                            case 32: {
                                TombScene.aimMode = 1;
                                return;
                            }
                            // Setting selected to the slot before selectSlot makes the two equal,
                            // so slot keys 0 and 3 use the item on the first press. The second
                            // branch is the one that returns -1 when the slot is empty.
                            case 64: {
                                if (this.lastSel != 0) {
                                    TombScene.cursorX = this.screen.centerX;
                                    TombScene.cursorY = this.screen.centerY;
                                    this.lastSel = 0;
                                }
                                this.lastSel = 0;
                                this.selected = 0;
                                if (this.lastSel != -1 && this.selected < this.collected.size()) {
                                    this.selectSlot(this.lastSel);
                                    return;
                                }
                                this.selected = -1;
                                return;
                            }
                            // On a newly picked slot holding the camera, the first press only
                            // selects it and centres the frame. A second press sets photo mode and
                            // takes a photo. Other items, or the same slot again, are used at
                            // once.
                            case 128: {
                                if (this.lastSel != 1) {
                                    TombScene.cursorX = this.screen.centerX;
                                    TombScene.cursorY = this.screen.centerY;
                                    this.selected = 1;
                                    this.lastSel = 1;
                                    if (this.selected < this.collected.size()) {
                                        if ((int)(Integer)this.collected.elementAt(this.selected) == 3) {
                                            return;
                                        }
                                    }
                                    else {
                                        this.selected = -1;
                                    }
                                }
                                this.selected = 1;
                                this.lastSel = 1;
                                if (this.selected < this.collected.size()) {
                                    TombScene.aimMode = 1;
                                    this.selectSlot(this.lastSel);
                                    return;
                                }
                                this.selected = -1;
                                return;
                            }
                            // Like the previous key, but a newly picked slot puts the cursor 35 px
                            // left of and 20 px above centre.
                            case 256: {
                                if (this.lastSel != 2) {
                                    TombScene.cursorX = this.screen.centerX - 35;
                                    TombScene.cursorY = this.screen.centerY - 20;
                                    this.selected = 2;
                                    this.lastSel = 2;
                                    if (this.selected < this.collected.size()) {
                                        if ((int)(Integer)this.collected.elementAt(this.selected) == 3) {
                                            return;
                                        }
                                    }
                                    else {
                                        this.selected = -1;
                                    }
                                }
                                this.selected = 2;
                                this.lastSel = 2;
                                if (this.lastSel != -1 && this.selected < this.collected.size()) {
                                    TombScene.aimMode = 1;
                                    this.selectSlot(this.lastSel);
                                    return;
                                }
                                this.selected = -1;
                                return;
                            }
                            case 512: {
                                if (this.lastSel != 3) {
                                    TombScene.cursorX = this.screen.centerX;
                                    TombScene.cursorY = this.screen.centerY;
                                    this.lastSel = 3;
                                }
                                this.selected = 3;
                                this.lastSel = 3;
                                if (this.lastSel != -1 && this.selected < this.collected.size()) {
                                    this.selectSlot(this.lastSel);
                                    return;
                                }
                                this.selected = -1;
                                return;
                            }
                            case 32768: {
                                TombScene.aimMode = 0;
                                if (this.lastSel != -1 && this.selected < this.collected.size() && (int)(Integer)this.collected.elementAt(this.selected) == 3) {
                                    this.selectSlot(this.lastSel);
                                    return;
                                }
                                break;
                            }
                            case 65536: {
                                TombScene.aimMode = 2;
                                if (this.lastSel != -1 && this.selected < this.collected.size() && (int)(Integer)this.collected.elementAt(this.selected) == 3) {
                                    this.selectSlot(this.lastSel);
                                    return;
                                }
                                break;
                            }
                            default:
                                return;
                        }
                    }
                    return;
                }
                // Any key leaves the map text for the shop. Without the stored gps flag it
                // requests SMS id 0. With it, the GPS item is added unless it is already held, and
                // a hint confirms it.
                case 12: {
                    this.state = 17;
                    GameProfile profile = GameProfile.getInstance();
                    if (GameProfile.getInt("gps") != 1) {
                        profile.smsText = "发送信息购买GPS定位仪和激活古墓指南攻略，随时查看地图了解当前位置，信息费1元/条。";
                        profile.requestSms(new Integer(0));
                        return;
                    }

                    for (int i = 0; i < this.collected.size(); ++i) {
                        if ((int)(Integer)this.collected.elementAt(i) == 2) {
                            this.state = 3;
                            return;
                        }
                    }

                    this.collected.addElement(new Integer(2));
                    this.state = 19;
                    this.hint = "你已经获取了GPS定位仪";
                    return;
                }
                case 13: {
                    this.state = 1;
                    return;
                }
                case 14: {
                	this.handleAlbumKey(n);
                    return;
                }
                case 15: {
                	this.handlePhotoKey(n);
                    return;
                }
                case 16: {
                    this.handleTextPage(n);
                    return;
                }
                case 17: {
                    this.handleShop(n);
                    return;
                }
                case 18: {
                    this.handleSoundKey(n);
                    return;
                }
                // Right soft returns to exploration. Key 2 scrolls back toward 0, while key 4
                // scrolls further without a limit.
                case 19: {
                	if (Assets.isSoftKey(n, false)) {
                        this.state = 3;
                        this.hintOffset = 0;
                    }

                    switch (n) {
                        case 2:
                            if (this.hintOffset < 0) {
                                ++this.hintOffset;
                            }
                            break;
                        case 4:
                            --this.hintOffset;
                            break;
                    }
                    return;
                }
                default: {
                    return;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
   
    /**
     * Shop keys: 2 and 4 move the highlight with wrap-around, 1 and 131072 buy or use the
     * highlighted line, and 262144 leaves. Without its stored profile flag, a line requests an SMS
     * whose id onSmsSuccess later matches.
     */
    private void handleShop(final int shopSel) {
        switch (shopSel) {
            case 2: {
                --this.shopSel;
                if (this.shopSel < 0) {
                    this.shopSel = this.shopItems.length - 1;
                }
                break;
            }
            case 4: {
                ++this.shopSel;
                if (this.shopSel > this.shopItems.length - 1) {
                    this.shopSel = 0;
                }
                break;
            }
            case 1:
            case 131072: {
                final GameProfile profile = GameProfile.getInstance();
                switch (this.shopSel) {
                    // With gps stored, a held GPS unlocks the level's guide text: level 0 gets the
                    // seal guide and other levels the barrier guide. Without a held GPS, one is
                    // added first.
                    case 0: {
                        if (GameProfile.getInt("gps") != 1) {
                            profile.smsText = "发送信息购买GPS定位仪和激活古墓指南攻略，随时查看地图了解当前位置，信息费1元/条。";
                            profile.requestSms(new Integer(this.shopSel));
                            break;
                        }
                        this.bought[0] = true;
                        for (int i = 0; i < this.collected.size(); ++i) {
                            if ((int)(Integer)this.collected.elementAt(i) == 2) {
                                this.state = 19;
                                if (this.map.level == 0) {
                                    this.hint = "如果你无法通过墓门，那么墓门肯定是被魂印封锁了。使用照相机对着墓门拍照，查看照片你可以看到封锁墓门的魂印。然后对着照片上魂印的位置，使用手枪攻击数次即可打破这些魂印。一旦所有魂印都被打破，墓门也就打开了。";
                                }
                                else {
                                    this.hint = "强大的魂灵被困在古墓中，是因为墓室被下了结界的缘故。不过结界能控制的魂灵数量是有限的，如果在墓室内删除照片释放出足够的魂灵，结界就会被打破。";
                                }
                                this.messageTimer.reset();
                                this.messageTimer.start();
                                return;
                            }
                        }
                        this.collected.addElement(new Integer(2));
                        this.state = 19;
                        this.hint = "你已经获取了GPS定位仪";
                        this.messageTimer.reset();
                        this.messageTimer.start();
                        break;
                    }
                    case 1: {
                        // The photo11 flag raises camera capacity from 4 to 10 in selectSlot. Here
                        // it only marks the line as bought.
                        if (GameProfile.getInt("photo11") != 1) {
                            profile.smsText = "相机存储容量升级，最大可容纳10张照片。信息费1元/条。";
                            profile.requestSms(new Integer(3));
                            break;
                        }
                        this.state = 19;
                        this.bought[1] = true;
                        this.hint = "相机存储容量升级到10张";
                        this.messageTimer.reset();
                        this.messageTimer.start();
                        break;
                    }
                    case 2: {
                        // The upgrade counts as owned only when the stored attack value is exactly
                        // 120, the value onSmsSuccess writes.
                        if (GameProfile.getInt("attack") != 120) {
                            profile.smsText = "发送信息升级武器威力，怪物不再是对手！信息费1元/条。";
                            profile.requestSms(new Integer(this.shopSel));
                            break;
                        }
                        this.state = 19;
                        this.bought[2] = true;
                        this.hint = "武器已经升级";
                        this.messageTimer.reset();
                        this.messageTimer.start();
                        break;
                    }
                }
                break;
            }
            // Leaving returns to the escape script when it was the previous state, otherwise to
            // exploration. The music that matches whether ghosts are present starts again.
            case 262144: {
            	if (this.prevState == 8) {this.state = 8;}
            	else{
            		this.state = 3;
            	}
                try {
                    if (MenuScene.soundOn) {
                        if (this.ghosts.size() == 0) {
                            Assets.ambientMusic.play();
                        }
                        else {
                            Assets.battleMusic.play();
                        }
                    }
                }
                catch (MediaException ex) {
                    ex.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Keys 2 and 4 turn pages within 1 to pageCount. Any other key returns to the pause menu if it
     * is the right soft key.
     */
    private void handleTextPage(final int key) {
        switch (key) {
            case 2: {
                if (this.textPage > 1) {
                    --this.textPage;
                    return;
                }
                break;
            }
            case 4: {
                if (this.textPage < this.backText.pageCount) {
                    ++this.textPage;
                    return;
                }
                break;
            }
            default: {
                if (Assets.isSoftKey(key, false)) {
                    this.state = 5;
                }
                break;
            }
        }
    }

    /**
     * Notice keys. The storage-full and combat notices go back to exploration on any key. The
     * delete prompt confirms with 131072 and cancels to the album with 262144. The empty-album
     * notice returns to prevState.
     */
    private void handlePhotoKey(final int n) {
        if (this.subState == 0 || this.subState == 2) {
            this.state = 3;
            return;
        }
        if (this.subState == 1) {
            switch (n) {
                case 131072: {
                    this.removePhoto();
                    // the index stays on the slot the next photo moved into, unless the last one was removed
                    if (TombScene.photoIndex >= this.getPhotoCount()) {
                        TombScene.photoIndex = 0;
                    }
                    if (this.getPhotoCount() > 0) {
                        this.loadPhoto();
                        this.state = 14;
                        break;
                    }
                    this.state = 15;
                    this.subState = 3;
                    break;
                }
                case 262144: {
                    this.state = 14;
                    break;
                }
            }
            return;
        }
        // subState 3 comes up from an empty album, after the last photo is deleted, or when mode 0
        // is used with no photos. prevState was set when the album or notice was entered.
        if (this.subState == 3) {
            this.state = this.prevState;
        }
    }

    /**
     * Album keys 8 and 16 step through the photos with wrap-around and load the new one. Example:
     * with 3 photos at index 0, key 8 goes to index 2. 131072 asks to delete, and 262144 returns
     * to prevState.
     */
    private void handleAlbumKey(final int n) {
        switch (n) {
            case 8: {
                if (TombScene.photoIndex > 0) {
                    --TombScene.photoIndex;
                }
                else {
                    TombScene.photoIndex = this.getPhotoCount() - 1;
                }
                this.arrowLeft = true;
                this.arrowRight = false;
                this.loadPhoto();
                break;
            }
            case 16: {
                if (TombScene.photoIndex < this.getPhotoCount() - 1) {
                    ++TombScene.photoIndex;
                }
                else {
                    TombScene.photoIndex = 0;
                }
                this.arrowRight = true;
                this.arrowLeft = false;
                this.loadPhoto();
                break;
            }
            case 131072: {
                this.state = 15;
                this.subState = 1;
                break;
            }
            case 262144: {
                this.state = this.prevState;
                break;
            }
        }
        // Any album key clears the frame tint, so drawPhotoFrame builds it again when the view
        // comes back.
        this.fadeBuffer = null;
    }

    /**
     * Exploration keys. Turning and the soft keys work only with nothing held, number keys pick
     * and use slots, and 32, 32768 and 65536 choose camera modes 1, 0 and 2.
     */
    private void handleMapKey(int n) {
        // With nothing held, every key press recentres the cursor, so a newly selected item starts
        // aiming from screen centre.
        if (this.selected == -1) {
            TombScene.cursorX = this.screen.centerX;
            TombScene.cursorY = this.screen.centerY;
        }
        switch (n) {
            case 1: {
                return;
            }
            // With an item held, left and right do nothing here; onKeyHeld moves the cursor
            // instead.
            case 8: {
                if (this.selected == -1) {
                    this.map.turnLeft();
                    return;
                }
                break;
            }
            case 16: {
                if (this.selected == -1) {
                    this.map.turnRight();
                    return;
                }
                break;
            }
            // Choosing photo mode only changes the mode. The photo is taken when the camera's slot
            // key is pressed again.
            case 32: {
                TombScene.aimMode = 1;
                return;
            }
            // Album and release modes act at once if the held item is the camera, by using its
            // slot.
            case 32768: {
                TombScene.aimMode = 0;
                if (this.lastSel != -1 && this.selected < this.collected.size() && (int)(Integer)this.collected.elementAt(this.selected) == 3) {
                    this.selectSlot(this.lastSel);
                    return;
                }
                break;
            }
            case 65536: {
                TombScene.aimMode = 2;
                if (this.lastSel != -1 && this.selected < this.collected.size() && (int)(Integer)this.collected.elementAt(this.selected) == 3) {
                    this.selectSlot(this.lastSel);
                    return;
                }
                break;
            }
            default: {
                switch (n) {
                    case 64: {
                        if (this.lastSel != 0) {
                            TombScene.cursorX = this.screen.centerX;
                            TombScene.cursorY = this.screen.centerY;
                            this.lastSel = 0;
                        }
                        this.lastSel = 0;
                        this.selected = 0;
                        if (this.lastSel != -1 && this.selected < this.collected.size()) {
                            this.selectSlot(this.lastSel);
                            break;
                        }
                        this.selected = -1;
                        break;
                    }
                    case 128: {
                        if (this.lastSel != 1) {
                            TombScene.cursorX = this.screen.centerX;
                            TombScene.cursorY = this.screen.centerY;
                            this.selected = 1;
                            this.lastSel = 1;
                            if (this.selected < this.collected.size()) {
                                if ((int)(Integer)this.collected.elementAt(this.selected) == 3) {
                                    return;
                                }
                            }
                            else {
                                this.selected = -1;
                            }
                        }
                        this.selected = 1;
                        this.lastSel = 1;
                        if (this.selected < this.collected.size()) {
                            TombScene.aimMode = 1;
                            this.selectSlot(this.lastSel);
                            break;
                        } 
                        this.selected = -1;
                        break;
                    }
                    case 256: {
                        if (this.lastSel != 2) {
                            TombScene.cursorX = this.screen.centerX - 35;
                            TombScene.cursorY = this.screen.centerY - 20;
                            this.selected = 2;
                            this.lastSel = 2;
                            if (this.selected < this.collected.size()) {
                                if ((int)(Integer)this.collected.elementAt(this.selected) == 3) {
                                    return;
                                }
                            }
                            else {
                                this.selected = -1;
                            }
                        }
                        this.selected = 2;
                        this.lastSel = 2;
                        if (this.lastSel != -1 && this.selected < this.collected.size()) {
                            TombScene.aimMode = 1;
                            this.selectSlot(this.lastSel);
                            break;
                        }
                        this.selected = -1;
                        break;
                    }
                    case 512: {
                        if (this.lastSel != 3) {
                            TombScene.cursorX = this.screen.centerX;
                            TombScene.cursorY = this.screen.centerY;
                            this.lastSel = 3;
                        }
                        this.selected = 3;
                        this.lastSel = 3;
                        if (this.lastSel != -1 && this.selected < this.collected.size()) {
                            this.selectSlot(this.lastSel);
                            break;
                        }
                        this.selected = -1;
                        break;
                    }
                }
                // Left soft opens the pause menu, but only when no ghost is present.
                if (Assets.isSoftKey(n, true)) {
                    if (this.ghosts.size() == 0) {
                        this.state = 5;
                        return;
                    }
                    break;
                }
                // Right soft first drops the held item and the camera mode. With nothing held, it
                // opens the shop and stops both music tracks.
                if (Assets.isSoftKey(n, false)) {
                	this.lastSel = -1;
                    TombScene.aimMode = -1;
                    if (this.selected != -1) {
                        this.selected = -1;
                        TombScene.aimMode = -1;
                        return;
                    }
                    this.state = 17;
                    this.subState = 4;
                    try {
                        if (MenuScene.soundOn) {
                            Assets.battleMusic.stop();
                            Assets.ambientMusic.stop();
                        }
                    }
                    catch (MediaException ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            }
        }
    }

    /**
     * Pause menu. Keys 2 and 4 move up and down with wrap-around, where (menuIndex + 4) % 5 is a
     * step back (0 becomes 4). Key 1 or left soft picks: 0 sound, 1 resume, 2 save, 3 title, 4
     * text pages with music stopped. Right soft resumes.
     */
    private void handleMenuKey(final int n) {
        switch (n) {
            case 2: {
                this.menuIndex = (this.menuIndex + 4) % 5;
                return;
            }
            case 4: {
                this.menuIndex = (this.menuIndex + 1) % 5;
                return;
            }
            default: {
                if (n == 1 || Assets.isSoftKey(n, true)) {
                    switch (this.menuIndex) {
                        case 0: {
                            this.state = 18;
                            return;
                        }
                        case 1: {
                            this.state = 3;
                            return;
                        }
                        case 2: {
                            this.state = 7;
                            return;
                        }
                        case 3: {
                            this.switchToTitle();
                            return;
                        }
                        case 4: {
                            try {
                                if (MenuScene.soundOn) {
                                    Assets.ambientMusic.stop();
                                    Assets.ambientMusic.seek(0L);
                                    Assets.battleMusic.stop();
                                    Assets.battleMusic.seek(0L);
                                }
                            }
                            catch (MediaException ex) {
                                ex.printStackTrace();
                            }
                            this.state = 16;
                            this.textPage = 1;
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                else {
                    if (Assets.isSoftKey(n, false)) {
                        this.state = 3;
                        this.menuIndex = 0;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Only key codes 64, 128 and 256 pick slots 0, 1 and 2. Slot 3 is never checked, so a GPS held
     * there doesn't close the map this way.
     */
    private void handleMinimapKey(final int n) {
        int slot = 0;
        boolean gpsHeld = false;
        switch (n) {
            case 64: {
                slot = 0;
                break;
            }
            case 128: {
                slot = 1;
                break;
            }
            case 256: {
                slot = 2;
                break;
            }
        }
        // Keys other than the three slot keys leave slot at 0. So any key closes the map when slot
        // 0 holds the GPS item, and so does right soft.
        if (slot < this.collected.size() && (int)(Integer)this.collected.elementAt(slot) == 2) {
            gpsHeld = true;
        }
        if (Assets.isSoftKey(n, false) || gpsHeld) {
            this.state = this.prevState;
            this.lastSel = -1;
            return;
        }
    }

    /**
     * Two-level save menu. First keys 2 and 4 pick slot 0 or 1, and key 1 or left soft moves on to
     * confirm. Then keys 8 and 16 switch between confirm and cancel, and key 1 or left soft saves
     * on confirm and goes back to slot choice.
     */
    private void handleSaveMenu(final int n) {
        if (this.subSel == 0) {
            switch (n) {
                case 2: {
                    this.menuSel = 0;
                    break;
                }
                case 4: {
                    this.menuSel = 1;
                    break;
                }
                default: {
                    if (n == 1 || Assets.isSoftKey(n, true)) {
                        this.subSel = 1;
                        break;
                    }
                    break;
                }
            }
        }
        else {
            switch (n) {
                case 8: {
                    this.subSel = 1;
                    break;
                }
                case 16: {
                    this.subSel = 2;
                    break;
                }
                default: {
                    if (n == 1 || Assets.isSoftKey(n, true)) {
                        if (this.subSel == 1) {
                            this.saveGame();
                        }
                        this.subSel = 0;
                        break;
                    }
                    break;
                }
            }
        }
        // Right soft leaves for the pause menu from either level and resets both selections.
        if (Assets.isSoftKey(n, false)) {
            this.menuSel = 0;
            this.subSel = 0;
            this.state = 5;
        }
    }

    private void handleSoundKey(final int n) {
        switch (n) {
            // Confirm plays the ambient track if sound is on, or stops it if off, and stays on
            // this screen.
            case 1:
            case 1024:
            case 131072: {
                if (MenuScene.soundOn) {
                    try {
                        Assets.ambientMusic.play();
                        return;
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        return;
                    }
                }
                try {
                    Assets.ambientMusic.stop();
                    return;
                }
                catch (Exception ex2) {
                    ex2.printStackTrace();
                    return;
                }
            }
            // Keys 8 and 16 both flip soundOn. Music changes only when a confirm key applies the
            // setting.
            case 8: {
                if (MenuScene.soundOn) {
                    MenuScene.soundOn = false;
                    return;
                }
                MenuScene.soundOn = true;
                return;
            }
            case 16: {
                if (MenuScene.soundOn) {
                    MenuScene.soundOn = false;
                    return;
                }
                MenuScene.soundOn = true;
                return;
            }
            default: {
                if (Assets.isSoftKey(n, false)) {
                    this.state = 5;
                    return;
                }
            	break;
           }
        }
    }

    /**
     * Held keys. In the final fight they move the cursor. In exploration they walk or move the
     * cursor, once per 300 ms, and only while no message is showing.
     */
    public final void onKeyHeld(final int n) {
        try {
            // During the final fight, the cursor moves freely inside the screen and Assets'
            // vertical limits, less the camera frame while the camera is selected.
            if (this.state == 10 && this.animStep == 23) {
                switch (n) {
                	case 2: {
	                    TombScene.cursorY = Math.max(TombScene.cursorY - this.moveStep, Assets.viewTop);
	                    return;
                	}
                	case 4: {
	                    // The lower limit subtracts pickH so that the camera frame's bottom edge
	                    // stays at viewBottom. Example: viewBottom 180 with the camera held limits
	                    // the cursor to y 120.
	                    TombScene.cursorY = Math.min(TombScene.cursorY + this.moveStep, Assets.viewBottom - this.pickH);
	                    break;
                	}
                	case 8: {
	                    TombScene.cursorX = Math.max(TombScene.cursorX - this.moveStep, 0);
	                    return;
                	}
                	case 16: {
	                    TombScene.cursorX = Math.min(TombScene.cursorX + this.moveStep, this.screen.width - this.pickW);
	                    return;
                	}
                }
                return;
            }
            // Held keys are ignored in every other state and while a message is up, which also
            // stops walking through a stream of notes.
            if (this.state != 3 || this.message.length() != 0) {
                return;
            }
            // The 300 ms delayTimer lets through at most one step or cursor move per expiry,
            // however often the key repeats.
            if (this.delayTimer.remaining() == 0L) {
                this.delayTimer.reset();
                this.delayTimer.start();
                System.out.println("==========================backside:");
                // Walking with nothing held hides the seal marks until paint checks the position
                // again.
                if (this.selected == -1) {
                    TombMap.sealVisible = false;
                }
                // Walking waits for the map to be idle, so a key held during a turn has no effect.
                if (this.selected == -1 && this.map.state == 0) {
                    switch (n) {
                        case 2: {
                            // read any note on the cell ahead
                            for (int i = 0; i < this.map.triggers.size(); ++i) {
                                final Clue note = (Clue) this.map.triggers.elementAt(i);
                                boolean ahead = false;
                                // Facing codes: 1 looks at col-1, 2 at col+1, 4 at row-1 and 8 at
                                // row+1. The same pattern decides which item is ahead.
                                switch (this.map.facing) {
                                    case 1:
                                        ahead = this.map.col - 1 == note.col && this.map.row == note.row;
                                        break;
                                    case 2:
                                        ahead = this.map.col + 1 == note.col && this.map.row == note.row;
                                        break;
                                    case 4:
                                        ahead = this.map.col == note.col && this.map.row - 1 == note.row;
                                        break;
                                    case 8:
                                        ahead = this.map.col == note.col && this.map.row + 1 == note.row;
                                        break;
                                }
                                if (ahead) {
                                    this.message = this.message + note.getText(this.map.facing);
                                    this.messageTimer.reset();
                                    this.messageTimer.start();
                                }
                            }
                            // After a step forward, each ghost is turned to face back toward the
                            // player, opposite to the current direction. This happens when it
                            // faces a different way than the player or after more than 3 steps in
                            // the wave.
                            if (this.map.moveForward()) {
                                final int dir = this.map.currentDirection();
                                for (int i = 0; i < this.ghosts.size(); ++i) {
                                    final Monster monster = (Monster) this.ghosts.elementAt(i);
                                    if (this.map.facing != monster.facing || this.encounterSteps > 3) {
                                        switch (dir) {
                                            case 1:
                                                monster.facing = 2;
                                                break;
                                            case 2:
                                                monster.facing = 1;
                                                break;
                                            case 4:
                                                monster.facing = 8;
                                                break;
                                            case 8:
                                                monster.facing = 4;
                                                break;
                                        }
                                    }
                                    // encounterSteps grows once per monster per step, so with two
                                    // ghosts it climbs by 2 each step. Once it passes 50, all
                                    // ghosts are dropped and battle music stops, ending the
                                    // encounter without a kill. It is reset to 0 whenever a new
                                    // wave spawns.
                                    ++this.encounterSteps;
                                    if (this.encounterSteps > 50) {
                                        this.ghosts.removeAllElements();
                                        try {
                                            if (MenuScene.soundOn) {
                                                Assets.battleMusic.stop();
                                                Assets.battleMusic.seek(0L);
                                            }
                                        }
                                        catch (MediaException ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                            }
                            // pick up the items lying on the cell ahead
                            int i = 0;
                            while (i < this.map.items.size()) {
                                final MapItem item = (MapItem) this.map.items.elementAt(i);
                                boolean ahead = false;
                                switch (this.map.facing) {
                                    case 1:
                                        ahead = this.map.col - 1 == item.col && this.map.row == item.row;
                                        break;
                                    case 2:
                                        ahead = this.map.col + 1 == item.col && this.map.row == item.row;
                                        break;
                                    case 4:
                                        ahead = this.map.col == item.col && this.map.row - 1 == item.row;
                                        break;
                                    case 8:
                                        ahead = this.map.col == item.col && this.map.row + 1 == item.row;
                                        break;
                                }
                                // Types below 4 join collected and become usable slots. Types 4
                                // and above go into sealedItems, stored minus 4, for the HUD keys
                                // and the map.
                                if (ahead) {
                                    if (item.type < 4) {
                                        if (this.collected.size() == 0) {
                                            this.firstItem = true;
                                        }
                                        this.collected.addElement(new Integer(item.type));
                                    }
                                    else {
                                        this.sealedItems.addElement(new Integer(item.type - 4));
                                    }
                                    // The first entry in a message gets itemSeparator as its
                                    // prefix, and later ones get "、". The text accumulates until
                                    // the message timer clears it in onTick().
                                    this.message = this.message + (this.message.length() == 0 ? this.itemSeparator : "、");
                                    this.message = this.message + item.toString();
                                    this.map.items.removeElementAt(i);
                                    this.messageTimer.reset();
                                    this.messageTimer.start();
                                    // The item is removed at index i, so i stays put and the next
                                    // item is checked in the same slot.
                                    continue;
                                }
                                ++i;
                            }
                            return;
                        }
                        // After a step back, each ghost not facing the opposite of the current
                        // view is turned to that view, so drawMap keeps drawing it.
                        case 4: {
                            if (this.map.stepBackward()) {
                                final int dir = this.map.currentDirection();
                                for (int i = 0; i < this.ghosts.size(); ++i) {
                                    final Monster monster = (Monster) this.ghosts.elementAt(i);
                                    if (dir == 4 && monster.facing != 8 || dir == 8 && monster.facing != 4 || dir == 1 && monster.facing != 2
                                            || dir == 2 && monster.facing != 1) {
                                        monster.facing = dir;
                                    }
                                }
                            }
                            return;
                        }
                    }
                }
                return;
            }
            // With an item held, keys 2, 4, 8 and 16 move the cursor by moveStep within the view
            // limits, and walking is off.
            switch (n) {
                case 2: {
                    TombScene.cursorY = Math.max(TombScene.cursorY - this.moveStep, Assets.viewTop);
                    return;
                }
                case 4: {
                    TombScene.cursorY = Math.min(TombScene.cursorY + this.moveStep, Assets.viewBottom - this.pickH);
                    break;
                }
                case 8: {
                    TombScene.cursorX = Math.max(TombScene.cursorX - this.moveStep, 0);
                    return;
                }
                case 16: {
                    // Example on a 176 px screen: holding the camera limits the cursor to x 104,
                    // while any other item allows x up to 176.
                    TombScene.cursorX = Math.min(TombScene.cursorX + this.moveStep, this.screen.width - this.pickW);
                    return;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses or selects a slot. If slot differs from selected, it only selects it. If they are equal
     * and shootTimer has run out, the item acts: the camera by aimMode, the GPS opens the minimap,
     * and types 0 and 1 fire.
     */
    private void selectSlot(final int slot) {
    	// With nothing held, the cursor goes back to screen centre before selecting.
    	if (this.selected == -1){
    		cursorX = this.screen.centerX;
    		cursorY = this.screen.centerY;
    	}
        if (slot == this.selected) {
            // A use is ignored until the previous snapshot's duration has passed, and also when
            // the slot is past the end of collected.
            if (this.shootTimer.remaining() == 0L && this.selected < this.collected.size()) {
                final int itemType = (int)(Integer)this.collected.elementAt(this.selected);

                if (itemType == 3) {
                	TombScene.capturing = false;
                    switch (TombScene.aimMode) {
                        // Album mode opens the newest photo. With no photos, the empty-album
                        // notice shows, and the current state is kept for the return.
                        case 0: {
                            if (this.getPhotoCount() > 0) {
                                this.prevState = this.state;
                                this.state = 14;
                                TombScene.photoIndex = this.getPhotoCount() - 1;
                                this.loadPhoto();
                                return;
                            }
                            this.prevState = this.state;
                            this.state = 15;
                            this.subState = 3;
                            return;
                        }
                        case 1: {
                            if (!this.savingPhoto) {
                                int n;
                                // Camera capacity is 10 with the photo11 flag and 4 without. A
                                // full camera shows the storage-full notice (subState 0).
                                if (GameProfile.getInt("photo11") != 1) {
                                    n = 4;
                                }
                                else {
                                   n = 10;
                                }
                                if (this.getPhotoCount() < n) {
                                    this.snapshot = new Snapshot(itemType, TombScene.cursorX, TombScene.cursorY);
                                    this.shootTimer.duration = this.snapshot.getDuration();
                                    this.shootTimer.reset();
                                    this.shootTimer.start();
                                    // A photo also hits every ghost, aimed 20 px into the frame
                                    // from its top-left corner.
                                    for (int i = 0; i < this.ghosts.size(); ++i) {
                                        final Monster monster = (Monster)this.ghosts.elementAt(i);
                                        monster.onShot(this.snapshot.getDamage(), this.snapshot.posX + 20, this.snapshot.posY + 20);
                                    }
                                    if (this.snapshot != null) {
                                        if (this.photoBuffer == null) {
                                            this.photoBuffer = Image.createImage(this.screen.width, this.screen.height);
                                        }
                                        // The ghost layer is drawn offscreen and the 72x60 area
                                        // under the frame is read into photoPixels. The pixels are
                                        // saved, then the soul flag is saved, in that order, so
                                        // savePhotoFlag counts the new photo.
                                        this.drawGhostLayer(this.photoBuffer.getGraphics());
                                        this.photoBuffer.getRGB(this.photoPixels, 0, 72, TombScene.cursorX, TombScene.cursorY, 72, 60);
                                        this.savePhoto();
                                        this.savePhotoFlag();
                                        return;
                                    }
                                    return;
                                }
                                this.state = 15;
                                this.subState = 0;
                                return;
                            }
                            return;
                        }
                        // Releasing always uses the newest photo. A stored soul flag turns it into
                        // a centred attack with damage -1. Without the flag, releaseHint 5 selects
                        // the "no soul" hint. The photo is removed either way. With no photos,
                        // releaseHint 6 selects the "album empty" hint.
                        case 2: {
                            if (this.getPhotoCount() > 0) {
                                this.releaseHint = 2;
                                TombScene.photoIndex = this.getPhotoCount() - 1;
                                if (readPhotoFlag()) {
                                    this.snapshot = new Snapshot(4, this.screen.centerX, this.screen.centerY);
                                    this.shootTimer.duration = this.snapshot.getDuration();
                                    this.shootTimer.reset();
                                    this.shootTimer.start();
                                    for (int i = 0; i < this.ghosts.size(); ++i) {
                                        final Monster monster = (Monster)this.ghosts.elementAt(i);
                                        monster.onShot(-1, this.snapshot.posX, this.snapshot.posY);
                                    }
                                }
                                else {
                                    this.releaseHint = 5;
                                }
                                this.removePhoto();
                                return;
                            }
                            this.releaseHint = 6;
                            break;
                        }
                    }
                    return;
                }
                // The GPS opens the minimap and drops the held item; closing the map returns to
                // the state saved here.
                if (itemType == 2) {
                    this.prevState = this.state;
                    this.state = 6;
                    this.selected = -1;
                    TombScene.aimMode = -1;
                    return;
                }
                // Types 0 and 1 fire at the cursor. They hit the ghosts and, where the marks are
                // visible, the seal spots, and then clear the camera mode.
                if (itemType < 2) {
                    this.snapshot = new Snapshot(itemType, TombScene.cursorX, TombScene.cursorY);
                    this.shootTimer.duration = this.snapshot.getDuration();
                    this.shootTimer.reset();
                    this.shootTimer.start();
                    TombScene.capturing = true;
                    for (int i = 0; i < this.ghosts.size(); ++i) {
                        final Monster monster = (Monster)this.ghosts.elementAt(i);
                        monster.onShot(this.snapshot.getDamage(), this.snapshot.posX, this.snapshot.posY);
                    }
                    if (TombMap.sealVisible) {
                        this.checkSealHit(this.snapshot.posX, this.snapshot.posY);
                    }
                    TombScene.aimMode = -1;
                    return;
                }
            }
        }
        else {
            this.selected = slot;
        }
    }

    /**
     * Sets the title screen and drops the scene images. The next new TombScene, with needsInit
     * set, loads them again.
     */
    private void switchToTitle() {
        this.screen.setScreen(new MenuScene());
        Assets.sceneImages = null;
    }
  
    /**
     * Shows the current textPage of the given block, left-aligned from x 12, with the back label
     * at bottom right.
     */
    private void drawTextPage(final Graphics graphics, final TextBlock textBlock) {
        graphics.fillRect(0, 0, this.screen.width, this.screen.height);
        graphics.setColor(16777215);
        Assets.drawLines(graphics, textBlock.getPage(this.textPage), 12, this.screen.centerY, Graphics.VCENTER | Graphics.LEFT);
        graphics.drawString(Assets.backLabel, this.screen.width - 10, this.screen.height - 10, Graphics.BASELINE | Graphics.RIGHT);
    }

    /**
     * Splits the notice into lines of 10 characters, starting at screen centre. Example: 13
     * characters give lines for 0 to 10 and 10 to 13. A length of exactly 10 also draws an empty
     * second line.
     */
    private void drawNotice(final Graphics graphics, final int msgIndex) {
        final int lineHeight = Font.getFont(0, 0, 8).getHeight() + 3;
        for (int i = 0; i < this.noticeMsgs[msgIndex].length() / 10 + 1; ++i) {
            int end;
            if ((end = 10 * (i + 1)) > this.noticeMsgs[msgIndex].length()) {
                end = this.noticeMsgs[msgIndex].length();
            }
            graphics.setColor(16777215);
            graphics.drawString(this.noticeMsgs[msgIndex].substring(i * 10, end), this.screen.centerX, this.screen.centerY + lineHeight * i, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Lists the shop lines from 30 px above centre, the highlighted one in red. A bought line
     * shows its bought text.
     */
    private void drawShopList(final Graphics graphics, final int sel) {
        final int lineHeight = Font.getFont(0, 0, 8).getHeight() + 3;
        for (int i = 0; i < this.shopItems.length; ++i) {
            if (i == sel) {
                graphics.setColor(255, 0, 0);
            }
            else {
                graphics.setColor(255, 255, 255);
            }
            if (this.bought[i]) {
                graphics.drawString(this.shopItemsBought[i], this.screen.centerX, this.screen.centerY + lineHeight * i - 30, Graphics.TOP | Graphics.HCENTER);
            }
            else {
                graphics.drawString(this.shopItems[i], this.screen.centerX, this.screen.centerY + lineHeight * i - 30, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Counts a hit for each unbroken seal spot around the shot point, then sets map.allReady by
     * checking all three counts.
     */
    private void checkSealHit(final int x, final int y) {
    	for (int i = 0; i < 3; ++i) {
    		// Each of the three seal spots counts hits up to 3. allReady becomes true only when
    		// all three have reached 3. The loop returns false at the first spot still under 3.
    		if (RandomUtil.inRange(this.sealSpots[i][0], 23, x, 0) && RandomUtil.inRange(this.sealSpots[i][1], 60, y, 0) && ghostCounts[i] < 3) {
    			ghostCounts[i]++;
    			System.out.println("******---record_Ren[i]" + i + ":" + ghostCounts[i]);
    		}
    	}
        for (int i = 0; i < 3; i++) {
      	  if (ghostCounts[i] < 3) {
	        	map.allReady = false;
	        	return;
	        } else { map.allReady = true; }
        }
	}

    /**
     * Draws the unbroken seal marks only while the camera is held, clipped to where each 23x60
     * mark overlaps the 72x60 frame, so seals show only through the viewfinder.
     */
    private void drawSealMarks(final Graphics graphics) {
    	if (selected != -1) {
            for (int i = 0; i < 3; ++i) {
                if (ghostCounts[i] < 3 && (int)(Integer)this.collected.elementAt(this.selected) == 3) {
                    // Example: spot (30,70) with the cursor at (40,60) gives clip x 40, y 70,
                    // width 30 + 23 - 40 = 13, height 60 + 60 - 70 = 50.
                    graphics.setClip((this.sealSpots[i][0]>cursorX)?this.sealSpots[i][0]:cursorX,(this.sealSpots[i][1]>cursorY)?this.sealSpots[i][1]:cursorY,(this.sealSpots[i][0]>cursorX)?((this.sealSpots[i][0]+23<cursorX+72)?23:cursorX+72-this.sealSpots[i][0]):this.sealSpots[i][0]+23-cursorX,(this.sealSpots[i][1]>cursorY)?((this.sealSpots[i][1]+60<cursorY+60)?60:cursorY+60-this.sealSpots[i][1]):this.sealSpots[i][1]+60-cursorY);
                    graphics.drawImage(Assets.sceneImages[37], this.sealSpots[i][0], this.sealSpots[i][1], Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, this.screen.width, this.screen.height);
                }
            }
    	}
	}

	/**
	 * Opens "photo", creating it if needed, and reads its record count. Any failure is logged and
	 * returns -1, which callers treat as fewer than one photo.
	 */
	private int getPhotoCount() {
        int numRecords = 0;
        try {
            final RecordStore openRecordStore = RecordStore.openRecordStore("photo", true);
            numRecords = openRecordStore.getNumRecords();
            openRecordStore.closeRecordStore();
        }
        catch (Exception ex) {
            this.screen.logError(ex, "Photo_GetNum()");
            numRecords = -1;
        }
        return numRecords;
    }

    /**
     * Deletes "photo" only when it holds records. An empty store is just closed, and errors are
     * ignored.
     */
    public static void deletePhotoStore() {
        try {
            final RecordStore openRecordStore = RecordStore.openRecordStore("photo", true);
            if (openRecordStore.getNumRecords() > 0) {
                openRecordStore.closeRecordStore();
                RecordStore.deleteRecordStore("photo");
            }
            else {
                openRecordStore.closeRecordStore();
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Same steps as deletePhotoStore: a non-empty "photo" store is deleted and an empty one is
     * closed, with errors ignored.
     */
    public static void resetPhotoStore() {
        try {
            final RecordStore openRecordStore = RecordStore.openRecordStore("photo",true);
            if (openRecordStore.getNumRecords() > 0) {
                openRecordStore.closeRecordStore();
                RecordStore.deleteRecordStore("photo");
            }
            else {
                openRecordStore.closeRecordStore();
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Photos live in the "photo" record store with 1-based record IDs, and photoIndex is the
     * 0-based position, so photo k is record k+1. Removal shifts every later record down one slot
     * and deletes the last ID. The store is then copied out, deleted and refilled, because RMS
     * never reuses a deleted record ID: without the rebuild, the next addRecord would get an ID
     * past the count. Example: with 3 photos and photoIndex 0, record 2 is copied to 1, record 3
     * to 2, and ID 3 is deleted. After the rebuild, IDs run 1..2 again. The soul flags shift down
     * the same way, so each stays with its photo.
     */
    private void removePhoto() {
        try {
            final int photoCount = this.getPhotoCount();
            RecordStore openRecordStore = RecordStore.openRecordStore("photo",true);
            // Each photo after photoIndex is copied one record down, then the last ID is deleted,
            // so the deleted photo's slot is filled by the next one.
            for (int i = TombScene.photoIndex + 1; i < photoCount; ++i) {
                final byte[] record = openRecordStore.getRecord(i + 1);
                openRecordStore.setRecord(i, record, 0, record.length);
            }
            openRecordStore.deleteRecord(photoCount);
            if (openRecordStore.getNumRecords() >= 0) {
                final byte[][] records = new byte[openRecordStore.getNumRecords()][];
                for (int j = 0; j < openRecordStore.getNumRecords(); ++j) {
                    records[j] = openRecordStore.getRecord(j + 1);
                }
                openRecordStore.closeRecordStore();
                try {
                    RecordStore.deleteRecordStore("photo");
                }
                catch (RecordStoreException ex) {
                    this.screen.logError(ex, "ResourceFactory-2");
                }
                // The store is refilled from the copied records in order, so IDs start at 1 again.
                openRecordStore = RecordStore.openRecordStore("photo",true);
                for (int i = 0; i < records.length; ++i) {
                    openRecordStore.addRecord(records[i], 0, records[i].length);
                }
            }
            openRecordStore.closeRecordStore();
            // The soul flags in "photoNum" move down with their photos.
            final RecordStore flagStore = RecordStore.openRecordStore("photoNum", true);
            for (int i = TombScene.photoIndex + 1; i < photoCount && i < flagStore.getNumRecords(); ++i) {
                final byte[] flag = flagStore.getRecord(i + 1);
                flagStore.setRecord(i, flag, 0, flag.length);
            }
            flagStore.closeRecordStore();
            // When musicOn is set, each removal adds photoBonusBase to photoBonus, whether the
            // photo was deleted or released.
            if (TombScene.musicOn) {
                TombScene.photoBonus = TombScene.photoBonusBase + TombScene.photoBonus;
            }
        }
        catch (Exception ex2) {
            this.screen.logError(ex2, "Photo_Delete()");
        }
    }

    /**
     * Writes photoPixels as 4320 big-endian ints (17280 bytes) as a new record at the end of
     * "photo". savingPhoto blocks a second write from starting during this one.
     */
    private void savePhoto() {
        if (!this.savingPhoto) {
            this.savingPhoto = true;
            DataOutputStream dataOutputStream = null;
            try {
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                for (int i = 0; i < this.photoPixels.length; ++i) {
                    dataOutputStream.writeInt(this.photoPixels[i]);
                }
                final byte[] byteArray = byteArrayOutputStream.toByteArray();
                try {
                    final RecordStore openRecordStore = RecordStore.openRecordStore("photo", true);
                    try {
                        openRecordStore.addRecord(byteArray, 0, byteArray.length);
                    }
                    finally {
                        openRecordStore.closeRecordStore();
                    }
                }
                catch (RecordStoreException ex) {
                    this.screen.logError(ex, "ResourceFactory-1");
                }
            }
            catch (Exception ex2) {
                this.screen.logError(ex2, "ResourceFactory1");
            }
            finally {
                try {
                    dataOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            this.savingPhoto = false;
        }
    }

    /**
     * Reads record photoIndex+1 back as 4320 ints into photoPixels. It assumes the record was
     * written by savePhoto at the same size.
     */
    private void loadPhoto() {
        DataInputStream dataInputStream = null;
        try {
            final RecordStore openRecordStore = RecordStore.openRecordStore("photo", true);
            dataInputStream = new DataInputStream(new ByteArrayInputStream(openRecordStore.getRecord(TombScene.photoIndex + 1)));
            for (int i = 0; i < this.photoPixels.length; ++i) {
                this.photoPixels[i] = dataInputStream.readInt();
            }
            openRecordStore.closeRecordStore();
        }
        catch (RecordStoreException ex) {
            this.screen.logError(ex, "ResourceFactory1");
        }
        catch (IOException ex2) {
            this.screen.logError(ex2, "ResourceFactory2");
        }
        finally {
            try {
                dataInputStream.close();
            }
            catch (IOException ex3) {
                ex3.printStackTrace();
            }
        }
    }

    /**
     * One boolean per photo is kept in the "photoNum" store, taken from Ghost.ghostessHit at
     * capture time. When that store has fewer records than photos, the flag is appended. Otherwise
     * the record at the photo count is overwritten. The capture flag is then cleared for the next
     * shot.
     */
    private void savePhotoFlag() {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeBoolean(Ghost.ghostessHit);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            final int photoCount = this.getPhotoCount();
            final RecordStore openRecordStore = RecordStore.openRecordStore("photoNum", true);
            // Example: after a third photo the count is 3. With 2 flags stored, the new flag is
            // appended as record 3. With 3 or more flags left from earlier removals, record 3 is
            // overwritten.
            if (photoCount > openRecordStore.getNumRecords()) {
                openRecordStore.addRecord(byteArray, 0, byteArray.length);
            }
            else {
                openRecordStore.setRecord(photoCount, byteArray, 0, byteArray.length);
            }
            openRecordStore.closeRecordStore();
            dataOutputStream.close();
            Ghost.ghostessHit = false;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the soul flag of the photo at photoIndex. A missing record or any error returns false,
     * which release mode treats as a photo without a soul.
     */
    private static boolean readPhotoFlag() {
        try {
            final RecordStore openRecordStore = RecordStore.openRecordStore("photoNum",true);
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(openRecordStore.getRecord(TombScene.photoIndex + 1)));
            final boolean hasSoul = dataInputStream.readBoolean();
            openRecordStore.closeRecordStore();
            return hasSoul;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * The save record is written in this exact order: elapsed ms (long); level, direction, col,
     * row; the map item count followed by type,col,row triples; the collected count and its
     * values; the sealed-item count and its values; canSeal; the tile bytes for the current level;
     * three ghostCounts ints; musicOn; energy. Whatever reads the slot back must use the same
     * order and types.
     */
    private void saveGame() {
        DataOutputStream dataOutputStream = null;
        try {
            final RecordStore openRecordStore = RecordStore.openRecordStore("ghostess",true);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            (dataOutputStream = new DataOutputStream(byteArrayOutputStream)).writeLong(System.currentTimeMillis() - this.startTime);
            dataOutputStream.writeInt(this.map.level);
            dataOutputStream.writeInt(this.map.facing);
            dataOutputStream.writeInt(this.map.col);
            dataOutputStream.writeInt(this.map.row);
            dataOutputStream.writeInt(this.map.items.size());
            for (int i = 0; i < this.map.items.size(); ++i) {
                final MapItem mapItem = (MapItem)this.map.items.elementAt(i);
                dataOutputStream.writeInt(mapItem.type);
                dataOutputStream.writeInt(mapItem.col);
                dataOutputStream.writeInt(mapItem.row);
            }
            dataOutputStream.writeInt(this.collected.size());
            for (int i = 0; i < this.collected.size(); ++i) {
                dataOutputStream.writeInt((int)(Integer)this.collected.elementAt(i));
            }
            dataOutputStream.writeInt(this.sealedItems.size());
            for (int i = 0; i < this.sealedItems.size(); ++i) {
                dataOutputStream.writeInt((int)(Integer)this.sealedItems.elementAt(i));
            }
            dataOutputStream.writeBoolean(this.canSeal);
            // Only a few grid bytes per level are saved: the cells this code's level layout
            // changes during play, read as grid[row][col].
            switch (this.map.level) {
                case 0: {
                    dataOutputStream.writeByte(this.map.grid[0][4]);
                    dataOutputStream.writeByte(this.map.grid[28][17]);
                    dataOutputStream.writeByte(this.map.grid[13][17]);
                    dataOutputStream.writeByte(this.map.grid[26][31]);
                    break;
                }
                case 1: {
                    dataOutputStream.writeByte(this.map.grid[16][0]);
                    break;
                }
                case 2: {
                    dataOutputStream.writeByte(this.map.grid[22][31]);
                    dataOutputStream.writeByte(this.map.grid[4][2]);
                    dataOutputStream.writeByte(this.map.grid[10][19]);
                    dataOutputStream.writeByte(this.map.grid[1][31]);
                    break;
                }
            }
            for (int i = 0; i < 3; i++) {
                dataOutputStream.writeInt(TombScene.ghostCounts[i]);
            }
            dataOutputStream.writeBoolean(TombScene.musicOn);
            dataOutputStream.writeInt(TombScene.energy);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            // setRecord needs record menuSel+1 to exist in "ghostess" already. If it doesn't, the
            // exception is caught and logged, and the photo copy below is skipped.
            openRecordStore.setRecord(this.menuSel + 1, byteArray, 0, byteArray.length);				 
            openRecordStore.closeRecordStore();
            // Refreshes the slot info strings that drawSaveMenu shows.
            Assets.loadSaveTimes();
            // Opening the slot store with create=true first makes sure the delete that follows has
            // a store to remove, so the copy starts from empty.
            final RecordStore slotPhotos = RecordStore.openRecordStore(new StringBuffer("photo").append(this.menuSel).toString(), true);
            slotPhotos.closeRecordStore();
            RecordStore.deleteRecordStore(new StringBuffer("photo").append(this.menuSel).toString());
            // Copies every current photo in order into "photo0" or "photo1". The soul flags in
            // "photoNum" are not copied.
            RecordStore photoStore = RecordStore.openRecordStore("photo",true);
            if (photoStore.getNumRecords() >= 0) {
                final byte[][] records = new byte[photoStore.getNumRecords()][];
                for (int j = 0; j < photoStore.getNumRecords(); ++j) {
                    records[j] = photoStore.getRecord(j + 1);
                }
                photoStore.closeRecordStore();
                photoStore = RecordStore.openRecordStore(new StringBuffer("photo").append(this.menuSel).toString(), true);
                for (int j = 0; j < records.length; ++j) {
                    photoStore.addRecord(records[j], 0, records[j].length);
                }
            }
            photoStore.closeRecordStore();
        }
        catch (RecordStoreException ex2) {
            this.screen.logError(ex2, "ResourceFactory");
        }
        catch (IOException ex3) {
            this.screen.logError(ex3, "ResourceFactory");
        }
        finally {
            try {
                dataOutputStream.close();
            }
            catch (IOException ex4) {
                ex4.printStackTrace();
            }
        }
    }

    /**
     * The items of the level being left (1 or 2) are kept for a later return. setScreen(this) runs
     * loading again, and onStart builds the new map at the given position. Scene images are not
     * reloaded.
     */
    public final void changeLevel(final int level, final int x, final int y, final int dir) {
        if (this.startLevel == 1) {
            this.savedMap1 = this.map.items;
        }
        else if (this.startLevel == 2) {
            this.savedMap2 = this.map.items;
        }
        this.startLevel = level;
        this.startX = x;
        this.startY = y;
        this.startDir = dir;
        // Ghosts don't follow the player to another level, and battle music stops and rewinds.
        this.ghosts.removeAllElements();
        try {
            if (MenuScene.soundOn) {
                Assets.battleMusic.stop();
                Assets.battleMusic.seek(0L);
            }
        }
        catch (MediaException ex) {
            ex.printStackTrace();
        }
        this.screen.setScreen(this);
    }

    /**
     * Draws the camera frame at x,y: a faint tinted fill, four 15x13 corner cuts from image 7, the
     * mode icon strip at the right, and a blinking highlight on the current mode.
     */
    private void drawPhotoFrame(final Graphics graphics, final int x, final int y, final int w, final int h, final int red, final int blue, final int green) {
    	int tint = 0;
        // The tint is built once per fadeBuffer. A later call with another size or colour reuses
        // the old pixels until fadeBuffer is cleared.
        if (this.fadeBuffer == null) {
            this.fadeBuffer = new int[w * h];
            // Alpha 16 of 255 gives a faint tint. Every caller in this class passes 255 for all
            // three colours.
            tint = (16 << 24 | red << 16 | green << 8 | blue);
            for (int i = 0; i < w * h; ++i) {
                this.fadeBuffer[i] = tint;
            }
        }
        graphics.drawRGB(this.fadeBuffer, 0, w, x, y, w, h, true);
        // Each corner is clipped to 15x13, and the image is offset by 15 or 13 px so that a
        // different quarter of it shows at each corner.
        graphics.setClip(x, y, 15, 13);
        graphics.drawImage(Assets.sceneImages[7], x, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, this.screen.width, this.screen.height);
        graphics.setClip(x + w - 15, y, 15, 13);
        graphics.drawImage(Assets.sceneImages[7], x + w - 30, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, this.screen.width, this.screen.height);
        graphics.setClip(x, y + h - 13, 15, 13);
        graphics.drawImage(Assets.sceneImages[7], x, y + h - 26, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, this.screen.width, this.screen.height);
        graphics.setClip(x + w - 15, y + h - 13, 15, 13);
        graphics.drawImage(Assets.sceneImages[7], x + w - 30, y + h - 26, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, this.screen.width, this.screen.height);
        graphics.setClip(this.screen.width - 35, this.screen.centerY - 40, 30, 76);
        graphics.drawImage(Assets.sceneImages[0], this.screen.width - 35, this.screen.centerY - 40, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, this.screen.width, this.screen.height);
        // The highlight shows on even milliseconds only and takes its row from aimMode times 26,
        // drawn from the image shifted 30 px left.
        if (System.currentTimeMillis() % 2L == 0L) {
            graphics.setClip(this.screen.width - 35, this.screen.centerY - 40 + 26 * aimMode, 30, 26);
            graphics.drawImage(Assets.sceneImages[0], this.screen.width - 65, this.screen.centerY - 40, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, this.screen.width, this.screen.height);
        }
    }
    
    /**
     * On return to the foreground, the game shows the shop with subState 4 rather than restoring
     * the previous state, and the display is resumed.
     */
    public final void onShow() {
        this.state = 17;
        this.subState = 4;
        this.screen.resume();
    }

    /**
     * On hiding, the display is paused, the current state is kept in prevState, the shop screen
     * with subState 4 is set up for the return, and both music tracks stop.
     */
    public final void onHide() {
		this.screen.pause();
		this.prevState = this.state;
		this.state = 17;
		this.subState = 4;
		try {
		    if (MenuScene.soundOn) {
		       Assets.battleMusic.stop();
		       Assets.ambientMusic.stop();
		    }
		 } catch (MediaException e) {
		    e.printStackTrace();
		 }
    }
    
    /**
     * Failed SMS. Ids 0 to 3 go back to exploration, id 4 goes to the title and marks the profile
     * finished, and id 5 (the revive) sets prevState to 4. Each resumes and refreshes the display.
     */
    public final void onSmsFailed(Object param) {
		 switch (((Integer)param).intValue()) {
		 case 0:
		 case 1:
		 case 2:
		    this.state = 3;
            this.screen.resume();
            this.screen.refresh();
            break;
		 case 3:
		    this.state = 3;
            this.screen.resume();
            this.screen.refresh();
            break;
		 case 4: {
            this.screen.resume();
            this.screen.refresh();
            this.switchToTitle();
            GameProfile data = GameProfile.getInstance();
            data.finished = 1;
            break;
		 }
		 case 5:
		    this.prevState = 4;
		    this.screen.resume();
            this.screen.refresh();
            break;
		 default:
		    break;
		 }
		 System.out.println("发送失败");
	}

    /**
     * Successful SMS, matched by the id given to requestSms. Each id stores its profile flag and
     * applies the gain at once, then resumes play.
     */
    public final void onSmsSuccess(final Object param) {
		 switch ((Integer)param) {
		 case 0:
            this.state = 3;
            this.screen.resume();
            this.screen.refresh();
            this.collected.addElement(new Integer(2));
            GameProfile.setInt("gps", 1);
            this.bought[0] = true;
            break;
		 // Guide purchase: stores raider and shows the guide text for the level, seals on level 0
		 // and the barrier on others, in state 19.
		 case 1:
            this.state = 19;
            this.screen.resume();
            this.screen.refresh();
            GameProfile.setInt("raider", 1);
            if (this.map.level == 0) {
                this.hint = "如果你无法通过墓门，那么墓门肯定是被魂印封锁了。使用照相机对着墓门拍照，查看照片你可以看到封锁墓门的魂印。然后对着照片上魂印的位置，使用手枪攻击数次即可打破这些魂印。一旦所有魂印都被打破，墓门也就打开了。";
                break;
            }
            this.hint = "强大的魂灵被困在古墓中，是因为墓室被下了结界的缘故。不过结界能控制的魂灵数量是有限的，如果在墓室内删除照片释放出足够的魂灵，结界就会被打破。";
            break;
		 // Weapon upgrade: stores attack 120 and copies it into Snapshot.points[0].
		 case 2:
            this.state = 3;
            this.screen.resume();
            this.screen.refresh();
            GameProfile.setInt("attack", 120);
            Snapshot.points[0] = GameProfile.getInt("attack");
            this.bought[2] = true;
            break;
		 // Camera upgrade: stores photo11, so selectSlot allows 10 photos instead of 4.
		 case 3:
			this.state = 3;
            this.screen.resume();
            this.screen.refresh();
            GameProfile.setInt("photo11", 1);
            this.bought[1] = true;
            break;
         // Door purchase: clears bit 0x20 of the grid cell at startY, startX, hides the seal
         // marks, shows a door-open message and marks the profile finished. prevState is set to 3
         // so a later return goes to exploration.
         case 4: {
        	this.prevState = 3;
            this.screen.resume();
            this.screen.refresh();
            GameProfile.setInt("mapid", 1);
            this.message = "门开了！";
            this.messageTimer.reset();
            this.messageTimer.start();
            this.map.grid[this.startY][this.startX] &= 0xFFFFFFDF;
            TombMap.sealVisible = false;
            GameProfile profile = GameProfile.getInstance();
            profile.finished = 1;
            break;
         }
         // Revive: energy goes back to 100 and play returns to exploration.
         case 5:
        	TombScene.energy = 100;
            this.state = 3;
            this.screen.resume();
            this.screen.refresh();
            break;
         default:
            break;
		 }
		 System.out.println("发送成功");
	}
}
