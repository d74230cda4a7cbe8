// Stand-in for net.minecraft.world.entity.projectile.ThrownPotion (written from the mod's calls).
package net.minecraft.world.entity.projectile;

public class ThrownPotion extends net.minecraft.world.entity.projectile.ThrowableItemProjectile {
}
