package xyz.sysaro.roadtolaughtale.world.features;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraftforge.server.ServerLifecycleHooks;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.compat.OmpWorldCompat;
import xyz.sysaro.roadtolaughtale.config.RTLConfig;
import xyz.sysaro.roadtolaughtale.world.ocean.OceanWorldgen;

/**
 * The Ohara island: a low dome of ground roughly a hundred blocks across,
 * rising to a core hill where the trunk of the ruined tree stands around the
 * library, with a vault buried below it.
 *
 * The position is seed-deterministic and kept apart from other islands,
 * including the story island.
 */
public final class OharaLayout {

    /** Radius of the dome. */
    public static final int RADIUS = 54;
    /** Radius of the plateau around the core hill. */
    public static final int PLATEAU_RADIUS = 40;
    /** Radius of the core hill. */
    public static final int CORE_RADIUS = 22;
    /** Base height every island height is measured from. */
    public static final int BASE_Y = 64;
    /** Lift of the core hill's crest. */
    public static final int CORE_LIFT = 7;
    /** Lift of the plateau. */
    public static final int PLATEAU_LIFT = 4;

    /**
     * Candidates land between 5000 and 6500 blocks from the origin.
     */
    private static final int MIN_DISTANCE = 5000;
    private static final int MAX_DISTANCE = 6500;
    /** Layout candidates tried before settling for the first clear one. */
    private static final int CANDIDATES = 16;
    /** Candidates scored under strict island placement. */
    private static final int CANDIDATES_STRICT = 64;
    /** Breathing room from other islands. */
    private static final int ISLAND_GAP = 400;

    /** Per-layout cache: the real placement is expensive. */
    private static final Map<Key, int[]> RESOLVED = new ConcurrentHashMap<>();

    private OharaLayout() {
    }

    /** With OMP present, the placed position of its starter island. */
    @Nullable
    private static int[] ompCenter() {
        if (!OmpWorldCompat.isAvailable()) {
            return null;
        }
        OmpWorldCompat.Place home = OmpWorldCompat.place("starter_west_blue");
        // A null place still yields a fixed pair rather than null, so the seed layout is never
        // used while OMP is present.
        return home != null ? new int[]{home.centerX(), home.centerZ()} : new int[]{29000000, 29000000};
    }

    /**
     * The Ohara center for a seed alone: resolved through the running
     * server's overworld when its seed matches, otherwise the first candidate.
     */
    public static int[] center(long seed) {
        // Precedence: OMP, then the fixed config position, then the running overworld, then
        // candidate 0.
        int[] omp = ompCenter();
        if (omp != null) {
            return omp;
        }
        int[] fixed = RTLConfig.islands().fixedOharaXZ();
        if (fixed != null) {
            return fixed;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            ServerLevel overworld = server.m_129783_();
            // For any other seed the result is candidate 0, which need not be where chunk
            // generation puts the island.
            if (overworld != null && overworld.m_7328_() == seed) {
                return center(overworld);
            }
        }
        return candidate(seed, 0);
    }

    /**
     * The Ohara center for the given level. Uses the same placement data as
     * chunk generation, so both always agree.
     */
    public static int[] center(ServerLevel overworld) {
        return center(overworld.m_7328_(), overworld.m_7726_().m_8481_(),
                overworld.m_7726_().m_214994_(), overworld);
    }

