package xyz.sysaro.roadtolaughtale.world.features;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.SnowyDirtBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;

import xyz.sysaro.roadtolaughtale.entities.CaptainEntity;
import xyz.sysaro.roadtolaughtale.init.RTLEntities;

/**
 * Elbaph: a snowy island under one enormous tree, with a forested tier and a hall
 * halfway up the trunk, a cave under its roots, giant weapons stuck in the ground,
 * rib cages and a stone circle around the shrine.
 */
final class ElbaphTheme extends IslandTheme {

    /** Piece kinds. */
    private static final int ADAM = 10;
    private static final int SWORD = 11;
    private static final int AXE = 12;
    private static final int RIBS = 13;
    private static final int CIRCLE = 14;
    private static final int STONES = 11;
    /** Width of the stair band around the trunk. */
    private static final double RAMP = 4.5;
    /** Height climbed per full turn of the stair around the trunk. */
    private static final double RAMP_PITCH = 26.0;
    private static final int FALLS = 6;

    /** Everything the tree is, computed once. */
    private record Adam(int x, int z, double trunk, int height, double crown,
                        double crownHeight, double[][] branches, double[][] tips, double[][] roots,
                        int tierY, double tier) {}

    /** Size factor of the island, never below 0.75. */
    private static double scaleOf(IslandPlan plan) {
        return Math.max(0.75, plan.scale);
    }

    private static double treeU(IslandPlan plan) {
        // The tree sits on the island's axis at −0.12 of the radius, and the shrine goes at +0.40.
        return -0.12 * plan.radius;
    }

    @Override
    public double rawGround(IslandPlan plan, int x, int z) {
        // Nothing outside the island's circle; NaN marks a column with no ground.
        if (plan.distanceToCenter(x, z) > plan.radius - 1) return Double.NaN;
        // Bands of t: above 1.05 open sea, 1.0 to 1.05 a drop-off, 0.9 to 1.0 the beach, below 0.9
        // inland.
        double t = coastT(plan, x, z, 0.87, 0.08);
        if (t > 1.05) return Double.NaN;
        // The drop-off falls from sea − 2 at t = 1.0 to sea − 5 at t = 1.05.
        if (t > 1.0) return plan.sea - 2.0 - (t - 1.0) / 0.05 * 3.0;
        // The beach rises from sea − 1 at the waterline to sea + 2 at t = 0.9, the same base the
        // inland formula starts from.
        if (t > 0.9) return plan.sea - 1.0 + (1.0 - t) / 0.1 * 3.0;
        double scale = scaleOf(plan);
        // The rolling lift ramps in between t = 0.9 and t = 0.6.
        double rolling = FeatureTerrain.smooth((0.9 - t) / 0.3);
        double hills = FeatureTerrain.fbm(plan.seed, x, z, 0.025, 3, 1100) * 7.0 * scale
                * FeatureTerrain.smooth((0.9 - t) / 0.2);
        // A round mound centered under the tree.
        double du = plan.u(x, z) - treeU(plan), dv = plan.v(x, z);
        // A Gaussian mound, 7 × scale high under the tree and about 2.6 high at 35 blocks out for
        // scale 1.
        double mound = 7.0 * scale * Math.exp(-(du * du + dv * dv) / (35.0 * 35.0));
        return plan.sea + 2.0 + rolling * 8.0 * scale + hills + mound;
    }

