/*
 * Shapes and dresses the Whole Cake island column by column. rawGround turns each column's coast
 * fraction from mainT into a height: underwater slope, beach, then three smoothed cake tiers; with
 * tottoLand on, the main island is halved and columns past its waters take their height from the
 * first cake islet whose isletT reaches them. terrain fills columns with striped cake, islet tops,
 * icing drips or beach. decorate adds trees, mushrooms, lollipops and small blocks. design
 * registers the chateau piece at the shrine and drawPiece draws its court, rings, candles and
 * tiered cake, each column independently, so every choice comes from per-column hashes with their
 * own numbers.
 */
package xyz.sysaro.roadtolaughtale.world.features;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CarvedPumpkinBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;

import xyz.sysaro.roadtolaughtale.world.ocean.OceanWorldgen;

/**
 * Whole Cake island: tiered cake terrain with a beach, optional cake islets around it, and a
 * chateau of cake rings at the shrine.
 */

final class WholeCakeTheme extends IslandTheme {
    /**
     * Piece kind stored by design and matched in drawPiece; any other kind goes to the base class.
     */
    private static final int CHATEAU = 10;

    /**
     * Distances in blocks from the chateau centre: the court lies inside 13, the inner ring from
     * 13 to 17 and the outer ring from 17 to 21, with nothing drawn past 21.5.
     */
    private static final double COURT = 13;
    private static final double INNER_RING = 17;
    private static final double OUTER_RING = 21;

    /** Candle colours, cycled around the candle ring. */
    private static final Block[] CANDLE_COLORS = {Blocks.f_50504_, Blocks.f_50494_, Blocks.f_50545_, Blocks.f_50495_};
    /**
     * Two-colour pairs for lollipops; lollipop picks a pair from the roll and alternates its two
     * blocks by rounded distance, giving rings.
     */
    private static final Block[][] CANDY = {
        {Blocks.f_50108_, Blocks.f_50041_},
        {Blocks.f_50100_, Blocks.f_50098_},
        {Blocks.f_50097_, Blocks.f_50041_},
        {Blocks.f_50096_, Blocks.f_50099_}
    };

    /** Scale of the main island when the islets are present. */
    private static final double MAIN = 0.50;

    /**
     * Islets exist only when tottoLand is on, while their count and placement follow
     * WholeCakeLayout, which reads grandTotto instead.
     */
    private static boolean totto() {
        return OceanWorldgen.tottoLand();
    }

    private static double isletAngle(int k) {
        return WholeCakeLayout.isletAngle(k);
    }

    /**
     * Passes 0.86 and 0.09 to coastT, halved to 0.43 and 0.045 when the islets are present so the
     * main island leaves room for them.
     */
    private static double mainT(IslandPlan plan, int x, int z) {
        double scale = totto() ? MAIN : 1.0;
        return coastT(plan, x, z, 0.86 * scale, 0.09 * scale);
    }

    // ---------------------------------------------------------------------
    // The cake islands
    // ---------------------------------------------------------------------

    /** The first islet whose shore reaches this column, or -1. */
    private static int islet(IslandPlan plan, int x, int z) {
        // The 1.05 cutoff matches rawGround, where an islet's underwater slope ends at d = 1.05.
        if (!totto()) return -1;
        // Islets are tested in index order, so where two overlap the lower index wins.
        for (int k = 0; k < WholeCakeLayout.islets(); k++) if (isletT(plan, x, z, k) <= 1.05) return k;
        return -1;
    }

    /** Distance to islet {@code k} as a fraction of its own radius, with a noisy shore. */
    private static double isletT(IslandPlan plan, int x, int z, int k) {
        // Centre on a circle at isletAt(k) of the island radius; in the normal layout islet 0 sits
        // at 30 degrees, 0.76 of the radius out.
        double cx = plan.cx + Math.cos(isletAngle(k)) * plan.radius * WholeCakeLayout.isletAt(k);
        double cz = plan.cz + Math.sin(isletAngle(k)) * plan.radius * WholeCakeLayout.isletAt(k);
        double dx = x - cx, dz = z - cz;
        // Noise scaled by 5 is added to the distance so the shore wobbles instead of forming a
        // true circle.
        double fine = FeatureTerrain.valueNoise(plan.seed, x * 0.07, z * 0.07, 430 + k) * 5;
        // Dividing by the islet's own radius makes 1.0 its shore: with radius 100 in the normal
        // layout that is 17 blocks.
        return (Math.sqrt(dx * dx + dz * dz) + fine) / (plan.radius * WholeCakeLayout.isletSize(k));
    }

