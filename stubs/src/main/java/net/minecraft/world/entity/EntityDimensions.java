// Stand-in for net.minecraft.world.entity.EntityDimensions (written from the mod's calls).
package net.minecraft.world.entity;

public class EntityDimensions {
}
