package xyz.sysaro.roadtolaughtale.story;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * The four road Poneglyphs, each with its own color, bearing and island.
 */
public enum RoadPoneglyph {
    ZOU("zou", ChatFormatting.DARK_GREEN, "north_east"),
    WHOLE_CAKE("whole_cake", ChatFormatting.LIGHT_PURPLE, "south_east"),
    WANO("wano", ChatFormatting.RED, "north_west"),
    ELBAPH("elbaph", ChatFormatting.GOLD, "south_west");

    public static final RoadPoneglyph[] ALL = values();

    private final String id;
    private final ChatFormatting color;
    /** The bearing this road Poneglyph is associated with. */
    private final String bearing;

    RoadPoneglyph(String id, ChatFormatting color, String bearing) {
        this.id = id;
        this.color = color;
        this.bearing = bearing;
    }

    public String getId() {
        return id;
    }

    /**
     * The four roads use bits 0 to 3 (values 1, 2, 4, 8), so any set of roads fits in one int.
     */
    public int getBit() {
        return 1 << ordinal();
    }

    public ChatFormatting getColor() {
        return color;
    }

    public String getBearing() {
        return bearing;
    }

    public Component getName() {
        return Component.m_237115_("roadtolaughtale.road." + id + ".name").m_130940_(color);
    }

    /** The carved inscription. */
    public Component getInscription() {
        return Component.m_237115_("roadtolaughtale.road." + id + ".text");
    }

    /** The voice line id of this Poneglyph. */
    public String getVoiceLineId() {
        return "road_" + id;
    }

    /** The name of the island this road Poneglyph belongs to. */
    public Component getIslandName() {
        return Component.m_237115_("roadtolaughtale.story.island." + id);
    }

    public Component getIslandEpithet() {
        return Component.m_237115_("roadtolaughtale.story.island." + id + ".subtitle");
    }

    @Nullable
    public static RoadPoneglyph byId(@Nullable String id) {
        // Null, empty and unknown ids all give null. Matching is exact and case-sensitive.
        if (id == null || id.isEmpty()) return null;
        for (RoadPoneglyph road : ALL) {
            if (road.id.equals(id)) return road;
        }
        return null;
    }

    public static RoadPoneglyph byIndex(int index) {
        // Wraps any index, including negatives: -1 gives ELBAPH.
        return ALL[Math.floorMod(index, ALL.length)];
    }

    /** Picks a road deterministically from the world seed and the ({@code x}, {@code z}) column. */
    public static RoadPoneglyph forPosition(Level level, int x, int z) {
        // Only a ServerLevel supplies a value here. Any other Level uses 0, so another Level
        // instance can pick a different road for the same column.
        long seed = level instanceof ServerLevel server ? server.m_7328_() : 0L;
        long h = seed ^ ((long) x * 341873128712L) ^ ((long) z * 132897987541L);
        // These shifts and the multiply spread the high bits into the low bits, which the modulo
        // below keeps.
        h ^= h >>> 33;
        h *= -49064778989728563L;
        h ^= h >>> 33;
        // h % 4 lies in -3..3, so after abs the index is 0..3.
        return byIndex((int) Math.abs(h % ALL.length));
    }
}