    /** Shore distance of the main island, or of the islet once past the main island's waters. */
    private static double shoreT(IslandPlan plan, int x, int z) {
        // Makes the same choice as rawGround, so decoration sees the shore the terrain was built
        // from.
        double t = mainT(plan, x, z);
        int k = t > 1.05 ? islet(plan, x, z) : -1;
        return k < 0 ? t : isletT(plan, x, z, k);
    }

    /**
     * k % 6 picks one of six palettes, so in the grand layout islets 6 to 15 reuse them; h picks
     * between each palette's two blocks.
     */
    private static BlockState isletTop(int k, int x, int z, double h) {
        return switch (k % 6) {
            case 0 -> (h < 0.7 ? Blocks.f_50064_ : Blocks.f_50471_).m_49966_();
            case 1 -> (h < 0.75 ? Blocks.f_50542_ : Blocks.f_50127_).m_49966_();
            case 2 -> (h < 0.6 ? Blocks.f_50543_ : Blocks.f_50494_).m_49966_();
            // This palette ignores h and uses diagonal stripes three blocks wide.
            case 3 -> (Math.floorMod(x + z, 6) < 3 ? Blocks.f_50496_ : Blocks.f_50544_).m_49966_();
            case 4 -> (h < 0.65 ? Blocks.f_50299_ : Blocks.f_50288_).m_49966_();
            default -> (h < 0.65 ? Blocks.f_50291_ : Blocks.f_50292_).m_49966_();
        };
    }

    @Override
    public double rawGround(IslandPlan plan, int x, int z) {
        // NaN means no ground here; columns within one block of the plan radius never get any.
        if (plan.distanceToCenter(x, z) > plan.radius - 1) return Double.NaN;
        double t = mainT(plan, x, z);

        if (t > 1.05) {
            int k = islet(plan, x, z);
            if (k < 0) return Double.NaN;
            double d = isletT(plan, x, z, k);
            // Below the islet shore the floor drops from sea - 2 at d = 1.0 to sea - 5 at d =
            // 1.05.
            if (d > 1.0) return plan.sea - 2.0 - (d - 1.0) / 0.05 * 3.0;
            // Islet beach rises from sea - 1 at d = 1.0 to sea + 2 at d = 0.85.
            if (d > 0.85) return plan.sea - 1.0 + (1.0 - d) / 0.15 * 3.0;
            // Islet body: a 5-block step between d 0.85 and 0.8, plus a 6-block step near d 0.5
            // for k below 8, which in the normal layout is every islet.
            return plan.sea + 2.0 + step(d, 0.85, 0.8) * 5 + (k < 8 ? step(d, 0.5, 0.45) * 6 : 0) + FeatureTerrain.fbm(plan.seed, x, z, 0.05, 2, 905) * 1.2;
        }

        // Same underwater slope as the islets, from sea - 2 at t = 1.0 to sea - 5 at t = 1.05.
        if (t > 1.0) return plan.sea - 2.0 - (t - 1.0) / 0.05 * 3.0;
        double beachTop = plan.sea + 2.0;
        // Beach from sea - 1 at t = 1.0 up to beachTop at t = 0.9.
        if (t > 0.9) return plan.sea - 1.0 + (1.0 - t) / 0.1 * 3.0;

        // Three cake tiers above the beach, their height capped whatever the scale.
        double k = Math.max(0.75, Math.min(plan.scale, 4.6));
        // Scale is clamped to 0.75..4.6: at scale 1 the tiers stand at sea + 10, 19 and 27; at
        // scale 10 the top tier is sea + 124.2.
        double tier1 = plan.sea + 10 * k, tier2 = plan.sea + 19 * k, tier3 = plan.sea + 27 * k;
        // Each step adds one tier's rise as t crosses a narrow band, so each tier is flat with a
        // short, steep side.
        double h = beachTop
            + step(t, 0.90, 0.875) * (tier1 - beachTop)
            + step(t, 0.60, 0.58) * (tier2 - tier1)
            + step(t, 0.30, 0.28) * (tier3 - tier2);
        return h + FeatureTerrain.fbm(plan.seed, x, z, 0.05, 2, 900) * 1.2;
    }

