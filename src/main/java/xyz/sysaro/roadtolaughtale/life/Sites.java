/*
 * Maps a column of a server level to the Site whose territory covers it, and builds each Site's
 * zone points on first use. at dispatches by dimension: the Fishman realm tests fixed satellite
 * circles and then the central city disc, the sky realm tests town and Shandia circles in plan
 * coordinates and then the Skypiea story island, and the dimension keyed Level.f_46428_ tests Mary
 * Geoise, then either the settlement layer or the story island, Ohara and road island layouts in
 * turn. Every builder here fills a new Site with tagged positions such as home, market, work or
 * patrol, and is reached only through cached, which keys sites by id and the level's m_7328_ value
 * in one shared concurrent map. The Local and Road helpers turn island-local coordinates into
 * world positions and drop points that have no usable ground.
 */
package xyz.sysaro.roadtolaughtale.life;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import xyz.sysaro.roadtolaughtale.compat.OmpWorldCompat;
import xyz.sysaro.roadtolaughtale.config.RTLConfig;
import xyz.sysaro.roadtolaughtale.world.AnimeIslands;
import xyz.sysaro.roadtolaughtale.world.FishmanRealm;
import xyz.sysaro.roadtolaughtale.world.MaryGeoise;
import xyz.sysaro.roadtolaughtale.world.SkyRealm;
import xyz.sysaro.roadtolaughtale.world.features.IslandPlan;
import xyz.sysaro.roadtolaughtale.world.features.OharaLayout;
import xyz.sysaro.roadtolaughtale.world.features.RoadIslandLayout;
import xyz.sysaro.roadtolaughtale.world.features.StoryIsland;
import xyz.sysaro.roadtolaughtale.world.features.StoryIslandLayout;
import xyz.sysaro.roadtolaughtale.world.features.StoryPlan;
import xyz.sysaro.roadtolaughtale.world.gen.FishmanCity;

/**
 * The registry of living places: which inhabited place does a position belong to?
 *
 * <p>Nothing is stored: a place is inhabited if one of the worldgen layouts says so.
 * Sites are built lazily and cached.
 */
public final class Sites {

    /**
     * No instances; the only state is the static cache.
     */
    private Sites() {}

    /**
     * The site whose territory covers this column, or {@code null} if the place is
     * empty. Dispatches by dimension: the Fishman realm, the sky realm, then the
     * overworld's places; other dimensions are empty.
     */
    @Nullable
    public static Site at(ServerLevel level, BlockPos pos) {
        int x = pos.m_123341_();
        int z = pos.m_123343_();
        // Satellite districts are checked before the central disc, so a column inside both a
        // satellite circle and the 176-block city disc belongs to the satellite.
        if (FishmanRealm.is(level)) {
            if (near(x, z, 150, -190, 52)) {
                return cached(level, "realm:fishman_island@cove",
                        () -> realmSatellite("realm:fishman_island@cove", Culture.FISHMAN_ISLAND,
                                150, -190, 52, "cove"));
            }
            if (near(x, z, -232, 110, 56)) {
                return cached(level, "realm:pirate_haven@district",
                        () -> realmSatellite("realm:pirate_haven@district", Culture.PIRATE_HAVEN,
                                -232, 110, 56, "district"));
            }
            // Entries 0 and 1 of FishmanCity.sats() are never tested by this loop; each remaining
            // entry gives center x, center z and radius in its first three slots, and the same
            // index picks its name in SAT_IDS.
            int[][] sats = FishmanCity.sats();
            for (int i = 2; i < sats.length; i++) {
                int[] sat = sats[i];
                if (near(x, z, sat[0], sat[1], sat[2])) {
                    String name = FishmanCity.SAT_IDS[i];
                    return cached(level, "realm:fishman_island@" + name,
                            () -> realmSatellite("realm:fishman_island@" + name,
                                    Culture.FISHMAN_ISLAND, sat[0], sat[1], sat[2], name));
                }
            }
            // 30976 is 176 squared, the same radius realm() gives the central site and the bound
            // its lot filter uses; the long casts keep the squares from overflowing int for
            // far-out columns.
            if ((long) x * x + (long) z * z <= 30976L) {
                return cached(level, "realm:fishman_island@0,0", Sites::realm);
            }
            return null;
        }

        if (SkyRealm.is(level)) {
            // Without a plan there is no conversion to plan coordinates, so the realm is treated
            // as empty.
            StoryPlan plan = SkyRealm.plan(level.m_7654_());
            if (plan == null) return null;
            // Town and Shandia tests run in the plan's u, v coordinates rather than world blocks;
            // a town circle has radius 46, the same radius skyTown gives the site.
            int u = plan.u(x, z);
            int v = plan.v(x, z);
            // Towns are tested before Shandia and in index order, so a column inside two circles
            // goes to the lower-indexed town.
            for (int k = 0; k < SkyRealm.towns().length; k++) {
                int du = u - SkyRealm.towns()[k][0];
                int dv = v - SkyRealm.towns()[k][1];
                if (du * du + dv * dv <= 46 * 46) {
                    final int town = k;
                    return cached(level, "sky:skypiea@" + SkyRealm.TOWN_IDS[k],
                            () -> skyTown(plan, town));
                }
            }
            int su = u - 0;
            int sv = v - 168;
            // Shandia's circle is centered at plan (0, 168) with radius 36, the same center and
            // radius skyShandia builds around.
            if (su * su + sv * sv <= 36 * 36) return cached(level, "sky:skypiea", () -> skyShandia(plan));
            // Sky columns outside every town and Shandia fall back to the story layout, but only
            // the SKYPIEA island is accepted here.
            StoryIslandLayout.Placed sky = StoryIslandLayout.at(level, x, z);
            if (sky != null && sky.island() == StoryIsland.SKYPIEA) {
                return cached(level, "story:skypiea", () -> story(level, sky, Culture.SKYPIEA, "story:skypiea"));
            }
            return null;
        }

        if (!Level.f_46428_.equals(level.m_46472_())) {
            return null;
        }

        // Mary Geoise is tested before every other layout in this dimension, including the
        // settlement layer; its id embeds the anchor's x, floor and z, so distinct anchors never
        // share a cache entry.
        MaryGeoise.Anchor geoise = MaryGeoise.anchor(level);
        if (geoise != null && geoise.contains(x, z)) {
            return cached(level, "geoise:mary_geoise@" + geoise.x() + "," + geoise.floor() + "," + geoise.z(),
                    () -> geoise(geoise));
        }

        // With OMP present, the settlement layer answers for the rest of the overworld.
        if (OmpWorldCompat.isAvailable()) {
            // On this path the story island, Ohara and road island layouts are not consulted at
            // all.
            return Settlements.at(level, x, z);
        }

        StoryIslandLayout.Placed placed = StoryIslandLayout.at(level, x, z);
        // Fishman Island is excluded here, and only islands that SkyRealm.hosts accepts for this
        // level continue.
        if (placed != null && placed.island() != StoryIsland.FISHMAN_ISLAND
                && SkyRealm.hosts(level, placed.island())) {
            Culture culture = Culture.of(placed.island());
            // When Culture.of has no culture for the island, the column falls through to the Ohara
            // and road checks instead of returning.
            if (culture != null) {
                final String id = "story:" + placed.island().getId();
                return cached(level, id, () -> story(level, placed, culture, id));
            }
        }

        if (RTLConfig.spawnOhara()) {
            int[] ohara = OharaLayout.center(level);
            // Long deltas keep the squared distance from overflowing; radius 54 matches the site
            // radius ohara() uses.
            long ox = x - ohara[0]; long oz = z - ohara[1];
            if (ox * ox + oz * oz <= 54L * 54) {
                return cached(level, "ohara:blue_sea@" + ohara[0] + "," + ohara[1],
                        () -> ohara(level, ohara));
            }
        }

        RoadIslandLayout.Island road = RoadIslandLayout.islandAt(level, x, z);
        if (road != null) {
            // The id includes the island's center, so two islands of the same road kind get
            // separate sites.
            final Culture culture = Culture.of(road.road());
            final String id = "road:" + road.road().getId() + "@" + road.x() + "," + road.z();
            return cached(level, id, () -> road(level, road, culture, id));
        }
        // Where no road or story island is, the settlement layer answers if anime islands exist.
        return AnimeIslands.exists() ? Settlements.at(level, x, z) : null;
    }

