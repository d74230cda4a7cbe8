// Stand-in for net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration (written from the mod's calls).
package net.minecraft.world.level.levelgen.feature.configurations;

public class NoneFeatureConfiguration implements net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration {
}
