package xyz.sysaro.roadtolaughtale.init;

import net.minecraft.resources.ResourceLocation;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;

/**
 * Resource locations of the mod's chest loot tables.
 */
public final class RTLLootTables {
    /**
     * This class holds constants only, and each location must match the path of its loot table
     * file.
     */
    private RTLLootTables() {}

    /** Poneglyph shrine chest loot. */
    public static final ResourceLocation SHRINE = RoadToLaughTale.id("chests/poneglyph_shrine");

    /** Laugh Tale treasure chest loot. */
    public static final ResourceLocation LAUGH_TALE_TREASURE = RoadToLaughTale.id("chests/laugh_tale_treasure");

    /** Ohara chest loot. */
    public static final ResourceLocation OHARA = RoadToLaughTale.id("chests/ohara");
}
