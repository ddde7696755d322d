/*
 * Title menu scene run as a small state machine in which state picks both what paint draws and
 * which handler onKeyPressed uses: 0 an animated splash, 1 the six-entry main menu, 2 the two save
 * slots, 3 and 4 paged text, and 5 the sound toggle. onStart builds the text pages and timers,
 * then the four menu images are loaded one index at a time through getResourceCount and
 * loadResource while drawProgressBar draws progress. Choosing a filled slot runs
 * loadGame, which restores static game state from the "ghostess" store, copies that slot's photos
 * and switches to a TombScene.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MenuScene extends BaseScreen {
    /**
     * 0 splash, 1 main menu, 2 save slots, 3 first text, 4 second text, 5 sound options; onStart
     * sets 1.
     */
    private int state;
    private int animFrame;
    /**
     * 0 while choosing a slot; 1 or 2 once the confirm row is shown, naming the highlighted
     * option, where 1 loads.
     */
    private int confirmChoice;
    /**
     * One-based page of the open TextBlock, kept between 1 and its pageCount by handlePageKey.
     */
    private int page;
    private int selectedSlot;
    /**
     * Counts ticks only while the slot screen is open and drives its blink: the highlighted item
     * is white on ticks where counter % 4 is 0 or 1, red otherwise.
     */
    private long tickCounter;
    private String statusText;
    private Display canvas = Display.getInstance();
    private Countdown splashTimer;
    private Countdown musicTimer;
    private Image[] menuImages;
    private String[] imagePaths;
    private TextBlock pageViewOne;
    private TextBlock pageViewTwo;
    private int menuIndex;
    private boolean flickerToggle;
    /**
     * Maps menuIndex to a 13-pixel row of the menu strip image, so menu order and image row order
     * can differ.
     */
    private static final int[] cursorOffsets = {
            0, 5, 4, 1, 2, 3
    };
    /**
     * Static, so the choice outlives this scene; onTick, onShow and the sound screen all check it
     * before playing music.
     */
    public static boolean soundOn = true;
    /**
     * Filled by loadGame from the save record; how many bytes are written depends on the saved
     * level.
     */
    public static byte[] savedCells = new byte[4];
    public static boolean saveLoaded;

    public final void onStart() {
        try {
            pageViewOne = new TextBlock(Assets.getText(1), canvas.width - 30, canvas.height - 50, Display.font);
            pageViewTwo = new TextBlock(Assets.getText(2), canvas.width - 30, canvas.height - 50, Display.font);
            statusText = Assets.getText(13);
        } catch (IOException ioEx) {
            canvas.logError(ioEx, getClass().getName());
        }

        // The splash timer paces the splash frames; the music timer starts at zero so the first
        // onTick plays music at once.
        splashTimer = new Countdown(400L);
        splashTimer.reset();
        splashTimer.start();
        musicTimer = new Countdown(0L);
        musicTimer.reset();
        musicTimer.start();
        imagePaths = new String[] {"/splash.png", "/menu.png", "/gate.png", "/foot.png"};
        menuImages = new Image[imagePaths.length];
        state = 1;
    }

    public final void onStop() {
        splashTimer.reset();
        splashTimer.start();
    }

    public final int getResourceCount() {
        return menuImages.length;
    }

    /**
     * Returns false both past the last index and on a failed load, so a false return does not by
     * itself mean an error.
     */
    public final boolean loadResource(int imageIndex) {
        if (imageIndex < menuImages.length) {
            try {
                menuImages[imageIndex] = Assets.loadImage(imagePaths[imageIndex]);
                return true;
            } catch (IOException ex) {
                canvas.logError(ex, getClass().getName());
                return false;
            }
        }
        return false;
    }

    public final void onTick() {
        // Each time the splash timer runs out, animFrame steps 0, 1, 2 and the next expiry after
        // frame 2 switches to the main menu.
        if (state == 0 && splashTimer.remaining() == 0L) {
            splashTimer.reset();
            splashTimer.start();
            if (animFrame < 2) {
                animFrame++;
            } else {
                state = 1;
            }
        } else if (state == 2) {
            tickCounter += 1L;
        }
        if (musicTimer.remaining() == 0L) {
            // Restarts the music at random intervals
            musicTimer.duration = RandomUtil.nextInt(0, 150000);
            musicTimer.reset();
            musicTimer.start();
            try {
                if (!soundOn) {
                    return;
                }
                Assets.ambientMusic.play();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Bar width is 160*drawn/total, so total must be nonzero; with 2 of 4 drawn the fill is 80
     * pixels and the marker sits at centerX-80+60.
     */
    public final void drawProgressBar(Graphics g, int drawn, int total) {
        g.setFont(Display.font);
        g.fillRect(0, 0, canvas.width, canvas.height);
        g.setColor(150, 10, 10);
        g.fillRect(canvas.centerX - 80, canvas.centerY - 5, 160 * drawn / total, 19);
        g.drawImage(Assets.images[10], canvas.centerX - 80, canvas.centerY - 5, Graphics.TOP | Graphics.LEFT);
        g.drawImage(Assets.images[12], canvas.centerX - 80 + 160 * drawn / total - 20, canvas.centerY - 18, Graphics.TOP | Graphics.LEFT);
    }

    public final void paint(Graphics g) {
        g.setFont(Display.font);
        switch (state) {
            case 0:
                drawSplash(g);
                break;
            case 1:
                drawMenu(g);
                break;
            case 2:
                drawSaveSlots(g);
                break;
            case 3:
                drawPage(g, pageViewOne);
                break;
            case 4:
                drawPageCentered(g, pageViewTwo);
                break;
            case 5:
                drawSoundOptions(g);
        }
    }

    private void drawSplash(Graphics g) {
        g.fillRect(0, 0, canvas.width, canvas.height);
        Assets.drawBackground(g);
        // Two drawRegion calls place the same frame with different transform and anchor arguments
        // around the screen centre.
        canvas.drawRegion(g, Assets.images[3], animFrame * Assets.gateFrameWidth, 0, Assets.gateFrameWidth, Assets.gateFrameHeight, 1, canvas.centerX, canvas.centerY, Graphics.VCENTER | Graphics.RIGHT);
        canvas.drawRegion(g, Assets.images[3], animFrame * Assets.gateFrameWidth, 0, Assets.gateFrameWidth, Assets.gateFrameHeight, 0, canvas.centerX, canvas.centerY, Graphics.VCENTER | Graphics.LEFT);
    }

    private void drawMenu(Graphics g) {
        g.drawImage(menuImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        int shift;
        // Flips on every paint, so the two gate sprites shift one pixel outward and back each
        // frame.
        if (flickerToggle) {
            shift = 1;
            flickerToggle = false;
        } else {
            shift = 0;
            flickerToggle = true;
        }
        // Each clip is an 11-pixel window: the left gate shows image columns 0 to 10, while the
        // right one is drawn 11 pixels left of its clip so columns 11 to 21 show.
        g.setClip(canvas.centerX - 40 - shift, canvas.centerY + 72, 11, 10);
        g.drawImage(menuImages[2], canvas.centerX - 40 - shift, canvas.centerY + 72, Graphics.TOP | Graphics.LEFT);
        g.setClip(canvas.centerX + 26 + shift, canvas.centerY + 72, 11, 10);
        g.drawImage(menuImages[2], canvas.centerX + 26 + shift - 11, canvas.centerY + 72, Graphics.TOP | Graphics.LEFT);
        g.setClip(canvas.centerX - 26, canvas.centerY + 70, 49, 13);
        // The 49x13 clip shows one row of the strip; menuIndex 1 maps to row 5, so the image is
        // drawn 65 pixels up.
        g.drawImage(menuImages[1], canvas.centerX - 26, canvas.centerY + 70 - cursorOffsets[menuIndex] * 13, Graphics.TOP | Graphics.LEFT);
    }

    private void drawSaveSlots(Graphics g) {
        g.fillRect(0, 0, canvas.width, canvas.height);
        Assets.drawBackground(g);
        g.setColor(0xFFFFFF);
        g.drawString(Assets.backLabel, canvas.width - 10, canvas.height - 10, Graphics.BASELINE | Graphics.RIGHT);
        if (selectedSlot == 0 && tickCounter % 4L < 2L) {
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(0xFF0000);
        }
        g.drawString(new StringBuffer().append(Assets.slotLabel).append(1).toString(), 30, canvas.centerY - 50, Graphics.TOP | Graphics.LEFT);
        g.drawString(Assets.slot1Info, canvas.centerX, canvas.centerY - 50, Graphics.TOP | Graphics.LEFT);
        if (selectedSlot == 1 && tickCounter % 4L < 2L) {
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(0xFF0000);
        }
        g.drawString(new StringBuffer().append(Assets.slotLabel).append(2).toString(), 30, canvas.centerY, Graphics.TOP | Graphics.LEFT);
        g.drawString(Assets.slot2Info, canvas.centerX, canvas.centerY, Graphics.TOP | Graphics.LEFT);
        // The confirm row and status text appear only after a filled slot has been accepted.
        if (confirmChoice != 0) {
            if (confirmChoice == 1 && tickCounter % 4L < 2L) {
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0xFF0000);
            }
            g.drawString(Assets.confirmLabel, canvas.width - 30, canvas.height - 50, Graphics.BASELINE | Graphics.RIGHT);
            if (confirmChoice == 2 && tickCounter % 4L < 2L) {
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0xFF0000);
            }
            g.drawString(Assets.cancelLabel, canvas.width - 10, canvas.height - 50, Graphics.BASELINE | Graphics.RIGHT);
            g.setColor(0xFF0000);
            g.drawString(statusText, 30, canvas.height - 50, Graphics.BASELINE | Graphics.LEFT);
        }
    }

    private void drawPage(Graphics g, TextBlock block) {
        g.fillRect(0, 0, canvas.width, canvas.height);
        g.setColor(0xFFFFFF);
        // drawLines turns VCENTER into TOP and raises y so the page is centred vertically.
        Assets.drawLines(g, block.getPage(page), 12, canvas.centerY, Graphics.VCENTER | Graphics.LEFT);
        g.drawString(Assets.backLabel, canvas.width - 10, canvas.height - 10, Graphics.BASELINE | Graphics.RIGHT);
    }

    private void drawPageCentered(Graphics g, TextBlock block) {
        g.fillRect(0, 0, canvas.width, canvas.height);
        g.setColor(0xFFFFFF);
        Assets.drawLines(g, block.getPage(page), canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
        g.drawString(Assets.backLabel, canvas.width - 10, canvas.height - 10, Graphics.BASELINE | Graphics.RIGHT);
    }

    private void drawSoundOptions(Graphics g) {
        g.fillRect(0, 0, canvas.width, canvas.height);
        g.setColor(255, 255, 255);
        String toggleLabel = null;
        if (soundOn) {
            toggleLabel = "开";
        } else {
            toggleLabel = "关";
        }
        g.drawString("游戏声音：" + toggleLabel, canvas.centerX - 55, canvas.centerY, Graphics.TOP | Graphics.LEFT);
        g.drawString("确定", 1, canvas.height - 20, Graphics.TOP | Graphics.LEFT);
        g.drawString("返回", canvas.width - 35, canvas.height - 20, Graphics.TOP | Graphics.LEFT);
    }

    public final void onKeyPressed(int key) {
        if (state == 0) {
            return;
        }
        // Key handling works on the translated value from Display, not the raw key code.
        int keyCode = canvas.getGameAction(key);
        switch (state) {
            case 1:
                handleMenuKey(keyCode);
                break;
            case 2:
                handleSlotKey(keyCode);
                break;
            case 3:
                handlePageKey(keyCode);
                break;
            case 4:
                handlePageKey(keyCode);
                break;
            case 5:
                handleSoundKey(keyCode);
        }
    }

    private void handleMenuKey(int key) {
        if (key == 16) {
            menuIndex = (menuIndex + 1) % 6;
        } else if (key == 8) {
            // Adding 5 rather than subtracting 1 keeps the value non-negative, so 0 wraps to 5.
            menuIndex = (menuIndex + 5) % 6;
        } else if (key == 1 || Assets.isSoftKey(key, true)) {
            switch (menuIndex) {
                case 0:
                    // New game: music is rewound, ghost tallies and the map lock are cleared, and
                    // the photo store is reset after the new scene is set.
                    try {
                        Assets.ambientMusic.stop();
                        Assets.ambientMusic.seek(0L);
                    } catch (MediaException me) {
                        me.printStackTrace();
                    }
                    TombMap.sealVisible = false;
                    for (int i = 0; i < 3; i++) {
                        TombScene.ghostCounts[i] = 0;
                        TombScene.ghostSeen[i] = 0;
                    }
                    canvas.setScreen(new TombScene());
                    TombScene.energy = 100;
                    TombScene.deletePhotoStore();
                    TombScene.resetPhotoStore();
                    break;
                case 1:
                    state = 2;
                    break;
                case 2:
                    state = 5;
                    break;
                case 3:
                    page = 1;
                    state = 3;
                    break;
                case 4:
                    page = 1;
                    state = 4;
                    break;
                case 5:
                    try {
                        Assets.ambientMusic.stop();
                        Assets.ambientMusic.seek(0L);
                    } catch (MediaException me) {
                        me.printStackTrace();
                    }
                    canvas.setScreen(new TitleScreen());
            }
        }
    }

    private void handleSlotKey(int key) {
        if (confirmChoice == 0) {
            if (key == 2) {
                selectedSlot = 0;
            } else if (key == 4) {
                selectedSlot = 1;
            } else if (key == 1 || Assets.isSoftKey(key, true)) {
                // Only a slot whose time string is not the placeholder can reach the confirm step.
                if ((selectedSlot == 0 && !Assets.slot1Info.equals("--:--:--"))
                        || (selectedSlot == 1 && !Assets.slot2Info.equals("--:--:--"))) {
                    confirmChoice = 1;
                }
            }
        } else if (key == 8) {
            confirmChoice = 1;
        } else if (key == 16) {
            confirmChoice = 2;
        } else if (key == 1 || Assets.isSoftKey(key, true)) {
            // Any confirm press closes the row, but only option 1 loads; option 2 just returns to
            // slot choice.
            if (confirmChoice == 1) {
                loadGame();
            }
            confirmChoice = 0;
        }

        // Checked after the branches above, so the back key leaves the slot screen from either
        // phase and clears both selections.
        if (Assets.isSoftKey(key, false)) {
            selectedSlot = 0;
            confirmChoice = 0;
            state = 1;
        }
    }

    private void handlePageKey(int key) {
        if (key == 4) {
            switch (state) {
                case 3:
                    if (page < pageViewOne.pageCount) {
                        page++;
                    }
                    break;
                case 4:
                    if (page < pageViewTwo.pageCount) {
                        page++;
                    }
                    break;
            }
        } else if (key == 2) {
            if (page > 1) {
                page--;
            }
        } else if (Assets.isSoftKey(key, false)) {
            state = 1;
        }
    }

    private void handleSoundKey(int key) {
        // Up and down both just flip soundOn; the player changes only on a confirm key, while back
        // keeps the flipped value without starting or stopping music.
        if (key == 8) {
            if (soundOn) {
                soundOn = false;
            } else {
                soundOn = true;
            }
        } else if (key == 16) {
            if (soundOn) {
                soundOn = false;
            } else {
                soundOn = true;
            }
        } else if (key == 1024 || key == 1 || key == 131072) {
            if (soundOn) {
                try {
                    Assets.ambientMusic.play();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                try {
                    Assets.ambientMusic.stop();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else if (Assets.isSoftKey(key, false)) {
            state = 1;
        }
    }

    /**
     * Slot 0 reads record 1 and slot 1 record 2, matching loadSaveTimes. Fields are read in a
     * fixed order: time, level, facing, col, row, counted item triples, counted held items,
     * counted sealed items, canSeal, saved cells, three ghost tallies, music flag and energy, so
     * the writer must use the same order.
     */
    private void loadGame() {
        ByteArrayInputStream byteStream = null;
        DataInputStream eventStream = null;
        // Each store is set to null once closed; finally closes one that a failed read left open
        RecordStore rs = null;
        RecordStore targetPhotoStore = null;
        try {
            rs = RecordStore.openRecordStore("ghostess", true);
            byteStream = new ByteArrayInputStream(rs.getRecord(selectedSlot + 1));
            eventStream = new DataInputStream(byteStream);
            long timeMs = eventStream.readLong();
            int level = eventStream.readInt();
            int facing = eventStream.readInt();
            int col = eventStream.readInt();
            int row = eventStream.readInt();
            Vector items = new Vector();
            int count = eventStream.readInt();
            for (int i = 0; i < count; i++) {
                MapItem item = new MapItem(eventStream.readInt(), eventStream.readInt(), eventStream.readInt());
                items.addElement(item);
            }
            Vector collected = new Vector();
            count = eventStream.readInt();
            for (int i = 0; i < count; i++) {
                collected.addElement(new Integer(eventStream.readInt()));
            }
            Vector sealedItems = new Vector();
            count = eventStream.readInt();
            for (int i = 0; i < count; i++) {
                sealedItems.addElement(new Integer(eventStream.readInt()));
            }
            boolean canSeal = eventStream.readBoolean();
            // Level 1 stores one cell byte, 0 and 2 store four, and any other value stores
            // none, which shifts every later field.
            switch (level) {
                case 1:
                    savedCells[0] = eventStream.readByte();
                    break;
                case 0:
                    for (int i = 0; i < 4; i++) {
                        savedCells[i] = eventStream.readByte();
                    }
                    break;
                case 2:
                    for (int i = 0; i < 4; i++) {
                        savedCells[i] = eventStream.readByte();
                    }
            }
            for (int i = 0; i < 3; i++) {
                TombScene.ghostCounts[i] = eventStream.readInt();
            }
            TombScene.musicOn = eventStream.readBoolean();
            TombScene.energy = eventStream.readInt();
            rs.closeRecordStore();
            rs = null;
            // Set as soon as the record parses, before the photo copy that can still fail.
            saveLoaded = true;
            try {
                Assets.ambientMusic.stop();
                Assets.ambientMusic.seek(0L);
            } catch (MediaException me) {
                me.printStackTrace();
            }
            // Clears the working photo store; failures are ignored
            try {
                // An existing working photo store with records is deleted so the copy below starts
                // from an empty store.
                RecordStore photoStore = RecordStore.openRecordStore("photo", true);
                int photoCount = photoStore.getNumRecords();
                if (photoCount > 0) {
                    photoStore.closeRecordStore();
                    RecordStore.deleteRecordStore("photo");
                } else {
                    photoStore.closeRecordStore();
                }
            } catch (Exception ex1) {
            }
            // Copies the slot's photos into the working photo store
            RecordStore sourcePhotoStore = RecordStore.openRecordStore(new StringBuffer().append("photo").append(selectedSlot).toString(), true);
            targetPhotoStore = sourcePhotoStore;
            if (sourcePhotoStore.getNumRecords() >= 0) {
                byte[][] photoRecords = new byte[sourcePhotoStore.getNumRecords()][];
                for (int i = 0; i < sourcePhotoStore.getNumRecords(); i++) {
                    photoRecords[i] = sourcePhotoStore.getRecord(i + 1);
                }
                sourcePhotoStore.closeRecordStore();
                targetPhotoStore = RecordStore.openRecordStore("photo", true);
                for (int i = 0; i < photoRecords.length; i++) {
                    targetPhotoStore.addRecord(photoRecords[i], 0, photoRecords[i].length);
                }
            }
            targetPhotoStore.closeRecordStore();
            targetPhotoStore = null;
            // The restored static values are in place before the TombScene is built from the
            // remaining fields.
            canvas.setScreen(new TombScene(level, facing, col, row, items, timeMs, collected, sealedItems, canSeal));
        } catch (RecordStoreException ex) {
            canvas.logError(ex, "ResourceFactory");
        } catch (IOException ex) {
            canvas.logError(ex, "ResourceFactory");
        } finally {
            if (eventStream != null) {
                try {
                    eventStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
                if (targetPhotoStore != null) {
                    targetPhotoStore.closeRecordStore();
                }
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Music resumes only when sound is on, while onHide always stops it; both then resume or pause
     * the canvas.
     */
    public final void onShow() {
        try {
            if (soundOn) {
                Assets.ambientMusic.play();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        canvas.resume();
    }

    public final void onHide() {
        try {
            Assets.ambientMusic.stop();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        canvas.pause();
    }
}
