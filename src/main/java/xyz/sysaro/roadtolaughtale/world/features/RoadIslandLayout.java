package xyz.sysaro.roadtolaughtale.world.features;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.compat.OmpWorldCompat;
import xyz.sysaro.roadtolaughtale.config.RTLConfig;
import xyz.sysaro.roadtolaughtale.story.RoadPoneglyph;
import xyz.sysaro.roadtolaughtale.world.ocean.OceanWorldgen;

/**
 * Ou se trouve chaque ile a Poneglyphe. Les iles sont cherchees en pleine mer.
 */
public final class RoadIslandLayout {

    /** Profondeur d'eau minimale, sous le niveau de la mer, pour qu'un sondage compte comme de la mer. */
    public static final int MIN_WATER_DEPTH = 4;

    private static final int UNIQUE_CANDIDATES = 64;
    /** Modes stricts : on essaie plus de candidats. */
    private static final int UNIQUE_CANDIDATES_STRICT = 128;
    private static final double UNIQUE_JITTER = 0.6;
    private static final int SCATTERED_CANDIDATES = 4;
    private static final int SCATTERED_CANDIDATES_STRICT = 6;

    /** Plafond du rayon de recherche en mode disperse. */
    private static final int SCATTERED_SEARCH_LIMIT = 16384;

    /** Marge entre deux iles, en plus de leurs rayons. */
    private static final int ISLAND_GAP = 400;
    private static final int OMP_MARGIN = 16;

    /** Une ile a Poneglyphe : son centre et son rayon. */
    public record Island(RoadPoneglyph road, int x, int z, int radius) {

        public long distanceSq(int px, int pz) {
            // Casting before subtracting keeps the difference from overflowing int near the
            // coordinate limits.
            long dx = (long) px - x;
            long dz = (long) pz - z;
            return dx * dx + dz * dz;
        }

        public boolean contains(int px, int pz) {
            return distanceSq(px, pz) <= (long) radius * radius;
        }

        /** Croise-t-elle ce chunk ? Le point du chunk le plus proche du centre est teste contre un
         *  cercle de rayon+1. */
        public boolean touchesChunk(int chunkMinX, int chunkMinZ) {
            // Clamping the centre into the 16x16 chunk gives its nearest block. Example: centre
            // (100, 0) and chunk min (0, 0) gives (15, 0), 85 blocks away.
            int nearestX = Math.max(chunkMinX, Math.min(x, chunkMinX + 15));
            int nearestZ = Math.max(chunkMinZ, Math.min(z, chunkMinZ + 15));
            return distanceSq(nearestX, nearestZ) <= (long) (radius + 1) * (radius + 1);
        }
    }

    /** Caches des placements, par generateur, graine et reglages. */
    private static final Map<PlacedKey, List<Island>> PLACED = new ConcurrentHashMap<>();
    private static final Map<RegionKey, Optional<Island>> REGIONS = new ConcurrentHashMap<>();
    private static final int CACHE_LIMIT = 4_096;
    public static final int FULL_SCORE = 19;
    private static final int BIOME_PROBES = 29;

    private RoadIslandLayout() {
    }

    /** La taille reelle d'une ile, selon les options de generation. */
    private static int sized(RoadPoneglyph road, int radius) {
        // Precedence matters: Wano and Whole Cake sizes from their own options win over wideSeas,
        // and grandTotto wins over tottoLand. Example with radius 100: Wano 300 or 500, Whole Cake
        // 780 or 420, wideSeas 200 (Elbaph 250), fourBlues Elbaph 160.
        if (road == RoadPoneglyph.WANO && OceanWorldgen.greatWano()) {
            return (int) Math.round(radius * (OceanWorldgen.vastWano() ? 5.0 : 3.0));
        }
        if (road == RoadPoneglyph.WHOLE_CAKE && OceanWorldgen.grandTotto()) {
            return (int) Math.round(radius * 7.8);
        }
        if (road == RoadPoneglyph.WHOLE_CAKE && OceanWorldgen.tottoLand()) {
            return (int) Math.round(radius * 4.2);
        }
        // Mers larges : toutes les iles doublent, Elbaph va jusqu'a x2.5.
        if (OceanWorldgen.wideSeas()) {
            return (int) Math.round(radius * (road == RoadPoneglyph.ELBAPH ? 2.5 : 2.0));
        }
        // Four Blues : seule Elbaph grossit.
        return road == RoadPoneglyph.ELBAPH && OceanWorldgen.fourBlues()
                ? (int) Math.round(radius * 1.6) : radius;
    }