    /**
     * Ohara's real position: the first of {@link #CANDIDATES} candidates that
     * keeps clear of other islands and the story island and sits in open
     * ocean; failing that, the first clear candidate, else the first
     * candidate. Under strict island placement the candidates are scored
     * instead.
     */
    public static int[] center(long seed, ChunkGenerator gen,
            RandomState rs, LevelHeightAccessor heights) {
        int[] omp = ompCenter();
        if (omp != null) {
            return omp;
        }
        RTLConfig.IslandSettings islands = RTLConfig.islands();
        int[] fixed = islands.fixedOharaXZ();
        if (fixed != null) {
            return fixed;
        }
        // The resolve is expensive, so results are cached per generator
        // instance, seed, island settings and ocean placement.
        Key cacheKey = new Key(System.identityHashCode(gen), seed, islands, OceanWorldgen.placement());
        int[] hit = RESOLVED.get(cacheKey);
        // The strict result is stored at once, so the non-strict search below is skipped for it.
        if (hit == null && OceanWorldgen.strictIslands()) {
            hit = strictCenter(seed, gen, rs, heights);
            // Past 64 entries the whole map is cleared rather than evicted one entry at a time.
            if (RESOLVED.size() > 64) {
                RESOLVED.clear();
            }
            RESOLVED.put(cacheKey, hit);
        }
        if (hit == null) {
            int[] terrainFallback = null;
            for (int i = 0; i < CANDIDATES; i++) {
                int[] c = candidate(seed, i);
                // Another island within RADIUS + ISLAND_GAP = 454 blocks rules a candidate out.
                if (!RoadIslandLayout.islandsNear(seed, gen, rs, heights, c[0], c[1],
                        RADIUS + ISLAND_GAP).isEmpty()) {
                    continue;
                }
                if (StoryIslandLayout.blocks(seed, gen, rs, heights, c[0], c[1], RADIUS)) {
                    continue;
                }
                // The first candidate clear of islands is remembered even if it fails the ocean
                // checks.
                if (terrainFallback == null) {
                    terrainFallback = c;
                }
                // Both open-ocean checks must pass for a candidate to be taken.
                if (RoadIslandLayout.isOpenOcean(gen, rs, heights, c[0], c[1], 48, 12)
                        && RoadIslandLayout.isOpenOcean(gen, rs, heights, c[0], c[1], 26, 6)) {
                    hit = c;
                    break;
                }
            }
            if (hit == null) {
                hit = terrainFallback != null ? terrainFallback : candidate(seed, 0);
            }
            if (RESOLVED.size() > 64) {
                RESOLVED.clear();
            }
            RESOLVED.put(cacheKey, hit);
        }
        // a cached array must never be shared out for mutation
        return hit.clone();
    }

    /** Cache key: the full placement context a real resolve depends on. */
    private record Key(int generatorId, long seed, RTLConfig.IslandSettings islands, OceanWorldgen.Placement placement) {
    }

    /**
     * Scores the strict placement candidates and keeps the best one, stopping
     * early once a candidate reaches the perfect score.
     */
    private static int[] strictCenter(long seed, ChunkGenerator gen,
            RandomState rs, LevelHeightAccessor heights) {
        int[] acceptable = null;
        // Starting at -1 lets any real score win the first comparison.
        int bestScore = -1;
        for (int i = 0; i < CANDIDATES_STRICT; i++) {
            int[] c = candidate(seed, i);
            if (!RoadIslandLayout.islandsNear(seed, gen, rs, heights, c[0], c[1],
                    RADIUS + ISLAND_GAP).isEmpty()) {
                continue;
            }
            if (StoryIslandLayout.blocks(seed, gen, rs, heights, c[0], c[1], RADIUS)) {
                continue;
            }
            int score = RoadIslandLayout.seaScore(gen, rs, heights, c[0], c[1], RADIUS, RADIUS, bestScore);
            // A strict greater-than keeps the earlier candidate on ties.
            if (score > bestScore) {
                acceptable = c;
                bestScore = score;
                if (score >= RoadIslandLayout.perfectScore()) {
                    break;
                }
            }
        }
        // With every candidate blocked, bestScore stays -1, so the log below always fires.
        if (acceptable == null) {
            acceptable = candidate(seed, 0);
        }
        if (bestScore < RoadIslandLayout.openScore()) {
            RoadToLaughTale.LOGGER.info("Ohara : pas de pleine mer parfaite, meilleur emplacement garde ({} {}, score {}/{}).",
                    acceptable[0], acceptable[1], bestScore, RoadIslandLayout.openScore());
        }
        return acceptable;
    }

    /** Deterministic candidate: a seed-rolled compass point between 5000 and 6500 blocks out. */
    private static int[] candidate(long seed, int index) {
        // Index 0 uses salts 71/72; later indices use 170 + 2i and 171 + 2i, so i = 1 gives
        // 172/173, and no two candidates share a salt.
        int salt = index == 0 ? 71 : 170 + 2 * index;
        int lenSalt = index == 0 ? 72 : 171 + 2 * index;
        double a = RoadIslandLayout.hash01(seed, 0, 0, salt) * Math.PI * 2.0D;
        // Example: a length hash of 0.5 gives 5000 + 0.5 * 1500 = 5750 blocks.
        double r = MIN_DISTANCE + RoadIslandLayout.hash01(seed, 0, 0, lenSalt) * (MAX_DISTANCE - MIN_DISTANCE);
        return new int[]{(int) Math.round(Math.cos(a) * r), (int) Math.round(Math.sin(a) * r)};
    }

