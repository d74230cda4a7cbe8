// Stand-in for net.minecraft.world.level.block.CrossCollisionBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class CrossCollisionBlock extends net.minecraft.world.level.block.Block {
}
