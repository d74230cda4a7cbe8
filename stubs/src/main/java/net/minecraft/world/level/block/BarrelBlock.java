// Stand-in for net.minecraft.world.level.block.BarrelBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class BarrelBlock extends net.minecraft.world.level.block.Block {
}
