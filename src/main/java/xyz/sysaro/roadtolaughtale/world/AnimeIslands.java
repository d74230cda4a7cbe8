package xyz.sysaro.roadtolaughtale.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.compat.OmpWorldCompat;
import xyz.sysaro.roadtolaughtale.config.RTLConfig;
import xyz.sysaro.roadtolaughtale.world.AnimeLandmarks.Shape;
import xyz.sysaro.roadtolaughtale.world.features.FeatureTerrain;
import xyz.sysaro.roadtolaughtale.world.features.OharaLayout;
import xyz.sysaro.roadtolaughtale.world.features.RoadIslandLayout;
import xyz.sysaro.roadtolaughtale.world.features.StoryIslandLayout;
import xyz.sysaro.roadtolaughtale.world.ocean.OceanWorldgen;

/**
 * The named islands of the anime (Dawn Island, Shells Town, the Baratie, Drum, Marineford...),
 * laid out over the seas of the world: the four Blues around the spawn, one per quadrant (East
 * Blue to the east), the Grand Line entrance on the inner Calm Belt (Reverse Mountain), Paradise
 * between the Blues and the Red Line, the New World past it.
 *
 * <p>Pure function of the seed, the generator and the locked world settings, cached like
 * {@link StoryIslandLayout}; worldgen and gameplay share the same placement. Each island is put in
 * open sea, clear of the story, road poneglyph and Ohara islands.</p>
 */
public final class AnimeIslands {

    /** The seas an island belongs to (lang key {@code roadtolaughtale.sea.<id>}). */
    public enum Sea {
        EAST_BLUE, WEST_BLUE, NORTH_BLUE, SOUTH_BLUE, ENTRANCE, PARADISE, NEW_WORLD;

        public String getId() {
            return name().toLowerCase(Locale.ROOT);
        }

        boolean blue() {
            return ordinal() <= SOUTH_BLUE.ordinal();
        }
    }

    /** Ground of an island: plateau height and relief above sea level. SEA has no land. */
    public enum Terrain {
        SEA(0, 0), MEADOW(5, 3), FLOWERS(4, 2), JUNGLE(7, 5), DESERT(5, 3), LONG(4, 2),
        ROCK(7, 7), GLOOM(5, 4), FIRE_ICE(7, 5), SNOW(8, 7), WHITE(5, 1);

        final int plateau;
        final int relief;

        Terrain(int plateau, int relief) {
            this.plateau = plateau;
            this.relief = relief;
        }
    }

    /** What an island is in this world: its size and landmark already follow the locked settings. */
    public record Def(String id, Sea sea, int radius, Terrain terrain, Shape landmark) {}

    /** A placed island: its centre and the centre of its landmark (offset along X or Z only). */
    public record Island(Def def, int x, int z, int landmarkX, int landmarkZ) {
        public long distanceSq(int px, int pz) {
            long dx = (long) px - x;
            long dz = (long) pz - z;
            return dx * dx + dz * dz;
        }

        public boolean contains(int px, int pz) {
            return distanceSq(px, pz) <= (long) def.radius() * def.radius();
        }

        /** Horizontal reach from the centre: the island or its landmark, whichever goes farther. */
        public int reach() {
            return Math.max(def.radius(), Math.abs(landmarkX - x) + Math.abs(landmarkZ - z) + def.landmark().reach);
        }
    }

    /**
     * A catalogue line. {@code t} runs from the near to the far edge of the island's sea band,
     * {@code turn} is in degrees from the sea's reference bearing; {@code more} islands come with
     * {@link OceanWorldgen#moreIsles()}; {@code great} replaces the landmark with the great gate.
     */
    private record Entry(String id, Sea sea, int radius, Terrain terrain, Shape landmark,
                         @Nullable Shape great, double t, double turn, boolean more) {}

    private static final List<Entry> CATALOGUE = new ArrayList<>();

