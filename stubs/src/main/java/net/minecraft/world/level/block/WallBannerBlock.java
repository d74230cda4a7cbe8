// Stand-in for net.minecraft.world.level.block.WallBannerBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class WallBannerBlock extends net.minecraft.world.level.block.Block {
}
