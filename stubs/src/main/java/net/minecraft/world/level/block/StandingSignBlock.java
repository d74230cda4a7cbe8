// Stand-in for net.minecraft.world.level.block.StandingSignBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class StandingSignBlock extends net.minecraft.world.level.block.Block {
}
