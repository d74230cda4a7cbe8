// Stand-in for net.minecraft.world.item.DyeColor (written from the mod's calls).
package net.minecraft.world.item;

public enum DyeColor {
}
