// Stand-in for net.minecraft.world.level.block.ChestBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class ChestBlock extends net.minecraft.world.level.block.Block {
}
