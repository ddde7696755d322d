/*
 * Static resource hub shared by the scenes. It holds loaded images, MIDI players and label
 * strings, and offers small loaders and text-drawing helpers. loadSaveTimes reads the first two
 * records of the "ghostess" record store and turns each stored time into the text that the
 * save-slot screen shows. Image, MIDI and text loading pass straight to the platform or
 * TextLoader, so failures reach the caller as the declared exceptions.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Assets {
    public static String loadingText;
    public static String texture1;
    public static String backLabel;
    public static String slotLabel;
    /**
     * slot1Info and slot2Info hold the slot 1 and slot 2 times set by loadSaveTimes; "--:--:--"
     * marks an empty slot, and MenuScene tests for it before allowing a load.
     */
    public static String slot1Info;
    public static String slot2Info;
    public static String confirmLabel;
    public static String cancelLabel;
    /**
     * Read by fixed index: 2 is the full-screen background, 3 a horizontal strip of splash frames,
     * and 10 and 12 the progress-bar frame and its marker.
     */
    public static Image[] images;
    public static Image[] sceneImages;
    public static MidiPlayer ambientMusic;
    public static MidiPlayer battleMusic;
    public static MidiPlayer deathMusic;
    public static int menuItemHeight;
    public static int menuItemWidth;
    /**
     * The width and height of one gate frame cut from images[3], a horizontal strip of frames.
     */
    public static int gateFrameWidth;
    public static int gateFrameHeight;
    public static int viewTop;
    public static int viewBottom;
    public static Display screen = Display.getInstance();

    public static Image loadImage(String path) throws IOException {
        return Image.createImage(path);
    }

    public static MidiPlayer loadSound(String path) throws IllegalArgumentException, IOException, MediaException {
        return new MidiPlayer(path, "audio/midi");
    }

    public static String getText(int i) throws IOException {
        return TextLoader.loadString("/text.str", i);
    }

    /**
     * Reads the labels at text entries 7 to 12, then the save slot times.
     */
    public static void finishLoading() throws IOException {
        loadingText = getText(7);
        texture1 = getText(8);
        backLabel = getText(9);
        slotLabel = getText(10);
        confirmLabel = getText(11);
        cancelLabel = getText(12);
        loadSaveTimes();
    }

    /**
     * Cuts text into fixed 8-character chunks with no word breaking, drawn in red 23 pixels apart
     * starting 30 above y. The count is length/8+1, so 16 characters give three lines, the last
     * being the empty substring(16,16).
     */
    public static void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.setColor(0xFF0000);
        int lines = text.length() / 8 + 1;
        for (int i = 0; i < lines; i++) {
            int to;
            if ((i + 1) * 8 < text.length()) {
                to = (i + 1) * 8;
            } else {
                to = text.length();
            }
            g.drawString(text.substring(i * 8, to), x, y + i * 23 - 30, anchor);
        }
    }

    /**
     * BOTTOM or BASELINE anchors stack lines upward from y, so the first string lands lowest.
     * VCENTER, which drawString rejects for text, becomes TOP with y raised by half the lines:
     * five lines of height 20 start 40 above y.
     */
    public static void drawLines(Graphics g, String[] lines, int x, int y, int anchor) {
        int lineHeight = g.getFont().getHeight();
        if ((anchor & Graphics.BOTTOM) != 0 || (anchor & Graphics.BASELINE) != 0) {
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], x, y - i * lineHeight, anchor);
            }
            return;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor &= ~Graphics.VCENTER;
            anchor |= Graphics.TOP;
            y -= lineHeight * (lines.length >> 1);
        }
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x, y + i * lineHeight, anchor);
        }
    }

    public static void drawBackground(Graphics g) {
        g.drawImage(images[2], 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Four empty records are added on first use so getRecord(1) and getRecord(2) always find a
     * record. Each filled record starts with a long millisecond count: 3723000 becomes 3723
     * seconds and "1:02:03", with minutes and seconds zero-padded but hours not.
     */
    public static void loadSaveTimes() {
        DataInputStream eventStream = null;
        try {
            RecordStore rs = RecordStore.openRecordStore("ghostess", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(null, 0, 0);
                rs.addRecord(null, 0, 0);
                rs.addRecord(null, 0, 0);
                rs.addRecord(null, 0, 0);
            }
            byte[] recData1 = rs.getRecord(1);
            if (recData1 != null && recData1.length != 0) {
                eventStream = new DataInputStream(new ByteArrayInputStream(recData1));
                long stamp = eventStream.readLong();
                stamp /= 1000L;
                long h = stamp / 3600L;
                long m = stamp / 60L % 60L;
                long s = stamp % 60L;
                slot1Info = new StringBuffer().append(h).append(m < 10L ? ":0" : ":").append(m).append(s < 10L ? ":0" : ":").append(s).toString();
            } else {
                slot1Info = "--:--:--";
            }
            byte[] recData2 = rs.getRecord(2);
            if (recData2 != null && recData2.length != 0) {
                eventStream = new DataInputStream(new ByteArrayInputStream(recData2));
                long stamp = eventStream.readLong();
                stamp /= 1000L;
                long h = stamp / 3600L;
                long m = stamp / 60L % 60L;
                long s = stamp % 60L;
                slot2Info = new StringBuffer().append(h).append(m < 10L ? ":0" : ":").append(m).append(s < 10L ? ":0" : ":").append(s).toString();
            } else {
                slot2Info = "--:--:--";
            }
            rs.closeRecordStore();
        } catch (RecordStoreException ex) {
            screen.logError(ex, "ResourceFactory");
        } catch (IOException ex) {
            screen.logError(ex, "ResourceFactory");
        } finally {
            if (eventStream != null) {
                try {
                    eventStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Each side matches one fixed code; MenuScene passes true to accept a choice and false to
     * leave a screen.
     */
    public static boolean isSoftKey(int key, boolean isCommand) {
        return key == (isCommand ? 131072 : 262144);
    }

    static {
        // Preloads the small system font
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
}