    static {
        // East Blue: the first voyage, outward from Dawn Island to Loguetown.
        base("starter_east_blue", Sea.EAST_BLUE, 110, Terrain.MEADOW, Shape.MOUNTAIN, 0.0, 0);
        base("shells_town", Sea.EAST_BLUE, 85, Terrain.MEADOW, Shape.MARINE_HQ, 0.14, -28);
        base("organ_islands", Sea.EAST_BLUE, 70, Terrain.MEADOW, Shape.NONE, 0.26, 24);
        base("gecko_islands", Sea.EAST_BLUE, 80, Terrain.MEADOW, Shape.NONE, 0.38, -12);
        base("baratie", Sea.EAST_BLUE, 40, Terrain.SEA, Shape.BARATIE, 0.5, 20);
        base("conomi_islands", Sea.EAST_BLUE, 90, Terrain.FLOWERS, Shape.NONE, 0.62, -30);
        base("polestar_islands", Sea.EAST_BLUE, 105, Terrain.MEADOW, Shape.SCAFFOLD, 0.86, 14);
        more("shimotsuki_village", Sea.EAST_BLUE, 70, Terrain.MEADOW, Shape.PAGODA, 0.2, 36);
        more("fort_east", Sea.EAST_BLUE, 60, Terrain.ROCK, Shape.MARINE_HQ, 0.46, -38);
        more("skull_cove", Sea.EAST_BLUE, 70, Terrain.ROCK, Shape.SKULL_ROCK, 0.72, 34);
        more("tequila_wolf", Sea.EAST_BLUE, 80, Terrain.SNOW, Shape.NONE, 0.95, -20);
        // The three other Blues.
        more("flevance", Sea.NORTH_BLUE, 90, Terrain.WHITE, Shape.NONE, 0.3, -20);
        more("lvneel", Sea.NORTH_BLUE, 100, Terrain.JUNGLE, Shape.NONE, 0.55, 25);
        more("spider_miles", Sea.NORTH_BLUE, 70, Terrain.GLOOM, Shape.NONE, 0.8, -5);
        more("swallow_island", Sea.NORTH_BLUE, 70, Terrain.SNOW, Shape.NONE, 0.15, 30);
        more("rubeck_island", Sea.NORTH_BLUE, 70, Terrain.MEADOW, Shape.NONE, 0.7, -35);
        more("ilisia", Sea.WEST_BLUE, 80, Terrain.MEADOW, Shape.NONE, 0.3, 15);
        more("kano", Sea.WEST_BLUE, 90, Terrain.MEADOW, Shape.PAGODA, 0.6, -25);
        more("toroa", Sea.WEST_BLUE, 70, Terrain.FLOWERS, Shape.NONE, 0.15, -10);
        more("god_valley", Sea.WEST_BLUE, 110, Terrain.JUNGLE, Shape.NONE, 0.85, 20);
        more("las_camp", Sea.WEST_BLUE, 70, Terrain.DESERT, Shape.NONE, 0.5, 35);
        more("baterilla", Sea.SOUTH_BLUE, 80, Terrain.FLOWERS, Shape.NONE, 0.35, -20);
        more("torino", Sea.SOUTH_BLUE, 100, Terrain.JUNGLE, Shape.NONE, 0.7, 10);
        more("karate_island", Sea.SOUTH_BLUE, 70, Terrain.ROCK, Shape.NONE, 0.2, 30);
        more("briss", Sea.SOUTH_BLUE, 80, Terrain.MEADOW, Shape.NONE, 0.55, 35);
        more("centaurea", Sea.SOUTH_BLUE, 70, Terrain.FLOWERS, Shape.NONE, 0.85, -30);
        // The entrance: Reverse Mountain sits on the inner Calm Belt (t < 0), Whisky Peak past it.
        CATALOGUE.add(new Entry("reverse_mountain", Sea.ENTRANCE, 90, Terrain.ROCK, Shape.REVERSE,
                Shape.REVERSE_GREAT, -1, 0, false));
        base("cactus_island", Sea.ENTRANCE, 90, Terrain.DESERT, Shape.GIANT_CACTI, 0.0, 14);
        // Paradise: a route turning once around the world from Reverse Mountain to Marineford.
        base("little_garden", Sea.PARADISE, 120, Terrain.JUNGLE, Shape.VOLCANO, 0.08, 40);
        base("drum", Sea.PARADISE, 130, Terrain.SNOW, Shape.DRUM_ROCKIES, 0.16, 70);
        more("kamabakka", Sea.PARADISE, 80, Terrain.FLOWERS, Shape.NONE, 0.24, 100);
        base("jaya", Sea.PARADISE, 110, Terrain.JUNGLE, Shape.NONE, 0.32, 125);
        more("g8_navarone", Sea.PARADISE, 80, Terrain.ROCK, Shape.MARINE_HQ, 0.4, 150);
        base("long_ring_long_land", Sea.PARADISE, 140, Terrain.LONG, Shape.NONE, 0.48, 175);
        more("tortuga_haven", Sea.PARADISE, 80, Terrain.JUNGLE, Shape.NONE, 0.55, 195);
        base("kuraigana", Sea.PARADISE, 90, Terrain.GLOOM, Shape.GLOOM_CASTLE, 0.62, 215);
        more("baltigo", Sea.PARADISE, 90, Terrain.ROCK, Shape.NONE, 0.68, 235);
        base("thriller_bark", Sea.PARADISE, 110, Terrain.GLOOM, Shape.GLOOM_CASTLE, 0.74, 255);
        more("karakuri", Sea.PARADISE, 90, Terrain.WHITE, Shape.NONE, 0.8, 275);
        more("rusukaina", Sea.PARADISE, 90, Terrain.JUNGLE, Shape.NONE, 0.88, 295);
        more("amazon_lily", Sea.PARADISE, 110, Terrain.JUNGLE, Shape.NONE, 0.94, 312);
        base("nether_gateway", Sea.PARADISE, 60, Terrain.SEA, Shape.PRISON, 0.97, 330);
        base("marineford", Sea.PARADISE, 120, Terrain.ROCK, Shape.MARINE_HQ, 1.0, 348);
        // The New World, bearing from Mary Geoise (east).
        more("g5_base", Sea.NEW_WORLD, 80, Terrain.SNOW, Shape.MARINE_HQ, 0.05, 45);
        base("punk_hazard", Sea.NEW_WORLD, 130, Terrain.FIRE_ICE, Shape.VOLCANO, 0.12, 20);
        base("dressrosa", Sea.NEW_WORLD, 140, Terrain.MEADOW, Shape.COLOSSEUM, 0.3, 80);
        more("raijin", Sea.NEW_WORLD, 90, Terrain.ROCK, Shape.NONE, 0.45, 130);
        CATALOGUE.add(new Entry("hachinosu", Sea.NEW_WORLD, 150, Terrain.ROCK, Shape.SKULL_ROCK,
                Shape.SKULL_GREAT, 0.55, 185, false));
        more("sphinx", Sea.NEW_WORLD, 90, Terrain.MEADOW, Shape.NONE, 0.7, 240);
        base("egghead", Sea.NEW_WORLD, 120, Terrain.WHITE, Shape.EGG, 0.85, 300);
    }

