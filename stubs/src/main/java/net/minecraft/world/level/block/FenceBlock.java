// Stand-in for net.minecraft.world.level.block.FenceBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class FenceBlock extends net.minecraft.world.level.block.CrossCollisionBlock {
}
