/*
 * Builds the structures and vegetation of a Laugh Tale island one column at a time, on top of the
 * base terrain. decorate walks the 256 columns of a chunk, and column hands each one to at most
 * one builder. It tests, in a fixed order, the tomb square, the plaza circle, the landing box, the
 * treasure-room squares and finally the jungle ring, and the first match wins. Heights and
 * randomness come from LaughTaleTerrain's functions of coordinates, so a structure spanning
 * several chunks comes out the same whichever chunk draws each column. Every write goes through
 * set or setIfAir, which drop positions outside the terrain's height range.
 */
package xyz.sysaro.roadtolaughtale.world.gen;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

import xyz.sysaro.roadtolaughtale.blocks.LorePoneglyphBlock;
import xyz.sysaro.roadtolaughtale.init.RTLBlocks;
import xyz.sysaro.roadtolaughtale.init.RTLLootTables;
import xyz.sysaro.roadtolaughtale.story.LorePoneglyph;
import xyz.sysaro.roadtolaughtale.world.features.Monolith;

/**
 * Structure and vegetation pass for Laugh Tale chunks, applied column by column on top of the
 * base terrain. Every placement is derived from world coordinates so neighboring chunks agree
 * at their borders.
 */
public final class LaughTaleDecorator {
    /**
     * Sizes in blocks, counted from the island center. PLAZA_OFFSET_Z and LANDING_OFFSET_Z shift
     * the plaza and landing along +Z. A half size h gives a square of side 2h+1, so TOMB_HALF 12
     * gives 25.
     */
    public static final int PLAZA_RADIUS = 13;
    public static final int PLAZA_OFFSET_Z = 52;
    public static final int TOMB_HALF = 12;
    public static final int TOMB_WALL_HEIGHT = 14;
    public static final int RIO_HALF_WIDTH = 2;
    public static final int RIO_HALF_DEPTH = 2;
    public static final int RIO_HEIGHT = 6;
    public static final int PLAZA_STELE_HALF_WIDTH = 1;
    public static final int PLAZA_STELE_HEIGHT = 4;
    public static final int LANDING_OFFSET_Z = 106;
    public static final int TREASURE_ROOMS = 6;
    public static final int TREASURE_HALF = 4;

    private static final BlockState BRICKS = Blocks.f_50222_.m_49966_();
    private static final BlockState CRACKED = Blocks.f_50224_.m_49966_();
    private static final BlockState MOSSY = Blocks.f_50223_.m_49966_();
    private static final BlockState CHISELED = Blocks.f_50225_.m_49966_();
    private static final BlockState POLISHED = Blocks.f_50387_.m_49966_();
    private static final BlockState DARK = Blocks.f_152555_.m_49966_();
    private static final BlockState GOLD = Blocks.f_50074_.m_49966_();
    private static final BlockState LANTERN = Blocks.f_50386_.m_49966_();
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();
    private static final BlockState LOG = Blocks.f_50002_.m_49966_();
    private static final BlockState LEAVES = Blocks.f_50053_.m_49966_()
            .m_61124_(LeavesBlock.f_54419_, true);
    private static final BlockState PLANKS = Blocks.f_50743_.m_49966_();
    private static final BlockState FENCE = Blocks.f_50481_.m_49966_();

    private LaughTaleDecorator() {}

