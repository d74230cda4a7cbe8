// Stand-in for net.minecraft.util.RandomSource (written from the mod's calls).
package net.minecraft.util;

public interface RandomSource {
}
