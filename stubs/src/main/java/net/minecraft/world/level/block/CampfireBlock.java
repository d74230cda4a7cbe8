// Stand-in for net.minecraft.world.level.block.CampfireBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class CampfireBlock extends net.minecraft.world.level.block.Block {
}