    private static void base(String id, Sea sea, int radius, Terrain terrain, Shape landmark, double t, double turn) {
        CATALOGUE.add(new Entry(id, sea, radius, terrain, landmark, null, t, turn, false));
    }

    private static void more(String id, Sea sea, int radius, Terrain terrain, Shape landmark, double t, double turn) {
        CATALOGUE.add(new Entry(id, sea, radius, terrain, landmark, null, t, turn, true));
    }

    private static final int CANDIDATES = 24;
    private static final int CANDIDATES_STRICT = 40;
    /** Open sea kept between two anime islands, beyond their reaches. */
    private static final int GAP = 160;
    /** Open sea kept from the story islands, Ohara and the road poneglyph islands. */
    private static final int GAP_STORY = 300;
    private static final int GAP_ROAD = 400;

    private static final Map<Key, List<Island>> PLACED = new ConcurrentHashMap<>();

    private AnimeIslands() {}

    /** The archipelago is locked on at world creation (config anime_islands) and never under ompworld. */
    public static boolean exists() {
        return OceanWorldgen.animeIslands() && !OceanWorldgen.disabled() && !OmpWorldCompat.isAvailable();
    }

    /** Radius of the Red Line ring, even in a world without the wall (islands.min_distance − 120). */
    public static double redLineRadius() {
        int r = RedLine.radius();
        return r > 0 ? r : Math.max(1500, RTLConfig.islands().minDistance() - 120);
    }

    /** Ids of the islands this world has. */
    public static List<String> ids() {
        if (!exists()) return List.of();
        List<String> ids = new ArrayList<>();
        for (Entry e : CATALOGUE) if (!e.more() || OceanWorldgen.moreIsles()) ids.add(e.id());
        return ids;
    }

    /** The islands of the current world (empty when it has none). */
    public static List<Island> all(ServerLevel level) {
        if (!exists()) return List.of();
        ServerLevel overworld = overworld(level);
        return all(overworld.m_7328_(), overworld.m_7726_().m_8481_(), overworld.m_7726_().m_214994_(), overworld);
    }

