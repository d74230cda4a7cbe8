// Stand-in for net.minecraft.world.level.block.HopperBlock (new: the hopper block, keeps a HopperBlockEntity).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * Unlike the game's HopperBlock, there is no block-entity ticker here, so hoppers in this stub
 * never pull or push items on their own.
 */
public class HopperBlock extends Block {
    public static final DirectionProperty FACING = DirectionProperty.create("facing", Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    public static final BooleanProperty ENABLED = BooleanProperty.create("enabled");

    public HopperBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().setValue(ENABLED, true));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING, ENABLED); }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new HopperBlockEntity(pos, state); }
}