    /**
     * The raw fraction is 0 at outer and 1 at inner, e.g. t = 0.89 with 0.90 and 0.875 gives 0.4
     * before FeatureTerrain.smooth shapes it.
     */
    private static double step(double t, double outer, double inner) {
        return FeatureTerrain.smooth((outer - t) / (outer - inner));
    }

    /**
     * A seven-block repeating stripe; floorMod keeps the pattern steady for negative y.
     */
    private static BlockState layer(int y) {
        return switch (Math.floorMod(y, 7)) {
            case 0, 1, 2 -> Blocks.f_50471_.m_49966_();
            case 3, 6 -> Blocks.f_50542_.m_49966_();
            case 4 -> Blocks.f_50293_.m_49966_();
            default -> Blocks.f_50496_.m_49966_();
        };
    }

    @Override
    protected void design(IslandPlan plan) {
        plan.placeShrine(plan.cx, plan.cz, 23);
        // drawPiece later reads the kind, shrine position and y back from this piece.
        plan.addPiece(new IslandPlan.Piece(CHATEAU, plan.shrineX, plan.shrineZ, plan.shrineY, 0, 0, 0, plan.headingAlongX(), 0, 23));
        // The approach comes in from 40 along the plan's first local axis toward the chateau.
        plan.approachFrom(plan.worldX(40.0, 0), plan.worldZ(40.0, 0), CHATEAU);
    }

    // ---------------------------------------------------------------------
    // Terrain
    // ---------------------------------------------------------------------

    @Override
    protected int terrain(WorldGenLevel level, RandomSource random, IslandPlan plan, int x, int z) {
        int top = plan.ground(x, z);
        // No ground: report none so nothing is built for this column.
        if (top == Integer.MIN_VALUE) return Integer.MIN_VALUE;

        // Clears 40 blocks above the surface before any block is placed.
        FeatureTerrain.clearAbove(level, x, z, top, 40);
        double t = mainT(plan, x, z);
        // Same islet test as rawGround, so the column is built as the shape it was given.
        int sweet = t > 1.05 ? islet(plan, x, z) : -1;

        // A cake islet: layered body with its own top.
        if (sweet >= 0 && top > plan.sea + 1) {
            // Only islet columns above beach height get cake; lower islet columns fall through to
            // the beach branch.
            FeatureTerrain.fillBelow(level, x, z, top, WholeCakeTheme::layer);
            set(level, x, top, z, isletTop(sweet, x, z, plan.hash(x, z, 906)));
            return top;
        }

        // Written as !(t > 0.9), a NaN t also counts as inland.
        if (!(t > 0.9) && top > plan.sea + 1) {
            FeatureTerrain.fillBelow(level, x, z, top, WholeCakeTheme::layer);

            double h = plan.hash(x, z, 902);
            set(level, x, top, z, h < 0.70 ? Blocks.f_50542_.m_49966_()
                : h < 0.92 ? Blocks.f_50496_.m_49966_()
                : Blocks.f_50127_.m_49966_());

            // Icing, between the tiers.
            int lowest = top;
            // The lowest of the four neighbours' grounds measures how far this column stands above
            // a tier edge.
            for (int[] o : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int other = plan.ground(x + o[0], z + o[1]);
                if (other != Integer.MIN_VALUE) lowest = Math.min(lowest, other);
            }
            // A drop of 3 or more gets icing: with a drop of 5, drip is 1 plus the hash times 4,
            // truncated, so 1 to 4 blocks for hashes below 1.
            if (top - lowest >= 3) {
                int drip = 1 + (int) (plan.hash(x, z, 903) * Math.min(5, top - lowest - 1));
                BlockState icing = h < 0.8 ? Blocks.f_50542_.m_49966_() : Blocks.f_50496_.m_49966_();
                fill(level, x, z, top - drip, top - 1, icing);
            }
            return top;
        }

        // The beach.
        BlockState surface = plan.hash(x, z, 901) < 0.20 ? Blocks.f_50299_.m_49966_() : Blocks.f_50518_.m_49966_();
        set(level, x, top, z, surface);
        // The whole beach column is filled with one block, whatever its top.
        FeatureTerrain.fillBelow(level, x, z, top, Blocks.f_50299_.m_49966_());
        return top;
    }

