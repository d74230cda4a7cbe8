// Stand-in for net.minecraft.world.level.block.SlabBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class SlabBlock extends net.minecraft.world.level.block.Block {
}
