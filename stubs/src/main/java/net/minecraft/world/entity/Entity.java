// Stand-in for net.minecraft.world.entity.Entity (written from the mod's calls).
package net.minecraft.world.entity;

public class Entity {
}
