/*
 * An item lying on a map cell. Types below 4 are hand items (A the gun, B the second weapon, 2 the
 * GPS, C the camera); D to K are the keys and seal pieces. ITEM_NAMES is indexed by type.
 */
public final class MapItem {
    public static final int ITEM_A = 0;
    public static final int ITEM_B = 1;
    public static final int ITEM_C = 3;
    public static final int ITEM_D = 4;
    public static final int ITEM_E = 5;
    public static final int ITEM_F = 6;
    public static final int ITEM_G = 7;
    public static final int ITEM_H = 8;
    public static final int ITEM_I = 9;
    public static final int ITEM_J = 10;
    public static final int ITEM_K = 11;
    public static final String[] ITEM_NAMES = {"手枪", "火铳", "GPS定位仪", "照相机", "铜钥匙", "铁钥匙", "银钥匙", "金钥匙", "玉钥匙", "日之碎片", "月之碎片", "星之碎片"};
    public int type;
    public int col;
    public int row;

    public MapItem(int type, int col, int row) {
        this.type = type;
        this.col = col;
        this.row = row;
    }

    public String toString() {
        return ITEM_NAMES[type];
    }
}
