package xyz.sysaro.roadtolaughtale.life;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

import xyz.sysaro.roadtolaughtale.compat.OmpWorldCompat;
import xyz.sysaro.roadtolaughtale.story.RoadPoneglyph;
import xyz.sysaro.roadtolaughtale.world.AnimeIslands;
import xyz.sysaro.roadtolaughtale.world.features.RoadIslandLayout;

/**
 * Places omp villages by cutting each place into 128-block cells. A cell hosts a village if it
 * holds pack chests, is the place's town cell, or wins the 25% hamlet roll.
 */
public final class Settlements {
    /** Cell size the omp chest cells are bucketed into. */
    public static final int CELL = 128;

    /** Village radius. */
    private static final int REACH = 91;

    /** Cells that are not towns still found a village this often. */
    private static final double HAMLET_CHANCE = 0.25;

    /**
     * Both caches are keyed by place id and never expire. clearCaches must run whenever place or
     * chest data can change, or stale cells are reused.
     */
    private static final Map<String, Map<Long, List<BlockPos>>> CHESTS = new ConcurrentHashMap<>();
    private static final Map<String, int[]> TOWN_CELL = new ConcurrentHashMap<>();

    private Settlements() {}

    public static void clearCaches() {
        CHESTS.clear();
        TOWN_CELL.clear();
    }

    /**
     * The pack village whose footprint holds this position, or null when it is outside every
     * place, its place has no culture, or its cell rolls no village.
     */
    @Nullable
    static Site at(ServerLevel level, int x, int z) {
        OmpWorldCompat.Place place = OmpWorldCompat.isAvailable()
                ? OmpWorldCompat.placeAt(x, z) : AnimeIslands.placeAt(level, x, z);
        if (place == null) return null;
        Culture culture = cultureOf(place);
        if (culture == null) return null;

        // floorDiv keeps negative coordinates in the right cell: x = -1 gives cell -1, not 0, and
        // x = 200 gives cell 1.
        int cellX = Math.floorDiv(x, CELL);
        int cellZ = Math.floorDiv(z, CELL);
        List<BlockPos> chests = chests(place).getOrDefault(key(cellX, cellZ), List.of());
        int[] main = townCell(place);
        boolean town = !chests.isEmpty() || (cellX == main[0] && cellZ == main[1]);
        // The hamlet roll uses salt 7720, the same as district(), so both agree on which non-town
        // cells host a hamlet.
        if (!town && RoadIslandLayout.hash01(level.m_7328_() ^ place.id().hashCode(),
                cellX, cellZ, 7720) >= HAMLET_CHANCE) {
            return null;
        }
        // This id is the Sites.cached key and feeds the build seed, so changing its format moves
        // every village.
        String id = "omp:" + culture.getId() + "@" + place.id() + "#" + cellX + "," + cellZ;
        return Sites.cached(level, id, () ->
                build(level, place, culture, id, cellX, cellZ, chests, town));
    }

    /**
     * The village centre one omp cell rolls, as {x, z, town ? 1 : 0}, or null when the cell
     * rolls no village; the town is the cell holding the given centre.
     */
    @Nullable
    public static int[] district(long worldSeed, String placeId, Culture culture,
                                 int centerX, int centerZ, int cellX, int cellZ) {
        // Mirrors at() and build() for chestless cells, with the same id format, seed and salts
        // 7720 to 7722, so keep them in step. The one difference is that the town here is the cell
        // holding the given centre, not townCell.
        boolean town = cellX == Math.floorDiv(centerX, CELL) && cellZ == Math.floorDiv(centerZ, CELL);
        if (!town && RoadIslandLayout.hash01(worldSeed ^ placeId.hashCode(), cellX, cellZ, 7720)
                >= HAMLET_CHANCE) {
            return null;
        }
        String id = "omp:" + culture.getId() + "@" + placeId + "#" + cellX + "," + cellZ;
        long seed = worldSeed ^ id.hashCode();
        // For hash01 values in 0..1 the hub sits within 20 of the cell middle. Cell 3 gives 3 *
        // 128 + 64 = 448, so vx lies in 428..468.
        int vx = cellX * CELL + CELL / 2 + (int) Math.round((RoadIslandLayout.hash01(seed, 1, 0, 7721) - 0.5) * 40);
        int vz = cellZ * CELL + CELL / 2 + (int) Math.round((RoadIslandLayout.hash01(seed, 2, 0, 7722) - 0.5) * 40);
        return new int[] { vx, vz, town ? 1 : 0 };
    }

