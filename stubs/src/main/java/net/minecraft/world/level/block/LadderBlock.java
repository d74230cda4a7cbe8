// Stand-in for net.minecraft.world.level.block.LadderBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class LadderBlock extends net.minecraft.world.level.block.Block {
}
