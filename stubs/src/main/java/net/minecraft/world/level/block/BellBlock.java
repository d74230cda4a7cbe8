// Stand-in for net.minecraft.world.level.block.BellBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class BellBlock extends net.minecraft.world.level.block.Block {
}
