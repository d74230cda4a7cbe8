/*
 * Works out, caches and answers queries about where the story islands sit in the overworld.
 * `compute` places them in a fixed order: hand-pinned islands first, then Water 7, Alabasta,
 * Skypiea and Sabaody, each in its own quarter of a seed-rotated compass. Fishman Island follows
 * in a ring around Sabaody, and Enies Lobby last, in a cone off Water 7. Each candidate spot is
 * dropped if it crowds an island already taken; otherwise `RoadIslandLayout.seaScore` rates it and
 * the best one wins. The finished list is indexed by island ordinal and kept in a shared,
 * lock-guarded LRU map, so every query method reuses one list per world setup, filtered by
 * `generated` and `isAvailable`.
 */
package xyz.sysaro.roadtolaughtale.world.features;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.compat.OmpWorldCompat;
import xyz.sysaro.roadtolaughtale.compat.SkyIslandCompat;
import xyz.sysaro.roadtolaughtale.config.RTLConfig;
import xyz.sysaro.roadtolaughtale.story.LorePoneglyph;
import xyz.sysaro.roadtolaughtale.world.ocean.OceanWorldgen;

public final class StoryIslandLayout {
    /**
     * Open water, in blocks, kept between the reaches of two islands, or between an island and the
     * radius tested by `blocks`; a partner island in `tooClose` uses its own gap instead.
     */
    public static final int GAP = 800;
    private static final int CANDIDATES = 48;
    /**
     * Strict island mode tries twice as many candidate spots per island.
     */
    private static final int CANDIDATES_STRICT = 96;
    /**
     * Largest angular offset, in radians, from a sector's centre line: ±0.55 is about ±31.5°,
     * inside the ±45° of a 90° sector, so candidates stay in their quarter.
     */
    private static final double JITTER = 0.55;

    /**
     * One island's centre and core radius; `contains` uses the core only, while spacing uses the
     * larger `reach`.
     */
    public record Placed(StoryIsland island, int x, int z, int radius) {
        public long distanceSq(int px, int pz) {
            // Long maths keeps squares from overflowing: a 50,000-block offset squared is 2.5e9,
            // past the int range.
            long dx = (long) px - x;
            long dz = (long) pz - z;
            return dx * dx + dz * dz;
        }

        public boolean contains(int px, int pz) {
            // The boundary is inclusive: a point exactly `radius` from the centre counts as
            // inside.
            return distanceSq(px, pz) <= (long) radius * radius;
        }

        public int reach() {
            // Footprint for spacing: core radius plus the island's annex, plus 230 more when story
            // islets are on and this island has them.
            return radius + island.annex()
                    + (OceanWorldgen.storyIslets() && StoryIslets.has(island) ? 230 : 0);
        }
    }

