/*
 * Lays out and builds a tiered canal island on a StoryPlan, using plan-local coordinates u, v with
 * the centre at the origin. rawGround turns the radius into stepped tier heights with stairs on
 * the avenues. design places named pieces, markets, squares, house rows, greenery, gondolas and
 * villagers. terrain, decorate, drawPiece and finish then turn each column and piece into blocks.
 * Small predicates of u, v and the radius (tier, canal, rill, avenue, the zones, slipway,
 * onSquare) are shared by design and the column code, so the houses and trees that design places
 * keep off the water, streets and yards that terrain carves.
 */
package xyz.sysaro.roadtolaughtale.world.features;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.ScaffoldingBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;

import xyz.sysaro.roadtolaughtale.config.RTLConfig;

/**
 * Water 7 — a tiered canal city around a central fountain, with the Galley-La
 * yard on the +v shore, Franky House on the scrap shore opposite, and the
 * sea-train station with its viaduct on the -u side.
 */
final class Water7Theme extends StoryTheme {

    // --- piece kinds --------------------------------------------------------
    private static final int HQ = 10;
    /**
     * drawPiece switches on these values, so a kind listed here is never handed to the superclass;
     * design also uses kinds 3, 4 and 6, which fall through to super.drawPiece.
     */
    private static final int CRANE = 11;
    private static final int TIMBER = 12;
    private static final int HULL = 13;
    private static final int FRANKY = 14;
    private static final int JUNK = 15;
    private static final int STATION = 16;
    private static final int GONDOLA = 17;
    private static final int BAR = 18;

    /** Tier heights (above the sea) and outer radii. */
    private static final int[] TIER_Y = {34, 26, 18, 10};
    /**
     * Index i of both arrays describes tier i. It covers radii below TIER_R[i] and stands
     * TIER_Y[i] above the sea, so tier 0 (r < 15.4) is the plaza at 34 and each tier outward is 8
     * lower. Radii from 49.5 outward form the lower town at LOWER_Y. The 8-block drop matches the
     * 8-block stair run in stairY.
     */
    private static final double[] TIER_R = {15.4, 26.4, 37.4, 49.5};
    private static final int LOWER_Y = 2;

    /**
     * BASIN is the radius of the fountain's water and BASIN_RIM the outer edge of its one-block
     * rim ring. rill also stops at BASIN, and rillCrossing measures tier 0 from the rim.
     */
    private static final double BASIN = 9.0;
    private static final double BASIN_RIM = 10.5;
    /**
     * The ring canal spans 66 to 71 inclusive and is carved in canalColumn; greenery puts its quay
     * lamps at 65.4 and 71.6, just outside this band.
     */
    private static final double RING_IN = 66.0;
    private static final double RING_OUT = 71.0;
    /**
     * These are the inner and outer ring streets. The squares are centred on STREET_IN, and
     * bridgeLat bridges the diagonal canals within 2.5 blocks of either street.
     */
    private static final double STREET_IN = 58.0;
    private static final double STREET_OUT = 80.5;

    /**
     * Angles in radians, a quarter turn apart, lying between the axes and the diagonals. They set
     * the centres of the four squares, the bridge axes over the ring canal and the starting angle
     * of the plaza ring in design, so all of these stay off both the avenues and the diagonal
     * canals.
     */
    private static final double[] SQUARES = {0.39269908169872414, 1.9634954084936207, 3.5342917352885173,
            5.105088062083414};
    private static final int SQUARE_HALF = 6;

    /**
     * Slipways are centred at u = -20 and u = 20, each 11 columns wide (|u - uc| <= 5), and begin
     * at v = 76.
     */
    private static final int[] SLIPS = {-20, 20};
    private static final int SLIP_V = 76;
    private static final int HQ_U = -2;
    private static final int HQ_V = 84;
    private static final int HQ_HU = 12;
    private static final int HQ_HV = 7;
    /**
     * VIADUCT is how far past the plan radius the viaduct in finish reaches, so its far end is at
     * u = -(radius + VIADUCT).
     */
    private static final int VIADUCT = 100;
    private static final int BAR_U = -31;
    private static final int BAR_V = 75;

    /**
     * Gives the coast radius at the column's angle, and every coast test in the file compares
     * against it.
     */
    private static double edge(StoryPlan plan, int u, int v) {
        double a = Math.atan2(v, u);
        // The base is 0.80 of the plan radius. Two bump terms, weighted 0.16 and 0.12 and centred
        // on +v and -v, push the shore out at the yard and at the scrap shore. Value noise scaled
        // by 1.5 is then added so that the coastline is uneven.
        double e = plan.radius * (0.80 + 0.16 * bump(a, Math.PI / 2, 0.55) + 0.12 * bump(a, -Math.PI / 2, 0.45));
        return e + FeatureTerrain.valueNoise(plan.seed, u * 0.08, v * 0.08, 1200) * 1.5;
    }

    /**
     * Returns the first tier whose outer radius exceeds r. For example, r = 20 gives 1, and r =
     * 15.4 also gives 1 because the test is strict. Any r of 49.5 or more returns TIER_R.length
     * (4), which the rest of the file treats as the lower town.
     */
    private static int tier(double r) {
        for (int i = 0; i < TIER_R.length; i++) if (r < TIER_R[i]) return i;
        return TIER_R.length;
    }

    /**
     * Maps the lower-town index 4 to LOWER_Y, so tierY(tier(r)) yields a height for every radius.
     */
    private static int tierY(int tier) {
        return tier < TIER_Y.length ? TIER_Y[tier] : LOWER_Y;
    }

    /** Stair height just outside a tier seam, stepping down one block per block. */
    private static int stairY(double d) {
        // For a distance d along an avenue, finds the seam that d lies just outside of and drops
        // one block per block from that tier's height. For example, d = 16 gives 34 - ceil(0.6) =
        // 33, and d = 23.4 gives 34 - 8 = 26, which equals the next tier's height, so each run
        // ends level with the tier below. Outside every run the result is Integer.MIN_VALUE, which
        // loses any Math.max it meets.
        for (int i = 0; i < TIER_R.length; i++) {
            if (d > TIER_R[i] && d <= TIER_R[i] + 8) return TIER_Y[i] - (int) Math.ceil(d - TIER_R[i]);
        }
        return Integer.MIN_VALUE;
    }

    private static boolean ringCanal(double r) {
        return r >= RING_IN && r <= RING_OUT;
    }

    /**
     * Returns the perpendicular distance to the nearer of the lines |u| = |v|. For example, (10,
     * 7) gives 3 / sqrt(2), about 2.12.
     */
    private static double diagonal(int u, int v) {
        return Math.abs(Math.abs(u) - Math.abs(v)) / Math.sqrt(2);
    }

    /** Integer flavour of {@link #diagonal}, without the sqrt(2) scale. */
    private static int diag(int u, int v) {
        // For example, (10, 7) gives 3. This value is used wherever a whole-block band around the
        // diagonals is wanted.
        return Math.abs(Math.abs(u) - Math.abs(v));
    }

    private static boolean canal(double r, int u, int v) {
        // Diagonal canals exist only in the lower town. With the 2.5 limit, diag values up to 3
        // count as canal (3 / sqrt(2) is about 2.12), while 4 does not (about 2.83).
        return ringCanal(r) || (r >= TIER_R[3] && diagonal(u, v) <= 2.5);
    }

    private static boolean avenue(int u, int v) {
        // The avenues are 7-column strips along both axes. The outer lane at |u| or |v| = 3 is the
        // kerb in paving, terrain and decorate.
        return Math.abs(u) <= 3 || Math.abs(v) <= 3;
    }

    /**
     * Thin water channels along the diagonals of each tier, widened just inside
     * a tier seam.
     */
    private static boolean rill(double r, int u, int v) {
        // Columns in the lower town and inside the basin return false, so rills only cross the
        // raised tiers.
        int t = tier(r);
        if (t >= TIER_R.length || r <= BASIN) return false;
        // The inner edge of the tier is BASIN for the plaza and the previous tier's outer radius
        // otherwise.
        double inner = t == 0 ? BASIN : TIER_R[t - 1];
        // Within 1.6 of the inner edge of tiers 1 to 3 the band doubles. For example, in tier 1 at
        // r = 16 (below 15.4 + 1.6), diag values up to 2 count; elsewhere only up to 1.
        int band = t > 0 && r < inner + 1.6 ? 2 : 1;
        return diag(u, v) <= band;
    }

    /** Halfway across a tier a rill is paved over as a crossing. */
    private static boolean rillCrossing(double r, int t) {
        // The crossing is the ring within 0.75 of the midpoint between the tier's inner and outer
        // edges. For tier 1 the midpoint is (15.4 + 26.4) / 2 = 20.9, so the crossing covers 20.15
        // < r < 21.65.
        double inner = t == 0 ? BASIN_RIM : TIER_R[t - 1];
        return Math.abs(r - (inner + TIER_R[t]) / 2) < 0.75;
    }

    /** The Galley-La yard. */
    private static boolean galleyZone(int u, int v) {
        // greenery and paving use this exact box. fits keeps houses out of a box two blocks larger
        // (v >= 70, |u| <= 48).
        return v >= 72 && Math.abs(u) <= 46;
    }

    /** The scrap shore. */
    private static boolean scrapZone(int u, int v) {
        // fits widens this box the same way, to v <= -70 and |u| <= 38.
        return v <= -72 && Math.abs(u) <= 36;
    }

    /** The two slipways running from the yard down into the water. */
    private static boolean slipway(int u, int v) {
        // Only columns at or beyond SLIP_V count, so the ramp formula in terrain never sees a
        // negative offset.
        if (v < SLIP_V) return false;
        for (int uc : SLIPS) if (Math.abs(u - uc) <= 5) return true;
        return false;
    }

    private static int[] square(int k) {
        // Rounds the centre of square k on the STREET_IN circle to a column. For k = 0 the cosine
        // and sine give (53.6, 22.2), so the centre is (54, 22).
        return new int[]{(int) Math.round(Math.cos(SQUARES[k]) * STREET_IN),
                (int) Math.round(Math.sin(SQUARES[k]) * STREET_IN)};
    }

