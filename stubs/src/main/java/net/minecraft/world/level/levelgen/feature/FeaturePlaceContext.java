// Stand-in for net.minecraft.world.level.levelgen.feature.FeaturePlaceContext (written from the mod's calls).
package net.minecraft.world.level.levelgen.feature;

public class FeaturePlaceContext<FC extends net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration> {
}