    /** Readies the villages of the three-by-three cells around a position. */
    static void prebuild(ServerLevel level, BlockPos pos) {
        if (!LifeConfig.villages() || (!OmpWorldCompat.isAvailable() && !AnimeIslands.exists())) return;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Stepping by a whole CELL lands each sample in a neighbouring cell, covering the
                // 3x3 block.
                Site site = at(level, pos.m_123341_() + dx * CELL, pos.m_123343_() + dz * CELL);
                if (site != null) VillageBuilder.ready(level, site);
            }
        }
    }

    /**
     * The cell a place's town settles around: the cell nearest its centre, within two rings,
     * whose middle lies inside the place and clear of structures; the centre cell otherwise.
     */
    public static int[] townCell(OmpWorldCompat.Place place) {
        // Computed once per place id and then reused. Ring 0 is the centre cell, ring 1 its 8
        // neighbours and ring 2 the next 16; the max check skips inner cells already tried. Within
        // a ring, the first hit in dx-then-dz order wins.
        return TOWN_CELL.computeIfAbsent(place.id(), id -> {
            int cx = Math.floorDiv(place.centerX(), CELL);
            int cz = Math.floorDiv(place.centerZ(), CELL);
            List<int[]> structures = OmpWorldCompat.structures(id);
            for (int ring = 0; ring <= 2; ring++) {
                for (int dx = -ring; dx <= ring; dx++) {
                    for (int dz = -ring; dz <= ring; dz++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                        int x = (cx + dx) * CELL + CELL / 2;
                        int z = (cz + dz) * CELL + CELL / 2;
                        if (!place.contains(x, z) || blocked(x, z, structures, 80)) continue;
                        return new int[] { cx + dx, cz + dz };
                    }
                }
            }
            return new int[] { cx, cz };
        });
    }

    /** True when any structure footprint, inflated by the margin, covers the position. */
    static boolean blocked(int x, int z, List<int[]> structures, int margin) {
        // Each entry is {centreX, centreZ, halfX, halfZ}. The test is an axis-aligned box grown by
        // margin on every side.
        for (int[] s : structures) {
            if (Math.abs(x - s[0]) <= s[2] + margin && Math.abs(z - s[1]) <= s[3] + margin) return true;
        }
        return false;
    }

    private static Site build(ServerLevel level, OmpWorldCompat.Place place, Culture culture,
                              String id, int cellX, int cellZ, List<BlockPos> chests, boolean town) {
        int cx = cellX * CELL + CELL / 2;
        int cz = cellZ * CELL + CELL / 2;
        boolean seaFloor = "SEA_FLOOR".equals(place.layer());
        int minY = seaFloor ? level.m_141937_() + 2 : level.m_5736_() - 2;
        Site site = new Site(id, culture, cx, cz, REACH, minY, level.m_151558_() - 4);
        site.place = place.id();
        site.seaFloor = seaFloor;
        site.placeName = place.name().isEmpty()
                ? Component.m_237115_("roadtolaughtale.place." + place.id())
                : Component.m_237113_(place.name());
        // With population 10 the cap is 10 for a town and max(4, 5) = 5 elsewhere. With population
        // 6 a non-town cell still gets 4.
        int population = LifeConfig.population(culture);
        // A town cell gets the full population, any other cell half of it (at least four).
        site.cap = town ? population : Math.max(4, population / 2);
        long seed = level.m_7328_() ^ id.hashCode();

        // Chest houses anchor the village at their average position, alternating home and
        // market; without them the hub is offset from the cell centre by hash.
        int vx = cx;
        int vz = cz;
        if (!chests.isEmpty()) {
            // The sums are long so many large coordinates can't overflow int. The average
            // truncates toward zero.
            long sx = 0;
            long sz = 0;
            for (int i = 0; i < chests.size(); i++) {
                BlockPos chest = chests.get(i);
                site.add(i % 2 == 0 ? "home" : "market", chest);
                sx += chest.m_123341_();
                sz += chest.m_123343_();
            }
            vx = (int) (sx / chests.size());
            vz = (int) (sz / chests.size());
        } else {
            vx += (int) Math.round((RoadIslandLayout.hash01(seed, 1, 0, 7721) - 0.5) * 40);
            vz += (int) Math.round((RoadIslandLayout.hash01(seed, 2, 0, 7722) - 0.5) * 40);
        }

        // No full village plan near the centre of a poneglyph place or over a pack structure.
        boolean shrine = RoadPoneglyph.byId(place.id()) != null
                && Math.abs(cx - place.centerX()) <= CELL && Math.abs(cz - place.centerZ()) <= CELL;
        // The fort test uses margin 60 around the hub vx/vz, not the cell centre. The shrine test
        // covers cells within one CELL of the place centre on both axes.
        boolean fort = blocked(vx, vz, OmpWorldCompat.structures(place.id()), 60);
        if (chests.isEmpty() && ("SURFACE".equals(place.layer()) || seaFloor) && !shrine && !fort) {
            site.village = VillagePlan.of(seed, culture, vx, vz, town);
            if (town) {
                // Towns are scaled up, Egghead the most, and carry more people accordingly.
                site.scale = culture == Culture.EGGHEAD ? 2.5 : 1.5;
                // Replaces the cap set above: population 10 becomes 15, or 25 for Egghead.
                site.cap = (int) Math.round(population * site.scale);
            }
            site.village.zones(site);
        } else if (!chests.isEmpty() && "SURFACE".equals(place.layer())) {
            // Surface chest sites get a light plan.
            site.village = VillagePlan.light(seed, culture, vx, vz);
        }

        // Zone points scattered around the hub; fewer when a village plan exists.
        String[] zones = site.village != null
                ? new String[] { "work", "land", "land" }
                : new String[] { "market", "home", "work", "home", "guard", "work" };
        for (int i = 0; i < (site.village != null ? 12 : 30); i++) {
            double angle = RoadIslandLayout.hash01(seed, i, 3, 7723) * Math.PI * 2;
            // The square root spreads points evenly over the disc instead of bunching them at the
            // hub. Distance runs from 4 to 34 blocks, since REACH - 61 = 30.
            double distance = 4 + Math.sqrt(RoadIslandLayout.hash01(seed, i, 4, 7724)) * (REACH - 61);
            // The hub offset can push the disc past the cell edge, so clamp pulls each point back
            // inside the cell.
            int px = clamp(vx + (int) Math.round(Math.cos(angle) * distance), cx);
            int pz = clamp(vz + (int) Math.round(Math.sin(angle) * distance), cz);
            // The height is left unset (Integer.MIN_VALUE) and resolved later.
            site.add(zones[i % zones.length], new BlockPos(px, Integer.MIN_VALUE, pz));
        }
        // Egghead villages get an extra spiral of work and street points.
        if (culture == Culture.EGGHEAD && site.village != null) {
            for (int i = 0; i < 28; i++) {
                // 2.399963 rad is the golden angle, so successive points never line up on rays.
                // Distance runs from 20 to 50.
                double angle = i * 2.399963 + RoadIslandLayout.hash01(seed, i, 8, 7727);
                double distance = 20 + RoadIslandLayout.hash01(seed, i, 9, 7728) * 30;
                site.add(i % 2 == 0 ? "work" : "street", new BlockPos(clamp(
                        vx + (int) Math.round(Math.cos(angle) * distance), cx), Integer.MIN_VALUE,
                        clamp(vz + (int) Math.round(Math.sin(angle) * distance), cz)));
            }
        }
        // Open land points spread across the cell.
        for (int i = 0; i < 16; i++) {
            // Offsets of ±60 around the cell middle stay inside the cell's ±64, so these points
            // need no clamp.
            int px = cx + (int) Math.round((RoadIslandLayout.hash01(seed, i, 5, 7725) - 0.5) * 120);
            int pz = cz + (int) Math.round((RoadIslandLayout.hash01(seed, i, 6, 7726) - 0.5) * 120);
            site.add("land", new BlockPos(px, Integer.MIN_VALUE, pz));
        }
        return site;
    }

    /** Keeps a value inside the cell, two blocks from its edges. */
    private static int clamp(int value, int center) {
        // For centre 448 the allowed range is 386..510.
        return Math.max(center - CELL / 2 + 2, Math.min(center + CELL / 2 - 2, value));
    }

    private static long key(int cellX, int cellZ) {
        // cellX fills the high 32 bits and cellZ the low 32. Masking stops a negative cellZ from
        // sign-extending over cellX, so cellX = 1, cellZ = -1 gives 0x1_FFFFFFFF.
        return (long) cellX << 32 ^ cellZ & 0xFFFFFFFFL;
    }

    private static Map<Long, List<BlockPos>> chests(OmpWorldCompat.Place place) {
        return CHESTS.computeIfAbsent(place.id(), k -> {
            Map<Long, List<BlockPos>> cells = new HashMap<>();
            // Chests are grouped with the same floorDiv and key as at(), so lookups there find
            // these lists.
            for (BlockPos chest : OmpWorldCompat.chests(place.id())) {
                cells.computeIfAbsent(key(Math.floorDiv(chest.m_123341_(), CELL),
                        Math.floorDiv(chest.m_123343_(), CELL)), c -> new ArrayList<>()).add(chest);
            }
            return cells;
        });
    }

    /**
     * Maps an omp_world place to its culture by id, then by theme, then by layer and name
     * rules; null for places that get no village.
     */
    @Nullable
    public static Culture cultureOf(OmpWorldCompat.Place place) {
        // Order matters: an id match beats the theme, and the theme beats the layer and name
        // rules. The END_GATEWAY theme is the only null result, and anything unmatched becomes
        // BLUE_SEA.
        String id = place.id();
        // Specific places first.
        switch (id) {
            case "karakuri", "egghead" -> { return Culture.EGGHEAD; }
            case "fishman_island" -> { return Culture.FISHMAN_ISLAND; }
            case "fort_east", "g8_navarone", "shells_town", "g5_base",
                    "enies_lobby", "new_marineford", "marine_gs_general_hospital_island" -> { return Culture.MARINE_BASE; }
            case "jaya", "tortuga_haven", "foodvalten", "hachinosu", "thriller_bark",
                    "skull_cove", "karai_bari_island", "banaro_island" -> { return Culture.PIRATE_HAVEN; }
            case "water_7", "pucci", "san_faldo", "st_poplar" -> { return Culture.WATER_7; }
            case "yano_country_island", "kano_country", "kamigata", "shimotsuki_village" -> { return Culture.WANO; }
            case "elbaph", "little_garden" -> { return Culture.ELBAPH; }
            case "dressrosa", "flevance", "amazon_lily", "oykot_kingdom", "god_valley",
                    "momoiro_island" -> { return Culture.KINGDOM; }
            default -> { }
        }
        switch (place.theme()) {
            case "END_GATEWAY" -> { return null; }
            case "ALABASTA" -> { return Culture.ALABASTA; }
            case "SABAODY" -> { return Culture.SABAODY; }
            case "SKYPIEA" -> { return Culture.SKYPIEA; }
            case "ZOU" -> { return Culture.ZOU; }
            case "WANO" -> { return Culture.WANO; }
            case "WHOLE_CAKE" -> { return Culture.WHOLE_CAKE; }
            case "FISHMAN_ISLAND" -> { return Culture.FISHMAN_ISLAND; }
            case "MARIEJOIS" -> { return Culture.MARY_GEOISE; }
            case "MARINEFORD", "NETHER_GATEWAY" -> { return Culture.MARINE_BASE; }
            case "PUNK_HAZARD" -> { return Culture.PIRATE_HAVEN; }
            case "DRUM" -> { return Culture.KINGDOM; }
            default -> { }
        }
        if ("SKY".equals(place.layer())) return Culture.SKYPIEA;
        // g_*_island ids are marine stations.
        if (id.startsWith("g_") && id.endsWith("_island")) return Culture.MARINE_BASE;
        String name = place.name().toLowerCase(Locale.ROOT);
        if (id.contains("kingdom") || name.contains("kingdom")) return Culture.KINGDOM;
        return Culture.BLUE_SEA;
    }
}
