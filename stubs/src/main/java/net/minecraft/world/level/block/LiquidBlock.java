// Stand-in for net.minecraft.world.level.block.LiquidBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class LiquidBlock extends net.minecraft.world.level.block.Block {
}
