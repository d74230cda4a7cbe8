// Stand-in for net.minecraft.world.level.block.FarmBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class FarmBlock extends net.minecraft.world.level.block.Block {
}
