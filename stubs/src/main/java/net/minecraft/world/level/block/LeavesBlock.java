// Stand-in for net.minecraft.world.level.block.LeavesBlock (written from the mod's calls).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class LeavesBlock extends Block {
    public static final IntegerProperty DISTANCE = BlockStateProperties.DISTANCE;
    public static final BooleanProperty PERSISTENT = BlockStateProperties.PERSISTENT;
    public static final BooleanProperty f_54419_ = PERSISTENT; // PERSISTENT

    /**
     * The game's LeavesBlock also decays non-persistent leaves on random ticks; this stub has no
     * tick logic.
     */
    public LeavesBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().setValue(DISTANCE, 7));
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.add(DISTANCE, PERSISTENT, BlockStateProperties.WATERLOGGED); }
}
