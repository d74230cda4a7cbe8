// Stand-in for net.minecraft.world.level.block.ChainBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class ChainBlock extends net.minecraft.world.level.block.Block {
}
