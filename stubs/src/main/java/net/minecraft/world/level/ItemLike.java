// Stand-in for net.minecraft.world.level.ItemLike (written from the mod's calls).
package net.minecraft.world.level;

public interface ItemLike {
}
