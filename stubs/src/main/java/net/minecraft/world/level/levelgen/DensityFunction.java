// Stand-in for net.minecraft.world.level.levelgen.DensityFunction (written from the mod's calls).
package net.minecraft.world.level.levelgen;

public interface DensityFunction {
}
