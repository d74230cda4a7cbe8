// Stand-in for net.minecraft.world.level.block.FurnaceBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class FurnaceBlock extends net.minecraft.world.level.block.Block {
}
