// Stand-in for net.minecraft.world.level.block.WallBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class WallBlock extends net.minecraft.world.level.block.Block {
}
