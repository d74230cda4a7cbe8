/*
 * Defines a thin flag block whose state holds a horizontal facing and a logo index. The
 * constructor sets the default state to NORTH with logo 0. The outline shape is chosen from the
 * facing's axis, and the static cloth helper gives the side the cloth runs toward.
 */
package xyz.sysaro.roadtolaughtale.blocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A thin, unbreakable, non-colliding crew flag with a horizontal facing and a
 * logo index (0..15).
 */
public class CrewFlagBlock extends HorizontalDirectionalBlock {
    /**
     * There are sixteen logo values, 0 to 15 inclusive, and a value outside that range is not a
     * valid state for this property.
     */
    public static final IntegerProperty LOGO = IntegerProperty.m_61631_("logo", 0, 15);

    public CrewFlagBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283927_)
                .m_60913_(-1.0F, 3_600_000.0F)
                .m_60918_(SoundType.f_56745_)
                .m_60910_()
                .m_60955_()
                .m_222994_());
        // This default can only set properties that m_7926_ has declared.
        m_49959_(this.f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(LOGO, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be declared here, or the constructor's default state could not set
        // them.
        builder.m_61104_(f_54117_, LOGO);
    }

    // The cloth runs toward the clockwise side of the facing.
    public static Direction cloth(Direction facing) {
        // Worked example: NORTH gives EAST, and EAST gives SOUTH.
        return facing.m_122427_();
    }

    // Thin 2-px panel (pixels 7..9): spans X when facing north/south and Z when
    // facing east/west.
    private static final VoxelShape ALONG_X = Block.m_49796_(0, 0, 7, 16, 16, 9);
    /**
     * Box coordinates are in pixels from 0 to 16 per block, so 7..9 is a 2-pixel slab centred in
     * the block.
     */
    private static final VoxelShape ALONG_Z = Block.m_49796_(7, 0, 0, 9, 16, 16);

    @Override
    public VoxelShape m_5940_(BlockState st, BlockGetter l, BlockPos p, CollisionContext ctx) {
        Direction f = st.m_61143_(f_54117_);
        // Worked example: SOUTH lies on the Z axis and gets ALONG_X, while EAST lies on the X axis
        // and gets ALONG_Z.
        return f.m_122434_() == Direction.Axis.Z ? ALONG_X : ALONG_Z;
    }
}
