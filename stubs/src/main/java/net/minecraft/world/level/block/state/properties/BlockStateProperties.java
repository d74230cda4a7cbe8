// Stand-in for net.minecraft.world.level.block.state.properties.BlockStateProperties (written from the mod's calls).
package net.minecraft.world.level.block.state.properties;

public class BlockStateProperties {
}
