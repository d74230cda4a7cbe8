// Stand-in for net.minecraft.world.entity.LivingEntity (written from the mod's calls).
package net.minecraft.world.entity;

public class LivingEntity extends net.minecraft.world.entity.Entity {
}