    @Override
    protected BlockState shrineTile(IslandPlan plan, int x, int z) {
        // Checkerboard by x + z parity, matching the court drawn in drawPiece.
        return ((x + z) & 1) == 0 ? Blocks.f_50542_.m_49966_() : Blocks.f_50496_.m_49966_();
    }

    // ---------------------------------------------------------------------
    // Surface dressing
    // ---------------------------------------------------------------------

    @Override
    protected void decorate(WorldGenLevel level, IslandPlan plan, int x, int z, int top) {
        // shoreT rather than mainT, so islets get the same inland dressing as the main island.
        double t = shoreT(plan, x, z);

        // On the shore only the odd block.
        if (t > 0.9) {
            // About one shore column in a hundred gets a block.
            if (plan.hash(x, z, 910) < 0.01) setIfAir(level, x, top + 1, z, Blocks.f_50299_.m_49966_());
            return;
        }

        // Trees in the wooded band.
        cells(plan, x, z, 5, 5, 920, 0.80, (tx, tz, roll) -> {
            // Every column within reach of a tree's cell draws its share of that tree; reserved
            // areas and columns outside the wooded wedge are skipped.
            if (!inWoods(plan, tx, tz) || plan.reserved(tx, tz, 5)) return;
            int base = plan.ground(tx, tz);
            Block leaf = roll < 0.4 ? Blocks.f_271115_ : roll < 0.7 ? Blocks.f_152471_ : Blocks.f_152470_;
            // Height runs from 6 to 9 as roll goes from 0 to just below 1.
            Tree tree = new Tree(log(Blocks.f_50004_), leaves(leaf), 6 + (int) (roll * 4), 0, 0, 3.0 + roll, 3.0, 0);
            tree(level, plan, x, z, tx, tz, base, tree);

            // A carved face on some trunks.
            if (x == tx && z == tz && roll < 0.5) {
                // Only the trunk column, and only for roll below 0.5, so the face index (roll*8) &
                // 3 covers all four sides, e.g. roll 0.3 gives 2, EAST.
                Direction[] faces = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};
                set(level, x, base + 3, z,
                    Blocks.f_50143_.m_49966_().m_61124_(CarvedPumpkinBlock.f_51367_, faces[(int) (roll * 8) & 3]));
            }
        });

        // Giant mushrooms, away from the woods and the shore.
        cells(plan, x, z, 12, 5, 930, 0.45, (tx, tz, roll) -> {
            // shoreT above 0.8 keeps mushrooms off beaches and islet shores.
            if (inWoods(plan, tx, tz) || plan.reserved(tx, tz, 6) || shoreT(plan, tx, tz) > 0.8) return;
            mushroom(level, plan, x, z, tx, tz, plan.ground(tx, tz), roll);
        });

        // Giant lollipops, likewise.
        cells(plan, x, z, 14, 4, 940, 0.35, (tx, tz, roll) -> {
            if (inWoods(plan, tx, tz) || plan.reserved(tx, tz, 4) || shoreT(plan, tx, tz) > 0.8) return;
            lollipop(level, plan, x, z, tx, tz, plan.ground(tx, tz), roll);
        });

