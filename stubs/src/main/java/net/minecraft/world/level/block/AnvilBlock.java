// Stand-in for net.minecraft.world.level.block.AnvilBlock (written from the mod's calls).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Extends Block here, whereas Minecraft's AnvilBlock extends FallingBlock.
 */
public class AnvilBlock extends Block {
    public static final net.minecraft.world.level.block.state.properties.DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final net.minecraft.world.level.block.state.properties.DirectionProperty f_48764_ = FACING; // FACING

    public AnvilBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING); }
}