    /** Fraction utilisee pour les oni : plus haute pour les grandes iles (rayon >= 380). */
    public static double oniAt(int radius) {
        return radius >= 380 ? 0.87 : 0.66;
    }

    /** Passe un point de l'espace de construction d'une ile dans le monde.
     *  La rotation est un quart de tour tire de la graine et du centre de l'ile. */
    public static int[] toWorld(long seed, Island island, double u, double v) {
        // quarter is 0 to 3. Rounding cos and sin gives exact integers, so a quarter of 1 maps (u,
        // v) to (-v, u) without drift.
        int quarter = (int) (hash01(seed, island.x(), island.z(), 500) * 4.0) & 3;
        double heading = quarter * Math.PI / 2.0;
        long cos = Math.round(Math.cos(heading)); // 1, 0 ou -1, exactement
        long sin = Math.round(Math.sin(heading));
        return new int[] {
                island.x() + (int) Math.round(u * cos - v * sin),
                island.z() + (int) Math.round(u * sin + v * cos)
        };
    }

    public static int radius() {
        return RTLConfig.islandRadius();
    }

    /**
     * Les iles a portee d'un point de l'Overworld ; avec OMP, ce sont les siennes.
     */
    public static List<Island> islandsNear(ServerLevel level, int x, int z, int searchRadius) {
        if (!Level.f_46428_.equals(level.m_46472_())) {
            return List.of();
        }
        // When OMP is available its islands replace the generated ones; no seed or terrain is
        // used.
        if (OmpWorldCompat.isAvailable()) {
            List<Island> result = new ArrayList<>();
            for (Island island : ompIslands()) {
                if (reaches(island, x, z, searchRadius)) {
                    result.add(island);
                }
            }
            return result;
        }
        return islandsNear(level.m_7328_(), level.m_7726_().m_8481_(), level.m_7726_().m_214994_(),
                level, x, z, searchRadius);
    }

    /**
     * L'ile qui contient ce point, la plus proche du centre s'il y en a plusieurs, ou null.
     */
    @Nullable
    public static Island islandAt(ServerLevel level, int x, int z) {
        Island best = null;
        for (Island island : islandsNear(level, x, z, 0)) {
            // A search radius of 0 keeps only islands whose circle reaches the point. On equal
            // distances the first in list order stays.
            if (island.contains(x, z) && (best == null || island.distanceSq(x, z) < best.distanceSq(x, z))) {
                best = island;
            }
        }
        return best;
    }

    /**
     * Les iles a portee d'un point, selon le mode configure.
     */
    public static List<Island> islandsNear(long seed, ChunkGenerator generator, RandomState randomState,
                                           LevelHeightAccessor heights, int x, int z, int searchRadius) {
        RTLConfig.IslandSettings settings = RTLConfig.islands();
        Terrain terrain = new Terrain(generator, randomState, heights);
        if (settings.mode() == RTLConfig.IslandMode.SCATTERED) {
            return scatteredNear(seed, terrain, settings, x, z, searchRadius);
        }
        List<Island> result = new ArrayList<>(4);
        for (Island island : placed(seed, terrain, settings)) {
            if (reaches(island, x, z, searchRadius)) {
                result.add(island);
            }
        }
        return result;
    }

