// Stand-in for net.minecraft.world.level.block.state.BlockState (written from the mod's calls).
package net.minecraft.world.level.block.state;

public class BlockState {
}