    @Nullable
    public static Island byId(ServerLevel level, String id) {
        for (Island island : all(level)) if (island.def().id().equals(id)) return island;
        return null;
    }

    /** The overworld island whose radius holds this column, the nearest centre winning. */
    @Nullable
    public static Island at(ServerLevel level, int x, int z) {
        if (!Level.f_46428_.equals(level.m_46472_())) return null;
        Island best = null;
        for (Island island : all(level)) {
            if (island.contains(x, z) && (best == null || island.distanceSq(x, z) < best.distanceSq(x, z))) {
                best = island;
            }
        }
        return best;
    }

    /**
     * The island at this column as an ompworld-style place, for the settlements: its id, its id in
     * capitals as the theme (DRUM, MARINEFORD, NETHER_GATEWAY, PUNK_HAZARD match the cultures),
     * its Blue or the Grand Line as the region.
     */
    @Nullable
    public static OmpWorldCompat.Place placeAt(ServerLevel level, int x, int z) {
        Island island = at(level, x, z);
        if (island == null) return null;
        Def def = island.def();
        String region = def.sea().blue() ? def.sea().name() : "GRAND_LINE";
        return new OmpWorldCompat.Place(def.id(), "", def.id().toUpperCase(Locale.ROOT), island.x(), island.z(),
                def.radius(), region, "SURFACE", false);
    }

