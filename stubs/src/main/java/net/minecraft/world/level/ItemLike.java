// Stand-in for net.minecraft.world.level.ItemLike (written from the mod's calls): something that stands for an
// item (items and blocks). The mod calls no member on it.
package net.minecraft.world.level;

public interface ItemLike {
}
