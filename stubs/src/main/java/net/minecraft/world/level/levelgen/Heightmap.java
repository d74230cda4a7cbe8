// Stand-in for net.minecraft.world.level.levelgen.Heightmap (written from the mod's calls).
package net.minecraft.world.level.levelgen;

public class Heightmap {
}
