// Stand-in for net.minecraft.world.entity.PathfinderMob (written from the mod's calls).
package net.minecraft.world.entity;

public class PathfinderMob extends net.minecraft.world.entity.Mob {
}
