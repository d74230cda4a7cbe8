// Stand-in for net.minecraft.world.entity.Mob (written from the mod's calls).
package net.minecraft.world.entity;

public class Mob extends net.minecraft.world.entity.LivingEntity {
}
