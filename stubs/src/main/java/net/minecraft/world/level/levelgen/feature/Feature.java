// Stand-in for net.minecraft.world.level.levelgen.feature.Feature (written from the mod's calls).
package net.minecraft.world.level.levelgen.feature;

public class Feature<FC extends net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration> {
}
