package xyz.sysaro.roadtolaughtale.world.features;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.config.RTLConfig;
import xyz.sysaro.roadtolaughtale.story.RoadPoneglyph;

/**
 * Pirate camps on road islands and the pirates that guard them.
 *
 * Each island carries two or three camps built on the same pattern: a fire at
 * the centre, tents on up to four sides and a flag corner on the remaining one.
 * Each camp stands on a flattened pad.
 */
public final class IslandPirates {

    // --- persistent tags read by objectives ------------------------------

    /** Set on every island pirate, holding the road id. */
    public static final String TAG_PIRATE = "RoadToLaughTalePirate";
    /** Also set on captains, holding the road id. */
    public static final String TAG_CAPTAIN = "RoadToLaughTaleCaptain";

    // --- dressing geometry -------------------------------------------------

    /** Radius of a camp around its centre. */
    private static final double CAMP_RADIUS = 8.0;

    /** Spawn offsets around each camp. */
    private static final int[][] RING = {
            {3, 0}, {0, 3}, {-3, 0}, {0, -3}, {2, 2}, {-2, 2}, {2, -2}, {-2, -2}
    };

    /** Quatre directions cardinales. */
    private static final int[][] SLOTS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    /** Wool used for the tent cloth, picked per camp. */
    private static final Block[] TENT_WOOL = {
            Blocks.f_50108_,
            Blocks.f_50041_,
            Blocks.f_50106_,
            Blocks.f_50101_,
            Blocks.f_50105_,
    };

    private IslandPirates() {
    }

    // ----------------------------------------------------------------------
    //  Camps
    // ----------------------------------------------------------------------

    /**
     * Place two to three standardized camps, separated enough that the
     * reserved zones do not overlap. On two-camp islands every slot but the
     * flag's gets a tent.
     */
    static void planCamps(IslandPlan plan) {
        // Two camps or three, chosen from the island centre, so the same island always gets the
        // same count.
        int count = (plan.hash(plan.cx, plan.cz, 700) < 0.5) ? 2 : 3;
        // Directed attempts fan out from a quarter turn off the island axis, then step by a full
        // turn divided by the camp count.
        double base = plan.heading + Math.PI / 2.0;
        for (int i = 0; i < count; i++) {
            // Twelve attempts with the wanted direction, then free attempts
            // anywhere on the island with a smaller gap to the shrine.
            for (int attempt = 0; attempt < 48; attempt++) {
                boolean freeAngle = attempt >= 12;
                double angle = freeAngle
                        ? plan.hash(i, attempt, 705) * Math.PI * 2.0
                        : base + i * (Math.PI * 2.0 / count)
                                + (plan.hash(i, attempt, 701) * 2.0 - 1.0) * 0.7;
                // The extra gap added to shrineClear: 24 blocks for directed attempts, relaxed to
                // 14 for free ones.
                double minimum = freeAngle ? 14.0 : 24.0;
                // Directed attempts keep to 42–70% of the radius; free ones widen this to 20–75%.
                double rd = freeAngle
                        ? plan.radius * (0.20 + plan.hash(i, attempt, 706) * 0.55)
                        : plan.radius * (0.42 + plan.hash(i, attempt, 702) * 0.28);
                int cx = plan.cx + (int) Math.round(Math.cos(angle) * rd);
                int cz = plan.cz + (int) Math.round(Math.sin(angle) * rd);
                if (!campFits(plan, cx, cz, minimum)) {
                    continue;
                }
                // Radius 8 matches CAMP_RADIUS and the probes in campFits; the returned y becomes
                // the camp floor.
                int y = plan.addPad(cx, cz, 8, 4).y();
                // The & 3 keeps the slot in 0..3 even if the hash reaches 1.0. This slot is stored
                // as the camp's flagSlot and never gets a tent.
                int fire = (int) (plan.hash(cx, cz, 703) * 4) & 3;
                int tents = 0;
                // Bit s of tents matches SLOTS[s]; drawCamp tests the same bits.
                for (int s = 0; s < 4; s++) {
                    if (s == fire) {
                        continue;
                    }
                    // with two camps every remaining side gets a tent
                    if (count == 2 || plan.hash(cx + s, cz, 704) < 0.75) {
                        tents |= 1 << s;
                    }
                }
                // The index is the current list size, so indices stay contiguous even when an
                // earlier camp was dropped.
                plan.camps.add(new IslandPlan.Camp(plan.camps.size(), cx, cz, y, tents, fire));
                break;
            }
        }
    }

