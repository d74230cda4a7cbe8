// Stand-in for net.minecraft.world.level.block.AbstractGlassBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class AbstractGlassBlock extends net.minecraft.world.level.block.Block {
}
