// Stand-in for net.minecraft.world.level.block.RailBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class RailBlock extends net.minecraft.world.level.block.Block {
}
