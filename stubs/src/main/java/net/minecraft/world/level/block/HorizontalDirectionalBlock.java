// Stand-in for net.minecraft.world.level.block.HorizontalDirectionalBlock (written from the mod's calls): a block
// facing one of the four horizontal directions (subclasses add FACING to their state definition).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public abstract class HorizontalDirectionalBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final DirectionProperty f_54117_ = FACING; // FACING

    protected HorizontalDirectionalBlock(BlockBehaviour.Properties properties) { super(properties); }
}
