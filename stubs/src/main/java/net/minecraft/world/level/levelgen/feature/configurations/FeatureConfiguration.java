// Stand-in for net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration (written from the
// mod's calls): the settings a feature is placed with.
package net.minecraft.world.level.levelgen.feature.configurations;

public interface FeatureConfiguration {
}