    /**
     * Les iles fournies par OMP, agrandies d'une marge.
     */
    public static List<Island> ompIslands() {
        List<Island> result = new ArrayList<>(4);
        for (RoadPoneglyph road : RoadPoneglyph.ALL) {
            OmpWorldCompat.Island island = OmpWorldCompat.islandFor(road);
            if (island != null) {
                // Radius at least 50, plus the 16 margin: 30 gives 66, 200 gives 216. Roads
                // without an OMP island are left out, so the list can be shorter than ALL.
                int reach = Math.max(island.radius(), 50) + OMP_MARGIN;
                result.add(new Island(road, island.centerX(), island.centerZ(), reach));
            }
        }
        return result;
    }

    private static boolean reaches(Island island, int x, int z, int searchRadius) {
        // Rayon enorme : tout est a portee.
        if (searchRadius >= 536870911) {
            return true;
        }
        // Negative search radii count as 0.
        long reach = (long) Math.max(0, searchRadius) + island.radius();
        return island.distanceSq(x, z) <= reach * reach;
    }

    /**
     * Les iles "unique", mises en cache.
     */
    private static List<Island> placed(long seed, Terrain terrain, RTLConfig.IslandSettings settings) {
        PlacedKey key = new PlacedKey(System.identityHashCode(terrain.generator),
                seed, settings, OceanWorldgen.placement());
        List<Island> cached = PLACED.get(key);
        if (cached == null) {
            cached = computePlaced(seed, terrain, settings);
            // The cache is dropped wholesale past 64 keys rather than trimmed.
            if (PLACED.size() > 64) {
                PLACED.clear();
            }
            // putIfAbsent then a re-read makes racing callers share whichever list won. If another
            // thread cleared the map in between, getOrDefault falls back to the list just
            // computed.
            PLACED.putIfAbsent(key, cached);
            cached = PLACED.getOrDefault(key, cached);
        }
        return cached;
    }

    // Hors mode strict, "en pleine mer" est un score sur 19 sondages de l'heightmap : 1 au centre,
    // 12 sur l'anneau 0.85R, 6 sur 0.5R. Les modes stricts y ajoutent les biomes de surface
    // (voir seaScore).

    /** Score minimal pour etre en pleine mer. */
    public static int openScore() {
        return OceanWorldgen.strictIslands() ? 96 : FULL_SCORE;
    }

    /** Score a partir duquel on arrete de chercher. */
    public static int perfectScore() {
        return OceanWorldgen.strictIslands() ? openScore() + 1 : FULL_SCORE;
    }

    /**
     * Score de pleine mer d'un point, sans plancher.
     */
    public static int seaScore(ChunkGenerator generator, RandomState randomState, LevelHeightAccessor heights,
                               int cx, int cz, int probeRadius, int islandRadius) {
        return seaScore(new Terrain(generator, randomState, heights), cx, cz, probeRadius, islandRadius, -1);
    }

    /**
     * Idem, mais s'arrete tot si le point ne peut plus depasser floor.
     */
    public static int seaScore(ChunkGenerator generator, RandomState randomState, LevelHeightAccessor heights,
                               int cx, int cz, int probeRadius, int islandRadius, int floor) {
        return seaScore(new Terrain(generator, randomState, heights), cx, cz, probeRadius, islandRadius, floor);
    }

