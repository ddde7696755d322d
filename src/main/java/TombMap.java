/*
 * Runs one level of a grid-based first-person maze: it loads the level's images and map, tracks
 * the player's cell and facing, moves and turns the player, and draws the corridor view, the turn
 * animation and a minimap. A caller constructs it, then calls loadStep getLoadTotal() times; grid
 * and the image-derived sizes are valid only after the final call has loaded the map. Moves test
 * the grid's bits, consult triggers, hotspots and inventory, write messages into the shared
 * TombScene and clear lock bits in grid. state 0 means idle; turnLeft and turnRight start a
 * two-frame turn that drawTurn advances on the timer, ending with a new facing and state back at
 * 0.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each grid cell is a bit set: bits 1, 2, 4 and 8 are walls on the side a matching facing value
 * moves toward (1 is col - 1, 2 is col + 1, 4 is row - 1, 8 is row + 1); 0x10 blocks entry to the
 * cell; 0x20 makes entry depend on tryUnlock; 0x80 picks which message a failed unlock shows; 0x40
 * on the player's cell hides the sprites ahead.
 */
public final class TombMap {

    /**
     * Reads the level's map resource and returns true when the whole grid was read, or false after
     * logging an IOException, which includes running out of data before the grid is full.
     */
    private boolean loadMap() {
        // The resource name is the level number between a slash and ".map", so level 2 reads
        // "/2.map".
        DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/").append(this.level).append(".map").toString()));
        try {
            int rows = dataInputStream.readInt();
            // The file starts with two big-endian ints, row count then column count, so the grid
            // is indexed grid[row][col] everywhere in this class.
            grid = new byte[rows][dataInputStream.readInt()];
            for (int i = 0; i < grid.length; i++) {
                for (int j = 0; j < grid[i].length; j++) {
                    // readChar consumes two bytes per cell. Each recognised character maps to a
                    // value below 16, so only wall bits are set and every flag bit starts clear; a
                    // character outside the switch leaves the cell at the array default of 0,
                    // meaning no walls.
                    switch (dataInputStream.readChar()) {
                        case '1':
                            grid[i][j] = 0;
                            break;
                        case '2':
                            grid[i][j] = 9;
                            break;
                        case '3':
                            grid[i][j] = 1;
                            break;
                        case '4':
                            grid[i][j] = 5;
                            break;
                        case '5':
                            grid[i][j] = 4;
                            break;
                        case '6':
                            grid[i][j] = 6;
                            break;
                        case '7':
                            grid[i][j] = 2;
                            break;
                        case '8':
                            grid[i][j] = 10;
                            break;
                        case '9':
                            grid[i][j] = 8;
                            break;
                        case 'a':
                            grid[i][j] = 3;
                            break;
                        case 'b':
                            grid[i][j] = 12;
                            break;
                        case 'c':
                            grid[i][j] = 14;
                            break;
                        case 'd':
                            grid[i][j] = 11;
                            break;
                        case 'e':
                            grid[i][j] = 13;
                            break;
                        case 'f':
                            grid[i][j] = 7;
                            break;
                    }

                }

            }

            // Flag bits for each level are ORed onto fixed cells after loading, so they are added
            // to whatever walls the file gave those cells. grid[23][3] is row 23, column 3.
            switch (this.level) {
                case 0:
                    grid[23][3] = (byte) (grid[23][3] | 16);
                    grid[13][19] = (byte) (grid[13][19] | 16);
                    grid[23][31] = (byte) (grid[23][31] | 16);
                    grid[5][42] = (byte) (grid[5][42] | 16);
                    // Cells given 0x20 here need tryUnlock to succeed before the player can enter;
                    // some of them also get 0x80 below, and that bit only matters on a cell that
                    // also carries 0x20.
                    grid[0][4] = (byte) (grid[0][4] | 32);
                    grid[28][17] = (byte) (grid[28][17] | 32);
                    grid[26][31] = (byte) (grid[26][31] | 32);
                    grid[23][0] = (byte) (grid[23][0] | 64);
                    grid[13][16] = (byte) (grid[13][16] | 64);
                    grid[27][31] = (byte) (grid[27][31] | 64);
                    grid[1][16] = (byte) (grid[1][16] | 64);
                    grid[5][45] = (byte) (grid[5][45] | 64);
                    grid[8][25] = (byte) (grid[8][25] | 64);
                    grid[0][4] = (byte) (grid[0][4] | 128);
                    grid[28][17] = (byte) (grid[28][17] | 128);
                    break;
                case 1:
                    grid[16][24] = (byte) (grid[16][24] | 16);
                    grid[16][0] = (byte) (grid[16][0] | 32);
                    grid[16][0] = (byte) (grid[16][0] | 128);
                    break;
                case 2:
                    grid[23][15] = (byte) (grid[23][15] | 16);
                    grid[20][31] = (byte) (grid[20][31] | 16);
                    grid[10][17] = (byte) (grid[10][17] | 16);
                    grid[4][4] = (byte) (grid[4][4] | 16);
                    grid[22][42] = (byte) (grid[22][42] | 16);

                    grid[26][15] = (byte) (grid[26][15] | 64);
                    grid[23][31] = (byte) (grid[23][31] | 64);
                    grid[22][45] = (byte) (grid[22][45] | 64);
                    grid[4][1] = (byte) (grid[4][1] | 64);
                    grid[10][20] = (byte) (grid[10][20] | 64);
                    grid[0][31] = (byte) (grid[0][31] | 64);

                    grid[22][31] = (byte) (grid[22][31] | 32);
                    grid[4][2] = (byte) (grid[4][2] | 32);
                    grid[10][19] = (byte) (grid[10][19] | 32);
                    grid[1][31] = (byte) (grid[1][31] | 32);
                    break;
            }
            // Reached only when every cell was read, and after the level's flags are applied.
            return true;
        } catch (IOException ex) {
            renderer.logError(ex, getClass().getName());
            return false;

        } finally {
            // close runs on both the success and the failure path, and any error it raises is
            // dropped so that it cannot replace the method's result.
            try {
                dataInputStream.close();

            } catch (IOException ioe) {
            }
        }
    }

    /**
     * One load step per image plus one for the map: level 0 lists 15 images and needs 16 steps,
     * levels 1 and 2 list 12 and need 13.
     */
    public final int getLoadTotal() {
        return images.length + 1;
    }

