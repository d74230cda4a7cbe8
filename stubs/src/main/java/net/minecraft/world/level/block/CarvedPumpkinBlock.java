// Stand-in for net.minecraft.world.level.block.CarvedPumpkinBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class CarvedPumpkinBlock extends net.minecraft.world.level.block.Block {
}
