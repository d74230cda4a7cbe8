// Stand-in for net.minecraft.world.level.block.LiquidBlock (written from the mod's calls).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

public class LiquidBlock extends Block {
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL;
    public static final IntegerProperty f_54688_ = LEVEL; // LEVEL
    private final Fluid fluid;

    public LiquidBlock(Fluid fluid, BlockBehaviour.Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.add(LEVEL); }

    /** The fluid by LEVEL: 0 source, 1..7 flowing (8 - level), 8 and up falling. */
    @Override public FluidState m_5888_(BlockState state) {
        int level = state.getValue(LEVEL);
        if (level == 0) return fluid.getSource(false);
        return fluid.m_75953_(level >= 8 ? 8 : 8 - level, level >= 8);
    }

    @Override public RenderShape m_7514_(BlockState state) { return RenderShape.INVISIBLE; }
}
