// Stand-in for net.minecraft.world.level.block.LayeredCauldronBlock (written from the mod's calls).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class LayeredCauldronBlock extends Block {
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL_CAULDRON;
    public static final IntegerProperty f_153514_ = LEVEL; // LEVEL

    /**
     * Unlike the game's constructor, this one takes no precipitation test or cauldron interaction
     * table.
     */
    public LayeredCauldronBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.add(LEVEL); }
}
