// Stand-in for net.minecraft.world.phys.EntityHitResult (written from the mod's calls).
package net.minecraft.world.phys;

public class EntityHitResult extends net.minecraft.world.phys.HitResult {
}
