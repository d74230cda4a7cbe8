// Stand-in for net.minecraft.world.level.block.BaseFireBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class BaseFireBlock extends net.minecraft.world.level.block.Block {
}
