// Stand-in for net.minecraft.world.entity.projectile.FireworkRocketEntity (written from the mod's calls).
package net.minecraft.world.entity.projectile;

public class FireworkRocketEntity extends net.minecraft.world.entity.Entity {
}