    private static boolean onSquare(int u, int v) {
        // A 13 by 13 box (SQUARE_HALF 6 each way) around any of the four centres counts.
        for (int k = 0; k < SQUARES.length; k++) {
            int[] c = square(k);
            if (Math.abs(u - c[0]) <= SQUARE_HALF && Math.abs(v - c[1]) <= SQUARE_HALF) return true;
        }
        return false;
    }

    @Override
    double rawGround(StoryPlan plan, int u, int v) {
        // Returns an absolute height, or NaN beyond the coast. design and greenery read NaN as "no
        // land here".
        double r = Math.sqrt((double) u * u + (double) v * v);
        if (r > edge(plan, u, v)) return Double.NaN;
        // For example, at u = 18 on the v = 0 avenue, tier(18) = 1 gives 26 and stairY(18) = 34 -
        // ceil(2.6) = 31, so the ground there is sea + 31.
        int y = tierY(tier(r));
        // Stairs where an avenue crosses a tier seam.
        if (Math.abs(v) <= 2) y = Math.max(y, stairY(Math.abs(u)));
        // Only the five central lanes (<= 2) are raised. The kerb lanes at 3 keep the plain tier
        // height, and terrain builds retaining walls on them.
        if (Math.abs(u) <= 2) y = Math.max(y, stairY(Math.abs(v)));
        return plan.sea + y;
    }

    @Override
    void design(StoryPlan plan) {
        int s = plan.sea;
        // The annex added just below reserves the west corridor. Its numbers line up with the
        // viaduct test in finish, which runs for u below -60 out to -(r + VIADUCT) with |v| <= 2.
        int r = plan.radius;

        // -- places, before anything claims their ground
        // Keep the viaduct corridor to the west free.
        plan.annexes.add(new int[]{-(r + VIADUCT + 1), -60, -3, 3});
        // The headquarters is centred at (-2, 84) and spans u -14..10 and v 77..91 on the lower
        // ground. Style -1 makes palette return HQ_PALETTE.
        plan.addPiece(HQ, HQ_U, HQ_V, s + LOWER_Y, HQ_HU, HQ_HV, 6, -1, 7, 1);
        // Named spots are placed one block above the lower ground. The spot at v = 75 stands just
        // outside the headquarters' -v face.
        plan.spot("iceburg", HQ_U, s + LOWER_Y + 1, HQ_V - 9);
        // dock cranes either side of the yard
        plan.addPiece(CRANE, 10, HQ_V + 10, s + LOWER_Y, 13, 1, 0, 0, 1, 4);
        plan.addPiece(CRANE, -10, HQ_V + 10, s + LOWER_Y, 13, 1, 0, 0, -1, 4);
        // log stacks in the yard
        plan.addPiece(TIMBER, 34, 82, s + LOWER_Y, 3, 2, 3, 0, 0, 0);
        plan.addPiece(TIMBER, -34, 82, s + LOWER_Y, 3, 2, 3, 0, 0, 0);
        plan.addPiece(TIMBER, -33, 90, s + LOWER_Y, 2, 2, 2, 0, 0, 0);
        // a hull on the stocks beside the shipwright
        plan.addPiece(HULL, 20, HQ_V + 4, s + LOWER_Y, 5, 10, 0, 0, 0, 2);
        plan.spot("shipwright", 13, s + LOWER_Y + 1, HQ_V + 4);
        plan.spot("kalifa", 1, s + LOWER_Y + 1, HQ_V - 9);
        plan.spot("lucci", 12, s + LOWER_Y + 1, HQ_V - 10);
        plan.spot("kaku", 28, s + LOWER_Y + 1, HQ_V - 8);
        // Blueno's bar
        plan.addPiece(BAR, BAR_U, BAR_V, s + LOWER_Y, 4, 3, 1, 0, 7, 1);
        plan.spot("blueno", BAR_U, s + LOWER_Y + 1, BAR_V + 2);
        // frankyHouse draws its name board on the +v face at v = -79, the side that faces the
        // town.
        plan.addPiece(FRANKY, 0, -86, s + LOWER_Y, 12, 7, 9, 0, 2, 3);
        plan.spot("franky", 0, s + LOWER_Y + 1, -76);

        // -- junk heaps on the scrap shore
        int[][] junk = {{-22, -84, 5}, {22, -88, 4}, {-27, -76, 3}, {28, -78, 3}};
        // Each triple is (u, v, size). The size goes to both half extents, and junk reads hu as
        // the heap radius.
        for (int[] j : junk) plan.addPiece(JUNK, j[0], j[1], s + LOWER_Y, j[2], j[2], 0, 0, 0, 0);

        // The station's west edge is at u = -86, which is where the land track drawn in finish
        // begins (u < -86 on v = 0).
        plan.addPiece(STATION, -80, 0, s + LOWER_Y, 6, 6, 0, 0, 0, 0);
        plan.spot("station", -78, s + LOWER_Y + 2, 3);

        // -- a pier off the east shore
        int u0 = 60;
        while (u0 < r && !Double.isNaN(rawGround(plan, u0 + 1, 0))) u0++;
        // Starting at u = 60 on v = 0, the loop walks east while the next column still has ground,
        // stopping at the last land column or at r. The pier starts there with direction (1, 0)
        // and is at least 10 long.
        plan.addPier(u0, 0, 1, 0, Math.max(10, r - 3 - u0), s + 1);
        int plaza = s + TIER_Y[0];
        for (int k = 0; k < 8; k++) {   // eight pieces alternating around the plaza
            // The angles start at SQUARES[0] and step an eighth of a turn, so none falls on an
            // axis or a diagonal. At radius 12.5, k = 0 lands at (12, 5), off the avenue and 7
            // from the diagonal, and k = 1 lands at (5, 12).
            double a = SQUARES[0] + k * Math.PI / 4;
            int tu = (int) Math.round(Math.cos(a) * 12.5);
            int tv = (int) Math.round(Math.sin(a) * 12.5);
            // Even slots get kind 3 and odd slots kind 4, so the two kinds alternate around the
            // ring.
            if ((k & 1) == 0) plan.addPiece(3, tu, tv, plaza, 1, 1, 4, 1, 0, 2);
            else plan.addPiece(4, tu, tv, plaza, 0, 0, 3, 1, 0, 0);
        }
        for (int k = 0; k < 4; k++) {
            int[] f = forward(k);
            // Places one market per forward direction, 12 out from the centre and one block above
            // the plaza floor.
            plan.market(f[0] * 12, plaza + 1, f[1] * 12);
        }

        // -- the four squares on the lower ring street, each with stalls around it
        int low = s + LOWER_Y;
        for (int k = 0; k < SQUARES.length; k++) {
            int[] c = square(k);
            // Adds a kind 6 piece covering the whole 13 by 13 square, plus a kind 3 piece at its
            // centre.
            plan.addPiece(6, c[0], c[1], low, SQUARE_HALF, SQUARE_HALF, 0, 0, 0, 0);
            plan.addPiece(3, c[0], c[1], low, 1, 1, 5, 3, 0, 2);
            for (int side = 0; side < 4; side++) {
                int[] f = forward(side);
                // The stall index k * 4 + side gives 16 distinct values. side ^ 1 swaps 0 with 1
                // and 2 with 3 for the stall's facing.
                addStall(plan, c[0] + f[0] * 4, c[1] + f[1] * 4, low, k * 4 + side, side ^ 1);
                // For unit axis directions, the offset (f0 + f1, f1 - f0) * 5 is a diagonal
                // corner. For example, (1, 0) gives (+5, -5), so the four sides put one kind 4
                // piece near each corner of the square.
                plan.addPiece(4, c[0] + (f[0] + f[1]) * 5, c[1] + (f[1] - f[0]) * 5,
                        low, 0, 0, 3, 0, 0, 0);
            }
            // Uses the same angle at radius 75.5, across the ring canal. This point lies at the
            // outer end of the square's bridge, which bridgeLat draws where the along-distance
            // exceeds 60.
            int lu = (int) Math.round(Math.cos(SQUARES[k]) * 75.5);
            int lv = (int) Math.round(Math.sin(SQUARES[k]) * 75.5);
            plan.addPiece(6, lu, lv, low, 2, 2, 0, 0, 0, 0);
        }

        // -- the districts, innermost first
        row(plan, TIER_R[0] + 1, TIER_R[1] - 3, true, s + TIER_Y[1], 3, 4, 3, 4, 1);
        // Each tier call fills a band from one block past the inner seam to three short of the
        // outer edge, at the height of the tier that band lies in. The band between TIER_R[0] and
        // TIER_R[1] is tier 1, so it uses TIER_Y[1]. The gap of three keeps the last ring free for
        // the parapet that terrain puts at r > TIER_R[t] - 1.
        row(plan, TIER_R[1] + 1, TIER_R[2] - 3, true, s + TIER_Y[2], 3, 5, 3, 4, 2);
        row(plan, TIER_R[2] + 1, TIER_R[3] - 3, true, s + TIER_Y[3], 3, 5, 3, 4, 3);
        // The lower town: inside the ring street, between the street and the
        // ring canal, and beyond the canal out to the coast.
        row(plan, TIER_R[3] + 1.3, 57.2, true, low, 3, 6, 2, 5, 4);
        // In the lower town, 50.8 to 57.2 lies inside the inner street at 58, and 58.8 to 64.6
        // lies between that street and the quay at 65.4. The next band runs outward from 73.5,
        // past the canal, and its limit of 200 is left to the coast test in fits. That band passes
        // outward false, which flips its side codes. The lower bands use diagMin 5, and salts 1 to
        // 6 keep each band's hashes apart.
        row(plan, 58.8, 64.6, true, low, 3, 6, 2, 5, 5);
        row(plan, 73.5, 200, false, low, 3, 6, 4, 5, 6);
        greenery(plan);

        // -- gondolas moored in the ring canal beside each avenue
        for (int k = 0; k < 4; k++) {
            int[] f = forward(k);
            for (int sign = -1; sign <= 1; sign += 2) {
                // Gondolas sit at 68, mid-canal, offset 10 to either side of the avenue so that
                // they stay off the 7-wide avenue bridge. For example, f = (0, 1) gives (-10, 68)
                // and (10, 68).
                int gu = f[0] * 68 + (f[0] == 0 ? sign * 10 : 0);
                int gv = f[1] * 68 + (f[1] == 0 ? sign * 10 : 0);
                // When f[0] == 0 the gondola gets hu 3 and hv 1, so it lies lengthways in u, along
                // the canal. The style k * 2 + (sign + 1) / 2 runs from 0 to 7, and gondola uses
                // its low bit to choose the cargo. The base is s - 1, the top water layer of the
                // canal.
                plan.addPiece(GONDOLA, gu, gv, s - 1, f[0] == 0 ? 3 : 1, f[0] == 0 ? 1 : 3,
                        0, k * 2 + (sign + 1) / 2, 0, 0);
            }
        }

        // -- villagers
        int[][] people = {{2, 60}, {-2, -60}, {60, 2}, {-60, -2}, {12, 3}, {-3, 12}, {1, 57}, {-57, 1}};
        // The count is capped at the eight listed points; a configured value of zero or below
        // spawns no villagers.
        int count = Math.min(people.length, RTLConfig.storyIslands().villagers());
        for (int i = 0; i < count; i++) {
            int y = plan.ground(people[i][0], people[i][1]);
            // Points with no ground are skipped, and villagers are spawned standing one block
            // above the ground.
            if (y != Integer.MIN_VALUE) plan.spawn(0, people[i][0], y + 1, people[i][1], 24);
        }
    }

