// Stand-in for net.minecraft.world.level.block.entity.BlockEntityType (written from the mod's calls).
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T extends net.minecraft.world.level.block.entity.BlockEntity> {
}
