// Stand-in for net.minecraft.server.level.WorldGenRegion (written from the mod's calls): what generation writes
// through for one chunk. Blocks go to the ServerLevel's store; a neighbour chunk touched gets its terrain made
// first but is not decorated from here (that happens when it is itself needed), so generation cannot recurse.
package net.minecraft.server.level;

import java.util.List;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * Gives generation for one chunk a world view that reads and writes blocks through the
 * ServerLevel's chunks, fetched with chunkAt(..., false), and a random seeded from the world seed
 * and centre chunk.
 */
public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final ChunkAccess center;
    private final RandomSource random;

    public WorldGenRegion(ServerLevel level, ChunkAccess center) {
        this.level = level;
        this.center = center;
        ChunkPos pos = center.m_7697_();
        this.random = RandomSource.m_216335_(level.m_7328_() ^ pos.m_45588_() * 341873128712L);
    }

    private LevelChunk chunk(BlockPos pos) { return level.chunkAt(pos.m_123341_() >> 4, pos.m_123343_() >> 4, false); }

    @Override public ServerLevel m_6018_() { return level; } // getLevel
    @Override public long m_7328_() { return level.m_7328_(); } // getSeed
    @Override public int m_141928_() { return level.m_141928_(); }
    @Override public int m_141937_() { return level.m_141937_(); }
    @Override public int m_5736_() { return level.m_5736_(); }
    @Override public RandomSource m_213780_() { return random; }
    @Override @Nullable public MinecraftServer m_7654_() { return level.m_7654_(); }
    @Override public boolean m_5776_() { return false; }
    @Override public Difficulty m_46791_() { return level.m_46791_(); }
    @Override public ChunkSource m_7726_() { return level.m_7726_(); }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return m_151570_(pos) ? LevelAccessor.air() : chunk(pos).m_8055_(pos);
    }

    @Nullable
    @Override
    public BlockEntity m_7702_(BlockPos pos) { return m_151570_(pos) ? null : chunk(pos).m_7702_(pos); }

    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (m_151570_(pos) || state == null || chunk(pos).restored()) return false; // a chunk read back from disk stays as saved
        return level.storeBlock(chunk(pos), pos, state, flags);
    }

    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        return level.chunkAt(x >> 4, z >> 4, false).firstAvailable(type, x & 15, z & 15);
    }

    /**
     * Any chunk is returned here, whereas Minecraft throws for a chunk outside the region.
     */
    @Override public ChunkAccess m_6325_(int x, int z) { return level.chunkAt(x, z, false); }
    /**
     * Always true here; Minecraft answers true only for chunks inside the region.
     */
    @Override public boolean m_7232_(int x, int z) { return true; }

    @Override public boolean m_7967_(Entity entity) { return level.m_7967_(entity); }
    @Override public List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> test) { return level.m_6249_(except, box, test); }
    @Override public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> test) { return level.m_6443_(type, box, test); }
    @Override public List<ServerPlayer> m_6907_() { return level.m_6907_(); }
}