    /**
     * En mode strict : les biomes de surface (centre, anneau de l'ile, anneau de la marge) comptent
     * double, l'heightmap aussi. Si les biomes seuls ne peuvent plus depasser floor, on saute
     * l'heightmap.
     */
    private static int seaScore(Terrain terrain, int cx, int cz, int probeRadius, int islandRadius, int floor) {
        if (!OceanWorldgen.strictIslands()) {
            return oceanScore(terrain, cx, cz, probeRadius);
        }
        int biomes = 0;
        int bonus = 0;
        Holder<Biome> center = OceanWorldgen.surfaceBiome(terrain.generator, terrain.randomState, cx, cz);
        if (OceanWorldgen.isOcean(center)) {
            biomes++;
            if (OceanWorldgen.isDeepOcean(center)) {
                bonus = 1;
            }
        }
        biomes += biomeRing(terrain, cx, cz, islandRadius, 12);
        biomes += biomeRing(terrain, cx, cz, islandRadius + OceanWorldgen.seaMargin(), 16);
        // Strict maximum: 29 biome probes (BIOME_PROBES) doubled is 58, plus 1 for a deep-ocean
        // centre, plus 2 * 19 from the heightmap, 97 in all. openScore() asks for 96, so a
        // shallow-ocean centre with every other probe in the sea still passes.
        int partial = 2 * biomes + bonus;
        // 38 : le plus que l'heightmap puisse encore ajouter.
        if (partial + 38 <= floor) {
            return partial;
        }
        return partial + 2 * oceanScore(terrain, cx, cz, probeRadius);
    }

    /** Combien de sondages d'un anneau tombent dans un biome d'ocean. */
    private static int biomeRing(Terrain terrain, int cx, int cz, int probeRadius, int probes) {
        int score = 0;
        for (int i = 0; i < probes; i++) {
            double angle = (Math.PI * 2.0) * i / probes;
            int x = cx + (int) Math.round(Math.cos(angle) * probeRadius);
            int z = cz + (int) Math.round(Math.sin(angle) * probeRadius);
            if (OceanWorldgen.isOcean(OceanWorldgen.surfaceBiome(terrain.generator, terrain.randomState, x, z))) {
                score++;
            }
        }
        return score;
    }

    /**
     * L'heightmap seul, sans donnees de biome.
     */
    public static int oceanScore(ChunkGenerator generator, RandomState randomState, LevelHeightAccessor heights,
                                 int cx, int cz, int radius) {
        return oceanScore(new Terrain(generator, randomState, heights), cx, cz, radius);
    }

    private static int oceanScore(Terrain terrain, int cx, int cz, int radius) {
        // A probe counts only if its floor lies below m_6337_() minus MIN_WATER_DEPTH.
        int limit = terrain.generator.m_6337_() - MIN_WATER_DEPTH;
        int score = 0;
        if (oceanFloor(terrain.generator, terrain.randomState, terrain.heights, cx, cz) < limit) {
            score++;
        }
        score += ring(terrain, cx, cz, (int) (radius * 0.85), 12, limit);
        score += ring(terrain, cx, cz, (int) (radius * 0.5), 6, limit);
        return score;
    }

    private static int ring(Terrain terrain, int cx, int cz, int probeRadius, int probes, int limit) {
        int score = 0;
        for (int i = 0; i < probes; i++) {
            double angle = (Math.PI * 2.0) * i / probes;
            int x = cx + (int) Math.round(Math.cos(angle) * probeRadius);
            int z = cz + (int) Math.round(Math.sin(angle) * probeRadius);
            if (oceanFloor(terrain.generator, terrain.randomState, terrain.heights, x, z) < limit) {
                score++;
            }
        }
        return score;
    }

    /** Vrai si le centre et tous les sondages de l'anneau sont sous au moins MIN_WATER_DEPTH
     *  blocs d'eau, d'apres l'heightmap seul. */
    public static boolean isOpenOcean(ChunkGenerator generator, RandomState randomState, LevelHeightAccessor heights,
                                      int cx, int cz, int probeRadius, int probes) {
        int limit = generator.m_6337_() - MIN_WATER_DEPTH;
        // Returns false at the first probe that fails.
        if (oceanFloor(generator, randomState, heights, cx, cz) >= limit) {
            return false;
        }
        for (int i = 0; i < probes; i++) {
            double angle = (Math.PI * 2.0) * i / probes;
            int x = cx + (int) Math.round(Math.cos(angle) * probeRadius);
            int z = cz + (int) Math.round(Math.sin(angle) * probeRadius);
            if (oceanFloor(generator, randomState, heights, x, z) >= limit) {
                return false;
            }
        }
        return true;
    }

