// Stand-in for net.minecraft.world.level.block.ChainBlock (written from the mod's calls).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ChainBlock extends RotatedPillarBlock {
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    public static final BooleanProperty f_51446_ = WATERLOGGED; // WATERLOGGED

    /**
     * Placement is not overridden, so a placed chain takes the default Y axis whatever face is
     * clicked; the game takes the axis from the clicked face and waterlogs it in water.
     */
    public ChainBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.add(AXIS, WATERLOGGED); }

    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return switch (state.getValue(AXIS)) {
            case X -> Block.m_49796_(0, 6.5, 6.5, 16, 9.5, 9.5);
            case Y -> Block.m_49796_(6.5, 0, 6.5, 9.5, 16, 9.5);
            case Z -> Block.m_49796_(6.5, 6.5, 0, 9.5, 9.5, 16);
        };
    }
}
