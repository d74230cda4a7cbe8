// Stand-in for net.minecraft.world.level.block.VineBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class VineBlock extends net.minecraft.world.level.block.Block {
}