        // Small blocks avoid reserved columns; the features above only check their own centres.
        if (plan.reserved(x, z, 0)) return;
        double h = plan.hash(x, z, 950);
        // The thresholds stack: 5% snow layers, then 0.8%, 0.6%, 1.6% and 1% for the other four
        // blocks.
        if (h < 0.050) setIfAir(level, x, top + 1, z, Blocks.f_50125_.m_49966_().m_61124_(SnowLayerBlock.f_56581_, 2));
        else if (h < 0.058) setIfAir(level, x, top + 1, z, Blocks.f_50145_.m_49966_());
        else if (h < 0.064) setIfAir(level, x, top + 1, z, Blocks.f_50719_.m_49966_());
        else if (h < 0.080) setIfAir(level, x, top + 1, z, Blocks.f_50119_.m_49966_());
        else if (h < 0.090) setIfAir(level, x, top + 1, z, Blocks.f_271445_.m_49966_());
    }

    private static boolean inWoods(IslandPlan plan, int x, int z) {
        // A wedge on the negative-u side, beyond 0.2 of the radius and within |v| < 0.9|u|,
        // limited to t between 0.6 and 0.87, the lowest tier.
        double u = plan.u(x, z), v = plan.v(x, z);
        if (u > -0.20 * plan.radius || Math.abs(v) > -u * 0.90) return false;
        double t = mainT(plan, x, z);
        return t > 0.6 && t < 0.87;
    }

    private static void mushroom(WorldGenLevel level, IslandPlan plan, int x, int z, int tx, int tz, int base, double roll) {
        // Stem 6 to 11 blocks and cap radius 3 to 5, both rising with roll.
        int height = 6 + (int) (roll * 6);
        double capR = 3.0 + roll * 2;
        double d = dist(x, z, tx, tz);
        if (d > capR + 0.5) return;

        // Stems taller than 9 are a five-column plus shape; shorter ones are one column.
        if (d <= (height > 9 ? 1 : 0)) fill(level, x, z, base + 1, base + height, Blocks.f_50182_.m_49966_());

        BlockState cap = roll < 0.5 ? Blocks.f_50181_.m_49966_() : Blocks.f_50180_.m_49966_();
        // Domed cap with a drooping rim.
        int dome = (int) Math.round(Math.sqrt(Math.max(0, capR * capR - d * d)) * 0.6);
        int y0 = base + height + 1;
        // Columns within 1.2 of the rim get two blocks hanging one below y0, the droop.
        if (d > capR - 1.2) {
            fill(level, x, z, y0 - 1, y0, cap);
        } else {
            fill(level, x, z, y0 + dome, y0 + dome, cap);
            // Columns near the rim also fill down to y0 so the dome has no gaps in its side.
            if (d > capR - 2.5) fill(level, x, z, y0, y0 + dome, cap);
        }
    }

    private static void lollipop(WorldGenLevel level, IslandPlan plan, int x, int z, int tx, int tz, int base, double roll) {
        int height = 6 + (int) (roll * 4);
        // The stick is only the centre column.
        if (x == tx && z == tz) fill(level, x, z, base + 1, base + height, Blocks.f_50283_.m_49966_());

        // Face on: a disc in a plane through the stick.
        boolean alongX = roll < 0.5;
        int a = alongX ? x - tx : z - tz;
        int b = alongX ? z - tz : x - tx;
        double r = 3.0;
        // b must be 0, so the disc is one block thick, in the plane chosen by roll.
        if (b != 0 || Math.abs(a) > r) return;

        // Disc centre 3 above the stick, so its radius-3 bottom meets the stick top.
        int cy = base + height + 3;
        Block[] colors = CANDY[(int) (roll * 16) & 3];
        for (int y = cy - 3; y <= cy + 3; y++) {
            double dd = Math.sqrt(a * a + (y - cy) * (y - cy));
            if (dd <= r + 0.3) set(level, x, y, z, colors[(int) Math.round(dd) & 1].m_49966_());
        }
    }

    // ---------------------------------------------------------------------
    // Shrine-like pieces
    // ---------------------------------------------------------------------

    @Override
    protected void drawPiece(WorldGenLevel level, RandomSource random, IslandPlan plan, IslandPlan.Piece piece, int x, int z, int top) {
        // Only the chateau is drawn here; other pieces use the base drawing.
        if (piece.kind() != CHATEAU) {
            super.drawPiece(level, random, plan, piece, x, z, top);
            return;
        }

        int floor = piece.y();
        double dx = x - piece.x(), dz = z - piece.z();
        double d = Math.sqrt(dx * dx + dz * dz);
        if (d > OUTER_RING + 0.5) return;
        // Offset rotated into the plan heading: along is positive on the entrance side, lateral
        // across it.
        double along = dx * plan.cos + dz * plan.sin;
        double lateral = -dx * plan.sin + dz * plan.cos;

        // The court: a checkered band round the shrine, cleared above.
        if (d < COURT) {
            // Columns inside 7.5 are left to the shrine; the band from 7.5 to 13 is checkered and
            // cleared 16 high.
            if (d > COURT - 5.5) {
                set(level, x, floor, z, ((x + z) & 1) == 0 ? Blocks.f_50542_.m_49966_() : Blocks.f_50496_.m_49966_());
                fill(level, x, z, floor + 1, floor + 16, Blocks.f_50016_.m_49966_());
                // Scattered lights round the court.
                if (Math.abs(d - (COURT - 1.5)) < 0.5 && plan.hash(x, z, 960) < 0.25) set(level, x, floor + 1, z, Blocks.f_50119_.m_49966_());
            }
            return;
        }

        boolean inner = d < INNER_RING;
        // Inner ring walls rise 14 above the floor, outer ring walls 8.
        int ringTop = floor + (inner ? 14 : 8);

        // A foundation, then the layered ring itself.
        fill(level, x, z, floor - 3, floor, Blocks.f_50471_.m_49966_());
        // layer(y - floor) keeps the stripes aligned with the floor, not with world height.
        for (int y = floor + 1; y < ringTop; y++) set(level, x, y, z, layer(y - floor));
        set(level, x, ringTop, z, inner ? Blocks.f_50496_.m_49966_() : Blocks.f_50542_.m_49966_());
        // Icing that runs down.
        boolean edge = inner ? d > 15.8 : d > 19.8;
        // The outermost blocks of each ring drip 1 to 3 blocks.
        if (edge) {
            int drip = 1 + (int) (plan.hash(x, z, 961) * 3);
            fill(level, x, z, ringTop - drip, ringTop - 1, inner ? Blocks.f_50496_.m_49966_() : Blocks.f_50542_.m_49966_());
        }
        // Clear the space above the ring.
        fill(level, x, z, ringTop + 1, ringTop + 12, Blocks.f_50016_.m_49966_());

        // ---- the entrance, out along the heading ----
        if (along > 0 && Math.abs(lateral) <= 1.5) {
            fill(level, x, z, floor + 1, floor + 5, Blocks.f_50016_.m_49966_());
            set(level, x, floor, z, Blocks.f_50496_.m_49966_());
            // At the outer face the two side columns of the passage get a block at floor + 6.
            if (Math.abs(lateral) > 0.5 && Math.abs(d - OUTER_RING) < 1.0) set(level, x, floor + 6, z, Blocks.f_50681_.m_49966_());
            return;
        }

        // ---- the candle ring ----
        for (int k = 0; k < 8; k++) {
            // Eight candles at 22.5 degrees plus steps of 45, 19 blocks out, which lands on the
            // outer ring.
            double angle = k * Math.PI / 4 + Math.PI / 8;
            double cxr = piece.x() + Math.cos(angle) * (COURT + 6);
            double czr = piece.z() + Math.sin(angle) * (COURT + 6);
            int icx = (int) Math.round(cxr), icz = (int) Math.round(czr);
            // Each candle is a five-column plus shape 6 tall, with a block on its centre column
            // only.
            if (Math.abs(x - icx) + Math.abs(z - icz) > 1) continue;
            fill(level, x, z, ringTop + 1, ringTop + 6, CANDLE_COLORS[k & 3].m_49966_());
            if (x == icx && z == icz) set(level, x, ringTop + 7, z, Blocks.f_50701_.m_49966_());
        }

        // ---- the tiered cake behind the court ----
        int kx = piece.x() - (int) Math.round(plan.cos * (COURT + 4));
        int kz = piece.z() - (int) Math.round(plan.sin * (COURT + 4));
        double kd = dist(x, z, kx, kz);
        int[] radii = {4, 3, 2};
        int[] tops = {floor + 24, floor + 31, floor + 36};
        int base = ringTop;
        // Tiers stack: radius 4 up to floor + 24, 3 up to floor + 31, 2 up to floor + 36, each
        // starting where the last ended, whether or not this column is inside it.
        for (int i = 0; i < radii.length; i++) {
            if (kd <= radii[i] + 0.3) {
                for (int y = base + 1; y < tops[i]; y++) set(level, x, y, z, layer(y - floor));
                // A ruffle of icing where it steps.
                set(level, x, tops[i], z, ((i & 1) == 0 ? Blocks.f_50542_ : Blocks.f_50496_).m_49966_());
            }
            base = tops[i];
        }
        // The centre columns get two blocks on top, at floor + 37 and 38.
        if (kd <= 1.0) fill(level, x, z, floor + 37, floor + 38, Blocks.f_50504_.m_49966_());

        // A chest to one side of the tiered cake.
        int chestX = kx - (int) Math.round(plan.sin * 4), chestZ = kz + (int) Math.round(plan.cos * 4);
        if (x == chestX && z == chestZ) {
            chest(level, random, x, floor + 25, z, BuiltInLootTables.f_78689_);
        }
    }
}
