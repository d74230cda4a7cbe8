// Stand-in for net.minecraft.world.level.block.BubbleColumnBlock (written from the mod's calls).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class BubbleColumnBlock extends Block {
    public static final BooleanProperty DRAG_DOWN = BlockStateProperties.DRAG;
    public static final BooleanProperty f_50956_ = DRAG_DOWN; // DRAG_DOWN

    public BubbleColumnBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().setValue(DRAG_DOWN, true));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.add(DRAG_DOWN); }

    /** A bubble column is always a water source. */
    @Override public FluidState m_5888_(BlockState state) { return Fluids.WATER.getSource(false); }
}
