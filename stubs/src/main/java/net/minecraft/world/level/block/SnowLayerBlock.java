// Stand-in for net.minecraft.world.level.block.SnowLayerBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class SnowLayerBlock extends net.minecraft.world.level.block.Block {
}