    private static boolean campFits(IslandPlan plan, int cx, int cz, double minShrine) {
        // Rejects any spot within 10 + 2 blocks of an existing pad's radius, so camp pads never
        // overlap each other or the shrine pad.
        if (!plan.free(cx, cz, 10)) {
            return false;
        }
        // far enough from the shrine
        if (dist(cx, cz, plan.shrineX, plan.shrineZ) < plan.shrineClear + minShrine) {
            return false;
        }
        // the centre and the four tent sides must be buildable
        int half = 8;
        // The probes sit at 8 blocks, the camp radius, on each tent axis.
        int[][] probes = {{0, 0}, {half, 0}, {-half, 0}, {0, half}, {0, -half}};
        for (int[] p : probes) {
            if (!plan.theme.buildable(plan, cx + p[0], cz + p[1])) {
                return false;
            }
        }
        return true;
    }

    /** Dressing of a column, tested against every camp in range. */
    static void campColumn(WorldGenLevel level, RandomSource random, IslandPlan plan, int wx, int wz) {
        for (IslandPlan.Camp camp : plan.camps) {
            int dx = wx - camp.x();
            int dz = wz - camp.z();
            // The square test is a cheap reject. The circle allows 8² + 4 = 68, so (8, 2) is drawn
            // but (6, 6) is not. This lets a tent back at 8 blocks out reach its full ±2 width.
            if (Math.abs(dx) > CAMP_RADIUS || Math.abs(dz) > CAMP_RADIUS
                    || dx * dx + dz * dz > CAMP_RADIUS * CAMP_RADIUS + 2 * 2) {
                continue;
            }
            // A column near two camps is drawn once for each.
            drawCamp(level, random, plan, camp, wx, wz, dx, dz);
        }
    }

    private static void drawCamp(
            WorldGenLevel level, RandomSource random, IslandPlan plan, IslandPlan.Camp camp,
            int wx, int wz, int dx, int dz) {
        int y = camp.y(); // pad top: this is the floor level

        // scattered floor blocks on the pad
        double deco = plan.hash(wx, wz, 710);
        // Hash below 0.35 gives one floor block, 0.35 to 0.50 gives another, and the rest keep the
        // pad surface.
        if (deco < 0.35) {
            IslandTheme.set(level, wx, y, wz, Blocks.f_50546_.m_49966_());
        } else if (deco < 0.50) {
            IslandTheme.set(level, wx, y, wz, Blocks.f_152481_.m_49966_());
        }

        // clear the space above the floor
        IslandTheme.fill(level, wx, wz, y + 1, y + 12, Blocks.f_50016_.m_49966_());

        // The centre column only holds the fire block, so no slot is drawn there.
        if (dx == 0 && dz == 0) {
            IslandTheme.set(level, wx, y + 1, wz, Blocks.f_50683_.m_49966_());
            return;
        }
        // The four columns touching the centre get a ring block in the floor.
        if (Math.abs(dx) + Math.abs(dz) == 1) {
            IslandTheme.set(level, wx, y, wz, Blocks.f_50652_.m_49966_());
        }

        for (int s = 0; s < 4; s++) {
            int[] dir = SLOTS[s];
            // projection of the column on the axis of the slot and across it
            int along = dx * dir[0] + dz * dir[1];
            // Span is not mirrored with the slot's sign: opposite slots share the same lateral
            // axis, so their flags hang toward the same world side.
            int span = (dir[0] != 0) ? dz : dx;
            if ((camp.tents() & (1 << s)) != 0) {
                // Shifting by 6 centres the tent 6 blocks out, so tent columns cover 4..8 blocks
                // along the slot.
                tent(level, camp, wx, wz, y, along - 6, span);
            } else if (s == camp.flagSlot()) {
                flagCorner(level, random, camp, wx, wz, y, along, span);
            }
        }
    }

    /**
     * A tent: a cloth roof sloping down from its ridge, a closed back and a
     * block at the entrance.
     */
    private static void tent(
            WorldGenLevel level, IslandPlan.Camp camp, int wx, int wz, int y, int along, int span) {
        // along : recul dans l'axe (-2..2) ; span : offset laterale (-2..2)
        if (Math.abs(along) > 2 || Math.abs(span) > 2) {
            return;
        }
        // floorMod keeps the index in range for negative camp x.
        BlockState cloth = TENT_WOOL[Math.floorMod(camp.index() * 3 + camp.x(), TENT_WOOL.length)].m_49966_();

        // roof sloping down from the ridge
        int roof = y + 3 - Math.abs(span);
        IslandTheme.set(level, wx, roof, wz, cloth);
        if (along == 2) {
            // dos de toile
            IslandTheme.fill(level, wx, wz, y + 1, roof - 1, cloth);
        } else if (span == 0 && along == 1) {
            // entrance
            IslandTheme.set(level, wx, y + 1, wz, Blocks.f_50336_.m_49966_());
        }
    }

