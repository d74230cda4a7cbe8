// Stand-in for net.minecraft.world.level.BlockGetter (written from the mod's calls).
package net.minecraft.world.level;

public interface BlockGetter {
}
