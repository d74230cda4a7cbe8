// Stand-in for net.minecraft.world.level.block.EndRodBlock (written from the mod's calls).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class EndRodBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    public static final DirectionProperty f_52588_ = FACING; // FACING

    /**
     * Placement is not overridden, so a placed rod keeps facing up whatever face is clicked; the
     * game points it along the clicked face. No particles are shown here either.
     */
    public EndRodBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().setValue(FACING, Direction.UP));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING); }

    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return switch (state.getValue(FACING).m_122434_()) {
            case X -> Block.m_49796_(0, 6, 6, 16, 10, 10);
            case Y -> Block.m_49796_(6, 0, 6, 10, 16, 10);
            case Z -> Block.m_49796_(6, 6, 0, 10, 10, 16);
        };
    }
}