    @Override
    protected void design(IslandPlan plan) {
        double S = scaleOf(plan);
        int tx = plan.worldX(treeU(plan), 0.0), tz = plan.worldZ(treeU(plan), 0.0);
        double trunk = Math.max(7.0, 0.085 * plan.radius);
        // The pad's radius of trunk + 9 takes in the trunk's flared foot, which is trunk + 6 wide
        // at the base.
        IslandPlan.Pad treePad = plan.addPad(tx, tz, trunk + 9.0, 8.0);
        int base = treePad.y();
        // The height is 1.3 × radius clamped to 90..170, so radius 100 gives 130.
        int height = (int) Math.round(Math.max(90.0, Math.min(170.0, 1.3 * plan.radius)));
        double crown = 0.40 * plan.radius, tier = 0.48 * plan.radius;
        // The tier sits at 46% of the height; a height of 130 puts it at base + 60.
        int tierY = base + (int) Math.round(height * 0.46);
        int nb = 7;
        // Each branch takes 13 consecutive slots, one for each point of a 12-segment curve.
        double[][] branches = new double[nb * 13][], tips = new double[nb][];
        for (int i = 0; i < nb; i++) {                      // each curves up and out toward the tier
            double a = i * Math.PI * 2.0 / nb + plan.hash(i, 0, 1101) * 0.6;
            double y0 = tierY - 18.0 - 8.0 * plan.hash(i, 1, 1102);
            double len = tier * (0.72 + 0.16 * plan.hash(i, 2, 1103));
            // A branch ends three below the tier floor, inside the tier's slab. Its leaf clump in
            // tips sits three above the floor.
            double[] p0 = {tx, y0, tz}, p3 = {tx + Math.cos(a) * len, tierY - 3.0, tz + Math.sin(a) * len};
            double[] p1 = {tx + Math.cos(a) * len * 0.40, y0 + 3.0, tz + Math.sin(a) * len * 0.40};
            double[] p2 = {tx + Math.cos(a) * len * 0.75, tierY - 9.0, tz + Math.sin(a) * len * 0.75};
            // bezier must return at least 13 points here, or the copy below throws.
            double[][] arc = bezier(p0, p1, p2, p3, 3.6, 1.6, 12);
            System.arraycopy(arc, 0, branches, i * 13, 13);
            // A tip is {x, y, z, clump radius}, and adam() reads it in that order.
            tips[i] = new double[]{p3[0], tierY + 3.0, p3[2], 6.0 + 2.0 * plan.hash(i, 3, 1104)};
        }
        int nr = 6;
        // Nine slots per root, matching the 8-segment curve below.
        double[][] roots = new double[nr * 9][];
        for (int i = 0; i < nr; i++) {                      // roots spread out and down into the ground
            double a = i * Math.PI * 2.0 / nr + plan.hash(i, 4, 1105) * 0.5;
            double len = trunk + 10.0 * S;
            // Roots start inside the trunk, three above the base, and end one below it at trunk +
            // 10 × S, so they dip into the ground.
            double[] p0 = {tx + Math.cos(a) * trunk * 0.6, base + 3.0, tz + Math.sin(a) * trunk * 0.6};
            double[] p3 = {tx + Math.cos(a) * len, base - 1.0, tz + Math.sin(a) * len};
            double[] p1 = {tx + Math.cos(a) * (trunk + 2.0), base + 2.0, tz + Math.sin(a) * (trunk + 2.0)};
            double[] p2 = {tx + Math.cos(a) * (len - 4.0), base, tz + Math.sin(a) * (len - 4.0)};
            System.arraycopy(bezier(p0, p1, p2, p3, 2.6, 0.9, 8), 0, roots, i * 9, 9);
        }
        // The crown is 13 × S thick, capped at 16.
        Adam adam = new Adam(tx, tz, trunk, height, crown, Math.min(16.0, 13.0 * S),
                branches, tips, roots, tierY, tier);
        // decorate() and drawPiece() cast plan.extra back to Adam, so design() must have run
        // before them.
        plan.extra = adam;
        // Covers the crown and the tier with its ragged rim (drawn out to tier + 8), plus 4.
        // Radius 100 gives max(40, 56) + 4 = 60.
        int reach = (int) Math.ceil(Math.max(crown, tier + 8.0)) + 4;
        plan.addPiece(new IslandPlan.Piece(ADAM, tx, tz, base, 0, 0, height, plan.headingAlongX(), 0, reach));

        // The shrine, on the far side of the island from the tree.
        double shrineU = 0.40 * plan.radius;
        plan.placeShrine(plan.worldX(shrineU, 0.0), plan.worldZ(shrineU, 0.0), 14.0);
        // circle() draws nothing beyond 13.5, inside the 14 given here.
        plan.addPiece(new IslandPlan.Piece(CIRCLE, plan.shrineX, plan.shrineZ, plan.shrineY,
                0, 0, 0, plan.headingAlongX(), 0, 14));

        plan.approachFrom(tx, tz, 15);

        // Houses in two lanes on either side of the island's axis.
        boolean axis = plan.headingAlongX();
        int houses = 0, houseCap = plan.radius >= 160 ? 9 : 5;
        // Steps of 17 along the axis. At each step, each side tries the near lane (24) first, then
        // the far lane (42), and stops at the first house built.
        for (double u = -0.40 * plan.radius; u < 0.60 * plan.radius && houses < houseCap; u += 17.0) {
            for (int side = -1; side <= 1 && houses < houseCap; side += 2)
                for (double v : new double[]{24.0, 42.0}) {
                    int hx = plan.worldX(u, side * v), hz = plan.worldZ(u, side * v);
                    if (tryHouse(this, plan, hx, hz, 13, 23, 9, axis, 2)) { houses++; break; }
                }
        }

        // Giant swords and axes stuck in the ground, away from the tree.
        int weapons = 0;
        // There are at most 40 tries, so fewer weapons than the cap can appear.
        for (int i = 0; i < 40 && weapons < (plan.radius >= 160 ? 12 : 6); i++) {
            double ang = plan.hash(i, 5, 1106) * Math.PI * 2.0;
            double dist = plan.radius * (0.20 + 0.55 * plan.hash(i, 6, 1107));
            int wx = plan.cx + (int) Math.round(Math.cos(ang) * dist);
            int wz = plan.cz + (int) Math.round(Math.sin(ang) * dist);
            // Skip spots that are unbuildable, crowded, or within trunk + 16 of the tree's centre.
            if (!buildable(plan, wx, wz) || !plan.free(wx, wz, 4.0) || dist(wx, wz, tx, tz) < trunk + 16.0) continue;
            boolean axe = plan.hash(i, 7, 1108) < 0.35;
            // The height is 12 plus up to 6 from the hash, with a random heading; i is passed
            // along.
            plan.addPiece(new IslandPlan.Piece(axe ? AXE : SWORD, wx, wz, 0, 0, 0,
                    12 + (int) (6.0 * plan.hash(i, 8, 1109)), plan.hash(i, 9, 1110) < 0.5, i, 5));
            plan.addPad(wx, wz, 1.5, 2.0);
            weapons++;
        }

        // Half-buried rib cages.
        int ribs = 0;
        // Same scheme as the weapons, with 24 tries and a cap of 4 or 2.
        for (int i = 0; i < 24 && ribs < (plan.radius >= 160 ? 4 : 2); i++) {
            double ang = plan.hash(i, 10, 1111) * Math.PI * 2.0;
            double dist = plan.radius * (0.30 + 0.40 * plan.hash(i, 11, 1112));
            int rx = plan.cx + (int) Math.round(Math.cos(ang) * dist);
            int rz = plan.cz + (int) Math.round(Math.sin(ang) * dist);
            if (!buildable(plan, rx, rz) || !plan.free(rx, rz, 12.0) || dist(rx, rz, tx, tz) < trunk + 18.0) continue;
            IslandPlan.Pad pad = plan.addPad(rx, rz, 11.0, 4.0);
            // A length of 21 (half 10) and a half-width of 7; ribs() reads them back as l() and
            // h().
            plan.addPiece(new IslandPlan.Piece(RIBS, rx, rz, pad.y(),
                    0, 21, 7, plan.hash(i, 12, 1113) < 0.5, i, 12));
            ribs++;
        }
    }

    @Override
    protected int terrain(WorldGenLevel level, RandomSource random, IslandPlan plan, int x, int z) {
        int top = plan.ground(x, z);
        // No ground in this column: pass the marker on and draw nothing.
        if (top == Integer.MIN_VALUE) return Integer.MIN_VALUE;
        FeatureTerrain.clearAbove(level, x, z, top, 40);
        double t = coastT(plan, x, z, 0.87, 0.08);
        double h = plan.hash(x, z, 1120);
        BlockState surface, under;
        // The beach band and any ground within one block of sea level take the shore mix.
        if (t > 0.9 || top <= plan.sea + 1) {
            surface = h < 0.5 ? Blocks.f_49994_.m_49966_()
                    : h < 0.8 ? Blocks.f_50069_.m_49966_() : Blocks.f_50127_.m_49966_();
            under = Blocks.f_50069_.m_49966_();
        } else {
            surface = h < 0.35 ? Blocks.f_50127_.m_49966_()
                    : h < 0.55 ? Blocks.f_50599_.m_49966_().m_61124_(SnowyDirtBlock.f_56637_, true)
                    : h < 0.65 ? Blocks.f_50546_.m_49966_()
                    : Blocks.f_50440_.m_49966_().m_61124_(SnowyDirtBlock.f_56637_, true);
            under = Blocks.f_50493_.m_49966_();
        }
        set(level, x, top, z, surface);
        FeatureTerrain.fillBelow(level, x, z, top, under);
        return top;
    }

