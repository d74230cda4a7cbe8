// Stand-in for net.minecraft.world.level.block.CropBlock (written from the mod's calls).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class CropBlock extends BushBlock {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;
    public static final IntegerProperty f_52244_ = AGE; // AGE

    public CropBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.add(AGE); }

    /**
     * Age lookups here always use AGE; the game's CropBlock reads an overridable age property
     * instead.
     */
    public int getMaxAge() { return 7; }
    /** getStateForAge */
    public BlockState m_52289_(int age) { return m_49966_().setValue(AGE, age); }
    /** isMaxAge */
    public boolean m_52307_(BlockState state) { return state.getValue(AGE) >= getMaxAge(); }
}
