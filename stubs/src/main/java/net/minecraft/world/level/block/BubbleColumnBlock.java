// Stand-in for net.minecraft.world.level.block.BubbleColumnBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class BubbleColumnBlock extends net.minecraft.world.level.block.Block {
}