    /**
     * One flag corner per camp: a pole with its flag, containers with loot and
     * a single decoration block.
     */
    private static void flagCorner(
            WorldGenLevel level, RandomSource random, IslandPlan.Camp camp,
            int wx, int wz, int y, int along, int span) {
        // hampe
        if (along == 5 && span == 0) {
            // The pole fills y + 1 to y + 8, so the flag rows at y + 6 to y + 8 hang beside its
            // top.
            IslandTheme.fill(level, wx, wz, y + 1, y + 8, Blocks.f_50483_.m_49966_());
            return;
        }
        // flag, with one differing block in its middle
        if (along == 5 && span >= 1 && span <= 3) {
            for (int yy = y + 6; yy <= y + 8; yy++) {
                // The middle of the 3×3 flag (span 2, height y + 7) uses the other block.
                boolean skull = span == 2 && yy == y + 7;
                IslandTheme.set(level, wx, yy, wz,
                        skull ? Blocks.f_50041_.m_49966_() : Blocks.f_50109_.m_49966_());
            }
            return;
        }
        if (along == 5 && span == -2) {
            IslandTheme.set(level, wx, y + 1, wz, Blocks.f_50618_.m_49966_());
            // The loot table is assigned after the block is placed, so the block entity exists at
            // this position.
            RandomizableContainerBlockEntity.m_222766_(level, random,
                    new BlockPos(wx, y + 1, wz), BuiltInLootTables.f_78694_);
            return;
        }
        if (along == 6 && span == -2) {
            IslandTheme.set(level, wx, y + 1, wz, Blocks.f_50618_.m_49966_());
            IslandTheme.set(level, wx, y + 2, wz, Blocks.f_50618_.m_49966_());
            return;
        }
        if (along == 5 && span == -3) {
            IslandTheme.chest(level, random, wx, y + 1, wz, BuiltInLootTables.f_78695_);
            return;
        }
        if (along == 4 && span == 2) {
            IslandTheme.set(level, wx, y + 1, wz, Blocks.f_50681_.m_49966_());
            return;
        }
    }

    // ----------------------------------------------------------------------
    //  Spawns
    // ----------------------------------------------------------------------

    /**
     * Spawn the island's camp pirates that fall in this chunk. Positions are
     * taken from rings around the camps and only those inside this chunk are
     * used, so each chunk spawns its own share; the captain spawns in the
     * chunk holding his position.
     */
    static void spawnInChunk(
            WorldGenLevel level, RandomSource random, IslandPlan plan, int originX, int originZ) {
        // Each call handles one chunk. Every ring position lies in exactly one chunk, so each
        // pirate is spawned once across the island.
        int wanted = RTLConfig.piratesPerIsland();
        EntityType<?> grunt = RTLConfig.pirateGrunt();
        if (wanted > 0 && grunt != null && !plan.camps.isEmpty()) {
            EntityType<?> brute = RTLConfig.pirateBrute();
            int camps = plan.camps.size();
            for (int i = 0; i < wanted; i++) {
                // Pirates go round-robin over camps, then advance one ring slot. With 3 camps and
                // 7 pirates, slot 0 is used at all three camps, slot 1 at all three, then slot 2
                // at camp 0. Past 8 × camps pirates, positions repeat.
                IslandPlan.Camp camp = plan.camps.get(i % camps);
                int[] slot = RING[(i / camps) % RING.length];
                int x = camp.x() + slot[0];
                int z = camp.z() + slot[1];
                if (!inChunk(x, z, originX, originZ)) {
                    continue;
                }
                // every fourth pirate is a brute when one is configured
                EntityType<?> type = (i % 4 == 3 && brute != null) ? brute : grunt;
                // One block above the pad top, held within 16 blocks of the camp centre.
                spawn(level, random, type, new BlockPos(x, camp.y() + 1, z),
                        plan.road, false,
                        new BlockPos(camp.x(), camp.y(), camp.z()), 16);
            }
        }
        EntityType<?> captain = RTLConfig.pirateCaptain();
        if (captain != null && inChunk(plan.captainX, plan.captainZ, originX, originZ)) {
            // The captain stands on the plan ground rather than a camp pad, and is skipped where
            // the theme allows no terrain.
            int y = plan.ground(plan.captainX, plan.captainZ);
            if (y != IslandPlan.NONE) {
                spawn(level, random, captain, new BlockPos(plan.captainX, y + 1, plan.captainZ),
                        plan.road, true,
                        new BlockPos(plan.shrineX, plan.shrineY, plan.shrineZ), 24);
            }
        }
    }