    /**
     * Places houses around a radial band in angle order, pushing each one
     * outward until it fits, and falling back to smaller footprints.
     */
    private void row(StoryPlan plan, double rIn, double rOut, boolean outward,
                     int y, int fMin, int fMax, int hrMax, int diagMin, int salt) {
        // This is the reference radius for slot spacing: the middle of the band, capped at rIn +
        // hrMax + 0.5, where the first houses stand. For the tier 1 band (16.4 to 23.4, hrMax 3)
        // both give 19.9. For the outer lower band (73.5 to 200, hrMax 4) the cap gives 78.
        double rc0 = Math.min((rIn + rOut) / 2, rIn + hrMax + 0.5);
        // Houses sit no deeper than two half-depths plus a margin from the band's inner edge.
        double limit = Math.min(rOut, rIn + 2 * hrMax + 3);
        // limit stops houses at two depths of hrMax plus 3 past rIn; in tier 1, 16.4 + 9 = 25.4 is
        // cut to 23.4 by rOut. There is one slot per block of arc at rc0, so 2 * pi * 19.9 rounds
        // up to 126 slots.
        int steps = (int) Math.ceil(2 * Math.PI * rc0);
        for (int i = 0; i < steps; i++) {
            // The slot angle is in radians, so consecutive slots lie one block apart on the rc0
            // circle.
            double a = i / rc0;
            // Near the u axis the radial direction is mostly u, so the radial half-depth hr
            // becomes hu and the lot half-width ht becomes hv. Near the v axis the two swap.
            boolean uRadial = Math.abs(Math.cos(a)) >= Math.abs(Math.sin(a));
            // Lot width varies per slot, with a narrow fallback.
            int want = 3 + (int) (plan.hash(i, salt, 1250) * 3);
            // For hash values in [0, 1) the preferred half-width is 3 to 5. It is tried first,
            // with 2 as the fallback.
            int[] widths = want > 2 ? new int[]{want, 2} : new int[]{2};
            widthLoop:
            for (int ht : widths) {
                // The depth shrinks from hrMax down to 2, and any shape that roomForBed rejects is
                // skipped.
                for (int hr = hrMax; hr >= 2; hr--) {
                    if (!roomForBed(uRadial ? hr : ht, uRadial ? ht : hr)) continue;
                    // The house starts with its inner face on rIn and steps outward half a block
                    // at a time, until fits accepts it or its outer face would pass limit.
                    double rc = rIn + hr;
                    while (rc <= limit - hr) {
                        int cu = (int) Math.round(Math.cos(a) * rc);
                        int cv = (int) Math.round(Math.sin(a) * rc);
                        int hu = uRadial ? hr : ht, hv = uRadial ? ht : hr;
                        if (!fits(plan, cu, cv, hu, hv, rIn, rOut, diagMin)) {
                            rc += 0.5;
                            continue;
                        }
                        int floors = fMin + (int) (plan.hash(cu, cv, 1251) * (fMax - fMin + 1));
                        // Side codes 0 and 1 go with u-radial lots and 2 and 3 with v-radial lots,
                        // chosen by the sign of the centre. outward false swaps within each pair.
                        int side = uRadial ? (cu > 0 ? 0 : 1) : (cv > 0 ? 2 : 3);
                        if (!outward) side ^= 1;
                        // Four separate hash draws each set one bit (8, 32, 16 or 64), all above
                        // the two side bits, so side and flags travel together in one argument.
                        int flags = (plan.hash(cu, cv, 1252) < 0.6 ? 8 : 0)
                                | (plan.hash(cu, cv, 1253) < 0.75 ? 32 : 0)
                                | (plan.hash(cu, cv, 1254) < 0.35 ? 16 : 0)
                                | (plan.hash(cu, cv, 1255) < 0.45 ? 64 : 0);
                        // The style index wall * 16 + roof matches the layout of STYLES. roof
                        // stays below 12, so it never points at a null slot.
                        int wall = (int) (plan.hash(cu, cv, 1256) * WALLS.length);
                        int roof = (int) (plan.hash(cu, cv, 1257) * ROOFS.length);
                        house(plan, cu, cv, y, hu, hv, floors, wall * 16 + roof, side | flags, 1);
                        // The first lot that fits ends the slot, so each slot gets at most one
                        // house, and a slot where nothing fits gets none.
                        break widthLoop;
                    }
                }
            }
        }
    }

    /**
     * Can a hu×hv house stand at (cu,cv)? It must keep off the avenues and the
     * diagonals, stay within the band, keep out of the yard, the scrap shore and
     * the east and west approaches, stay inside the coast, and find free ground.
     */
    private boolean fits(StoryPlan plan, int cu, int cv, int hu, int hv,
                         double rIn, double rOut, int diagMin) {
        // Folding into |u| and |v| makes the avenue, diagonal and band tests hold the same way in
        // all four quadrants. A uMin or vMin below 4 would put the lot on an avenue, as would a
        // lot straddling an axis.
        int uMin = Math.abs(cu) - hu, uMax = Math.abs(cu) + hu;
        int vMin = Math.abs(cv) - hv, vMax = Math.abs(cv) + hv;
        if (uMin < 4 || vMin < 4) return false;
        // Over the folded box, |u| - |v| runs from lo to hi, and the box is rejected when that
        // range overlaps (-diagMin, diagMin). For example, |u| 10..16 and |v| 8..12 give lo = -2
        // and hi = 8, which is rejected with diagMin 4.
        int lo = uMin - vMax, hi = uMax - vMin;   // diagonal offsets of the footprint
        if (lo < diagMin && hi > -diagMin) return false;
        // The folded box's nearest and farthest corners must both lie within [rIn, rOut].
        double near = Math.sqrt((double) uMin * uMin + (double) vMin * vMin);
        double far = Math.sqrt((double) uMax * uMax + (double) vMax * vMax);
        if (near < rIn || far > rOut) return false;
        int u0 = cu - hu, u1 = cu + hu, v0 = cv - hv, v1 = cv + hv;
        // These tests use the real signed rectangle. The yard and scrap boxes are two blocks
        // larger than galleyZone and scrapZone, and the strips |v| <= 10 beyond |u| = 68 keep the
        // west and east approaches clear.
        if ((v1 >= 70 && u0 <= 48 && u1 >= -48)
                || (v0 <= -70 && u0 <= 38 && u1 >= -38)
                || (u0 <= -68 && v0 <= 10 && v1 >= -10)
                || (u1 >= 68 && v0 <= 10 && v1 >= -10)) {
            return false;
        }
        // every corner at least 4.5 blocks inside the coastline
        int[][] corners = {{u0, v0}, {u1, v0}, {u0, v1}, {u1, v1}};
        for (int[] c : corners) {
            // Every corner of the real rectangle must stand at least 4.5 blocks inside edge() at
            // its own angle.
            if (Math.sqrt((double) c[0] * c[0] + (double) c[1] * c[1]) > edge(plan, c[0], c[1]) - 4.5) return false;
        }
        // The plan's occupancy check comes last, after the geometric tests.
        return plan.freeRect(cu, cv, hu, hv, 1);
    }

