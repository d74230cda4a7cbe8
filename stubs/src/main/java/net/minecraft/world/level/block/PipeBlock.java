// Stand-in for net.minecraft.world.level.block.PipeBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class PipeBlock extends net.minecraft.world.level.block.Block {
}
