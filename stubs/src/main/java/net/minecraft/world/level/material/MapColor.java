// Stand-in for net.minecraft.world.level.material.MapColor (written from the mod's calls): the colour a block
// shows on maps (id and RGB).
package net.minecraft.world.level.material;

public class MapColor {
    private static final MapColor[] BY_ID = new MapColor[64];

    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor COLOR_LIGHT_BLUE = new MapColor(17, 0x6699D8);
    public static final MapColor COLOR_GRAY = new MapColor(21, 0x4C4C4C);
    public static final MapColor COLOR_BLUE = new MapColor(25, 0x334CB2);
    public static final MapColor COLOR_RED = new MapColor(28, 0x993333);
    public static final MapColor COLOR_BLACK = new MapColor(29, 0x191919);
    public static final MapColor GOLD = new MapColor(30, 0xFAEE4D);
    public static final MapColor TERRACOTTA_WHITE = new MapColor(36, 0xD1B1A1);

    public static final MapColor f_283743_ = COLOR_BLUE; // COLOR_BLUE
    public static final MapColor f_283818_ = COLOR_GRAY; // COLOR_GRAY
    public static final MapColor f_283869_ = COLOR_LIGHT_BLUE; // COLOR_LIGHT_BLUE
    public static final MapColor f_283913_ = COLOR_RED; // COLOR_RED
    public static final MapColor f_283919_ = TERRACOTTA_WHITE; // TERRACOTTA_WHITE
    public static final MapColor f_283927_ = COLOR_BLACK; // COLOR_BLACK

    public final int id;
    public final int col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
        BY_ID[id] = this;
    }

    /**
     * Only the eight colours above are put into BY_ID in this stub, so byId gives NONE for any
     * other id the game defines, such as 1.
     */
    public static MapColor byId(int id) { return id >= 0 && id < BY_ID.length && BY_ID[id] != null ? BY_ID[id] : NONE; }

    @Override public String toString() { return "MapColor{" + id + ", #" + String.format("%06X", col) + "}"; }
}
