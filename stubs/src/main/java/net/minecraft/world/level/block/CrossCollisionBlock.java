// Stand-in for net.minecraft.world.level.block.CrossCollisionBlock (written from the mod's calls).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class CrossCollisionBlock extends Block {
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty f_52309_ = NORTH; // NORTH
    public static final BooleanProperty EAST = BlockStateProperties.EAST;
    public static final BooleanProperty f_52310_ = EAST; // EAST
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty f_52311_ = SOUTH; // SOUTH
    public static final BooleanProperty WEST = BlockStateProperties.WEST;
    public static final BooleanProperty f_52312_ = WEST; // WEST
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    /**
     * The game's constructor also takes five widths and heights for the post and arm shapes; this
     * stub takes only the properties.
     */
    public CrossCollisionBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.add(NORTH, EAST, WEST, SOUTH, WATERLOGGED); }
}
