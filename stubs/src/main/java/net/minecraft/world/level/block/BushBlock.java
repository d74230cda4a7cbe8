// Stand-in for net.minecraft.world.level.block.BushBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class BushBlock extends net.minecraft.world.level.block.Block {
}
