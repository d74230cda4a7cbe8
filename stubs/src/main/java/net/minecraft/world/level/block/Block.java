// Stand-in for net.minecraft.world.level.block.Block (written from the mod's calls).
package net.minecraft.world.level.block;

public class Block extends net.minecraft.world.level.block.state.BlockBehaviour implements net.minecraft.world.level.ItemLike {
}