    /** Trees around each tier and lamp posts along the canal quays. */
    private void greenery(StoryPlan plan) {
        int s = plan.sea;
        List<int[]> trees = new ArrayList<>();
        // One ring of tree slots inside each tier, kept spaced apart.
        double[][] rings = {
                {TIER_R[0] + 4.5, s + TIER_Y[1]},
                {TIER_R[1] + 4.5, s + TIER_Y[2]},
                {TIER_R[2] + 4.5, s + TIER_Y[3]},
                {TIER_R[3] + 3.5, s + LOWER_Y},
                {75.5, s + LOWER_Y},
        };
        // Each ring is {radius, absolute y}. The tier rings sit 4.5 past a seam at the next tier's
        // height, followed by two lower-town rings at 53 and 75.5.
        for (double[] ring : rings) {
            double rc = ring[0];
            // There is one slot per three blocks of arc; radius 19.9 gives ceil(41.7) = 42 slots.
            int steps = (int) Math.ceil(2 * Math.PI * rc / 3.0);
            for (int i = 0; i < steps; i++) {
                double a = i * 3.0 / rc;   // one tree slot per three blocks of arc
                int tu = (int) Math.round(Math.cos(a) * rc);
                int tv = (int) Math.round(Math.sin(a) * rc);
                // These clearances of 6 are wider than avenue() (3) and wider than the rill bands.
                if (Math.abs(tu) < 6 || Math.abs(tv) < 6) continue;   // clear of the avenues
                if (diag(tu, tv) < 6) continue;                // clear of the diagonals
                if (galleyZone(tu, tv) || scrapZone(tu, tv)) continue;
                // keep the east and west approaches clear
                if ((tu <= -66 && Math.abs(tv) <= 12) || (tu >= 66 && Math.abs(tv) <= 12)) continue;
                if (!plan.freeRect(tu, tv, 1, 1, 1)) continue;
                // Slots that fall beyond the coast are skipped.
                if (Double.isNaN(plan.rawGround(tu, tv))) continue;
                boolean spaced = true;
                // trees collects every placed tree across all rings, so a Manhattan distance under
                // 10 to any earlier tree, in this ring or a previous one, rejects the slot.
                for (int[] t : trees) {
                    if (Math.abs(t[0] - tu) + Math.abs(t[1] - tv) < 10) { spaced = false; break; }
                }
                if (!spaced) continue;
                trees.add(new int[]{tu, tv});
                int style = (int) (plan.hash(tu, tv, 1260) * 4);
                // Adds a kind 3 piece of 3 by 3 with an h of 4 or 5 and a style from 0 to 3, both
                // drawn from hashes.
                plan.addPiece(3, tu, tv, (int) ring[1], 1, 1, 4 + (int) (plan.hash(tu, tv, 1261) * 2), style, 0, 2);
            }
        }
        // lamp posts along both quays of the ring canal
        double[] quays = {65.4, 71.6};
        for (double rq : quays) {
            // The quay radii 65.4 and 71.6 lie just inside and just outside the canal. There is
            // one slot per 11 blocks, so 65.4 gives ceil(37.4) = 38 slots.
            int steps = (int) Math.ceil(2 * Math.PI * rq / 11.0);
            for (int i = 0; i < steps; i++) {
                double a = i * 11.0 / rq;   // one slot per eleven blocks of arc
                int lu = (int) Math.round(Math.cos(a) * rq);
                int lv = (int) Math.round(Math.sin(a) * rq);
                double lr = Math.sqrt((double) lu * lu + (double) lv * lv);
                // Rounding can move a slot's column into the canal band, so the rounded position's
                // radius is tested again.
                if (ringCanal(lr) || avenue(lu, lv) || diag(lu, lv) < 6) continue;
                if (galleyZone(lu, lv) || scrapZone(lu, lv) || onSquare(lu, lv)) continue;
                if (plan.freeRect(lu, lv, 0, 0, 1)) {
                    plan.addPiece(4, lu, lv, s + LOWER_Y, 0, 0, 3, 0, 0, 0);
                }
            }
        }
    }

    // --- terrain ------------------------------------------------------------

    @Override
    int terrain(WorldGenLevel level, RandomSource random, StoryPlan plan, int x, int z, int u, int v) {
        double r = Math.sqrt((double) u * u + (double) v * v);
        int top = plan.ground(u, v);
        // Columns without ground return at once and get no blocks.
        if (top == Integer.MIN_VALUE) return Integer.MIN_VALUE;
        int s = plan.sea;
        FeatureTerrain.clearAbove(level, x, z, top, 40);
        // t runs from 0 to 4, where 4 is the lower town. The method returns top for ordinary
        // ground and Integer.MIN_VALUE for slipway, canal and sea-wall columns.
        int t = tier(r);

        // Slipways: a ramp with log rails sloping down into the water.
        if (slipway(u, v)) {
            // The slipway floor starts at s + 1 at v = 76 and drops 10 blocks per 24 of v, so v =
            // 88 gives s - 4 and v = 100 gives s - 9.
            int floor = s + 1 - (int) Math.round((v - SLIP_V) * 10.0 / 24.0);
            boolean rail = false;
            // Rails lie at uc - 2 and uc + 2, giving each slipway two log rails.
            for (int uc : SLIPS) rail |= Math.abs(u - uc) == 2;
            set(level, x, floor, z, rail ? log(Blocks.f_50010_, plan.axis(false)) : Blocks.f_50222_.m_49966_());
            FeatureTerrain.fillBelow(level, x, z, floor, Blocks.f_50222_.m_49966_());
            // Water fills from above the floor up to s - 1, so the submerged end is flooded. Air
            // clears from the higher of floor + 1 and s up to top + 3, cutting away the ground the
            // ramp passes through.
            fill(level, x, z, floor + 1, s - 1, Blocks.f_49990_.m_49966_());
            fill(level, x, z, Math.max(floor + 1, s), top + 3, Blocks.f_50016_.m_49966_());
            return Integer.MIN_VALUE;
        }

        // The surface is paved before the canal test. canalColumn then rewrites everything from s
        // - 5 to top + 2, so canal columns lose their paving.
        BlockState surface = paving(plan, x, z, u, v, t, r);
        set(level, x, top, z, surface);
        FeatureTerrain.fillBelow(level, x, z, top, Blocks.f_50222_.m_49966_());
        // Fills a solid core under the surface, at most 12 blocks deep but not below s - 6. The
        // plaza (top = s + 34) is filled from s + 22, and the lower town (top = s + 2) from s - 6.
        fill(level, x, z, Math.max(s - 6, top - 12), top - 1, Blocks.f_50222_.m_49966_());

        if (canal(r, u, v)) {
            canalColumn(level, plan, x, z, u, v, r, top);
            return Integer.MIN_VALUE;
        }

        // avenue stairs at the tier seams, walled at the kerbs
        int lat = Math.abs(v) <= 3 ? Math.abs(v) : (Math.abs(u) <= 3 ? Math.abs(u) : -1);
        // lat is the distance across the avenue, or -1 off the avenues, and d is the distance
        // along it. At the central crossing the v = 0 avenue wins.
        int d = Math.abs(v) <= 3 ? Math.abs(u) : Math.abs(v);
        if (lat >= 0) {
            int stair = stairY(d);
            // Only columns inside a seam's 8-block run take this branch; other avenue columns fall
            // through to rills, parapets and the sea wall.
            if (stair != Integer.MIN_VALUE) {
                // The five central lanes are the ramp that rawGround raised, and their steps face
                // the centre. The kerb lane keeps the plain tier top.
                if (lat <= 2) {
                    // steps facing uphill, toward the centre
                    Direction up = Math.abs(v) <= 3 ? plan.dir(u > 0 ? -1 : 1, 0) : plan.dir(0, v > 0 ? -1 : 1);
                    set(level, x, top, z, stairs(Blocks.f_50194_, up));
                } else {
                    // For example, at d = 18 on v = 3, top is s + 26 (tier 1) and the stair is at
                    // 31, so the wall runs from s + 27 to s + 31 with the cap at s + 32.
                    fill(level, x, z, top + 1, s + stair, Blocks.f_50222_.m_49966_());   // retaining wall
                    set(level, x, s + stair + 1, z, Blocks.f_50609_.m_49966_());
                }
                // Stair columns return early, so no rill, parapet, sea wall or fountain touches
                // them.
                return top;
            }
        }

        // district rills
        if (t < TIER_R.length && rill(r, u, v)) {
            // The crossing ring gets a paving block at top; other rill columns become water at
            // top.
            if (rillCrossing(r, t)) {
                set(level, x, top, z, Blocks.f_50225_.m_49966_());
            } else {
                BlockPos pos = new BlockPos(x, top, z);
                level.m_7731_(pos, Blocks.f_49990_.m_49966_(), 2);
                // Only the rill water within one block of the tier's outer edge is ticked, as jet
                // does.
                if (r > TIER_R[t] - 1) level.m_186469_(pos, Fluids.f_76193_, 5);
            }
        }

        // a parapet along each tier's outer edge
        if (t < TIER_R.length && r > TIER_R[t] - 1 && lat < 0) {
            // The parapet covers the last ring of each raised tier, except on avenue columns (lat
            // < 0 is required), which stay open onto the stairs.
            if (railLamp(u, v, TIER_R[t])) {   // lamps along the parapet
                fill(level, x, z, top + 1, top + 2, Blocks.f_50609_.m_49966_());
                set(level, x, top + 3, z, Blocks.f_50681_.m_49966_());
            } else {
                set(level, x, top + 1, z, Blocks.f_50609_.m_49966_());
            }
        }

        // sea wall along the coast with a crenellated top
        double e = edge(plan, u, v);
        // The wall rises within 1.6 of the coast, except on avenues, which run out to the shore.
        // Crenels go on columns where u + v is even.
        if (r > e - 1.6 && !avenue(u, v)) {
            fill(level, x, z, top + 1, top + 4, Blocks.f_50222_.m_49966_());
            if (((u + v) & 1) == 0) set(level, x, top + 5, z, Blocks.f_50609_.m_49966_());
            return Integer.MIN_VALUE;
        }

        // Only plaza columns reach fountain, and those beyond BASIN_RIM come back from it
        // unchanged.
        if (t == 0) fountain(level, x, z, u, v, r, top);
        return top;
    }

    /** Lamp posts evenly spaced, about every eleven blocks, along a tier edge. */
    private static boolean railLamp(int u, int v, double edgeR) {
        // Columns within 3 of a diagonal are skipped, clear of the rills, which reach at most 2.
        if (diag(u, v) <= 3) return false;
        // Sets n, the number of lamps around the edge, with a minimum of 8. For example, radius
        // 15.4 gives round(8.8) = 9, and 49.5 gives 28.
        int n = Math.max(8, (int) Math.round(2 * Math.PI * edgeR / 11));
        double a = Math.atan2(v, u);
        // The column's angle is snapped to the nearest slot. Only the column that the slot's point
        // at edgeR - 0.5 rounds to is accepted, so each slot yields one lamp.
        int k = (int) Math.round(a * n / (2 * Math.PI));
        double ak = k * Math.PI * 2 / n;
        return (int) Math.round(Math.cos(ak) * (edgeR - 0.5)) == u
                && (int) Math.round(Math.sin(ak) * (edgeR - 0.5)) == v;
    }

