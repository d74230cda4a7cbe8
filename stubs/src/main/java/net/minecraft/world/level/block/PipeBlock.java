// Stand-in for net.minecraft.world.level.block.PipeBlock (written from the mod's calls).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class PipeBlock extends Block {
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty EAST = BlockStateProperties.EAST;
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty WEST = BlockStateProperties.WEST;
    public static final BooleanProperty UP = BlockStateProperties.UP;
    public static final BooleanProperty DOWN = BlockStateProperties.DOWN;
    /** The six side flags by direction. */
    public static final Map<Direction, BooleanProperty> PROPERTY_BY_DIRECTION;
    static {
        Map<Direction, BooleanProperty> m = new EnumMap<>(Direction.class);
        m.put(Direction.NORTH, NORTH); m.put(Direction.EAST, EAST); m.put(Direction.SOUTH, SOUTH);
        m.put(Direction.WEST, WEST); m.put(Direction.UP, UP); m.put(Direction.DOWN, DOWN);
        PROPERTY_BY_DIRECTION = Collections.unmodifiableMap(m);
    }
    public static final Map<Direction, BooleanProperty> f_55154_ = PROPERTY_BY_DIRECTION; // PROPERTY_BY_DIRECTION

    /**
     * The game's PipeBlock constructor also takes the arm thickness and builds a shape for each
     * side combination; this stub builds no shapes.
     */
    protected PipeBlock(BlockBehaviour.Properties properties) { super(properties); }
}
