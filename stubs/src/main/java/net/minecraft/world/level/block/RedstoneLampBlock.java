// Stand-in for net.minecraft.world.level.block.RedstoneLampBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class RedstoneLampBlock extends net.minecraft.world.level.block.Block {
}
