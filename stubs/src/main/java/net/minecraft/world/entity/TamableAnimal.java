// Stand-in for net.minecraft.world.entity.TamableAnimal (written from the mod's calls).
package net.minecraft.world.entity;

public abstract class TamableAnimal extends net.minecraft.world.entity.PathfinderMob implements net.minecraft.world.entity.OwnableEntity {
}