    /** A canal column: bed, water, and bridge decks where roads cross. */
    private void canalColumn(WorldGenLevel level, StoryPlan plan, int x, int z, int u, int v,
                             double r, int top) {
        int s = plan.sea;
        set(level, x, s - 5, z, Blocks.f_50222_.m_49966_());
        // The bed is at s - 5, with four layers of water from s - 4 to s - 1 and air from s up to
        // top + 2.
        fill(level, x, z, s - 4, s - 1, Blocks.f_49990_.m_49966_());
        fill(level, x, z, s, top + 2, Blocks.f_50016_.m_49966_());
        // Avenue bridges span the full 7 columns at s + 2, with a parapet on the two kerb lanes.
        if (avenue(u, v)) {
            int lat = Math.abs(u) <= 3 ? Math.abs(u) : Math.abs(v);
            set(level, x, s + 2, z, Blocks.f_50387_.m_49966_());        // avenue bridge deck
            if (lat == 3) {  // bridge parapet
                set(level, x, s + 1, z, Blocks.f_50222_.m_49966_());
                set(level, x, s + 3, z, Blocks.f_50609_.m_49966_());
            }
            return;
        }
        // For other columns, bridgeLat returns -1 for open water, a deck out to 1.5 and a parapet
        // out to 2.5.
        double lat = bridgeLat(u, v, r);
        if (lat < 0) return;
        if (lat <= 1.5) {   // the bridge deck
            set(level, x, s + 2, z, ((u + v) & 1) == 0 ? Blocks.f_50076_.m_49966_() : Blocks.f_50387_.m_49966_());
        } else {            // the bridge parapet
            set(level, x, s + 1, z, Blocks.f_50222_.m_49966_());
            set(level, x, s + 2, z, Blocks.f_50222_.m_49966_());
            set(level, x, s + 3, z, Blocks.f_50609_.m_49966_());
        }
    }

    /**
     * Distance from the nearest bridge axis, or -1. The ring canal is bridged
     * toward each of the four squares; the diagonal canals are bridged where the
     * two ring streets cross them.
     */
    private static double bridgeLat(int u, int v, double r) {
        if (ringCanal(r)) {
            for (double a : SQUARES) {
                // along is the projection onto the square's direction and perp is the distance
                // from that ray. along > 60 keeps only the crossing on the square's own side of
                // the centre, not the one opposite.
                double along = u * Math.cos(a) + v * Math.sin(a);
                double perp = Math.abs(-u * Math.sin(a) + v * Math.cos(a));
                if (along > 60 && perp <= 2.5) return perp;
            }
            return -1;
        }
        double best = -1;
        // For diagonal canals, the nearer street within 2.5 decides; for example, r = 59 gives 1,
        // which is deck.
        for (double street : new double[]{STREET_IN, STREET_OUT}) {
            double dr = Math.abs(r - street);
            if (dr <= 2.5 && (best < 0 || dr < best)) best = dr;
        }
        return best;
    }

    private BlockState paving(StoryPlan plan, int x, int z, int u, int v, int t, double r) {
        // h depends on the world column, so the random picks below repeat for the same column.
        double h = plan.hash(x, z, 1220);
        if (t == 0) {    // the plaza: rings and alternating sectors
            double a = Math.atan2(v, u);
            // There are 16 wedges of pi / 8 that alternate in pairs. Radii whose floor is a
            // multiple of 3 form rings that override the wedges; for example, r = 6.4 is ring 6.
            int sector = Math.floorMod((int) Math.floor(a * 8 / Math.PI), 2);
            int ring = (int) Math.floor(r);
            if (ring % 3 == 0) return Blocks.f_50281_.m_49966_();
            return sector == 0 ? Blocks.f_50287_.m_49966_() : Blocks.f_50290_.m_49966_();
        }
        // Tests run in order, so the yard and the scrap shore override avenue and tier paving
        // where they overlap.
        if (galleyZone(u, v)) {   // the Galley-La yard
            return h < 0.5 ? Blocks.f_50470_.m_49966_() : Blocks.f_50222_.m_49966_();
        }
        if (scrapZone(u, v)) {    // the scrap heap
            return h < 0.4 ? Blocks.f_50546_.m_49966_()
                    : h < 0.75 ? Blocks.f_50652_.m_49966_() : Blocks.f_50334_.m_49966_();
        }
        if (avenue(u, v)) {
            int lat = Math.min(Math.abs(u), Math.abs(v));
            int d = Math.max(Math.abs(u), Math.abs(v));
            // The kerb is lane 3, and the centre line gets an accent every 4 blocks along.
            if (lat == 3) return Blocks.f_50222_.m_49966_();    // kerb
            return lat == 0 && d % 4 == 0 ? Blocks.f_50296_.m_49966_() : Blocks.f_50387_.m_49966_();
        }
        if (t == TIER_R.length && onSquare(u, v)) {   // the four squares
            // m is the Chebyshev distance from the middle of a 4-block cell: 0 once per cell, 1
            // for the ring around it and 2 for the border lines at multiples of 4.
            int m = Math.max(Math.abs(Math.floorMod(u, 4) - 2), Math.abs(Math.floorMod(v, 4) - 2));
            return m == 0 ? Blocks.f_50288_.m_49966_() : m == 1 ? Blocks.f_50287_.m_49966_() : Blocks.f_50076_.m_49966_();
        }
        if (t < TIER_R.length) { // tier paving: a 4-block grid with accented nodes
            // Grid lines run at multiples of 4, and the node block depends on the tier. Tier 0 was
            // handled earlier, so default covers tier 3.
            int fu = Math.floorMod(u, 4), fv = Math.floorMod(v, 4);
            if (fu == 0 && fv == 0) return switch (t) {
                case 1 -> Blocks.f_50290_.m_49966_();
                case 2 -> Blocks.f_50287_.m_49966_();
                default -> Blocks.f_50291_.m_49966_();
            };
            if (fu == 0 || fv == 0) return Blocks.f_50222_.m_49966_();
            return h < 0.85 ? Blocks.f_50387_.m_49966_() : Blocks.f_50334_.m_49966_();
        }
        // The band from 64.4 to 72.6 takes in the canal (66 to 71) and a strip on each side. The
        // 3.9 limit covers the diagonal canal (2.5) and its quays.
        if ((r > 64.4 && r < 72.6) || diagonal(u, v) <= 3.9) {
            return Blocks.f_50470_.m_49966_(); // quays along the canals
        }
        // Two sets of slanted lines are laid where u + 2v or 2u - v is a multiple of 6.
        if (Math.floorMod(u + 2 * v, 6) == 0 || Math.floorMod(2 * u - v, 6) == 0) {
            return Blocks.f_50076_.m_49966_();
        }
        return h < 0.55 ? Blocks.f_50222_.m_49966_()
                : h < 0.9 ? Blocks.f_50387_.m_49966_() : Blocks.f_50223_.m_49966_();
    }

    /** The tiered fountain at the centre of the plaza. */
    private void fountain(WorldGenLevel level, int x, int z, int u, int v, double r, int top) {
        // The basin floor is two below top, and its water fills the top two layers.
        if (r <= BASIN) {
            set(level, x, top - 2, z, Blocks.f_50333_.m_49966_());   // basin floor
            fill(level, x, z, top - 1, top, Blocks.f_49990_.m_49966_()); // basin water
            BlockState pillar = log(Blocks.f_50283_, Direction.Axis.Y);
            int au = Math.abs(u), av = Math.abs(v);
            // The central column (r <= 2.2) rises from top - 1 to top + 14, with accent blocks at
            // +3 and +11.
            if (r <= 2.2) {       // central column
                fill(level, x, z, top - 1, top + 14, pillar);
                set(level, x, top + 3, z, Blocks.f_50378_.m_49966_());
                set(level, x, top + 11, z, Blocks.f_50378_.m_49966_());
            }
            // The middle basin floor sits at top + 7. Water lies above it out to 5.4, and beyond
            // that the rim is broken by jets wherever au or av is at most 1, giving four
            // three-wide groups on the axes.
            if (r > 2.2 && r <= 6.5) {  // middle basin
                set(level, x, top + 7, z, Blocks.f_50714_.m_49966_());
                if (r <= 5.4) {
                    set(level, x, top + 8, z, Blocks.f_49990_.m_49966_());
                } else {
                    if (au > 1 && av > 1) set(level, x, top + 8, z, Blocks.f_50282_.m_49966_());
                    else jet(level, x, top + 8, z);
                }
            }
            if (r > 1.5 && r <= 4.2) {  // upper basin
                // The upper basin floor is laid only beyond 2.2, because the central column
                // already reaches top + 14. Its jets stand on the axis columns only.
                if (r > 2.2) set(level, x, top + 14, z, Blocks.f_50714_.m_49966_());
                if (r <= 3.2) {
                    set(level, x, top + 15, z, Blocks.f_49990_.m_49966_());
                } else {
                    if (au != 0 && av != 0) set(level, x, top + 15, z, Blocks.f_50282_.m_49966_());
                    else jet(level, x, top + 15, z);
                }
            }
            // the spire above the upper basin, topped with a jet
            if (au <= 1 && av <= 1) {
                // The 3 by 3 spire from top + 15 to top + 26 replaces the middle of the upper
                // basin's water. A single jet sits at top + 27 above the centre.
                fill(level, x, z, top + 15, top + 26, pillar);
                set(level, x, top + 21, z, Blocks.f_50074_.m_49966_());
                if (u == 0 && v == 0) jet(level, x, top + 27, z);
            }
            return;
        }
        // Columns between BASIN and BASIN_RIM get one rim block above the surface.
        if (r <= BASIN_RIM) { set(level, x, top + 1, z, Blocks.f_50714_.m_49966_()); return; }
    }

    /** A water source that is ticked at once so it starts flowing. */
    private static void jet(WorldGenLevel level, int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        level.m_7731_(pos, Blocks.f_49990_.m_49966_(), 2);
        level.m_186469_(pos, Fluids.f_76193_, 5);
    }

    /** Lamp posts along the avenue kerbs, every twelve blocks. */
    @Override
    void decorate(WorldGenLevel level, StoryPlan plan, int x, int z, int u, int v, int top) {
        if (!avenue(u, v)) return;
        int lat = Math.abs(v) <= 3 ? Math.abs(v) : Math.abs(u);
        int d = Math.abs(v) <= 3 ? Math.abs(u) : Math.abs(v);
        // Lamp posts go on kerb columns where d % 12 == 6, outside every stair run and off the
        // slipways. d values 18, 30, 42 and 54 each fall in a seam's run, so along each avenue arm
        // the first lamp stands at d = 66.
        if (lat == 3 && d % 12 == 6 && d > 16 && stairY(d) == Integer.MIN_VALUE && !slipway(u, v)) {
            fill(level, x, z, top + 1, top + 2, Blocks.f_50483_.m_49966_());
            set(level, x, top + 3, z, Blocks.f_50681_.m_49966_());
        }
    }

