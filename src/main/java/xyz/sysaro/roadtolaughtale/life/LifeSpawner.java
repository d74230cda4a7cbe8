/*
 * Runs the per-tick population pass. For each non-spectating player inside a site, populate grows
 * that site's island toward the kind list from the site's culture, once per site per tick, and
 * afterwards every non-spectating player triggers Settlements.prebuild. populate audits stale
 * members, starts town building, then spawns in batches gated by the filled flag and the respawn
 * clock. spawn picks work, home, social and patrol points via pick, pickHome and nearest, which
 * snap stored zone points to ticking, standable ground inside the site, then creates the entity
 * and records it in LifePopulation.
 */
package xyz.sysaro.roadtolaughtale.life;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.levelgen.Heightmap;

public final class LifeSpawner {
    /** Spawns closer than this to the player are refused. */
    private static final int MIN_PLAYER_DISTANCE = 10;

    /** Zone spawns farther than this from the anchor point are skipped. */
    private static final int MAX_PLAYER_DISTANCE = 112;

    private LifeSpawner() {
    }

    public static void tick(ServerLevel level) {
        if (!LifeConfig.enabled()) {
            return;
        }
        long now = level.m_46467_();
        Set<String> done = new HashSet<>();
        // Fetched only when a player first stands in a site, so ticks with no occupied site never
        // touch LifePopulation.
        LifePopulation data = null;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_()) {
                continue;
            }
            Site site = Sites.at(level, player.m_20183_());
            // done.add is false for a site already handled this tick, so two players on one island
            // populate it once, anchored on the first of them.
            if (site == null || !done.add(site.id)) {
                continue;
            }
            if (data == null) {
                data = LifePopulation.get(level);
            }
            populate(level, data, site, player, now);
        }
        // Settlements are prebuilt around every non-spectating player, not
        // only inside a site.
        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_5833_()) {
                Settlements.prebuild(level, player.m_20183_());
            }
        }
    }

    private static void populate(ServerLevel level, LifePopulation data, Site site, ServerPlayer player, long now) {
        if (!VillageBuilder.ready(level, site)) {
            // No town planning or spawning until the village is ready.
            return;
        }
        LifePopulation.Island island = data.island(site.id);
        // lastAudit starts at 0 in memory: at now 1500 an audit runs and sets it to 1500, and the
        // next waits until now exceeds 2700; members unseen for 2400 ticks are retired.
        if (now - island.lastAudit > 1200L) {
            island.lastAudit = now;
            data.audit(level, site.id, now, 2400L);
        }
        TownBuilder.maybeStart(level, site, island, player.m_20183_(), now);
        List<Kind> want = site.culture.composition(target(level, site));
        // Target met: the filled transition is marked once, and nothing is spawned past the
        // composition size.
        if (island.members.size() >= want.size()) {
            if (!island.filled) {
                island.filled = true;
                data.m_77762_();
            }
            return;
        }
        // Once the island is filled, gaps refill on the respawn clock.
        if (island.filled && now < island.nextSpawn) {
            return;
        }
        // Up to three per pass while first filling, one once filled.
        int batch = island.filled ? 1 : 3;
        for (int i = 0; i < batch; i++) {
            Kind kind = next(want, island);
            // A null kind means every quota is met, and a null spawn means no usable spot; either
            // ends the batch early without retrying.
            if (kind == null || spawn(level, data, site, kind, player.m_20183_(), player, now, null) == null) {
                break;
            }
        }
        // Example: want holds 6 and 4 exist unfilled; two spawns succeed, next then returns null,
        // filled becomes true and nextSpawn becomes now plus respawnTicks. If only one succeeded,
        // filled stays false and the next tick retries without waiting.
        if (island.members.size() >= want.size()) {
            island.filled = true;
        }
        if (island.filled) {
            island.nextSpawn = now + LifeConfig.respawnTicks();
        }
        data.m_77762_();
    }

    /**
     * Fill the earliest unmet quota, in the order of the wanted list.
     */
    @Nullable
    private static Kind next(List<Kind> want, LifePopulation.Island island) {
        // Tally per kind in first-appearance order: want [A, A, B] gives A=2, B=1, so A is
        // returned until two A exist, then B.
        Map<Kind, Integer> needed = new LinkedHashMap<>();
        for (Kind kind : want) {
            needed.merge(kind, 1, Integer::sum);
        }
        for (Map.Entry<Kind, Integer> e : needed.entrySet()) {
            if (island.count(e.getKey()) < e.getValue()) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * Population target for a site: its baseline size plus one per project
     * the town has built (capped by config); a zero baseline gets no bonus.
     */
    static int target(ServerLevel level, Site site) {
        TownLedger.Town town = TownLedger.get(level).existing(site.id);
        // Example: site target 6, 4 projects built, maxProjects 3 gives 9; a site target of 0
        // stays 0.
        int bonus = town == null ? 0 : Math.min(town.built(), LifeConfig.maxProjects());
        return site.target() + (site.target() > 0 ? bonus : 0);
    }

    /**
     * Seat one resident immediately, using the given point as its home and
     * as the fallback workplace.
     */
    @Nullable
    public static TownsfolkEntity spawnResident(ServerLevel level, Site site, BlockPos home) {
        LifePopulation data = LifePopulation.get(level);
        LifePopulation.Island island = data.island(site.id);
        List<Kind> want = site.culture.composition(target(level, site));
        if (want.isEmpty()) {
            return null;
        }
        Kind kind = next(want, island);
        if (kind == null) {
            // With every quota met the last wanted kind is used anyway, so a nonempty want always
            // leads to a spawn attempt.
            kind = want.get(want.size() - 1);
        }
        // home serves as anchor and forced home with no player, which disables the near-player
        // refusal and lets a failed work pick fall back to home.
        return spawn(level, data, site, kind, home, null, level.m_46467_(), home);
    }

    @Nullable
    public static TownsfolkEntity spawn(ServerLevel level, LifePopulation data, Site site, Kind kind,
                                        BlockPos near, @Nullable ServerPlayer player, long now,
                                        @Nullable BlockPos forcedHome) {
        int height = kind.isGiant() ? 4 : 2;
        BlockPos work = pick(level, site, kind.workZone(), near, player != null, height);
        if (work == null) {
            // Without a forced home, failing to find a workplace aborts the spawn.
            if (forcedHome == null) {
                return null;
            }
            work = forcedHome;
        }
        BlockPos home = forcedHome != null ? forcedHome : pickHome(level, site, kind, work, height);
        BlockPos social = nearest(level, site, site.zone("market"), work, height);
        List<BlockPos> patrol = new ArrayList<>();
        if (kind.role() == Kind.Role.MARINE) {
            for (BlockPos p : site.exact("patrol")) {
                // Only absolute-Y patrol points are kept; surface-relative ones are dropped rather
                // than resolved.
                if (p.m_123342_() != Integer.MIN_VALUE) {
                    patrol.add(p);
                }
            }
        }

        TownsfolkEntity npc = LifeRegistry.TOWNSFOLK.get().m_20615_(level);
        if (npc == null) {
            return null;
        }
        // At night everyone but pirates appears at home, otherwise at work.
        long time = level.m_46468_() % 24000L;
        // Night is ticks 13000 to 23499 of the 24000-tick day: at 14000 a non-pirate appears at
        // home, a pirate at work.
        BlockPos at = (time >= 13000L && time < 23500L && kind.role() != Kind.Role.PIRATE) ? home : work;
        RandomSource r = level.f_46441_;
        npc.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, r.m_188501_() * 360.0f, 0.0f);
        npc.setup(kind, r.m_188503_(kind.variants()), site.id, home, work, social, patrol);
        npc.m_6518_(level, level.m_6436_(at), MobSpawnType.EVENT, null, null);
        // A rejected entity is discarded before being added, so no ledger entry is made for it.
        if (!level.m_45786_(npc)) {
            npc.m_146870_();
            return null;
        }
        level.m_7967_(npc);
        data.add(site.id, npc.m_20148_(), kind, home, now);
        if (kind.role() == Kind.Role.MARINE) {
            // A new marine pairs with at most one unpaired marine of the same island found in the
            // 64-block area; the loop stops at the first match.
            for (TownsfolkEntity other : level.m_6443_(TownsfolkEntity.class, npc.area(64.0),
                    e -> e != npc && e.kind() == Kind.MARINE && e.partner() == null && e.island().equals(site.id))) {
                other.pairWith(npc);
                break;
            }
        }
        return npc;
    }

    @Nullable
    static BlockPos post(ServerLevel level, Site site, String zone, BlockPos near) {
        return pick(level, site, zone, near, true, 2);
    }

    @Nullable
    private static BlockPos pick(ServerLevel level, Site site, String zone, BlockPos me, boolean avoid, int height) {
        List<BlockPos> points = site.zone(zone);
        RandomSource r = level.f_46441_;
        // Up to 14 random draws, repeats allowed; a hit must pass farEnough when avoid is set and,
        // even when avoid is off, lie within 112 blocks of me (squared 12544).
        for (int t = 0; t < 14 && !points.isEmpty(); t++) {
            BlockPos found = resolve(level, site, points.get(r.m_188503_(points.size())), height);
            if (found == null) {
                continue;
            }
            if (!avoid || farEnough(me, found)) {
                if (found.m_123331_(me) < MAX_PLAYER_DISTANCE * MAX_PLAYER_DISTANCE) {
                    return found;
                }
            }
        }
        // A loose sweep for standable ground near the anchor point inside the site.
        for (int t = 0; t < 10; t++) {
            // r.m_188503_(49) - 24 spans -24 to 24, so this sweep stays near me and needs no
            // 112-block check.
            int x = me.m_123341_() + r.m_188503_(49) - 24;
            int z = me.m_123343_() + r.m_188503_(49) - 24;
            if (!site.contains(x, z)) {
                continue;
            }
            BlockPos hint = new BlockPos(x, Math.max(site.minY, Math.min(site.maxY, me.m_123342_())), z);
            if (!Spots.ticking(level, hint)) {
                continue;
            }
            BlockPos found = Spots.standable(level, x, hint.m_123342_(), z, height, 10);
            if (found == null || !inside(site, found)) {
                continue;
            }
            if (!avoid || farEnough(me, found)) {
                return found;
            }
        }
        return null;
    }

    /** True when the spot is at least MIN_PLAYER_DISTANCE blocks from the player. */
    private static boolean farEnough(BlockPos player, BlockPos pos) {
        // Compared against MIN_PLAYER_DISTANCE squared, 100, to avoid a square root.
        return pos.m_123331_(player) >= MIN_PLAYER_DISTANCE * MIN_PLAYER_DISTANCE;
    }

    private static boolean inside(Site site, BlockPos pos) {
        return pos.m_123342_() >= site.minY && pos.m_123342_() <= site.maxY && site.contains(pos.m_123341_(), pos.m_123343_());
    }

    /**
     * Snap a stored point to standable ground: an absolute Y is used as is,
     * Y={@link Integer#MIN_VALUE} means the surface there (the sea floor on
     * sea-floor sites).
     */
    @Nullable
    private static BlockPos resolve(ServerLevel level, Site site, BlockPos point, int height) {
        BlockPos hint = hint(level, site, point);
        if (hint == null || !Spots.ticking(level, hint)) {
            return null;
        }
        BlockPos found = Spots.standableAround(level, hint, height, 5, 2);
        return (found == null || !inside(site, found)) ? null : found;
    }

    @Nullable
    private static BlockPos hint(ServerLevel level, Site site, BlockPos point) {
        // An absolute Y is returned without a loaded check; the surface form needs a loaded column
        // and gives null if Spots.floorBelowAir finds no floor.
        if (point.m_123342_() != Integer.MIN_VALUE) {
            return point;
        }
        if (!Spots.loaded(level, point.m_123341_(), point.m_123343_())) {
            return null;
        }
        if (site.seaFloor) {
            int floor = Spots.floorBelowAir(level, point.m_123341_(), point.m_123343_());
            return floor == Integer.MIN_VALUE ? null : new BlockPos(point.m_123341_(), floor, point.m_123343_());
        }
        return new BlockPos(point.m_123341_(),
                level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, point.m_123341_(), point.m_123343_()),
                point.m_123343_());
    }

    /**
     * A home reachable from work: one of the nearest home posts, verified
     * standable. Falls back to the workplace itself so no one is homeless.
     */
    private static BlockPos pickHome(ServerLevel level, Site site, Kind kind, BlockPos work, int height) {
        // Candidates are sorted by horizontal distance to work; the loop stops at the first beyond
        // 96 blocks (squared 9216) or after 4 ticking candidates, and unticking ones are skipped
        // without counting.
        List<BlockPos> sorted = sortedByDistance(site.zone(kind.homeZone()), work);
        int tried = 0;
        for (BlockPos point : sorted) {
            if (tried >= 4 || horizontal(point, work) > 96L * 96L) {
                break;
            }
            BlockPos hint = hint(level, site, point);
            if (hint == null || !Spots.ticking(level, hint)) {
                continue;
            }
            tried++;
            // Unless the site uses exact homes or the resident is a giant,
            // prefer an interior spot near the home point.
            if (!site.exactHomes && !kind.isGiant()) {
                BlockPos inside = HomeFinder.interiorNear(level, hint, 7, height);
                if (inside != null && inside(site, inside)) {
                    return inside;
                }
            }
            BlockPos found = site.exactHomes
                    ? Spots.standableAround(level, hint, height, 2, 1)
                    : resolve(level, site, point, height);
            if (found != null && inside(site, found)) {
                return found;
            }
        }
        // Reached when no candidate yields a spot, leaving home equal to work.
        return work;
    }

    @Nullable
    private static BlockPos nearest(ServerLevel level, Site site, List<BlockPos> points, BlockPos from, int height) {
        for (BlockPos point : sortedByDistance(points, from)) {
            // Surface-relative points are resolved and skipped on failure, but an absolute point
            // is returned as stored, with no standable check.
            if (point.m_123342_() == Integer.MIN_VALUE) {
                BlockPos resolved = resolve(level, site, point, height);
                if (resolved != null) {
                    return resolved;
                }
                continue;
            }
            return point;
        }
        return null;
    }

    private static List<BlockPos> sortedByDistance(List<BlockPos> points, BlockPos from) {
        List<BlockPos> sorted = new ArrayList<>(points);
        sorted.sort(Comparator.comparingLong(p -> horizontal(p, from)));
        return sorted;
    }

    private static long horizontal(BlockPos a, BlockPos b) {
        long dx = a.m_123341_() - b.m_123341_();
        long dz = a.m_123343_() - b.m_123343_();
        return dx * dx + dz * dz;
    }
}
