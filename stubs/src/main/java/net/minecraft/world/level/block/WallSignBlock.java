// Stand-in for net.minecraft.world.level.block.WallSignBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class WallSignBlock extends net.minecraft.world.level.block.Block {
}
