// Stand-in for net.minecraft.world.level.block.DoublePlantBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class DoublePlantBlock extends net.minecraft.world.level.block.BushBlock {
}
