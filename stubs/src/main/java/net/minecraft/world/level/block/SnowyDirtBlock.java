// Stand-in for net.minecraft.world.level.block.SnowyDirtBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class SnowyDirtBlock extends net.minecraft.world.level.block.Block {
}
