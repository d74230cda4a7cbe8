// Stand-in for net.minecraft.world.level.block.BedBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class BedBlock extends net.minecraft.world.level.block.Block {
}
