// Stand-in for net.minecraft.world.level.block.piston.PistonBaseBlock (written from the mod's calls).
package net.minecraft.world.level.block.piston;

public class PistonBaseBlock extends net.minecraft.world.level.block.Block {
}
