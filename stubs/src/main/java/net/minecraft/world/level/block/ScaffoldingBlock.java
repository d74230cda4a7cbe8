// Stand-in for net.minecraft.world.level.block.ScaffoldingBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class ScaffoldingBlock extends net.minecraft.world.level.block.Block {
}
