// Stand-in for net.minecraft.world.level.block.StairBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class StairBlock extends net.minecraft.world.level.block.Block {
}
