// Stand-in for net.minecraft.world.level.block.EnderChestBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class EnderChestBlock extends net.minecraft.world.level.block.Block {
}
