package xyz.sysaro.roadtolaughtale.blocks;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * Shared block properties and state hooks for the poneglyph blocks: a
 * horizontal {@link #FACING} plus six side flags, each set when the neighbour
 * on that side is the same block.
 */
public final class PoneglyphShape {

    /** Which way the stone's face points. */
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    /**
     * These must be the very properties held in BY_DIRECTION: defaults, connect, update, rotate
     * and mirror set flags through the map, while shaped sets them through these fields.
     */
    public static final BooleanProperty NORTH = BlockStateProperties.f_61368_;
    public static final BooleanProperty SOUTH = BlockStateProperties.f_61370_;
    public static final BooleanProperty EAST = BlockStateProperties.f_61369_;
    public static final BooleanProperty WEST = BlockStateProperties.f_61371_;
    /** Joined to the same block above. */
    public static final BooleanProperty UP = BlockStateProperties.f_61366_;
    /** Joined to the same block below. */
    public static final BooleanProperty DOWN = BlockStateProperties.f_61367_;

    /** The six side flags keyed by direction -- {@code PipeBlock}'s map. */
    public static final Map<Direction, BooleanProperty> BY_DIRECTION = PipeBlock.f_55154_;

    private PoneglyphShape() {}

    /**
     * Unbreakable stone properties with the given map colour and light level;
     * mobs never spawn on it and pistons cannot push it.
     */
    public static BlockBehaviour.Properties stone(MapColor map,
                                                  int light) {
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(map)
                .m_280658_(NoteBlockInstrument.BASEDRUM)
                .m_60918_(SoundType.f_154680_)
                .m_60913_(-1.0F, 3_600_000.0F)
                .m_222994_()
                .m_278166_(PushReaction.BLOCK)
                .m_60922_((state, level, pos, type) -> false)
                .m_60982_((state, level, pos) -> true)
                .m_60953_(state -> light);
    }

    /** Registers the facing and the six side flags. */
    public static void addProperties(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, NORTH, SOUTH, EAST, WEST, UP, DOWN);
    }

    /** Default state: facing north, no side joined. */
    public static BlockState defaults(BlockState state) {
        BlockState s = state.m_61124_(FACING, Direction.NORTH);
        // This goes through the map's values, so the flags cleared are exactly the six registered
        // by addProperties.
        for (BooleanProperty p : BY_DIRECTION.values()) s = s.m_61124_(p, false);
        return s;
    }

    /** Same block: the sides join. Everything else does not. */
    public static boolean joins(BlockState self, BlockState other) {
        return other.m_60713_(self.m_60734_());
    }

    /** Sets all six side flags from the neighbours in the level. */
    public static BlockState connect(BlockState state, BlockGetter level, BlockPos pos) {
        // Only NORTH is checked, on the assumption that the six flags always come together, as
        // addProperties registers them.
        if (!state.m_61138_(NORTH)) return state; // block without the shape properties
        for (Direction d : Direction.values()) {
            state = state.m_61124_(BY_DIRECTION.get(d),
                    joins(state, level.m_8055_(pos.m_121945_(d))));
        }
        return state;
    }

    /** Updates the flag for the side whose neighbour changed. */
    public static BlockState update(BlockState state, Direction out, BlockState neighbour) {
        if (!state.m_61138_(NORTH)) return state; // block without the shape properties
        // out is the side of this block facing the changed neighbour; the other five flags are
        // left as they are.
        return state.m_61124_(BY_DIRECTION.get(out), joins(state, neighbour));
    }

    /**
     * {@code getStateForPlacement}: faces the placer and joins matching
     * neighbours.
     */
    public static BlockState placement(Block block, BlockPlaceContext context) {
        BlockState s = block.m_49966_()
                .m_61124_(FACING, context.m_8125_().m_122424_());
        // Neighbours are read from the level around the target position, so a stone placed next to
        // existing ones joins them at once.
        return connect(s, context.m_43725_(), context.m_8083_());
    }

    /**
     * Sets the facing (north unless {@code front} is horizontal) and all six
     * side flags at once.
     */
    public static BlockState shaped(BlockState s, Direction front, boolean n, boolean so,
                                    boolean ea, boolean we, boolean up, boolean down) {
        if (!s.m_61138_(NORTH)) return s; // block without the shape properties
        // FACING only holds horizontal values, so UP or DOWN falls back to NORTH instead of being
        // set.
        return s.m_61124_(FACING, front.m_122434_().m_122479_() ? front : Direction.NORTH)
                .m_61124_(NORTH, n)
                .m_61124_(SOUTH, so)
                .m_61124_(EAST, ea)
                .m_61124_(WEST, we)
                .m_61124_(UP, up)
                .m_61124_(DOWN, down);
    }

    /** {@code rotate}: the stone turns with its building. */
    public static BlockState rotate(BlockState s, Rotation rot) {
        if (!s.m_61138_(NORTH)) return s; // block without the shape properties
        BlockState out = s.m_61124_(FACING, rot.m_55954_(s.m_61143_(FACING)));
        // Only the four horizontal flags move; UP and DOWN are unchanged by a turn about the
        // vertical axis. Values are read from s, not out, so flags already moved earlier in the
        // loop are not read back.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            out = out.m_61124_(BY_DIRECTION.get(rot.m_55954_(d)), s.m_61143_(BY_DIRECTION.get(d)));
        }
        return out;
    }

    /** {@code mirror}: reflect the facing and the side flags. */
    public static BlockState mirror(BlockState s, Mirror mirror) {
        if (!s.m_61138_(NORTH)) return s; // block without the shape properties
        BlockState out = s.m_61124_(FACING, mirror.m_54848_(s.m_61143_(FACING)));
        // As in rotate, values are read from the unmirrored state and written to the mirrored
        // side, and UP and DOWN stay as they are.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            out = out.m_61124_(BY_DIRECTION.get(mirror.m_54848_(d)),
                    s.m_61143_(BY_DIRECTION.get(d)));
        }
        return out;
    }
}
