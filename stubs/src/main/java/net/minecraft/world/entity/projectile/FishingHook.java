// Stand-in for net.minecraft.world.entity.projectile.FishingHook (written from the mod's calls).
package net.minecraft.world.entity.projectile;

public class FishingHook extends net.minecraft.world.entity.Entity {
}
