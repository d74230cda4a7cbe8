// Stand-in for net.minecraft.world.level.block.BannerBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class BannerBlock extends net.minecraft.world.level.block.Block {
}