    // --- buildings ----------------------------------------------------------

    /** Wall materials per house style: main wall, frame and trim. */
    private static final BlockState[][] WALLS = {
            {Blocks.f_50287_.m_49966_(), Blocks.f_50222_.m_49966_(), Blocks.f_50387_.m_49966_()},
            {Blocks.f_50076_.m_49966_(), Blocks.f_50222_.m_49966_(), Blocks.f_50470_.m_49966_()},
            {Blocks.f_50288_.m_49966_(), Blocks.f_50471_.m_49966_(), Blocks.f_50287_.m_49966_()},
            {Blocks.f_50291_.m_49966_(), log(Blocks.f_50283_, Direction.Axis.Y), Blocks.f_50472_.m_49966_()},
            {Blocks.f_50293_.m_49966_(), Blocks.f_152497_.m_49966_(), Blocks.f_50542_.m_49966_()},
            {Blocks.f_50290_.m_49966_(), Blocks.f_50472_.m_49966_(), Blocks.f_50542_.m_49966_()},
            {Blocks.f_50471_.m_49966_(), Blocks.f_50064_.m_49966_(), Blocks.f_50352_.m_49966_()},
            {Blocks.f_50542_.m_49966_(), Blocks.f_50222_.m_49966_(), Blocks.f_50290_.m_49966_()},
            {Blocks.f_50352_.m_49966_(), log(Blocks.f_50009_, Direction.Axis.Y), Blocks.f_50470_.m_49966_()},
            {Blocks.f_220844_.m_49966_(), Blocks.f_220843_.m_49966_(), log(Blocks.f_50010_, Direction.Axis.Y)},
    };
    /**
     * DOORS is indexed by wall style, in the same order as the 10 rows of WALLS.
     */
    private static final Block[] DOORS = {
            Blocks.f_50484_, Blocks.f_50488_, Blocks.f_50484_, Blocks.f_50154_,
            Blocks.f_50485_, Blocks.f_50488_, Blocks.f_50487_, Blocks.f_50484_,
            Blocks.f_50484_, Blocks.f_50154_};
    /**
     * Each row holds a stair block, a full block and a shape code that is passed to Palette. Shape
     * 1 also swaps the trim in buildStyles.
     */
    private static final Object[][] ROOFS = {
            {Blocks.f_50193_, Blocks.f_50076_, 0},
            {Blocks.f_152582_, Blocks.f_152578_, 0},
            {Blocks.f_152579_, Blocks.f_152575_, 0},
            {Blocks.f_50382_, Blocks.f_50379_, 0},
            {Blocks.f_220848_, Blocks.f_220865_, 0},
            {Blocks.f_50193_, Blocks.f_50298_, 3},
            {Blocks.f_50193_, Blocks.f_50301_, 3},
            {Blocks.f_50193_, Blocks.f_50300_, 3},
            {Blocks.f_50193_, Blocks.f_50288_, 3},
            {Blocks.f_50193_, Blocks.f_50296_, 3},
            {Blocks.f_50193_, Blocks.f_50501_, 3},
            {Blocks.f_50194_, Blocks.f_50470_, 1},
    };

    /** House styles indexed wall * 16 + roof, built once. */
    private static final Palette[] STYLES = buildStyles();

    /**
     * Each wall style has 16 slots but there are only 12 roofs, so slots 12 to 15 of every wall
     * stay null, and palette falls back to STYLES[0] for them.
     */
    private static Palette[] buildStyles() {
        Palette[] styles = new Palette[WALLS.length * 16];
        for (int w = 0; w < WALLS.length; w++) {
            for (int k = 0; k < ROOFS.length; k++) {
                Block stairs = (Block) ROOFS[k][0];
                Block full = (Block) ROOFS[k][1];
                int shape = (int) ROOFS[k][2];
                BlockState trim = shape == 1 ? Blocks.f_50609_.m_49966_() : WALLS[w][2];
                styles[w * 16 + k] = new Palette(
                        WALLS[w][0], WALLS[w][1], Blocks.f_50741_.m_49966_(), Blocks.f_50222_.m_49966_(),
                        stairs, full.m_49966_(), trim,
                        DOORS[w], BuiltInLootTables.f_78755_,
                        (w & 1) == 0 ? Blocks.f_50185_.m_49966_() : Blocks.f_50306_.m_49966_(),
                        shape);
            }
        }
        return styles;
    }

    private static final Palette HQ_PALETTE = new Palette(
            Blocks.f_50542_.m_49966_(), Blocks.f_50222_.m_49966_(), Blocks.f_50741_.m_49966_(),
            Blocks.f_50222_.m_49966_(), Blocks.f_50382_, Blocks.f_50379_.m_49966_(),
            Blocks.f_50290_.m_49966_(), Blocks.f_50484_, BuiltInLootTables.f_78694_,
            Blocks.f_50185_.m_49966_(), 0);

    @Override
    Palette palette(int style) {
        if (style < 0) return HQ_PALETTE;
        // floorMod wraps any style into range; for example, 200 becomes 40 (wall 2, roof 8).
        Palette palette = STYLES[Math.floorMod(style, STYLES.length)];
        return palette != null ? palette : STYLES[0];
    }

    @Override
    void drawPiece(WorldGenLevel level, RandomSource random, StoryPlan plan,
                   StoryPlan.Piece piece, int x, int z, int u, int v) {
        switch (piece.kind()) {
            case HQ -> galleyHq(level, random, plan, piece, x, z, u, v);
            case CRANE -> crane(level, plan, piece, x, z, u, v);
            case TIMBER -> timber(level, plan, piece, x, z, u, v);
            case HULL -> hull(level, plan, piece, x, z, u, v);
            case FRANKY -> frankyHouse(level, random, plan, piece, x, z, u, v);
            case JUNK -> junk(level, plan, piece, x, z, u, v);
            case STATION -> station(level, plan, piece, x, z, u, v);
            case GONDOLA -> gondola(level, plan, piece, x, z, u, v);
            case BAR -> bar(level, random, plan, piece, x, z, u, v);
            default -> super.drawPiece(level, random, plan, piece, x, z, u, v);
        }
    }

    /** Galley-La headquarters, with its name spelled out on the front wall. */
    private void galleyHq(WorldGenLevel level, RandomSource random, StoryPlan plan,
                          StoryPlan.Piece piece, int x, int z, int u, int v) {
        building(level, random, plan, piece, HQ_PALETTE, x, z, u, v);
        int du = u - piece.u(), dv = v - piece.v();
        // This runs only on the -v face, for columns strictly inside the corners.
        if (dv == -piece.hv() && Math.abs(du) < piece.hu()) {
            int y = piece.y();
            // With h 6, the text rows end at y + 22.
            int rowTop = y + piece.h() * 4 - 2;
            String[] lines = {"GALLEY", "LA"};
            for (int yy = rowTop - 12; yy <= rowTop + 1; yy++) {
                int line = (rowTop - yy) / 6;
                int row = (rowTop - yy) % 6;
                // The column uses -du here, while the +v board in frankyHouse uses +du, so the two
                // boards run in opposite column order.
                boolean pixel = yy <= rowTop && line < lines.length
                        && textPixel(lines[line], -du + textWidth(lines[line]) / 2, row);
                set(level, x, yy, z, pixel ? Blocks.f_50501_.m_49966_() : Blocks.f_50542_.m_49966_());
            }
        }
    }

    /** Blueno's bar. */
    private static final Palette BAR_PALETTE = new Palette(
            Blocks.f_50741_.m_49966_(), log(Blocks.f_50009_, Direction.Axis.Y),
            Blocks.f_50745_.m_49966_(), Blocks.f_50222_.m_49966_(), Blocks.f_50193_,
            Blocks.f_50076_.m_49966_(), Blocks.f_50745_.m_49966_(), Blocks.f_50488_,
            null, Blocks.f_50185_.m_49966_(), 0);

    /** Blueno's bar: a counter, barrel stacks, shelves and a sign over the door. */
    private static void bar(WorldGenLevel level, RandomSource random, StoryPlan plan,
                            StoryPlan.Piece piece, int x, int z, int u, int v) {
        building(level, random, plan, piece, BAR_PALETTE, x, z, u, v);
        int du = u - piece.u(), dv = v - piece.v();
        int y = piece.y();
        // building has already drawn the shell, and these fittings overwrite its interior: a
        // 5-long counter at dv = 1, barrels at dv = 2, and shelves at dv = -1.
        if (dv == 1 && Math.abs(du) <= 2) set(level, x, y + 1, z, topSlab(Blocks.f_50399_)); // bar top
        else if (dv == 2 && Math.abs(du) == 2) {    // stacked barrels
            set(level, x, y + 1, z, Blocks.f_50618_.m_49966_());
            set(level, x, y + 2, z, Blocks.f_50618_.m_49966_());
        } else if (dv == -1 && Math.abs(du) == 2) { // shelves either side
            set(level, x, y + 1, z, Blocks.f_50132_.m_49966_());
            set(level, x, y + 2, z, Blocks.f_50167_.m_49966_());
        } else if (du == 0 && dv == -(piece.hv() + 1)) {   // the sign over the door
            // The sign hangs at y + 3 on the column just past the -v wall.
            wallSign(level, x, y + 3, z, plan.dir(0, -1),
                    sign("blueno_bar"), sign("water_7"));
        }
    }

