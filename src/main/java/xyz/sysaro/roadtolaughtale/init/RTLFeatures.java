/*
 * Registers five world-generation features, each typed with NoneFeatureConfiguration, so they take
 * no configuration values and their layout comes entirely from the feature classes. Other
 * world-gen data reaches them by these registry names.
 */
package xyz.sysaro.roadtolaughtale.init;

import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraftforge.registries.RegistryObject;

import xyz.sysaro.roadtolaughtale.world.features.AnimeIslandFeature;
import xyz.sysaro.roadtolaughtale.world.features.LorePoneglyphFeature;
import xyz.sysaro.roadtolaughtale.world.features.OharaIslandFeature;
import xyz.sysaro.roadtolaughtale.world.features.RedLineFeature;
import xyz.sysaro.roadtolaughtale.world.features.RoadPoneglyphIslandFeature;

public final class RTLFeatures {

    public static final RegistryObject<Feature<NoneFeatureConfiguration>> ROAD_PONEGLYPH_ISLAND =
            RTLRegistry.FEATURES.register("road_poneglyph_island", RoadPoneglyphIslandFeature::new);

    public static final RegistryObject<Feature<NoneFeatureConfiguration>> LORE_PONEGLYPH =
            RTLRegistry.FEATURES.register("lore_poneglyph", LorePoneglyphFeature::new);

    public static final RegistryObject<Feature<NoneFeatureConfiguration>> OHARA =
            RTLRegistry.FEATURES.register("ohara", OharaIslandFeature::new);

    public static final RegistryObject<Feature<NoneFeatureConfiguration>> RED_LINE =
            RTLRegistry.FEATURES.register("red_line", RedLineFeature::new);

    public static final RegistryObject<Feature<NoneFeatureConfiguration>> ANIME_ISLANDS =
            RTLRegistry.FEATURES.register("anime_islands", AnimeIslandFeature::new);

    private RTLFeatures() {
    }

    /**
     * Empty; calling it forces the static registrations above to run.
     */
    public static void init() {
    }
}
