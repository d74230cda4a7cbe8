// Stand-in for net.minecraft.world.level.block.DoorBlock (written from the mod's calls).
package net.minecraft.world.level.block;

public class DoorBlock extends net.minecraft.world.level.block.Block {
}
