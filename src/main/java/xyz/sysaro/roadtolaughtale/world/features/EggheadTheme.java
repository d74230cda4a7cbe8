package xyz.sysaro.roadtolaughtale.world.features;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EndRodBlock;
import net.minecraft.world.level.block.state.BlockState;

import xyz.sysaro.roadtolaughtale.world.AnimeIslands;

/**
 * Egghead decor: a plated deck with cyan ring inlays, four glass domes around the egg landmark,
 * towers with glass roofs, lamp posts and small trees. Pure stateless decor.
 */
final class EggheadTheme {
    private EggheadTheme() {
    }

    private static final BlockState WHITE = Blocks.f_50542_.m_49966_();
    private static final BlockState GREY = Blocks.f_50498_.m_49966_();
    private static final BlockState QUARTZ = Blocks.f_50472_.m_49966_();
    private static final BlockState CYAN = Blocks.f_50296_.m_49966_();
    private static final BlockState LIGHT = Blocks.f_50386_.m_49966_();
    private static final BlockState GLASS = Blocks.f_50203_.m_49966_();
    private static final BlockState PILLAR = Blocks.f_50283_.m_49966_();
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();

    private static final double EDGE = 0.74;          // plated share of the island radius
    private static final int CELL = 30;               // tower grid cell size

    /** Salted hash in [0, 1]. */
    private static double hash(long island, int x, int z, int salt) {
        return RoadIslandLayout.hash01(island, x, z, salt);
    }

