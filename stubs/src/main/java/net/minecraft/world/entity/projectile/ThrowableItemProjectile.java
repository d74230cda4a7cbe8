// Stand-in for net.minecraft.world.entity.projectile.ThrowableItemProjectile (written from the mod's calls).
package net.minecraft.world.entity.projectile;

public abstract class ThrowableItemProjectile extends net.minecraft.world.entity.Entity {
}
