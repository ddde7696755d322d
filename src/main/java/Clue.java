/*
 * A hall name on a map cell, read by a player who faces dir in front of it. kind also picks the
 * unlock rule when the cell is a locked door (TombMap.tryUnlock).
 */
public final class Clue {
    private static final String[] NAMES = {"墓门", "风之间", "雷之间", "雨之间", "雪之间", "云之间", "月之间", "星之间", "花之间", "山之间", "水之间", "日之间"};
    public int kind;
    public int col;
    public int row;
    private int dir;

    public Clue(int kind, int col, int row, int dir) {
        this.kind = kind;
        this.col = col;
        this.row = row;
        this.dir = dir;
    }

    public String getText(int facing) {
        return facing == dir ? NAMES[kind + 1] : "";
    }
}
