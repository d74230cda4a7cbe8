// Stand-in for net.minecraft.world.level.block.LayeredCauldronBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class LayeredCauldronBlock extends net.minecraft.world.level.block.Block {
}
