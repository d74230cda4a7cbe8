// Stand-in for net.minecraft.world.level.LevelAccessor (written from the mod's calls): read/write access to a
// level's blocks and entities (what Level and WorldGenRegion share). Sounds and particles do nothing.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface LevelAccessor extends BlockGetter {
    // --- blocks ---

    /** setBlock: stores {@code state} at {@code pos}; flags as in Minecraft (2 = send, 16 = no neighbour shape update...). */
    boolean m_7731_(BlockPos pos, BlockState state, int flags);

    /** destroyBlock: breaks the block (no drops are spawned here). */
    default boolean m_46953_(BlockPos pos, boolean drop, @Nullable Entity breaker) {
        BlockState state = m_8055_(pos);
        return !state.m_60795_() && m_7731_(pos, m_6425_(pos).m_76188_(), 3);
    }

    default boolean m_46961_(BlockPos pos, boolean drop) { return m_46953_(pos, drop, null); } // destroyBlock
    default boolean m_46859_(BlockPos pos) { return m_8055_(pos).m_60795_(); } // isEmptyBlock

    /** getHeight: the y just above the highest block of this heightmap kind in column (x, z). */
    int m_6924_(Heightmap.Types type, int x, int z);

    default int getHeight(Heightmap.Types type, int x, int z) { return m_6924_(type, x, z); }
    default BlockPos m_5452_(Heightmap.Types type, BlockPos pos) { // getHeightmapPos
        return new BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_());
    }

    int m_5736_(); // getSeaLevel

    /** canSeeSky: nothing that blocks motion (or holds fluid) above the position. */
    default boolean m_45527_(BlockPos pos) { return pos.m_123342_() >= m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_()); }

    default void m_186469_(BlockPos pos, Fluid fluid, int delay) { } // scheduleTick: fluids do not flow here

    default Holder<Biome> m_204166_(BlockPos pos) { // getBiome
        return m_7726_().biomeAt(pos);
    }

    default Holder<Biome> getBiome(BlockPos pos) { return m_204166_(pos); }

    // --- chunks ---

    ChunkSource m_7726_(); // getChunkSource

    /** getChunk: the chunk at chunk coordinates (x, z), made (and generated) if needed. */
    ChunkAccess m_6325_(int x, int z);

    /** hasChunk: whether chunk (x, z) is loaded (fully generated). */
    boolean m_7232_(int x, int z);

    default boolean hasChunk(int x, int z) { return m_7232_(x, z); }
    default boolean m_46805_(BlockPos pos) { return m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); } // hasChunkAt
    default boolean hasChunkAt(BlockPos pos) { return m_46805_(pos); }
    default boolean m_46749_(BlockPos pos) { return !m_151570_(pos) && m_46805_(pos); } // isLoaded

    // --- entities ---

    boolean m_7967_(Entity entity); // addFreshEntity

    /** getEntities: live entities (not {@code except}) whose box meets {@code box} and that pass the test. */
    List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> test);

    default List<Entity> m_45933_(@Nullable Entity except, AABB box) { return m_6249_(except, box, e -> true); } // getEntities

    /** getEntitiesOfClass: live entities of that class whose box meets {@code box} and that pass the test. */
    <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> test);

    default <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6443_(type, box, e -> true); } // getEntitiesOfClass
    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return m_45976_(type, box); }

    List<? extends Player> m_6907_(); // players

    @Nullable
    default Player m_46003_(UUID id) { // getPlayerByUUID
        for (Player p : m_6907_()) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    /** getNearestPlayer: the closest player within {@code distance} (any distance when negative). */
    @Nullable
    default Player m_5788_(double x, double y, double z, double distance, java.util.function.Predicate<Entity> filter) {
        Player best = null;
        double bestSq = Double.MAX_VALUE;
        for (Player p : m_6907_()) {
            if (p.m_5833_() || (filter != null && !filter.test(p))) continue;
            double d = p.m_20275_(x, y, z);
            if ((distance < 0 || d < distance * distance) && d < bestSq) {
                best = p;
                bestSq = d;
            }
        }
        return best;
    }

    @Nullable
    default Player m_45930_(Entity entity, double distance) { // getNearestPlayer
        return m_5788_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), distance, null);
    }

    /** getNearestEntity: the closest entity of that class in the box (other than {@code self}). */
    @Nullable
    default <T extends LivingEntity> T m_45963_(Class<? extends T> type, TargetingConditions conditions, @Nullable LivingEntity self,
                                               double x, double y, double z, AABB box) {
        T best = null;
        double bestSq = Double.MAX_VALUE;
        for (T e : m_6443_(type, box, e -> e != self)) {
            double d = e.m_20275_(x, y, z);
            if (d < bestSq) {
                best = e;
                bestSq = d;
            }
        }
        return best;
    }

    // --- collisions ---

    /** getBlockCollisions: the collision shapes (in world coordinates) of the blocks meeting {@code box}. */
    default Iterable<VoxelShape> m_186434_(@Nullable Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        int x0 = (int) Math.floor(box.f_82288_), x1 = (int) Math.floor(box.f_82291_ - 1.0E-7);
        int y0 = (int) Math.floor(box.f_82289_), y1 = (int) Math.floor(box.f_82292_ - 1.0E-7);
        int z0 = (int) Math.floor(box.f_82290_), z1 = (int) Math.floor(box.f_82293_ - 1.0E-7);
        for (int x = x0; x <= x1; x++) {
            for (int y = Math.max(y0, m_141937_()); y <= Math.min(y1, m_151558_() - 1); y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = m_8055_(pos);
                    if (state.m_60795_()) continue;
                    VoxelShape shape = state.m_60812_(this, pos).m_83216_(x, y, z);
                    for (AABB part : shape.m_83299_()) {
                        if (part.m_82381_(box)) {
                            shapes.add(shape);
                            break;
                        }
                    }
                }
            }
        }
        return shapes;
    }

    default boolean m_45756_(@Nullable Entity entity, AABB box) { return !m_186434_(entity, box).iterator().hasNext(); } // noCollision
    default boolean m_45772_(AABB box) { return m_45756_(null, box); } // noCollision
    default boolean m_45786_(Entity entity) { return m_45756_(entity, entity.m_20191_()); } // noCollision

    // --- world state ---

    RandomSource m_213780_(); // getRandom

    @Nullable MinecraftServer m_7654_(); // getServer

    default MinecraftServer getServer() { return m_7654_(); }

    boolean m_5776_(); // isClientSide

    default Difficulty m_46791_() { return Difficulty.NORMAL; } // getDifficulty

    default DifficultyInstance m_6436_(BlockPos pos) { return new DifficultyInstance(m_46791_(), 0, 0, 0); } // getCurrentDifficultyAt

    default RegistryAccess m_9598_() { return RegistryAccess.GLOBAL; } // registryAccess

    // --- effects (nothing is drawn or heard) ---

    default void m_5594_(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) { } // playSound
    default void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) { }
    default void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) { } // addParticle

    /** The state a chunk holds where nothing was stored. */
    static BlockState air() { return Blocks.f_50016_.m_49966_(); }
}
