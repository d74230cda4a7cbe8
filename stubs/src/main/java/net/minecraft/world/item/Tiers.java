// Stand-in for net.minecraft.world.item.Tiers (written from the mod's calls).
package net.minecraft.world.item;

public enum Tiers {
}
