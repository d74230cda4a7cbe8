// Stand-in for net.minecraft.world.level.block.RotatedPillarBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class RotatedPillarBlock extends net.minecraft.world.level.block.Block {
}