    /** Whether this dimension holds any living place. */
    public static boolean inhabited(Level level) {
        // Only dimension membership is checked; at() can still return null for many columns of an
        // inhabited dimension.
        return Level.f_46428_.equals(level.m_46472_())
                || FishmanRealm.is(level)
                || SkyRealm.is(level);
    }

    /**
     * Builds one sky town from SkyRealm.towns()[k], whose first two values are its plan center;
     * points stand at sea + 1 = 206 and the bounds passed to the site are 203 and 235.
     */
    private static Site skyTown(StoryPlan plan, int k) {
        int sea = 205;
        int[] at = SkyRealm.towns()[k];
        String name = SkyRealm.TOWN_IDS[k];
        // The plan center is converted to world coordinates so the site circle sits over the right
        // blocks.
        BlockPos center = plan.world(at[0], sea + 1, at[1]);
        Site site = new Site("sky:skypiea@" + name, Culture.SKYPIEA,
                center.m_123341_(), center.m_123343_(), 46, sea - 2, sea + 30);
        site.place = StoryIsland.SKYPIEA.getId();
        site.placeName = Component.m_237115_("roadtolaughtale.sky.town." + name);
        site.cap = 12;
        site.exactHomes = true;
        // Each of the 12 houses adds a home at its plan position and a land point six plan units
        // further along its third and fourth values, e.g. values (1, 0) put land 6 units toward
        // +u.
        for (int h = 0; h < 12; h++) {
            int[] house = SkyRealm.house(k, h);
            site.add("home", plan.world(house[0], sea + 1, house[1]));
            site.add("land", plan.world(house[0] + house[2] * 6, sea + 1, house[1] + house[3] * 6));
        }
        // The four markets are the corners (3, 3), (-3, 3), (3, -3), (-3, -3) around the town
        // center: bit 0 of s picks the u sign and s < 2 picks the v sign.
        for (int s = 0; s < 4; s++) {
            int su = (s & 1) == 0 ? 3 : -3;
            int sv = s < 2 ? 3 : -3;
            site.add("market", plan.world(at[0] + su, sea + 1, at[1] + sv));
        }
        // Eight streets at 45-degree steps on a radius-16 ring; for i = 1 the cosine and sine
        // times 16 both round to 11, giving offset (11, 11).
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4;
            site.add("street", plan.world(at[0] + (int) Math.round(Math.cos(a) * 16),
                    sea + 1, at[1] + (int) Math.round(Math.sin(a) * 16)));
        }
        return site;
    }

    /** Shandia: eight homes on an outer ring, streets on an inner ring, two market spots. */
    private static Site skyShandia(StoryPlan plan) {
        // Shandia stands at ground 207 rather than skyTown's 206, and its bounds run from 204 to
        // 237.
        int ground = 207;
        int cu = 0;
        int cv = 168;
        BlockPos center = plan.world(cu, ground, cv);
        Site site = new Site("sky:skypiea@shandia", Culture.SKYPIEA,
                center.m_123341_(), center.m_123343_(), 36, ground - 3, ground + 30);
        site.place = StoryIsland.SKYPIEA.getId();
        site.placeName = Component.m_237115_("roadtolaughtale.sky.town.shandia");
        site.cap = 8;
        site.exactHomes = true;
        // Home and street share each angle, so every street lies on the line from the center to
        // its home; k = 0 gives angle 0.39 rad, a home offset of (18, 8) and a street offset of
        // (10, 4).
        for (int k = 0; k < 8; k++) {
            double a = k * Math.PI / 4 + 0.39;
            site.add("home", plan.world(cu + (int) Math.round(Math.cos(a) * 20), ground,
                    cv + (int) Math.round(Math.sin(a) * 20)));
            site.add("street", plan.world(cu + (int) Math.round(Math.cos(a) * 11), ground,
                    cv + (int) Math.round(Math.sin(a) * 11)));
        }
        site.add("market", plan.world(cu + 3, ground, cv + 3));
        site.add("market", plan.world(cu - 3, ground, cv + 3));
        return site;
    }

    /**
     * Squares in long so large coordinates cannot overflow; the bound is inclusive, so a column
     * exactly radius blocks away counts as near.
     */
    private static boolean near(int x, int z, int cx, int cz, int radius) {
        long dx = x - cx; long dz = z - cz;
        return dx * dx + dz * dz <= (long) radius * radius;
    }

    /**
     * A smaller realm district with its own site: the city lots inside its radius plus
     * a ring of patrol, street and work points.
     */
    private static Site realmSatellite(String id, Culture culture, int cx, int cz, int radius, String name) {
        // Satellite points use a fixed floor of 70 instead of sampled ground, and the site spans
        // heights 62 to 130.
        int floor = 70;
        Site site = new Site(id, culture, cx, cz, radius, floor - 8, floor + 60);
        site.place = StoryIsland.FISHMAN_ISLAND.getId();
        site.placeName = Component.m_237115_("roadtolaughtale.realm.town." + name);
        site.cap = 12;
        site.exactHomes = true;

        // Every city lot whose center lies within the district radius adds a home inside and both
        // a market and a land point at its front, so the same lot can also feed the central site.
        for (FishmanCity.Lot lot : FishmanCity.lots()) {
            if (!near(lot.x(), lot.z(), cx, cz, radius)) continue;
            site.add("home", lot.inside());
            site.add("market", lot.front());
            site.add("land", lot.front());
        }
        for (int k = 0; k < 8; k++) {
            double a = Math.toRadians(k * 45);
            // Pirate Haven uses a fixed ring radius of 18; other districts use radius - 10, so the
            // cove, radius 52, gets its ring at 42.
            int reach = culture == Culture.PIRATE_HAVEN ? 18 : radius - 10;
            BlockPos point = new BlockPos(cx + (int) Math.round(Math.cos(a) * reach), floor + 1,
                    cz + (int) Math.round(Math.sin(a) * reach));
            // Even steps are patrol and odd steps street, and every ring point also serves as
            // work.
            site.add(k % 2 == 0 ? "patrol" : "street", point);
            site.add("work", point);
        }
        return site;
    }

    /**
     * The main Fishman Island city around the origin: its lots and stalls, plus rings
     * and fixed points of patrol, street, work, garden, noble and guard spots.
     */
    private static Site realm() {
        // The radius 176 and the span 64 to 182 go with the 30976 bound used by at() and by the
        // lot filter below.
        int floor = 70;
        Site site = new Site("realm:fishman_island@0,0", Culture.FISHMAN_ISLAND,
                0, 0, 176, floor - 6, floor + 112);
        site.place = StoryIsland.FISHMAN_ISLAND.getId();
        site.placeName = Component.m_237115_("roadtolaughtale.story_island.fishman_island");
        site.scale = 2.2;

        for (FishmanCity.Lot lot : FishmanCity.lots()) {
            if ((long) lot.x() * lot.x() + (long) lot.z() * lot.z() > 30976L) continue;
            // Lot types 0 and 2 give homes, 1 a market, 4 two markets plus a work point derived
            // from its inside position, and any other type a patrol point at its front.
            switch (lot.type()) {
                case 0, 2 -> site.add("home", lot.inside());
                case 1 -> site.add("market", lot.front());
                case 4 -> {
                    site.add("market", lot.inside());
                    site.add("market", lot.front());
                    site.add("work", lot.inside().m_7918_(2, 0, 2));
                }
                default -> site.add("patrol", lot.front());
            }
            // Every lot, whatever its type, also adds a land point at its front.
            site.add("land", lot.front());
        }
        site.exactHomes = true;

        for (int[] stall : FishmanCity.stalls()) {
            // Each stall's market point is its first two values shifted by twice its fourth and
            // fifth, placed at floor + 1 rather than sampled ground.
            int sx = stall[0] + stall[3] * 2;
            int sz = stall[1] + stall[4] * 2;
            site.add("market", new BlockPos(sx, floor + 1, sz));
        }

        // From here on points go through realmPoint, so any that fall on ground below 70 are
        // dropped and the counts here are upper bounds.
        for (int k = 0; k < 12; k++) {
            // Twelve angles 30 degrees apart starting at 15 degrees, with rings at radius 47, 66
            // and 86.
            double a = Math.toRadians(k * 30 + 15);
            realmPoint(site, k % 2 == 0 ? "patrol" : "street", Math.cos(a) * 47, Math.sin(a) * 47);
            realmPoint(site, "street", Math.cos(a) * 86, Math.sin(a) * 86);
            realmPoint(site, "land", Math.cos(a) * 66, Math.sin(a) * 66);
        }
        for (int k = 0; k < 8; k++) {
            double a = Math.toRadians(k * 45);
            // These eight-point loops form clusters around (52, 52), (-52, -52) and (-52, 52),
            // each with its own mix of zones.
            realmPoint(site, "garden", 52 + Math.cos(a) * 10, 52 + Math.sin(a) * 10);
            realmPoint(site, k % 2 == 0 ? "work" : "garden", 52 + Math.cos(a) * 16, 52 + Math.sin(a) * 16);
            realmPoint(site, "noble", -52 + Math.cos(a) * 8, -52 + Math.sin(a) * 8);
            realmPoint(site, "street", -52 + Math.cos(a) * 16, -52 + Math.sin(a) * 16);
            realmPoint(site, "work", -52 + Math.cos(a) * 21, 52 + Math.sin(a) * 21);
        }
        // Sixteen angles 22.5 degrees apart offset by 11 degrees, with rings at radius 107, 125
        // and 143.
        for (int k = 0; k < 16; k++) {
            double a = Math.toRadians(k * 22.5 + 11);
            realmPoint(site, k % 2 == 0 ? "patrol" : "street", Math.cos(a) * 107, Math.sin(a) * 107);
            realmPoint(site, "street", Math.cos(a) * 143, Math.sin(a) * 143);
            realmPoint(site, "land", Math.cos(a) * 125, Math.sin(a) * 125);
        }
        // Three more eight-point rings around (-126, 0), (0, -126) and (0, 126).
        for (int k = 0; k < 8; k++) {
            double a = Math.toRadians(k * 45 + 22.5);
            realmPoint(site, "market", -126 + Math.cos(a) * 9, 0 + Math.sin(a) * 9);
            realmPoint(site, "work", 0 + Math.cos(a) * 18, -126 + Math.sin(a) * 18);
            realmPoint(site, "noble", 0 + Math.cos(a) * 21, 126 + Math.sin(a) * 21);
        }
        realmPoint(site, "work", -85, -76); realmPoint(site, "work", -85, -73);
        realmPoint(site, "guard", 147, 14);
        // Mirrored guard and street points on both sides of the main axes.
        for (int s = -1; s <= 1; s += 2) {
            realmPoint(site, "guard", 45, 6 * s);
            realmPoint(site, "guard", 168, 5 * s);
            realmPoint(site, "guard", 18, 5 * s);
            realmPoint(site, "street", 60, 2 * s);
            realmPoint(site, "street", 2 * s, 60);
            realmPoint(site, "street", -60, 2 * s);
            realmPoint(site, "street", 2 * s, -60);
        }
        return site;
    }

    /**
     * Rounds to the nearest block and stands the point one above FishmanCity.ground; ground below
     * 70, the city floor, discards the point silently.
     */
    private static void realmPoint(Site site, String zone, double x, double z) {
        int bx = (int) Math.round(x);
        int bz = (int) Math.round(z);
        int ground = FishmanCity.ground(bx, bz);
        if (ground >= 70) site.add(zone, new BlockPos(bx, ground + 1, bz));
    }

    /**
     * Sites are cached per id and world seed; the cache is emptied once it holds more
     * than 512 entries.
     */
    static Site cached(ServerLevel level, String id, Supplier<Site> factory) {
        // The same id under different m_7328_ values maps to different entries, so sites are never
        // shared between them.
        String key = id + "#" + level.m_7328_();
        Site site = CACHE.get(key);
        // ConcurrentHashMap rejects null values, so a factory that returns null makes the put
        // below throw.
        if (site == null) {
            site = factory.get();
            // Clearing happens before the put, so the new site always stays: with 513 entries a
            // miss empties the map and leaves just this one.
            if (CACHE.size() > 512) CACHE.clear();
            CACHE.put(key, site);
        }
        return site;
    }

    private static Site story(ServerLevel level, StoryIslandLayout.Placed placed,
                              Culture culture, String id) {
        int sea = level.m_7654_().m_129783_().m_7726_().m_8481_().m_6337_();
        // The plan is built from the level's m_7328_ value, the placed island and sea, and
        // supplies the u, v to world conversion and the ground lookups Local relies on.
        StoryPlan plan = StoryPlan.of(level.m_7328_(), placed, sea);
        StoryIsland island = placed.island();
        // The span is sea - 2 to sea + 60, except Skypiea, which uses the fixed span 200 to 300.
        Site site = new Site(id, culture, placed.x(), placed.z(), placed.radius(),
                island == StoryIsland.SKYPIEA ? 200 : sea - 2,
                island == StoryIsland.SKYPIEA ? 300 : sea + 60);
        site.place = island.getId();
        site.placeName = Component.m_237115_("roadtolaughtale.story_island." + island.getId());
        // Only story sites built in the sky realm get scale 2.0.
        if (SkyRealm.is(level)) site.scale = 2.0;
        Local l = new Local(site, plan);
        // The dock spot is looked up once and handed to the builders that take it; skypiea does
        // not.
        BlockPos dock = StoryIslandLayout.npcSpot(level, island, "dock");

        // Only four islands have authored points; any other island gets just the finder's homes
        // and markets and the land points below.
        switch (island) {
            case SKYPIEA -> skypiea(l, plan);
            case WATER_7 -> water7(l, plan, dock, level);
            case ALABASTA -> alabasta(l, dock, level);
            case SABAODY -> sabaody(l, dock, level);
            default -> {}
        }

        // Homes and markets come from the island's built rooms, replacing the authored points.
        List<BlockPos> homes = HomeFinder.islandHomes(level, island);
        site.replace("home", homes);
        // exactHomes is true only when the finder returned at least one home.
        site.exactHomes = !homes.isEmpty();
        site.replace("market", HomeFinder.islandMarkets(level, island));

        // Land points fall within 72% of the island radius, e.g. radius 100 gives landR 72.
        int landR = (int) (placed.radius() * 0.72);
        for (int i = 0; i < 40; i++) {
            // Angle and radius use separate salts per index, so the 40 points are fixed for a
            // given level value; the square root on the radial draw spreads points over the disc's
            // area instead of crowding them at the center.
            double a = RoadIslandLayout.hash01(level.m_7328_(), i, 3, 7701) * Math.PI * 2;
            double r = Math.sqrt(RoadIslandLayout.hash01(level.m_7328_(), i, 4, 7702)) * landR;
            int u = (int) Math.round(Math.cos(a) * r);
            int v = (int) Math.round(Math.sin(a) * r);
            // On Skypiea, skip the central circle of radius 16.
            if (island != StoryIsland.SKYPIEA || u * u + v * v >= 16 * 16) {
                // Local.at skips spots without ground, so fewer than 40 land points may be added.
                l.at("land", u, v);
            }
        }
        return site;
    }

    // Adds zone points given in island-local (u, v) coordinates of a story plan.
    private static final class Local {
        final Site site;
        final StoryPlan plan;
        Local(Site site, StoryPlan plan) { this.site = site; this.plan = plan; }

        /**
         * Samples plan ground at (u, v) and stands the point one block above it; Integer.MIN_VALUE
         * from plan.ground means no ground and the point is skipped.
         */
        void at(String zone, int u, int v) {
            int ground = plan.ground(u, v);
            if (ground != Integer.MIN_VALUE) site.add(zone, plan.world(u, ground + 1, v));
        }
        /**
         * Places n points evenly on a circle of radius r around (cu, cv) from angle phase; n = 6,
         * r = 11, phase 0.3 gives a first point at (11, 3).
         */
        void ring(String zone, int cu, int cv, double r, int n, double phase) {
            for (int i = 0; i < n; i++) {
                double a = phase + i * Math.PI * 2 / n;
                at(zone, cu + (int) Math.round(Math.cos(a) * r), cv + (int) Math.round(Math.sin(a) * r));
            }
        }
        /**
         * Adds a world position as given, ignoring the null an npcSpot lookup can return.
         */
        void world(String zone, @Nullable BlockPos pos) { if (pos != null) site.add(zone, pos); }
        // The dock itself plus four points stepping inland toward the island center.
        void dock(@Nullable BlockPos dock) {
            if (dock == null) return;
            site.add("dock", dock);
            int du = plan.u(dock.m_123341_(), dock.m_123343_());
            int dv = plan.v(dock.m_123341_(), dock.m_123343_());
            // len is at least 1, so a dock at the plan center does not divide by zero.
            double len = Math.max(1, Math.sqrt((double) du * du + (double) dv * dv));
            // Each step moves 4 plan units toward (0, 0): a dock at (30, 40) has len 50 and gives
            // (28, 37), (25, 34), (23, 30) and (20, 27).
            for (int k = 1; k <= 4; k++) {
                int u = du - (int) Math.round(du / len * k * 4);
                int v = dv - (int) Math.round(dv / len * k * 4);
                // The inland points keep the dock's own height instead of sampling ground.
                site.add("dock", plan.world(u, dock.m_123342_(), v));
            }
        }
    }

    private static void water7(Local l, StoryPlan p, @Nullable BlockPos dock, ServerLevel level) {
        l.ring("market", 0, 0, 11, 6, 0.3);
        l.at("market", 50, 3); l.at("market", 42, -3);
        l.world("work", StoryIslandLayout.npcSpot(level, StoryIsland.WATER_7, "shipwright"));
        l.world("work", StoryIslandLayout.npcSpot(level, StoryIsland.WATER_7, "iceburg"));
        for (int[] w : new int[][]{{-26, 80}, {-14, 78}, {26, 80}, {34, 77}, {-34, 76}, {6, 76}}) {
            l.at("work", w[0], w[1]);
        }
        l.dock(dock);
        for (int[] w : new int[][]{
                {45,2},{20,2},{2,20},{2,45},{-2,20},{-20,-2},{-45,-2},{-20,2},
                {2,-20},{2,-45},{2,-20},{20,-2}}) l.at("patrol", w[0], w[1]);

        // Homes on a 13-block grid, off the central crossing and within 78% of the radius.
        for (int gu = -7; gu <= 7; gu++) for (int gv = -7; gv <= 7; gv++) {
            // cu and cv are multiples of 13 from -91 to 91; the |value| > 8 tests drop the zero
            // row and column, and |cv| < 68 keeps gv within -5 to 5. With radius 100 the limit is
            // 78, so (65, 26) is kept and (78, 13) is not.
            int cu = gu * 13; int cv = gv * 13;
            if (Math.abs(cu) > 8 && Math.abs(cv) > 8 && cv < 68 && cv > -68
                    && cu * cu + cv * cv <= (int) (p.radius * 0.78) * (int) (p.radius * 0.78)) {
                l.at("home", cu, cv);
            }
        }
    }

    private static void alabasta(Local l, @Nullable BlockPos dock, ServerLevel level) {
        // pu is the u of the primary center; nu, nv is a second center used by the markets, a work
        // ring and a home ring.
        int pu = 25;
        int nu = 5, nv = -84;
        for (int[] m : new int[][]{
                {nu+3, nv}, {nu-3, nv}, {nu, nv+3}, {nu, nv-3},
                {nu+8, nv+8}, {nu-8, nv-8}}) l.at("market", m[0], m[1]);
        for (int[] w : new int[][]{{-8, 1}, {0, -2}, {8, 2}, {14, 0}}) l.at("market", w[0], w[1]);
        // Evaluates round(55 + 8 * sin(-4/3)), about 47.2, so the oasis work ring centers at (-20,
        // 47).
        int oasisV = (int) Math.round(55.0 + 8.0 * Math.sin(-4.0 / 3.0));
        l.ring("work", -20, oasisV, 11, 7, 0);
        l.ring("work", nu, nv, 14, 5, 0.5);
        l.at("guard", pu - 40, 3); l.at("guard", pu - 40, -3);
        l.at("guard", 20, -9); l.at("guard", 30, 9);
        l.world("guard", StoryIslandLayout.npcSpot(level, StoryIsland.ALABASTA, "vivi"));
        for (int[] w : new int[][]{{-6, 0}, {12, 0}, {26, -12}, {40, -18}, {26, 12}, {12, 0}}) {
            l.at("patrol", w[0], w[1]);
        }
        l.dock(dock);

        // Homes on a 9-block grid around the primary center.
        for (int gu = -5; gu <= 5; gu++) for (int gv = -4; gv <= 4; gv++) {
            // A cell is skipped when it is over 31 from (pu, 0), within 8 of v = 0, or at u >= 10
            // with |v| <= 28; gu = -2, gv = 2 gives (7, 18) and is kept, while gu = 0, gv = 2
            // gives (25, 18) and is skipped.
            int cu = pu + gu * 9; int cv = gv * 9;
            double d = Math.sqrt((double) (cu - pu) * (cu - pu) + (double) cv * cv);
            if (d > 31 || Math.abs(cv) - 3 <= 5 || (cu + 4 >= 14 && Math.abs(cv) - 4 <= 24)) {
                continue;
            }
            l.at("home", cu, cv);
        }
        for (int gu = -2; gu <= 2; gu++) for (int gv = -2; gv <= 2; gv++) {
            // d is 10 times the cell distance, so only the four neighbours at 10 and the four
            // diagonals at about 14.1 pass 9 to 17, giving eight homes around (nu, nv) and none at
            // its center.
            double d = Math.sqrt(gu * gu * 100.0 + gv * gv * 100.0);
            if (d >= 9 && d <= 17) l.at("home", nu + gu * 10, nv + gv * 10);
        }
    }

    private static void skypiea(Local l, StoryPlan p) {
        // Four markets on a radius-19 arc at angles 0, 0.6, -0.6 and 1.2 rad.
        for (double a : new double[]{0.0, 0.6, -0.6, 1.2}) {
            l.at("market", (int) Math.round(Math.cos(a) * 19), (int) Math.round(Math.sin(a) * 19));
        }
        // Homes scattered along a crescent with seeded jitter in angle and distance.
        for (int i = 0; i < 16; i++) {
            // Base angles run from -1.25 to 1.30 rad in 0.17 steps, jittered by (hash - 0.5) *
            // 0.1; radii cycle through bands starting at 26, 43 and 60, each plus up to 6 from the
            // second hash.
            double a = -1.25 + i * 0.17 + (RoadIslandLayout.hash01(p.seed, i, 0, 1430) - 0.5) * 0.1;
            double r = 26 + (i % 3) * 17 + RoadIslandLayout.hash01(p.seed, i, 1, 1431) * 6;
            l.at("home", (int) Math.round(Math.cos(a) * r), (int) Math.round(Math.sin(a) * r));
        }
        l.at("home", 44, -30); l.at("home", 36, 26);
        for (int i = 0; i < 8; i++) {
            double a = -1.1 + i * 0.3;
            l.at("work", (int) Math.round(Math.cos(a) * 50), (int) Math.round(Math.sin(a) * 50));
        }
        // The upper zone gets two eight-point rings, radius 12 around (-60, 10) and radius 24
        // around (-55, 0).
        l.ring("upper", -60, 10, 12, 8, 0.2);
        l.ring("upper", -55, 0, 24, 8, 0);
    }

    private static void sabaody(Local l, @Nullable BlockPos dock, ServerLevel level) {
        // Plan anchors for the park, bar, workshop and auction areas; the points below sit
        // relative to them or at fixed u, v.
        int parkU = 72, barU = -20, barV = 62, shopU = -86, shopV = 14, aucU = 20, aucV = -66;
        l.ring("market", parkU, 0, 17, 6, 0.4);
        l.at("market", barU, barV - 8); l.at("market", aucU, aucV + 12);
        l.ring("workshop", shopU, shopV, 8, 5, 0);
        l.world("workshop", StoryIslandLayout.npcSpot(level, StoryIsland.SABAODY, "coater"));
        l.at("noble", aucU - 6, aucV + 11); l.at("noble", aucU + 6, aucV + 11);
        l.at("noble", parkU - 15, 4);
        for (int[] w : new int[][]{
                {parkU-20, 0}, {30, 20}, {barU, barV - 10}, {-40, 20},
                {shopU+12, shopV}, {-30, -30}, {aucU, aucV+14}, {40, -20}}) l.at("patrol", w[0], w[1]);
        l.dock(dock);
        // The only authored home is beside the bar; story() then replaces homes with the finder's
        // result.
        l.at("home", barU, barV - 4);
    }

    // Road islands: zone points laid out in the island plan's local units, per island.
    private static Site road(ServerLevel level, RoadIslandLayout.Island island, Culture culture, String id) {
        // Unlike story(), sea is read from this level itself; the site spans sea - 2 to sea + 90.
        int sea = level.m_7726_().m_8481_().m_6337_();
        IslandPlan plan = IslandPlan.of(level.m_7328_(), island, sea);
        Site site = new Site(id, culture, island.x(), island.z(), island.radius(), sea - 2, sea + 90);
        site.place = island.road().getId();
        site.placeName = Component.m_237115_("roadtolaughtale.story.island." + island.road().getId());
        Road r = new Road(site, plan);
        double rad = plan.radius;
        // su, sv are the shrine in plan u, v; ZOU lays out around them and WANO starts its streets
        // from su.
        double su = plan.u(plan.shrineX(), plan.shrineZ());
        double sv = plan.v(plan.shrineX(), plan.shrineZ());

        switch (island.road()) {
            case ZOU -> {
                // ZOU: the town runs along u every 13 units from su + 20 up to uc + 0.544 * rad,
                // 46.4 for rad 100; each step adds two markets, homes in lanes 11 and 25 either
                // side, and a patrol.
                double uc = -0.08 * rad;
                double townEnd = uc + 0.544 * rad;
                for (double u = su + 20; u < townEnd; u += 13) {
                    r.at("market", u + 6, sv + 3); r.at("market", u + 6, sv - 3);
                    for (double lane : new double[]{11, 25}) { r.at("home", u, sv+lane); r.at("home", u, sv-lane); }
                    r.at("patrol", u, sv + 2);
                }
                // The eight work points sit on a radius-16 ring around a spot 24 * plan.scale back
                // from the shrine along u.
                double treeU = su - 24 * plan.scale;
                for (int i = 0; i < 8; i++) { double a = i * Math.PI / 4; r.at("work", treeU + Math.cos(a) * 16, sv + Math.sin(a) * 16); }
                r.at("guard", su + 16, sv + 3); r.at("guard", su + 16, sv - 3);
            }
            case WANO -> {
                // WANO: homes fill lanes 11 and 23 either side of v = 0 from su + 21 to 0.6 * rad;
                // markets stop 8 short of the pond at 0.12 * rad and work runs beyond it.
                double pond = 0.12 * rad;
                for (double u = su + 13 + 8; u < 0.6 * rad; u += 12) {
                    for (double lane : new double[]{11, 23}) { r.at("home", u, lane); r.at("home", u, -lane); }
                }
                for (double u = su + 13 + 10; u < pond - 8; u += 8) { r.at("market", u, 3); r.at("market", u, -3); }
                for (double u = pond + 6; u < 0.5 * rad; u += 8) { r.at("work", u, 5); r.at("work", u, -5); }
                for (double u = 0.15 * rad; u < 0.45 * rad; u += 10) { r.at("work", u, 32); r.at("work", u, -32); }
                r.at("guard", su + 13 + 6, 3); r.at("guard", su + 13 + 6, -3);
                r.at("guard", pond, 7);
            }
            case WHOLE_CAKE -> {
                // WHOLE_CAKE: three markets at u = 30, then twelve angles 30 degrees apart giving
                // homes at radius 38, patrols at 27 and work at 32 turned by 0.26 rad.
                for (int i = -1; i <= 1; i++) r.at("market", 30, i * 5);
                for (int i = 0; i < 12; i++) {
                    double a = i * Math.PI / 6;
                    r.at("home", Math.cos(a)*38, Math.sin(a)*38);
                    r.at("work", Math.cos(a + 0.26)*32, Math.sin(a + 0.26)*32);
                    r.at("patrol", Math.cos(a)*27, Math.sin(a)*27);
                }
                r.at("guard", 27, 4); r.at("guard", 27, -4);
                r.at("guard", 0, 27); r.at("guard", 0, -27); r.at("guard", -27, 0);
            }
            case ELBAPH -> {
                // ELBAPH: homes every 17 units in lanes at v = 24, -24, 42 and -42 from -0.4 to
                // 0.6 of the radius, markets near the center, and work rings of radius 22 around
                // treeU and 0.55 * rad around the origin.
                double treeU = -0.12 * rad;
                for (double u = -0.4 * rad; u < 0.6 * rad; u += 17) { r.at("home", u, 24); r.at("home", u, -24); r.at("home", u, 42); r.at("home", u, -42); }
                for (double u = 0.1 * rad; u <= 0.26 * rad; u += 7) { r.at("market", u, 10); r.at("market", u, -10); }
                for (int i = 0; i < 8; i++) { double a = i * Math.PI / 4 + 0.2; r.at("work", treeU + Math.cos(a)*22, Math.sin(a)*22); r.at("work", Math.cos(a)*0.55*rad, Math.sin(a)*0.55*rad); }
            }
        }
        // Seeded land points scattered within 62% of the radius.
        for (int i = 0; i < 40; i++) {
            // Both draws are seeded by the island's center plus the index, so each island gets its
            // own fixed scatter within 0.62 * rad of the plan origin.
            double a = RoadIslandLayout.hash01(level.m_7328_(), island.x() + i, island.z(), 7703) * Math.PI * 2;
            double d = Math.sqrt(RoadIslandLayout.hash01(level.m_7328_(), island.x(), island.z() + i, 7704)) * rad * 0.62;
            r.at("land", Math.cos(a) * d, Math.sin(a) * d);
        }
        return site;
    }

    // Adds road-island points above sea level, skipping spots near camps and the shrine.
    private static final class Road {
        final Site site; final IslandPlan plan;
        Road(Site site, IslandPlan plan) { this.site = site; this.plan = plan; }
        /**
         * Converts plan (u, v) to world x, z and samples ground there; spots without ground or
         * below sea + 1 are dropped, as are any within 16 blocks of a camp or 12 of the shrine,
         * and survivors stand one block above ground.
         */
        void at(String zone, double u, double v) {
            int x = plan.worldX(u, v), z = plan.worldZ(u, v);
            int g = plan.ground(x, z);
            if (g == Integer.MIN_VALUE || g < plan.sea + 1) return;
            for (IslandPlan.Camp c : plan.camps()) {
                long dx = x - c.x(), dz = z - c.z();
                if (dx * dx + dz * dz < 16 * 16) return;
            }
            long sx = x - plan.shrineX(), sz = z - plan.shrineZ();
            if (sx * sx + sz * sz < 12 * 12) return;
            site.add(zone, new BlockPos(x, g + 1, z));
        }
    }

    /** Mary Geoise: points placed through the anchor's stands, with more in the great layout. */
    private static Site geoise(MaryGeoise.Anchor anchor) {
        // The id repeats the anchor values at() uses for its key; the lower bound drops 8 below
        // the floor in the great layout and 1 otherwise.
        Site site = new Site("geoise:mary_geoise@" + anchor.x() + "," + anchor.floor() + "," + anchor.z(),
                Culture.MARY_GEOISE, anchor.x(), anchor.z(), MaryGeoise.radius(),
                anchor.floor() - (MaryGeoise.great() ? 8 : 1), anchor.floor() + 64);
        site.place = "mary_geoise";
        site.placeName = Component.m_237115_("roadtolaughtale.place.mary_geoise");
        // Six markets at 60-degree steps offset by 0.5 rad on a radius-6.5 ring around stand (-30,
        // 0).
        for (int i = 0; i < 6; i++) {
            double a = Math.PI * i / 3 + 0.5;
            site.add("market", anchor.stand(-30 + (int) Math.round(Math.cos(a) * 6.5),
                    (int) Math.round(Math.sin(a) * 6.5)));
        }
        // Each villa has two homes and a noble spot in front of it.
        for (int[] villa : MaryGeoise.VILLAS) {
            // toward points back toward z = 0: a villa at (10, 20) gets homes at (7, 20) and (13,
            // 20) and a noble spot at (10, 12).
            int toward = villa[1] > 0 ? -1 : 1;
            site.add("home", anchor.stand(villa[0] + 3, villa[1]));
            site.add("home", anchor.stand(villa[0] - 3, villa[1]));
            site.add("noble", anchor.stand(villa[0], villa[1] + toward * 8));
        }
        site.exactHomes = true;
        for (int[] w : new int[][]{{-54, 5}, {-54, -5}, {-4, 5}, {-4, -5}, {7, 3}, {7, -3},
                {-20, 5}, {-20, -5}}) site.add("guard", anchor.stand(w[0], w[1]));
        for (int[] w : new int[][]{{-25, 16}, {-25, -16}, {-46, 14}, {-46, -14}, {0, 31},
                {0, -31}, {32, 30}, {32, -30}, {-8, 16}, {-8, -16}})
            site.add("garden", anchor.stand(w[0], w[1]));
        for (int a = -50; a <= -6; a += 6) {
            site.add("street", anchor.stand(a, a % 12 == 0 ? 2 : -2));
            site.add("land", anchor.stand(a, a % 12 == 0 ? -5 : 5));
        }
        // Only the great layout adds estates, extra guards, cages, quarries, gardens and outer
        // streets, and sets scale to 2.0.
        if (MaryGeoise.great()) {
            site.scale = 2.0;
            for (int[] estate : MaryGeoise.ESTATES) {
                int toward = estate[1] > 0 ? -1 : 1;
                site.add("home", anchor.stand(estate[0] + 3, estate[1]));
                site.add("home", anchor.stand(estate[0] - 3, estate[1]));
                site.add("noble", anchor.stand(estate[0], estate[1] + toward * 8));
            }
            for (int[] w : new int[][]{{-106, 6}, {-106, -6}, {106, 6}, {106, -6},
                    {-61, -44}, {-57, -44}, {-70, 44}, {-62, 44}, {-62, -63}, {-62, -53}}) {
                site.add("guard", anchor.stand(w[0], w[1]));
            }
            for (int[] cage : MaryGeoise.CAGES) {
                // Each cage adds two points, one a block toward -x and one diagonal at (+1, +1).
                site.add("cage", anchor.stand(cage[0] - 1, cage[1]));
                site.add("cage", anchor.stand(cage[0] + 1, cage[1] + 1));
            }
            for (int i = 0; i < 5; i++) site.add("quarry", anchor.stand(-63 + i * 3, 57));
            // Three quarry spots around each capstan, on the gallery below the floor.
            int gallery = anchor.floor() - 6 + 1;
            for (int capstan : MaryGeoise.CAPSTANS) {
                site.add("quarry", new BlockPos(anchor.x() + capstan + 3, gallery, anchor.z()));
                site.add("quarry", new BlockPos(anchor.x() + capstan - 3, gallery, anchor.z()));
                site.add("quarry", new BlockPos(anchor.x() + capstan, gallery, anchor.z() + 3));
            }
            for (int[] w : new int[][]{{60, 20}, {60, -20}, {40, 50}, {40, -50},
                    {90, 14}, {90, -14}, {30, 70}, {30, -70}}) {
                site.add("garden", anchor.stand(w[0], w[1]));
            }
            for (int a = 62; a <= 104; a += 6) {
                site.add("street", anchor.stand(a, a % 12 == 0 ? 2 : -2));
                site.add("street", anchor.stand(-a, a % 12 == 0 ? -2 : 2));
            }
        }
        return site;
    }

    private static Site ohara(ServerLevel level, int[] center) {
        // sea is the level's m_5736_() value; the site spans sea - 2 to sea + 80 with radius 54
        // and cap 6.
        int sea = level.m_5736_();
        Site site = new Site("ohara:blue_sea@" + center[0] + "," + center[1], Culture.BLUE_SEA,
                center[0], center[1], 54, sea - 2, sea + 80);
        site.place = "ohara";
        site.placeName = Component.m_237115_("roadtolaughtale.campaign.place.ohara");
        site.cap = 6;
        // Seeded points around the center, cycling market, home and work, with no fixed height.
        for (int i = 0; i < 30; i++) {
            // Each of the 30 points draws an angle and a radius of 25 plus up to 18 from salts
            // tied to the center; i % 3 cycles market, home, work, so each zone gets 10 points.
            double a = RoadIslandLayout.hash01(level.m_7328_(), i, center[0], 7711) * Math.PI * 2;
            double r = 25 + RoadIslandLayout.hash01(level.m_7328_(), i, center[1], 7712) * 18;
            site.add(i % 3 == 0 ? "market" : i % 3 == 1 ? "home" : "work",
                    new BlockPos(center[0] + (int) Math.round(Math.cos(a) * r), Integer.MIN_VALUE,
                    center[1] + (int) Math.round(Math.sin(a) * r)));
        }
        return site;
    }

    // ---- cache ---------------------------------------------------------------

    private static final Map<String, Site> CACHE = new ConcurrentHashMap<>();

    public static List<Site> cachedSites() {
        // Returns an unmodifiable snapshot, so sites cached or cleared after the call do not
        // change it.
        return List.copyOf(CACHE.values());
    }

    /**
     * Same string used as the central city's id in at() and realm().
     */
    public static final String REALM_ID = "realm:fishman_island@0,0";
}