    @Override
    protected BlockState shrineTile(IslandPlan plan, int x, int z) {
        double h = plan.hash(x, z, 1121);
        return h < 0.5 ? Blocks.f_152551_.m_49966_()
                : h < 0.8 ? Blocks.f_152589_.m_49966_()
                : Blocks.f_152594_.m_49966_();
    }

    /**
     * decorate() reads only this tree's log and leaves; it sets the sizes per tree.
     */
    private static final Tree SPRUCE =
            new Tree(log(Blocks.f_50000_), leaves(Blocks.f_50051_), 10, 0.0, 0.0, 3.5, 0.0, 1);

    /** Depth of the cave floor below the tree's base. */
    private static final int CAVE_DEPTH = 46;
    private static final double CAVE_DOME = 18.0;
    /** Height descended per full turn of the stair around the root. */
    private static final double STAIR_PITCH = 12.0;

    @Override
    protected void decorate(WorldGenLevel level, IslandPlan plan, int x, int z, int top) {
        double t = coastT(plan, x, z, 0.87, 0.08);
        Adam adam = (Adam) plan.extra;
        // Spruce woods, kept off the coast, off reserved ground and away from the trunk.
        cells(plan, x, z, 8, 5, 1130, 0.6, (tx, tz, r) -> {
            if (coastT(plan, tx, tz, 0.87, 0.08) > 0.86 || plan.reserved(tx, tz, 4.0)) return;
            // Woods start past trunk + 12, outside the flare at trunk + 6.
            if (dist(tx, tz, adam.x(), adam.z()) < adam.trunk() + 12.0) return;
            boolean tall = r < 0.15;
            Tree tree = new Tree(SPRUCE.log(), SPRUCE.leaf(),
                    (tall ? 16 : 8) + (int) (6.0 * r), tall ? 1.0 : 0.0, tall ? 0.5 : 0.0,
                    tall ? 5.0 : 3.0 + r, 0.0, 1);
            tree(level, plan, x, z, tx, tz, plan.ground(tx, tz), tree);
        });
        // No ground cover on the beach or on reserved ground.
        if (t > 0.9 || plan.reserved(x, z, 0.0)) return;
        double h = plan.hash(x, z, 1131);
        // Thresholds: 45% get a snow layer of 1 or 2, then 5%, 1% and 0.5% for the rarer covers.
        if (h < 0.45) setIfAir(level, x, top + 1, z,
                Blocks.f_50125_.m_49966_().m_61124_(SnowLayerBlock.f_56581_, 1 + (int) (plan.hash(x, z, 1132) * 2.0)));
        else if (h < 0.50) setIfAir(level, x, top + 1, z, Blocks.f_50035_.m_49966_());
        else if (h < 0.51) setIfAir(level, x, top + 1, z, Blocks.f_50685_.m_49966_());
        else if (h < 0.515) setIfAir(level, x, top + 1, z, Blocks.f_50079_.m_49966_());
    }

    @Override
    protected void drawPiece(WorldGenLevel level, RandomSource random, IslandPlan plan,
                             IslandPlan.Piece p, int x, int z, int top) {
        switch (p.kind()) {
            case ADAM -> adam(level, plan, (Adam) plan.extra, p, x, z);
            case SWORD -> sword(level, plan, p, x, z);
            case AXE -> axe(level, plan, p, x, z);
            case RIBS -> ribs(level, p, x, z);
            case CIRCLE -> circle(level, plan, p, x, z);
            default -> super.drawPiece(level, random, plan, p, x, z, top);
        }
    }

    /** The great tree: roots, trunk, branches, tier, cave, crown and leafy branch tips. */
    private static void adam(WorldGenLevel level, IslandPlan plan, Adam a, IslandPlan.Piece p, int x, int z) {
        int base = p.y();
        double d = dist(x, z, a.x(), a.z());
        BlockState dark = Blocks.f_50043_.m_49966_();
        BlockState spruce = Blocks.f_50012_.m_49966_();
        tube(level, x, z, a.roots(), dark);
        // The trunk, flaring out at its foot.
        if (d <= a.trunk() + 6.0) {
            for (int y = base - 3; y <= base + a.height(); y++) {
                // The flare is trunk + 6 at the base, about trunk + 2.2 five blocks up, and nearly
                // the bare trunk by fifteen.
                double radius = a.trunk() + 6.0 * Math.exp(-(y - base) / 5.0);
                // Mixing y into the hash makes the bark pattern change with height.
                if (d <= radius) set(level, x, y, z, plan.hash(x + y * 13, z, 1140) < 0.3 ? spruce : dark);
            }
        }
        double[][] branches = a.branches();
        tube(level, x, z, branches, dark);

        // The tier and cave run after the trunk and branches, so their stair, passage and hall
        // clearing cut through them.
        if (d <= a.tier() + 8.0) tier(level, plan, a, base, x, z, d);
        if (d <= caveR(plan) + 3.0) underworld(level, plan, a, base, x, z, d);

        // The crown: a thinned leaf dome over the top of the trunk, sparser at its edge.
        BlockState leafA = leaves(Blocks.f_50055_), leafB = leaves(Blocks.f_50051_);
        double top = base + a.height() + 4.0;
        if (d <= a.crown()) {
            // A half-ellipse profile: full crownHeight over the trunk, zero at the crown's edge.
            // It spans 0.6 × thickness below top and thickness above.
            double thickness = a.crownHeight() * Math.sqrt(1.0 - (d * d) / (a.crown() * a.crown()));
            int y0 = (int) Math.round(top - thickness * 0.6), y1 = (int) Math.round(top + thickness);
            for (int y = y0; y <= y1; y++)
                if (plan.hash(x + y * 7, z, 1141) < (d > a.crown() - 3.0 ? 0.35 : 0.08)) continue;
                else setIfAir(level, x, y, z, plan.hash(x, z + y, 1142) < 0.7 ? leafA : leafB);
        }
        // Leaf clumps at the branch tips, kept off the hall.
        boolean roofed = inHall(a, x, z, 1);
        for (double[] tip : a.tips()) {
            if (roofed) break;
            double ex = x - tip[0], ez = z - tip[2];
            double er = ex * ex + ez * ez;
            if (er > tip[3] * tip[3]) continue;
            // Clumps are spheres squashed to 0.6 of their height.
            double hh = Math.sqrt(tip[3] * tip[3] - er) * 0.6;
            for (int y = (int) Math.round(tip[1] - hh); y <= (int) Math.round(tip[1] + hh); y++)
                if (plan.hash(x + y * 5, z, 1143) < 0.15) continue;
                else setIfAir(level, x, y, z, plan.hash(x, z + y, 1144) < 0.6 ? leafA : leafB);
        }
    }

