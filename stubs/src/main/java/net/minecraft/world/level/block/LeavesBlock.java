// Stand-in for net.minecraft.world.level.block.LeavesBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class LeavesBlock extends net.minecraft.world.level.block.Block {
}
