// Stand-in for net.minecraft.world.level.block.LiquidBlockContainer (written from the mod's calls): a block that can
// take in and hold a fluid.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

public interface LiquidBlockContainer {
    /** canPlaceLiquid: whether this block would accept the fluid at this position. */
    boolean m_6044_(BlockGetter level, BlockPos pos, BlockState state, Fluid fluid);

    /** placeLiquid: take in the fluid; true when it was accepted. */
    boolean m_7361_(LevelAccessor level, BlockPos pos, BlockState state, FluidState fluid);
}