    /**
     * Each column is decorated on its own, from the chunk's base X and Z, and no state is carried
     * between columns.
     */
    public static void decorate(WorldGenLevel level, ChunkAccess chunk) {
        ChunkPos pos = chunk.m_7697_();
        int baseX = pos.m_45604_();
        int baseZ = pos.m_45605_();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int worldX = baseX + x;
                int worldZ = baseZ + z;
                column(level, worldX, worldZ);
            }
        }
    }

    private static void column(WorldGenLevel level, int worldX, int worldZ) {
        // The island comes from the column's own X, so each column snaps to the nearest island on
        // the chain.
        int index = LaughTaleTerrain.islandIndexFor(worldX);
        int cx = LaughTaleTerrain.centerX(index);
        int cz = LaughTaleTerrain.centerZ(index);
        int dx = worldX - cx;
        int dz = worldZ - cz;
        double r = Math.sqrt((double) dx * dx + (double) dz * dz);
        // Columns more than 124 blocks from the center are left alone; every structure and the
        // jungle ring lie inside that distance.
        if (r > 124) return;

        // The tomb is tested first, with a one-block margin (|dx| and |dz| up to 13), so its outer
        // ring is floored as part of the tomb. The early returns make the tomb win any overlap
        // with the later regions.
        if (Math.abs(dx) <= TOMB_HALF + 1 && Math.abs(dz) <= TOMB_HALF + 1) {
            tombColumn(level, cx, cz, dx, dz, worldX, worldZ);
            return;
        }
        int pdz = dz - PLAZA_OFFSET_Z;
        // Plaza circle of radius PLAZA_RADIUS+2 = 15, compared on squared distances. At pdz 0, dx
        // 15 matches (225 <= 225) but dx 16 does not.
        if (dx * dx + pdz * pdz <= (PLAZA_RADIUS + 2) * (PLAZA_RADIUS + 2)) {
            plazaColumn(level, cx, cz, dx, pdz, worldX, worldZ);
            return;
        }
        int ldz = dz - LANDING_OFFSET_Z;
        // The landing box is 13x17, larger than the deck landingColumn builds, so its margin
        // columns get neither treasure rooms nor jungle.
        if (Math.abs(dx) <= 6 && Math.abs(ldz) <= 8) {
            landingColumn(level, worldX, worldZ, dx, ldz);
            return;
        }
        // Room 0 sits at offset (66, 28). A column at dx 70, dz 25 gives tdx 4 and tdz -3, which
        // puts it on that room's east wall.
        for (int i = 0; i < TREASURE_ROOMS; i++) {
            int[] center = treasureRoomCenter(i);
            int tdx = dx - center[0];
            int tdz = dz - center[1];
            if (Math.abs(tdx) <= TREASURE_HALF && Math.abs(tdz) <= TREASURE_HALF) {
                treasureColumn(level, worldX, worldZ, tdx, tdz, i);
                return;
            }
        }
        jungleColumn(level, worldX, worldZ, r);
    }

    /** A 25x25 windowless chamber on a shallow raised plinth, with gold focal objects. */
    private static void tombColumn(WorldGenLevel level, int cx, int cz, int dx, int dz,
                                   int worldX, int worldZ) {
        // The floor height is sampled once at the island center, so all 27x27 tomb columns share
        // one flat floor whatever the terrain under each.
        int floorY = LaughTaleTerrain.surfaceY(cx, cz);
        int adx = Math.abs(dx);
        int adz = Math.abs(dz);
        // Fills down toward the ground with POLISHED, at least 6 blocks below the floor.
        foundation(level, worldX, worldZ, floorY, 6, POLISHED);
        set(level, worldX, floorY, worldZ, floorPattern(worldX, worldZ));
        // Clears TOMB_WALL_HEIGHT+4 = 18 blocks above the floor before anything is built, so
        // terrain rising above the floor never shows inside.
        for (int y = floorY + 1; y <= floorY + TOMB_WALL_HEIGHT + 4; y++)
            set(level, worldX, y, worldZ, AIR);

        // The wall ring is where |dx| or |dz| is exactly 12; the ring at 13 outside it gets floor
        // only. The door is the five columns dx -2..2 on the +Z wall.
        boolean wall = adx == TOMB_HALF || adz == TOMB_HALF;
        boolean corner = adx == TOMB_HALF && adz == TOMB_HALF;
        boolean door = dz == TOMB_HALF && adx <= 2;
        if (wall && !door) {
            for (int y = floorY + 1; y <= floorY + TOMB_WALL_HEIGHT; y++) {
                // Corner columns are solid CHISELED. Other wall columns use aged stone, capped
                // with CHISELED on the top course.
                BlockState state = corner ? CHISELED : aged(worldX, y, worldZ);
                if (!corner && y == floorY + TOMB_WALL_HEIGHT) state = CHISELED;
                set(level, worldX, y, worldZ, state);
            }
            // A lantern sits one block above each of the four corner columns.
            if (corner) set(level, worldX, floorY + TOMB_WALL_HEIGHT + 1, worldZ, LANTERN);
        }

        // Four full-height pillars stand at (±8, ±8), inside the walls.
        if (adx == 8 && adz == 8)
            for (int y = floorY + 1; y <= floorY + TOMB_WALL_HEIGHT; y++)
                set(level, worldX, y, worldZ, Blocks.f_152589_.m_49966_());
        // A stepped dais: a 9x9 layer at floorY+1 with a 7x7 layer on top of it.
        if (adx <= 4 && adz <= 4) {
            set(level, worldX, floorY + 1, worldZ, DARK);
            if (adx <= 3 && adz <= 3) set(level, worldX, floorY + 2, worldZ, DARK);
        }

        // The 5x5 center columns pass their share of the rio monolith to Monolith.column. It is
        // anchored one block above the dais top, at floorY+3, and faces SOUTH toward the door on
        // the +Z side.
        if (adx <= 2 && adz <= 2)
            Monolith.column(level, worldX, worldZ,
                    new BlockPos(cx, floorY + 3, cz),
                    Monolith.Spec.rio(
                            RTLBlocks.RIO_PONEGLYPH.get().m_49966_(),
                            Direction.SOUTH));

        // This runs after the dais so it can replace DARK. On the outer edge of the 9x9 dais,
        // about one column in four (hash01 with salt 3 below 0.25) becomes GOLD.
        if ((adx == 4 || adz == 4) && adx <= 4 && adz <= 4
                && LaughTaleTerrain.hash01(worldX, worldZ, 3) < 0.25)
            set(level, worldX, floorY + 1, worldZ, GOLD);
    }

    private static BlockState floorPattern(int x, int z) {
        return ((x + z) & 1) == 0 ? POLISHED : Blocks.f_50387_.m_49966_();
    }

    private static BlockState aged(int x, int y, int z) {
        // Folding y into the hash input as x + 31y varies the choice up a single column. About 18%
        // of blocks are CRACKED, 16% MOSSY and the rest BRICKS.
        double h = LaughTaleTerrain.hash01(x + y * 31, z, 11);
        if (h < 0.18) return CRACKED;
        if (h < 0.34) return MOSSY;
        return BRICKS;
    }

    /** The terrace plaza, with the lore poneglyphs evenly spaced on a ring inside its rim. */
    private static void plazaColumn(WorldGenLevel level, int cx, int cz, int dx, int pdz,
                                    int worldX, int worldZ) {
        // The floor height is sampled at the plaza center, the island center plus 52 on Z, which
        // flattens the whole disc.
        int floorY = LaughTaleTerrain.surfaceY(cx, cz + PLAZA_OFFSET_Z);
        double dist = Math.sqrt((double) dx * dx + (double) pdz * pdz);
        foundation(level, worldX, worldZ, floorY, 5, BRICKS);
        set(level, worldX, floorY, worldZ, dist <= 10 ? POLISHED : floorPattern(worldX, worldZ));
        for (int y = floorY + 1; y <= floorY + 8; y++) set(level, worldX, y, worldZ, AIR);

        // The rim is the one-block band with distance in (12, 13]. Columns from 13 out to 15 get
        // only foundation, floor and clearing.
        if (dist > PLAZA_RADIUS - 1 && dist <= PLAZA_RADIUS) {
            set(level, worldX, floorY + 1, worldZ, Blocks.f_50609_.m_49966_());
            // A lantern goes on the rim wherever dx + pdz is a multiple of 8; the & 7 test also
            // holds for negative sums in two's complement.
            if (((dx + pdz) & 7) == 0) set(level, worldX, floorY + 2, worldZ, LANTERN);
        }

        // Steles are spaced evenly on a circle of radius 9, one per LorePoneglyph.ALL entry, and
        // each owns a 5x5 footprint around its rounded center. Entry 0 sits at angle 0, at (9, 0).
        for (int i = 0; i < LorePoneglyph.ALL.length; i++) {
            double angle = Math.PI * 2 * i / LorePoneglyph.ALL.length;
            int sx = (int) Math.round(Math.cos(angle) * 9);
            int sz = (int) Math.round(Math.sin(angle) * 9);
            if (Math.abs(dx - sx) <= 2 && Math.abs(pdz - sz) <= 2) {
                // Uses the axis with the larger offset and faces back toward the plaza center. For
                // (9, 0), sx > 0 gives WEST.
                Direction front = Math.abs(sx) >= Math.abs(sz)
                        ? (sx > 0 ? Direction.WEST : Direction.EAST)
                        : (sz > 0 ? Direction.NORTH : Direction.SOUTH);
                // The stele's LORE property is set to its index i in LorePoneglyph.ALL.
                BlockState stele = RTLBlocks.LORE_PONEGLYPH.get()
                        .m_49966_().m_61124_(
                                LorePoneglyphBlock.LORE, i);
                // The center is absolute, so all 25 footprint columns that call Monolith.column
                // refer to the same stele position.
                BlockPos center = new BlockPos(cx + sx, floorY + 1, cz + PLAZA_OFFSET_Z + sz);
                Monolith.column(level, worldX, worldZ,
                        center, Monolith.Spec.history(stele, front));
            }
        }
        // This comes last, so the 5x5 GOLD inlay at the plaza center replaces the polished floor.
        if (Math.abs(dx) <= 2 && Math.abs(pdz) <= 2) set(level, worldX, floorY, worldZ, GOLD);
    }

    /** A wooden dock at sea level with fence-post lanterns and log pilings. */
    private static void landingColumn(WorldGenLevel level, int worldX, int worldZ, int dx, int ldz) {
        // The height is fixed at 62, the same as LaughTaleTerrain.SEA_LEVEL; the deck ignores
        // surfaceY.
        int sea = 62;
        // Only a 7-wide deck from ldz -8 to 6 is built. The rest of the landing box keeps its
        // terrain.
        boolean deck = Math.abs(dx) <= 3 && ldz >= -8 && ldz <= 6;
        if (!deck) return;
        for (int y = sea + 1; y <= sea + 3; y++) set(level, worldX, y, worldZ, AIR);
        set(level, worldX, sea + 1, worldZ, PLANKS);
        // Posts stand on both deck edges where ldz is a multiple of 4: -8, -4, 0 and 4. Java's %
        // keeps the sign, so -8 % 4 is 0 and negative offsets still match.
        if (Math.abs(dx) == 3 && ldz % 4 == 0) {
            set(level, worldX, sea + 2, worldZ, FENCE);
            set(level, worldX, sea + 3, worldZ, LANTERN);
        }
        // Log pilings go under each even ldz on the edges, from 62 down eight blocks to 55.
        if (Math.abs(dx) == 3 && ldz % 2 == 0)
            for (int y = sea; y > sea - 8; y--)
                set(level, worldX, y, worldZ, LOG.m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Y));
    }

    /** Offset from the island center of treasure room {@code i}, spread on a ring. */
    public static int[] treasureRoomCenter(int i) {
        // Rooms are 60 degrees apart, turned by 0.4 radians, at radii cycling 72, 81, 90. Room 0
        // gets round(cos 0.4 · 72) = 66 and round(sin 0.4 · 72) = 28. A new array is returned on
        // each call.
        double angle = Math.PI * 2 * i / TREASURE_ROOMS + 0.4;
        int radius = 72 + (i % 3) * 9;
        return new int[]{(int) Math.round(Math.cos(angle) * radius),
                (int) Math.round(Math.sin(angle) * radius)};
    }

    private static void treasureColumn(WorldGenLevel level, int worldX, int worldZ,
                                       int tdx, int tdz, int roomId) {
        // Recomputes the room center from worldX, so the floor height sampled there is shared by
        // all 81 columns of the room.
        int index = LaughTaleTerrain.islandIndexFor(worldX);
        int[] center = treasureRoomCenter(roomId);
        int floorY = LaughTaleTerrain.surfaceY(
                LaughTaleTerrain.centerX(index) + center[0],
                LaughTaleTerrain.centerZ(index) + center[1]);
        int adx = Math.abs(tdx);
        int adz = Math.abs(tdz);
        // The foundation is at least 4 deep, and the floor is aged with y fixed at 0.
        foundation(level, worldX, worldZ, floorY, 4, BRICKS);
        set(level, worldX, floorY, worldZ, aged(worldX, 0, worldZ));
        for (int y = floorY + 1; y <= floorY + 6; y++) set(level, worldX, y, worldZ, AIR);

        // Walls are four high on the ring where |tdx| or |tdz| is 4, with a three-wide door (tdx
        // -1..1) on the +Z side.
        boolean wall = adx == TREASURE_HALF || adz == TREASURE_HALF;
        boolean door = tdz == TREASURE_HALF && adx <= 1;
        if (wall && !door)
            for (int y = floorY + 1; y <= floorY + 4; y++)
                set(level, worldX, y, worldZ, aged(worldX, y, worldZ));
        // A ceiling at floorY+5 covers the room, leaving a four-high interior.
        if (adx <= TREASURE_HALF && adz <= TREASURE_HALF)
            set(level, worldX, floorY + 5, worldZ, aged(worldX, floorY + 5, worldZ));
        if (tdx == 0 && tdz == 0) set(level, worldX, floorY + 4, worldZ, LANTERN);
        // Two chests per room, at tdx ±1 on row tdz -2, on the side away from the door.
        if (tdz == -2 && (tdx == -1 || tdx == 1)) {
            BlockPos chestPos = new BlockPos(worldX, floorY + 1, worldZ);
            set(level, worldX, floorY + 1, worldZ, Blocks.f_50087_.m_49966_());
            // The loot random is seeded from the chest's own position hash, so its contents come
            // out the same whenever that column is generated.
            RandomSource random = RandomSource.m_216335_(LaughTaleTerrain.hash(worldX, worldZ));
            RandomizableContainerBlockEntity.m_222766_(level, random, chestPos,
                    RTLLootTables.LAUGH_TALE_TREASURE);
        }
    }

    private static void jungleColumn(WorldGenLevel level, int worldX, int worldZ, double r) {
        // Only the ring from 24 to 104 blocks out holds trees and ground cover.
        if (r < 24 || r > 104) return;
        // Scans the 5x5 neighborhood for roots because a canopy reaches two blocks from its trunk.
        // Each column draws only its own slice of every nearby tree, so trees crossing chunk
        // borders assemble without shared state.
        for (int ox = -2; ox <= 2; ox++)
            for (int oz = -2; oz <= 2; oz++) {
                int tx = worldX + ox;
                int tz = worldZ + oz;
                if (isTreeRoot(tx, tz)) {
                    int rootY = LaughTaleTerrain.surfaceY(tx, tz);
                    // Trunk height is 5 to 8: hash01 lies in [0, 1), and times 4 it truncates to
                    // 0..3.
                    int height = 5 + (int) (LaughTaleTerrain.hash01(tx, tz, 21) * 4);
                    if (ox == 0 && oz == 0)
                        for (int y = rootY + 1; y <= rootY + height; y++) set(level, worldX, y, worldZ, LOG);
                    // Leaf layers start one below the trunk top. Layers 0 to 2 are 5x5 with the
                    // four corners trimmed by the Manhattan limit of 3; layer 3 is a plus shape of
                    // radius 1.
                    int leafBase = rootY + height - 1;
                    for (int ly = 0; ly <= 3; ly++) {
                        int radius = ly == 0 ? 2 : ly <= 2 ? 2 : 1;
                        if (Math.abs(ox) + Math.abs(oz) > radius + (ly == 3 ? 0 : 1)) continue;
                        if (Math.max(Math.abs(ox), Math.abs(oz)) > radius) continue;
                        int y = leafBase + ly;
                        // The trunk column takes no leaves on the lower three layers.
                        if (ox == 0 && oz == 0 && ly < 3) continue;
                        if (ox == 0 && oz == 0 && ly == 3) {
                            setIfAir(level, worldX, y, worldZ, LEAVES);
                            continue;
                        }
                        setIfAir(level, worldX, y, worldZ, LEAVES);
                    }
                }
            }

        // Ground cover goes only where the surface block is the block LaughTaleTerrain uses as
        // GRASS. The three plants appear on about 16%, 3% and 1.5% of those columns.
        int surface = LaughTaleTerrain.surfaceY(worldX, worldZ);
        if (level.m_8055_(new BlockPos(worldX, surface, worldZ)).m_60713_(Blocks.f_50440_)) {
            double h = LaughTaleTerrain.hash01(worldX, worldZ, 5);
            if (h < 0.16) setIfAir(level, worldX, surface + 1, worldZ, Blocks.f_50034_.m_49966_());
            else if (h < 0.19) setIfAir(level, worldX, surface + 1, worldZ, Blocks.f_50035_.m_49966_());
            else if (h < 0.205) setIfAir(level, worldX, surface + 1, worldZ, Blocks.f_50114_.m_49966_());
        }
    }

    /**
     * Decides from coordinates alone, so every neighbor that scans (x, z) agrees on whether it is
     * a trunk.
     */
    private static boolean isTreeRoot(int x, int z) {
        int index = LaughTaleTerrain.islandIndexFor(x);
        int dx = x - LaughTaleTerrain.centerX(index);
        int dz = z - LaughTaleTerrain.centerZ(index);
        double r = Math.sqrt((double) dx * dx + (double) dz * dz);
        // The ring is narrower than jungleColumn's, and the zones around the tomb, plaza and rooms
        // are widened by 3 to 5. This keeps canopies, which reach at most about 2.3 blocks, out of
        // structure columns.
        if (r < 26 || r > 102) return false;
        if (Math.abs(dx) <= TOMB_HALF + 3 && Math.abs(dz) <= TOMB_HALF + 3) return false;
        int pdz = dz - PLAZA_OFFSET_Z;
        if (dx * dx + pdz * pdz <= (PLAZA_RADIUS + 5) * (PLAZA_RADIUS + 5)) return false;
        for (int i = 0; i < TREASURE_ROOMS; i++) {
            int[] c = treasureRoomCenter(i);
            if (Math.abs(dx - c[0]) <= TREASURE_HALF + 3 && Math.abs(dz - c[1]) <= TREASURE_HALF + 3)
                return false;
        }
        int surface = LaughTaleTerrain.surfaceY(x, z);
        // Trees grow only on surfaces from 66 to 91, and about 4.5% of qualifying positions root
        // one.
        if (surface <= 65 || surface >= 92) return false;
        return LaughTaleTerrain.hash01(x, z, 13) < 0.045;
    }

    private static void foundation(WorldGenLevel level, int x, int z, int floorY, int minDepth, BlockState state) {
        int ground = LaughTaleTerrain.surfaceY(x, z);
        // Fills from bottom up to floorY-1. With floorY 80 over ground 70, min(74, 71) = 71
        // bridges down to the terrain; over ground 85 it gives 74, a minDepth-deep base inside the
        // hill.
        int bottom = Math.min(floorY - minDepth, ground + 1);
        for (int y = bottom; y < floorY; y++) set(level, x, y, z, state);
    }

    private static void set(WorldGenLevel level, int x, int y, int z, BlockState state) {
        // Drops writes at or below MIN_Y, leaving the bottom layer intact, and at or above
        // MIN_Y+HEIGHT = 256.
        if (y <= LaughTaleTerrain.MIN_Y || y >= LaughTaleTerrain.MIN_Y + LaughTaleTerrain.HEIGHT) return;
        level.m_7731_(new BlockPos(x, y, z), state, 2);
    }

    private static void setIfAir(WorldGenLevel level, int x, int y, int z, BlockState state) {
        if (y <= LaughTaleTerrain.MIN_Y || y >= LaughTaleTerrain.MIN_Y + LaughTaleTerrain.HEIGHT) return;
        BlockPos pos = new BlockPos(x, y, z);
        // Writes only where the current state passes m_60795_.
        if (level.m_8055_(pos).m_60795_()) level.m_7731_(pos, state, 2);
    }
}
