// Stand-in for net.minecraft.world.level.block.VineBlock (written from the mod's calls).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * This stub has no spreading on random ticks and does not drop faces that lose support, unlike
 * Minecraft's vines, so sides change only when they are set.
 */
public class VineBlock extends Block {
    public static final BooleanProperty UP = BlockStateProperties.UP;
    public static final BooleanProperty f_57833_ = UP; // UP
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty EAST = BlockStateProperties.EAST;
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty WEST = BlockStateProperties.WEST;
    /** The side flags by direction (no DOWN: vines never hang from the floor). */
    public static final Map<Direction, BooleanProperty> PROPERTY_BY_DIRECTION = PipeBlock.PROPERTY_BY_DIRECTION.entrySet().stream()
            .filter(e -> e.getKey() != Direction.DOWN).collect(java.util.stream.Collectors.toUnmodifiableMap(Map.Entry::getKey, Map.Entry::getValue));
    public static final Map<Direction, BooleanProperty> f_57838_ = PROPERTY_BY_DIRECTION; // PROPERTY_BY_DIRECTION

    public VineBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.add(UP, NORTH, EAST, SOUTH, WEST); }

    /** getPropertyForFace */
    public static BooleanProperty m_57883_(Direction face) { return PROPERTY_BY_DIRECTION.get(face); }
}
