// Stand-in for net.minecraft.world.level.chunk.ChunkAccess (written from the mod's calls): one 16-wide column of
// sections holding block states and block entities; heightmaps are read from the stored blocks.
package net.minecraft.world.level.chunk;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess implements BlockGetter, LevelHeightAccessor {
    protected final ChunkPos chunkPos;
    protected final int minY;
    protected final int height;
    protected final LevelChunkSection[] sections;
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    private final int[][] tops = new int[Heightmap.Types.values().length][256]; // firstAvailable per column; UNKNOWN until read
    private static final int UNKNOWN = Integer.MIN_VALUE;
    private static final Heightmap.Types[] TYPES = Heightmap.Types.values();
    private boolean anyKnown;

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor heights) {
        this.chunkPos = pos;
        this.minY = heights.m_141937_();
        this.height = heights.m_141928_();
        this.sections = new LevelChunkSection[m_151559_()];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection();
            sections[i].owner = this;
            sections[i].bottomY = m_151566_(i) << 4;
        }
        for (int[] t : tops) java.util.Arrays.fill(t, UNKNOWN);
    }

    public ChunkPos m_7697_() { return chunkPos; } // getPos
    @Override public int m_141937_() { return minY; }
    @Override public int m_141928_() { return height; }

    public LevelChunkSection m_183278_(int index) { return sections[index]; } // getSection

    /** getOrCreateHeightmapUnprimed: a view of one heightmap kind over this chunk. */
    public Heightmap m_6005_(Heightmap.Types type) { return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t)); }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        int y = pos.m_123342_();
        if (m_151562_(y)) return LevelAccessor.air();
        return sections[m_151564_(y)].m_62982_(pos.m_123341_(), y, pos.m_123343_());
    }

    /**
     * setBlockState: stores the state and drops a block entity whose block went away; returns the old state, or
     * null when nothing changed (or the position is outside the chunk's height).
     */
    @Nullable
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean moved) {
        int y = pos.m_123342_();
        if (m_151562_(y)) return null;
        BlockState old = sections[m_151564_(y)].m_62991_(pos.m_123341_(), y, pos.m_123343_(), state, false);
        if (old == state || old.equals(state)) return null;
        if (old.m_60734_() != state.m_60734_()) blockEntities.remove(pos.m_7949_());
        return old;
    }

    @Nullable
    @Override
    public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos.m_7949_()); }

    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }

    /** Keeps {@code be} at {@code pos}. */
    public void setBlockEntity(BlockPos pos, BlockEntity be) { blockEntities.put(pos.m_7949_(), be); }

    /** The y just above the highest block of the heightmap kind in local column (x, z); minY when none. */
    public int firstAvailable(Heightmap.Types type, int x, int z) {
        int[] known = tops[type.ordinal()];
        if (known[z << 4 | x] == UNKNOWN) known[z << 4 | x] = scan(type, x, z);
        anyKnown = true;
        return known[z << 4 | x];
    }

    /** A block of local column (x, z) became {@code state}: the known heights there follow. */
    void blockChanged(int x, int y, int z, BlockState state) {
        if (!anyKnown) return;
        for (Heightmap.Types type : TYPES) {
            int[] known = tops[type.ordinal()];
            int top = known[z << 4 | x];
            if (top == UNKNOWN) continue;
            if (type.test(state)) { if (y + 1 > top) known[z << 4 | x] = y + 1; }
            else if (y + 1 == top) known[z << 4 | x] = UNKNOWN;
        }
    }

    private int scan(Heightmap.Types type, int x, int z) {
        for (int s = sections.length - 1; s >= 0; s--) {
            LevelChunkSection section = sections[s];
            if (section.m_188008_()) continue;
            int base = m_151566_(s) << 4;
            for (int ly = 15; ly >= 0; ly--) {
                if (type.test(section.m_62982_(x, ly, z))) return base + ly + 1;
            }
        }
        return minY;
    }
}
