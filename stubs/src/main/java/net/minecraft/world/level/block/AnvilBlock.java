// Stand-in for net.minecraft.world.level.block.AnvilBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class AnvilBlock extends net.minecraft.world.level.block.Block {
}
