// Stand-in for net.minecraft.world.level.block.SlabBlock (written from the mod's calls).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SlabBlock extends Block {
    public static final EnumProperty<SlabType> TYPE = BlockStateProperties.SLAB_TYPE;
    public static final EnumProperty<SlabType> f_56353_ = TYPE; // TYPE
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    /**
     * Placement is not overridden, so a placed slab is always a bottom slab here; the game picks
     * top or bottom from the click and merges two slabs into a double.
     */
    public SlabBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().setValue(TYPE, SlabType.BOTTOM));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.add(TYPE, WATERLOGGED); }

    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return switch (state.getValue(TYPE)) {
            case TOP -> Block.m_49796_(0, 8, 0, 16, 16, 16);
            case BOTTOM -> Block.m_49796_(0, 0, 0, 16, 8, 16);
            case DOUBLE -> Shapes.m_83144_();
        };
    }

    /** A double slab is a full block: no water in it. */
    @Override public FluidState m_5888_(BlockState state) {
        return state.getValue(TYPE) == SlabType.DOUBLE ? Fluids.EMPTY.defaultFluidState() : super.m_5888_(state);
    }
}