    /**
     * Spawn guards around a shrine: a third of the island's pirate count in a
     * ring around it, plus the captain, only on dry ground in loaded chunks.
     * Return les spawns places.
     */
    public static int spawnGuard(
            ServerLevel level, RandomSource random, int shrineX, int shrineZ, RoadPoneglyph road) {
        int placed = 0;
        // Integer division: 5 pirates gives 1 guard, 2 gives none. max guards against a negative
        // setting.
        int wanted = Math.max(0, RTLConfig.piratesPerIsland() / 3);
        EntityType<?> grunt = RTLConfig.pirateGrunt();
        EntityType<?> brute = RTLConfig.pirateBrute();
        BlockPos anchor = new BlockPos(shrineX, level.m_5736_(), shrineZ);
        if (grunt != null) {
            for (int i = 0; i < wanted; i++) {
                // Guards are spread evenly round the circle, each with a small random twist.
                double angle = Math.PI * 2.0 * i / Math.max(1, wanted)
                        + random.m_188500_() * 0.5;
                double distance = 10.0 + random.m_188503_(4);
                BlockPos pos = dryGround(level,
                        shrineX + (int) Math.round(Math.cos(angle) * distance),
                        shrineZ + (int) Math.round(Math.sin(angle) * distance));
                if (pos == null) {
                    continue;
                }
                EntityType<?> type = (i % 4 == 3 && brute != null) ? brute : grunt;
                // Only successful spawns count; skipped or failed positions lower the returned
                // total.
                if (spawn(level, random, type, pos, road, false, anchor, 20)) {
                    placed++;
                }
            }
        }
        EntityType<?> captain = RTLConfig.pirateCaptain();
        if (captain != null) {
            double angle = random.m_188500_() * Math.PI * 2.0;
            BlockPos pos = dryGround(level,
                    shrineX + (int) Math.round(Math.cos(angle) * 9),
                    shrineZ + (int) Math.round(Math.sin(angle) * 9));
            if (pos != null && spawn(level, random, captain, pos, road, true, anchor, 24)) {
                placed++;
            }
        }
        return placed;
    }

    /** A dry column around a point, only if its chunk is loaded. */
    @Nullable
    private static BlockPos dryGround(ServerLevel level, int x, int z) {
        // >> 4 floors for negative coordinates too, so this finds the right chunk on either side
        // of 0.
        if (!level.m_7232_(x >> 4, z >> 4)) {
            return null;
        }
        int y = ShrineBuilder.surfaceY(level, x, z);
        BlockPos ground = new BlockPos(x, y - 1, z);
        // Rejects columns within 4 of the level's lowest y, and checks the block under the
        // surface.
        if (y <= level.m_141937_() + 4 || !level.m_6425_(ground).m_76178_()
                || !level.m_8055_(ground).m_280296_()) {
            return null;
        }
        // The spawn sits on the surface y, one above the tested ground block.
        return new BlockPos(x, y, z);
    }

    /**
     * Spawn et étiquette un pirate. {@code homeRadius} le tient autour de
     * {@code home}.
     */
    private static boolean spawn(
            ServerLevelAccessor level, RandomSource random, EntityType<?> type, BlockPos pos,
            RoadPoneglyph road, boolean captain, BlockPos home, int homeRadius) {
        Entity entity;
        try {
            entity = type.m_20615_(level.m_6018_());
        } catch (RuntimeException e) {
            RoadToLaughTale.LOGGER.debug("Pirate {} impossible a creer.", type, e);
            // A type that cannot be created is logged at debug level and skipped, so spawning
            // continues.
            return false;
        }
        if (entity == null) {
            return false;
        }
        // +0.5 centres the entity on the block; the facing is random.
        entity.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5,
                random.m_188501_() * 360.0F, 0.0F);
        if (entity instanceof Mob mob) {
            try {
                mob.m_6518_(level, level.m_6436_(pos), MobSpawnType.STRUCTURE, null, null);
            } catch (RuntimeException e) {
                // A failed finalize is only logged; the mob is still placed and tagged.
                RoadToLaughTale.LOGGER.debug("finalizeSpawn a echoue pour {}.", type, e);
            }
            mob.m_21530_();
            mob.m_21446_(home, homeRadius);
        }
        // Every pirate gets TAG_PIRATE; captains carry TAG_CAPTAIN as well.
        entity.getPersistentData().m_128359_(TAG_PIRATE, road.getId());
        if (captain) {
            entity.getPersistentData().m_128359_(TAG_CAPTAIN, road.getId());
        }
        level.m_47205_(entity);
        return true;
    }

    // ----------------------------------------------------------------------
    //  Geometry
    // ----------------------------------------------------------------------

    private static boolean inChunk(int x, int z, int originX, int originZ) {
        return x >= originX && x < originX + 16 && z >= originZ && z < originZ + 16;
    }

    private static double dist(int ax, int az, int bx, int bz) {
        double dx = ax - bx;
        double dz = az - bz;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
