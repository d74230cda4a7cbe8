// Stand-in for net.minecraft.world.level.levelgen.Heightmap (written from the mod's calls): the top of one kind
// of block per column of a chunk, read from the chunk's stored blocks.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
    private final ChunkAccess chunk;
    private final Types type;

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
    }

    /** update: the map is always read from the blocks, so a placed block needs no bookkeeping. */
    public boolean m_64249_(int x, int y, int z, BlockState state) {
        return type.test(state) && y + 1 > m_64242_(x, z) - 1;
    }

    /** getFirstAvailable: the y just above the highest matching block of local column (x, z). */
    public int m_64242_(int x, int z) {
        return chunk.firstAvailable(type, x & 15, z & 15);
    }

    public Types type() { return type; }

    private static boolean blocksMotion(BlockState s) { return s.m_280555_(); }
    private static boolean hasFluid(BlockState s) { return !s.m_60819_().m_76178_(); }

    public enum Types {
        WORLD_SURFACE_WG(s -> !s.m_60795_()),
        WORLD_SURFACE(s -> !s.m_60795_()),
        OCEAN_FLOOR_WG(Heightmap::blocksMotion),
        OCEAN_FLOOR(Heightmap::blocksMotion),
        MOTION_BLOCKING(s -> blocksMotion(s) || hasFluid(s)),
        MOTION_BLOCKING_NO_LEAVES(s -> (blocksMotion(s) || hasFluid(s)) && !(s.m_60734_() instanceof LeavesBlock));

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) {
            this.opaque = opaque;
        }

        /** Whether this kind of map counts {@code state} as ground. */
        public boolean test(BlockState state) { return state != null && opaque.test(state); }
    }
}