    private static int oceanFloor(ChunkGenerator generator, RandomState randomState, LevelHeightAccessor heights, int x, int z) {
        // One below the OCEAN_FLOOR_WG height, the topmost block that heightmap counts.
        return generator.m_214096_(x, z, Heightmap.Types.OCEAN_FLOOR_WG, heights, randomState) - 1;
    }

    private record PlacedKey(int generator, long seed, RTLConfig.IslandSettings settings, OceanWorldgen.Placement placement) {
    }

    private static List<Island> computePlaced(long seed, Terrain terrain, RTLConfig.IslandSettings settings) {
        int radius = settings.radius();
        Island[] result = new Island[RoadPoneglyph.ALL.length];
        List<Island> taken = new ArrayList<>();
        // Fixed islands go first so that every drawn candidate is kept clear of them by tooClose.
        for (RoadPoneglyph road : RoadPoneglyph.ALL) {
            int[] fixed = settings.fixed(road);
            if (fixed != null) {
                Island island = new Island(road, fixed[0], fixed[1], sized(road, radius));
                result[road.ordinal()] = island;
                taken.add(island);
                // Probes use the configured radius, not the sized one.
                if (seaScore(terrain, fixed[0], fixed[1], radius, radius, -1) < openScore()) {
                    RoadToLaughTale.LOGGER.warn("L'ile {} imposee en {} {} n'est pas en pleine mer : "
                            + "elle est posee quand meme, par dessus le terrain.",
                            road.getId(), fixed[0], fixed[1]);
                }
            }
        }

        // One rotation for the whole layout. offset (0 to 3) shifts which quarter each road gets.
        // With more than four roads, sector = (ordinal + offset) % 4 puts several roads in the
        // same quarter.
        double rotation = hash01(seed, 0, 0, 300) * Math.PI * 2.0;
        int offset = (int) (hash01(seed, 0, 0, 301) * 4.0);
        int span = settings.maxDistance() - settings.minDistance();
        for (RoadPoneglyph road : RoadPoneglyph.ALL) {
            if (result[road.ordinal()] != null) {
                continue;
            }
            int sector = (road.ordinal() + offset) % 4;
            Island best = null;
            int bestScore = -1;
            Island first = null;
            int candidates = OceanWorldgen.strictIslands()
                    ? UNIQUE_CANDIDATES_STRICT : UNIQUE_CANDIDATES;
            for (int k = 0; k < candidates; k++) {
                // Jitter is within +-0.6 rad around the centre of the sector.
                double jitter = (hash01(seed, road.ordinal(), k, 302) * 2.0 - 1.0) * UNIQUE_JITTER;
                double angle = rotation + sector * (Math.PI / 2.0) + jitter;
                double distance = settings.minDistance() + hash01(seed, road.ordinal(), k, 303) * span;
                // Une ile agrandie est repoussee d'autant vers le large.
                if (OceanWorldgen.wideSeas() || road == RoadPoneglyph.WANO && OceanWorldgen.vastWano()) {
                    distance += sized(road, radius) - radius;
                }
                Island candidate = new Island(road,
                        (int) Math.round(Math.cos(angle) * distance),
                        (int) Math.round(Math.sin(angle) * distance),
                        sized(road, radius));
                // The first draw is kept even if rejected later, so every road ends with a
                // non-null island and List.of at the end never meets a null.
                if (first == null) {
                    first = candidate;
                }
                if (tooClose(candidate, taken)) {
                    continue;
                }
                if (StoryIslandLayout.blocks(seed, terrain.generator, terrain.randomState, terrain.heights,
                        candidate.x(), candidate.z(), candidate.radius())) {
                    continue;
                }
                // Le meilleur score sert de plancher pour abandonner tot.
                int score = seaScore(terrain, candidate.x(), candidate.z(), radius, radius, bestScore);
                if (score > bestScore) {
                    best = candidate;
                    bestScore = score;
                    // Without strict mode perfectScore equals openScore (19), so the search stops
                    // at the first candidate where every probe is open sea.
                    if (score >= perfectScore()) {
                        break;
                    }
                }
            }
            if (best == null) {
                // This fallback may overlap a taken island or be blocked, and bestScore is still
                // -1 when it is logged.
                best = first; // Aucun candidat libre : on garde le premier tire.
            }
            if (bestScore < openScore()) {
                RoadToLaughTale.LOGGER.info("Ile {} : pas de pleine mer parfaite trouvee, on garde le meilleur "
                        + "emplacement ({} {}, score {}/{}).",
                        road.getId(), best.x(), best.z(), bestScore, openScore());
            }
            result[road.ordinal()] = best;
            taken.add(best);
        }
        RoadToLaughTale.LOGGER.debug("Iles des Road Poneglyphs : {}", Arrays.toString(result));
        return List.of(result);
    }