    /** The tier's ragged rim radius. */
    private static double tierEdge(IslandPlan plan, Adam a, int x, int z) {
        return a.tier() + FeatureTerrain.fbm(plan.seed, x, z, 0.05, 2, 1160) * 5.0;
    }

    /** The tier's floor height, rolling gently. */
    private static int tierTop(IslandPlan plan, Adam a, int x, int z) {
        return a.tierY() + (int) Math.round(FeatureTerrain.fbm(plan.seed, x, z, 0.06, 2, 1161) * 2.0);
    }

    /** The hall's center x, out from the trunk on the tier. */
    private static int hallX(Adam a) {
        // Radius 100 gives trunk 8.5 and tier 48, so the hall centre sits 30 blocks east of the
        // trunk.
        return a.x() + (int) Math.round(a.trunk() + a.tier() * 0.45);
    }

    private static boolean inHall(Adam a, int x, int z, int grow) {
        // Half-sizes 9 and 6 match hall(). grow widens the box for the leaf, flattening and tree
        // checks.
        return Math.abs(x - hallX(a)) <= 9 + grow && Math.abs(z - a.z()) <= 6 + grow;
    }

    /** True if (x,z) is where one of the waterfalls leaves the rim. */
    private static boolean fall(Adam a, int x, int z) {
        for (int i = 0; i < FALLS; i++) {
            double ang = i * Math.PI * 2.0 / FALLS + 0.9;
            // Each waterfall is the single rounded column on the circle of radius tier − 4. There
            // are six, 60° apart, starting at 0.9 rad.
            if (x == a.x() + (int) Math.round(Math.cos(ang) * (a.tier() - 4.0))
                    && z == a.z() + (int) Math.round(Math.sin(ang) * (a.tier() - 4.0))) return true;
        }
        return false;
    }

    /** One tier column: the stair around the trunk, waterfalls, the floor, the hall and the greenery. */
    private static void tier(WorldGenLevel level, IslandPlan plan, Adam a,
                             int base, int x, int z, double d) {
        BlockState dark = Blocks.f_50043_.m_49966_();
        BlockState leaf = leaves(Blocks.f_50055_);
        BlockState planks = Blocks.f_50741_.m_49966_();

        // The stair: a band of plank steps spiraling around the trunk up to the tier.
        if (d > a.trunk() - 0.5 && d <= a.trunk() + 4.5) {
            // Maps atan2's −π..π onto a turn fraction in [0, 1); adding 2π before the modulo keeps
            // it non-negative.
            double turn = (((Math.atan2(z - a.z(), x - a.x()) + Math.PI * 2) % (Math.PI * 2)) / (Math.PI * 2));
            for (int n = 0; ; n++) {
                // Each extra turn n raises the step by RAMP_PITCH. With turn 0.5, the steps in
                // this column sit at base + 14, base + 40, base + 66 and so on.
                int sy = base + 1 + (int) Math.round((turn + n) * RAMP_PITCH);
                // Steps stop one block above the tier floor, so the last one meets it.
                if (sy > a.tierY() + 1) break;
                // The half-block ring hugging the trunk gets no steps, only an occasional block
                // two above the step height.
                if (d > a.trunk() + 0.5) {
                    set(level, x, sy, z, planks);                   // the step
                    // Three blocks of headroom. Near the foot this also carves the stair through
                    // the trunk's flare.
                    for (int y = 1; y <= 3; y++) set(level, x, sy + y, z, Blocks.f_50016_.m_49966_());
                    // A rail along the outer edge of the steps.
                    if (d > a.trunk() + 4.5 - 1.0 && sy < a.tierY() - 1)
                        set(level, x, sy + 1, z, Blocks.f_50479_.m_49966_());
                } else if (plan.hash(x, z + sy, 1162) < 0.35)
                    set(level, x, sy + 2, z, Blocks.f_50701_.m_49966_());
            }
            // Stair columns take no tier floor, which leaves the stairwell open.
            return;
        }

        double edge = tierEdge(plan, a, x, z);
        if (d > edge) return;                                       // open air outside the rim
        int top = tierTop(plan, a, x, z);

        // Waterfalls: a source on the tier and flowing water down to the ground.
        if (fall(a, x, z)) {
            int ground = plan.ground(x, z);
            // Without ground, the water runs down to sea level.
            int floor = ground == Integer.MIN_VALUE ? plan.sea : ground;
            set(level, x, top, z, Blocks.f_49990_.m_49966_());
            // Level 8 makes the water below a falling flow.
            BlockState flow = Blocks.f_49990_.m_49966_().m_61124_(LiquidBlock.f_54688_, 8);
            for (int y = top - 1; y > floor; y--) set(level, x, y, z, flow);
            return;
        }

        boolean hall = inHall(a, x, z, 0);
        // The hall and a two-block surround share one flat floor at tierY.
        if (hall || inHall(a, x, z, 2)) top = a.tierY();           // one level across the hall and its surround
        // The slab of the tier: thicker toward the trunk, leaves at the rim.
        int depth = 3 + (int) Math.round(7.0 * (1.0 - d / edge));
        boolean rim = d > edge - 3.0;
        for (int y = top - depth; y < top - 2; y++)
            set(level, x, y, z, plan.hash(x + y * 3, z, 1163) < 0.3 ? dark : leaf);
        if (plan.hash(x, z, 1166) < 0.012) set(level, x, top - depth, z, Blocks.f_50701_.m_49966_());
        set(level, x, top - 2, z, rim ? leaf : Blocks.f_50493_.m_49966_());
        set(level, x, top - 1, z, rim ? leaf : Blocks.f_50493_.m_49966_());

        // Hall columns take no surface, railing or plants.
        if (hall) { hall(level, plan, a, x, z, top); return; }

        double h = plan.hash(x, z, 1164);
        set(level, x, top, z, rim ? leaf
                : h < 0.12 ? Blocks.f_152544_.m_49966_()
                : h < 0.20 ? Blocks.f_50599_.m_49966_() : Blocks.f_50440_.m_49966_());
        // A railing around the stairwell, open where the top step arrives.
        if (d <= a.trunk() + 4.5 + 1.2) {
            // Only the ring from trunk + 4.5 to trunk + 5.7 gets here, because stair columns
            // returned earlier.
            double turn = (((Math.atan2(z - a.z(), x - a.x()) + Math.PI * 2) % (Math.PI * 2)) / (Math.PI * 2));
            // The turn fraction at which the stair reaches the tier. tierY − base = 60 gives 59 /
            // 26 = 2.27, so 0.27.
            double stepTurn = ((a.tierY() - base - 1) / RAMP_PITCH) % 1.0;
            double gap = Math.abs(turn - stepTurn);
            // The distance is measured both ways round the circle. Within 0.09 of a turn (about
            // 32°) of the arriving step, the railing is left out.
            if (Math.min(gap, 1.0 - gap) > 0.09)             // keep one side open: the exit
                set(level, x, top + 1, z, Blocks.f_50479_.m_49966_());
            // Railing columns get no trees or flowers.
            return;
        }
        if (rim) { if (h < 0.5) set(level, x, top + 1, z, leaf); return; }

        // Trees on the tier, clear of the stairwell, the rim, the hall and the waterfalls.
        cells(plan, x, z, 9, 6, 1165, 0.7, (tx, tz, r) -> {
            double td = dist(tx, tz, a.x(), a.z());
            // Trees stay 4 clear of the stair band, 6 inside the rim, 4 from the hall, and off the
            // waterfalls.
            if (td < a.trunk() + 4.5 + 4.0 || td > tierEdge(plan, a, tx, tz) - 6.0
                    || inHall(a, tx, tz, 4) || fall(a, tx, tz)) return;
            boolean giant = r < 0.2;
            Tree tree = new Tree(log(Blocks.f_49999_), leaves(giant ? Blocks.f_50055_ : Blocks.f_50050_),
                    (giant ? 11 : 6) + (int) (5.0 * r), giant ? 1.0 : 0.0, 0.0, giant ? 5.0 : 3.2,
                    giant ? 4.0 : 3.0, 0);
            tree(level, plan, x, z, tx, tz, tierTop(plan, a, tx, tz), tree);
        });
        if (h > 0.55 && h < 0.75)
            setIfAir(level, x, top + 1, z, h < 0.60 ? Blocks.f_50035_.m_49966_() : Blocks.f_50034_.m_49966_());
        else if (h > 0.985) {
            setIfAir(level, x, top + 1, z, h < 0.992 ? Blocks.f_50112_.m_49966_() : Blocks.f_50115_.m_49966_());
        }
    }

