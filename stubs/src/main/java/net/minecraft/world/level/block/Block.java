// Stand-in for net.minecraft.world.level.block.Block (written from the mod's calls): a block type with its state
// definition (properties and states), default state, settings, tags and item.
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends net.minecraft.world.level.block.state.BlockBehaviour implements net.minecraft.world.level.ItemLike {
    /** The item placing each block (filled by BlockItem / the items stand-in). */
    public static final Map<Block, Item> ITEM_BY_BLOCK = new ConcurrentHashMap<>();
    /** Block tag membership: tag -> blocks in it (vanilla tables are filled by Blocks; others may add). */
    private static final Map<TagKey<Block>, Set<Block>> TAGS = new ConcurrentHashMap<>();

    protected final StateDefinition<Block, BlockState> f_49792_; // stateDefinition
    private BlockState defaultBlockState;
    private VoxelShape fixedShape;
    private String descriptionId;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        this.f_49792_ = builder.create(BlockState::new);
        m_49959_(f_49792_.m_61090_());
    }

    // ---------------------------------------------------------------- states

    /** createBlockStateDefinition: adds this block's properties (none by default). */
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {}

    /** registerDefaultState */
    protected final void m_49959_(BlockState state) { this.defaultBlockState = state; }

    public final BlockState defaultBlockState() { return defaultBlockState; }
    public final BlockState m_49966_() { return defaultBlockState; } // defaultBlockState
    public StateDefinition<Block, BlockState> getStateDefinition() { return f_49792_; }

    /** getStateForPlacement: the state placed for a placement context (the default state unless overridden). */
    public BlockState m_5573_(BlockPlaceContext context) { return defaultBlockState(); }

    /** updateFromNeighbourShapes: the state after asking it about each of its six neighbours. */
    public static BlockState m_49931_(BlockState state, LevelAccessor level, BlockPos pos) {
        BlockState out = state;
        for (Direction d : Direction.values()) {
            BlockPos np = pos.m_121945_(d);
            out = out.updateShape(d, level.m_8055_(np), level, pos, np);
        }
        return out;
    }

    // ---------------------------------------------------------------- hooks

    /** stepOn: an entity walks on top of the block. */
    public void m_141947_(Level level, BlockPos pos, BlockState state, Entity entity) {}

    /** animateTick: client-side display tick (particles). */
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {}

    /** getBlockPathType (Forge): how mobs path through this block; null = decide from the block. */
    public BlockPathTypes getBlockPathType(BlockState state, BlockGetter level, BlockPos pos, Mob mob) { return null; }

    /** The block entity this block keeps at a position (null: none). The level stores what it returns. */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return null; }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return fixedShape != null ? fixedShape : super.m_5940_(state, level, pos, ctx);
    }

    /** Gives this block a fixed outline (in 1/16ths); used for the vanilla blocks that are not full cubes. */
    Block withShape(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.fixedShape = m_49796_(x1, y1, z1, x2, y2, z2);
        return this;
    }

    /** box: a shape from pixel coordinates (0..16). */
    public static VoxelShape m_49796_(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.m_83048_(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) { return m_49796_(x1, y1, z1, x2, y2, z2); }

    /** Solid as Minecraft decides it: has collision and the collision box is block-sized. */
    public boolean isSolidState(BlockState state) {
        if (!properties.hasCollision) return false;
        VoxelShape shape;
        try {
            shape = m_5939_(state, null, null, null);
        } catch (RuntimeException e) {
            return true; // a shape that needs the level: treat as solid
        }
        if (shape == null || shape.m_83281_()) return false;
        double sx = shape.m_83297_(Direction.Axis.X) - shape.m_83288_(Direction.Axis.X);
        double sy = shape.m_83297_(Direction.Axis.Y) - shape.m_83288_(Direction.Axis.Y);
        double sz = shape.m_83297_(Direction.Axis.Z) - shape.m_83288_(Direction.Axis.Z);
        return (sx + sy + sz) / 3.0 >= 0.7291666666666666 || sy >= 1.0;
    }

    /** Cobwebs and bamboo saplings are solid yet do not block motion. */
    public boolean blocksMotionWhenSolid() { return true; }

    // ---------------------------------------------------------------- names, item, tags

    public ResourceLocation getId() { return BuiltInRegistries.BLOCK.getKey(this); }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = getId();
            descriptionId = id == null ? "block.unregistered" : "block." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    public MutableComponent getName() { return Component.m_237115_(getDescriptionId()); }
    public MutableComponent m_49954_() { return getName(); } // getName

    /** Puts blocks into a block tag. */
    public static void addToTag(TagKey<Block> tag, Block... blocks) {
        Set<Block> set = TAGS.computeIfAbsent(tag, t -> ConcurrentHashMap.newKeySet());
        for (Block b : blocks) set.add(b);
    }

    public static boolean isInTag(Block block, TagKey<Block> tag) {
        Set<Block> set = TAGS.get(tag);
        return set != null && set.contains(block);
    }

    @Override public String toString() {
        ResourceLocation id = getId();
        return "Block{" + (id == null ? getClass().getSimpleName() : id) + "}";
    }

}