    /**
     * Order matters: index i picks sector `(i + offset) % 4` and seeds the hashes, so reordering
     * moves islands in every world.
     */
    private static final StoryIsland[] SECTORED = {StoryIsland.WATER_7, StoryIsland.ALABASTA, StoryIsland.SKYPIEA, StoryIsland.SABAODY};
    private static final int PLACED_MAX = 64;
    /**
     * The third argument `true` gives access order, so `get` also reorders entries; with
     * `removeEldestEntry` this evicts the least recently used entry past 64. The map is not
     * thread-safe, so every access locks on it.
     */
    private static final Map<Key, List<Placed>> PLACED = new LinkedHashMap<>(PLACED_MAX, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Key, List<Placed>> eldest) {
            return size() > PLACED_MAX;
        }
    };

    private StoryIslandLayout() {}

    /** L'overworld vanilla genere le terrain DES iles ; sous OMP le monde les porte deja. */
    public static boolean generated() {
        return RTLConfig.storyIslands().enabled() && !OmpWorldCompat.isAvailable();
    }

    /**
     * True quand l'ile doit reellement exister : terrain vanilla genere (pas d'OMP) et, si Sky Island
     * est charge, Skypiea reserve au sky realm.
     */
    public static boolean isAvailable(StoryIsland island) {
        // Skypiea is dropped only when Sky Island is loaded and the sky realm is off; every other
        // island needs just `generated()`.
        return generated() && (island != StoryIsland.SKYPIEA || !SkyIslandCompat.isLoaded() || OceanWorldgen.skyRealm());
    }

    /** Iles reellement generees au monde ACTUEL (vide sous OMP). */
    public static List<Placed> all(ServerLevel level) {
        if (!generated()) return List.of();
        List<Placed> result = new ArrayList<>(StoryIsland.ALL.length);
        // Layout is always read from the overworld, even when called from another dimension.
        for (Placed placed : placed(overworld(level))) if (isAvailable(placed.island())) result.add(placed);
        return result;
    }

    @Nullable
    public static Placed at(ServerLevel level, int x, int z) {
        Placed best = null;
        for (Placed placed : all(level)) {
            if (!placed.contains(x, z)) continue;
            // The strict `<` keeps the earlier island on a tie, so overlapping cores resolve by
            // ordinal order; null when no core contains the point.
            if (best == null || placed.distanceSq(x, z) < best.distanceSq(x, z)) best = placed;
        }
        return best;
    }

    /** Emplacement dans le monde courant, null si l'ile n'y est pas generee. */
    @Nullable
    public static Placed of(ServerLevel level, StoryIsland island) {
        return isAvailable(island) ? placedOf(level, island) : null;
    }

    /** Emplacement THEORIQUE d'une ile, meme si elle n'est pas generee dans ce monde. */
    public static Placed placedOf(ServerLevel level, StoryIsland island) {
        // Valid because `compute` fills its array by ordinal; there is no availability check here.
        return placed(overworld(level)).get(island.ordinal());
    }

    /** Coordonnees ABSOLUES du NPC nomme. Null si l'ile est absente ou le role null. */
    @Nullable
    public static BlockPos npcSpot(ServerLevel level, StoryIsland island, String role) {
        if (!isAvailable(island) || role == null) return null;
        return plan(level, island).spot(role);
    }

    /** Roles poses sur cette ile. */
    public static List<String> roles(ServerLevel level, StoryIsland island) {
        // Unlike `npcSpot`, this is not filtered by availability, so it lists roles even for an
        // island that is not generated.
        return List.copyOf(plan(level, island).spots.keySet());
    }

    private static StoryPlan plan(ServerLevel level, StoryIsland island) {
        ServerLevel overworld = overworld(level);
        // A plan is rebuilt on every call from the overworld seed and the island's theoretical
        // placement.
        return StoryPlan.of(overworld.m_7328_(), placedOf(overworld, island),
                overworld.m_7726_().m_8481_().m_6337_());
    }

    /**
     * Piliers HEBERGES par le monde genere, selon les iles presentes. Sous OMP aucun pilier
     * n'est promu.
     */
    public static Set<LorePoneglyph> hostedLore() {
        Set<LorePoneglyph> hosted = EnumSet.noneOf(LorePoneglyph.class);
        // Under OMP the set stays empty, even if Ohara is enabled.
        if (OmpWorldCompat.isAvailable()) return hosted;
        if (isAvailable(StoryIsland.ALABASTA)) {
            hosted.add(LorePoneglyph.PLUTON);
            hosted.add(LorePoneglyph.TWENTY_KINGS);
        }
        if (isAvailable(StoryIsland.SKYPIEA)) {
            hosted.add(LorePoneglyph.VOICE_OF_ALL_THINGS);
            hosted.add(LorePoneglyph.URANUS);
        }
        if (isAvailable(StoryIsland.FISHMAN_ISLAND)) {
            hosted.add(LorePoneglyph.JOY_BOY);
            hosted.add(LorePoneglyph.POSEIDON);
        }
        // Ohara depends only on its own config switch, not on `generated()`.
        if (RTLConfig.spawnOhara()) hosted.add(LorePoneglyph.ERASURE);
        return hosted;
    }

    public static List<Placed> placed(long seed, ChunkGenerator generator, RandomState randomState, LevelHeightAccessor heights) {
        RTLConfig.StorySettings settings = RTLConfig.storyIslands();
        // The generator is keyed by identity hash, so two distinct generator instances get
        // separate entries even with equal settings.
        Key key = new Key(System.identityHashCode(generator), seed, settings, OceanWorldgen.placement());
        List<Placed> cached;
        // `get` reorders the access-ordered map, which is why the read is locked too.
        synchronized (PLACED) { cached = PLACED.get(key); }
        if (cached != null) return cached;
        // Computed outside the lock so slow sea scoring does not block other threads; two threads
        // may compute the same key at once.
        List<Placed> computed = compute(seed, generator, randomState, heights, settings);
        synchronized (PLACED) {
            // The first list stored wins and later results are discarded, so all callers share one
            // instance.
            List<Placed> existing = PLACED.putIfAbsent(key, computed);
            return existing != null ? existing : computed;
        }
    }

    /** Vrai si la case est trop proche d'une ile reellement generee. */
    public static boolean blocks(long seed, ChunkGenerator generator, RandomState randomState,
                                 LevelHeightAccessor heights, int x, int z, int radius) {
        if (!generated()) return false;
        for (Placed placed : placed(seed, generator, randomState, heights)) {
            // Example: reach 300, radius 100 gives a gap of 1200; a point 1100 blocks from the
            // centre is blocked, one at 1200 is not.
            long gap = (long) placed.reach() + radius + GAP;
            if (placed.distanceSq(x, z) < gap * gap) return true;
        }
        return false;
    }

    private static List<Placed> placed(ServerLevel overworld) {
        return placed(overworld.m_7328_(), overworld.m_7726_().m_8481_(),
                overworld.m_7726_().m_214994_(), overworld);
    }

    /** Les iles vivent dans l'overworld ; sans serveur ou overworld, le niveau donne est garde. */
    private static ServerLevel overworld(ServerLevel level) {
        MinecraftServer server = level.m_7654_();
        // `server` may be null; the given level is then used as is.
        ServerLevel overworld = server == null ? null : server.m_129783_();
        return overworld != null ? overworld : level;
    }

    private static List<Placed> compute(long seed, ChunkGenerator generator, RandomState randomState,
                                        LevelHeightAccessor heights, RTLConfig.StorySettings settings) {
        Placed[] result = new Placed[StoryIsland.ALL.length];
        List<Placed> taken = new ArrayList<>();
        // The count is read once per compute, but strict mode is not part of the cache key.
        int candidates = OceanWorldgen.strictIslands() ? CANDIDATES_STRICT : CANDIDATES;

        // Les iles epinglees a la main gardent leur place, elles bloquent les voisines.
        for (StoryIsland island : StoryIsland.ALL) {
            // Pinned coordinates are x then z; pinned islands skip scoring and the spacing checks.
            int[] fixed = settings.fixed(island);
            if (fixed != null) {
                result[island.ordinal()] = new Placed(island, fixed[0], fixed[1], island.radius());
                taken.add(result[island.ordinal()]);
            }
        }

        // Rose des vents deterministe : chaque ile tombe dans un secteur distinct.
        double rotation = RoadIslandLayout.hash01(seed, 0, 0, 900) * Math.PI * 2.0;
        // Maps a hash in [0, 1) to a sector offset of 0 to 3.
        int offset = (int) (RoadIslandLayout.hash01(seed, 0, 0, 901) * 4.0);
        for (int i = 0; i < SECTORED.length; i++) {
            StoryIsland island = SECTORED[i];
            if (result[island.ordinal()] != null) continue;
            // Example: offset 2 and Sabaody (i = 3) give sector 1, so its angle is rotation + π/2
            // ± jitter.
            int sector = (i + offset) % 4;
            int min = settings.min(island);
            int span = settings.max(island) - min;
            Placed best = null;
            Placed first = null;
            int bestScore = -1;
            for (int k = 0; k < candidates; k++) {
                double jitter = (RoadIslandLayout.hash01(seed, i, k, 902) * 2.0 - 1.0) * JITTER;
                double angle = rotation + sector * (Math.PI / 2.0) + jitter;
                // Distance from the origin, drawn in [min, max) of this island's settings.
                double dist = min + RoadIslandLayout.hash01(seed, i, k, 903) * span;
                Placed candidate = new Placed(island, (int) Math.round(Math.cos(angle) * dist),
                        (int) Math.round(Math.sin(angle) * dist), island.radius());
                // The first candidate is kept as a fallback when every candidate crowds a taken
                // island.
                if (first == null) first = candidate;
                if (tooClose(candidate, taken, null, 0)) continue;
                // `bestScore` is passed as the floor so scoring can stop early once a spot cannot
                // beat it.
                int score = score(island, generator, randomState, heights, candidate, bestScore);
                if (score > bestScore) {
                    best = candidate;
                    bestScore = score;
                    // A perfect sea score ends the search, so later candidates are never tried.
                    if (score >= RoadIslandLayout.perfectScore()) break;
                }
            }
            // The fallback is used even though it failed the spacing test.
            if (best == null) best = first;
            logIfNotOpen(best, bestScore);
            result[island.ordinal()] = best;
            taken.add(best);
        }

        // Fishman : jamais loin de Sabaody.
        StoryIsland fishman = StoryIsland.FISHMAN_ISLAND;
        if (result[fishman.ordinal()] == null) {
            Placed sabaody = result[StoryIsland.SABAODY.ordinal()];
            int gapMin = settings.min(fishman);
            int gapMax = settings.max(fishman);
            Placed best = null;
            Placed first = null;
            int bestScore = -1;
            for (int k = 0; k < candidates; k++) {
                double angle = RoadIslandLayout.hash01(seed, 7, k, 904) * Math.PI * 2.0;
                // Centre-to-centre distance: both radii plus a gap drawn in [gapMin, gapMax).
                double gap = sabaody.radius() + fishman.radius() + gapMin + RoadIslandLayout.hash01(seed, 7, k, 905) * (gapMax - gapMin);
                Placed candidate = new Placed(fishman,
                        sabaody.x() + (int) Math.round(Math.cos(angle) * gap),
                        sabaody.z() + (int) Math.round(Math.sin(angle) * gap), fishman.radius());
                if (first == null) first = candidate;
                // Against Sabaody only `gapMin` is required between reaches; every other island
                // still needs `GAP`.
                if (tooClose(candidate, taken, sabaody, gapMin)) continue;
                int score = score(fishman, generator, randomState, heights, candidate, bestScore);
                if (score > bestScore) {
                    best = candidate;
                    bestScore = score;
                    if (score >= RoadIslandLayout.perfectScore()) break;
                }
            }
            result[fishman.ordinal()] = best != null ? best : first;
            logIfNotOpen(result[fishman.ordinal()], bestScore);
            taken.add(result[fishman.ordinal()]);
        }

        // Enies Lobby s'accroche a Water 7 : on le cherche dans un cone autour d'une direction cardinale.
        StoryIsland enies = StoryIsland.ENIES_LOBBY;
        if (result[enies.ordinal()] == null) {
            Placed water7 = result[StoryIsland.WATER_7.ordinal()];
            // `& 3` keeps the quarter in 0 to 3 even if the hash returns exactly 1.0.
            int quarter = (int) (RoadIslandLayout.hash01(seed, water7.x(), water7.z(), 950) * 4.0) & 3;
            int cos = quarter == 0 ? 1 : quarter == 2 ? -1 : 0;
            int sin = quarter == 1 ? 1 : quarter == 3 ? -1 : 0;
            // The heading points opposite the chosen cardinal: quarter 0 gives cos 1, sin 0, so
            // atan2(0, -1) = π, toward −x; quarter 1 gives −π/2, toward −z.
            double heading = Math.atan2(-sin, -cos);
            int min = settings.min(enies);
            int span = settings.max(enies) - min;
            Placed best = null;
            Placed first = null;
            int bestScore = -1;
            for (int k = 0; k < candidates; k++) {
                // Candidates lie within ±0.6 radians of the heading.
                double angle = heading + (RoadIslandLayout.hash01(seed, 8, k, 906) * 2.0 - 1.0) * 0.6;
                double dist = min + RoadIslandLayout.hash01(seed, 8, k, 907) * span;
                Placed candidate = new Placed(enies, water7.x() + (int) Math.round(Math.cos(angle) * dist),
                        water7.z() + (int) Math.round(Math.sin(angle) * dist), enies.radius());
                if (first == null) first = candidate;
                // A zero partner gap only stops Enies Lobby's reach overlapping Water 7's; other
                // islands still need `GAP`.
                if (tooClose(candidate, taken, water7, 0)) continue;
                int score = score(enies, generator, randomState, heights, candidate, bestScore);
                if (score > bestScore) {
                    best = candidate;
                    bestScore = score;
                    if (score >= RoadIslandLayout.perfectScore()) break;
                }
            }
            // Enies Lobby is placed last, so it is not added to `taken`.
            result[enies.ordinal()] = best != null ? best : first;
            logIfNotOpen(result[enies.ordinal()], bestScore);
        }
        RoadToLaughTale.LOGGER.debug("Iles de l'histoire : {}", Arrays.toString(result));
        // The list is immutable and shared through the cache.
        return List.of(result);
    }

    private static boolean tooClose(Placed candidate, List<Placed> taken, @Nullable Placed partner, int partnerGap) {
        for (Placed other : taken) {
            // Only the partner gets the smaller gap; every other taken island needs both reaches
            // plus `GAP`.
            long gap = (long) candidate.reach() + other.reach() + (other == partner ? partnerGap : GAP);
            if (candidate.distanceSq(other.x(), other.z()) < gap * gap) return true;
        }
        return false;
    }

    private static void logIfNotOpen(Placed placed, int score) {
        // This is only logged; the weak spot is still used.
        if (score < RoadIslandLayout.openScore()) {
            RoadToLaughTale.LOGGER.info("Ile {} : pas de pleine mer parfaite, meilleur emplacement garde ({} {}, score {}/{}).",
                    placed.island().getId(), placed.x(), placed.z(), score, RoadIslandLayout.openScore());
        }
    }

    /** {@code floor} : meilleur score deja trouve, transmis a {@code seaScore}. */
    private static int score(StoryIsland island, ChunkGenerator generator, RandomState randomState,
                             LevelHeightAccessor heights, Placed candidate, int floor) {
        // Skypiea et Fishman sondent un rayon fixe, les autres leur propre rayon.
        int probe = switch (island) {
            // These two probe a fixed radius for open sea rather than their own radius.
            case SKYPIEA -> 45;
            case FISHMAN_ISLAND -> 70;
            default -> island.radius();
        };
        return RoadIslandLayout.seaScore(generator, randomState, heights, candidate.x(), candidate.z(),
                probe, island.radius(), floor);
    }

    /**
     * Records compare field by field, so entries match on equal settings and placement values but
     * on the generator's identity hash.
     */
    private record Key(int generator, long seed, RTLConfig.StorySettings settings,
                       OceanWorldgen.Placement placement) {}
}