    private static boolean tooClose(Island candidate, List<Island> taken) {
        for (Island other : taken) {
            long gap = (long) candidate.radius() + other.radius() + ISLAND_GAP;
            // Strict <: centres exactly radius + radius + 400 apart are allowed. Example: radii
            // 200 and 300 need at least 900 blocks between centres.
            if (candidate.distanceSq(other.x(), other.z()) < gap * gap) {
                return true;
            }
        }
        return false;
    }

    /** Les iles dispersees a portee d'un point, region par region. */
    private static List<Island> scatteredNear(long seed, Terrain terrain, RTLConfig.IslandSettings settings, int x, int z, int searchRadius) {
        int region = settings.regionSize();
        // The search radius is capped at 16384. The island radius is added so that the centre test
        // below covers any island edge inside the search circle.
        int reach = Math.min(Math.max(0, searchRadius), SCATTERED_SEARCH_LIMIT) + settings.radius();
        List<Island> result = new ArrayList<>();
        for (int rx = Math.floorDiv(x - reach, region); rx <= Math.floorDiv(x + reach, region); rx++) {
            for (int rz = Math.floorDiv(z - reach, region); rz <= Math.floorDiv(z + reach, region); rz++) {
                // Cheap terrain-free filter, so the heightmap and biomes are only sampled for
                // regions that can reach the point.
                if (!mayReach(seed, settings, rx, rz, x, z, reach)) {
                    continue;
                }
                Island island = regionIsland(seed, terrain, settings, rx, rz);
                if (island != null && island.distanceSq(x, z) <= (long) reach * reach) {
                    result.add(island);
                }
            }
        }
        return result;
    }

    /** L'ile d'une region, ou rien : le premier candidat en pleine mer que StoryIslandLayout ne
     *  bloque pas. */
    @Nullable
    private static Island regionIsland(long seed, Terrain terrain, RTLConfig.IslandSettings settings, int rx, int rz) {
        // Same roll (salt 1) as mayReach. It is done before the cache so that regions without an
        // island are never stored.
        if (hash01(seed, rx, rz, 1) > settings.chance()) {
            return null;
        }
        RegionKey key = new RegionKey(System.identityHashCode(terrain.generator), seed, settings,
                OceanWorldgen.placement(), rx, rz);
        Optional<Island> cached = REGIONS.get(key);
        if (cached == null) {
            Island found = null;
            for (int k = 0; k < scatteredCandidates(); k++) {
                int[] center = candidate(seed, settings, rx, rz, k);
                if (center == null
                        || seaScore(terrain, center[0], center[1], settings.radius(), settings.radius(), -1) < openScore()
                        || StoryIslandLayout.blocks(seed, terrain.generator, terrain.randomState, terrain.heights,
                        center[0], center[1], settings.radius())) {
                    continue;
                }
                found = new Island(islandType(seed, rx, rz), center[0], center[1], settings.radius());
                break;
            }
            // An empty Optional caches "no island" too, so a failed region is not probed again.
            cached = Optional.ofNullable(found);
            if (REGIONS.size() > CACHE_LIMIT) {
                REGIONS.clear();
            }
            // Plain put: racing threads compute the same deterministic result.
            REGIONS.put(key, cached);
        }
        return cached.orElse(null);
    }