    /** The hall on the tier: checkered floor, walls with a doorway and windows, a raised roof. */
    private static void hall(WorldGenLevel level, IslandPlan plan, Adam a, int x, int z, int top) {
        int lx = x - hallX(a), lz = z - a.z();
        int halfX = 9, halfZ = 6;
        // The walls are the box's outer ring: |lx| = 9 on the short ends, |lz| = 6 on the long
        // sides.
        boolean wallX = Math.abs(lx) == halfX, wallZ = Math.abs(lz) == halfZ;
        set(level, x, top, z,
                Math.abs(lx) % 4 == 2 && Math.abs(lz) % 4 == 2 ? Blocks.f_50701_.m_49966_()
                : ((lx + lz) & 1) == 0 ? Blocks.f_50741_.m_49966_() : Blocks.f_50745_.m_49966_());
        // The ceiling rises toward the middle of the hall.
        int ridge = top + 9 + (halfZ - Math.abs(lz)) / 2;
        // Clearing up to the ridge removes any tree, leaf clump or branch inside the hall.
        for (int y = top + 1; y <= ridge; y++) set(level, x, y, z, Blocks.f_50016_.m_49966_());
        if (wallX || wallZ) {
            // A doorway three wide and five high in each short end. The skipped blocks stay air
            // from the clearing above.
            boolean porch = wallX && Math.abs(lz) <= 1;             // the doorway
            // Windows fill top + 3..top + 5: on the long sides where |lx| % 4 == 2, and on the
            // ends at |lz| = 3.
            boolean window = !porch && ((wallZ && Math.abs(lx) % 4 == 2) || (wallX && Math.abs(lz) == 3));
            for (int y = top + 1; y <= top + 8; y++) {
                if (porch && y <= top + 5) continue;
                set(level, x, y, z, window && y >= top + 3 && y <= top + 5
                        ? Blocks.f_50016_.m_49966_()
                        : (wallX && wallZ) ? Blocks.f_50005_.m_49966_() : Blocks.f_50000_.m_49966_());
            }
        }
        set(level, x, ridge, z, Blocks.f_50745_.m_49966_());       // the roof
        // The gable ends close the space between the walls and the roof.
        if (wallX) for (int y = top + 9; y < ridge; y++)
            set(level, x, y, z, Blocks.f_50741_.m_49966_());
        // The centre first, then its 3 × 3 ring, then lanterns where |lx| is 3 or 9 and |lz| = 3;
        // earlier branches win.
        if (lx == 0 && lz == 0) {
            set(level, x, top, z, Blocks.f_50134_.m_49966_());
            set(level, x, top + 1, z, Blocks.f_50083_.m_49966_());
        } else if (Math.abs(lx) <= 1 && Math.abs(lz) <= 1) {
            set(level, x, top, z, Blocks.f_152551_.m_49966_());
        }
        else if (Math.abs(lx) % 6 == 3 && Math.abs(lz) == 3) {
            // Lanterns hanging under the roof.
            set(level, x, ridge - 1, z, hangingLantern());
        }
        else if (Math.abs(lx) == 6 && lz == 0)                          // a top slab
            set(level, x, top + 1, z, Blocks.f_50399_.m_49966_()
                    .m_61124_(SlabBlock.f_56353_, SlabType.TOP));
    }

    /** The cave's radius: 0.3 of the island's radius, between 30 and 60. */
    private static double caveR(IslandPlan plan) {
        // Radius 100 gives 30; radius 200 gives 60.
        return Math.max(30.0, Math.min(60.0, 0.30 * plan.radius));
    }

    /** The radius of the root column that runs down into the cave. */
    private static double rootR(Adam a) {
        return Math.max(3.0, a.trunk() * 0.30);
    }

