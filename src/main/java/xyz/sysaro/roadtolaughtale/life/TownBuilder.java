/*
 * Grows each town's prosperity, opens building projects on suitable plots, places their blocks one
 * step at a time and moves a resident into a finished house. maybeStart awards one prosperity
 * point when the day index changes. After two or more skipped days it replays all but the last
 * step of the active project through apply. It then checks the concurrency, total-count, cooldown,
 * retry and builder conditions before calling findPlot. findPlot samples points around zone
 * markers and filters them with ground, tooClose, nearProject and flatAndFree. Per-town state
 * lives in the TownLedger; only the retry times are kept here, keyed by site id, and finish runs
 * once per project when its last step is placed.
 */
package xyz.sysaro.roadtolaughtale.life;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Town building: prosperity and rank, daily catch-up of open projects,
 * choosing and siting new projects, the placement rules, and the
 * completion hook that moves a new resident into a finished house.
 *
 * All state lives in {@link TownLedger}; placement goes through {@link #apply}.
 */
public final class TownBuilder {
    private TownBuilder() {}

    /** Prosperity rank 0-6. */
    public static int rank(TownLedger.Town town) {
        // Twelve prosperity points per rank, capped at 6: prosperity 30 gives rank 2, and 72 or
        // more gives rank 6.
        return Math.min(6, town.prosperity / 12);
    }

    /** Add prosperity; announce rank-ups to players inside the site. */
    static void grow(ServerLevel level, Site site, TownLedger.Town town, int points) {
        // Rank is sampled before and after so only crossing a 12-point boundary is announced:
        // adding 3 to 34 moves rank 2 to 3 and notifies, while adding 1 to 30 stays at rank 2 and
        // is silent.
        int before = rank(town);
        town.prosperity += points;
        int after = rank(town);
        if (after > before) {
            for (ServerPlayer p : level.m_6907_()) {
                // Only players whose horizontal position lies within the site get the gold message
                // and the sound.
                if (site.contains(p.m_146903_(), p.m_146907_())) {
                    p.m_213846_(Component.m_237110_("roadtolaughtale.works.grows",
                            new Object[]{site.placeName, after}).m_130940_(ChatFormatting.GOLD));
                    level.m_5594_(null, p.m_20183_(), SoundEvents.f_12275_, SoundSource.NEUTRAL, 0.8f, 1.0f);
                }
            }
        }
    }

    /** Looks up the owning site, adds prosperity and saves the ledger. */
    public static void grow(ServerLevel level, BlockPos at, int points) {
        Site site = Sites.at(level, at);
        // Positions outside every site are ignored and nothing is saved.
        if (site == null) return;
        TownLedger ledger = TownLedger.get(level);
        grow(level, site, ledger.town(site.id), points);
        ledger.m_77762_();
    }

    // ---- selection / siting -------------------------------------------------

    private static final Map<String, Long> RETRY = new ConcurrentHashMap<>();

    /**
     * Catch up daily steps, then open a new project if warranted.
     */
    static void maybeStart(ServerLevel level, Site site, LifePopulation.Island pop,
                           BlockPos near, long now) {
        // With construction off there is no daily prosperity point and no catch-up either.
        if (!LifeConfig.construction()) return;
        TownLedger ledger = TownLedger.get(level);
        TownLedger.Town town = ledger.town(site.id);
        // Dividing by 24000 gives the day index; the daily block below runs each time this index
        // differs from lastSeenDay.
        long day = level.m_46468_() / 24000L;
        if (town.lastSeenDay != day) {
            // A new town, whose lastSeenDay is still Long.MIN_VALUE, counts zero skipped days, so
            // its first visit never triggers catch-up; day 10 after a last-seen day of 7 counts 3.
            long skipped = town.lastSeenDay == Long.MIN_VALUE ? 0 : day - town.lastSeenDay;
            town.lastSeenDay = day;
            // One point of prosperity per new day.
            grow(level, site, town, 1);
            // Catch-up: 2+ days away applies all but the final step so the
            // visible finish still plays out live.
            TownLedger.Project cur = town.active();
            if (skipped >= 2 && cur != null) {
                List<HouseTemplates.Step> steps = TownWorks.steps(cur, site.culture);
                boolean any = false;
                // Stops one short of the last step: with 10 steps and index 4, steps 4 to 8 are
                // applied and index ends at 9. The index advances even when apply returns false,
                // so skipped blocks are not retried here.
                while (cur.index < steps.size() - 1) {
                    apply(level, site.id, steps.get(cur.index), cur, ledger);
                    cur.index++;
                    any = true;
                }
                // Players in the site are told only when at least one step was replayed.
                if (any) for (ServerPlayer p : level.m_6907_()) {
                    if (site.contains(p.m_146903_(), p.m_146907_())) {
                        p.m_213846_(Component.m_237110_("roadtolaughtale.works.caught_up",
                                new Object[]{site.placeName}).m_130940_(ChatFormatting.GREEN));
                    }
                }
            }
            // Saved whenever the day changed, because lastSeenDay and prosperity were updated even
            // without catch-up.
            ledger.m_77762_();
        }

        // Read after the daily point, so a rank gained today already loosens the limits below.
        int rank = rank(town);
        long active = town.projects.stream().filter(p -> !p.done).count();
        // Rank 0-1 allows one open project, rank 2-3 two, and rank 4 or more three. The total cap
        // adds two per rank to the configured base and counts finished projects too.
        int maxConcurrent = Math.min(3, 1 + rank / 2);
        if (active >= maxConcurrent || town.projects.size() >= LifeConfig.maxProjects() + rank * 2) return;
        // From rank 3 there is no cooldown; below that, the configured number of days must pass
        // since lastProjectDay.
        long cooldown = rank >= 3 ? 0 : LifeConfig.projectDays();
        if (town.lastProjectDay != Long.MIN_VALUE && day - town.lastProjectDay < cooldown) return;
        // A failed plot search blocks this site until the stored time, which is compared with now,
        // so both must come from the same clock.
        Long retry = RETRY.get(site.id);
        if (retry != null && now < retry) return;
        // A project opens only when at least one member of the island population has a builder
        // kind.
        boolean builder = pop.members.values().stream()
                .anyMatch(m -> m.kind.isBuilder());
        if (!builder) return;

        BlockPos plot = findPlot(level, site, town, near, level.f_46441_);
        if (plot == null) {
            // No plot found: wait 2400 more units of now before searching again, instead of
            // repeating 16 failed samples on every call.
            RETRY.put(site.id, now + 2400L);
            return;
        }
        // The house faces the nearest market marker, or the site centre when no market marker has
        // a usable height; the offset from the plot to that point is passed to
        // HouseTemplates.facing.
        BlockPos marketCentre = nearest(site.zone("market"), plot);
        int face = HouseTemplates.facing(
                (marketCentre != null ? marketCentre.m_123341_() : site.cx) - plot.m_123341_(),
                (marketCentre != null ? marketCentre.m_123343_() : site.cz) - plot.m_123343_());
        TownLedger.Project p = new TownLedger.Project(site.culture.getId(), plot, face);
        // nextKind is called before the new project is added, so it sees only the town's earlier
        // projects.
        p.kind = TownWorks.nextKind(town);
        town.projects.add(p);
        // Sets the start day that the cooldown check above measures from.
        town.lastProjectDay = day;
        ledger.m_77762_();
    }

    @Nullable
    private static BlockPos nearest(List<BlockPos> poses, BlockPos to) {
        BlockPos best = null;
        for (BlockPos p : poses) {
            // Markers whose y is Integer.MIN_VALUE are skipped; findPlot treats that value as a
            // marker without a known height.
            if (p.m_123342_() == Integer.MIN_VALUE) continue;
            // Ties keep the earlier marker, because only a strictly smaller distance replaces
            // best.
            if (best == null || horizontal(p, to) < horizontal(best, to)) best = p;
        }
        return best;
    }

    /**
     * Squared horizontal distance, ignoring y. The squares are taken in long so the products do
     * not overflow int, and callers compare the result with squared radii.
     */
    private static long horizontal(BlockPos a, BlockPos b) {
        long dx = a.m_123341_() - b.m_123341_(), dz = a.m_123343_() - b.m_123343_();
        return dx * dx + dz * dz;
    }

    /** Picks a plot near existing homes, farms or the market. */
    @Nullable
    private static BlockPos findPlot(ServerLevel level, Site site, TownLedger.Town town,
                                     BlockPos near, RandomSource rng) {
        // With half-width h, every check covers h+2 blocks each way from the origin.
        int half = HouseTemplates.half(site.culture);
        int reach = half + 2; // footprint + grounds ring
        int clear = HouseTemplates.clearance(site.culture);
        // Cluster seeds: home markers + farms + market (within 96 blocks of near).
        List<BlockPos> seeds = new ArrayList<>();
        for (String zone : new String[]{"home", "land", "market"}) {
            for (BlockPos p : site.zone(zone)) {
                // Compared with 96*96 because horizontal returns a squared distance.
                if (horizontal(p, near) < 96L * 96L) seeds.add(p);
            }
        }
        // With no home, land or market marker near the caller there is nothing to cluster around,
        // so no plot is offered.
        if (seeds.isEmpty()) return null;
        // Don't crowd the market, patrol route, docks or guard posts.
        List<BlockPos> avoid = new ArrayList<>();
        for (String zone : new String[]{"market", "patrol", "dock", "guard"}) {
            avoid.addAll(site.exact(zone));
        }
        // Up to 16 random samples; a rejected sample moves on to the next, and null comes back
        // only after all of them fail.
        for (int attempt = 0; attempt < 16; attempt++) {
            BlockPos seed = seeds.get(rng.m_188503_(seeds.size()));
            double angle = rng.m_188500_() * Math.PI * 2;
            // The sample lies reach+3 plus 0 to 7 blocks from the seed in a random direction: with
            // reach 6, between 9 and 16 blocks away.
            double dist = reach + 3 + rng.m_188503_(8);
            int x = seed.m_123341_() + (int) Math.round(Math.cos(angle) * dist);
            int z = seed.m_123343_() + (int) Math.round(Math.sin(angle) * dist);
            // The seed's height is the starting hint for the ground search; a seed stored with
            // Integer.MIN_VALUE falls back to the heightmap at the sample column.
            int y = seed.m_123342_();
            // Checked before any block is read, so unloaded columns are never touched.
            if (!site.contains(x, z) || !Spots.loaded(level, x, z)) continue;
            if (y == Integer.MIN_VALUE) y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            Integer groundY = ground(level, x, y, z);
            // The ground found must also lie within the site's vertical bounds.
            if (groundY == null || groundY < site.minY || groundY > site.maxY) continue;
            BlockPos origin = new BlockPos(x, groundY, z);
            // Keeps reach+3 blocks from market, patrol, dock and guard spots: 9 blocks with reach
            // 6.
            if (tooClose(origin, avoid, reach + 3)) continue;
            // Project origins, finished ones included, must be at least 2*reach+6 apart: 18 blocks
            // with reach 6.
            if (nearProject(origin, town, reach * 2 + 6)) continue;
            // The costliest check runs last, after the cheap distance filters.
            if (!flatAndFree(level, site, town, origin, reach, clear)) continue;
            return origin;
        }
        return null;
    }

    /** The top sturdy block from 4 above to 6 below hint, with two blocks of air above. */
    @Nullable
    private static Integer ground(ServerLevel level, int x, int hint, int z) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Scans downward through eleven layers, from hint+4 to hint-6, so the first match is the
        // highest qualifying block.
        for (int y = hint + 4; y >= hint - 6; y--) {
            m.m_122178_(x, y, z);
            BlockState s = level.m_8055_(m);
            if (!s.m_60783_(level, m, Direction.UP)) continue;
            if (!level.m_8055_(m.m_7494_()).m_60795_()) continue;
            if (!level.m_8055_(m.m_6630_(2)).m_60795_()) continue;
            return y;
        }
        // Null when none of the eleven layers qualifies; findPlot then drops the sample.
        return null;
    }

    private static boolean tooClose(BlockPos origin, List<BlockPos> poses, int dist) {
        // The comparison is strict, so a spot exactly dist away is not too close.
        for (BlockPos p : poses) if (horizontal(p, origin) < (long) dist * dist) return true;
        return false;
    }

    private static boolean nearProject(BlockPos origin, TownLedger.Town town, int dist) {
        for (TownLedger.Project p : town.projects) {
            if (horizontal(p.origin, origin) < (long) dist * dist) return true;
        }
        return false;
    }

    /** Footprint + ring has natural ground and no player- or NPC-placed blocks. */
    private static boolean flatAndFree(ServerLevel level, Site site, TownLedger.Town town,
                                       BlockPos origin, int reach, int clear) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Walks the whole square of side 2*reach+1, which is 169 columns with reach 6; a single
        // failing column rejects the plot at once.
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                int x = origin.m_123341_() + dx, z = origin.m_123343_() + dz;
                // Every column must be loaded and inside the site, not just the origin.
                if (!Spots.loaded(level, x, z) || !site.contains(x, z)) return false;
                // Ground under the whole area (pad for the grounds).
                m.m_122178_(x, origin.m_123342_(), z);
                BlockState ground = level.m_8055_(m);
                if (!naturalGround(ground) || !ground.m_60783_(level, m, Direction.UP)) return false;
                // A ground block recorded as placed by a player or an NPC disqualifies the plot.
                if (town.playerPlaced.contains(m.m_121878_())
                        || town.npcPlaced.containsKey(m.m_121878_())) return false;
                // The footprint needs full clearance; the outer ring only 3 blocks.
                int up = (Math.abs(dx) == reach || Math.abs(dz) == reach) ? 3 : clear;
                for (int y = 1; y <= up; y++) {
                    m.m_122178_(x, origin.m_123342_() + y, z);
                    BlockState s = level.m_8055_(m);
                    // Air, replaceable blocks and bush-type plants count as free space.
                    if (!s.m_60795_() && !s.m_247087_() && !(s.m_60734_() instanceof BushBlock)) return false;
                    if (!level.m_6425_(m).m_76178_()) return false; // no fluids
                }
            }
        }
        return true;
    }

    /** Natural terrain a plot may sit on. */
    private static boolean naturalGround(BlockState s) {
        // Accepts two block tags, a fixed set of blocks, and anything VillageBuilder.paved
        // accepts.
        return s.m_204336_(BlockTags.f_144274_) || s.m_204336_(BlockTags.f_13029_)
                || s.m_60713_(Blocks.f_50127_) || s.m_60713_(Blocks.f_50041_)
                || s.m_60713_(Blocks.f_50542_) || s.m_60713_(Blocks.f_50496_)
                || s.m_60713_(Blocks.f_50293_) || s.m_60713_(Blocks.f_50299_)
                || s.m_60713_(Blocks.f_50471_) || s.m_60713_(Blocks.f_50062_)
                || s.m_60713_(Blocks.f_50377_) || s.m_60713_(Blocks.f_50386_)
                || s.m_60713_(Blocks.f_50352_) || s.m_60713_(Blocks.f_49993_)
                || VillageBuilder.paved(s);
    }

    // ---- placement ----------------------------------------------------------

    /** Place one step under the rules; false = skipped (caller advances or retries). */
    static boolean apply(ServerLevel level, String siteId, HouseTemplates.Step step,
                         TownLedger.Project project, TownLedger ledger) {
        BlockPos pos = step.pos();
        // Unloaded columns return false without touching the world or the ledger, so the step can
        // be tried again later.
        if (!Spots.loaded(level, pos.m_123341_(), pos.m_123343_())) return false;
        TownLedger.Town town = ledger.town(siteId);
        BlockState current = level.m_8055_(pos);
        // A clear step returns false when the block is of any other kind, leaving that block in
        // place.
        if (step.clear()) {
            // Clearing only removes this one block kind and fences.
            if (!current.m_60713_(Blocks.f_50616_) && !(current.m_60734_() instanceof FenceBlock)) return false;
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            // The cleared spot is dropped from the NPC-placed record.
            ledger.forgetNpcPlaced(siteId, pos);
            // Plays the removed block's own sound, read from the state captured before removal.
            level.m_5594_(null, pos, current.m_60827_().m_56775_(), SoundSource.BLOCKS, 0.6f, 1.0f);
            return true;
        }
        // Block states are shared instances, so != detects any difference; a spot that already
        // holds the exact state falls through and returns false.
        if (current != step.state()) {
            // Player-placed spots and any spot with a block entity are never overwritten.
            if (town.playerPlaced.contains(pos.m_121878_())
                    || level.m_7702_(pos) != null) return false; // player block or block entity: keep out
            if (current.m_60800_(level, pos) < 0) return false; // unbreakable
            // Both the second position and the second state must be set; otherwise the step is
            // placed as a single block.
            if (step.pos2() != null && step.state2() != null) {
                // Two-block step: the second spot must be clear too.
                BlockState upper = level.m_8055_(step.pos2());
                if (town.playerPlaced.contains(step.pos2().m_121878_())
                        || level.m_7702_(step.pos2()) != null) return false;
                if (!upper.m_60795_() && !upper.m_247087_() && !(upper.m_60734_() instanceof BushBlock)) return false;
                // The lower block is set first, with its own flags, then the upper one; both end
                // up recorded as NPC-placed.
                level.m_7731_(pos, step.state(), 2 | 16);
                level.m_7731_(step.pos2(), step.state2(), 3);
                ledger.markNpcPlaced(siteId, step.pos2(), level.m_46467_());
            } else {
                level.m_7731_(pos, Block.m_49931_(step.state(), level, pos), 3);
            }
            // The recorded time marks the block as NPC-placed, which TownEvents uses to break it
            // without drops.
            ledger.markNpcPlaced(siteId, pos, level.m_46467_());
            // Only blocks at the project's floor height clear a plant directly above them.
            if (pos.m_123342_() == project.origin.m_123342_()) {
                // Clear plants left in the headroom above floor-level blocks.
                BlockPos above = pos.m_7494_();
                BlockState plant = level.m_8055_(above);
                if (!plant.m_60795_() && (plant.m_247087_() || plant.m_60734_() instanceof BushBlock)) {
                    level.m_7731_(above, Blocks.f_50016_.m_49966_(), 3);
                }
            }
            // Effects play only after a real placement; every false return above is silent.
            TownJobs.placeEffects(level, pos, step.state());
            return true;
        }
        return false;
    }

    // ---- completion ---------------------------------------------------------

    /** Final step placed: either a finished feature or a new home. */
    static void finish(ServerLevel level, TownsfolkEntity builder, TownLedger.Project project,
                       Culture culture, TownLedger ledger) {
        // Guards against a second call, which would otherwise record a second home and spawn
        // another resident.
        if (project.done) return;
        project.done = true;
        // Runs before the kind check, so house and non-house projects both notify TownJobs.
        TownJobs.onProjectDone(project.origin);

        // Non-house projects finish with an announcement and move nobody in.
        if (!"house".equals(project.kind)) {
            ledger.m_77762_();
            builder.setAction(6, 60);
            builder.say(Component.m_237115_("roadtolaughtale.works.done." + project.kind), 80);
            for (ServerPlayer p : level.m_6907_()) {
                // Compared with 64*64 because the distance is squared, so players within 64 blocks
                // of the builder get the message.
                if (p.m_20280_(builder) < 64d * 64d) {
                    p.m_213846_(Component.m_237110_("roadtolaughtale.works.finished",
                            new Object[]{Component.m_237115_("roadtolaughtale.works.kind." + project.kind)})
                            .m_130940_(ChatFormatting.GREEN));
                }
            }
            return;
        }
        // The town is found by the builder's island, not by the site at the project origin.
        TownLedger.Town town = ledger.town(builder.island());
        BlockPos home = HouseTemplates.home(culture, project.origin, project.rotation);
        // The home position is added to newHomes as its long value and saved before any resident
        // spawns.
        town.newHomes.add(home.m_121878_());
        ledger.m_77762_();

        builder.setAction(6, 60);
        builder.say(Component.m_237115_("roadtolaughtale.life.job.build.done"), 80);
        Site site = Sites.at(level, project.origin);
        // A resident spawns only when the origin lies in a site whose id matches the builder's
        // island; otherwise the home is recorded but stays empty.
        if (site != null && site.id.equals(builder.island())) {
            LifeSpawner.spawnResident(level, site, home);
        }
    }
}
