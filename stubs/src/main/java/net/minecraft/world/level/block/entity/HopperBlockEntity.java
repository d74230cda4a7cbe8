// Stand-in for net.minecraft.world.level.block.entity.HopperBlockEntity (written from the mod's calls).
package net.minecraft.world.level.block.entity;

public class HopperBlockEntity extends net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity {
}