    /**
     * Each call does one unit of loading and returns true on success. While images remain, it
     * loads the image at loadIndex; once they are all loaded, the next call reads the map and
     * derives the view sizes. Any later call would read the map again and throw away every change
     * made to grid since, so callers stop after getLoadTotal successful calls.
     */
    public final boolean loadStep() {
        if (loadIndex < images.length) {
            try {
                System.out.println(new StringBuffer().append("----------------resIndex:").append(loadIndex).toString());
                // On failure loadIndex is left unchanged, so the next call tries the same image
                // again.
                images[loadIndex] = Image.createImage(imagePaths[loadIndex]);
                loadIndex++;
                return true;
            } catch (Exception ex) {
                renderer.logError(ex, getClass().getName());
                return false;
            }

        } else if (loadMap()) {
            loadIndex++;
            // images[1] holds four side-wall frames side by side and images[0] holds two floor
            // frames stacked; drawView picks among them with stepCount % 4 and stepCount % 2.
            stepWidth = images[1].getWidth() >> 2;
            sideHeight = images[1].getHeight();
            frontWidth = images[0].getWidth();
            frontHeight = images[0].getHeight() >> 1;

            // Assets.viewTop receives the top and Assets.viewBottom the bottom of the view band,
            // centred on renderer.centerY. Example: centerY 104 and sideHeight 160 give 24 and
            // 184, so viewHeight is 160.
            Assets.viewTop = renderer.centerY - (sideHeight >> 1);
            Assets.viewBottom = renderer.centerY + (sideHeight >> 1);
            viewHeight = Assets.viewBottom - Assets.viewTop;

            // A loaded save replaces whole cell bytes, walls and flags together, with saved
            // values; this must come after loadMap, which would otherwise overwrite them. Clearing
            // saveLoaded makes the restore happen for the first map load only.
            if (MenuScene.saveLoaded) {
                switch (this.level) {
                    case 0:
                        grid[28][17] = MenuScene.savedCells[1];
                        grid[13][17] = MenuScene.savedCells[2];
                        grid[26][31] = MenuScene.savedCells[3];
                        break;
                    case 1:
                        grid[16][0] = MenuScene.savedCells[0];
                        break;
                    case 2:
                        grid[22][31] = MenuScene.savedCells[0];
                        grid[4][2] = MenuScene.savedCells[1];
                        grid[10][19] = MenuScene.savedCells[2];
                        grid[1][31] = MenuScene.savedCells[3];
                        break;

                    default:
                        break;
                }
                MenuScene.saveLoaded = false;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the facing value only while idle; during a turn it returns -1.
     */
    public final int currentDirection() {
        return state != 0 ? -1 : facing;
    }

    /**
     * Moves one cell in the facing direction and returns true, or returns false while turning,
     * when a wall lies on that side of the current cell, when the target cell has 0x10 (silently),
     * or when a locked target fails tryUnlock (with a message).
     */
    public final boolean moveForward() {
        // The neighbour indexes below have no bounds check, so the map must give edge cells wall
        // bits on their outer sides; without them a step off the grid throws
        // ArrayIndexOutOfBoundsException.
        if (state != 0 || (grid[row][col] & facing) != 0) {
            return false;
        }
        switch (facing) {
            case 1:
                if ((grid[row][col - 1] & 0x10) == 0) {
                    // A successful tryUnlock usually clears the target's 0x20 bit, so later steps
                    // into that cell skip this check entirely.
                    if ((grid[row][col - 1] & 0x20) != 0 && !tryUnlock(col - 1, row)) {
                        if ((grid[row][col - 1] & 0x80) != 0) {
                            // With 0x80 set, one fixed message always replaces the current one.
                            hud.message = "\u95E8\u9501\u4F4F\u4E86\uFF0C\u6CA1\u529E\u6CD5\u8FDB\u53BB\uFF01";
                        } else {
                            // Without 0x80, the current message decides: if it equals this one
                            // string it is replaced by another fixed text, otherwise the fixed
                            // text is appended to whatever message is showing.
                            if ("\u65E5\u4E4B\u95F4".equals(hud.message)) {
                                hud.message = "\u95E8\u4E0A\u6709\u5947\u602A\u7684\u5C01\u5370\uFF0C\u65E0\u6CD5\u7528\u94A5\u5319\u6253\u5F00\u3002";
                            } else {
                                hud.message = new StringBuffer().append(hud.message).append("\u95E8\u9501\u4F4F\u4E86\uFF0C\u9700\u8981\u94A5\u5319\u3002").toString();
                            }
                        }
                        // reset followed by start restarts hud.messageTimer from its full period
                        // each time a message is set.
                        hud.messageTimer.reset();
                        hud.messageTimer.start();
                        return false;
                    }
                    col--;
                    // stepCount advances the walking animation; drawView shows frame stepCount % 4
                    // of the side walls and stepCount % 2 of the floor.
                    stepCount++;
                    // On level 0 the hotspot list is not checked after a step taken through this
                    // method.
                    if (level != 0) {
                        triggerEvents();
                    }
                    return true;
                }
                // Reached when the target cell has 0x10; falling out of the switch returns false
                // with no message.
                break;

            case 2:
                if ((grid[row][col + 1] & 0x10) == 0) {
                    if ((grid[row][col + 1] & 0x20) != 0 && !tryUnlock(col + 1, row)) {
                        if ((grid[row][col + 1] & 0x80) != 0) {
                            hud.message = "\u95E8\u9501\u4F4F\u4E86\uFF0C\u6CA1\u529E\u6CD5\u8FDB\u53BB\uFF01";
                        } else {
                            if ("\u65E5\u4E4B\u95F4".equals(hud.message)) {
                                hud.message = "\u95E8\u4E0A\u6709\u5947\u602A\u7684\u5C01\u5370\uFF0C\u65E0\u6CD5\u7528\u94A5\u5319\u6253\u5F00\u3002";
                            } else {
                                hud.message = new StringBuffer().append(hud.message).append("\u95E8\u9501\u4F4F\u4E86\uFF0C\u9700\u8981\u94A5\u5319\u3002").toString();
                            }
                        }
                        hud.messageTimer.reset();
                        hud.messageTimer.start();
                        return false;
                    }
                    col++;
                    stepCount++;
                    if (level != 0) {
                        triggerEvents();
                    }
                    return true;
                }
                break;

            case 4:
                if ((grid[row - 1][col] & 0x10) == 0) {
                    if ((grid[row - 1][col] & 0x20) != 0 && !tryUnlock(col, row - 1)) {
                        if ((grid[row - 1][col] & 0x80) != 0) {
                            hud.message = "\u95E8\u9501\u4F4F\u4E86\uFF0C\u6CA1\u529E\u6CD5\u8FDB\u53BB\uFF01";
                        } else {
                            if ("\u65E5\u4E4B\u95F4".equals(hud.message)) {
                                hud.message = "\u95E8\u4E0A\u6709\u5947\u602A\u7684\u5C01\u5370\uFF0C\u65E0\u6CD5\u7528\u94A5\u5319\u6253\u5F00\u3002";
                            } else {
                                hud.message = new StringBuffer().append(hud.message).append("\u95E8\u9501\u4F4F\u4E86\uFF0C\u9700\u8981\u94A5\u5319\u3002").toString();
                            }
                        }
                        hud.messageTimer.reset();
                        hud.messageTimer.start();
                        return false;
                    }
                    row--;
                    stepCount++;
                    if (level != 0) {
                        triggerEvents();
                    }
                    return true;
                }
                break;

            case 8:
                if ((grid[row + 1][col] & 0x10) == 0) {
                    if ((grid[row + 1][col] & 0x20) != 0 && !tryUnlock(col, row + 1)) {
                        if ((grid[row + 1][col] & 0x80) != 0) {
                            hud.message = "\u95E8\u9501\u4F4F\u4E86\uFF0C\u6CA1\u529E\u6CD5\u8FDB\u53BB\uFF01";
                        } else {
                            if ("\u65E5\u4E4B\u95F4".equals(hud.message)) {
                                hud.message = "\u95E8\u4E0A\u6709\u5947\u602A\u7684\u5C01\u5370\uFF0C\u65E0\u6CD5\u7528\u94A5\u5319\u6253\u5F00\u3002";
                            } else {
                                hud.message = new StringBuffer().append(hud.message).append("\u95E8\u9501\u4F4F\u4E86\uFF0C\u9700\u8981\u94A5\u5319\u3002").toString();
                            }
                        }
                        hud.messageTimer.reset();
                        hud.messageTimer.start();
                        return false;
                    }
                    row++;
                    stepCount++;
                    if (level != 0) {
                        triggerEvents();
                    }
                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * Moves one cell opposite to the facing direction without changing facing. It applies the same
     * wall, 0x10 and lock tests as moveForward, but a failed unlock without 0x80 always shows one
     * fixed message, and stepCount goes down instead of up.
     */
    public final boolean stepBackward() {
        if (state != 0) {
            return false;
        }
        // direction stays 0 if facing is not 1, 2, 4 or 8; the wall test then passes, but no case
        // of the second switch matches, so the method returns false.
        int direction = 0;
        switch (facing) {
            case 1:
                direction = 2;
                break;

            case 2:
                direction = 1;
                break;

            case 4:
                direction = 8;
                break;

            case 8:
                direction = 4;
                break;
        }
        // The wall test uses the bit for the reversed direction, so facing 4 checks bit 8, the
        // wall on the row + 1 side.
        if ((grid[row][col] & direction) != 0) {
            return false;
        }
        switch (direction) {
            case 1:
                if ((grid[row][col - 1] & 0x10) == 0) {
                    if ((grid[row][col - 1] & 0x20) != 0 && !tryUnlock(col - 1, row)) {
                        if ((grid[row][col - 1] & 0x80) != 0) {
                            hud.message = "\u95E8\u9501\u4F4F\u4E86\uFF0C\u6CA1\u529E\u6CD5\u8FDB\u53BB\uFF01";
                        } else {
                            hud.message = "\u95E8\u9501\u4F4F\u4E86\u3002";
                        }
                        hud.messageTimer.reset();
                        hud.messageTimer.start();
                        return false;
                    }
                    col--;
                    // stepCount may go negative here; drawView replaces it with its absolute
                    // value, so from 3 a backward step gives 2 and the frames play in reverse.
                    stepCount--;
                    if (level != 0) {
                        triggerEvents();
                    }
                    return true;
                }
                break;

            case 2:
                if ((grid[row][col + 1] & 0x10) == 0) {
                    if ((grid[row][col + 1] & 0x20) != 0 && !tryUnlock(col + 1, row)) {
                        if ((grid[row][col + 1] & 0x80) != 0) {
                            hud.message = "\u95E8\u9501\u4F4F\u4E86\uFF0C\u6CA1\u529E\u6CD5\u8FDB\u53BB\uFF01";
                        } else {
                            hud.message = "\u95E8\u9501\u4F4F\u4E86\u3002";
                        }
                        hud.messageTimer.reset();
                        hud.messageTimer.start();
                        return false;
                    }
                    col++;
                    stepCount--;
                    if (level != 0) {
                        triggerEvents();
                    }
                    return true;
                }
                break;

            case 4:
                if ((grid[row - 1][col] & 0x10) == 0) {
                    if ((grid[row - 1][col] & 0x20) != 0 && !tryUnlock(col, row - 1)) {
                        if ((grid[row - 1][col] & 0x80) != 0) {
                            hud.message = "\u95E8\u9501\u4F4F\u4E86\uFF0C\u6CA1\u529E\u6CD5\u8FDB\u53BB\uFF01";
                        } else {
                            hud.message = "\u95E8\u9501\u4F4F\u4E86\u3002";
                        }
                        hud.messageTimer.reset();
                        hud.messageTimer.start();
                        return false;
                    }
                    row--;
                    stepCount--;
                    if (level != 0) {
                        triggerEvents();
                    }
                    return true;
                }
                break;

            case 8:
                if ((grid[row + 1][col] & 0x10) == 0) {
                    if ((grid[row + 1][col] & 0x20) != 0 && !tryUnlock(col, row + 1)) {
                        if ((grid[row + 1][col] & 0x80) != 0) {
                            hud.message = "\u95E8\u9501\u4F4F\u4E86\uFF0C\u6CA1\u529E\u6CD5\u8FDB\u53BB\uFF01";
                        } else {
                            hud.message = "\u95E8\u9501\u4F4F\u4E86\u3002";
                        }
                        hud.messageTimer.reset();
                        hud.messageTimer.start();
                        return false;
                    }
                    row++;
                    stepCount--;
                    if (level != 0) {
                        triggerEvents();
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Compares the player's cell with every hotspot and calls hud.changeLevel for each match in
     * vector order. Element 0 is the column and element 1 is the row; elements 2 to 5 are passed
     * on unchanged.
     */
    public final void triggerEvents() {
        for (int i = 0; i < hotspots.size(); i++) {
            int data[] = (int[]) hotspots.elementAt(i);
            if (data[0] == col && data[1] == row) {
                hud.changeLevel(data[2], data[3], data[4], data[5]);
            }
        }

    }

    /**
     * Decides whether the locked cell at column x, row y opens. Only the first trigger in the
     * vector at that cell is used, and a cell with no trigger never opens. On success the method
     * usually clears the cell's 0x20 bit, consumes the needed inventory items and sets a message.
     * Kinds with no case of their own, and item kinds whose item is not held, return false.
     */
    private boolean tryUnlock(int x, int y) {
        for (int i = 0; i < triggers.size(); i++) {
            Clue trigger = (Clue) triggers.elementAt(i);
            if (x == trigger.col && y == trigger.row) {
                System.out.println(new StringBuffer().append("+++++++++++++++==x:").append(x).toString());
                System.out.println(new StringBuffer().append("+++++++++++++++==y:").append(y).toString());
                switch (trigger.kind) {
                    // Kind -1 sets the static sealVisible flag, then requires each of the first three
                    // TombScene.ghostCounts entries to be at least 3; the first one below 3 makes
                    // allReady false and the method fail.
                    case -1:
                        sealVisible = true;
                        if (TombScene.ghostCounts[0] < 3) {
                            allReady = false;
                            return false;
                        }
                        if (TombScene.ghostCounts[1] < 3) {
                            allReady = false;
                            return false;
                        }
                        if (TombScene.ghostCounts[2] < 3) {
                            allReady = false;
                            return false;
                        }
                        allReady = true;
                        if (allReady) {
                            // When the "mapid" profile value is not 1, a message and port 2 are
                            // set on the GameProfile singleton and requestSms is called with 4. The
                            // method then returns true while the cell keeps its 0x20 bit and
                            // sealVisible stays true, so this step goes through but the check runs
                            // again on the next attempt.
                            int m = GameProfile.getInt("mapid");
                            if (m != 1) {
                                GameProfile b = GameProfile.getInstance();
                                b.smsText = "\u7CBE\u5F69\u7684\u53E4\u5893\u6545\u4E8B\u5373\u5C06\u5C55\u5F00\uFF0C\u53D1\u90012\u6761\u77ED\u4FE1\u5373\u53EF\u6FC0\u6D3B\u5168\u90E8\u6E38\u620F\uFF0C\u4FE1\u606F\u8D391\u5143/\u6761";
                                b.port = 2;
                                b.requestSms(new Integer(4));

                            } else {
                                hud.message = "\u95E8\u5F00\u4E86\uFF01";
                                hud.messageTimer.reset();
                                hud.messageTimer.start();
                                // ANDing with 0xffffffdf clears only the 0x20 bit, leaving walls
                                // and the other flags as they were.
                                grid[y][x] = (byte) (grid[y][x] & 0xffffffdf);
                                sealVisible = false;
                            }
                            return true;
                        }
                        break;
                    case 1:
                        // Inventory entries hold an item type minus 4, so 4 is added before
                        // comparing with the MapItem constants and before indexing ITEM_NAMES.
                        for (int j = 0; j < inventory.size(); j++) {
                            int type = ((Integer) inventory.elementAt(j)).intValue() + 4;
                            if (type == MapItem.ITEM_D) {
                                hud.message = new StringBuffer().append("\u4F7F\u7528").append(MapItem.ITEM_NAMES[type]).append("\uFF0C\u95E8\u5F00\u4E86\uFF01").toString();
                                hud.messageTimer.reset();
                                hud.messageTimer.start();
                                grid[y][x] = (byte) (grid[y][x] & 0xffffffdf);
                                // Only the first matching entry is removed, so a second copy of
                                // the same item stays in the inventory.
                                inventory.removeElementAt(j);
                                return true;
                            }
                        }

                        break;
                    case 2:
                        for (int j = 0; j < inventory.size(); j++) {
                            int type = ((Integer) inventory.elementAt(j)).intValue() + 4;
                            if (type == MapItem.ITEM_E) {
                                hud.message = new StringBuffer().append("\u4F7F\u7528").append(MapItem.ITEM_NAMES[type]).append("\uFF0C\u95E8\u5F00\u4E86\uFF01").toString();
                                hud.messageTimer.reset();
                                hud.messageTimer.start();
                                grid[y][x] = (byte) (grid[y][x] & 0xffffffdf);
                                inventory.removeElementAt(j);
                                return true;
                            }
                        }

                        break;
                    case 6:
                        for (int j = 0; j < inventory.size(); j++) {
                            int type = ((Integer) inventory.elementAt(j)).intValue() + 4;
                            if (type == MapItem.ITEM_F) {
                                hud.message = new StringBuffer().append("\u4F7F\u7528").append(MapItem.ITEM_NAMES[type]).append("\uFF0C\u95E8\u5F00\u4E86\uFF01").toString();
                                hud.messageTimer.reset();
                                hud.messageTimer.start();
                                grid[y][x] = (byte) (grid[y][x] & 0xffffffdf);
                                inventory.removeElementAt(j);
                                return true;
                            }
                        }

                        break;
                    case 8:
                        for (int j = 0; j < inventory.size(); j++) {
                            int type = ((Integer) inventory.elementAt(j)).intValue() + 4;
                            if (type == MapItem.ITEM_G) {
                                hud.message = new StringBuffer().append("\u4F7F\u7528").append(MapItem.ITEM_NAMES[type]).append("\uFF0C\u95E8\u5F00\u4E86\uFF01").toString();
                                hud.messageTimer.reset();
                                hud.messageTimer.start();
                                grid[y][x] = (byte) (grid[y][x] & 0xffffffdf);
                                inventory.removeElementAt(j);
                                return true;
                            }
                        }

                        break;
                    case 9:
                        for (int j = 0; j < inventory.size(); j++) {
                            int type = ((Integer) inventory.elementAt(j)).intValue() + 4;
                            if (type == MapItem.ITEM_H) {
                                hud.message = new StringBuffer().append("\u4F7F\u7528").append(MapItem.ITEM_NAMES[type]).append("\uFF0C\u95E8\u5F00\u4E86\uFF01").toString();
                                hud.messageTimer.reset();
                                hud.messageTimer.start();
                                grid[y][x] = (byte) (grid[y][x] & 0xffffffdf);
                                inventory.removeElementAt(j);
                                return true;
                            }
                        }

                        break;
                    // Kind 10 opens only when an I, a J and a K item are all held; the first loop
                    // only records which are present, so nothing is removed when one is missing.
                    case 10:
                        boolean hasI = false;
                        boolean hasJ = false;
                        boolean hasK = false;
                        for (int j = 0; j < inventory.size(); j++) {
                            int type = ((Integer) inventory.elementAt(j)).intValue() + 4;
                            if (type == MapItem.ITEM_I) {
                                hasI = true;
                                continue;
                            }
                            if (type == MapItem.ITEM_J) {
                                hasJ = true;
                                continue;
                            }
                            if (type == MapItem.ITEM_K) {
                                hasK = true;
                            }
                        }

                        if (!hasI || !hasJ || !hasK) {
                            break;
                        }
                        // j advances only when the element is kept, because removeElementAt shifts
                        // the later elements down. Example: [I, X, J] removes I, keeps X at index
                        // 0, then removes J, leaving [X]. Every copy of I, J and K is removed.
                        for (int j = 0; j < inventory.size(); ) {
                            int type = ((Integer) inventory.elementAt(j)).intValue() + 4;
                            if (type == MapItem.ITEM_I) {
                                inventory.removeElementAt(j);
                                continue;
                            }
                            if (type == MapItem.ITEM_J) {
                                inventory.removeElementAt(j);
                                continue;
                            }
                            if (type == MapItem.ITEM_K) {
                                inventory.removeElementAt(j);
                                continue;
                            }
                            j++;
                        }

                        // Unlike the other kinds, this path sets no message.
                        grid[y][x] = (byte) (grid[y][x] & 0xffffffdf);
                        return true;
                }
                // Reached for a matching trigger whose kind failed or has no case; the search does
                // not go on to later triggers at the same cell.
                return false;
            }
        }

        return false;
    }

    /**
     * Starts a left turn, only while idle. Resetting stepCount makes it the turn frame counter
     * that drawTurn advances, and restarting the timer times the first frame; any walking
     * animation phase is lost.
     */
    public final void turnLeft() {
        if (state == 0) {
            state = 1;
            stepCount = 0;
            timer.reset();
            timer.start();
        }
    }

    /**
     * Same as turnLeft but sets state 2, which drawTurn rotates the other way.
     */
    public final void turnRight() {
        if (state == 0) {
            state = 2;
            stepCount = 0;
            timer.reset();
            timer.start();
        }
    }

    /**
     * Fills the view band between Assets.viewTop and Assets.viewBottom before the walls are drawn.
     */
    public final void drawFloor(Graphics g) {
        if (level == 1) {
            g.setColor(0, 0, 0);
        }
        // This setColor always follows the level 1 one, so every level fills with (25, 25, 25).
        g.setColor(25, 25, 25);
        g.fillRect(0, Assets.viewTop, renderer.width, viewHeight);
    }

    /**
     * While idle the static corridor is drawn; during a turn drawTurn both draws the frame and
     * advances the turn.
     */
    public final void drawObjects(Graphics g) {
        if (state == 0) {
            drawView(g);

        } else {
            drawTurn(g);
        }
    }

    /**
     * Draws the corridor in layers: the nearest front wall within four cells, the left and right
     * side walls of the current cell, the roof and ground strips, then sprites for 0x10 cells
     * ahead.
     */
    private void drawView(Graphics g) {
        int imageOffsetX = 0;
        int imageOffsetY = 0;
        // The absolute value is stored back, so a count made negative by stepBackward stays
        // positive from here on.
        stepCount = Math.abs(stepCount);
        switch (facing) {
            case 1:
            case 2:
                // Both branches compute the same offsets. Example: stepCount 5 gives imageOffsetX
                // = 1 * stepWidth and imageOffsetY = 1 * frontHeight.
                imageOffsetX = stepCount % 4 * stepWidth;
                imageOffsetY = stepCount % 2 * frontHeight;
                break;

            case 4:
            case 8:
                imageOffsetX = stepCount % 4 * stepWidth;
                imageOffsetY = stepCount % 2 * frontHeight;
                break;
        }
        // Scans up to four cells ahead, starting with the current one, and stops at the first cell
        // with a wall on the facing side; each direction checks its own array bound first.
        int index = 0;
        for (int i = 0; i < 4; i++) {
            switch (facing) {
                case 1:
                    index = col - i;
                    break;

                case 2:
                    index = col + i;
                    break;

                case 4:
                    index = row - i;
                    break;

                case 8:
                    index = row + i;
                    break;
            }
            if (facing == 4 ? index >= 0 && (grid[index][col] & 4) == 4 : facing == 8 ? index < grid.length && (grid[index][col] & 8) == 8 : facing == 1 ? index >= 0 && (grid[row][index] & 1) == 1 : facing == 2 && index < grid[row].length && (grid[row][index] & 2) == 2) {

                // Nearer walls use higher image indexes: i = 0 (a wall on the current cell) draws
                // images[5] and i = 3 draws images[2].
                int depth = 2 + (3 - i);
                int width = images[depth].getWidth();
                int height = images[depth].getHeight();
                g.drawImage(images[depth], renderer.centerX, renderer.centerY, Graphics.HCENTER | Graphics.VCENTER);
                break;
            }
        }

        // The player's left side depends on facing: facing 4 tests bit 1, facing 8 tests bit 2,
        // facing 1 tests bit 8 and facing 2 tests bit 4. The same pairs appear in the rotations
        // drawTurn applies for state 1.
        if (facing == 4 ? (grid[row][col] & 1) == 1 : facing == 8 ? (grid[row][col] & 2) == 2 : facing == 1 ? (grid[row][col] & 8) == 8 : facing == 2 && (grid[row][col] & 4) == 4) {
            renderer.drawRegion(g, images[1], imageOffsetX, 0, stepWidth, sideHeight, 0, 0, Assets.viewTop, Graphics.TOP | Graphics.LEFT);
        } else {
            // With no left wall, a sprite may flicker on that side: it appears on frames drawn at
            // an even millisecond, only while hud.selected is -1 and hud.state is not 2.
            if (System.currentTimeMillis() % 2 == 0L && hud.selected == -1 && hud.state != 2) {
                g.setClip(20, renderer.centerY + 10, 16, 17);
                // The image is drawn 17 pixels above the clip, so only its rows 17 to 33 show
                // inside the 16 by 17 clip.
                g.drawImage(Assets.sceneImages[41], 20, renderer.centerY + 10 - 17, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, renderer.width, renderer.height);
            }

        }

        // Right side: facing 4 tests bit 2, facing 8 bit 1, facing 1 bit 4 and facing 2 bit 8,
        // each the opposite side of the left-wall test.
        if (facing == 4 ? (grid[row][col] & 2) == 2 : facing == 8 ? (grid[row][col] & 1) == 1 : facing == 1 ? (grid[row][col] & 4) == 4 : facing == 2 && (grid[row][col] & 8) == 8) {
            renderer.drawRegion(g, images[1], imageOffsetX, 0, stepWidth, sideHeight, 1, renderer.width, Assets.viewTop, Graphics.TOP | Graphics.RIGHT);

        } else {
            if (System.currentTimeMillis() % 2 == 0L && hud.selected == -1 && hud.state != 2) {
                // The right-hand sprite takes its region from row 16 of the same image with
                // transform 1, instead of clipping.
                renderer.drawRegion(g, Assets.sceneImages[41], 0, 16, 16, 17, 1, renderer.width - 20 - 17, renderer.centerY + 10, Graphics.TOP | Graphics.LEFT);
            }
        }

        renderer.drawRegion(g, images[0], 0, imageOffsetY, frontWidth, frontHeight, 2, renderer.centerX, Assets.viewTop, Graphics.TOP | Graphics.HCENTER); //cover roof
        
        
        // Only level 0 uses a separate ground image, index 12; the other levels reuse the floor
        // frame from images[0].
        if (level == 0) {
            renderer.drawRegion(g, images[12], 0, imageOffsetY, frontWidth, frontHeight, 0, renderer.centerX, Assets.viewBottom, Graphics.BOTTOM | Graphics.HCENTER); //cover ground
        } else {
            renderer.drawRegion(g, images[0], 0, imageOffsetY, frontWidth, frontHeight, 0, renderer.centerX, Assets.viewBottom, Graphics.BOTTOM | Graphics.HCENTER); //cover ground
        }

        // A 0x40 bit on the player's cell skips the sprites ahead.
        if ((grid[row][col] & 64) == 0) {
            // sprites for blocked cells up to three steps ahead, with an item marker where one lies
            for (int i = 1; i < 4; i++) {
                // i runs from 1 to 3, giving sprite indexes 24, 23 and 22. All of them are drawn
                // at the same anchor, nearest first, so a farther sprite is painted over a nearer
                // one.
                int spriteDepth = 22 + (3 - i);
                switch (facing) {
                    case 1:
                    {
                        int index1 = col - i;
                        // Any 0x10 cell within range gets a sprite, even one beyond a wall,
                        // because this scan does not stop at walls.
                        if (index1 >= 0 && (grid[row][index1] & 0x10) != 0) {
                            g.drawImage(Assets.sceneImages[spriteDepth], renderer.centerX, renderer.centerY + 30, Graphics.TOP | Graphics.HCENTER);
                            for (int j = 0; j < items.size(); j++) {
                                MapItem mapItem = (MapItem) items.elementAt(j);
                                if (index1 == mapItem.col && row == mapItem.row) {
                                    // animTick goes up each time a marker is drawn, so the marker
                                    // switches between its x = 0 and x = 16 frames every two
                                    // draws; only the first item in the vector at that cell is
                                    // marked.
                                    renderer.drawRegion(g, Assets.sceneImages[25], (int) (animTick++ % 4) >= 2 ? 16 : 0, 0, 16, 16, 0, renderer.centerX, renderer.centerY + 30, Graphics.TOP | Graphics.HCENTER);
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 2:
                    {
                        int index1 = col + i;
                        // grid[0].length stands in for every row's width, which holds because
                        // loadMap gives all rows the same length.
                        if (index1 <= grid[0].length - 1 && (grid[row][index1] & 0x10) != 0) {
                            g.drawImage(Assets.sceneImages[spriteDepth], renderer.centerX, renderer.centerY + 30, Graphics.TOP | Graphics.HCENTER);
                            for (int j = 0; j < items.size(); j++) {
                                MapItem mapItem = (MapItem) items.elementAt(j);
                                if (index1 == mapItem.col && row == mapItem.row) {
                                    renderer.drawRegion(g, Assets.sceneImages[25], (int) (animTick++ % 4) >= 2 ? 16 : 0, 0, 16, 16, 0, renderer.centerX, renderer.centerY + 30, Graphics.TOP | Graphics.HCENTER);
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 4:
                    {
                        int index1 = row - i;
                        if (index1 >= 0 && (grid[index1][col] & 0x10) != 0) {
                            g.drawImage(Assets.sceneImages[spriteDepth], renderer.centerX, renderer.centerY + 30, Graphics.TOP | Graphics.HCENTER);
                            for (int j = 0; j < items.size(); j++) {
                                MapItem mapItem = (MapItem) items.elementAt(j);
                                if (col == mapItem.col && index1 == mapItem.row) {
                                    renderer.drawRegion(g, Assets.sceneImages[25], (int) (animTick++ % 4) >= 2 ? 16 : 0, 0, 16, 16, 0, renderer.centerX, renderer.centerY + 30, Graphics.TOP | Graphics.HCENTER);
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 8:
                    {
                        int index1 = row + i;
                        if (index1 <= grid.length - 1 && (grid[index1][col] & 0x10) != 0) {
                            g.drawImage(Assets.sceneImages[spriteDepth], renderer.centerX, renderer.centerY + 30, Graphics.TOP | Graphics.HCENTER);
                            for (int j = 0; j < items.size(); j++) {
                                MapItem mapItem = (MapItem) items.elementAt(j);
                                if (col == mapItem.col && index1 == mapItem.row) {
                                    renderer.drawRegion(g, Assets.sceneImages[25], (int) (animTick++ % 4) >= 2 ? 16 : 0, 0, 16, 16, 0, renderer.centerX, renderer.centerY + 30, Graphics.TOP | Graphics.HCENTER);
                                    break;
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Draws one frame of a turn and advances it when the timer runs out. stepCount is the frame
     * number, 0 or 1, and depth = 6 + 3 * stepCount selects the floor, left and right images at 6
     * to 8 or at 9 to 11.
     */
    public final void drawTurn(Graphics g) {
        int depth = 6 + stepCount * 3;
        int width = images[depth].getWidth();
        int height = images[depth].getHeight();
        if (state == 2) {
            // Level 0 has its own top images, 13 for frame 0 and 14 for frame 1; the other levels
            // reuse the frame's floor image, flipped, for the top.
            if (level == 0) {
                renderer.drawRegion(g, images[13 + stepCount], 0, 0, width, height, 2, 0, Assets.viewTop, Graphics.TOP | Graphics.LEFT);
            } else {
                renderer.drawRegion(g, images[depth], 0, 0, width, height, 2, 0, Assets.viewTop, Graphics.TOP | Graphics.LEFT);
            }
        	
            renderer.drawRegion(g, images[depth], 0, 0, width, height, 0, 0, Assets.viewBottom, Graphics.BOTTOM | Graphics.LEFT);
            depth++;
            // The first optional wall uses the facing bit (the wall ahead) and the second uses the
            // right-side bit; this branch draws them at the left and right edges respectively.
            if (facing == 4 ? (grid[row][col] & 4) == 4 : facing == 8 ? (grid[row][col] & 8) == 8 : facing == 1 ? (grid[row][col] & 1) == 1 : facing == 2 && (grid[row][col] & 2) == 2) {
                renderer.drawRegion(g, images[depth], 0, 0, images[depth].getWidth(), images[depth].getHeight(), 0, 0, renderer.centerY, Graphics.VCENTER | Graphics.LEFT);
            }
            depth++;
            if (facing == 4 ? (grid[row][col] & 2) == 2 : facing == 8 ? (grid[row][col] & 1) == 1 : facing == 1 ? (grid[row][col] & 4) == 4 : facing == 2 && (grid[row][col] & 8) == 8) {
                renderer.drawRegion(g, images[depth], 0, 0, images[depth].getWidth(), images[depth].getHeight(), 0, renderer.width, renderer.centerY, Graphics.VCENTER | Graphics.RIGHT);
            }
        } else {
            if (level == 0) {
                renderer.drawRegion(g, images[13 + stepCount], 0, 0, width, height, 8, renderer.width, Assets.viewTop, Graphics.TOP | Graphics.RIGHT);
            } else {
                renderer.drawRegion(g, images[depth], 0, 0, width, height, 8, renderer.width, Assets.viewTop, Graphics.TOP | Graphics.RIGHT);
            }
            renderer.drawRegion(g, images[depth], 0, 0, width, height, 1, renderer.width, Assets.viewBottom, Graphics.BOTTOM | Graphics.RIGHT);
            depth++;
            if (facing == 4 ? (grid[row][col] & 4) == 4 : facing == 8 ? (grid[row][col] & 8) == 8 : facing == 1 ? (grid[row][col] & 1) == 1 : facing == 2 && (grid[row][col] & 2) == 2) {
                renderer.drawRegion(g, images[depth], 0, 0, images[depth].getWidth(), images[depth].getHeight(), 1, renderer.width, renderer.centerY, Graphics.VCENTER | Graphics.RIGHT);
            }
            depth++;
            if (facing == 4 ? (grid[row][col] & 1) == 1 : facing == 8 ? (grid[row][col] & 2) == 2 : facing == 1 ? (grid[row][col] & 8) == 8 : facing == 2 && (grid[row][col] & 4) == 4) {
                renderer.drawRegion(g, images[depth], 0, 0, images[depth].getWidth(), images[depth].getHeight(), 1, 0, renderer.centerY, Graphics.VCENTER | Graphics.LEFT);
            }
        }
        // Each time timer.remaining() reports 0 the frame advances. The second expiry brings
        // stepCount to 2, which ends the turn, so a turn lasts two periods of the Countdown built
        // with 200L.
        if (timer.remaining() == 0L) {
            stepCount++;
            if (stepCount < 2) {
                timer.reset();
                timer.start();
                return;
            }
            // state 1 rotates 1 to 8, 8 to 2, 2 to 4 and 4 to 1; state 2 applies the reverse, so a
            // left turn followed by a right turn restores the facing.
            if (state == 1) {
                switch (facing) {
                    case 1:
                        facing = 8;
                        break;

                    case 2:
                        facing = 4;
                        break;

                    case 4:
                        facing = 1;
                        break;

                    case 8:
                        facing = 2;
                        break;
                }
            } else {
                switch (facing) {
                    case 1:
                        facing = 4;
                        break;

                    case 2:
                        facing = 8;
                        break;

                    case 4:
                        facing = 2;
                        break;

                    case 8:
                        facing = 1;
                        break;
                }
            }
            // stepCount is left at 2 and becomes the starting phase for the next walking frames.
            state = 0;
        }
    }

    /**
     * Draws the whole grid at cell pixels per cell: a red square at the player, white wall lines
     * and filled 0x10 cells, all shifted by offsets kept inside the screen width and the view
     * band.
     */
    public final void drawMinimap(Graphics g, int cell) {
        // x and y start half a cell before the player's cell corner; x + (cell >> 1) gives back
        // exactly col * cell, so the red square is drawn one pixel inside that corner.
        int x = (col * cell) - (cell >> 1);
        int y = (row * cell) - (cell >> 1);
        int width = cell * grid[0].length;
        int height = cell * grid.length;
        int left = renderer.centerX - (width >> 1);
        int top = renderer.centerY - (height >> 1);
        int minOffsetX = 0;
        int maxOffsetX = 0;
        int minOffsetY = 0;
        int maxOffsetY = 0;
        // A map narrower than the screen is pinned to its right edge. Example: width 240 and a
        // 48-column map at cell 4 (192 pixels) fix both limits at 48.
        if (width < renderer.width) {
            maxOffsetX = minOffsetX = renderer.width - width;
        } else {
            minOffsetX = renderer.width - width - 1;
        }
        // A map shorter than the view band is aligned to its bottom; otherwise the vertical offset
        // is limited to the range from Assets.viewBottom - height up to Assets.viewTop.
        if (height < viewHeight) {
            maxOffsetY = minOffsetY = Assets.viewBottom - height;
        } else {
            minOffsetY = Assets.viewBottom - height;
            maxOffsetY = Assets.viewTop;
        }
        int offsetX = 0;
        // The left-half formula is capped at maxOffsetX. Example: cell 4, col 10, centerX 120 and
        // a 192-pixel map give x = 38, left = 24 and 24 + (240 - 38) = 226, which is capped to 48.
        if (x < renderer.centerX) {
            offsetX = Math.min(left + (renderer.width - x), maxOffsetX);
        } else {
            // For a player in the right half the clamped offset is moved a further 60 pixels left.
            offsetX = Math.max(left - (x - renderer.width), minOffsetX) - 60;
        }
        int offsetY = 0;
        if (y < renderer.centerY) {
            offsetY = Math.min(top + (renderer.centerY - y), maxOffsetY);
        } else {
            offsetY = Math.max(top - (y - renderer.centerY), minOffsetY);
        }
        g.setColor(255, 0, 0);
        g.fillRect(x + (cell >> 1) + offsetX + 1, y + (cell >> 1) + offsetY + 1, cell - 1, cell - 1);
        g.setColor(255, 255, 255);
        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[i].length; j++) {
                int m = (j * cell) + offsetX;
                int n = (i * cell) + offsetY;
                // Bits 1, 2, 4 and 8 draw the left, right, top and bottom edges of the cell,
                // matching the directions used for movement.
                if ((grid[i][j] & 1) != 0) {
                    g.drawLine(m, n, m, n + cell);
                }
                if ((grid[i][j] & 2) != 0) {
                    g.drawLine(m + cell, n, m + cell, n + cell);
                }
                if ((grid[i][j] & 4) != 0) {
                    g.drawLine(m, n, m + cell, n);
                }
                if ((grid[i][j] & 8) != 0) {
                    g.drawLine(m, n + cell, m + cell, n + cell);
                }
                // A filled 0x10 cell covers any wall lines drawn for it.
                if ((grid[i][j] & 0x10) != 0) {
                    g.fillRect(m, n, cell, cell);
                }
            }

        }

    }

    /**
     * Height of the view band, Assets.viewBottom minus Assets.viewTop, set by the map load step.
     */
    private int viewHeight;
    private int stepWidth;
    private int sideHeight;
    private int frontWidth;
    private int frontHeight;
    public int level;
    /**
     * One of 1, 2, 4 or 8, the same values as the wall bits it is tested against.
     */
    public int facing;
    /**
     * 0 is idle, 1 is a turn started by turnLeft and 2 a turn started by turnRight; movement is
     * refused while it is not 0.
     */
    public int state;
    public int col;
    public int row;
    /**
     * MapItem entries, used only for the item markers drawn in drawView.
     */
    public Vector items;
    /**
     * Clue entries that tryUnlock searches by col and row, using kind to choose the unlock rule.
     */
    public Vector triggers;
    /**
     * int[6] entries: column, row, then four values passed to hud.changeLevel.
     */
    public Vector hotspots;
    /**
     * Entries are Integer item types minus 4. The vector is the constructor's argument itself, so
     * items removed here are also gone for the caller.
     */
    public Vector inventory;
    public TombScene hud;
    public byte grid[][];
    /**
     * Walking frame counter, which goes negative after backward steps until drawView takes its
     * absolute value; during a turn it is the turn frame, 0 to 2.
     */
    private int stepCount;
    private Image images[];
    private String imagePaths[];
    /**
     * Next image to load; it reaches images.length + 1 once the map has loaded.
     */
    private int loadIndex;
    private Countdown timer;
    private Display renderer;
    private long animTick;
    /**
     * Static, so shared by every instance; set by each kind -1 attempt and while TombScene shows
     * the seal spot, and cleared when that door opens through the "mapid" 1 path or the spot is
     * left.
     */
    public static boolean sealVisible = false;
    /**
     * Set by kind -1 attempts to whether every checked ghost count had reached 3.
     */
    public boolean allReady;
    /**
     * The level must be 0, 1 or 2: any other value leaves imagePaths null, and allocating images
     * below then throws NullPointerException. Images and the map are only loaded by later loadStep
     * calls.
     */
    public TombMap(int level, int facing, int col, int row, Vector inventory, TombScene hud) {
        this.level = level;
        this.facing = facing;
        this.col = col;
        this.row = row;
        this.inventory = inventory;

        this.hud = hud;
        stepCount = 0;

        // Indexes in these lists are fixed by drawView and drawTurn: 0 is the floor strip, 1 the
        // side walls, 2 to 5 the front walls from far to near, and 6 to 11 the two turn frames.
        // Level 0 alone adds 12 to 14.
        if (this.level == 0) {
            imagePaths = (new String[]{
                        "/floor3.png", // 0
                        "/left3.png", // 1
                        "/front3_1.png", // 2
                        "/front3_2.png", // 3
                        "/front3_3.png", // 4
                        "/front3_4.png", // 5
                        "/turn3_floor1.png", // 6
                        "/turn3_left1.png", // 7
                        "/turn3_right1.png", // 8
                        "/turn3_floor2.png", // 9
                        "/turn3_left2.png", // 10
                        "/turn3_right2.png", // 11
                        "/floor31.png", //12
                        "/turn3_floor21.png", //13
                        "/turn3_floor11.png" //14

                    });
        } else if (this.level == 1) {
            imagePaths = (new String[]{
                        "/floor2.png", // 0
                        "/left2.png", // 1
                        "/front2_1.png", // 2 
                        "/front2_2.png", // 3
                        "/front2_3.png", // 4
                        "/front2_4.png", // 5
                        "/turn2_floor1.png", // 6
                        "/turn2_left1.png", // 7
                        "/turn2_right1.png", // 8
                        "/turn2_floor2.png", // 9
                        "/turn2_left2.png", // 10
                        "/turn2_right2.png", // 11
                    });
        } else if (this.level == 2) {
            imagePaths = (new String[]{
                        "/floor1.png", // 0
                        "/left1.png", // 1
                        "/front1_1.png", // 2
                        "/front1_2.png", // 3
                        "/front1_3.png", // 4
                        "/front1_4.png", // 5
                        "/turn1_floor1.png", // 6
                        "/turn1_left1.png", // 7
                        "/turn1_right1.png", // 8
                        "/turn1_floor2.png", // 9
                        "/turn1_left2.png", // 10
                        "/turn1_right2.png", // 11
                    });
        }
        // Items on each level; level 1 gets no triggers below, so tryUnlock never opens a cell
        // there.
        items = new Vector();
        switch (this.level) {
            case 0:
                items.addElement(new MapItem(MapItem.ITEM_E, 3, 23));
                items.addElement(new MapItem(MapItem.ITEM_A, 3, 23));
                items.addElement(new MapItem(MapItem.ITEM_C, 31, 23));
                break;

            case 1:
                items.addElement(new MapItem(MapItem.ITEM_K, 24, 16));
                break;

            case 2:
                items.addElement(new MapItem(MapItem.ITEM_F, 15, 23));
                items.addElement(new MapItem(MapItem.ITEM_B, 15, 23));
                items.addElement(new MapItem(MapItem.ITEM_H, 31, 20));
                items.addElement(new MapItem(MapItem.ITEM_I, 31, 20));
                items.addElement(new MapItem(MapItem.ITEM_G, 17, 10));
                items.addElement(new MapItem(MapItem.ITEM_J, 4, 4));
                break;
        }
        // Triggers per level; tryUnlock reads their col, row and kind.
        triggers = new Vector();
        switch (this.level) {
            case 0:
                triggers.addElement(new Clue(-1, 4, 0, 4));
                triggers.addElement(new Clue(0, 1, 23, 2));
                triggers.addElement(new Clue(1, 17, 13, 2));
                triggers.addElement(new Clue(2, 31, 26, 4));
                triggers.addElement(new Clue(3, 16, 2, 8));
                triggers.addElement(new Clue(4, 44, 5, 1));
                break;

            case 2:
                triggers.addElement(new Clue(5, 15, 25, 4));
                triggers.addElement(new Clue(6, 31, 22, 4));
                triggers.addElement(new Clue(7, 44, 22, 1));
                triggers.addElement(new Clue(8, 2, 4, 2));
                triggers.addElement(new Clue(9, 19, 10, 1));
                triggers.addElement(new Clue(10, 31, 1, 8));
                break;
        }
        // One hotspot per level, laid out as described for the hotspots field.
        hotspots = new Vector();
        switch (this.level) {
            case 0:
            	hotspots.addElement(new int[]{
                	4, 0, 1, 0, 15, 4
                });
                break;

            case 1:
                hotspots.addElement(new int[]{
                            24, 0, 2, 31, 26, 4
                        });
                break;

            case 2:
                hotspots.addElement(new int[]{
                            31, 27, 1, 24, 1, 8
                        });
                break;
        }
        // The array matches imagePaths in length and stays empty until loadStep fills it.
        images = new Image[imagePaths.length];
        // The timer sets the duration of each turn frame in drawTurn; it is started here, and each
        // turn reset restarts it.
        timer = new Countdown(200L);
        timer.start();
        // The shared renderer supplies the screen size and centre, drawRegion and error logging
        // for every method here.
        renderer = Display.getInstance();
    }
}
