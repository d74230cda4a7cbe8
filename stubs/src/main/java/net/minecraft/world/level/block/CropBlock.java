// Stand-in for net.minecraft.world.level.block.CropBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class CropBlock extends net.minecraft.world.level.block.BushBlock {
}
