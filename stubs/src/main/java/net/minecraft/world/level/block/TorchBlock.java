// Stand-in for net.minecraft.world.level.block.TorchBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class TorchBlock extends net.minecraft.world.level.block.Block {
}