    /** The x of Loki's platform, east of the root in the cave. */
    private static int lokiX(IslandPlan plan, Adam a) {
        return a.x() + (int) Math.round(caveR(plan) * 0.45);
    }

    /**
     * The cave under the tree: an entrance passage west of the trunk, a stair
     * spiraling down around the root column, a vaulted chamber with a frozen lake,
     * Loki's chained platform, a ring of posts, a skull and scattered growths.
     */
    private static void underworld(WorldGenLevel level, IslandPlan plan, Adam a,
                                   int base, int x, int z, double d) {
        double cave = caveR(plan);
        int floor = base - CAVE_DEPTH;
        double r = rootR(a);
        BlockState wood = Blocks.f_50043_.m_49966_();
        BlockState shell = Blocks.f_152550_.m_49966_(), air = Blocks.f_50016_.m_49966_();
        int dx = x - a.x(), dz = z - a.z(), lx = x - lokiX(plan, a);

        // The way in: a short passage west of the trunk, framed at its mouth.
        double flare = a.trunk() + 7.0;
        // The passage runs west from just outside the root stair (r + 3) to one past the flare. It
        // is five wide, with frame columns at |dz| = 2, and its floor is at base, level with the
        // stair's top step.
        if (dx < 0 && -dx > r + 3.0 && -dx <= flare + 1.0 && Math.abs(dz) <= 2) {
            boolean frame = Math.abs(dz) == 2;
            // The mouth is the last two columns, from flare − 1 to flare + 1.
            boolean mouth = -dx > flare - 1.0;
            if (!frame) {
                set(level, x, base, z, Blocks.f_152559_.m_49966_());
                for (int c = 1; c <= 3; c++) set(level, x, base + c, z, air);
                if (mouth) {
                    set(level, x, base + 4, z, dz == 0 ? Blocks.f_152593_.m_49966_() : Blocks.f_152589_.m_49966_());
                    if (dz == 0) set(level, x, base + 5, z, Blocks.f_50310_.m_49966_());
                }
            } else if (mouth) {
                for (int c = 1; c <= 4; c++) set(level, x, base + c, z, Blocks.f_152589_.m_49966_());
                set(level, x, base + 5, z, Blocks.f_50682_.m_49966_());
            }
        }

        // The root column and the stair spiraling down around it.
        if (d <= r + 3.5) {
            // The solid root runs from just above the cave floor to three below the base. Columns
            // inside it take nothing else.
            if (d <= r + 0.5) {
                for (int y = floor + 1; y <= base - 3; y++) set(level, x, y, z, wood);
                return;
            }
            // A turn fraction in [0, 1) that is 0 due west (dx < 0, dz = 0), so the highest step,
            // at y = base, lies where the passage ends.
            double ang = ((Math.atan2(dz, dx) + Math.PI) % (Math.PI * 2)) / (Math.PI * 2);
            for (int n = 0; ; n++) {
                // The stair descends STAIR_PITCH per turn, so the 46-block drop takes just under
                // four turns.
                int y = base - (int) Math.round((ang + n) * STAIR_PITCH);
                if (y < floor + 1) break;
                set(level, x, y, z, Blocks.f_152559_.m_49966_());
                for (int c = 1; c <= 3; c++) set(level, x, y + c, z, air);
                // The outer edge of the stair gets a block one above every fifth level.
                if (d > r + 2.6 && Math.floorMod(y, 5) == 0)
                    set(level, x, y + 1, z, Blocks.f_50682_.m_49966_());
            }
        }
        // Nothing of the cave lies beyond two blocks past its radius.
        if (d > cave + 2.0) return;

        double depth = Math.min(1.0, d / cave);
        // The roof is a dome, floor + 24 at the centre falling to floor + 6 at the wall. At d =
        // 0.6 × cave it is floor + 6 + 14 = floor + 20.
        int roofY = floor + 6 + (int) Math.round(18.0 * Math.sqrt(Math.max(0.0, 1.0 - depth * depth)));

        // The wall around the chamber.
        if (d > cave) {
            // The wall ring from cave to cave + 2, from floor − 1 to floor + 9.
            for (int y = floor - 1; y <= floor + 9; y++) set(level, x, y, z, shell);
            return;
        }
        // Stair-band columns keep their steps: no clearing, roof cap or floor block there.
        boolean track = d <= r + 3.5;            // the stair column is left as built
        set(level, x, floor - 1, z, shell);
        if (!track) {
            set(level, x, roofY + 1, z, shell);   // roof cap
            set(level, x, roofY + 2, z, shell);
            for (int y = floor + 1; y <= roofY; y++) set(level, x, y, z, air);
        }
        double warp = FeatureTerrain.fbm(plan.seed, x, z, 0.09, 2, 1170);
        double h = plan.hash(x, z, 1171);

        // The frozen lake on the west side, and a mixed floor elsewhere.
        double lakeL = Math.sqrt(Math.pow(dx + cave * 0.5, 2) + (double) dz * dz);
        // The lake is centred half the cave radius west of the trunk, with a noisy edge at 0.30 ×
        // cave plus 4 × warp.
        boolean lake = lakeL < cave * 0.30 + warp * 4.0;
        BlockState groundB = lake ? (h < 0.5 ? Blocks.f_50568_.m_49966_() : Blocks.f_50354_.m_49966_())
                : warp < -0.3 ? Blocks.f_50135_.m_49966_() : warp < 0.05 ? Blocks.f_50136_.m_49966_()
                : warp < 0.35 ? Blocks.f_50730_.m_49966_() : Blocks.f_50137_.m_49966_();
        if (!track) set(level, x, floor, z, groundB);

        // Loki's platform: a round floor with posts, four arms that hold the chains
        // and blocks at their ends.
        int wallLen = 5, doorY = floor + 2 + 3;
        double wd = Math.sqrt((double) lx * lx + (double) dz * dz);
        if (wd <= 7.5) {
            set(level, x, floor + 1, z,
                    wd > 6.4 ? Blocks.f_50706_.m_49966_()
                            : ((lx + dz) & 1) == 0 ? Blocks.f_50735_.m_49966_()
                            : Blocks.f_50736_.m_49966_());
            int ax = Math.abs(lx), az = Math.abs(dz);
            // Eight posts near the platform's rim: four on the axes at 7 and four diagonal at (5,
            // 5).
            if ((ax == 7 && az == 0) || (ax == 0 && az == 7) || (ax == 5 && az == 5))
                set(level, x, floor + 2, z, Blocks.f_50682_.m_49966_());
            // Arms run along x (handrail) and along z (stairs) from the platform centre.
            boolean handrail = (dz == 0 && lx != 0), stairs = (lx == 0 && dz != 0);
            int seam = Math.abs(lx) + Math.abs(dz);
            // At distance 5 along an arm, a post rises to doorY. Distances 2 to 4 get a chain at
            // doorY, aligned with the arm.
            if ((handrail || stairs) && seam == wallLen) {              // the post at the end of an arm
                for (int y = floor + 2; y < doorY; y++)
                    set(level, x, y, z, Blocks.f_50734_.m_49966_());
                set(level, x, doorY, z, Blocks.f_50729_.m_49966_());
            } else if ((handrail || stairs) && seam >= 2 && seam < wallLen) {
                set(level, x, doorY, z, Blocks.f_50184_.m_49966_()
                        .m_61124_(ChainBlock.f_55923_, handrail ? Direction.Axis.X : Direction.Axis.Z));
            }
            else if (lx == 0 && dz == 0) {
                // A chain hangs from the roof down over Loki, who is chained to the centre.
                for (int y = floor + 9; y <= roofY; y++)
                    set(level, x, y, z, Blocks.f_50184_.m_49966_());
                // Only the centre column spawns the entity, so each draw of the platform adds one
                // Loki. A null result is skipped.
                CaptainEntity loki = RTLEntities.CAPTAIN.get().m_20615_(level.m_6018_());
                if (loki != null) {
                    loki.setVariant(CaptainEntity.Variant.LOKI);
                    // Yaw is 90 or 0, depending on the island's heading.
                    loki.m_7678_(x + 0.5, floor + 2.0, z + 0.5,
                            plan.headingAlongX() ? 90.0F : 0.0F, 0.0F);
                    loki.chain(new BlockPos(x, floor + 2, z));
                    loki.m_6593_(Component.m_237115_("roadtolaughtale.boss.loki"));
                    loki.m_20340_(true);
                    level.m_7967_(loki);
                }
            }
            // Platform columns take no posts, skull or growths.
            return;
        }
        if (track) return;
        // A ring of twelve posts around the chamber.
        double ringR = cave * 0.78;
        for (int i = 0; i < 12; i++) {
            double ang = i * Math.PI / 6.0 + 0.26;
            if (dx == (int) Math.round(Math.cos(ang) * ringR) && dz == (int) Math.round(Math.sin(ang) * ringR)) {
                set(level, x, floor + 1, z, Blocks.f_50734_.m_49966_());
                set(level, x, floor + 2, z, Blocks.f_50734_.m_49966_());
                set(level, x, floor + 3, z, Blocks.f_50684_.m_49966_());
                return;
            }
        }

        // A giant skull on the south side, with eye holes and teeth.
        int apex = (int) Math.round(cave * 0.5), skx = dx, skz = dz - apex;
        if (Math.abs(skx) <= 4 && Math.abs(skz) <= 4) {
            double s = 4.6, er = Math.sqrt((double) skx * skx + (double) skz * skz);
            for (int c = 1; c <= 8; c++) {
                // The slice radius at layer c is 4.6 at c = 4, about 3.5 at c = 1 and 2.3 at c =
                // 8.
                double rr = s * Math.sqrt(Math.max(0.0, 1.0 - Math.pow((c - 4.0) / s, 2)));
                // Only a 1.3-block shell is kept, except the top layer c = 8, which is solid.
                if (er > rr || (er < rr - 1.3 && c < 8)) continue;
                // Eye holes and tooth gaps are on the north face (skz < 0).
                boolean eye = skz < 0 && Math.abs(skx) >= 1 && Math.abs(skx) <= 2 && (c == 4 || c == 5);
                boolean module = skz < 0 && c == 1 && (skx & 1) == 0;                                          // gaps between the teeth
                set(level, x, floor + c, z, eye ? air : module ? air : Blocks.f_50453_.m_49966_());
            }
            if (skx == 0 && skz == 0)
                set(level, x, floor + 1, z, Blocks.f_50684_.m_49966_());
            return;
        }

        // Scattered growths on the floor and hanging from the roof.
        if (!lake && h < 0.014) {
            int tall = 1 + (int) (2.0 * plan.hash(x, z, 1172));
            for (int y = 1; y <= tall; y++)
                set(level, x, floor + y, z, (plan.hash(x + y, z, 1173) < 0.4
                        ? Blocks.f_50607_ : Blocks.f_50609_).m_49966_());
            if (plan.hash(x, z, 1174) < 0.5)
                set(level, x, floor + tall + 1, z, Blocks.f_50310_.m_49966_());
        } else if (h > 0.975) {
            int tall = 1 + (int) (2.5 * plan.hash(x, z, 1175));
            for (int y = 1; y <= tall; y++) set(level, x, floor + y, z, Blocks.f_50453_.m_49966_());
        } else if (h > 0.93 && h < 0.955) {
            // The hanging length is 2 plus a hash share of 0.4 of the room height, and it never
            // comes within four blocks of the floor.
            int dip = 2 + (int) (plan.hash(x, z, 1176) * Math.max(1.0, (roofY - floor) * 0.4));
            for (int y = 0; y < dip && roofY - y > floor + 4; y++) {
                set(level, x, roofY - y, z, Blocks.f_220833_.m_49966_());
            }
            if (plan.hash(x, z, 1177) < 0.7 && roofY - dip > floor + 4)      // a hanging lantern
                set(level, x, roofY - dip, z, Blocks.f_50682_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
        }
        // Rare ice spires on the frozen lake.
        else if (lake && h > 0.90 && h < 0.91) {
            for (int y = 1; y <= 3 + (int) (plan.hash(x, z, 1178) * 4.0); y++) set(level, x, floor + y, z, Blocks.f_50354_.m_49966_());
        }
    }

    /** A giant sword stuck blade-down in the ground. */
    private static void sword(WorldGenLevel level, IslandPlan plan, IslandPlan.Piece p, int x, int z) {
        // a runs along the piece's heading and b across it. Everything sits in one vertical plane,
        // b = 0, |a| ≤ 3.
        int a = p.alongX() ? x - p.x() : z - p.z(), b = p.alongX() ? z - p.z() : x - p.x();
        if (b != 0 || Math.abs(a) > 3) return;
        // Every column uses the ground at the piece's centre, so the sword stays straight on
        // sloped ground. The blade is three wide and buried three deep, from y − 3 to y + len.
        int y = plan.ground(p.x(), p.z()), len = p.h();
        // The blade, then the crossguard, then the grip and pommel.
        if (Math.abs(a) <= 1) fill(level, x, z, y - 3, y + len, a == 0 ? Blocks.f_50075_.m_49966_() : Blocks.f_50498_.m_49966_());
        set(level, x, y + len + 1, z, Blocks.f_50074_.m_49966_());
        // The grip (four blocks) and the pommel go on the centre line only; the crossguard below
        // them spans all seven columns.
        if (a == 0) {
            fill(level, x, z, y + len + 2, y + len + 5, Blocks.f_50004_.m_49966_());
            set(level, x, y + len + 6, z, Blocks.f_50074_.m_49966_());
        }
    }

    /** A giant axe: an upright handle with a rounded head on one side near its top. */
    private static void axe(WorldGenLevel level, IslandPlan plan, IslandPlan.Piece p, int x, int z) {
        int a = p.alongX() ? x - p.x() : z - p.z(), b = p.alongX() ? z - p.z() : x - p.x();
        // Only the plane b = 0 from a = −1 to 5; a = −1 draws nothing.
        if (b != 0 || a < -1 || a > 5) return;
        int y = plan.ground(p.x(), p.z()), len = p.h();
        // The handle goes on a = 0, buried two deep.
        if (a == 0) { fill(level, x, z, y - 2, y + len, Blocks.f_50009_.m_49966_()); return; }
        double cy = y + len - 3.0, r = 4.5;
        if (a < 1) return;
        // The head is a circle of radius 4.5 around cy, stretched by 0.4 + 0.12 × a. At a = 1 it
        // spans about ±2.3; at a = 5 it is a single block.
        double dy = Math.sqrt(Math.max(0.0, r * r - (a - 0.5) * (a - 0.5)));
        int top = (int) Math.round(cy - dy * (0.4 + a * 0.12)), bot = (int) Math.round(cy + dy * (0.4 + a * 0.12));
        // The outer columns, a ≥ 4, form the edge.
        fill(level, x, z, top, bot, a >= 4 ? Blocks.f_50075_.m_49966_()
                : Blocks.f_152555_.m_49966_());
    }

    /** A half-buried rib cage: a spine with a rib arching up every third block. */
    private static void ribs(WorldGenLevel level, IslandPlan.Piece p, int x, int z) {
        int along = p.alongX() ? x - p.x() : z - p.z(), across = p.alongX() ? z - p.z() : x - p.x();
        // l() is the cage's total length and h() its half-width.
        int halfLen = p.l() / 2, area = p.h();
        if (Math.abs(along) > halfLen || Math.abs(across) > area) return;
        int y = p.y();
        BlockState bone = Blocks.f_50453_.m_49966_();
        if (across == 0) set(level, x, y, z, bone);         // the spine
        // Ribs come every third block, at along = −9..9 for a length of 21.
        if (Math.floorMod(along, 3) == 0 && Math.abs(along) < halfLen) {
            // Ribs shrink toward the ends. With half 10, along 0 gives ribR 7, and along 9 gives k
            // 0.25 and ribR 4.9.
            double k = 1.0 - Math.abs(along) / (halfLen + 2.0), ribR = area * (0.6 + 0.4 * k);
            if (Math.abs(across) > ribR) return;
            double dz = Math.sqrt(ribR * ribR - across * across);
            int top = y + (int) Math.round(dz),
                    top2 = y + (int) Math.round(Math.sqrt(Math.max(0.0, ribR * ribR - (Math.abs(across) + 1) * (Math.abs(across) + 1))));
            // Filling down to the neighbouring column's height, never below y, keeps each rib's
            // arc continuous.
            fill(level, x, z, Math.min(top, Math.max(y, top2)), top, bone);
        }
    }

    /** The stone circle at the shrine: standing stones and lantern posts around a paved ring. */
    private static void circle(WorldGenLevel level, IslandPlan plan, IslandPlan.Piece p, int x, int z) {
        double dx = x - p.x(), dz = z - p.z(), d = Math.sqrt(dx * dx + dz * dz);
        int y = p.y();
        if (d > 13.5) return;
        // The ring from 7 to 13.5 is paved and cleared nine blocks up.
        if (d > 7.0) {                       // the paved outer ring, cleared above
            double h = plan.hash(x, z, 1150);
            set(level, x, y, z, h < 0.5 ? Blocks.f_152551_.m_49966_()
                    : h < 0.75 ? Blocks.f_49994_.m_49966_() : Blocks.f_50127_.m_49966_());
            fill(level, x, z, y + 1, y + 9, Blocks.f_50016_.m_49966_());
        }
        // Index 0 points toward plan.captainX/captainZ and is skipped, which leaves the gap on
        // that side.
        double approach = Math.atan2(plan.captainZ - p.z(), plan.captainX - p.x());
        int monoliths = 12;
        for (int i = 0; i < monoliths; i++) {
            double ang = approach + i * Math.PI * 2.0 / monoliths;
            double mx = p.x() + Math.cos(ang) * 11.0, mz = p.z() + Math.sin(ang) * 11.0;
            int ix = (int) Math.round(mx), iz = (int) Math.round(mz);
            // axisCut is a stone's exact centre column; only that column gets a cap.
            boolean axisCut = x == ix && z == iz;
            if (i == 0) continue;            // the gap facing the approach
            // Even indices 2..10 get a plus-shaped stone of five columns, 5 to 7 high, from y − 1.
            // Odd indices get a short post.
            if ((i & 1) == 0) {
                if (Math.abs(x - ix) + Math.abs(z - iz) <= 1) {
                    int height = 5 + (int) (plan.hash(i, 0, 1151) * 3.0);
                    fill(level, x, z, y - 1, y + height, plan.hash(x, z, 1152) < 0.3
                            ? Blocks.f_50079_.m_49966_() : Blocks.f_50222_.m_49966_());
                    if (axisCut) fill(level, x, z, y + height + 1, y + height + 1, Blocks.f_50225_.m_49966_());
                }
            } else if (axisCut) {
                fill(level, x, z, y + 1, y + 2, Blocks.f_50735_.m_49966_());
                set(level, x, y + 3, z, Blocks.f_50683_.m_49966_());
            }
        }
    }
}