    /**
     * Decorates one column at world (x, z) with ground height {@code y}. Returns false when the
     * column lies outside the plated area, true when it was handled here.
     */
    static boolean column(WorldGenLevel level, BlockPos.MutableBlockPos mpos, long island, int sea,
                          AnimeIslands.Island p, int x, int z, int y) {
        // Integer.MIN_VALUE is the no-ground value. The deck sits at sea - 1 + y, so y < 2 would
        // put it at or below sea level.
        if (y == Integer.MIN_VALUE || y < 2) return false;
        int radius = p.def().radius();
        double dx = x - p.x(), dz = z - p.z();
        double d = Math.sqrt(dx * dx + dz * dz);
        // With radius 200, only columns within 148 blocks of the island centre are plated.
        if (d > radius * EDGE) return false;

        int H = sea - 1 + y;                               // deck surface
        // Fixed at sea + 5 whatever the deck height, so tower floors line up between columns and
        // towers.
        int platter = sea - 1 + 6;                         // base floor level for towers
        double distTry = Math.hypot(x - p.landmarkX(), z - p.landmarkZ());

        // Deck plating: grey grid lines, lit crossings, scattered quartz, cyan ring inlays.
        boolean gx = Math.floorMod(x, 8) == 0, gz = Math.floorMod(z, 8) == 0;
        // Grid lines fall every 8 blocks; only crossings on multiples of 16 in both axes are lit.
        BlockState state = (gx && gz && Math.floorMod(x, 16) == 0 && Math.floorMod(z, 16) == 0) ? LIGHT
                : (gx || gz) ? GREY
                : (hash(island, x, z, 7100) < 0.07 ? QUARTZ : WHITE);
        for (double ring : new double[]{0.25, 0.45, 0.65}) {
            double off = Math.abs(d - radius * ring);
            // Later rings and the egg pavement below overwrite earlier choices, so order matters.
            // Inside 0.8 of a ring the arc is cut into roughly 6-block dashes that alternate lit
            // and cyan.
            if (off < 2.2) state = (off < 0.8 && Math.floorMod((int) Math.round(Math.atan2(dz, dx) * radius * ring / 6.0), 2) == 0) ? LIGHT : CYAN;
        }
        // Paving covers 38 < distTry < 58, and its outer two blocks are lit.
        if (distTry > 38 && distTry < 58) state = distTry > 56 ? LIGHT : (Math.floorMod(x + z, 4) == 0 ? GREY : QUARTZ);   // paved ring around the egg
        level.m_7731_(mpos.m_122178_(x, H, z), state, 2);

        // Four glass domes on a ring 78 blocks out from the egg, each with a door and a lit centre column.
        final int DR = 12;
        for (int local = 0; local < 4; local++) {
            // Domes sit at 45, 135, 225 and 315 degrees around the egg.
            double ang = Math.PI / 4 + local * Math.PI / 2;
            double ddx = x - (p.landmarkX() + Math.cos(ang) * 78.0), ddz = z - (p.landmarkZ() + Math.sin(ang) * 78.0);
            double dDome = Math.sqrt(ddx * ddx + ddz * ddz);
            if (dDome <= DR + 0.5) {
                level.m_7731_(mpos.m_122178_(x, H, z), dDome < 1.0 ? LIGHT : QUARTZ, 2);   // deck disc under the dome / centre column footing
                for (int dY = 1; dY <= DR + 1; dY++) {                        // glass shell with a door, lit centre column
                    // rIn is the sphere's horizontal radius at height dY. The shell is about 1.4
                    // blocks thick, and dY == DR fills the cap.
                    double rIn = Math.sqrt(Math.max(0, DR * DR - dY * dY));
                    if (dDome <= rIn + 0.5 && (dDome > rIn - 0.9 || dY == DR)) {
                        // The door is on the positive-z side: 3 blocks high and up to 3 wide.
                        boolean door = dY <= 3 && Math.abs(ddx) < 1.5 && ddz > 0;
                        level.m_7731_(mpos.m_122178_(x, H + dY, z), door ? AIR : GLASS, 2);
                    } else if (dDome < 1.0 && dY <= 9) {
                        level.m_7731_(mpos.m_122178_(x, H + dY, z), dY % 3 == 0 ? LIGHT : GLASS, 2);
                    }
                }
                // Returning here lets a dome take precedence over towers and lamps on the same
                // column.
                return true;
            }
        }

        // Towers: at most one per cell, placed in the middle ring of the island and clear of the egg.
        int ltx = Math.floorDiv(x, CELL), ltz = Math.floorDiv(z, CELL);
        for (int nx = -1; nx <= 1; nx++) {
            for (int nz = -1; nz <= 1; nz++) {
                int ax = ltx + nx, az = ltz + nz;
                if (hash(island, ax, az, 7101) > 0.42) continue;   // some cells stay open
                // The centre lands 8..22 blocks into its cell, so the tower stays inside the cell.
                int cx = ax * CELL + 8 + (int) (hash(island, ax, az, 7102) * 14.0);
                int cz = az * CELL + 8 + (int) (hash(island, ax, az, 7103) * 14.0);
                double cr0 = Math.hypot(cx - p.x(), cz - p.z());
                if (cr0 < radius * 0.24 || cr0 > radius * 0.64) continue;   // only in the middle ring of the island
                double egg0 = Math.hypot(cx - p.landmarkX(), cz - p.landmarkZ());
                if (egg0 < 96) continue;              // keep clear of the egg
                // Radius is 4..6 for hash values below 1.
                int pr = 4 + (int) (hash(island, ax, az, 7104) * 3.0);
                int ph = 20 + (int) (hash(island, ax, az, 7105) * 26.0);   // 20..45 tall
                double cd = Math.hypot(x - cx, z - cz);
                if (cd > pr + 0.5) continue;
                int tx = x - cx, tz = z - cz;
                // The roof height is fixed above sea level. Where the deck H is at or above it,
                // the wall loop draws nothing, but the dome roof still draws.
                int roof = platter + ph;
                boolean wall = cd > pr - 0.9;
                for (int y2 = H + 1; y2 <= roof; y2++) {
                    // Within each 6-block storey, band 0 is the floor and bands 3 and 4 are glass
                    // windows.
                    int floor = Math.floorMod(y2 - platter, 6);
                    BlockState st;
                    if (wall) {
                        // A door needs the low 3 blocks above the deck, the positive-z side, and
                        // no more than 4 above the platter.
                        boolean door = y2 <= H + 3 && tz > 0 && Math.abs(tx) <= 1 && y2 - platter <= 4;
                        boolean core = Math.abs(tx) <= 0 || Math.abs(tz) <= 0;   // cross access cores
                        st = door ? AIR : (floor == 4 || floor == 3) ? GLASS : (core && floor != 0 ? CYAN : WHITE);
                    } else st = floor == 0 ? (cd < 1 ? LIGHT : QUARTZ) : AIR;
                    level.m_7731_(mpos.m_122178_(x, y2, z), st, 2);
                }
                for (int dY = 1; dY <= pr + 1; dY++) {   // glass dome roof
                    double shell = Math.sqrt(Math.max(0, (pr + 0.5) * (pr + 0.5) - dY * dY));
                    if (cd <= shell + 0.3 && (cd > shell - 0.9 || dY >= pr))
                        level.m_7731_(mpos.m_122178_(x, roof + dY, z), GLASS, 2);
                }
                if (tx == 0 && tz == 0) {
                    level.m_7731_(mpos.m_122178_(x, roof + pr + 1, z), LIGHT, 2);
                    for (int dY = 2; dY <= 5; dY++) level.m_7731_(mpos.m_122178_(x, roof + pr + dY, z), Blocks.f_50489_.m_49966_().m_61124_(EndRodBlock.f_52588_, Direction.UP), 2);
                }
                // The first matching tower claims the column, and lamps and trees are skipped.
                return true;
            }
        }

        // Lamp posts and small trees on open deck outside the core, away from the egg.
        if (d <= radius * 0.2 || distTry <= 60
                || !level.m_8055_(mpos.m_122178_(x, H + 1, z)).m_60795_()) return true;
        int gx0 = Math.floorDiv(x, 12), gz0 = Math.floorDiv(z, 12);
        // There is one candidate per 12-block cell, at offset 2..9 for hash values below 1.
        int rx = gx0 * 12 + 2 + (int) (hash(island, gx0, gz0, 7110) * 8.0);
        int rz = gz0 * 12 + 2 + (int) (hash(island, gx0, gz0, 7111) * 8.0);
        double kind = hash(island, gx0, gz0, 7112);
        // Below 0.16 gives a lamp on its single column, above 0.84 gives a tree, and anything
        // between leaves the cell open.
        if (kind < 0.16 && x == rx && z == rz) {
            for (int dY = 1; dY <= 3; dY++) level.m_7731_(mpos.m_122178_(x, H + dY, z), PILLAR, 2);
            level.m_7731_(mpos.m_122178_(x, H + 4, z), LIGHT, 2);
            level.m_7731_(mpos.m_122178_(x, H + 5, z), GLASS, 2);
        } else if (kind > 0.84) {
            int ox = Math.abs(x - rx), oz = Math.abs(z - rz);
            if (ox == 0 && oz == 0) {                       // end rod trunk with a light above
                BlockState rod = Blocks.f_50489_.m_49966_().m_61124_(EndRodBlock.f_52588_, Direction.UP);
                for (int dY = 1; dY <= 4; dY++) level.m_7731_(mpos.m_122178_(x, H + dY, z), rod, 2);
                level.m_7731_(mpos.m_122178_(x, H + 7, z), LIGHT, 2);
            }
            BlockState leaf = (kind > 0.92 ? Blocks.f_50205_ : Blocks.f_50209_).m_49966_();
            for (int dY = 5; dY <= 9; dY++) {
                // Leaves form a ball of radius 2.5 centred at H + 7: span 2.5 at dY 7 and 1.5 at
                // dY 5 and 9. The centre at dY 7 is left for the light.
                double span = Math.sqrt(Math.max(0, 6.25 - (dY - 7) * (dY - 7)));
                double ld = Math.sqrt(ox * ox + oz * oz);
                if (ld <= span + 0.3 && !(ox == 0 && oz == 0 && dY == 7))
                    level.m_7731_(mpos.m_122178_(x, H + dY, z), leaf, 2);
            }
        }
        return true;
    }
}
