// Stand-in for net.minecraft.world.level.block.state.BlockBehaviour (written from the mod's calls): the block
// settings (Properties), the overridable block hooks, and the query methods of a block state (BlockStateBase).
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public Properties properties() { return properties; }

    // ---------------------------------------------------------------- hooks a block may override

    /** use: right-click on the block; PASS lets the item in hand act. */
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** getShape: the outline; a full cube unless the block says otherwise. */
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return Shapes.m_83144_();
    }

    /** getCollisionShape: the outline when the block has collision, otherwise empty. */
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return properties.hasCollision ? m_5940_(state, level, pos, ctx) : Shapes.m_83040_();
    }

    /** entityInside: an entity is inside the block space. */
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {}

    /** updateShape: a neighbour changed; returns the state to keep. */
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        return state;
    }

    /** rotate: turns every direction-valued property (and the axis) with the rotation. */
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Minecraft's own BlockBehaviour.rotate returns the state unchanged and leaves turning to
        // each block. This stub turns every direction property for any block, and swaps the X and
        // Z axes on quarter turns.
        BlockState out = state;
        for (Property<?> p : state.getProperties()) {
            if (p instanceof DirectionProperty dp) out = out.setValue(dp, rotation.m_55954_(state.getValue(dp)));
        }
        if (state.hasProperty(BlockStateProperties.AXIS) && (rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90)) {
            Direction.Axis axis = state.getValue(BlockStateProperties.AXIS);
            if (axis != Direction.Axis.Y) out = out.setValue(BlockStateProperties.AXIS, axis == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
        }
        return out;
    }

    /** mirror: reflects every direction-valued property. */
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Minecraft's BlockBehaviour.mirror returns the state unchanged, while here every
        // direction property is reflected for any block.
        BlockState out = state;
        for (Property<?> p : state.getProperties()) {
            if (p instanceof DirectionProperty dp) out = out.setValue(dp, mirror.m_54848_(state.getValue(dp)));
        }
        return out;
    }

    /** getRenderShape: how the block is drawn (nothing is drawn here; kept for callers). */
    public RenderShape m_7514_(BlockState state) {
        return properties.air ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    /** getFluidState: the fluid held in the block space (water for waterlogged states). */
    public FluidState m_5888_(BlockState state) {
        // Here any state with a true WATERLOGGED value holds water. In Minecraft the base method
        // always gives the empty fluid, and only blocks that override it report water.
        if (state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED))
            return Fluids.WATER.getSource(false);
        return Fluids.EMPTY.defaultFluidState();
    }

    // ---------------------------------------------------------------- settings

    /** Block settings, as made by the builder calls the mod uses. */
    public static class Properties {
        public float destroyTime = 0f;
        public float explosionResistance = 0f;
        public boolean hasCollision = true;
        public boolean canOcclude = true;
        public boolean air;
        public boolean liquid;
        public boolean replaceable;
        public boolean requiresCorrectToolForDrops;
        public boolean isRandomlyTicking;
        public boolean noLootTable;
        public SoundType soundType = SoundType.STONE;
        public MapColor mapColor = MapColor.NONE;
        public NoteBlockInstrument instrument = NoteBlockInstrument.HARP;
        public PushReaction pushReaction = PushReaction.NORMAL;
        public ToIntFunction<BlockState> lightEmission = s -> 0;
        /**
         * Minecraft's default asks whether the collision shape is a full block, while this stub
         * uses the occlusion and air flags instead.
         */
        public StatePredicate isRedstoneConductor = (s, l, p) -> s.properties().canOcclude && !s.properties().air;
        /**
         * In Minecraft, the default for both isSuffocating and isViewBlocking is blocksMotion plus
         * a full-block collision shape. Here only the collision and occlusion flags count.
         */
        public StatePredicate isSuffocating = (s, l, p) -> s.properties().hasCollision && s.properties().canOcclude;
        public StatePredicate isViewBlocking = (s, l, p) -> s.properties().hasCollision && s.properties().canOcclude;
        public StatePredicate hasPostProcess = (s, l, p) -> false;
        /**
         * Minecraft's default needs a sturdy top face and light emission below 14, while this stub
         * only asks for collision and a block that is not air.
         */
        public StateArgumentPredicate<EntityType<?>> isValidSpawn = (s, l, p, t) -> s.properties().hasCollision && !s.properties().air;

        protected Properties() {}

        public static Properties of() { return new Properties(); }
        public static Properties m_284310_() { return of(); } // of

        public Properties mapColor(MapColor color) { this.mapColor = color; return this; }
        public Properties m_284180_(MapColor color) { return mapColor(color); } // mapColor
        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0f, explosionResistance);
            return this;
        }
        public Properties m_60913_(float destroyTime, float explosionResistance) { return strength(destroyTime, explosionResistance); } // strength
        public Properties strength(float strength) { return strength(strength, strength); }
        public Properties instabreak() { return strength(0f); }
        public Properties sound(SoundType sound) { this.soundType = sound; return this; }
        public Properties m_60918_(SoundType sound) { return sound(sound); } // sound
        public Properties noCollission() { this.hasCollision = false; this.canOcclude = false; return this; }
        public Properties m_60910_() { return noCollission(); } // noCollission
        public Properties noOcclusion() { this.canOcclude = false; return this; }
        public Properties m_60955_() { return noOcclusion(); } // noOcclusion
        public Properties noLootTable() { this.noLootTable = true; return this; }
        public Properties m_222994_() { return noLootTable(); } // noLootTable
        public Properties lightLevel(ToIntFunction<BlockState> light) { this.lightEmission = light; return this; }
        public Properties m_60953_(ToIntFunction<BlockState> light) { return lightLevel(light); } // lightLevel
        public Properties isRedstoneConductor(StatePredicate p) { this.isRedstoneConductor = p; return this; }
        public Properties m_60924_(StatePredicate p) { return isRedstoneConductor(p); } // isRedstoneConductor
        public Properties isSuffocating(StatePredicate p) { this.isSuffocating = p; return this; }
        public Properties m_60960_(StatePredicate p) { return isSuffocating(p); } // isSuffocating
        public Properties isViewBlocking(StatePredicate p) { this.isViewBlocking = p; return this; }
        public Properties m_60971_(StatePredicate p) { return isViewBlocking(p); } // isViewBlocking
        public Properties hasPostProcess(StatePredicate p) { this.hasPostProcess = p; return this; }
        public Properties m_60982_(StatePredicate p) { return hasPostProcess(p); } // hasPostProcess
        public Properties isValidSpawn(StateArgumentPredicate<EntityType<?>> p) { this.isValidSpawn = p; return this; }
        public Properties m_60922_(StateArgumentPredicate<EntityType<?>> p) { return isValidSpawn(p); } // isValidSpawn
        public Properties instrument(NoteBlockInstrument instrument) { this.instrument = instrument; return this; }
        public Properties m_280658_(NoteBlockInstrument instrument) { return instrument(instrument); } // instrument
        public Properties pushReaction(PushReaction reaction) { this.pushReaction = reaction; return this; }
        public Properties m_278166_(PushReaction reaction) { return pushReaction(reaction); } // pushReaction
        public Properties requiresCorrectToolForDrops() { this.requiresCorrectToolForDrops = true; return this; }
        public Properties randomTicks() { this.isRandomlyTicking = true; return this; }
        public Properties replaceable() { this.replaceable = true; return this; }
        /**
         * Minecraft's air() only marks the block as air, while this stub also makes it replaceable
         * and removes its collision and occlusion.
         */
        public Properties air() { this.air = true; this.replaceable = true; return noCollission(); }
        /**
         * Likewise, Minecraft's liquid() only sets the liquid flag and changes neither
         * replaceability nor collision.
         */
        public Properties liquid() { this.liquid = true; this.replaceable = true; return noCollission(); }
    }

    /** A test on a state at a position (e.g. "is this state a redstone conductor here"). */
    @FunctionalInterface
    public interface StatePredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos);
    }

    /** A test on a state at a position with an extra argument (e.g. the entity type for spawning). */
    @FunctionalInterface
    public interface StateArgumentPredicate<A> {
        boolean test(BlockState state, BlockGetter level, BlockPos pos, A arg);
    }

    // ---------------------------------------------------------------- state

    /** A block with one value for each of its properties; the queries ask the block. */
    public abstract static class BlockStateBase {
        protected final Block owner;
        private final Map<Property<?>, Comparable<?>> values;
        private final StateDefinition<Block, BlockState> definition;
        private Boolean solid; // worked out once per state

        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values, StateDefinition<Block, BlockState> definition) {
            this.owner = owner;
            this.values = values;
            this.definition = definition;
        }

        private BlockState self() { return (BlockState) this; }
        public Properties properties() { return owner.properties(); }

        public Block m_60734_() { return owner; } // getBlock
        public boolean is(Block block) { return owner == block; }
        public boolean m_60713_(Block block) { return is(block); } // is
        public boolean is(TagKey<Block> tag) { return Block.isInTag(owner, tag); }
        public boolean m_204336_(TagKey<Block> tag) { return is(tag); } // is (tag)

        public java.util.Collection<Property<?>> getProperties() { return values.keySet(); }
        public Map<Property<?>, Comparable<?>> getValues() { return values; }
        public boolean hasProperty(Property<?> property) { return values.containsKey(property); }
        public boolean m_61138_(Property<?> property) { return hasProperty(property); } // hasProperty

        public <T extends Comparable<T>> T getValue(Property<T> property) {
            Comparable<?> v = values.get(property);
            if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
            return property.getValueClass().cast(v);
        }
        public <T extends Comparable<T>> T m_61143_(Property<T> property) { return getValue(property); } // getValue

        public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
            Comparable<?> old = values.get(property);
            if (old == null) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
            if (!property.isPossible(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner + ", it is not an allowed value");
            if (old.equals(value)) return self();
            Map<Property<?>, Comparable<?>> next = new java.util.LinkedHashMap<>(values);
            next.put(property, value);
            return definition.state(next);
        }
        public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) { return setValue(property, value); } // setValue

        public boolean isAir() { return owner.properties().air; }
        public boolean m_60795_() { return isAir(); } // isAir
        /** canBeReplaced: placing a block here may replace this one (air, fluids, grass, snow layers...). */
        public boolean canBeReplaced() { return owner.properties().replaceable; }
        public boolean m_247087_() { return canBeReplaced(); } // canBeReplaced
        /** isSolid: has collision and its collision box is block-sized (at least 3/4 on average, or full height). */
        public boolean isSolid() {
            if (solid == null) solid = owner.isSolidState(self());
            return solid;
        }
        public boolean m_280296_() { return isSolid(); } // isSolid
        /** blocksMotion: solid, except cobweb and bamboo saplings. */
        public boolean blocksMotion() { return isSolid() && owner.blocksMotionWhenSolid(); }
        public boolean m_280555_() { return blocksMotion(); } // blocksMotion
        public boolean canOcclude() { return owner.properties().canOcclude; }

        public FluidState getFluidState() { return owner.m_5888_(self()); }
        public FluidState m_60819_() { return getFluidState(); } // getFluidState
        public SoundType getSoundType() { return owner.properties().soundType; }
        public SoundType m_60827_() { return getSoundType(); } // getSoundType
        public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties().destroyTime; }
        public float m_60800_(BlockGetter level, BlockPos pos) { return getDestroySpeed(level, pos); } // getDestroySpeed
        public RenderShape getRenderShape() { return owner.m_7514_(self()); }
        public RenderShape m_60799_() { return getRenderShape(); } // getRenderShape

        /**
         * The collision context given to the block is null here, where Minecraft passes an empty
         * collision context.
         */
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return owner.m_5939_(self(), level, pos, null); }
        public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos); } // getCollisionShape

        /** isCollisionShapeFullBlock: the collision box is exactly the unit cube. */
        public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
            VoxelShape s = getCollisionShape(level, pos);
            // Only the shape's bounds are checked, so a shape spanning the cube with a gap inside
            // counts as full here. Minecraft compares the whole shape with the unit cube.
            for (Direction.Axis a : Direction.Axis.values()) if (s.m_83288_(a) > 0 || s.m_83297_(a) < 1) return false;
            return !s.m_83281_();
        }
        public boolean m_60838_(BlockGetter level, BlockPos pos) { return isCollisionShapeFullBlock(level, pos); } // isCollisionShapeFullBlock
        /** isSolidRender: occludes and fills the whole block. */
        public boolean isSolidRender(BlockGetter level, BlockPos pos) { return canOcclude() && isCollisionShapeFullBlock(level, pos); }
        public boolean m_60804_(BlockGetter level, BlockPos pos) { return isSolidRender(level, pos); } // isSolidRender
        /** isFaceSturdy: the face toward {@code face} is fully covered by the collision box. */
        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
            VoxelShape s = getCollisionShape(level, pos);
            if (s.m_83281_()) return false;
            // Only bounds are compared, so a face with a hole in it still counts as sturdy here.
            // Minecraft checks the face's shape itself.
            for (Direction.Axis a : Direction.Axis.values()) {
                if (a == face.m_122434_()) {
                    boolean positive = face.m_122429_() + face.m_122430_() + face.m_122431_() > 0;
                    if (positive ? s.m_83297_(a) < 1 : s.m_83288_(a) > 0) return false;
                } else if (s.m_83288_(a) > 0 || s.m_83297_(a) < 1) return false;
            }
            return true;
        }
        public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) { return isFaceSturdy(level, pos, face); } // isFaceSturdy

        public BlockState rotate(Rotation rotation) { return owner.m_6843_(self(), rotation); }
        public BlockState m_60717_(Rotation rotation) { return rotate(rotation); } // rotate
        public BlockState updateShape(Direction direction, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
            return owner.m_7417_(self(), direction, neighbour, level, pos, neighbourPos);
        }

        /** use: the right-click, answered by the block (the host calls this). */
        public InteractionResult use(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return owner.m_6227_(self(), level, hit.m_82425_(), player, hand, hit);
        }

        @Override public String toString() {
            StringBuilder sb = new StringBuilder(String.valueOf(owner));
            if (!values.isEmpty()) {
                sb.append('[');
                boolean first = true;
                for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    sb.append(e.getKey().getName()).append('=').append(nameOf(e.getKey(), e.getValue()));
                }
                sb.append(']');
            }
            return sb.toString();
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static String nameOf(Property p, Comparable v) { return p.getName(v); }
    }
}
