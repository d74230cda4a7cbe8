// Stand-in for net.minecraft.world.level.block.CandleBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class CandleBlock extends net.minecraft.world.level.block.Block {
}
