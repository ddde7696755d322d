/*
 * A first-person tomb-exploration game screen. A single integer `state` selects what update(),
 * draw(), onKeyPressed() and onKeyHeld() do each frame, and `phase` steps through scripted
 * sequences inside states 8, 9 and 10 on `phaseTimer` expiries. Loading runs through loadLevel,
 * getLoadProgress and loadResource, which fill AssetStore.images in resourcePaths order and then
 * the WorldMap's own resources. During exploration, ghosts spawn from timers and drain `energy`;
 * items are picked up from the tile in front of the player; the camera item stores 72x60 photos in
 * the "photo" record store and a soul flag per photo in "photoNum". Purchases go out through
 * Messenger.sendSms with an integer request id and return through onSendSucceeded or onSendFailed
 * with that same id.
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

public final class GhostGameCanvas extends BaseCanvas {
    public String prompt;
    /**
     * Sprite-sheet rows for the five pause-menu entries drawn by drawMenu; entry i is cut from row
     * spriteRows[i] of baseImages[0]. The five entries match the modulo-5 wrap of menuIndex in
     * handlePauseKey.
     */
    private static final int[] spriteRows = {4, 5, 6, 7, 1};
    private TextLabel subtitleLabel;
    private TextLabel albumLabel;
    private TextLabel noLabel;
    private TextLabel gunLabel;
    private TextLabel okLabel;
    private TextLabel helpLabel;
    /**
     * Used as the 1-based page number of helpLabel on the help screen (state 16); handlePauseKey
     * sets it to 1 and handleHelpKey keeps it between 1 and helpLabel.pageCount.
     */
    private int helpPage;
    /**
     * Indexed by subMode in drawMessage: entry 0 is shown when the photo limit is reached, 1 while
     * asking to delete the current photo, and 3 when the album is empty.
     */
    private String[] photoMessages = {"\u041f\u0430\u043c\u044f\u0442\u044c \u0437\u0430\u043f\u043e\u043b\u043d\u0435\u043d\u0430, \u0443\u0434\u0430\u043b\u0438\u0442\u0435 \u0444\u043e\u0442\u043e..",
            "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u044d\u0442\u0443 \u0444\u043e\u0442\u043e\u0433\u0440\u0430\u0444\u0438\u044e?",
            "\u0421\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435 \u0432\u043e\u0439\u043d\u044b \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u043f\u0440\u043e\u0439\u0442\u0438!",
            "\u0424\u043e\u0442\u043e\u0430\u043b\u044c\u0431\u043e\u043c\u0430 \u043d\u0435\u0442!", "\u0412 "};
    /**
     * Shop entries before purchase; drawOptions shows entry i from here while unlocked[i] is
     * false. The length, 3, also bounds the wrap of gearSelection in handleCameraKey.
     */
    private String[] gpsMenuItems = {"\u041a\u0443\u043f\u0438\u0442\u044c \u043b\u043e\u043a\u0430\u0442\u043e\u0440 GPS ",
            "\u0423\u0432\u0435\u043b\u0438\u0447\u0435\u043d\u0438\u0435 \u0447\u0438\u0441\u043b\u0430 \u043a\u0430\u043c\u0435\u0440 \u0445\u0440\u0430\u043d\u0435\u043d\u0438\u044f",
            "\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435"};
    /**
     * Replacement shop labels, shown by drawOptions once the matching unlocked[i] is true.
     */
    private String[] gpsMenuItemsDone = {"\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u0433\u0440\u043e\u0431\u043d\u0438\u0446\u0443",
            "\u0425\u0440\u0430\u043d\u0435\u043d\u0438\u044f \u0444\u043e\u0442\u043e \u043a\u0443\u043f\u043b\u0435\u043d\u0430",
            "\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u043e\u0440\u0443\u0436\u0438\u044f(\u043a\u0443\u043f\u0438\u0442\u044c)"};
    private WorldMap world;
    /**
     * AnimatedSprite instances currently on screen (Ghost or DialogScene). A sprite whose update()
     * returns false has finished and is removed by the update loop.
     */
    private Vector spawns;
    /**
     * Item types the player holds, in hotbar order: slot i holds collectedItems[i]. Code paths
     * treat types 0 and 1 as weapons that fire an AimShot, 2 as the map (state 6) and 3 as the
     * camera.
     */
    public Vector collectedItems;
    /**
     * Keys collected from map items, stored as item.type - 4; drawHud shows them in the bottom row
     * of slots.
     */
    private Vector rewards;
    private AimShot shot;
    private String[] resourcePaths;
    /**
     * X positions of the five HUD slots, 30 px apart, filled in initLevel; its length also caps
     * how many items and keys drawHud shows.
     */
    private int[] slotX;
    private String counterText;
    private String deathText;
    private String menuKeyText;
    private int selectedRow;
    private int selectedCol;
    /**
     * Incremented once per update and also in one draw branch; tests of the form tickCount % 4 < 2
     * use it to blink highlights, on for two ticks and off for two.
     */
    private long tickCount;
    /**
     * Elapsed play time is kept as now - startTime; the restore constructor moves startTime back
     * by the saved time so the count continues.
     */
    private long startTime;
    public String message;
    private String foundPrefix;
    /**
     * Stage, map width and start tile are handed to the WorldMap constructor in loadLevel; startX
     * and startY also locate the tile changed in onSendSucceeded case 4.
     */
    private int stage;
    private int mapWidth;
    private int startX;
    private int startY;
    /**
     * An item list to install in the next WorldMap built by loadLevel; cleared after one use.
     */
    private Vector pendingItems;
    /**
     * Item lists remembered by switchStage when stage 1 or 2 is left, so loadLevel can give a
     * revisited stage the items that are still lying there.
     */
    private Vector savedStage1;
    private Vector savedStage2;
    /**
     * Player energy, kept in 0..100: damage is clamped with Math.max(0, ...) and the
     * once-per-second regeneration with Math.min(100, ...).
     */
    public static int energy;
    /**
     * Screen state. From the code: 0 scrolling story, 1 text page, 2 opening dialog, 3
     * exploration, 4 death fade, 5 pause menu, 6 map, 7 save slots, 8 first-ambush sequence, 9 and
     * 11 short timed interludes, 10 final sequence, 12 after the first pickup, 14 photo album, 15
     * photo message, 16 help pages, 17 shop, 18 sound setting, 19 scrolling prompt.
     */
    public int state;
    /**
     * Hotbar slot in use, or -1 for none. While it is -1 the held keys walk the player; otherwise
     * they move the cursor.
     */
    public int selectedItem = -1;
    private int menuIndex;
    /**
     * Aim cursor shared with other classes. onKeyHeld clamps it, and handleGameKey and selectItem
     * recentre it whenever nothing is selected.
     */
    public static int cursorX;
    public static int cursorY;
    /**
     * Pixels the cursor moves per held-key event.
     */
    private int cursorStep;
    /**
     * Restarted with a random 60–120 s duration when it expires while no ghosts are present and
     * the world is not animating.
     */
    private CountdownTimer spawnTimer;
    /**
     * Restarts the ambient music when it expires and then picks a random delay of up to 150 s.
     */
    private CountdownTimer musicTimer;
    /**
     * Drives every scripted `phase` step: a phase advances only when this timer reaches zero, and
     * its duration field is changed per phase.
     */
    private CountdownTimer phaseTimer;
    /**
     * Throttles walking while a key is held to one step per 300 ms; state 8 also copies its
     * duration for the scripted walk.
     */
    private CountdownTimer walkTimer;
    /**
     * How long `message` stays on screen in state 3; update clears the message once this reaches
     * zero.
     */
    public CountdownTimer idleTimer;
    /**
     * Ticks once per second to regenerate one point of energy.
     */
    private CountdownTimer regenTimer;
    /**
     * Cooldown between uses of an item; its duration is set from each new AimShot's getDuration().
     */
    private CountdownTimer shotTimer;
    /**
     * While running, drawGame overlays the damage image; it is restarted on every hit.
     */
    private CountdownTimer flashTimer;
    /**
     * Counts down to the next ghost ambush (30–60 s). Because update restarts it on every frame
     * that has ghosts, the countdown effectively begins when the last ghost leaves.
     */
    private CountdownTimer ambushTimer;
    /**
     * Five-second delay started at death.
     */
    private CountdownTimer fadeTimer;
    private DisplayInfo display;
    /**
     * Set when the first item is picked up; once that pickup message expires, update switches to
     * state 12.
     */
    private boolean pendingGps;
    /**
     * True from construction until initLevel. While true, loadLevel builds the image table and
     * loadResource and getLoadProgress include AssetStore.images; afterwards only the world's
     * resources are counted and loaded.
     */
    public boolean loaded;
    private boolean enemiesReady;
    private int phase;
    /**
     * Forward steps taken while ghosts are present; after more than 3 steps ghosts turn to follow,
     * and past 50 all ghosts are dropped.
     */
    private int moveCount;
    /**
     * When true, ambushes are suppressed on map 1; the value is written into save data.
     */
    private boolean blockMap1Ambush;
    /**
     * Set when a type-1 ghost spawns and cleared once no ghosts remain; while set, state 3 runs
     * hintTexts[8] as a marquee.
     */
    private boolean hintShown;
    /**
     * Story shown one line at a time by drawScrollLine in state 0.
     */
    private String[] storyLines = {"\u041c\u0435\u043d\u044f \u0437\u043e\u0432\u0443\u0442 \u0427\u0436\u0430\u043e ",
            "\u041d\u0430 \u043f\u0440\u043e\u0442\u044f\u0436\u0435\u043d\u0438\u0438 \u043c\u043d\u043e\u0433\u0438\u0445 \u043b\u0435\u0442 \u044f \u0434\u0435\u043b\u0430\u044e \u044d\u0442\u0443 \u0440\u0430\u0431\u043e\u0442\u0443.",
            "\u041d\u0435\u043a\u043e\u0442\u043e\u0440\u043e\u0435 \u0432\u0440\u0435\u043c\u044f \u043d\u0430\u0437\u0430\u0434, \u044f \u043e\u0431\u043d\u0430\u0440\u0443\u0436\u0438\u043b",
            "\u0427\u0442\u043e \u0432\u043e\u0438\u043d\u044b \u0437\u0430\u0449\u0438\u0449\u0430\u044e\u0442 \u041a\u0440\u0438\u0441\u0442\u0438\u043d\u0443!",
            "\u0421 \u0442\u0435\u0445 \u043f\u043e\u0440 \u043a\u0430\u0436\u0434\u0443\u044e \u043d\u043e\u0447\u044c \u044f",
            "\u041c\u043d\u0435 \u0441\u043d\u0438\u0442\u0441\u044f \u0432\u0441\u0451 \u0442\u043e\u0442 \u0436\u0435 \u0441\u043e\u043d...",
            "\u041c\u0443\u0436\u0447\u0438\u043d\u0430 \u0432\u0437\u044f\u043b \u043c\u0430\u0441\u043a\u0443 \u043a\u0440\u0430\u0441\u043e\u0442\u044b",
            "\u0418 \u0433\u043e\u0440\u0435\u043c \u0436\u0435\u043d\u0449\u0438\u043d\u0430 ... ...",
            "\u041f\u043e\u0447\u0435\u043c\u0443 \u044f \u043c\u0435\u0447\u0442\u0430\u044e \u043e \u043d\u0438\u0445?",
            "\u041c\u043d\u0435 \u043d\u0443\u0436\u043d\u043e \u043d\u0430\u0439\u0442\u0438 \u0432\u043b\u0430\u0434\u0435\u043b\u044c\u0446\u0430 \u0433\u0440\u0430\u0431\u043d\u0438\u0446\u044b",
            "\u0415\u0441\u043b\u0438 \u0443 \u0442\u0435\u0431\u044f \u043a\u0430\u043a\u043e\u0435-\u043d\u0438\u0431\u0443\u0434\u044c \u043f\u043e\u0441\u043b\u0435\u0434\u043d\u0435\u0435 \u0436\u0435\u043b\u0430\u043d\u0438\u0435?",
            "\u042f \u0434\u043e\u043b\u0436\u0435\u043d \u0443\u0437\u043d\u0430\u0442\u044c \u043f\u0440\u0430\u0432\u0434\u0443 \u043e \u0433\u0440\u043e\u0431\u043d\u0438\u0446\u0435"};
    /**
     * Frame counter and current line for drawScrollLine.
     */
    private int scrollTick;
    private int scrollIndex;
    /**
     * When set, removePhoto adds bonus to totalPhotos; the flag is also written by saveGame.
     */
    public static boolean bonusEnabled;
    private static int totalPhotos;
    /**
     * Full-screen offscreen image the photo is rendered into before its 72x60 window is copied
     * out.
     */
    private Image snapshot;
    // 72x60 pixels of the current photo
    private int[] pixelBuffer = new int[4320];
    /**
     * Set by drawHud when any held item is type 3, so it only turns true after a HUD frame has
     * been painted; update requires it before spawning type-1 ghosts.
     */
    private boolean hasCamera;
    /**
     * Marquee hints. hintTexts[aimDirection + 1] is used for the camera (aim -1..2 gives 0..3), 4
     * for type 0, 5 for type 2, 8 for the ghost hint and 9 for type 1.
     */
    private String[] hintTexts = {"\u041a\u043b\u0430\u0432\u0438\u0448\u0430 3(\u0444\u043e\u0442\u043e,\u0443\u0434\u0430\u043b\u0438\u0442\u044c)",
            "\u041f\u043e\u0441\u043c\u043e\u0442\u0440\u0435\u0442\u044c \u0444\u043e\u0442\u043e \u0430\u043b\u044c\u0431\u043e\u043c\u0430",
            "\u0412\u044b \u043c\u043e\u0436\u0438\u0442\u0435 \u043f\u0435\u0447\u0430\u0442\u0430\u0442\u044c \u0434\u0443\u0448\u0438",
            "\u041a\u043b\u0430\u0432\u0438\u0448\u0430 1 \u0438 2(\u043d\u0430\u043f\u0430\u0434\u0435\u043d\u0438\u0435)",
            "\u041a\u043b\u0430\u0432\u0438\u0448\u0430 1(\u0431\u043e\u0440\u044c\u0431\u0430), \u043f\u0440\u0430\u0432\u0430\u044f \u0441\u043e\u0444\u0442 \u043a\u043b\u0430\u0432\u0438\u0448\u0430 \u0432\u044b\u0439\u0442\u0438 \u0438\u0437 \u0431\u043e\u0440\u044c\u0431\u044b",
            "\u041a\u043b\u0430\u0432\u0438\u0448\u0430 2(\u043a\u0430\u0440\u0442\u0430)",
            "\u0424\u043e\u0442\u043e\u0433\u0440\u0430\u0444\u0438\u0438 \u0431\u0435\u0437 \u0434\u0443\u0448\u0438",
            "\u041d\u0435\u0442 \u0444\u043e\u0442\u043e \u0432 \u0430\u043b\u044c\u0431\u043e\u043c\u0435",
            "\u0414\u0443\u0445 \u043f\u043e\u044f\u0432\u043b\u044f\u0435\u0442\u0441\u044f! \u041c\u0435\u043d\u044f \u043a\u0430\u043c\u0435\u0440\u0443, \u0447\u0442\u043e\u0431\u044b \u043d\u0430\u0439\u0442\u0438 \u0435\u0433\u043e!",
            "\u041a\u043b\u0430\u0432\u0438\u0448\u0430 4(\u0431\u043e\u0440\u044c\u0431\u0430), \u043f\u0440\u0430\u0432\u0430\u044f \u0441\u043e\u0444\u0442 \u043a\u043b\u0430\u0432\u0438\u0448\u0430 \u0432\u044b\u0439\u0442\u0438 \u0438\u0437 \u0431\u043e\u0440\u044c\u0431\u044b"};
    /**
     * Horizontal offset shared by every marquee, so switching hints keeps the current offset.
     */
    private int textScroll;
    /**
     * Vertical offset of the prompt in state 19, multiplied by 20 px; key handling keeps it at
     * zero or below.
     */
    private int promptScroll;
    /**
     * Highlighted shop entry, 0..2.
     */
    private int gearSelection;
    /**
     * Per-entry purchased flags for the shop; drawOptions reads indices 0–2.
     */
    private boolean[] unlocked = new boolean[5];
    /**
     * Set by a page turn in the album so the next draw highlights that arrow for one frame; draw
     * clears it again.
     */
    private boolean leftFlash;
    private boolean rightFlash;
    /**
     * Last hotbar slot key pressed, or -1; a slot key on a different slot recentres the cursor
     * first.
     */
    private int lastSelected = -1;
    /**
     * Size of the camera frame (72x60) while the camera is selected, otherwise 0; onKeyHeld
     * subtracts it from the right and bottom limits so the frame stays on screen.
     */
    private int selWidth;
    private int selHeight;
    public static boolean weaponFired;
    public static boolean inAimMode;
    /**
     * Camera action: -1 none, 0 open album, 1 take photo, 2 release the newest photo; also the
     * highlighted row in drawPhotoFrame.
     */
    public static int aimDirection = -1;
    /**
     * Message index for state 15 (see photoMessages); 4 is set when the shop opens.
     */
    private int subMode;
    private static int bonus;
    // positions of the spirits that only show through the camera
    private int[][] hotspots = {{54, 120}, {110, 140}, {160, 112}};
    /**
     * Hits per spirit hotspot, each capped at 3; all three at 3 sets world.spiritsCleared.
     */
    public static int[] hitCounts = new int[3];
    public static int[] maxCounts = new int[3];
    /**
     * 0-based album position; the matching record id in both photo stores is photoCursor + 1.
     */
    private static int photoCursor;
    /**
     * Blocks a second savePhoto, and a new photo in selectItem, while one is being written.
     */
    private boolean savingPhoto;
    /**
     * Tint pixels for the camera frame, built on first use by drawPhotoFrame; handlePhotoKey nulls
     * it so it is rebuilt.
     */
    public int[] shotPixels = null;
    /**
     * State to return to when the album, photo messages, map or shop close.
     */
    public int prevState;

    /**
     * Default setup for a new game: stage 0 on a width-4 map starting at (17, 27), in the story
     * state. All timers start here. Registering with Messenger routes every purchase result to
     * onSendSucceeded or onSendFailed on this instance.
     */
    public GhostGameCanvas() {
        stage = 0;
        mapWidth = 4;
        startX = 17;
        startY = 27;
        state = 0;
        selectedItem = -1;
        cursorStep = 5;
        message = "";
        // First spawn-timer period is random, 60,000–120,000 ms.
        spawnTimer = new CountdownTimer(RandomUtil.nextInt(60000, 120000));
        musicTimer = new CountdownTimer(0L);
        walkTimer = new CountdownTimer(300);
        regenTimer = new CountdownTimer(1000);
        phaseTimer = new CountdownTimer(3000);
        shotTimer = new CountdownTimer(0L);
        flashTimer = new CountdownTimer(200);
        // First ambush comes after 30–60 s.
        ambushTimer = new CountdownTimer(RandomUtil.nextInt(30000, 60000));
        fadeTimer = new CountdownTimer(5000);
        idleTimer = new CountdownTimer(2000);
        spawnTimer.start();
        musicTimer.start();
        walkTimer.start();
        regenTimer.start();
        phaseTimer.start();
        shotTimer.start();
        flashTimer.start();
        ambushTimer.start();
        fadeTimer.start();
        idleTimer.start();
        spawns = new Vector();
        collectedItems = new Vector();
        rewards = new Vector();
        startTime = System.currentTimeMillis();
        loaded = true;
        display = DisplayInfo.getInstance();
        blockMap1Ambush = true;
        Messenger.getInstance().listener = this;
    }

    /**
     * Restore constructor for a saved game: runs the defaults, then overrides position and
     * inventories and enters exploration (state 3), skipping the story. The item list is only kept
     * in pendingItems until loadLevel hands it to the new WorldMap.
     */
    public GhostGameCanvas(int stageNum, int width, int x, int y, Vector items, long gameTime, Vector collected, Vector rewardList, boolean blockMap1Ambush) {
        this();
        stage = stageNum;
        mapWidth = width;
        startX = x;
        startY = y;
        pendingItems = items;
        collectedItems = collected;
        rewards = rewardList;
        this.blockMap1Ambush = blockMap1Ambush;
        // Moves startTime back by the saved play time so later saves keep adding to it; for
        // example, a gameTime of 90,000 ms saves as 90,000 plus whatever has elapsed since.
        startTime = System.currentTimeMillis() - gameTime;
        state = 3;
    }

    /**
     * Prepares the HUD and timers for play and ends the first load. expire() on flashTimer avoids
     * a damage flash on entry; expiring musicTimer lets the first quiet frame of state 3 start the
     * ambient music; clearing `loaded` means later loads skip the image table.
     */
    public final void initLevel() {
        slotX = new int[]{20, 50, 80, 110, 140};
        flashTimer.expire();
        ambushTimer.reset();
        ambushTimer.start();
        musicTimer.expire();
        loaded = false;
    }

    /**
     * Builds the level. On the first load it creates the image path table (42 entries) and the
     * text labels; every call then creates a fresh WorldMap and installs the item list that should
     * lie on it.
     */
    public final void loadLevel() {
        if (loaded) {
            // AssetStore.images is filled later by loadResource in this exact order, so draw code
            // indexes images by position here: for example 27 is /door.png, 37 /fu.png and 41
            // /xiangkuang.png. Inserting a path shifts every later index.
            resourcePaths = new String[]{"/tubiao.png", "/collimator.png", "/hp_border.png", "/hp.png", "/item_border.png", "/item.png", "/key.png", "/qujingkuang.png", "/act_fire.png", "/act_water.png", "/shifang.png", "/act_snap.png", "/act_seal.png", "/bruise.png", "/app1.png", "/app2.png", "/app3.png", "/app4.png", "/boss_1.png", "/boss_2.png", "/magic.png", "/box_1.png", "/box_2.png", "/box_3.png", "/box_4.png", "/flash.png", "/seal.png", "/door.png", "/mirror1.png", "/mirror2.png", "/mirror3.png", "/mirror4.png", "/glass.png", "/ysis.png", "/osis.png", "/gun.png", "/ghost.png", "/fu.png", "/door2.png", "/shanguang.png", "/app5.png", "/xiangkuang.png"};
            AssetStore.images = new Image[resourcePaths.length];
            try {
                counterText = AssetStore.getText(14);
                deathText = AssetStore.getText(15);
                foundPrefix = AssetStore.getText(16);
                menuKeyText = AssetStore.getText(45);
                // Each TextLabel wraps its text for the given width and font; pages are read later
                // with getPage(n).
                new TextLabel(AssetStore.getText(41), display.width - 30, display.centerY - 50, DisplayInfo.font);
                subtitleLabel = new TextLabel(AssetStore.getText(51), display.width - 30, display.height - 50, DisplayInfo.font);
                albumLabel = new TextLabel(AssetStore.getText(42), display.width - 30, display.height - 50, DisplayInfo.font);
                gunLabel = new TextLabel(AssetStore.getText(43), display.width - 30, display.height - 50, DisplayInfo.font);
                okLabel = new TextLabel(AssetStore.getText(44), 1000, display.height - 50, DisplayInfo.font);
                noLabel = new TextLabel(AssetStore.getText(46), display.width - 30, display.height - 50, DisplayInfo.font);
                helpLabel = new TextLabel(AssetStore.getText(1), display.width - 30, display.height - 50, DisplayInfo.font);
            } catch (IOException e) {
                display.logError(e, getClass().getName());
            }
        }

        // A stage's saved item list wins over pendingItems, so a stage left through switchStage
        // comes back with only the items not yet picked up. pendingItems is nulled so it is
        // applied only once.
        world = new WorldMap(stage, mapWidth, startX, startY, rewards, this);
        if (stage == 1 && savedStage1 != null) {
            pendingItems = savedStage1;
        } else if (stage == 2 && savedStage2 != null) {
            pendingItems = savedStage2;
        }
        if (pendingItems != null) {
            world.items = pendingItems;
            pendingItems = null;
        }
    }

    /**
     * Total step count for the loading screen: the image count (42) while `loaded` is true, plus
     * whatever the world still has to load.
     */
    public final int getLoadProgress() {
        return (loaded ? AssetStore.images.length : 0) + world.getResourceCount();
    }

    /**
     * Loads step resIndex. Indices below the image count load one image from resourcePaths; any
     * other index, or any call once `loaded` is false, loads the world's next resource and ignores
     * resIndex. A missing image returns false.
     */
    public final boolean loadResource(int resIndex) {
        if (!loaded || resIndex >= AssetStore.images.length) {
            return world.loadNextResource();
        }
        try {
            AssetStore.images[resIndex] = Image.createImage(resourcePaths[resIndex]);
            System.out.println(new StringBuffer("-----------resIndex:").append(resIndex).toString());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public final void runGc() {
        System.gc();
    }

    /**
     * Per-frame game logic, dispatched on `state`. Any exception is printed and the frame is
     * dropped, so a failure here skips a frame instead of ending the loop.
     */
    public final void update() {
        try {
            tickCount += 1L;
            switch (state) {
                case 2:
                    // Opening dialog: when any sprite reports it has finished, all sprites are
                    // cleared and play moves to exploration. After removeAllElements the size is
                    // 0, so the loop stops.
                    for (int spawnIdx = 0; spawnIdx < spawns.size(); spawnIdx++) {
                        if (!((AnimatedSprite) spawns.elementAt(spawnIdx)).update()) {
                            spawns.removeAllElements();
                            state = 3;
                        }
                    }
                    if (shot != null && !shot.isActive()) {
                        shot = null;
                    }
                    if (spawns.size() > 0 && enemiesReady && RandomUtil.chance(1, 20)) {
                        phaseTimer.reset();
                        phaseTimer.start();
                        state = 11;
                        enemiesReady = false;
                        return;
                    }
                    break;
                case 3:
                    // While a message is showing, nothing else in state 3 runs: no ghosts, no
                    // regeneration. When idleTimer reaches zero, a pending first-pickup goes to
                    // state 12; when the message is the one fixed text compared here, `phase` is
                    // reset and phaseTimer restarted at 500 ms.
                    if (message.length() > 0) {
                        if (idleTimer.remaining() == 0L) {
                            if (pendingGps) {
                                pendingGps = false;
                                state = 12;
                            } else if (message.equals("\u0414\u0432\u0435\u0440\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u0430!")) {
                                phase = 0;
                                phaseTimer.duration = 500L;
                                phaseTimer.reset();
                                phaseTimer.start();
                            }
                            // Both copies of the message are cleared together; the world keeps its
                            // own.
                            message = "";
                            world.clearMessage();
                        }
                        return;
                    }
                    // Ghosts present: each sprite whose update() returns true may deal getAttack()
                    // damage, clamped at 0, and restarts the hit flash. Sprites whose update()
                    // returns false are removed without advancing the index, because the following
                    // sprite has shifted into that slot.
                    if (spawns.size() != 0) {
                        int spawnIdx = 0;
                        while (spawnIdx < spawns.size()) {
                            AnimatedSprite sprite;
                            if ((sprite = (AnimatedSprite) spawns.elementAt(spawnIdx)).update()) {
                                int damage;
                                if ((damage = sprite.getAttack()) > 0) {
                                    energy = Math.max(0, energy - damage);
                                    flashTimer.reset();
                                    flashTimer.start();
                                }
                                // At zero energy, request id 5 is sent through Messenger;
                                // onSendSucceeded case 5 refills energy to 100 and returns to
                                // state 3, and onSendFailed case 5 sets prevState to 4. Death
                                // music and the 5 s fadeTimer start here.
                                if (energy == 0) {
                                    Messenger messenger;
                                    (messenger = Messenger.getInstance()).smsText = "\u53d1\u9001\u77ed\u4fe1\u539f\u5730\u590d\u6d3b\uff0c\u7ee7\u7eed\u7cbe\u5f69\u53e4\u5893\u4e4b\u65c5\uff0c\u4fe1\u606f\u8d391\u5143/\u6761\u3002";
                                    messenger.sendSms(new Integer(5));
                                    try {
                                        if (GameplayScreen.soundOn) {
                                            AssetStore.ghostMusic.stop();
                                            IntroScreen.loadDeathMusic();
                                            AssetStore.deathMusic.play();
                                        }
                                        fadeTimer.reset();
                                        fadeTimer.start();
                                    } catch (MediaException e) {
                                        e.printStackTrace();
                                    }
                                }
                                spawnIdx++;
                                continue;
                            }
                            spawns.removeElementAt(spawnIdx);
                            // Removing the last ghost switches from ghost music back to ambient
                            // music.
                            if (spawns.size() == 0) {
                                try {
                                    if (GameplayScreen.soundOn) {
                                        AssetStore.ghostMusic.stop();
                                        IntroScreen.loadAmbientMusic();
                                        AssetStore.ambientMusic.play();
                                    }
                                } catch (MediaException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Restarted on every frame with ghosts, so the next ambush is timed from
                        // the frame the last ghost goes away.
                        ambushTimer.reset();
                        ambushTimer.start();
                    } else if (spawnTimer.remaining() == 0L && world.animFrames == 0) {
                        spawnTimer.duration = RandomUtil.nextInt(60000, 120000);
                        spawnTimer.reset();
                        spawnTimer.start();
                    } else {
                        // Ambient music is restarted at random intervals of up to 150 s.
                        if (musicTimer.remaining() == 0L) {
                            musicTimer.duration = RandomUtil.nextInt(0, 150000);
                            musicTimer.reset();
                            musicTimer.start();
                            try {
                                if (GameplayScreen.soundOn) {
                                    IntroScreen.loadAmbientMusic();
                                    AssetStore.ambientMusic.play();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Ambushes wait for the timer and for the world to stop animating. On map
                        // 1 they are allowed only when blockMap1Ambush is false; on every other map
                        // they are always allowed.
                        if (ambushTimer.remaining() == 0L && world.animFrames == 0 && (world.mapId != 1 || world.mapId == 1 && !blockMap1Ambush)) {
                            int spawnType = 0;
                            // A type-1 ghost needs both the random pick and hasCamera; it also
                            // enables the ghost hint marquee.
                            if (RandomUtil.nextInt(0, 1) == 1 && hasCamera) {
                                spawnType = 1;
                                hintShown = true;
                            }
                            // One to three ghosts. With two, they stand 30 px either side of
                            // centre (centerX 120 gives 90 and 150). Otherwise ghost 0 is centred
                            // and ghosts 1 and 2 stand 60 px left and right.
                            int ghostCount = RandomUtil.nextInt(1, 3);
                            for (int spawnIdx = 0; spawnIdx < ghostCount; spawnIdx++) {
                                if (ghostCount == 2) {
                                    spawns.addElement(new Ghost(world.getDirection(), spawnIdx == 0 ? display.centerX - 30 : display.centerX + 30, spawnType));
                                } else {
                                    spawns.addElement(new Ghost(world.getDirection(), spawnIdx == 1 ? display.centerX - 60 : spawnIdx == 2 ? display.centerX + 60 : display.centerX, spawnType));
                                }
                            }
                            // With nothing collected yet, the first ambush becomes the scripted
                            // state-8 sequence instead of a fight.
                            if (collectedItems.size() == 0) {
                                state = 8;
                                phaseTimer.reset();
                                phaseTimer.start();
                            }
                            moveCount = 0;
                            // New random delay before the next ambush, 30–60 s.
                            ambushTimer.duration = RandomUtil.nextInt(30000, 60000);
                            ambushTimer.reset();
                            ambushTimer.start();
                            try {
                                if (GameplayScreen.soundOn) {
                                    AssetStore.ambientMusic.stop();
                                    IntroScreen.loadGhostMusic();
                                    AssetStore.ghostMusic.play();
                                }
                            } catch (MediaException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // A finished shot is dropped so drawGame stops drawing it and shaking the gun.
                    if (shot != null && !shot.isActive()) {
                        shot = null;
                    }
                    // Regenerates 1 energy per second, capped at 100.
                    if (regenTimer.remaining() == 0L) {
                        regenTimer.reset();
                        regenTimer.start();
                        energy = Math.min(100, energy + 1);
                        return;
                    }
                    break;
                case 4:
                    // After the death fade, leaves to the main menu.
                    if (fadeTimer.remaining() == 0L) {
                        exitToMenu();
                        return;
                    }
                    break;
                // First-ambush script. Ghosts keep animating while phaseTimer advances `phase`:
                // 0→1; 1→2 with zero duration; 2 clears ghosts, turns right and waits 1000 ms; 3
                // turns right until a forward step succeeds; 4 keeps stepping at the 300 ms walk
                // rate until blocked, then switches music and waits 2 s. Phases 5–7 are advanced
                // by keys in onKeyPressed.
                case 8:
                    for (int enemyIdx = 0; enemyIdx < spawns.size(); enemyIdx++) {
                        ((AnimatedSprite) spawns.elementAt(enemyIdx)).update();
                    }
                    if (phaseTimer.remaining() == 0L) {
                        switch (phase) {
                            case 0:
                                phase++;
                                break;
                            case 1:
                                phase++;
                                phaseTimer.duration = 0L;
                                break;
                            case 2:
                                spawns.removeAllElements();
                                world.turnRight();
                                phaseTimer.duration = 1000L;
                                phase++;
                                break;
                            case 3:
                                if (!world.moveForward()) {
                                    world.turnRight();
                                    break;
                                }
                                phaseTimer.duration = walkTimer.duration;
                                phase++;
                                break;
                            case 4:
                                if (!world.moveForward()) {
                                    phaseTimer.duration = 2000L;
                                    phase++;
                                    try {
                                        if (GameplayScreen.soundOn) {
                                            AssetStore.ghostMusic.stop();
                                            IntroScreen.loadAmbientMusic();
                                            AssetStore.ambientMusic.play();
                                        }
                                    } catch (MediaException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        // Every phase step restarts the timer with whatever duration the case
                        // above left in place.
                        phaseTimer.reset();
                        phaseTimer.start();
                        return;
                    }
                    break;
                case 9:
                    // Counts phases on each expiry; phase 11 lasts 5 s, phase 12 lasts 2 s, and
                    // after phase 12 play returns to exploration with phase reset to 0. Draw shows
                    // an image on even phases below 12, so it blinks.
                    if (phaseTimer.remaining() == 0L) {
                        phase++;
                        phaseTimer.reset();
                        phaseTimer.start();
                        if (phase == 11) {
                            phaseTimer.duration = 5000L;
                            return;
                        }
                        if (phase == 12) {
                            phaseTimer.duration = 2000L;
                            return;
                        }
                        if (phase > 12) {
                            state = 3;
                            phase = 0;
                            return;
                        }
                    }
                    break;
                case 10:
                    // Final sequence, entered from draw. Phase 21 waits for the world animation,
                    // turns right and moves on; phase 22 spawns the final DialogScene, starts
                    // ghost music and selects slot 0; phase 23 is the fight.
                    if (phase == 21) {
                        if (world.animFrames == 0) {
                            world.turnRight();
                            phase++;
                            return;
                        }
                        break;
                    }
                    if (phase == 22) {
                        if (world.animFrames == 0) {
                            spawns.removeAllElements();
                            spawns.addElement(new DialogScene(world.getDirection()));
                            try {
                                if (GameplayScreen.soundOn) {
                                    AssetStore.ambientMusic.stop();
                                    IntroScreen.loadGhostMusic();
                                    AssetStore.ghostMusic.play();
                                }
                            } catch (MediaException e) {
                                e.printStackTrace();
                            }
                            selectItem(0);
                            phase++;
                            return;
                        }
                        break;
                    }
                    if (phase == 23) {
                        // Same damage and death handling as in exploration. When the last sprite
                        // is removed, the script jumps straight to ending phase 34 and deselects
                        // the item.
                        int spawnIdx = 0;
                        while (spawnIdx < spawns.size()) {
                            AnimatedSprite sprite;
                            if ((sprite = (AnimatedSprite) spawns.elementAt(spawnIdx)).update()) {
                                int damage;
                                if ((damage = sprite.getAttack()) > 0) {
                                    energy = Math.max(0, energy - damage);
                                    flashTimer.reset();
                                    flashTimer.start();
                                }
                                if (energy == 0) {
                                    Messenger messenger;
                                    (messenger = Messenger.getInstance()).smsText = "\u53d1\u9001\u77ed\u4fe1\u539f\u5730\u590d\u6d3b\uff0c\u7ee7\u7eed\u7cbe\u5f69\u53e4\u5893\u4e4b\u65c5\uff0c\u4fe1\u606f\u8d391\u5143/\u6761\u3002";
                                    messenger.sendSms(new Integer(5));
                                    try {
                                        if (GameplayScreen.soundOn) {
                                            AssetStore.ghostMusic.stop();
                                            IntroScreen.loadDeathMusic();
                                            AssetStore.deathMusic.play();
                                        }
                                        fadeTimer.reset();
                                        fadeTimer.start();
                                    } catch (MediaException e) {
                                        e.printStackTrace();
                                    }
                                }
                                spawnIdx++;
                                continue;
                            }
                            spawns.removeElementAt(spawnIdx);
                            if (spawns.size() == 0) {
                                try {
                                    phase = 34;
                                    phaseTimer.reset();
                                    phaseTimer.start();
                                    selectedItem = -1;
                                    if (GameplayScreen.soundOn) {
                                        AssetStore.ghostMusic.stop();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (shot != null && !shot.isActive()) {
                            shot = null;
                        }
                        if (regenTimer.remaining() == 0L) {
                            regenTimer.reset();
                            regenTimer.start();
                            energy = Math.min(100, energy + 1);
                            return;
                        }
                        break;
                    }
                    // Timed phases. Each expiry sets the duration of the next phase before
                    // advancing: draw starts phase 0 at 500 ms, so phases 0–5 last 500 ms, expiry
                    // of 5 gives 200 ms for phases 6–19, expiry of 19 gives phase 20 3 s, and
                    // expiry of 20 turns right. Phases 34–37 set 3 s each, and expiry of 38 leaves
                    // to the menu.
                    if (phaseTimer.remaining() == 0L) {
                        if (phase == 5) {
                            phaseTimer.duration = 200L;
                        } else if (phase == 19) {
                            phaseTimer.duration = 3000L;
                        } else if (phase == 20) {
                            world.turnRight();
                        } else if (phase == 29) {
                            phaseTimer.duration = 5000L;
                        } else if (phase == 30) {
                            phaseTimer.duration = 800L;
                        } else if (phase == 33) {
                            phaseTimer.duration = 5000L;
                        } else if (phase == 34) {
                            phaseTimer.duration = 3000L;
                        } else if (phase == 35) {
                            phaseTimer.duration = 3000L;
                        } else if (phase == 36) {
                            phaseTimer.duration = 3000L;
                        } else if (phase == 37) {
                            phaseTimer.duration = 3000L;
                        } else if (phase == 38) {
                            exitToMenu();
                        }
                        phase++;
                        phaseTimer.reset();
                        phaseTimer.start();
                        return;
                    }
                    break;
                case 11:
                    // Short interlude: when phaseTimer expires, play moves to the opening dialog
                    // state.
                    if (phaseTimer.remaining() == 0L) {
                        state = 2;
                        return;
                    }
                    break;
                default:
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loading bar. The red fill grows to 182 px scaled by progress/total (21 of 42 gives 91 px),
     * so total must be above zero. Four spark images sit at the bar's leading edge, each clipped
     * to a 5x7 window; (progress + k) % 4 * 5 picks one of four 5-px frames, offset per spark so
     * they flicker out of step.
     */
    public final void drawLoading(Graphics g, int progress, int total) {
        g.setFont(DisplayInfo.font);
        g.fillRect(0, 0, display.width, display.height);
        g.setColor(150, 10, 10);
        g.fillRect((display.centerX - 90), (display.centerY - 5), 182 * progress / total, 22);
        g.drawImage(AssetStore.baseImages[10], (display.centerX - 90), (display.centerY - 5), 20);
        g.drawImage(AssetStore.baseImages[12], ((display.centerX - 90) + (182 * progress / total) - 20), (display.centerY - 18), 20);
        int sparkY = 0;
        int sparkStart1 = (progress % 4) * 5;
        g.setClip(((display.centerX - 90) + (182 * progress / total) - 25), ((display.centerY - 13) + 0), 5, 7);
        g.drawImage(AssetStore.baseImages[11], ((display.centerX - 90) + (182 * progress / total) - 25) - sparkStart1, ((display.centerY - 13) + 0), 20);
        g.setClip(0, 0, display.width, display.height);
        int sparkStart2 = ((progress + 1) % 4) * 5;
        g.setClip(((display.centerX - 90) + (182 * progress / total) - 25), ((display.centerY + 2) - 0), 5, 7);
        g.drawImage(AssetStore.baseImages[11], ((display.centerX - 90) + (182 * progress / total) - 25) - sparkStart2, ((display.centerY + 2) - 0), 20);
        g.setClip(0, 0, display.width, display.height);
        int sparkStart3 = ((progress + 2) % 4) * 5;
        g.setClip(((display.centerX - 90) + (182 * progress / total)), ((display.centerY + 7) + 0), 5, 7);
        g.drawImage(AssetStore.baseImages[11], ((display.centerX - 90) + (182 * progress / total)) - sparkStart3, ((display.centerY + 7) + 0), 20);
        g.setClip(0, 0, display.width, display.height);
        int sparkStart4 = ((progress + 3) % 4) * 5;
        g.setClip(((display.centerX - 90) + (182 * progress / total)), ((display.centerY - 13) - 0), 5, 7);
        g.drawImage(AssetStore.baseImages[11], ((display.centerX - 90) + (182 * progress / total)) - sparkStart4, ((display.centerY - 13) - 0), 20);
        g.setClip(0, 0, display.width, display.height);
    }

    /**
     * Shows the current story line; called from draw, so its speed follows the paint rate. The
     * counter runs 0 to 11 and advances on the next call, so each line stays for 12 frames; when
     * the last line's 12 frames are done the state moves to 1.
     */
    private void drawScrollLine(Graphics g, String[] lines, int x, int y, int width, int height) {
        if (scrollTick > 10) {
            if (scrollIndex < lines.length - 1) {
                scrollIndex++;
                scrollTick = 0;
            } else {
                state = 1;
            }
        } else {
            scrollTick++;
        }

        g.setClip(x, y, width, height);
        g.setColor(255, 255, 255);
        g.drawString(lines[scrollIndex], x, y - 0, 20);
        g.setClip(0, 0, display.width, display.height);
    }

    /**
     * Paints one frame for the current state; some state changes also happen here. The HUD is
     * added for every state except 0, 14, 16 and 18. Anchor values are MIDP Graphics constants: 20
     * is TOP|LEFT, 3 is HCENTER|VCENTER, 17 is TOP|HCENTER and 65 is BASELINE|HCENTER.
     */
    public final void draw(Graphics g) {
        try {
            g.setFont(DisplayInfo.font);
            g.fillRect(0, 0, display.width, display.height);
            g.setColor(1912369);
            g.fillRect(0, 60, display.width, 198);
            if (state != 0 && state != 14) {
                AssetStore.drawBackground(g);
            }

            System.out.println(new StringBuffer("------------------------state:").append(state).toString());
            switch (state) {
                case 0:
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, display.width, display.height);
                    g.drawImage(AssetStore.baseImages[9], display.centerX, display.centerY, 3);
                    // Story lines scroll at the bottom; drawScrollLine itself ends the story by
                    // setting state 1.
                    drawScrollLine(g, storyLines, 5, (display.height - 55), display.width, 60);
                    g.drawString("\u041d\u0430\u0436\u043c\u0438, \u0447\u0442\u043e\u0431\u044b \u043d\u0430\u0447\u0430\u0442\u044c", display.centerX, (display.height - 25), 17);
                    break;
                case 1:
                    g.setColor(16777215);
                    AssetStore.drawLines(g, BaseCanvas.getTextLines(1), 12, display.centerY, 6);
                    break;
                case 2:
                    drawGame(g);
                    break;
                case 3:
                    if (message.length() == 0) {
                        // Reaching map 2 at row 31, column 1 starts the final sequence:
                        // totalPhotos reset, phase 0, a 500 ms phase timer and the message
                        // cleared.
                        if (world.mapId == 2 && world.row == 31 && world.col == 1) {
                            totalPhotos = 0;
                            state = 10;
                            phase = 0;
                            phaseTimer.duration = 500L;
                            phaseTimer.reset();
                            phaseTimer.start();
                            message = "";
                            world.clearMessage();
                        }

                        drawGame(g);
                        // Spirits show only on map 0 at row 4, column 1 while facing 4; the flag
                        // drives drawHotspots and registerHit.
                        if (world.mapId == 0 && world.row == 4 && world.col == 1 && world.facing == 4) {
                            WorldMap.showSpirits = true;
                        } else {
                            WorldMap.showSpirits = false;
                        }
                    } else if (message.equals("\u0421\u0442\u0440\u0430\u043d\u043d\u0430\u044f \u043f\u0435\u0447\u0430\u0442\u044c \u043d\u0430 \u0434\u0432\u0435\u0440\u0438, \u043d\u0435\u043c\u043e\u0433\u0443 \u043e\u0442\u043a\u0440\u044b\u0442\u044c")) {
                        idleTimer.duration = 4000L;
                        if (idleTimer.remaining() > 2000L) {
                            display.drawRegion(g, AssetStore.images[27], 0, 0, 90, 152, 0, display.centerX, display.centerY, 6);
                            display.drawRegion(g, AssetStore.images[27], 0, 0, 90, 152, 0, display.centerX, display.centerY, 10);
                            // tickCount is also stepped here; frames 0–1 of every four use x 0 of
                            // the seal sheet and the others x 32.
                            display.drawRegion(g, AssetStore.images[26], (int) (tickCount++ % 4L) < 2 ? 0 : 32, 0, 32, 32, 0, display.centerX, display.centerY, 3);
                        } else {
                            AssetStore.drawText(g, message, display.centerX, display.centerY, 17);
                        }
                    } else {
                        // Every other message gets the default 2 s display time.
                        idleTimer.duration = 2000L;
                        AssetStore.drawText(g, message, display.centerX, display.centerY, 17);
                    }

                    // With no ghosts the buy label shows bottom-left and the ghost hint is reset;
                    // during a fight the hint runs only while nothing is selected.
                    if (spawns.size() == 0) {
                        g.setColor(16777215);
                        g.drawString(menuKeyText, 5, (display.height - 5), 36);
                        hintShown = false;
                    } else if (hintShown && selectedItem == -1) {
                        g.setColor(255, 255, 255);
                        drawMarquee(g, hintTexts[8], 10, display.height - 50);
                    }

                    if (selectedItem == -1) {
                        g.setColor(16777215);
                        g.drawString("\u041a\u0443\u043f\u0438\u0442\u044c", (display.width - 5), (display.height - 5), 40);
                    }
                    break;
                case 4:
                    drawGame(g);
                    AssetStore.drawText(g, deathText, display.centerX, display.centerY, 65);
                    break;
                case 5:
                    drawMenu(g);
                    break;
                case 6:
                    world.drawMap(g, 6);
                    break;
                case 7:
                    drawSaveSlots(g);
                    break;
                case 8:
                    // First-ambush visuals: phase 1 shows the first gunLabel page in red, and
                    // phases 5–7 show the three lines of okLabel page 1, each waiting for a key.
                    switch (phase) {
                        case 0:
                            drawGame(g);
                            break;
                        case 1:
                            g.setColor(16711680);
                            AssetStore.drawLines(g, gunLabel.getPage(1), display.centerX, display.centerY, 3);
                            break;
                        case 2:
                        case 3:
                        case 4:
                            drawGame(g);
                            break;
                        case 5:
                            AssetStore.drawText(g, okLabel.getPage(1)[0], display.centerX, display.centerY, 65);
                            break;
                        case 6:
                            AssetStore.drawText(g, okLabel.getPage(1)[1], display.centerX, display.centerY, 65);
                            break;
                        case 7:
                            AssetStore.drawText(g, okLabel.getPage(1)[2], display.centerX, display.centerY, 65);
                            break;
                        default:
                            break;
                    }
                    break;
                case 9:
                    if (phase < 12) {
                        if (phase % 4 == 0) {
                            g.drawImage(AssetStore.baseImages[4], display.centerX, display.centerY, 3);
                        } else if (phase % 4 == 2) {
                            g.drawImage(AssetStore.baseImages[4], display.centerX, display.centerY, 3);
                        }
                    } else {
                        AssetStore.drawText(g, "\u041d\u0430\u0441\u043a\u043e\u043b\u044c\u043a\u043e \u0432\u0430\u0436\u043d\u043e ... ...", display.centerX, display.centerY, 17);
                    }
                    break;
                case 10:
                    // Final-sequence frames. AssetStore.images 28–31 are the /mirror1–4.png
                    // frames; 32 (/glass.png) is cut into 21x56 frames at x 0, 21, 42 and 63; 33
                    // and 34 are /ysis.png and /osis.png overlays.
                    switch (phase) {
                        case 0:
                            g.drawImage(AssetStore.images[28], display.centerX, display.centerY, 3);
                            break;
                        case 1:
                            g.drawImage(AssetStore.images[29], display.centerX, display.centerY, 3);
                            break;
                        case 2:
                            g.drawImage(AssetStore.images[30], display.centerX, display.centerY, 3);
                            break;
                        case 3:
                            g.drawImage(AssetStore.images[31], display.centerX, display.centerY, 3);
                            display.drawRegion(g, AssetStore.images[32], 0, 0, 21, 56, 0, display.centerX, display.centerY, 3);
                            break;
                        case 4:
                            g.drawImage(AssetStore.images[31], display.centerX, display.centerY, 3);
                            display.drawRegion(g, AssetStore.images[32], 42, 0, 21, 56, 0, display.centerX, display.centerY, 3);
                            break;
                        case 5:
                            g.drawImage(AssetStore.images[31], display.centerX, display.centerY, 3);
                            g.drawImage(AssetStore.images[33], display.centerX, display.centerY, 3);
                            display.drawRegion(g, AssetStore.images[32], 0, 0, 21, 56, 0, display.centerX, display.centerY, 3);
                            break;
                        case 6:
                            g.drawImage(AssetStore.images[31], display.centerX, display.centerY, 3);
                            g.drawImage(AssetStore.images[33], display.centerX, display.centerY, 3);
                            display.drawRegion(g, AssetStore.images[32], 21, 0, 21, 56, 0, display.centerX, display.centerY, 3);
                            break;
                        case 7:
                            g.drawImage(AssetStore.images[31], display.centerX, display.centerY, 3);
                            g.drawImage(AssetStore.images[33], display.centerX, display.centerY, 3);
                            display.drawRegion(g, AssetStore.images[32], 42, 0, 21, 56, 0, display.centerX, display.centerY, 3);
                            break;
                        case 8:
                            g.drawImage(AssetStore.images[31], display.centerX, display.centerY, 3);
                            g.drawImage(AssetStore.images[33], display.centerX, display.centerY, 3);
                            break;
                        case 9:
                            g.drawImage(AssetStore.images[31], display.centerX, display.centerY, 3);
                            break;
                        case 10:
                            g.drawImage(AssetStore.images[31], display.centerX, display.centerY, 3);
                            g.drawImage(AssetStore.images[33], display.centerX, display.centerY, 3);
                            break;
                        case 11:
                            g.drawImage(AssetStore.images[31], display.centerX, display.centerY, 3);
                            g.drawImage(AssetStore.images[33], display.centerX, display.centerY, 3);
                            display.drawRegion(g, AssetStore.images[32], 42, 0, 21, 56, 0, display.centerX, display.centerY, 3);
                            break;
                        case 12:
                            g.drawImage(AssetStore.images[31], display.centerX, display.centerY, 3);
                            g.drawImage(AssetStore.images[33], display.centerX, display.centerY, 3);
                            display.drawRegion(g, AssetStore.images[32], 21, 0, 21, 56, 0, display.centerX, display.centerY, 3);
                            break;
                        case 13:
                            g.drawImage(AssetStore.images[31], display.centerX, display.centerY, 3);
                            g.drawImage(AssetStore.images[33], display.centerX, display.centerY, 3);
                            display.drawRegion(g, AssetStore.images[32], 21, 0, 21, 56, 0, display.centerX, display.centerY, 3);
                            break;
                        case 14:
                            g.drawImage(AssetStore.images[31], display.centerX, display.centerY, 3);
                            display.drawRegion(g, AssetStore.images[32], 63, 0, 21, 56, 0, display.centerX, display.centerY, 3);
                            break;
                        case 15:
                            g.drawImage(AssetStore.images[31], display.centerX, display.centerY, 3);
                            g.drawImage(AssetStore.images[34], display.centerX, display.centerY, 3);
                            display.drawRegion(g, AssetStore.images[32], 21, 0, 21, 56, 0, display.centerX, display.centerY, 3);
                            break;
                        case 16:
                            g.drawImage(AssetStore.images[31], display.centerX, display.centerY, 3);
                            g.drawImage(AssetStore.images[34], display.centerX, display.centerY, 3);
                            display.drawRegion(g, AssetStore.images[32], 21, 0, 21, 56, 0, display.centerX, display.centerY, 3);
                            break;
                        case 17:
                            g.drawImage(AssetStore.images[31], display.centerX, display.centerY, 3);
                            g.drawImage(AssetStore.images[34], display.centerX, display.centerY, 3);
                            display.drawRegion(g, AssetStore.images[32], 42, 0, 21, 56, 0, display.centerX, display.centerY, 3);
                            break;
                        case 18:
                            g.drawImage(AssetStore.images[31], display.centerX, display.centerY, 3);
                            g.drawImage(AssetStore.images[34], display.centerX, display.centerY, 3);
                            break;
                        case 20:
                            AssetStore.drawText(g, "\u0414\u0436\u043e\u043d \u0414\u0436\u043e\u043d ... ... ... ...", display.centerX, display.centerY, 17);
                            break;
                        case 21:
                        case 22:
                            world.drawTurn(g);
                            break;
                        case 23:
                            drawGame(g);
                            break;
                        // Ending texts paint on black and return early so the HUD is not drawn
                        // over them.
                        case 34:
                            g.setColor(0);
                            g.fillRect(0, 0, display.width, display.height);
                            AssetStore.drawText(g, "\u0410\u0445...\u043c\u043e\u0439 \u043c\u0443\u0436 \u043f\u0440\u043e\u0432\u043e\u0434\u0438\u043b \u0441\u043e \u043c\u043d\u043e\u0439 \u0432\u0441\u0451 \u0432\u0440\u0435\u043c\u044f...", display.centerX, display.centerY - 80, 17);
                            return;
                        case 35:
                            g.setColor(0);
                            g.fillRect(0, 0, display.width, display.height);
                            AssetStore.drawText(g, "\u0421\u0435\u0433\u043e\u0434\u043d\u044f \u044f \u043d\u0430\u043a\u043e\u043d\u0435\u0446 \u0441\u0432\u043e\u0431\u043e\u0434\u0435\u043d \u043e\u0442...", display.centerX, display.centerY, 17);
                            return;
                        case 36:
                            g.setColor(0);
                            g.fillRect(0, 0, display.width, display.height);
                            AssetStore.drawText(g, "\u0421\u043d\u0438\u043c\u0438\u0442\u0435 \u043c\u0430\u0441\u043a\u0443, \u043d\u0435 \u043d\u0443\u0436\u043d\u043e \u0441\u043a\u0440\u044b\u0432\u0430\u0442\u044c\u0441\u044f ... ...", display.centerX, display.centerY, 17);
                            return;
                        case 37:
                            g.setColor(0);
                            g.fillRect(0, 0, display.width, display.height);
                            AssetStore.drawText(g, "\u041c\u0435\u0441\u0442\u043d\u043e\u0435 \u0441\u0430\u043c\u043e\u0443\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435, \u043c\u044b \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0430\u0435\u043c \u044d\u0442\u043e \u0434\u0435\u043b\u0430\u0442\u044c ... ... \u043c\u0443\u0436 \u0438 \u0436\u0435\u043d\u0430", display.centerX, display.centerY, 17);
                            return;
                        case 38:
                            g.setColor(0);
                            g.fillRect(0, 0, display.width, display.height);
                            AssetStore.drawText(g, "\u0418\u0433\u0440\u0430 \u043e\u043a\u043e\u043d\u0447\u0435\u043d\u0430", display.centerX, display.centerY, 17);
                            return;
                        default:
                            break;
                    }
                    break;
                case 11:
                    AssetStore.drawText(g, "\u0414\u0436\u043e\u043d \u0414\u0436\u043e\u043d ... ... ... ...", display.centerX, display.centerY, 65);
                    break;
                case 12:
                    g.setColor(16777215);
                    AssetStore.drawLines(g, noLabel.getPage(1), 12, display.centerY, 6);
                    break;
                case 13:
                    g.setColor(16711680);
                    AssetStore.drawLines(g, subtitleLabel.getPage(1), 12, display.centerY, 6);
                    break;
                case 14:
                    // Album view. Frame parts are cut from images[41] (/xiangkuang.png) through
                    // clip windows, with the side arrows highlighted for one frame after a page
                    // turn.
                    g.setClip(10, 65, 70, 16);
                    g.drawImage(AssetStore.images[41], 10, 65, 20);
                    g.setClip(0, 0, display.width, display.height);
                    if (System.currentTimeMillis() % 2L == 0L) {
                        g.setClip(display.width - 50, 70, 16, 17);
                        g.drawImage(AssetStore.images[41], display.width - 50 - 100, 48, 20);
                        g.setClip(0, 0, display.width, display.height);
                    }

                    g.setClip(10, display.height - 80, 16, 17);
                    g.drawImage(AssetStore.images[41], -22, display.height - 80 - 16, 20);
                    g.setClip(0, 0, display.width, display.height);
                    g.setClip(display.width - 35, display.height - 80, 16, 17);
                    g.drawImage(AssetStore.images[41], display.width - 35 - 64, display.height - 80 - 16, 20);
                    g.setClip(0, 0, display.width, display.height);
                    g.setClip(display.centerX - 36 - 20, display.centerY - 60 + 20, 16, 17);
                    g.drawImage(AssetStore.images[41], display.centerX - 36 - 20, display.centerY - 60 + 20 - 17, 20);
                    g.setClip(0, 0, display.width, display.height);
                    if (leftFlash) {
                        g.setClip(display.centerX - 36 - 20, display.centerY - 60 + 20, 16, 17);
                        g.drawImage(AssetStore.images[41], display.centerX - 36 - 20 - 16, display.centerY - 60 + 20 - 17, 20);
                        g.setClip(0, 0, display.width, display.height);
                        leftFlash = false;
                    }

                    display.drawRegion(g, AssetStore.images[41], 0, 16, 16, 17, 1, display.centerX + 36 + 5, display.centerY - 60 + 18, 20);
                    if (rightFlash) {
                        display.drawRegion(g, AssetStore.images[41], 16, 16, 16, 17, 1, display.centerX + 36 + 5, display.centerY - 60 + 18, 20);
                        rightFlash = false;
                    }

                    // The stored photo is drawn straight from pixelBuffer, 72 px per row, with
                    // alpha ignored.
                    g.drawRGB(pixelBuffer, 0, 72, display.centerX - 36, display.centerY - 60, 72, 60, false);

                    // Twelve 6-px strips make the 72-px edges above and below the photo.
                    for (int column = 0; column < 12; column++) {
                        g.setClip(display.centerX - 36 + column * 6, display.centerY - 60 - 4, 6, 4);
                        g.drawImage(AssetStore.images[41], display.centerX - 36 - 117 + column * 6, display.centerY - 60 - 22 - 4, 20);
                        g.setClip(0, 0, display.width, display.height);
                        g.setClip(display.centerX - 36 + column * 6, display.centerY - 4, 6, 4);
                        g.drawImage(AssetStore.images[41], display.centerX - 36 - 117 + column * 6, display.centerY - 22 - 4, 20);
                        g.setClip(0, 0, display.width, display.height);
                    }

                    g.setColor(84, 193, 19);
                    g.drawLine(display.centerX - 36, display.centerY - 60, display.centerX - 36, display.centerY - 4);
                    g.drawLine(display.centerX - 36 + 72, display.centerY - 60, display.centerX - 36 + 72, display.centerY - 4);
                    g.setColor(84, 193, 19);
                    // Position is shown 1-based: photoCursor 0 of 3 reads "1/3".
                    g.drawString(new StringBuffer(String.valueOf(photoCursor + 1)).append("/").append(getPhotoCount()).toString(), display.centerX, display.centerY + 10, 17);
                    g.setColor(255, 255, 255);
                    g.drawString("\u041e\u0442\u043f\u0443\u0441\u0442\u0438\u0442\u0435 \u043b\u0435\u0432\u0443\u044e \u0441\u043e\u0444\u0442-\u043a\u043b\u0430\u0432\u0438\u0448\u0443 \u0438 \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u043b\u0435\u0432\u0443\u044e", display.centerX, display.height - 40, 33);
                    break;
                case 15:
                    // Index-based message; subModes 0, 2 and 3 get the return hint and subMode 1
                    // gets the two choice labels.
                    drawMessage(g, subMode);
                    if (subMode != 0 && subMode != 2 && subMode != 3) {
                        if (subMode == 1) {
                            g.drawString("\u0412\u044b\u0431\u0440\u0430\u0442\u044c", 1, display.height - 80, 20);
                            g.drawString("\u041d\u0435\u0442", display.width - 20, display.height - 80, 20);
                        }
                    } else {
                        g.drawString("\u041d\u0430\u0436\u043c\u0438, \u0447\u0442\u043e\u0431\u044b \u0432\u0435\u0440\u043d\u0443\u0442\u044c\u0441\u044f", display.centerX, display.height - 80, 17);
                    }
                    break;
                case 16:
                    drawHelpPage(g, helpLabel);
                    break;
                case 17:
                    drawOptions(g, gearSelection);
                    g.setColor(255, 255, 255);
                    g.drawString("\u041d\u0430\u0437\u0430\u0434", display.width - 50, display.height - 80, 20);
                    break;
                case 18:
                    drawSound(g);
                    break;
                case 19:
                    g.setClip(0, 68, display.width, 170);
                    // The prompt is clipped to the play area and shifted by promptScroll * 20 px;
                    // after two scroll steps it sits 40 px higher.
                    AssetStore.drawText(g, prompt, display.centerX, display.centerY - 50 + promptScroll * 20, 17);
                    g.setClip(0, 0, display.width, display.height);
                    g.setColor(255, 255, 255);
                    g.drawString("\u041d\u0430\u0437\u0430\u0434", display.width - 50, display.height - 80, 20);
                    break;
                default:
                    break;
            }

            if (state != 0 && state != 14 && state != 16 && state != 18) {
                drawHud(g);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * HUD. The energy frame comes from a 32-px-wide strip at (5 - energy*5/100) * 32: 100 gives x
     * 0, 50 gives 96 and 0 gives 160. The selected slot blinks between frames 0 and 22 of the slot
     * image.
     */
    private void drawHud(Graphics g) {
        g.drawImage(AssetStore.images[2], 186, 18, 20);
        display.drawRegion(g, AssetStore.images[3], (5 - energy * 5 / 100) * 32, 0, 32, 32, 0, 190, 22, 20);

        for (int i = 0; i < slotX.length; i++) {
            display.drawRegion(g, AssetStore.images[4], selectedItem == i && tickCount % 4L < 2L ? 0 : 22, 0, 22, 22, 0, slotX[i] - 3, 3, 20);
            // Key slots along the bottom show only when nothing is selected and no ghosts are
            // present.
            if (selectedItem == -1 && spawns.size() == 0) {
                display.drawRegion(g, AssetStore.images[4], 22, 0, 22, 22, 0, slotX[i], (display.height - 30), 33);
            }

            if (i < collectedItems.size()) {
                // hasCamera is set here as a drawing side effect and is never cleared in this
                // class.
                if (((Integer) collectedItems.elementAt(i)).intValue() == 3) {
                    hasCamera = true;
                }

                // Item icons are 16-px frames indexed by item type.
                display.drawRegion(g, AssetStore.images[5], ((Integer) collectedItems.elementAt(i)).intValue() * 16, 0, 16, 16, 0, slotX[i], 6, 20);
            }

            if (i < rewards.size()) {
                int keyType;
                // Key types above 2 reuse the first three key frames: type 4 draws frame 1.
                if ((keyType = (Integer) rewards.elementAt(i)) > 2) {
                    keyType -= 3;
                }

                if (selectedItem == -1 && spawns.size() == 0) {
                    display.drawRegion(g, AssetStore.images[6], keyType * 16, 0, 16, 16, 0, slotX[i], (display.height - 3 - 30), 33);
                }
            }
        }
    }

    /**
     * Scrolls text left by 2 px per call inside a clip that starts 40 px right of x. When the
     * offset passes the text width it restarts at -display.width, so the text enters again from
     * the right.
     */
    private void drawMarquee(Graphics g, String text, int x, int y) {
        int lineHeight = Font.getFont(0, 0, 8).getHeight() + 3;
        int textWidth = Font.getFont(0, 0, 8).stringWidth(text);
        g.setClip((x + 40), y, (display.width - 40), lineHeight);
        g.drawString(text, x - textScroll, y, 20);
        g.setClip(0, 0, display.width, display.height);
        if (textScroll < textWidth) {
            textScroll += 2;
            return;
        }
        textScroll = -display.width;
    }

    /**
     * Gameplay view: scene, objects, spirit hotspots, then only the sprites whose direction equals
     * the player's facing. While a shot is active the gun image is shaken by up to 3 px each way.
     */
    private void drawGame(Graphics g) {
        world.drawScene(g);
        world.drawObjects(g);
        if (WorldMap.showSpirits) {
            drawHotspots(g);
        }

        for (int idx = 0; idx < spawns.size(); idx++) {
            AnimatedSprite sprite = (AnimatedSprite) spawns.elementAt(idx);
            if (world.getDirection() == sprite.direction) {
                sprite.draw(g);
            }
        }

        int deltaX = 0;
        int deltaY = 0;
        if (shot != null) {
            shot.draw(g);
            deltaX = RandomUtil.nextInt(-3, 3);
            deltaY = RandomUtil.nextInt(-3, 3);
        }

        // Selected item: types 0 and 1 get the crosshair. The camera (type 3) gets the tinted
        // 72x60 frame, the hint for the current aimDirection, and sets selWidth and selHeight so
        // cursor clamping keeps the frame on screen.
        if (selectedItem != -1 && selectedItem < collectedItems.size()) {
            if (((Integer) collectedItems.elementAt(selectedItem)).intValue() != 2 && ((Integer) collectedItems.elementAt(selectedItem)).intValue() != 3) {
                g.drawImage(AssetStore.images[1], cursorX, cursorY, 3);
            }

            if (((Integer) collectedItems.elementAt(selectedItem)).intValue() == 3) {
                inAimMode = true;
                drawPhotoFrame(g, cursorX, cursorY, 72, 60, 255, 255, 255);
                g.setColor(84, 193, 19);
                if (aimDirection != 2) {
                }

                drawMarquee(g, hintTexts[aimDirection + 1], 10, (display.height - 40));
                selWidth = 72;
                selHeight = 60;
            } else {
                selWidth = 0;
                selHeight = 0;
                inAimMode = false;
            }

            if (((Integer) collectedItems.elementAt(selectedItem)).intValue() == 1) {
                g.setColor(84, 193, 19);
                drawMarquee(g, hintTexts[9], 10, display.height - 40);
            }

            if (((Integer) collectedItems.elementAt(selectedItem)).intValue() == 2) {
                g.setColor(84, 193, 19);
                drawMarquee(g, hintTexts[5], 10, display.height - 40);
            }

            if (((Integer) collectedItems.elementAt(selectedItem)).intValue() == 0) {
                g.setColor(84, 193, 19);
                drawMarquee(g, hintTexts[4], 10, display.height - 40);
                g.drawImage(AssetStore.images[35], display.centerX + 80 + deltaX, display.centerY + 130 + deltaY, 3);
            }
        } else {
            inAimMode = false;
        }

        // Damage overlay (images[13]) while flashTimer runs.
        if (flashTimer.remaining() > 0L) {
            g.drawImage(AssetStore.images[13], display.centerX, display.centerY, 3);
        }
    }

    // Draws the scene without HUD; used to take a photo
    private void drawMonsters(Graphics g) {
        world.drawScene(g);
        world.drawObjects(g);
        if (WorldMap.showSpirits) {
            drawHotspots(g);
        }

        for (int idx = 0; idx < spawns.size(); idx++) {
            AnimatedSprite entity = (AnimatedSprite) spawns.elementAt(idx);
            if (world.getDirection() == entity.direction) {
                if (entity.kind != 4) {
                    entity.draw(g);
                } else if (entity.phase == 3) {
                    entity.draw(g);
                }
            }
        }
    }

    private void drawMenu(Graphics g) {
        for (int i = 0; i < spriteRows.length; i++) {
            // The highlighted entry uses the first column of the menu sheet and the others the
            // second; entries are spaced by the item height plus 10 px.
            display.drawRegion(g, AssetStore.baseImages[0], menuIndex == i ? 0 : AssetStore.menuItemWidth, spriteRows[i] * AssetStore.menuItemHeight, AssetStore.menuItemWidth, AssetStore.menuItemHeight, 0, display.centerX, display.centerY - 30 + i * (AssetStore.menuItemHeight + 10), 17);
        }
    }

    private void drawSound(Graphics g) {
        g.fillRect(0, 0, display.width, display.height);
        g.setColor(255, 255, 255);
        String text;
        if (GameplayScreen.soundOn) {
            text = "\u041e\u0442\u043a\u0440\u044b\u0442\u044c";
        } else {
            text = "\u0417\u0430\u043a\u0440\u044b\u0442\u044c";
        }

        g.drawString(new StringBuffer("\u0417\u0432\u0443\u043a:").append(text).toString(), (display.centerX - 45), display.centerY, 20);
        g.drawString("\u041e\u041a", 1, (display.height - 1), 36);
        g.drawString("\u041d\u0430\u0437\u0430\u0434", (display.width - 1), (display.height - 1), 40);
    }

    /**
     * Save-slot screen. The selected row blinks white over red; once a row is chosen (selectedCol
     * not 0), the yes and no labels blink the same way for selectedCol 1 and 2.
     */
    private void drawSaveSlots(Graphics g) {
        g.setColor(16777215);
        g.drawString(AssetStore.backLabel, display.width - 10, display.height - 10, 72);
        if (selectedRow == 0 && tickCount % 4L < 2L) {
            g.setColor(16777215);
        } else {
            g.setColor(16711680);
        }

        g.drawString(new StringBuffer(String.valueOf(AssetStore.slotLabel)).append(1).toString(), 30, display.centerY - 50, 20);
        g.drawString(AssetStore.slot1Info, display.centerX, display.centerY - 50, 20);
        if (selectedRow != 1 || tickCount % 4L >= 2L) {
            g.setColor(16711680);
        } else {
            g.setColor(16777215);
        }

        g.drawString(new StringBuffer(String.valueOf(AssetStore.slotLabel)).append(2).toString(), 30, display.centerY, 20);
        g.drawString(AssetStore.slot2Info, display.centerX, display.centerY, 20);
        if (selectedCol != 0) {
            if (selectedCol == 1 && tickCount % 4L < 2L) {
                g.setColor(16777215);
            } else {
                g.setColor(16711680);
            }

            g.drawString(AssetStore.confirmYes, (display.width - 30), (display.height - 70), 72);
            if (selectedCol == 2 && tickCount % 4L < 2L) {
                g.setColor(16777215);
            } else {
                g.setColor(16711680);
            }

            g.drawString(AssetStore.confirmNo, (display.width - 10), (display.height - 70), 72);
            g.setColor(16711680);
            g.drawString(counterText, 30, display.height - 70, 68);
        }
    }

    /**
     * Key dispatch by state. Exceptions are printed and the key is ignored.
     */
    public final void onKeyPressed(int key) {
        try {
            switch (state) {
                case 0:
                    // Any key skips the story; from the text page any key starts the opening
                    // dialog.
                    state = 1;
                    return;
                case 1:
                    state = 2;
                    spawns.addElement(new DialogScene(world.getDirection(), true));
                    return;
                case 3:
                    handleGameKey(key);
                    return;
                case 5:
                    handlePauseKey(key);
                    return;
                case 6:
                    handleMapKey(key);
                    return;
                case 7:
                    handleSaveKey(key);
                    return;
                // First-ambush script: keys page through phases 5 and 6. At phase 7 the player is
                // placed at row 1, column 23 facing 2, back in exploration, with a message shown
                // for idleTimer's duration.
                case 8:
                    switch (phase) {
                        case 5:
                            phase++;
                            return;
                        case 6:
                            phase++;
                            return;
                        case 7:
                            world.row = 1;
                            world.col = 23;
                            world.facing = 2;
                            state = 3;
                            phase = 0;
                            message = "\u041c\u0435\u0436\u0434\u0443 \u0432\u0435\u0442\u0440\u0430";
                            idleTimer.reset();
                            idleTimer.start();
                            break;
                        default:
                            break;
                    }
                    return;
                case 10:
                    // In the final fight the hotbar works as in handleGameKey. A slot key selects
                    // the slot and calls selectItem at once, which uses the item. On slots 1 and
                    // 2, a first press that lands on the camera only selects it, so a second press
                    // is needed to use it.
                    if (phase == 23) {
                        switch (key) {
                            case 32:
                                aimDirection = 1;
                                return;
                            case 64:
                                if (lastSelected != 0) {
                                    cursorX = display.centerX;
                                    cursorY = display.centerY;
                                    lastSelected = 0;
                                }
                                lastSelected = 0;
                                selectedItem = 0;
                                if (lastSelected != -1 && selectedItem < collectedItems.size()) {
                                    selectItem(lastSelected);
                                    return;
                                }
                                selectedItem = -1;
                                return;
                            case 128:
                                if (lastSelected != 1) {
                                    cursorX = display.centerX;
                                    cursorY = display.centerY;
                                    selectedItem = 1;
                                    lastSelected = 1;
                                    if (selectedItem < collectedItems.size()) {
                                        if (((Integer) collectedItems.elementAt(selectedItem)).intValue() == 3) {
                                            return;
                                        }
                                    } else {
                                        selectedItem = -1;
                                    }
                                }
                                selectedItem = 1;
                                lastSelected = 1;
                                if (selectedItem < collectedItems.size()) {
                                    aimDirection = 1;
                                    selectItem(lastSelected);
                                    return;
                                }
                                selectedItem = -1;
                                return;
                            case 256:
                                if (lastSelected != 2) {
                                    cursorX = display.centerX - 35;
                                    cursorY = display.centerY - 20;
                                    selectedItem = 2;
                                    lastSelected = 2;
                                    if (selectedItem < collectedItems.size()) {
                                        if (((Integer) collectedItems.elementAt(selectedItem)).intValue() == 3) {
                                            return;
                                        }
                                    } else {
                                        selectedItem = -1;
                                    }
                                }
                                selectedItem = 2;
                                lastSelected = 2;
                                if (lastSelected != -1 && selectedItem < collectedItems.size()) {
                                    aimDirection = 1;
                                    selectItem(lastSelected);
                                    return;
                                }
                                selectedItem = -1;
                                return;
                            case 512:
                                if (lastSelected != 3) {
                                    cursorX = display.centerX;
                                    cursorY = display.centerY;
                                    lastSelected = 3;
                                }
                                selectedItem = 3;
                                lastSelected = 3;
                                if (lastSelected != -1 && selectedItem < collectedItems.size()) {
                                    selectItem(lastSelected);
                                    return;
                                }
                                selectedItem = -1;
                                return;
                            case 32768:
                                aimDirection = 0;
                                if (lastSelected != -1 && selectedItem < collectedItems.size() && ((Integer) collectedItems.elementAt(selectedItem)).intValue() == 3) {
                                    selectItem(lastSelected);
                                }
                                return;
                            case 65536:
                                aimDirection = 2;
                                if (lastSelected != -1 && selectedItem < collectedItems.size() && ((Integer) collectedItems.elementAt(selectedItem)).intValue() == 3) {
                                    selectItem(lastSelected);
                                }
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                // After the first pickup: opens the shop. If "gps" has not been bought, request 0
                // is sent; otherwise a map item (type 2) is added once, with a prompt shown in
                // state 19.
                case 12: {
                    state = 17;
                    Messenger messenger = Messenger.getInstance();
                    if (Messenger.getValue("gps") != 1) {
                        messenger.smsText = "\u041d\u0430\u0434\u043e \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u0441\u043c\u0441, \u0447\u0442\u043e\u0431\u044b \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c GPS \u041b\u043e\u043a\u0430\u0442\u043e\u0440";
                        messenger.sendSms(new Integer(0));
                        return;
                    }

                    for (int idx = 0; idx < collectedItems.size(); idx++) {
                        if (((Integer) collectedItems.elementAt(idx)).intValue() == 2) {
                            state = 3;
                            return;
                        }
                    }

                    collectedItems.addElement(new Integer(2));
                    state = 19;
                    prompt = "\u0412\u044b \u0434\u043e\u043b\u0436\u043d\u044b \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u043b\u043e\u043a\u0430\u0442\u043e\u0440 GPS";
                    return;
                }
                case 13:
                    state = 1;
                    return;
                case 14:
                    handlePhotoKey(key);
                    return;
                case 15:
                    handleMessageKey(key);
                    return;
                case 16:
                    handleHelpKey(key);
                    return;
                case 17:
                    handleCameraKey(key);
                    return;
                case 18:
                    handleSoundKey(key);
                    return;
                case 19:
                    // Prompt screen: the back soft key returns to exploration; the two scroll keys
                    // move promptScroll, which never rises above 0.
                    if (AssetStore.isSoftKey(key, false)) {
                        state = 3;
                        promptScroll = 0;
                    }

                    switch (key) {
                        case 2:
                            if (promptScroll < 0) {
                                promptScroll++;
                            }
                            return;
                        case 4:
                            promptScroll--;
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shop keys. The confirm keys act on gearSelection; each entry checks a Messenger value and,
     * if it is not yet set, sends a request whose id onSendSucceeded maps back to the purchase: 0
     * for "gps", 3 for "photo11", 2 for "attack".
     */
    private void handleCameraKey(int key) {
        switch (key) {
            case 1:
            case 131072: {
                Messenger messenger = Messenger.getInstance();
                switch (gearSelection) {
                    case 0:
                        if (Messenger.getValue("gps") != 1) {
                            messenger.smsText = "\u041d\u0430\u0434\u043e \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u0441\u043c\u0441, \u0447\u0442\u043e\u0431\u044b \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c GPS \u041b\u043e\u043a\u0430\u0442\u043e\u0440";
                            messenger.sendSms(new Integer(gearSelection));
                            return;
                        }
                        unlocked[0] = true;

                        // With "gps" bought: if a map item is already held, only the hint prompt
                        // is shown, with a text that depends on the map; otherwise a map item is
                        // added first.
                        for (int idx = 0; idx < collectedItems.size(); idx++) {
                            if (((Integer) collectedItems.elementAt(idx)).intValue() == 2) {
                                state = 19;
                                if (world.mapId == 0) {
                                    prompt = "\u0415\u0441\u043b\u0438 \u0432\u044b \u043d\u0435 \u043c\u043e\u0436\u0438\u0442\u0435 \u0432\u043e\u0439\u0442\u0438 \u0432 \u0433\u0440\u043e\u0431\u043d\u0438\u0446\u0443 \u043d\u0430\u0434\u043e \u0440\u0430\u0437\u0431\u0438\u0442\u044c \u0432\u0441\u0435 \u0434\u0443\u0448\u0438 \u0441 \u043f\u043e\u043c\u043e\u0449\u044c\u044e \u043f\u0438\u0441\u0442\u043e\u043b\u0435\u0442\u0430!";
                                } else {
                                    prompt = "\u0414\u0443\u0448\u0438 \u0437\u0430\u0445\u0432\u0430\u0447\u0435\u043d\u044b \u0432 \u0433\u0440\u043e\u0431\u043d\u0438\u0446\u0443, \u043d\u043e \u0423\u043e\u0440\u0434 \u043c\u043e\u0436\u0435\u0442 \u043a\u043e\u043d\u0442\u0440\u043e\u043b\u0438\u0440\u043e\u0432\u0430\u0442\u044c, \u0430 \u043a\u043e\u043b-\u0432\u043e \u0434\u0443\u0448 \u043e\u0433\u0440\u0430\u043d\u0438\u0447\u0435\u043d\u043e(\u043d\u0430\u0434\u043e \u0443\u0434\u0430\u043b\u0438\u0442\u044c \u0444\u043e\u0442\u043e)";
                                }

                                idleTimer.reset();
                                idleTimer.start();
                                return;
                            }
                        }

                        collectedItems.addElement(new Integer(2));
                        state = 19;
                        prompt = "\u0412\u044b \u0434\u043e\u043b\u0436\u043d\u044b \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u043b\u043e\u043a\u0430\u0442\u043e\u0440 GPS";
                        idleTimer.reset();
                        idleTimer.start();
                        return;
                    case 1:
                        if (Messenger.getValue("photo11") != 1) {
                            messenger.smsText = "\u041a\u0430\u043c\u0435\u0440\u0430 \u0432\u043c\u0435\u0449\u0430\u0435\u0442 \u0432 \u0441\u0435\u0431\u044f \u043c\u0430\u043a\u0441\u0438\u043c\u0443\u043c 10 \u0444\u043e\u0442\u043e\u0433\u0440\u0430\u0444\u0438\u0439";
                            messenger.sendSms(new Integer(3));
                            return;
                        }
                        state = 19;
                        unlocked[1] = true;
                        prompt = "\u0427\u0438\u0441\u043b\u043e \u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0439 \u0444\u043e\u0442\u043e \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u043e \u0434\u043e 10";
                        idleTimer.reset();
                        idleTimer.start();
                        return;
                    case 2:
                        // The weapon upgrade counts as bought only when the stored "attack" value
                        // is exactly 120, the value onSendSucceeded stores.
                        if (Messenger.getValue("attack") != 120) {
                            messenger.smsText = "\u041d\u0430\u0434\u043e \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u0441\u043c\u0441, \u0447\u0442\u043e\u0431\u044b \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u0443\u043b\u0443\u0447\u0448\u0435\u043d\u043e\u0435 \u043e\u0440\u0443\u0436\u0438\u0435";
                            messenger.sendSms(new Integer(gearSelection));
                            return;
                        }
                        state = 19;
                        unlocked[2] = true;
                        prompt = "\u041e\u0440\u0443\u0436\u0438\u0435 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u043e";
                        idleTimer.reset();
                        idleTimer.start();
                        break;
                    default:
                        break;
                }
                return;
            }
            // Selection wraps both ways over the three entries: 0 stepped back becomes 2.
            case 2:
                gearSelection--;
                if (gearSelection < 0) {
                    gearSelection = gpsMenuItems.length - 1;
                }
                break;
            case 4:
                gearSelection++;
                if (gearSelection > gpsMenuItems.length - 1) {
                    gearSelection = 0;
                }
                break;
            // Leaving the shop returns to the first-ambush script if that is where it was opened,
            // otherwise to exploration, and resumes ambient music.
            case 262144:
                if (prevState == 8) {
                    state = 8;
                } else {
                    state = 3;
                }

                try {
                    if (GameplayScreen.soundOn) {
                        IntroScreen.loadAmbientMusic();
                        AssetStore.ambientMusic.play();
                    }
                } catch (MediaException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Help pages: steps helpPage between 1 and the label's page count; the back soft key returns
     * to the pause menu.
     */
    private void handleHelpKey(int key) {
        switch (key) {
            case 2:
                if (helpPage > 1) {
                    helpPage--;
                }
                break;
            case 4:
                if (helpPage < helpLabel.pageCount) {
                    helpPage++;
                }
                break;
            default:
                if (AssetStore.isSoftKey(key, false)) {
                    state = 5;
                }
                break;
        }
    }

    /**
     * Photo message keys. SubModes 0 and 2 return to exploration on any key; subMode 1 confirms or
     * cancels deletion; subMode 3 returns to prevState.
     */
    private void handleMessageKey(int key) {
        if (subMode != 0 && subMode != 2) {
            if (subMode == 1) {
                switch (key) {
                    case 131072:
                        // The bounds test runs after the deletion, on the smaller count. The
                        // cursor stays and shows the photo that moved into its place; it wraps
                        // to 0 only when the last photo was deleted.
                        removePhoto();
                        if (photoCursor < getPhotoCount()) {
                            photoCursor = photoCursor;
                        } else {
                            photoCursor = 0;
                        }

                        // If photos remain the album reopens; otherwise the empty-album message
                        // (subMode 3) is shown.
                        if (getPhotoCount() > 0) {
                            loadPhoto();
                            state = 14;
                            return;
                        }
                        state = 15;
                        subMode = 3;
                        return;
                    case 262144:
                        state = 14;
                        break;
                    default:
                        break;
                }
                return;
            }
            if (subMode == 3) {
                state = prevState;
            }
            return;
        }
        state = 3;
    }

    /**
     * Album keys: 8 and 16 step back and forward with wrap-around (back from 0 goes to the last
     * photo) and reload pixelBuffer; 131072 asks to delete; 262144 closes. Every key nulls
     * shotPixels so the frame tint is rebuilt.
     */
    private void handlePhotoKey(int key) {
        switch (key) {
            case 8:
                if (photoCursor > 0) {
                    photoCursor--;
                } else {
                    photoCursor = getPhotoCount() - 1;
                }
                leftFlash = true;
                rightFlash = false;
                loadPhoto();
                break;
            case 16:
                if (photoCursor < getPhotoCount() - 1) {
                    photoCursor++;
                } else {
                    photoCursor = 0;
                }
                rightFlash = true;
                leftFlash = false;
                loadPhoto();
                break;
            case 131072:
                state = 15;
                subMode = 1;
                break;
            case 262144:
                state = prevState;
                break;
            default:
                break;
        }
        shotPixels = null;
    }

    /**
     * Exploration keys. With nothing selected the cursor is recentred first. Keys 8 and 16 turn
     * the player only when nothing is selected; camera action keys 32768 and 65536 set
     * aimDirection and use the camera at once if it is selected.
     */
    private void handleGameKey(int key) {
        if (selectedItem == -1) {
            cursorX = display.centerX;
            cursorY = display.centerY;
        }
        switch (key) {
            case 1:
                return;
            case 8:
                if (selectedItem == -1) {
                    world.turnLeft();
                    return;
                }
                break;
            case 16:
                if (selectedItem == -1) {
                    world.turnRight();
                    return;
                }
                break;
            case 32:
                aimDirection = 1;
                return;
            case 32768:
                aimDirection = 0;
                if (lastSelected != -1 && selectedItem < collectedItems.size() && ((Integer) collectedItems.elementAt(selectedItem)).intValue() == 3) {
                    selectItem(lastSelected);
                    return;
                }
                break;
            case 65536:
                aimDirection = 2;
                if (lastSelected != -1 && selectedItem < collectedItems.size() && ((Integer) collectedItems.elementAt(selectedItem)).intValue() == 3) {
                    selectItem(lastSelected);
                    return;
                }
                break;
            default:
                switch (key) {
                    case 64:
                        // Slot 0 and slot 3 use their item on the first press: selectedItem is set
                        // to the slot before selectItem, so selectItem sees the slot as already
                        // chosen.
                        if (lastSelected != 0) {
                            cursorX = display.centerX;
                            cursorY = display.centerY;
                            lastSelected = 0;
                        }
                        lastSelected = 0;
                        selectedItem = 0;
                        if (lastSelected != -1 && selectedItem < collectedItems.size()) {
                            selectItem(lastSelected);
                            break;
                        }
                        selectedItem = -1;
                        break;
                    case 128:
                        // For slots 1 and 2, a first press on a camera only selects it and
                        // returns; a second press sets aimDirection 1 and takes a photo. Other
                        // item types are used on the first press.
                        if (lastSelected != 1) {
                            cursorX = display.centerX;
                            cursorY = display.centerY;
                            selectedItem = 1;
                            lastSelected = 1;
                            if (selectedItem < collectedItems.size()) {
                                if (((Integer) collectedItems.elementAt(selectedItem)).intValue() == 3) {
                                    return;
                                }
                            } else {
                                selectedItem = -1;
                            }
                        }
                        selectedItem = 1;
                        lastSelected = 1;
                        if (selectedItem < collectedItems.size()) {
                            aimDirection = 1;
                            selectItem(lastSelected);
                            break;
                        }
                        selectedItem = -1;
                        break;
                    case 256:
                        if (lastSelected != 2) {
                            cursorX = display.centerX - 35;
                            cursorY = display.centerY - 20;
                            selectedItem = 2;
                            lastSelected = 2;
                            if (selectedItem < collectedItems.size()) {
                                if (((Integer) collectedItems.elementAt(selectedItem)).intValue() == 3) {
                                    return;
                                }
                            } else {
                                selectedItem = -1;
                            }
                        }
                        selectedItem = 2;
                        lastSelected = 2;
                        if (lastSelected != -1 && selectedItem < collectedItems.size()) {
                            aimDirection = 1;
                            selectItem(lastSelected);
                            break;
                        }
                        selectedItem = -1;
                        break;
                    case 512:
                        if (lastSelected != 3) {
                            cursorX = display.centerX;
                            cursorY = display.centerY;
                            lastSelected = 3;
                        }
                        selectedItem = 3;
                        lastSelected = 3;
                        if (lastSelected != -1 && selectedItem < collectedItems.size()) {
                            selectItem(lastSelected);
                            break;
                        }
                        selectedItem = -1;
                        break;
                    default:
                        break;
                }
                // The confirm soft key opens the pause menu only when no ghosts are present.
                if (AssetStore.isSoftKey(key, true)) {
                    if (spawns.size() == 0) {
                        state = 5;
                        return;
                    }
                    break;
                }
                // The back soft key first clears an active selection; with nothing selected it
                // opens the shop (subMode 4) and stops both tracks.
                if (AssetStore.isSoftKey(key, false)) {
                    lastSelected = -1;
                    aimDirection = -1;
                    if (selectedItem != -1) {
                        selectedItem = -1;
                        aimDirection = -1;
                        return;
                    }
                    state = 17;
                    subMode = 4;
                    try {
                        if (GameplayScreen.soundOn) {
                            AssetStore.ghostMusic.stop();
                            AssetStore.ambientMusic.stop();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    private void handlePauseKey(int key) {
        switch (key) {
            case 2:
                // Adding 4 modulo 5 steps back one entry with wrap: 0 becomes 4.
                menuIndex = (menuIndex + 4) % 5;
                return;
            case 4:
                menuIndex = (menuIndex + 1) % 5;
                return;
            default:
                if (key != 1 && !AssetStore.isSoftKey(key, true)) {
                    if (AssetStore.isSoftKey(key, false)) {
                        state = 3;
                        menuIndex = 0;
                    }
                    return;
                }
                // Menu actions: 0 sound setting, 1 resume, 2 save slots, 3 leave to the main menu,
                // 4 help pages from page 1 with music stopped.
                switch (menuIndex) {
                    case 0:
                        state = 18;
                        return;
                    case 1:
                        state = 3;
                        return;
                    case 2:
                        state = 7;
                        return;
                    case 3:
                        exitToMenu();
                        return;
                    case 4:
                        try {
                            if (GameplayScreen.soundOn) {
                                AssetStore.ambientMusic.stop();
                                AssetStore.ghostMusic.stop();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        state = 16;
                        helpPage = 1;
                        break;
                    default:
                        break;
                }
                return;
        }
    }

    /**
     * Map screen. The map closes on the back soft key, or when the slot chosen by the key (0 for
     * any key other than 64, 128 or 256) holds a type-2 item.
     */
    private void handleMapKey(int key) {
        int slot = 0;
        boolean holdsMap = false;

        switch (key) {
            case 64:
                slot = 0;
                break;
            case 128:
                slot = 1;
                break;
            case 256:
                slot = 2;
                break;
            default:
                break;
        }

        if (slot < collectedItems.size() && ((Integer) collectedItems.elementAt(slot)).intValue() == 2) {
            holdsMap = true;
        }

        if (AssetStore.isSoftKey(key, false) || holdsMap) {
            state = prevState;
            lastSelected = -1;
        }
    }

    /**
     * Save slots use two levels. With selectedCol 0, keys 2 and 4 pick row 0 or 1 and confirm
     * opens the yes/no choice. Then keys 8 and 16 pick yes (1) or no (2), and confirming with yes
     * saves into slot selectedRow; either answer returns to row selection.
     */
    private void handleSaveKey(int key) {
        if (selectedCol == 0) {
            switch (key) {
                case 2:
                    selectedRow = 0;
                    break;
                case 4:
                    selectedRow = 1;
                    break;
                default:
                    if (key == 1 || AssetStore.isSoftKey(key, true)) {
                        selectedCol = 1;
                    }
                    break;
            }
        } else {
            switch (key) {
                case 8:
                    selectedCol = 1;
                    break;
                case 16:
                    selectedCol = 2;
                    break;
                default:
                    if (key == 1 || AssetStore.isSoftKey(key, true)) {
                        if (selectedCol == 1) {
                            saveGame();
                        }

                        selectedCol = 0;
                    }
                    break;
            }
        }

        // The back soft key leaves at any level and resets both selections.
        if (AssetStore.isSoftKey(key, false)) {
            selectedRow = 0;
            selectedCol = 0;
            state = 5;
        }
    }

    /**
     * Sound screen: keys 8 and 16 only toggle the flag; a confirm key applies it, starting ambient
     * music when on and stopping it when off, and stays on this screen.
     */
    private void handleSoundKey(int key) {
        switch (key) {
            case 1:
            case 1024:
            case 131072:
                if (GameplayScreen.soundOn) {
                    try {
                        IntroScreen.loadAmbientMusic();
                        AssetStore.ambientMusic.play();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }

                try {
                    AssetStore.ambientMusic.stop();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            case 8:
                if (GameplayScreen.soundOn) {
                    GameplayScreen.soundOn = false;
                    return;
                }
                GameplayScreen.soundOn = true;
                return;
            case 16:
                if (GameplayScreen.soundOn) {
                    GameplayScreen.soundOn = false;
                    return;
                }
                GameplayScreen.soundOn = true;
                return;
            default:
                if (AssetStore.isSoftKey(key, false)) {
                    state = 5;
                }
                return;
        }
    }

    /**
     * Held-key handling. In the final fight it moves the cursor freely. In exploration with no
     * message, one event every 300 ms is spent on walking or restarting the timer, and the events
     * in between move the cursor when an item is selected.
     */
    public final void onKeyHeld(int key) {
        try {
            if (state == 10 && phase == 23) {
                switch (key) {
                    case 2:
                        // Final-fight clamp uses the view limits less the selected item's frame,
                        // as in exploration.
                        cursorY = Math.max(cursorY - cursorStep, AssetStore.viewTop);
                        return;
                    case 4:
                        cursorY = Math.min(cursorY + cursorStep, AssetStore.viewBottom - selHeight);
                        break;
                    case 8:
                        cursorX = Math.max(cursorX - cursorStep, 0);
                        return;
                    case 16:
                        cursorX = Math.min(cursorX + cursorStep, display.width - selWidth);
                        return;
                    default:
                        break;
                }
                return;
            }
            if (state != 3 || message.length() != 0) {
                return;
            }
            // When the 300 ms timer has run out, the timer is restarted and the event is used up:
            // with nothing selected it may walk, and it always returns before the cursor code
            // below.
            if (walkTimer.remaining() == 0L) {
                walkTimer.reset();
                walkTimer.start();
                System.out.println("==========================backside:");
                if (selectedItem == -1) {
                    WorldMap.showSpirits = false;
                }
                if (selectedItem == -1 && world.animFrames == 0) {
                    switch (key) {
                        case 2: {
                            // read signs in front of the player
                            for (int signIdx = 0; signIdx < world.signs.size(); signIdx++) {
                                MapSign sign = (MapSign) world.signs.elementAt(signIdx);
                                switch (world.facing) {
                                    case 1:
                                        if (world.row - 1 == sign.row && world.col == sign.col) {
                                            message = new StringBuffer(String.valueOf(message)).append(sign.getText(world.facing)).toString();
                                            idleTimer.reset();
                                            idleTimer.start();
                                        }
                                        break;
                                    case 2:
                                        if (world.row + 1 == sign.row && world.col == sign.col) {
                                            message = new StringBuffer(String.valueOf(message)).append(sign.getText(world.facing)).toString();
                                            idleTimer.reset();
                                            idleTimer.start();
                                        }
                                        break;
                                    case 4:
                                        if (world.row == sign.row && world.col - 1 == sign.col) {
                                            message = new StringBuffer(String.valueOf(message)).append(sign.getText(world.facing)).toString();
                                            idleTimer.reset();
                                            idleTimer.start();
                                        }
                                        break;
                                    case 8:
                                        if (world.row == sign.row && world.col + 1 == sign.col) {
                                            message = new StringBuffer(String.valueOf(message)).append(sign.getText(world.facing)).toString();
                                            idleTimer.reset();
                                            idleTimer.start();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // After a successful step, ghosts not facing the player's direction,
                            // or every ghost once more than 3 steps have been taken, are turned to
                            // the opposite of the current direction.
                            if (world.moveForward()) {
                                int direction = world.getDirection();
                                for (int spawnIdx = 0; spawnIdx < spawns.size(); spawnIdx++) {
                                    AnimatedSprite sprite = (AnimatedSprite) spawns.elementAt(spawnIdx);
                                    if (world.facing != sprite.direction || moveCount > 3) {
                                        switch (direction) {
                                            case 1:
                                                sprite.direction = 2;
                                                break;
                                            case 2:
                                                sprite.direction = 1;
                                                break;
                                            case 4:
                                                sprite.direction = 8;
                                                break;
                                            case 8:
                                                sprite.direction = 4;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    // moveCount rises once per ghost per step, so three ghosts add
                                    // 3 a step; on step 17 it passes 50 and all ghosts are
                                    // dropped.
                                    moveCount++;
                                    if (moveCount > 50) {
                                        spawns.removeAllElements();
                                        try {
                                            if (GameplayScreen.soundOn) {
                                                AssetStore.ghostMusic.stop();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            // pick up items in front of the player
                            int itemIdx = 0;
                            // The pickup check runs after the step, so it looks at the tile in
                            // front of the new position. The index is not advanced after a removal
                            // because the next item shifts into that slot.
                            while (itemIdx < world.items.size()) {
                                MapItem item = (MapItem) world.items.elementAt(itemIdx);
                                switch (world.facing) {
                                    case 1:
                                        if (world.row - 1 == item.row && world.col == item.col) {
                                            // Types 0–3 join the hotbar, and the first of them
                                            // sets pendingGps; types 4 and up become keys stored
                                            // as type - 4. The first name follows foundPrefix and
                                            // later names follow a separator.
                                            if (item.type < 4) {
                                                if (collectedItems.size() == 0) {
                                                    pendingGps = true;
                                                }
                                                collectedItems.addElement(new Integer(item.type));
                                            } else {
                                                rewards.addElement(new Integer(item.type - 4));
                                            }
                                            message = new StringBuffer(String.valueOf(message)).append(message.length() == 0 ? foundPrefix : "\u3001").toString();
                                            message = new StringBuffer(String.valueOf(message)).append(item.toString()).toString();
                                            world.items.removeElementAt(itemIdx);
                                            idleTimer.reset();
                                            idleTimer.start();
                                            continue;
                                        }
                                        break;
                                    case 2:
                                        if (world.row + 1 == item.row && world.col == item.col) {
                                            if (item.type < 4) {
                                                if (collectedItems.size() == 0) {
                                                    pendingGps = true;
                                                }
                                                collectedItems.addElement(new Integer(item.type));
                                            } else {
                                                rewards.addElement(new Integer(item.type - 4));
                                            }
                                            message = new StringBuffer(String.valueOf(message)).append(message.length() == 0 ? foundPrefix : "\u3001").toString();
                                            message = new StringBuffer(String.valueOf(message)).append(item.toString()).toString();
                                            world.items.removeElementAt(itemIdx);
                                            idleTimer.reset();
                                            idleTimer.start();
                                            continue;
                                        }
                                        break;
                                    case 4:
                                        if (world.row == item.row && world.col - 1 == item.col) {
                                            if (item.type < 4) {
                                                if (collectedItems.size() == 0) {
                                                    pendingGps = true;
                                                }
                                                collectedItems.addElement(new Integer(item.type));
                                            } else {
                                                rewards.addElement(new Integer(item.type - 4));
                                            }
                                            message = new StringBuffer(String.valueOf(message)).append(message.length() == 0 ? foundPrefix : "\u3001").toString();
                                            message = new StringBuffer(String.valueOf(message)).append(item.toString()).toString();
                                            world.items.removeElementAt(itemIdx);
                                            idleTimer.reset();
                                            idleTimer.start();
                                            continue;
                                        }
                                        break;
                                    case 8:
                                        if (world.row == item.row && world.col + 1 == item.col) {
                                            if (item.type < 4) {
                                                if (collectedItems.size() == 0) {
                                                    pendingGps = true;
                                                }
                                                collectedItems.addElement(new Integer(item.type));
                                            } else {
                                                rewards.addElement(new Integer(item.type - 4));
                                            }
                                            message = new StringBuffer(String.valueOf(message)).append(message.length() == 0 ? foundPrefix : "\u3001").toString();
                                            message = new StringBuffer(String.valueOf(message)).append(item.toString()).toString();
                                            world.items.removeElementAt(itemIdx);
                                            idleTimer.reset();
                                            idleTimer.start();
                                            continue;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                itemIdx++;
                            }
                            return;
                        }
                        case 4:
                            // Stepping back turns each ghost to the current direction unless it
                            // already faces the opposite way.
                            if (world.moveBackward()) {
                                int direction = world.getDirection();
                                for (int spawnIdx = 0; spawnIdx < spawns.size(); spawnIdx++) {
                                    AnimatedSprite sprite = (AnimatedSprite) spawns.elementAt(spawnIdx);
                                    if (direction == 4 && sprite.direction != 8 || direction == 8 && sprite.direction != 4 || direction == 1 && sprite.direction != 2
                                            || direction == 2 && sprite.direction != 1) {
                                        sprite.direction = direction;
                                    }
                                }
                                break;
                            }
                            return;
                        default:
                            break;
                    }
                    return;
                }
                return;
            }
            // Cursor movement for a selected item. The right and bottom limits subtract selWidth
            // and selHeight: on a 240-px-wide screen with the camera selected, cursorX stops at
            // 168.
            switch (key) {
                case 2:
                    cursorY = Math.max(cursorY - cursorStep, AssetStore.viewTop);
                    return;
                case 4:
                    cursorY = Math.min(cursorY + cursorStep, AssetStore.viewBottom - selHeight);
                    break;
                case 8:
                    cursorX = Math.max(cursorX - cursorStep, 0);
                    return;
                case 16:
                    cursorX = Math.min(cursorX + cursorStep, display.width - selWidth);
                    return;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects a slot, or uses the item when the slot is already selected and the cooldown has
     * expired. A slot beyond the held items does nothing.
     */
    private void selectItem(int slot) {
        if (selectedItem == -1) {
            cursorX = display.centerX;
            cursorY = display.centerY;
        }
        if (slot == selectedItem) {
            if (shotTimer.remaining() == 0L && selectedItem < collectedItems.size()) {
                int type;
                // Camera: aimDirection 0 opens the album at the newest photo, or shows the
                // empty-album message; both record prevState for the way back.
                if ((type = ((Integer) collectedItems.elementAt(selectedItem)).intValue()) == 3) {
                    weaponFired = false;
                    switch (aimDirection) {
                        case 0:
                            if (getPhotoCount() > 0) {
                                prevState = state;
                                state = 14;
                                photoCursor = getPhotoCount() - 1;
                                loadPhoto();
                                return;
                            }
                            prevState = state;
                            state = 15;
                            subMode = 3;
                            return;
                        case 1:
                            // Taking a photo: the limit is 4, or 10 once "photo11" is bought.
                            // Sprites are hit at the shot point offset by 20 px. The scene is then
                            // rendered offscreen and the 72x60 window at the cursor is copied into
                            // pixelBuffer; that window must lie inside the screen, which the
                            // exploration clamp in onKeyHeld ensures.
                            if (!savingPhoto) {
                                int photoLimit;
                                if (Messenger.getValue("photo11") != 1) {
                                    photoLimit = 4;
                                } else {
                                    photoLimit = 10;
                                }
                                if (getPhotoCount() < photoLimit) {
                                    shot = new AimShot(type, cursorX, cursorY);
                                    shotTimer.duration = shot.getDuration();
                                    shotTimer.reset();
                                    shotTimer.start();
                                    for (int spawnIdx = 0; spawnIdx < spawns.size(); spawnIdx++) {
                                        ((AnimatedSprite) spawns.elementAt(spawnIdx)).hit(shot.getPower(), shot.x + 20, shot.y + 20);
                                    }
                                    if (shot != null) {
                                        snapshot = Image.createImage(display.width, display.height);
                                        drawMonsters(snapshot.getGraphics());
                                        snapshot.getRGB(pixelBuffer, 0, 72, cursorX, cursorY, 72, 60);
                                        // The photo is written before its flag, and the flag
                                        // records Ghost.soulInPhoto as it stands after the hits
                                        // above.
                                        savePhoto();
                                        savePhotoFlag();
                                        return;
                                    }
                                    return;
                                }
                                // Limit reached: shows the full-album message instead.
                                state = 15;
                                subMode = 0;
                                return;
                            }
                            return;
                        case 2:
                            // Release: works on the newest photo. If it holds a soul, a type-4
                            // shot at screen centre hits every sprite with power -1; the photo is
                            // deleted either way.
                            if (getPhotoCount() > 0) {
                                photoCursor = getPhotoCount() - 1;
                                if (photoHasSoul()) {
                                    shot = new AimShot(4, display.centerX, display.centerY);
                                    shotTimer.duration = shot.getDuration();
                                    shotTimer.reset();
                                    shotTimer.start();
                                    for (int spawnIdx = 0; spawnIdx < spawns.size(); spawnIdx++) {
                                        ((AnimatedSprite) spawns.elementAt(spawnIdx)).hit(-1, shot.x, shot.y);
                                    }
                                }
                                removePhoto();
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                // The map item opens the map and clears the selection.
                if (type == 2) {
                    prevState = state;
                    state = 6;
                    selectedItem = -1;
                    aimDirection = -1;
                    return;
                }
                // Weapons fire an AimShot at the cursor, start the cooldown and hit all sprites;
                // while spirits are visible the shot also counts toward the hotspots.
                if (type < 2) {
                    shot = new AimShot(type, cursorX, cursorY);
                    shotTimer.duration = shot.getDuration();
                    shotTimer.reset();
                    shotTimer.start();
                    weaponFired = true;
                    for (int spawnIdx = 0; spawnIdx < spawns.size(); spawnIdx++) {
                        ((AnimatedSprite) spawns.elementAt(spawnIdx)).hit(shot.getPower(), shot.x, shot.y);
                    }
                    if (WorldMap.showSpirits) {
                        registerHit(shot.x, shot.y);
                    }
                    aimDirection = -1;
                }
            }
        } else {
            selectedItem = slot;
        }
    }

    /**
     * Returns to the main menu: closes both players when sound is on, switches the display, and
     * drops the image table.
     */
    private void exitToMenu() {
        try {
            if (GameplayScreen.soundOn) {
                AssetStore.ghostMusic.close();
                AssetStore.ambientMusic.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        display.setScreen(new GameplayScreen());
        AssetStore.images = null;
    }

    /**
     * One help page (helpPage, 1-based) with the back label.
     */
    private void drawHelpPage(Graphics g, TextLabel label) {
        g.fillRect(0, 0, display.width, display.height);
        g.setColor(16777215);
        AssetStore.drawLines(g, label.getPage(helpPage), 12, display.centerY, 6);
        g.drawString(AssetStore.backLabel, display.width - 10, display.height - 10, 72);
    }

    // Draws the message wrapped at 10 characters per line
    private void drawMessage(Graphics g, int index) {
        // A 25-character text gives 25/10 + 1 = 3 lines: 0–10, 10–20 and 20–25. A length of
        // exactly 20 also gives 3, and the last line is empty.
        int lineHeight = Font.getFont(0, 0, 8).getHeight() + 3;
        for (int line = 0; line < photoMessages[index].length() / 10 + 1; line++) {
            int end;
            if ((end = 10 * (line + 1)) > photoMessages[index].length()) {
                end = photoMessages[index].length();
            }
            g.setColor(16777215);
            g.drawString(photoMessages[index].substring(line * 10, end), display.centerX, display.centerY + lineHeight * line, 17);
        }
    }

    /**
     * Shop list: the selected entry is red, and each entry uses its bought label once unlocked.
     */
    private void drawOptions(Graphics g, int selected) {
        int lineHeight = Font.getFont(0, 0, 8).getHeight() + 3;
        for (int i = 0; i < gpsMenuItems.length; i++) {
            if (i == selected) {
                g.setColor(255, 0, 0);
            } else {
                g.setColor(255, 255, 255);
            }
            if (unlocked[i]) {
                g.drawString(gpsMenuItemsDone[i], display.centerX, display.centerY + lineHeight * i - 30, 17);
            } else {
                g.drawString(gpsMenuItems[i], display.centerX, display.centerY + lineHeight * i - 30, 17);
            }
        }
    }

    /**
     * Counts a hit on each spirit box (23x60 from its corner, as tested by RandomUtil.inRange) up
     * to 3 per spirit. The second loop leaves spiritsCleared true only when all three counts have
     * reached 3.
     */
    private void registerHit(int x, int y) {
        for (int i = 0; i < 3; i++) {
            if (RandomUtil.inRange(hotspots[i][0], 23, x, 0) && RandomUtil.inRange(hotspots[i][1], 60, y, 0) && hitCounts[i] < 3) {
                hitCounts[i]++;
                System.out.println(new StringBuffer("******---record_Ren[i]").append(i).append(":").append(hitCounts[i])
                        .toString());
            }
        }
        for (int i = 0; i < 3; i++) {
            if (hitCounts[i] < 3) {
                world.spiritsCleared = false;
                return;
            }
            world.spiritsCleared = true;
        }
    }

    /**
     * Spirits draw only while the camera is selected and only inside the 72x60 frame, by clipping
     * each 23x60 box to its overlap with the frame.
     */
    private void drawHotspots(Graphics g) {
        if (selectedItem != -1) {
            for (int i = 0; i < 3; i++) {
                if (hitCounts[i] < 3 && ((Integer) collectedItems.elementAt(selectedItem)).intValue() == 3) {
                    g.setClip(hotspots[i][0] > cursorX ? hotspots[i][0] : cursorX, hotspots[i][1] > cursorY ? hotspots[i][1] : cursorY,
                            hotspots[i][0] > cursorX ? hotspots[i][0] + 23 < cursorX + 72 ? 23 : cursorX + 72 - hotspots[i][0] : hotspots[i][0] + 23 - cursorX,
                            hotspots[i][1] > cursorY ? hotspots[i][1] + 60 < cursorY + 60 ? 60 : cursorY + 60 - hotspots[i][1]
                            : hotspots[i][1] + 60 - cursorY);
                    g.drawImage(AssetStore.images[37], hotspots[i][0], hotspots[i][1], 20);
                    g.setClip(0, 0, display.width, display.height);
                }
            }
        }
    }

    /**
     * Opens the "photo" store, creating it if needed, to read its record count; returns -1 if that
     * fails.
     */
    private int getPhotoCount() {
        try {
            RecordStore store;
            int numRecords = (store = RecordStore.openRecordStore("photo", true)).getNumRecords();
            store.closeRecordStore();
            return numRecords;
        } catch (Exception e) {
            display.logError(e, "Photo_GetNum()");
            return -1;
        }
    }

    /**
     * Deletes the "photo" store when it holds records; an empty store is just closed, and errors
     * are ignored.
     */
    public static void deletePhotos() {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("photo", true)).getNumRecords() > 0) {
                store.closeRecordStore();
                RecordStore.deleteRecordStore("photo");
                return;
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Same steps as deletePhotos.
     */
    public static void deletePhotoStore() {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("photo", true)).getNumRecords() > 0) {
                store.closeRecordStore();
                RecordStore.deleteRecordStore("photo");
                return;
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Deletes the photo at photoCursor by moving each later record down one id (id = index + 1)
     * and deleting the last id. With 3 photos and photoCursor 0: record 2 goes to 1, record 3 goes
     * to 2, and record 3 is deleted. The soul flags move down the same way.
     */
    private void removePhoto() {
        try {
            int count = getPhotoCount();
            RecordStore store = RecordStore.openRecordStore("photo", true);
            for (int i = photoCursor + 1; i < count; i++) {
                byte[] record = store.getRecord(i + 1);
                store.setRecord(i, record, 0, record.length);
            }
            store.deleteRecord(count);
            // rebuild the store so record ids stay contiguous
            if (store.getNumRecords() >= 0) {
                byte[][] records = new byte[store.getNumRecords()][];
                for (int i = 0; i < store.getNumRecords(); i++) {
                    records[i] = store.getRecord(i + 1);
                }
                store.closeRecordStore();
                try {
                    RecordStore.deleteRecordStore("photo");
                } catch (RecordStoreException e) {
                    display.logError(e, "ResourceFactory-2");
                }
                store = RecordStore.openRecordStore("photo", true);
                for (int i = 0; i < records.length; i++) {
                    store.addRecord(records[i], 0, records[i].length);
                }
            }
            store.closeRecordStore();
            // the soul flags in "photoNum" move down with their photos
            RecordStore flags = RecordStore.openRecordStore("photoNum", true);
            for (int i = photoCursor + 1; i < count && i < flags.getNumRecords(); i++) {
                byte[] flag = flags.getRecord(i + 1);
                flags.setRecord(i, flag, 0, flag.length);
            }
            flags.closeRecordStore();
            // Only with bonusEnabled, each deletion adds bonus to totalPhotos.
            if (bonusEnabled) {
                totalPhotos = bonus + totalPhotos;
            }
        } catch (Exception e) {
            display.logError(e, "Photo_Delete()");
        }
    }

    /**
     * Writes pixelBuffer as a new "photo" record, 4320 big-endian ints (17,280 bytes). Its id
     * becomes the new photo count, which savePhotoFlag relies on.
     */
    private void savePhoto() {
        if (!savingPhoto) {
            savingPhoto = true;
            DataOutputStream stream = null;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                stream = new DataOutputStream(bytes);
                for (int i = 0; i < pixelBuffer.length; i++) {
                    stream.writeInt(pixelBuffer[i]);
                }
                byte[] data = bytes.toByteArray();
                try {
                    RecordStore store = RecordStore.openRecordStore("photo", true);
                    try {
                        store.addRecord(data, 0, data.length);
                    } finally {
                        store.closeRecordStore();
                    }
                } catch (RecordStoreException e) {
                    display.logError(e, "ResourceFactory-1");
                }
            } catch (Exception e) {
                display.logError(e, "ResourceFactory1");
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            savingPhoto = false;
        }
    }

    /**
     * Reads record photoCursor + 1 back into pixelBuffer, so photoCursor must be within
     * 0..count-1.
     */
    private void loadPhoto() {
        DataInputStream stream = null;
        try {
            RecordStore store = RecordStore.openRecordStore("photo", true);
            stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(photoCursor + 1)));
            for (int i = 0; i < pixelBuffer.length; i++) {
                pixelBuffer[i] = stream.readInt();
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            display.logError(e, "ResourceFactory1");
        } catch (IOException e) {
            display.logError(e, "ResourceFactory2");
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // Remembers whether the photo just taken holds a soul
    private void savePhotoFlag() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream;
            (stream = new DataOutputStream(bytes)).writeBoolean(Ghost.soulInPhoto);
            byte[] data = bytes.toByteArray();
            int count = getPhotoCount();
            RecordStore store = RecordStore.openRecordStore("photoNum", true);
            if (count > store.getNumRecords()) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(count, data, 0, data.length);
            }
            store.closeRecordStore();
            stream.close();
            Ghost.soulInPhoto = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the soul flag of the photo at photoCursor; a missing record or any other error counts
     * as no soul.
     */
    private static boolean photoHasSoul() {
        try {
            RecordStore store = RecordStore.openRecordStore("photoNum", true);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(photoCursor + 1)));
            boolean hasSoul = stream.readBoolean();
            store.closeRecordStore();
            return hasSoul;
        } catch (Exception e) {
            return false;
        }
    }

    // Saves the game into the selected slot and copies the photos to that slot's store
    private void saveGame() {
        DataOutputStream stream = null;
        try {
            RecordStore store = RecordStore.openRecordStore("ghostess", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            (stream = new DataOutputStream(bytes)).writeLong(System.currentTimeMillis() - startTime);
            stream.writeInt(world.mapId);
            stream.writeInt(world.facing);
            stream.writeInt(world.row);
            stream.writeInt(world.col);
            stream.writeInt(world.items.size());
            for (int i = 0; i < world.items.size(); i++) {
                MapItem item = (MapItem) world.items.elementAt(i);
                stream.writeInt(item.type);
                stream.writeInt(item.row);
                stream.writeInt(item.col);
            }
            stream.writeInt(collectedItems.size());
            for (int i = 0; i < collectedItems.size(); i++) {
                stream.writeInt((Integer) collectedItems.elementAt(i));
            }
            stream.writeInt(rewards.size());
            for (int i = 0; i < rewards.size(); i++) {
                stream.writeInt((Integer) rewards.elementAt(i));
            }
            stream.writeBoolean(blockMap1Ambush);
            // Only selected tiles are saved: four on map 0, one on map 1, four on map 2. Tile
            // arrays are indexed [row][column].
            switch (world.mapId) {
                case 0:
                    stream.writeByte(world.tiles[0][4]);
                    stream.writeByte(world.tiles[28][17]);
                    stream.writeByte(world.tiles[13][17]);
                    stream.writeByte(world.tiles[26][31]);
                    break;
                case 1:
                    stream.writeByte(world.tiles[16][0]);
                    break;
                case 2:
                    stream.writeByte(world.tiles[22][31]);
                    stream.writeByte(world.tiles[4][2]);
                    stream.writeByte(world.tiles[10][19]);
                    stream.writeByte(world.tiles[1][31]);
                    break;
                default:
                    break;
            }
            for (int i = 0; i < 3; i++) {
                stream.writeInt(hitCounts[i]);
            }
            stream.writeBoolean(bonusEnabled);
            stream.writeInt(energy);
            byte[] data = bytes.toByteArray();
            // Slot row 0 goes to record 1 of "ghostess" and row 1 to record 2; setRecord needs
            // those records to exist already.
            store.setRecord(selectedRow + 1, data, 0, data.length);
            store.closeRecordStore();
            AssetStore.refreshSaveInfo();
            // Opening with create and then deleting leaves no "photo<row>" store whether one
            // existed or not; the copy below then creates it fresh and appends every current
            // photo, so slot 0 gets "photo0".
            RecordStore.openRecordStore(new StringBuffer("photo")
                    .append(selectedRow).toString(), true).closeRecordStore();
            RecordStore.deleteRecordStore(new StringBuffer("photo").append(selectedRow)
                    .toString());
            RecordStore photoStore;
            if ((photoStore = RecordStore.openRecordStore("photo", true))
                    .getNumRecords() >= 0) {
                byte[][] records = new byte[photoStore.getNumRecords()][];
                for (int i = 0; i < photoStore.getNumRecords(); i++) {
                    records[i] = photoStore.getRecord(i + 1);
                }
                photoStore.closeRecordStore();
                photoStore = RecordStore.openRecordStore(new StringBuffer("photo")
                        .append(selectedRow).toString(), true);
                for (int i = 0; i < records.length; i++) {
                    photoStore.addRecord(records[i], 0, records[i].length);
                }
            }
            photoStore.closeRecordStore();
        } catch (RecordStoreException e) {
            display.logError(e, "ResourceFactory");
        } catch (IOException e) {
            display.logError(e, "ResourceFactory");
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Leaves the current stage for another. The items still lying on stage 1 or 2 are kept for
     * loadLevel, the new start tile and map width are stored, ghosts are cleared with their music,
     * and the same canvas is handed back to the display.
     */
    public final void switchStage(int newStage, int x, int y, int width) {
        if (stage == 1) {
            savedStage1 = world.items;
        } else if (stage == 2) {
            savedStage2 = world.items;
        }
        stage = newStage;
        startX = x;
        startY = y;
        mapWidth = width;
        spawns.removeAllElements();
        try {
            if (GameplayScreen.soundOn) {
                AssetStore.ghostMusic.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        display.setScreen(this);
    }

    /**
     * Camera viewfinder. The tint is one colour at alpha 16 of 255, built once per shotPixels
     * reset; blue lands in bits 0–7 and green in 8–15. The four corners are 15x13 quarters of
     * images[7], picked by shifting the image 15 or 13 px inside each clip.
     */
    private void drawPhotoFrame(Graphics g, int x, int y, int width, int height, int red, int blue, int green) {
        if (shotPixels == null) {
            shotPixels = new int[width * height];
            int color = 16 << 24 | red << 16 | green << 8 | blue;
            for (int i = 0; i < width * height; i++) {
                shotPixels[i] = color;
            }
        }
        g.drawRGB(shotPixels, 0, width, x, y, width, height, true);
        g.setClip(x, y, 15, 13);
        g.drawImage(AssetStore.images[7], x, y, 20);
        g.setClip(0, 0, display.width, display.height);
        g.setClip(x + width - 15, y, 15, 13);
        g.drawImage(AssetStore.images[7], x + width - 30, y, 20);
        g.setClip(0, 0, display.width, display.height);
        g.setClip(x, y + height - 13, 15, 13);
        g.drawImage(AssetStore.images[7], x, y + height - 26, 20);
        g.setClip(0, 0, display.width, display.height);
        g.setClip(x + width - 15, y + height - 13, 15, 13);
        g.drawImage(AssetStore.images[7], x + width - 30, y + height - 26, 20);
        g.setClip(0, 0, display.width, display.height);
        // The aim selector comes from images[0]; on alternate milliseconds, row aimDirection (26
        // px each) is overdrawn from the sheet's second column, so aimDirection 2 lights the band
        // 52 px down.
        g.setClip(display.width - 35, display.centerY - 40, 30, 76);
        g.drawImage(AssetStore.images[0], display.width - 35, display.centerY - 40, 20);
        g.setClip(0, 0, display.width, display.height);
        if (System.currentTimeMillis() % 2L == 0L) {
            g.setClip(display.width - 35, display.centerY - 40 + 26 * aimDirection, 30, 26);
            g.drawImage(AssetStore.images[0], display.width - 65, display.centerY - 40, 20);
            g.setClip(0, 0, display.width, display.height);
        }
    }

    /**
     * Opens the shop and shows the canvas.
     */
    public final void openShop() {
        state = 17;
        subMode = 4;
        display.showCanvas();
    }

    /**
     * Pauses the loop and parks the screen in the shop; the shop's back key returns to state 8 if
     * that was the state here, otherwise to exploration.
     */
    public final void suspend() {
        display.stopLoop();
        prevState = state;
        state = 17;
        subMode = 4;
        try {
            if (GameplayScreen.soundOn) {
                AssetStore.ghostMusic.stop();
                AssetStore.ambientMusic.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Failed requests: ids 0–3 return to exploration and restart the loop; 4 leaves to the main
     * menu and sets Messenger.sendState to 1; 5 restarts the loop with prevState set to 4 and
     * leaves `state` as it was.
     */
    public final void onSendFailed(Object request) {
        switch ((Integer) request) {
            case 0:
            case 1:
            case 2:
                state = 3;
                display.showCanvas();
                display.startLoop();
                break;
            case 3:
                state = 3;
                display.showCanvas();
                display.startLoop();
                break;
            case 4:
                display.showCanvas();
                display.startLoop();
                exitToMenu();
                Messenger.getInstance().sendState = 1;
                break;
            case 5:
                prevState = 4;
                display.showCanvas();
                display.startLoop();
                break;
            default:
                break;
        }
        System.out.println("\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u043d\u0435 \u0443\u0434\u0430\u043b\u0430\u0441\u044c");
    }

    /**
     * Successful requests store their Messenger flag and apply the effect: 0 adds the map item and
     * unlocks entry 0; 1 shows a map-dependent prompt; 2 sets attack 120 and copies it into
     * AimShot.powers[0]; 3 raises the photo limit from 4 to 10; 4 opens the door; 5 refills
     * energy.
     */
    public final void onSendSucceeded(Object request) {
        switch ((Integer) request) {
            case 0:
                state = 3;
                display.showCanvas();
                display.startLoop();
                collectedItems.addElement(new Integer(2));
                Messenger.setValue("gps", 1);
                unlocked[0] = true;
                break;
            case 1:
                state = 19;
                display.showCanvas();
                display.startLoop();
                Messenger.setValue("raider", 1);
                if (world.mapId == 0) {
                    prompt = "\u0415\u0441\u043b\u0438 \u0432\u044b \u043d\u0435 \u043c\u043e\u0436\u0438\u0442\u0435 \u0432\u043e\u0439\u0442\u0438 \u0432 \u0433\u0440\u043e\u0431\u043d\u0438\u0446\u0443 \u043d\u0430\u0434\u043e \u0440\u0430\u0437\u0431\u0438\u0442\u044c \u0432\u0441\u0435 \u0434\u0443\u0448\u0438 \u0441 \u043f\u043e\u043c\u043e\u0449\u044c\u044e \u043f\u0438\u0441\u0442\u043e\u043b\u0435\u0442\u0430!";
                    break;
                }
                prompt = "\u0414\u0443\u0448\u0438 \u0437\u0430\u0445\u0432\u0430\u0447\u0435\u043d\u044b \u0432 \u0433\u0440\u043e\u0431\u043d\u0438\u0446\u0443, \u043d\u043e \u0423\u043e\u0440\u0434 \u043c\u043e\u0436\u0435\u0442 \u043a\u043e\u043d\u0442\u0440\u043e\u043b\u0438\u0440\u043e\u0432\u0430\u0442\u044c, \u0430 \u043a\u043e\u043b-\u0432\u043e \u0434\u0443\u0448 \u043e\u0433\u0440\u0430\u043d\u0438\u0447\u0435\u043d\u043e(\u043d\u0430\u0434\u043e \u0443\u0434\u0430\u043b\u0438\u0442\u044c \u0444\u043e\u0442\u043e)";
                break;
            case 2:
                state = 3;
                display.showCanvas();
                display.startLoop();
                Messenger.setValue("attack", 120);
                AimShot.powers[0] = Messenger.getValue("attack");
                unlocked[2] = true;
                break;
            case 3:
                state = 3;
                display.showCanvas();
                display.startLoop();
                Messenger.setValue("photo11", 1);
                unlocked[1] = true;
                break;
            case 4:
                prevState = 3;
                display.showCanvas();
                display.startLoop();
                Messenger.setValue("mapid", 1);
                // The tile changed below is world.tiles[startY][startX], the start tile given to
                // the current stage.
                message = "\u0414\u0432\u0435\u0440\u044c \u043e\u0442\u043a\u0440\u044b\u043b\u0430\u0441\u044c!";
                idleTimer.reset();
                idleTimer.start();
                // remove the seal flag from the door tile
                world.tiles[startY][startX] &= ~0x20;
                WorldMap.showSpirits = false;
                Messenger.getInstance().sendState = 1;
                break;
            case 5:
                energy = 100;
                state = 3;
                display.showCanvas();
                display.startLoop();
                break;
            default:
                break;
        }
        System.out.println("\u041f\u0435\u0440\u0435\u0434\u0430\u043d\u043d\u044b\u0435 \u0443\u0441\u043f\u0435\u0448\u043d\u043e");
    }
}