    /** A gondola moored in the canal. */
    private static void gondola(WorldGenLevel level, StoryPlan plan, StoryPlan.Piece piece,
                                int x, int z, int u, int v) {
        // The long axis is whichever half extent is larger; along and across are measured relative
        // to it.
        boolean alongU = piece.hu() > piece.hv();
        int along = alongU ? u - piece.u() : v - piece.v();
        int across = alongU ? v - piece.v() : u - piece.u();
        int half = Math.max(piece.hu(), piece.hv());
        if (Math.abs(along) > half || Math.abs(across) > 1) return;
        int y = piece.y();
        boolean end = Math.abs(along) == half;
        // End cells exist only on the centreline, which points the ends. With hu 3 that gives 17
        // hull blocks: 5 rows of 3 plus the 2 tips.
        if (end && across != 0) return;
        set(level, x, y, z, Blocks.f_50745_.m_49966_());
        if (end) {
            Direction out = alongU ? plan.dir(along > 0 ? 1 : -1, 0) : plan.dir(0, along > 0 ? 1 : -1);
            set(level, x, y + 1, z, stairs(Blocks.f_50373_, out.m_122424_()));  // bow & stern
        } else if (Math.abs(across) == 1) {
            set(level, x, y + 1, z, Blocks.f_50403_.m_49966_());   // the gunwales
        } else if (along == 0) {
            set(level, x, y + 1, z, Blocks.f_50403_.m_49966_());   // the middle seat
        } else if (along == -(half - 1)) {
            set(level, x, y + 1, z, Blocks.f_50483_.m_49966_());   // a lantern post
            set(level, x, y + 2, z, Blocks.f_50681_.m_49966_());
        } else if (along == half - 1) {            // cargo, varying by style
            set(level, x, y + 1, z, (piece.style() & 1) == 0 ? Blocks.f_50350_.m_49966_() : Blocks.f_50347_.m_49966_());
        }
    }

    /** A dock crane: a mast with a jib, a counterweight and a hanging hook. */
    private static void crane(WorldGenLevel level, StoryPlan plan, StoryPlan.Piece piece,
                              int x, int z, int u, int v) {
        // along is measured from the mast; data flips it so that the jib reaches away from the
        // yard centre.
        int y = piece.y(), sign = piece.data();
        int along = (u - piece.u()) * sign;     // 0 at the mast, out to 12 at the hook
        // Cells off the arm's row only get braces beside the mast foot, because hv is 1.
        if (v != piece.v()) {
            // braces beside the mast foot
            if (along == 0 && Math.abs(v - piece.v()) == 1) {
                fill(level, x, z, y + 1, y + 3, Blocks.f_50479_.m_49966_());
            }
            return;
        }
        // The arm is at y + 25, and the mast logs stop at y + 24.
        int armY = y + 25;
        if (along == 0) {   // the mast
            fill(level, x, z, y + 1, armY - 1, log(Blocks.f_50005_, Direction.Axis.Y));
            set(level, x, armY, z, Blocks.f_50745_.m_49966_());
            set(level, x, armY + 1, z, Blocks.f_50483_.m_49966_());
        } else if (along >= -3 && along <= 12) {
            // the jib
            set(level, x, armY, z, log(Blocks.f_50005_, plan.axis(true)));
            // The counterweight hangs at along -3. The hoist at along 12 has a chain from y + 13
            // to y + 24 and its end block at y + 12; along 13, still inside hu, draws nothing.
            if (along == -3) {          // counterweight blocks at the back
                fill(level, x, z, armY - 2, armY - 1, Blocks.f_50075_.m_49966_());
            } else if (along == 12) {   // the hoist: chain and the hook
                fill(level, x, z, armY - 12, armY - 1, Blocks.f_50184_.m_49966_()
                        .m_61124_(ChainBlock.f_55923_, Direction.Axis.Y));
                set(level, x, armY - 13, z, Blocks.f_50618_.m_49966_());
            }
        }
    }

    /** A stepped stack of logs. */
    private static void timber(WorldGenLevel level, StoryPlan plan, StoryPlan.Piece piece, int x, int z, int u, int v) {
        int du = Math.abs(u - piece.u()), dv = Math.abs(v - piece.v());
        if (du > piece.hu() || dv > piece.hv()) return;
        for (int layer = 0; layer < piece.h(); layer++) {
            // Layer L is drawn where dv <= hv - L. For hv 2 and h 3 the layers are 5, 3 and 1 deep
            // in v.
            if (dv <= piece.hv() - layer) {
                set(level, x, piece.y() + 1 + layer, z, log(Blocks.f_50010_, plan.axis(true)));
            }
        }
    }

    /** A ship under construction: ribs, planking and scaffolding, open to the sky. */
    private static void hull(WorldGenLevel level, StoryPlan plan, StoryPlan.Piece piece,
                             int x, int z, int u, int v) {
        int a = Math.abs(u - piece.u());
        double along = v - piece.v();           // bow +along, stern -along
        double len = piece.hv() + 0.5;
        if (Math.abs(along) > len) return;
        // The hull keeps its full half-width hu at the stern and tapers elliptically toward the
        // bow. With hu 5 and hv 10, along 0 gives 5 and along 8 gives 5 * sqrt(1 - (8 / 10.5)^2),
        // about 3.24.
        double half = piece.hu() * Math.sqrt(Math.max(0, 1 - Math.pow(Math.max(0, along) / len, 2)));
        int keel = piece.y(), gunwale = keel + 7;
        int vi = (int) along;
        boolean rib = Math.floorMod(vi, 4) == 0;
        if (a > half + 0.5) {   // scaffolding beside the hull
            // The two bounds make a equal to round(half) + 2 exactly. Scaffolding stands only
            // where vi mod 4 == 2, midway between ribs.
            if (a >= Math.round(half) + 2 && a <= Math.round(half) + 2 && Math.floorMod(vi, 4) == 2) {
                int floor = floorBelow(level, x, z, keel + 1);
                for (int y = floor + 1; y <= keel + 6; y++) {
                    set(level, x, y, z, Blocks.f_50616_.m_49966_().m_61124_(ScaffoldingBlock.f_56012_, 0)
                            .m_61124_(ScaffoldingBlock.f_56014_, false));
                }
            }
            return;
        }
        // For example, a = 2 gives keel + 1, a = 4 gives keel + 4, and a = 5 gives keel + 6.
        int bottom = keel + (int) Math.round(a * a / 4.0);   // the hull bottom curves up to the sides
        // Side shell columns start where a reaches round(half) - 0.5; with half 5, that is only a
        // = 5.
        boolean side = a >= Math.round(half) - 0.5;
        for (int y = bottom; y <= gunwale; y++) {
            // Above the bottom the hull is open, except for a cross beam at the gunwale on rib
            // rows. Rib rows get vertical posts. Planking is full aft of along 3 and partial (hash
            // < 0.45) toward the bow.
            boolean shell = y == bottom || side;
            if (!shell) {
                if (y == gunwale && rib) set(level, x, y, z, log(Blocks.f_50005_, plan.axis(true)));
            } else if (rib) {
                set(level, x, y, z, log(Blocks.f_50005_, Direction.Axis.Y));
            } else if (along < 3 || plan.hash(x * 7 + y, z, 1230) < 0.45) {
                set(level, x, y, z, Blocks.f_50741_.m_49966_());   // the planking
            }
        }
        if (a == 0) {
            // keel blocks down to the ground
            int floor = floorBelow(level, x, z, keel - 1);
            // Keel-line columns get logs from the found floor up to the keel.
            fill(level, x, z, floor + 1, keel, log(Blocks.f_50009_, plan.axis(false)));
        }
    }

    /** Franky House: a workshop with its name board and a yard out front. */
    private static void frankyHouse(WorldGenLevel level, RandomSource random, StoryPlan plan,
                                    StoryPlan.Piece piece, int x, int z, int u, int v) {
        int du = u - piece.u(), dv = v - piece.v();
        int hu = piece.hu(), hv = piece.hv();
        int y = piece.y(), h = piece.h();
        int adu = Math.abs(du), adv = Math.abs(dv);
        // The front face is dv = hv (v = -79 here), with one extra column on each side for posts.
        if (dv == hv && adu <= hu + 1) {   // the name board above the front wall
            for (int yy = y + h + 2; yy <= y + h + 14; yy++) {
                BlockState state;
                // The board runs from y + h + 2 to y + h + 14 (y + 11 to y + 23 for h 9), with a
                // border on its first and last rows and its outer columns.
                if (yy == y + h + 2 || yy == y + h + 14 || adu == hu + 1) {
                    state = Blocks.f_50745_.m_49966_();
                } else {        // FRANKY / HOUSE on two lines
                    int rowTop = y + h + 13;
                    boolean first = textPixel("FRANKY", du + textWidth("FRANKY") / 2, rowTop - yy);
                    // HOUSE uses the same offsets as FRANKY, shifted down by 6 rows.
                    boolean second = textPixel("HOUSE", du + textWidth("HOUSE") / 2, rowTop - 6 - yy);
                    state = first ? Blocks.f_50501_.m_49966_() : second ? Blocks.f_50504_.m_49966_() : Blocks.f_50542_.m_49966_();
                }
                set(level, x, yy, z, state);
            }
            // Posts under the board's outer columns run from y + 1 to y + h + 1.
            if (adu == hu + 1) fill(level, x, z, y + 1, y + h + 1, log(Blocks.f_50004_, Direction.Axis.Y));
        }
        if (adu <= hu && adv <= hv) {
            fill(level, x, z, y - 3, y - 1, Blocks.f_50652_.m_49966_());   // foundation
            set(level, x, y, z, Blocks.f_50470_.m_49966_());   // floor
            // A column is a wall if it lies on any edge of the rectangle.
            boolean wall = adu == hu || adv == hv;
            for (int yy = y + 1; yy <= y + h; yy++) {
                BlockState state = Blocks.f_50016_.m_49966_();
                if (wall) {
                    if (adu == hu && adv == hv) state = log(Blocks.f_50009_, Direction.Axis.Y);
                    else if (dv == hv && adu <= 2 && yy <= y + 4) {
                        state = Blocks.f_50016_.m_49966_();   // the open doorway
                    } else if (yy == y + 3 && adv < hv && adv % 4 == 2) {
                        state = Blocks.f_50183_.m_49966_();   // windows along the side walls
                    } else {
                        state = yy <= y + 4 ? Blocks.f_50741_.m_49966_() : Blocks.f_152508_.m_49966_();
                    }
                }
                set(level, x, yy, z, state);
            }
            set(level, x, y + h + 1, z, wall ? Blocks.f_50745_.m_49966_() : Blocks.f_152508_.m_49966_());
            if (!wall) {
                int fy = y + 1;
                // The else-if order settles overlaps. Five stations run along du = -(hu - 2) for
                // dv -3 to 1, with the anvil at -3.
                if (du == -(hu - 2) && dv >= -3 && dv <= 1) {
                    // a row of workstations along one wall, anvil first
                    BlockState tool = switch (dv) {
                        case -3 -> Blocks.f_50322_.m_49966_().m_61124_(AnvilBlock.f_48764_, plan.dir(1, 0));
                        case -2 -> Blocks.f_50625_.m_49966_();
                        case -1 -> Blocks.f_50091_.m_49966_();
                        case 0 -> Blocks.f_50620_.m_49966_();
                        default -> Blocks.f_50623_.m_49966_();
                    };
                    set(level, x, fy, z, tool);
                } else if (du >= hu - 3 && dv <= -(hv - 3)) {
                    // stacked material in the corner
                    set(level, x, fy, z, Blocks.f_50075_.m_49966_());
                    // Material is stacked in the corner where du >= hu - 3 and dv <= -(hv - 3),
                    // and doubled on du = hu - 1.
                    if (du == hu - 1) set(level, x, fy + 1, z, Blocks.f_50075_.m_49966_());
                } else if (du == hu - 1 && dv == 0) {
                    // Chests go at (hu - 1, 0) and (hu - 1, 2).
                    chest(level, random, x, fy, z, BuiltInLootTables.f_78695_);
                } else if (du == hu - 1 && dv == 2) {
                    chest(level, random, x, fy, z, BuiltInLootTables.f_78743_);
                } else if (du >= hu - 2 && dv >= hv - 2) set(level, x, fy, z, Blocks.f_50618_.m_49966_());
                // hanging lanterns along the middle
                if (dv == 0 && (du == 0 || Math.abs(du) == 6)) {
                    set(level, x, y + h, z, hangingLantern());
                }
            }
        } else if (dv == hv + 2 && (du == 5 || du == 6)) {
            // Two columns of the front yard, at dv = hv + 2, get barrels; only the one at du 5
            // gets a loot table.
            barrel(level, random, x, y + 1, z, du == 5 ? BuiltInLootTables.f_78694_ : null);
            if (du == 5) set(level, x, y + 2, z, Blocks.f_50618_.m_49966_());
        } else if (dv == hv + 3 && du == 6) {
            set(level, x, y + 1, z, Blocks.f_50618_.m_49966_());
        }
    }