    /** Le k-ieme candidat de la zone ; null s'il est plus pres de l'origine que min_distance.
     */
    @Nullable
    private static int[] candidate(long seed, RTLConfig.IslandSettings settings, int rx, int rz, int k) {
        int region = settings.regionSize();
        // Keeps the centre at least this far from the region edges. Example: region 2048, radius
        // 120 gives margin 160 and span 1728, so centres fall in [160, 1888) of the region.
        int margin = Math.min(settings.radius() + 40, region / 2 - 16);
        int span = Math.max(1, region - 2 * margin);
        // k = 0 uses salts 2 and 3. k >= 1 uses 102 + 2(k-1) and 103 + 2(k-1), which never meet
        // salts 1 or 4.
        int saltX = k == 0 ? 2 : 100 + 2 * k;
        int saltZ = k == 0 ? 3 : 101 + 2 * k;
        int cx = rx * region + margin + (int) (hash01(seed, rx, rz, saltX) * span);
        int cz = rz * region + margin + (int) (hash01(seed, rx, rz, saltZ) * span);
        long min = settings.minDistance();
        if ((long) cx * cx + (long) cz * cz < min * min) {
            return null;
        }
        return new int[] {cx, cz};
    }

    /** Test rapide, sans terrain : un des candidats de la region peut-il tomber a portee ? */
    private static boolean mayReach(long seed, RTLConfig.IslandSettings settings,
            int rx, int rz, int x, int z, int reach) {
        if (hash01(seed, rx, rz, 1) > settings.chance()) {
            return false;
        }
        for (int k = 0; k < scatteredCandidates(); k++) {
            int[] c = candidate(seed, settings, rx, rz, k);
            if (c != null) {
                long dx = (long) c[0] - x;
                long dz = (long) c[1] - z;
                if (dx * dx + dz * dz <= (long) reach * reach) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Nombre de candidats par region en mode disperse.
     */
    private static int scatteredCandidates() {
        return OceanWorldgen.strictIslands() ? SCATTERED_CANDIDATES_STRICT : SCATTERED_CANDIDATES;
    }

    /** Le Poneglyphe d'une region, tire de la graine.
     */
    public static RoadPoneglyph islandType(long seed, int regionX, int regionZ) {
        // hash01 is below 1, so the index is already at most length - 1; the clamp only bounds it.
        int index = (int) (hash01(seed, regionX, regionZ, 4) * RoadPoneglyph.ALL.length);
        return RoadPoneglyph.byIndex(Math.min(index, RoadPoneglyph.ALL.length - 1));
    }

    /** Hash deterministe -> [0,1). */
    public static double hash01(long seed, int cellX, int cellZ, int salt) {
        // Each salt gives an independent stream for the same cell. Values in use are 1 and 4
        // (region roll and type), 2, 3 and 102 upward (scattered centres), 300 to 303 (unique
        // layout) and 500 (rotation).
        long h = seed + cellX * 341873128712L + cellZ * 132897987541L + salt * 7654321L;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        // Only the low 24 bits are kept, so the result is k / 16777216 with k below 16777216,
        // always in [0,1). The mask keeps it non-negative even when Math.abs(Long.MIN_VALUE) stays
        // negative.
        return (Math.abs(h) & 0xFFFFFFL) / (double) 0x1000000;
    }

    private record RegionKey(int generator, long seed, RTLConfig.IslandSettings settings, OceanWorldgen.Placement placement, int regionX, int regionZ) {
    }

    /** Ce qu'il faut pour sonder le terrain. */
    private record Terrain(ChunkGenerator generator, RandomState randomState, LevelHeightAccessor heights) {
    }
}
