// Stand-in for net.minecraft.world.entity.MobCategory (written from the mod's calls).
package net.minecraft.world.entity;

public enum MobCategory {
}