    /** Junk-heap materials, picked per block. */
    private static final BlockState[] JUNK_BLOCKS = {
            Blocks.f_50075_.m_49966_(), Blocks.f_152501_.m_49966_(), Blocks.f_152502_.m_49966_(),
            Blocks.f_50353_.m_49966_(), Blocks.f_50652_.m_49966_(), Blocks.f_152509_.m_49966_(),
            Blocks.f_50741_.m_49966_(), Blocks.f_152598_.m_49966_(),
    };
    /**
     * Both tables are indexed by a hash times their length.
     */
    private static final BlockState[] JUNK_TOPS = {
            Blocks.f_50184_.m_49966_(), Blocks.f_50183_.m_49966_(), Blocks.f_50256_.m_49966_(),
            Blocks.f_50332_.m_49966_(), Blocks.f_50324_.m_49966_(), Blocks.f_50156_.m_49966_(),
            Blocks.f_152587_.m_49966_(), Blocks.f_50405_.m_49966_(),
    };

    private static void junk(WorldGenLevel level, StoryPlan plan, StoryPlan.Piece piece,
                             int x, int z, int u, int v) {
        double d = dist(u, v, piece.u(), piece.v());
        double rr = piece.hu() + 0.5;
        if (d > rr) return;
        // The heap radius is hu + 0.5 and the height is round((rr - d) * 1.2) + 1. For hu 5, that
        // is 8 at the centre and 2 at d = 5.
        int height = (int) Math.round((rr - d) * 1.2) + 1;
        int y = piece.y();
        for (int yy = y + 1; yy <= y + height; yy++) {
            double h = plan.hash(x * 3 + yy, z, 1240);
            // The top block comes from JUNK_TOPS when its hash is below 0.5; every other block
            // comes from JUNK_BLOCKS.
            BlockState state = yy == y + height && h < 0.5
                    ? JUNK_TOPS[(int) (plan.hash(x, z + yy, 1241) * JUNK_TOPS.length)]
                    : JUNK_BLOCKS[(int) (h * JUNK_BLOCKS.length)];
            set(level, x, yy, z, state);
        }
    }

    /** The sea-train station: a roofed hall with platforms either side of the track. */
    private static void station(WorldGenLevel level, StoryPlan plan, StoryPlan.Piece piece,
                                int x, int z, int u, int v) {
        int du = u - piece.u(), dv = v - piece.v();
        if (Math.abs(du) > piece.hu() || Math.abs(dv) > piece.hv()) return;
        int y = piece.y();
        int adv = Math.abs(dv);
        set(level, x, y, z, Blocks.f_50222_.m_49966_());
        fill(level, x, z, y + 1, y + 7, Blocks.f_50016_.m_49966_());
        // Platforms cover |dv| 2 to 5 on both sides. The track lies on dv = 0, with an end block
        // at du = hu, the east end facing the town. |dv| = 1 is plain floor.
        if (adv >= 2 && adv <= 5) {
            set(level, x, y + 1, z, Blocks.f_50470_.m_49966_());      // platforms
        } else if (dv == 0) {
            set(level, x, y + 1, z, du == piece.hu() ? Blocks.f_50222_.m_49966_() : rail(plan, true));
        }
        // Pillars stand on the long walls (|dv| = hv) at multiples of 4 in du.
        if (adv == piece.hv() && Math.floorMod(du, 4) == 0) {        // pillars every four blocks
            fill(level, x, z, y + 1, y + 7, log(Blocks.f_50000_, Direction.Axis.Y));
        }
        set(level, x, y + 8, z, adv == piece.hv() ? Blocks.f_50745_.m_49966_() : Blocks.f_50403_.m_49966_());
        // Lanterns hang at |dv| = 3 where du % 4 == 2, between the pillar columns.
        if (adv == 3 && Math.floorMod(du, 4) == 2) set(level, x, y + 7, z, hangingLantern());
        // The sign stands on a platform one column in from the east end.
        if (du == piece.hu() - 1 && dv == 4) {
            standingSign(level, x, y + 2, z, plan.dir(1, 0),
                    sign("puffing_tom"), sign("sea_train"));
        }
    }

    /** The viaduct, landmark signs, and the track leading into the station. */
    @Override
    void finish(WorldGenLevel level, RandomSource random, StoryPlan plan,
                int x, int z, int u, int v, int top) {
        int s = plan.sea;

        // The viaduct is drawn only over the sea: no ground column and no rawGround, with |v| <=
        // 2, west of -60, and not past -(radius + VIADUCT).
        if (top == Integer.MIN_VALUE && Math.abs(v) <= 2 && u < -60
                && u >= -(plan.radius + VIADUCT) && Double.isNaN(plan.rawGround(u, v))) {
            viaduct(level, plan, x, z, u, v);
        }

        // place signs at the landmarks
        if (u == -2 && v == 76) {
            // The wall sign at (-2, 76) sits just outside the headquarters' -v face at s + 5. The
            // standing signs are at s + 3: at the head of the u = -20 slipway, in front of
            // frankyHouse's yard, and just off the east avenue.
            wallSign(level, x, s + 5, z, plan.dir(0, -1), sign("galley_la"), sign("water_7"), sign("dock_1"));
        } else if (u == -17 && v == 76) {
            standingSign(level, x, s + 3, z, plan.dir(0, -1), sign("dock_1"), sign("galley_la"));
        } else if (u == 3 && v == -74) {
            standingSign(level, x, s + 3, z, plan.dir(0, 1), sign("franky_house"), sign("scrap_island"));
        } else if (u == 80 && v == 4) {
            standingSign(level, x, s + 3, z, plan.dir(1, 0), sign("water_7"), sign("dock"));
        }
        // The land track runs on v = 0 west of the station edge at -86, one block above the
        // ground.
        if (v == 0 && u < -86 && top != Integer.MIN_VALUE) {
            set(level, x, top + 1, z, rail(plan, true));   // track leading to the station
        }
    }

    /** The sea-train viaduct running west out over the sea, on piers every twelve blocks. */
    private void viaduct(WorldGenLevel level, StoryPlan plan, int x, int z, int u, int v) {
        int s = plan.sea;
        int av = Math.abs(v);
        // p is the position within a 12-block span; for example, u = -100 gives p = 8.
        int p = Math.floorMod(u, 12);                  // position within a span
        int end = -(plan.radius + VIADUCT);
        set(level, x, s + 2, z, Blocks.f_50222_.m_49966_());
        fill(level, x, z, s + 3, s + 6, Blocks.f_50016_.m_49966_());
        // Piers come down at p 0 and 1, haunches fill from s - 2 at p 2 and 11 and from s at p 3
        // and 10, and a top slab sits under the deck elsewhere, which forms an arch between each
        // pair of piers.
        if (p <= 1) postDown(level, x, z, s + 1, Blocks.f_50222_.m_49966_());
        else if (p == 2 || p == 11) fill(level, x, z, s - 2, s + 1, Blocks.f_50222_.m_49966_());
        else if (p == 3 || p == 10) fill(level, x, z, s, s + 1, Blocks.f_50222_.m_49966_());
        else set(level, x, s + 1, z, Blocks.f_50411_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.TOP));

        // The far end gets a buffer with a lamp on the centre line. |v| = 2 carries a parapet with
        // a lamp mid-span at p = 6, v = 0 carries the rail, and |v| = 1 is plain deck.
        if (u == end) {                                // the buffer at the far end
            set(level, x, s + 3, z, Blocks.f_50222_.m_49966_());
            if (v == 0) set(level, x, s + 4, z, Blocks.f_50681_.m_49966_());
        } else if (av == 2) {
            set(level, x, s + 3, z, Blocks.f_50609_.m_49966_());
            if (p == 6) set(level, x, s + 4, z, Blocks.f_50681_.m_49966_());
        } else {
            if (v == 0) set(level, x, s + 3, z, rail(plan, true));
        }
        // a sign just inside the far end
        if (u == end + 1 && v == 1) {
            // The sign stands one column in from the far end, beside the rail on v = 1.
            standingSign(level, x, s + 3, z, plan.dir(1, 0),
                    sign("puffing_tom"), sign("enies_lobby"));
        }
    }
}
