// Stand-in for net.minecraftforge.entity.PartEntity (written from the mod's calls).
package net.minecraftforge.entity;

public class PartEntity<T extends net.minecraft.world.entity.Entity> extends net.minecraft.world.entity.Entity {
}