    /**
     * Terrain height of exactly this column (Integer.MIN_VALUE outside the
     * island). The rim is noise-eroded so the shore is a coastline rather than
     * a disc; a rough heightfield then sets the plateau apart from the core
     * hill.
     */
    public static int surfaceAt(long seed, int centerX, int centerZ, int x, int z) {
        double dx = x - centerX;
        double dz = z - centerZ;
        double r = Math.sqrt(dx * dx + dz * dz);
        // The disc is cut off at RADIUS before erosion, so noise can pull the shore inward but
        // never push it past 54.
        if (r > RADIUS) {
            return Integer.MIN_VALUE;
        }
        // Noise shifts the radius by up to about 3.5 blocks either way; e may be negative near the
        // center, which still counts as core.
        double e = r - 3.5D * noise(seed, x, z);

        // The bands meet without steps: 7 - 3 = PLATEAU_LIFT at e 40, 4 - 5 = -1 at e 48, and the
        // rim falls to -4. Changing a lift constant breaks this. Example: e = 31 gives t = 0.5,
        // lift 5.5, which rounds to Y 70.
        double lift;
        if (e <= CORE_RADIUS) {
            lift = CORE_LIFT;
        } else if (e <= PLATEAU_RADIUS) {
            double t = (e - CORE_RADIUS) / (double) (PLATEAU_RADIUS - CORE_RADIUS);
            lift = CORE_LIFT - 3.0D * smooth(t);
        } else if (e <= RADIUS - 6) {
            double t = (e - PLATEAU_RADIUS) / (double) (RADIUS - 6 - PLATEAU_RADIUS);
            lift = PLATEAU_LIFT - 5.0D * smooth(t);
        } else {
            double t = (e - (RADIUS - 6)) / 6.0D;
            lift = -1.0D - 3.0D * smooth(t);
        }
        return BASE_Y + (int) Math.round(lift);
    }

    /** Floor height of the core, where the trunk and library stand. */
    public static int coreY() {
        return BASE_Y + CORE_LIFT;
    }

    /** Whether a chunk can contain any column of the island, with a small margin. */
    public static boolean chunkTouches(int chunkMinX, int chunkMinZ, int centerX, int centerZ) {
        // Clamping the center into the chunk's 0..15 range gives the chunk's nearest column.
        int nearestX = Math.max(chunkMinX, Math.min(centerX, chunkMinX + 15));
        int nearestZ = Math.max(chunkMinZ, Math.min(centerZ, chunkMinZ + 15));
        // Long math keeps the squares from overflowing at far centers such as 29000000.
        long dx = nearestX - centerX;
        long dz = nearestZ - centerZ;
        return dx * dx + dz * dz <= (long) (RADIUS + 2) * (RADIUS + 2);
    }

    private static double smooth(double t) {
        // Clamped smoothstep: 0 maps to 0, 0.5 to 0.5, and 1 to 1.
        t = Math.max(0.0D, Math.min(1.0D, t));
        return t * t * (3.0D - 2.0D * t);
    }

    /** Smooth value noise in roughly [-1, 1]. */
    private static double noise(long seed, int x, int z) {
        // A scale of 0.05 makes each lattice cell 20 blocks wide.
        double scale = 0.05D;
        double fx = x * scale;
        double fz = z * scale;
        // Math.floor keeps negative coordinates in the correct cell.
        int ix = (int) Math.floor(fx);
        int iz = (int) Math.floor(fz);
        double tx = smooth(fx - ix);
        double tz = smooth(fz - iz);
        double v00 = RoadIslandLayout.hash01(seed, ix, iz, 73) * 2.0D - 1.0D;
        double v10 = RoadIslandLayout.hash01(seed, ix + 1, iz, 73) * 2.0D - 1.0D;
        double v01 = RoadIslandLayout.hash01(seed, ix, iz + 1, 73) * 2.0D - 1.0D;
        double v11 = RoadIslandLayout.hash01(seed, ix + 1, iz + 1, 73) * 2.0D - 1.0D;
        // Interpolation stays within the four corner values, so the range is that of the corners.
        double a = v00 + (v10 - v00) * tx;
        double b = v01 + (v11 - v01) * tx;
        return a + (b - a) * tz;
    }
}
