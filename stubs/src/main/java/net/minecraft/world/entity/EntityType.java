// Stand-in for net.minecraft.world.entity.EntityType (written from the mod's calls).
package net.minecraft.world.entity;

public class EntityType<T extends net.minecraft.world.entity.Entity> {
}
