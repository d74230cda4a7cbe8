// Stand-in for net.minecraft.world.level.biome.BiomeSource (written from the mod's calls).
package net.minecraft.world.level.biome;

public abstract class BiomeSource {
}
