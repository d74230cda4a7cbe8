// Stand-in for net.minecraft.world.level.biome.MobSpawnSettings (written from the mod's calls).
package net.minecraft.world.level.biome;

public class MobSpawnSettings {
}