    /** Every island of the catalogue placed for this world, in catalogue order. */
    public static List<Island> all(long seed, ChunkGenerator generator, RandomState randomState, LevelHeightAccessor heights) {
        Key key = new Key(System.identityHashCode(generator), seed, RTLConfig.islands(), RTLConfig.storyIslands(),
                OceanWorldgen.placement(), flags());
        List<Island> cached = PLACED.get(key);
        if (cached != null) return cached;
        synchronized (PLACED) {
            cached = PLACED.get(key);
            if (cached == null) {
                cached = compute(seed, generator, randomState, heights);
                if (PLACED.size() > 64) PLACED.clear();
                PLACED.put(key, cached);
            }
            return cached;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Terrain.
    // ---------------------------------------------------------------------------------------

    /**
     * Ground height of a column relative to the sea (surface block at {@code sea - 1 + h}), or
     * {@link Integer#MIN_VALUE} off the island. A shelf under water (h ≤ 0), a beach (1-2), then
     * the terrain's plateau and relief; the ground round the landmark is levelled to 6, its base.
     */
    public static int height(Island island, long seed, int x, int z) {
        Def def = island.def();
        if (def.terrain() == Terrain.SEA || !island.contains(x, z)) return Integer.MIN_VALUE;
        long s = seed ^ (def.id().hashCode() * 0x9E3779B97F4A7C15L);
        double u = (x - island.x()) / (double) def.radius();
        double v = (z - island.z()) / (double) def.radius();
        if (def.terrain() == Terrain.LONG) {
            // a long, thin island along X or Z
            if (RoadIslandLayout.hash01(s, 0, 0, 9601) < 0.5) v *= 3.0;
            else u *= 3.0;
        }
        double e = Math.sqrt(u * u + v * v) + 0.08 * FeatureTerrain.fbm(s, x, z, 0.02, 3, 9602);
        int h;
        if (e > 1.0) {
            h = Integer.MIN_VALUE;
        } else if (e > 0.9) {
            h = (int) Math.round(-3.0 + 30.0 * (1.0 - e));
        } else if (e > 0.82) {
            h = e > 0.86 ? 1 : 2;
        } else {
            Terrain t = def.terrain();
            double rise = FeatureTerrain.smooth((0.82 - e) / 0.3);
            double relief = FeatureTerrain.fbm(s, x, z, 0.03, 3, 9603);
            h = Math.max(2, (int) Math.round(2 + (t.plateau - 2 + t.relief * relief) * rise));
        }
        Shape shape = def.landmark();
        if (shape.reach > 0 && !shape.atSea && shape != Shape.REVERSE_GREAT) {
            double dl = Math.hypot(x - island.landmarkX(), z - island.landmarkZ());
            double pad = shape.reach + 2;
            if (dl <= pad) return 6;
            if (h >= 1 && dl < pad + 12) {
                h = (int) Math.round(h + (6 - h) * FeatureTerrain.smooth((pad + 12 - dl) / 12.0));
            }
        }
        return h;
    }

    // ---------------------------------------------------------------------------------------
    // Placement.
    // ---------------------------------------------------------------------------------------

    private record Key(int generator, long seed, RTLConfig.IslandSettings islands, RTLConfig.StorySettings story,
                       OceanWorldgen.Placement placement, int flags) {}

    /** The locked features the layout depends on. */
    private static int flags() {
        return (OceanWorldgen.moreIsles() ? 1 : 0) | (OceanWorldgen.wideSeas() ? 2 : 0)
                | (OceanWorldgen.greatGate() ? 4 : 0) | (OceanWorldgen.grandTotto() ? 8 : 0)
                | (OceanWorldgen.livingEgghead() ? 16 : 0) | (RTLConfig.spawnOhara() ? 32 : 0)
                | (StoryIslandLayout.generated() ? 64 : 0);
    }

    /** The catalogue line sized for this world: wide seas enlarge, the great gate and Egghead grow. */
    private static Def sized(Entry e) {
        int radius = e.radius();
        Shape shape = e.landmark();
        if (e.terrain() != Terrain.SEA && OceanWorldgen.wideSeas()) radius = (int) Math.round(radius * 1.5);
        if (e.great() != null && OceanWorldgen.greatGate()) {
            shape = e.great();
            radius = Math.max(radius, shape == Shape.REVERSE_GREAT ? 170 : 240);
        }
        if (e.landmark() == Shape.EGG) {
            if (OceanWorldgen.livingEgghead()) radius = Math.max(radius, 320);
            else if (OceanWorldgen.grandTotto()) radius = Math.max(radius, 260);
        }
        return new Def(e.id(), e.sea(), radius, e.terrain(), shape);
    }

    /** How far the landmark stands from the centre, so that it stays on the island. */
    private static int offset(Def def) {
        Shape s = def.landmark();
        if (s.reach == 0 || s.atSea || def.terrain() == Terrain.SEA) return 0;
        if (s == Shape.REVERSE_GREAT) return 60;
        if (s == Shape.SKULL_ROCK || s == Shape.SKULL_GREAT) return 20;
        return Math.max(0, Math.min((int) Math.round(def.radius() * 0.3), def.radius() - s.reach - 12));
    }

    private static List<Island> compute(long seed, ChunkGenerator generator, RandomState randomState,
                                        LevelHeightAccessor heights) {
        double l = redLineRadius();
        double b1 = l * CalmBelt.bluesFrom();
        double b2 = l * CalmBelt.bluesTo();
        // Reverse Mountain, and the start of the Grand Line route, bear roughly east.
        double reverse = Math.toRadians((RoadIslandLayout.hash01(seed, 0, 0, 9500) - 0.5) * 50.0);
        List<StoryIslandLayout.Placed> story = StoryIslandLayout.generated()
                ? StoryIslandLayout.placed(seed, generator, randomState, heights) : List.of();
        int[] ohara = RTLConfig.spawnOhara() ? OharaLayout.center(seed, generator, randomState, heights) : null;
        int candidates = OceanWorldgen.strictIslands() ? CANDIDATES_STRICT : CANDIDATES;

        List<Island> placed = new ArrayList<>();
        for (int i = 0; i < CATALOGUE.size(); i++) {
            Entry e = CATALOGUE.get(i);
            if (e.more() && !OceanWorldgen.moreIsles()) continue;
            Def def = sized(e);
            int offset = offset(def);
            int reach = Math.max(def.radius(), offset + def.landmark().reach);

            // the sea band (edges from the world centre) and the bearing the catalogue turns from
            double lo, hi, bearing;
            if (e.sea().blue()) {
                lo = 150;
                hi = b1 - 100;
                bearing = e.sea() == Sea.EAST_BLUE ? 0 : e.sea() == Sea.SOUTH_BLUE ? 0.5 * Math.PI
                        : e.sea() == Sea.WEST_BLUE ? Math.PI : 1.5 * Math.PI;
            } else if (e.sea() == Sea.NEW_WORLD) {
                lo = l + RedLine.HALF + 300;
                hi = lo + (OceanWorldgen.wideSeas() ? 4800 : 3200);
                bearing = 0;
            } else {
                lo = b2 + 200;
                hi = l - 510; // short of the outer Calm Belt
                bearing = reverse;
            }
            double from = lo + reach;
            double to = Math.max(from, hi - reach);
            double dist0 = from + e.t() * (to - from);
            double angle0 = bearing + Math.toRadians(e.turn());
            if (e.t() < 0) {
                // on the inner Calm Belt, between the Blues and Paradise
                from = b1 - 100;
                to = b2 + 100;
                dist0 = (b1 + b2) / 2.0;
                angle0 = reverse;
            }

            Island best = null;
            Island first = null;
            Island clear = null;
            int bestScore = -1;
            for (int k = 0; k < candidates; k++) {
                double dist = dist0 + (RoadIslandLayout.hash01(seed, i, k, 9510) * 2.0 - 1.0) * (60 + 45 * k);
                double angle = angle0 + (RoadIslandLayout.hash01(seed, i, k, 9511) * 2.0 - 1.0)
                        * Math.toRadians(2 + 1.6 * k);
                dist = Math.max(from, Math.min(to, dist));
                if (e.sea().blue()) {
                    angle = bearing + Math.max(-0.73, Math.min(0.73, angle - bearing)); // within its quadrant
                }
                Island candidate = island(seed, i, def, offset, (int) Math.round(Math.cos(angle) * dist),
                        (int) Math.round(Math.sin(angle) * dist));
                if (first == null) first = candidate;
                if (crowded(candidate, reach, placed, GAP)) continue;
                if (clear == null) clear = candidate;
                if (blocked(seed, generator, randomState, heights, candidate, reach, story, ohara)) continue;
                int score = RoadIslandLayout.seaScore(generator, randomState, heights, candidate.x(), candidate.z(),
                        def.radius(), def.radius(), bestScore);
                if (score > bestScore) {
                    best = candidate;
                    bestScore = score;
                    if (score >= RoadIslandLayout.perfectScore()) break;
                }
            }
            if (best == null) best = clear != null ? clear : first;
            if (bestScore < RoadIslandLayout.openScore()) {
                RoadToLaughTale.LOGGER.info("Ile {} : pas de pleine mer parfaite, meilleur emplacement garde ({} {}, score {}/{}).",
                        def.id(), best.x(), best.z(), bestScore, RoadIslandLayout.openScore());
            }
            placed.add(best);
        }
        RoadToLaughTale.LOGGER.debug("Iles de l'anime : {}", placed);
        return List.copyOf(placed);
    }

    /** The island with its landmark offset along one axis: outward for the great Reverse, else by seed. */
    private static Island island(long seed, int index, Def def, int offset, int x, int z) {
        int ax;
        int az;
        if (def.landmark() == Shape.REVERSE_GREAT) {
            boolean alongX = Math.abs(x) >= Math.abs(z);
            ax = alongX ? (x >= 0 ? 1 : -1) : 0;
            az = alongX ? 0 : (z >= 0 ? 1 : -1);
        } else {
            int q = (int) (RoadIslandLayout.hash01(seed, index, 0, 9520) * 4.0) & 3;
            ax = q == 0 ? 1 : q == 2 ? -1 : 0;
            az = q == 1 ? 1 : q == 3 ? -1 : 0;
        }
        return new Island(def, x, z, x + ax * offset, z + az * offset);
    }

    private static boolean crowded(Island candidate, int reach, List<Island> placed, int gap) {
        for (Island other : placed) {
            long need = (long) reach + other.reach() + gap;
            if (candidate.distanceSq(other.x(), other.z()) < need * need) return true;
        }
        return false;
    }

    /** Too close to a story island, Ohara or a road poneglyph island. */
    private static boolean blocked(long seed, ChunkGenerator generator, RandomState randomState,
                                   LevelHeightAccessor heights, Island candidate, int reach,
                                   List<StoryIslandLayout.Placed> story, @Nullable int[] ohara) {
        for (StoryIslandLayout.Placed p : story) {
            long need = (long) reach + p.reach() + GAP_STORY;
            if (candidate.distanceSq(p.x(), p.z()) < need * need) return true;
        }
        if (ohara != null) {
            long need = (long) reach + OharaLayout.RADIUS + GAP_STORY;
            if (candidate.distanceSq(ohara[0], ohara[1]) < need * need) return true;
        }
        return !RoadIslandLayout.islandsNear(seed, generator, randomState, heights,
                candidate.x(), candidate.z(), reach + GAP_ROAD).isEmpty();
    }

    /** The islands live in the overworld; without a server the given level is kept. */
    private static ServerLevel overworld(ServerLevel level) {
        MinecraftServer server = level.m_7654_();
        ServerLevel overworld = server == null ? null : server.m_129783_();
        return overworld != null ? overworld : level;
    }
}
