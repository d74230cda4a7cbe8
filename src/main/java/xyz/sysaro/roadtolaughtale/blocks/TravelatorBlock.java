package xyz.sysaro.roadtolaughtale.blocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;

/**
 * A conveyor belt: walking across it carries you in the direction the block
 * faces. Place a line of these to set up a "treadmill" you walk along fast.
 */
public class TravelatorBlock extends HorizontalDirectionalBlock {

    private static final double PUSH = 0.15;   // added to the entity's motion each tick along the belt

    public TravelatorBlock() {
        super(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283818_).m_60913_(2.0F, 6.0F).m_60918_(SoundType.f_56742_));
        m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Faces the direction given by the placement context.
        return this.m_49966_().m_61124_(f_54117_, context.m_8125_());
    }

    @Override
    public void m_141947_(Level level, BlockPos pos, BlockState state, Entity entity) {
        if (!entity.m_20161_() && !entity.m_5833_()) {   // stepping carefully cancels the belt
            Direction dir = state.m_61143_(f_54117_);
            Vec3 motion = entity.m_20184_();
            // The facing's x and z steps are each -1, 0 or 1. A belt facing EAST adds 0.15 to x
            // motion; one facing NORTH subtracts 0.15 from z. Vertical motion is untouched, and
            // the push adds up over calls with no cap here.
            entity.m_20334_(motion.f_82479_ + dir.m_122429_() * PUSH, motion.f_82480_, motion.f_82481_ + dir.m_122431_() * PUSH);
        }
        // The parent behaviour still runs after the push, and also when the belt is skipped.
        super.m_141947_(level, pos, state, entity);
    }
}
