// Stand-in for net.minecraft.world.level.block.LanternBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class LanternBlock extends net.minecraft.world.level.block.Block {
}
