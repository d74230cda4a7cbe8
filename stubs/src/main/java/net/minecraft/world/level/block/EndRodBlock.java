// Stand-in for net.minecraft.world.level.block.EndRodBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class EndRodBlock extends net.minecraft.world.level.block.Block {
}
