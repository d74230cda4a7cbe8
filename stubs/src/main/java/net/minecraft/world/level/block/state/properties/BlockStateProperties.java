// Stand-in for net.minecraft.world.level.block.state.properties.BlockStateProperties (written from the mod's calls):
// the shared property objects; block classes reuse these, so e.g. CampfireBlock's LIT is this LIT.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

/**
 * Only some of Minecraft's shared properties are here, so a block that needs one not listed, such
 * as the piston's EXTENDED, makes its own.
 */
public class BlockStateProperties {
    public static final EnumProperty<Direction.Axis> AXIS = EnumProperty.create("axis", Direction.Axis.class);
    public static final BooleanProperty UP = BooleanProperty.create("up");
    public static final BooleanProperty DOWN = BooleanProperty.create("down");
    public static final BooleanProperty NORTH = BooleanProperty.create("north");
    public static final BooleanProperty EAST = BooleanProperty.create("east");
    public static final BooleanProperty SOUTH = BooleanProperty.create("south");
    public static final BooleanProperty WEST = BooleanProperty.create("west");
    public static final DirectionProperty FACING = DirectionProperty.create("facing",
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.UP, Direction.DOWN);
    /**
     * The values are listed as north, south, west, east. Minecraft's horizontal set runs north,
     * east, south, west, so the iteration order differs, but the first value, north, is the same.
     */
    public static final DirectionProperty HORIZONTAL_FACING = DirectionProperty.create("facing",
            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    public static final EnumProperty<DoubleBlockHalf> DOUBLE_BLOCK_HALF = EnumProperty.create("half", DoubleBlockHalf.class);
    public static final EnumProperty<Half> HALF = EnumProperty.create("half", Half.class);
    public static final EnumProperty<SlabType> SLAB_TYPE = EnumProperty.create("type", SlabType.class);
    public static final EnumProperty<DoorHingeSide> DOOR_HINGE = EnumProperty.create("hinge", DoorHingeSide.class);
    public static final EnumProperty<BedPart> BED_PART = EnumProperty.create("part", BedPart.class);
    public static final EnumProperty<BellAttachType> BELL_ATTACHMENT = EnumProperty.create("attachment", BellAttachType.class);
    public static final EnumProperty<RailShape> RAIL_SHAPE = EnumProperty.create("shape", RailShape.class);
    public static final BooleanProperty LIT = BooleanProperty.create("lit");
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    public static final BooleanProperty POWERED = BooleanProperty.create("powered");
    public static final BooleanProperty OCCUPIED = BooleanProperty.create("occupied");
    public static final BooleanProperty WATERLOGGED = BooleanProperty.create("waterlogged");
    public static final BooleanProperty HANGING = BooleanProperty.create("hanging");
    public static final BooleanProperty PERSISTENT = BooleanProperty.create("persistent");
    public static final BooleanProperty SNOWY = BooleanProperty.create("snowy");
    public static final BooleanProperty SIGNAL_FIRE = BooleanProperty.create("signal_fire");
    public static final BooleanProperty BOTTOM = BooleanProperty.create("bottom");
    public static final BooleanProperty DRAG = BooleanProperty.create("drag");
    public static final IntegerProperty AGE_7 = IntegerProperty.create("age", 0, 7);
    public static final IntegerProperty DISTANCE = IntegerProperty.create("distance", 1, 7);
    public static final IntegerProperty STABILITY_DISTANCE = IntegerProperty.create("distance", 0, 7);
    public static final IntegerProperty LAYERS = IntegerProperty.create("layers", 1, 8);
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 0, 15);
    public static final IntegerProperty LEVEL_CAULDRON = IntegerProperty.create("level", 1, 3);
    public static final IntegerProperty MOISTURE = IntegerProperty.create("moisture", 0, 7);
    public static final IntegerProperty ROTATION_16 = IntegerProperty.create("rotation", 0, 15);
    public static final IntegerProperty CANDLES = IntegerProperty.create("candles", 1, 4);

    public static final EnumProperty<Direction.Axis> f_61365_ = AXIS; // AXIS
    public static final BooleanProperty f_61366_ = UP; // UP
    public static final BooleanProperty f_61367_ = DOWN; // DOWN
    public static final BooleanProperty f_61368_ = NORTH; // NORTH
    public static final BooleanProperty f_61369_ = EAST; // EAST
    public static final BooleanProperty f_61370_ = SOUTH; // SOUTH
    public static final BooleanProperty f_61371_ = WEST; // WEST
    public static final DirectionProperty f_61374_ = HORIZONTAL_FACING; // HORIZONTAL_FACING
    public static final EnumProperty<DoubleBlockHalf> f_61401_ = DOUBLE_BLOCK_HALF; // DOUBLE_BLOCK_HALF
    public static final BooleanProperty f_61443_ = LIT; // LIT
}
