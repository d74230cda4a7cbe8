// Stand-in for net.minecraft.world.level.block.FenceBlock (written from the mod's calls).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class FenceBlock extends CrossCollisionBlock {
    /**
     * Sets no default state, unlike the game's FenceBlock.
     */
    public FenceBlock(BlockBehaviour.Properties properties) { super(properties); }
}
