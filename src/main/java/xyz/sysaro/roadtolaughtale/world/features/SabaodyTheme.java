/*
 * Builds one themed island on a plan grid of (u, v) offsets from the island centre. design runs
 * once on a StoryPlan and lays out pads, pieces, markets, spots, a pier and spawns. rawGround and
 * edge define a height field and a noisy shoreline that the other methods reuse for
 * distance-from-centre tests. terrain, decorate, drawPiece and finish then work one world column
 * (x, z) at a time, reading the same layout constants and plan pieces. drawPiece sends kinds 10 to
 * 14 to the local painters and every other kind to the base class, so moving a lot constant moves
 * both its placement and the tests that paint it.
 */
package xyz.sysaro.roadtolaughtale.world.features;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;

import xyz.sysaro.roadtolaughtale.config.RTLConfig;

/** Sabaody: grove trees, the amusement park, the auction house, the bar and the coating shop. */
final class SabaodyTheme extends StoryTheme {

    /**
     * Piece kind codes matched in drawPiece; a kind reused here would be drawn by these painters
     * instead of by the base class.
     */
    private static final int GROVE = 10, WHEEL = 11, CAROUSEL = 12, AUCTION = 13, ARCH = 14;
    /**
     * Park centre in plan coordinates and its radius; terrain paves this disc, decorate adds
     * balloons and posts inside it, and tree and house placement keep a margin outside it.
     */
    private static final int PARK_U = 66, PARK_V = 0;
    private static final double PARK_R = 28;
    /** Ferris wheel, east end of the park. */
    private static final int WHEEL_U = 78, WHEEL_R = 26;
    /** Bar lot (Rayleigh's spot) and the coating shop. */
    private static final int BAR_U = -20, BAR_V = 62,
        SHOP_U = -86, SHOP_V = 14;
    /** Auction house centre and half-extents. */
    private static final int AUCTION_U = 20, AUCTION_V = -70, AUCTION_HU = 15, AUCTION_HV = 9;
    /** Commercial street row and its u span. */
    private static final int STREET_V = -36, STREET_U0 = -52, STREET_U1 = -4;
    /** Numbers painted on the grove trees, in placement order. */
    private static final int[] NUMBERS = {13, 1, 24, 30, 33, 41, 44, 46, 50, 55, 62, 67, 71, 79, 8, 18, 27, 36, 49, 58};

    /**
     * Shore radius at angle a. The noise is sampled on a circle of radius 2 around (40, 40), so a
     * and a + 2π read the same point and the shoreline closes without a seam. If valueNoise
     * returns 0..1, the shore lies between 0.88 and 0.92 of plan.radius, for example 132 to 138
     * for a radius of 150.
     */
    private static double edge(StoryPlan plan, double a) {
        return plan.radius * (0.88 + 0.04 * FeatureTerrain.valueNoise(plan.seed, Math.cos(a) * 2 + 40, Math.sin(a) * 2 + 40, 1500));
    }

    @Override
    double rawGround(StoryPlan plan, int u, int v) {
        // Distance is computed in double so large u and v cannot overflow an int square.
        double r = Math.sqrt((double) u * u + (double) v * v);
        double e = edge(plan, Math.atan2(v, u));
        // NaN marks columns beyond the shore; the wharf loop in design walks west until it meets
        // this NaN.
        if (r > e) return Double.NaN;
        double t = r / e;
        // Inland ground sits about two blocks above sea level, with fbm adding up to 1.5 blocks
        // either way.
        double h = plan.sea + 2 + 1.5 * FeatureTerrain.fbm(plan.seed, u, v, 0.05, 2, 1501);
        // Over the outer 8% of the radius the height eases toward sea - 2, so the shore dips below
        // the waterline. At t = 0.96 the smoothing input is 0.5.
        if (t > 0.92) h += (plan.sea - 2 - h) * FeatureTerrain.smooth((t - 0.92) / 0.08);
        return h;
    }

    @Override
    void design(StoryPlan plan) {
        // Most lots are built at s + 3 and fitted out at s + 4, the floor height that finish also
        // uses.
        int s = plan.sea;
        // Amusement park: ferris wheel, carousel, entrance arch, markets and stalls
        plan.addPad(PARK_U, PARK_V, PARK_R, 5, s + 3);
        // The extents 3 and WHEEL_R + 2 = 28 match the early return in wheel, which ignores
        // columns with |du| > 3 or |dv| > 28.
        plan.addPiece(WHEEL, WHEEL_U, PARK_V, s + 3, 3, WHEEL_R + 2, 0, 0, 0, 1);
        // The 6 × 6 extent covers the carousel's 6.5-block radius test.
        plan.addPiece(CAROUSEL, PARK_U - 10, PARK_V + 14, s + 3, 6, 6, 0, 0, 0, 0);
        // Extents 1 and 15 cover the arch pillars, which stand at |dv| from 13 to 15 and |du| up
        // to 1.
        plan.addPiece(ARCH, PARK_U - 26, PARK_V, s + 3, 1, 15, 0, 0, 0, 1);
        plan.market(PARK_U - 10, s + 4, PARK_V + 6);
        plan.market(PARK_U + 7, s + 4, PARK_V);
        plan.market(PARK_U - 22, s + 4, PARK_V + 4);
        addStall(plan, PARK_U - 2, PARK_V - 12, s + 3, 0, 2);
        addStall(plan, PARK_U - 10, PARK_V - 12, s + 3, 4, 2);

        // Bar lot, with Rayleigh's spot inside
        plan.addPad(BAR_U, BAR_V, 7, 4, s + 3);
        house(plan, BAR_U, BAR_V, s + 3, 5, 4, 2, 0, 7, 1);
        // Spot two blocks toward -v from the bar centre, at the bar's floor height s + 4.
        plan.spot("rayleigh", BAR_U, s + 4, BAR_V - 2);
        // Auction house, with a market in front of it
        plan.addPad(AUCTION_U, AUCTION_V, 18, 5, s + 3);
        // auction reads hu and hv back from this piece to place its lettered board on the dv == hv
        // face.
        plan.addPiece(AUCTION, AUCTION_U, AUCTION_V, s + 3, AUCTION_HU, AUCTION_HV, 3, 2, 6, 1);
        plan.market(AUCTION_U - 6, s + 4, AUCTION_V + 12);
        // Coating shop, the coater waiting on its doorstep
        plan.addPad(SHOP_U, SHOP_V, 6, 4, s + 3);
        StoryPlan.Piece shop = house(plan, SHOP_U, SHOP_V, s + 3, 4, 4, 1, 1, 3, 1);
        // doorstep returns a (u, v) pair, so step[0] is u and step[1] is v.
        int[] step = doorstep(shop, 2);
        plan.spot("coater", step[0], s + 4, step[1]);

        // Commercial street: houses on both sides, stalls and a market along it
        plan.addPad(STREET_U0 + 24, STREET_V, 30, 5, s + 3);
        // u runs -48, -38, -28, -18, -8: five plots on each of two sides, ten houses.
        for (int u = STREET_U0 + 4; u <= STREET_U1 - 4; u += 10) {
            for (int side = 2; side <= 3; side++) {
                // Houses sit 7 blocks off the street centre line; side 2 is the -v row and side 3
                // the +v row.
                int cv = side == 2 ? STREET_V - 7 : STREET_V + 7;
                // A hash below 0.6 gives a second floor.
                int floors = 1 + (plan.hash(u, cv, 1505) < 0.6 ? 1 : 0);
                // Bits 0b11_0000 are set on every street house; bit 8 is added for about half of
                // them.
                int flags = 0b11_0000 | (plan.hash(u, cv, 1506) < 0.5 ? 8 : 0);
                // Style is 3 + (int)(hash × 5), so 3 to 7; palette wraps it into the eight STYLES.
                house(plan, u, cv, s + 3, 4, 3, floors, 3 + (int) (plan.hash(u, cv, 1507) * 5), side | flags, 1);
            }
        }
        for (int i = 0; i < 3; i++) {   // small stalls along the street
            // Stalls land at u = -44, -28 and -12, with the last argument alternating 2, 3, 2.
            addStall(plan, STREET_U0 + 8 + i * 16, STREET_V, s + 3, i + 2, (i & 1) == 0 ? 2 : 3);
        }
        plan.market(STREET_U0 + 24, s + 4, STREET_V);

        // Grove trees: two fixed, the rest on a jittered grid away from the lots
        List<int[]> trees = new ArrayList<>();
        // The two fixed trees come first, so they take NUMBERS[0] = 13 and NUMBERS[1] = 1; the
        // signs in finish name these two numbers.
        trees.add(new int[]{-20, 42});
        trees.add(new int[]{20, -44});
        // 11 × 11 grid with 24-block spacing; each point jitters by less than 6 blocks per axis.
        // For example gu = 2 with a hash of 0.9 gives u = 48 + 4 = 52.
        for (int gu = -5; gu <= 5; gu++) {
            for (int gv = -5; gv <= 5; gv++) {
                int u = gu * 24 + (int) ((plan.hash(gu, gv, 1510) - 0.5) * 12);
                int v = gv * 24 + (int) ((plan.hash(gu, gv, 1511) - 0.5) * 12);
                double r = Math.sqrt((double) u * u + (double) v * v);
                // Trees stay inside 82% of the shore radius.
                if (r > edge(plan, Math.atan2(v, u)) * 0.82) continue;
                if (dist(u, v, PARK_U, PARK_V) < PARK_R + 8) continue;
                if (dist(u, v, BAR_U, BAR_V) < 16) continue;
                if (dist(u, v, AUCTION_U, AUCTION_V) < 26) continue;
                if (dist(u, v, SHOP_U, SHOP_V) < 18) continue;   // clear of the coating shop
                if (u < -70 && Math.abs(v) < 12) continue;  // keep the wharf open
                // Keep the commercial quarter clear of the canopy
                if (u > -68 && u < 12 && v > -62 && v < -10) continue;
                // Spacing is checked against trees already accepted, including the fixed two, so
                // the gu-then-gv scan order decides which of two close candidates survives.
                boolean free = true;
                for (int[] t : trees) {
                    if (dist(u, v, t[0], t[1]) < 20) { free = false; break; }
                }
                if (free) {
                    trees.add(new int[]{u, v});
                }
            }
        }
        // Numbers follow list order; a tree that finds no ground still uses up its number.
        for (int i = 0; i < trees.size(); i++) {
            int[] t = trees.get(i);
            // Trunk radius 4 to 6; the factor 2.99 keeps a hash close to 1 from reaching 7.
            int trunk = 4 + (int) (plan.hash(t[0], t[1], 1512) * 2.99);
            // Height 42 to 55 and crown radius 13 to 17 come from separate hash keys, so they vary
            // independently.
            int height = 42 + (int) (plan.hash(t[0], t[1], 1513) * 14);
            int crown = 13 + (int) (plan.hash(t[0], t[1], 1514) * 5);
            // After the 20 listed numbers, the tree at index i is numbered 80 + i, so i = 20 gets
            // 100.
            int number = i < NUMBERS.length ? NUMBERS[i] : 80 + i;
            int base = plan.ground(t[0], t[1]);
            if (base != Integer.MIN_VALUE) {
                // grove reads the trunk radius from hu(), the height from h(), the crown radius
                // from style() and the number from data().
                plan.addPiece(GROVE, t[0], t[1], base, trunk, trunk, height, crown, number, crown + 2 - trunk);
            }
        }

        // Scattered houses on free ground away from the park and the groves
        for (int i = 0; i < 40; i++) {
            // Up to 40 tries, each in roughly -75..75 on both axes.
            int u = (int) Math.round((plan.hash(i, 1, 1508) - 0.5) * 150);
            int v = (int) Math.round((plan.hash(i, 2, 1508) - 0.5) * 150);
            double r = Math.sqrt((double) u * u + (double) v * v);
            int base = plan.ground(u, v);
            if (base == Integer.MIN_VALUE || r > edge(plan, Math.atan2(v, u)) * 0.80 || dist(u, v, PARK_U, PARK_V) < PARK_R + 6) {
                continue;
            }
            if (u < -70 && Math.abs(v) < 12) continue; // keep the wharf open
            // clearOfGroves scans plan.pieces, so this loop has to run after the grove pieces are
            // added above.
            if (!plan.freeRect(u, v, 4, 3, 4) || !clearOfGroves(plan, u, v)) continue;
            // Side follows the dominant axis: u = 50, v = -20 gives 1, and u = 10, v = -30 gives
            // 2.
            int side = Math.abs(u) > Math.abs(v) ? (u > 0 ? 1 : 0) : (v > 0 ? 3 : 2);
            int flags = (plan.hash(i, 3, 1508) < 0.5 ? 0b1_0000 : 0) | 0b10_0000 | (plan.hash(i, 4, 1508) < 0.5 ? 8 : 0);
            // Unlike the street rows at s + 3, these houses sit one block above the local ground.
            house(plan, u, v, base + 1, 4, 3, 2, 3 + (int) (plan.hash(i, 5, 1508) * 5), side | flags, 1);
        }

        // Wharf pier running west from the shore
        int u0 = -80;
        while (u0 > -plan.radius && !Double.isNaN(rawGround(plan, u0 - 1, 0))) u0--;
        // The loop above leaves u0 on the last land column west along v = 0, or at -plan.radius.
        // The pier runs on westward; for radius 150 and u0 = -135 its length is max(10, 12) = 12.
        plan.addPier(u0, 0, -1, 0, Math.max(10, plan.radius - 3 + u0), s + 1);

        // Pirates gathered in front of the auction house
        int count = RTLConfig.storyIslands().sabaodyPirates();
        // Eight slots 13 to 14 blocks toward +v of the auction centre, on its forecourt.
        int[][] slots = {{12, -57}, {16, -57}, {20, -57}, {24, -57}, {28, -57}, {14, -56}, {26, -56}, {20, -56}};
        // The configured count is capped at the eight slots; zero or a negative count spawns
        // nothing.
        for (int i = 0; i < Math.min(count, slots.length); i++) {
            int y = plan.ground(slots[i][0], slots[i][1]);
            if (y != Integer.MIN_VALUE) {
                plan.spawn(2, slots[i][0], y + 1, slots[i][1], 24);
            }
        }
    }

    /**
     * Rejects a point within trunk radius + 16 of any grove centre. Every plan piece is scanned,
     * so the cost grows with the piece count.
     */
    private boolean clearOfGroves(StoryPlan plan, int u, int v) {
        for (StoryPlan.Piece piece : plan.pieces) {
            if (piece.kind() == GROVE && dist(u, v, piece.u(), piece.v()) < piece.hu() + 16) return false;
        }
        return true;
    }

    @Override
    int terrain(WorldGenLevel level, RandomSource random, StoryPlan plan, int x, int z, int u, int v) {
        // MIN_VALUE means no land; it is passed back to the caller untouched.
        int top = plan.ground(u, v);
        if (top == Integer.MIN_VALUE) return Integer.MIN_VALUE;
        double r = Math.sqrt((double) u * u + (double) v * v);
        double t = r / edge(plan, Math.atan2(v, u));
        // The texture hash is keyed on world x, z rather than u, v.
        double h = plan.hash(x, z, 1520);
        BlockState surface;
        // The park test runs first, so the park paving wins where it overlaps the other zones.
        if (dist(u, v, PARK_U, PARK_V) <= PARK_R) {
            // Halving u and v gives 2 × 2 tiles. >> floors negatives, so u = -2 and -1 both map to
            // -1 and tiles stay two wide across zero.
            surface = (((u >> 1) + (v >> 1)) & 1) == 0 ? Blocks.f_50542_.m_49966_() : Blocks.f_50496_.m_49966_();
        } else if (Math.abs(v - STREET_V) <= 11 && u >= STREET_U0 - 3 && u <= STREET_U1 + 3) {
            // A three-wide strip on the street's centre line; the rest of the band mixes 70% and
            // 30% by hash.
            surface = Math.abs(v - STREET_V) <= 1 ? Blocks.f_50076_.m_49966_()
                : (h < 0.7 ? Blocks.f_50387_.m_49966_() : Blocks.f_50222_.m_49966_());
        } else if (Math.abs(u - AUCTION_U) <= AUCTION_HU + 4 && v > AUCTION_V && v <= AUCTION_V + 15) {
            // Single-block checker on the auction forecourt, v from -69 to -55 and |du| up to 19.
            surface = ((u + v) & 1) == 0 ? Blocks.f_50470_.m_49966_() : Blocks.f_50387_.m_49966_();
        } else if (t <= 0.93 && top >= plan.sea) {
            // Inland land above sea level: 60%, 20%, 10% and 10% bands of the hash.
            surface = h < 0.6 ? Blocks.f_50440_.m_49966_() : h < 0.8 ? Blocks.f_152544_.m_49966_()
                : h < 0.9 ? Blocks.f_220864_.m_49966_() : Blocks.f_50546_.m_49966_();
        } else {
            // Shore band and land below sea level: 50%, 30% and 20% bands.
            surface = h < 0.5 ? Blocks.f_220864_.m_49966_()
                : h < 0.8 ? Blocks.f_220834_.m_49966_() : Blocks.f_49992_.m_49966_();
        }
        // The second state fills the column beneath the surface block.
        standardColumn(level, x, z, top, surface, Blocks.f_50493_.m_49966_());
        return top;
    }

    /**
     * Five balloon states, picked by hash × length, so any hash in 0..1 stays in range.
     */
    private static final BlockState[] BALLOONS = {
        Blocks.f_50214_.m_49966_(), Blocks.f_50204_.m_49966_(),
        Blocks.f_50205_.m_49966_(), Blocks.f_50202_.m_49966_(),
        Blocks.f_50148_.m_49966_()
    };

    @Override
    void decorate(WorldGenLevel level, StoryPlan plan, int x, int z, int u, int v, int top) {
        int s = plan.sea;
        // Bubbles drift over the island
        cells(plan, u, v, 14, 6, 1530, 0.65, (cu, cv, arg) -> {
            double rad = 2 + plan.hash(cu, cv, 1531) * 3;
            BlockState glass = plan.hash(cu, cv, 1532) < 0.6 ? Blocks.f_50147_.m_49966_()
                : Blocks.f_50203_.m_49966_();
            // worldX and worldZ turn the cell's plan position into world coordinates for the
            // bubble centre.
            bubble(level, x, z, plan.worldX(cu, cv), s + 8 + arg * 58, plan.worldZ(cu, cv), rad, glass);
        });
        // Each column holds four bubbles, 6 blocks apart, with radius growing from 1.2 to 2.1.
        cells(plan, u, v, 11, 4, 1535, 0.4, (cu, cv, arg) -> {   // bubble columns rising from the ground
            int base = plan.ground(cu, cv);
            if (base == Integer.MIN_VALUE) return;
            for (int i = 0; i < 4; i++) {
                // Keying the hash on cv + i gives each bubble its own drift of up to one block,
                // applied in opposite directions on x and z.
                double drift = (plan.hash(cu, cv + i, 1537) - 0.5) * 2;
                bubble(level, x, z, plan.worldX(cu, cv) + drift, base + 3 + i * 6 + arg * 3,
                    plan.worldZ(cu, cv) - drift, 1.2 + i * 0.3, Blocks.f_50147_.m_49966_());
            }
        });
        // Park columns get balloons and posts, and the return below skips the ground plants.
        if (dist(u, v, PARK_U, PARK_V) <= PARK_R) {
            cells(plan, u, v, 10, 3, 1538, 0.5, (cu, cv, arg) -> bubble(level, x, z,
                plan.worldX(cu, cv), s + 14 + arg * 14, plan.worldZ(cu, cv), 2.2, BALLOONS[(int) (plan.hash(cu, cv, 1539) * BALLOONS.length)]));
            // park posts on a regular grid
            if (Math.floorMod(u, 9) == 0 && Math.floorMod(v, 9) == 4) {
                // floorMod keeps the post grid regular through negative u and v; each post is
                // three blocks tall with a cap at top + 4.
                fill(level, x, z, top + 1, top + 3, Blocks.f_50483_.m_49966_());
                set(level, x, top + 4, z, Blocks.f_50681_.m_49966_());
            }
            return;
        }
        // The hash bands plant on about 10%, 4% and 1% of columns, and setIfAir leaves anything
        // already there in place.
        double h = plan.hash(x, z, 1536);
        if (h < 0.10) {
            setIfAir(level, x, top + 1, z, Blocks.f_50034_.m_49966_());
        } else if (h < 0.14) {
            setIfAir(level, x, top + 1, z, Blocks.f_152543_.m_49966_());
        } else if (h < 0.15) {
            setIfAir(level, x, top + 1, z, Blocks.f_50113_.m_49966_());
        }
    }

    /**
     * Eight house palettes; auction always uses index 2, and houses choose theirs through palette.
     */
    private static final StoryTheme.Palette[] STYLES = {
        new StoryTheme.Palette(Blocks.f_50745_.m_49966_(), Blocks.f_50009_.m_49966_(),
            Blocks.f_50741_.m_49966_(), Blocks.f_50652_.m_49966_(), Blocks.f_50373_,
            Blocks.f_50745_.m_49966_(), Blocks.f_50741_.m_49966_(), Blocks.f_50488_,
            BuiltInLootTables.f_78694_, Blocks.f_50185_.m_49966_(), 0),
        new StoryTheme.Palette(Blocks.f_50741_.m_49966_(), Blocks.f_50005_.m_49966_(),
            Blocks.f_50741_.m_49966_(), Blocks.f_50652_.m_49966_(), Blocks.f_50269_,
            Blocks.f_50741_.m_49966_(), Blocks.f_50005_.m_49966_(), Blocks.f_50484_,
            BuiltInLootTables.f_78751_, Blocks.f_50306_.m_49966_(), 0),
        new StoryTheme.Palette(Blocks.f_50287_.m_49966_(), Blocks.f_50301_.m_49966_(),
            Blocks.f_50745_.m_49966_(), Blocks.f_50222_.m_49966_(), Blocks.f_50640_,
            Blocks.f_50452_.m_49966_(), Blocks.f_50301_.m_49966_(), Blocks.f_50488_,
            BuiltInLootTables.f_78695_, Blocks.f_50185_.m_49966_(), 0),
        new StoryTheme.Palette(Blocks.f_50293_.m_49966_(), Blocks.f_50542_.m_49966_(),
            Blocks.f_50742_.m_49966_(), Blocks.f_50222_.m_49966_(), Blocks.f_271206_,
            Blocks.f_271304_.m_49966_(), Blocks.f_50542_.m_49966_(), Blocks.f_271169_,
            BuiltInLootTables.f_78755_, Blocks.f_50185_.m_49966_(), 0),
        new StoryTheme.Palette(Blocks.f_50290_.m_49966_(), Blocks.f_50542_.m_49966_(),
            Blocks.f_50741_.m_49966_(), Blocks.f_50222_.m_49966_(), Blocks.f_50193_,
            Blocks.f_50298_.m_49966_(), Blocks.f_50542_.m_49966_(), Blocks.f_50484_,
            BuiltInLootTables.f_78755_, Blocks.f_50185_.m_49966_(), 3),
        new StoryTheme.Palette(Blocks.f_50291_.m_49966_(), Blocks.f_50010_.m_49966_(),
            Blocks.f_50705_.m_49966_(), Blocks.f_50222_.m_49966_(), Blocks.f_220848_,
            Blocks.f_220865_.m_49966_(), Blocks.f_50010_.m_49966_(), Blocks.f_50154_,
            BuiltInLootTables.f_78755_, Blocks.f_50185_.m_49966_(), 0),
        new StoryTheme.Palette(Blocks.f_50287_.m_49966_(), Blocks.f_220832_.m_49966_(),
            Blocks.f_220865_.m_49966_(), Blocks.f_50222_.m_49966_(), Blocks.f_50193_,
            Blocks.f_50300_.m_49966_(), Blocks.f_220865_.m_49966_(), Blocks.f_220853_,
            BuiltInLootTables.f_78755_, Blocks.f_50306_.m_49966_(), 3),
        new StoryTheme.Palette(Blocks.f_50288_.m_49966_(), Blocks.f_50472_.m_49966_(),
            Blocks.f_50742_.m_49966_(), Blocks.f_50222_.m_49966_(), Blocks.f_152579_,
            Blocks.f_152575_.m_49966_(), Blocks.f_50472_.m_49966_(), Blocks.f_50485_,
            BuiltInLootTables.f_78755_, Blocks.f_50185_.m_49966_(), 0),
    };

    @Override
    StoryTheme.Palette palette(int style) {
        // floorMod maps any style, even a negative one, into range: 9 gives 1 and -1 gives 7.
        return STYLES[Math.floorMod(style, STYLES.length)];
    }

    @Override
    void drawPiece(WorldGenLevel level, RandomSource random, StoryPlan plan, StoryPlan.Piece piece, int x, int z, int u, int v) {
        switch (piece.kind()) {
            case GROVE -> grove(level, plan, piece, x, z, u, v);
            case WHEEL -> wheel(level, plan, piece, x, z, u, v);
            case CAROUSEL -> carousel(level, piece, x, z, u, v);
            case AUCTION -> auction(level, random, plan, piece, x, z, u, v);
            case ARCH -> arch(level, piece, x, z, u, v);
            default -> super.drawPiece(level, random, plan, piece, x, z, u, v);
        }
    }

    private static void grove(WorldGenLevel level, StoryPlan plan, StoryPlan.Piece piece,
                              int x, int z, int u, int v) {
        // A piece's painter is called for each column it covers, with du and dv as the offsets
        // from the piece centre.
        int du = u - piece.u(), dv = v - piece.v();
        double d = Math.sqrt(du * du + dv * dv);
        double rr = piece.hu();
        int base = piece.y(), top = base + piece.h();
        double crown = piece.style();
        BlockState log = log(Blocks.f_220832_, Direction.Axis.Y);
        // The grove number is painted onto the trunk's +u face
        String number = Integer.toString(piece.data());
        // The number is painted in the band base + 9 to base + 18. (paintTop - y) / 2 makes every
        // glyph row two blocks tall, rows 0 to 4.
        int width = textWidth(number);
        int paintTop = base + 18;
        // The trunk widens near the base as rr + 3·e^(-(y - base)/4), which is rr + 3 at y = base
        // and about rr + 1.1 at base + 4. Below base the curve exceeds rr + 3, so this column
        // bound caps the flare.
        if (d <= rr + 3) {
            // If the +u neighbour falls outside the trunk at this height, this column is on the
            // outer +u face, the only place the glyphs are painted.
            double d1 = dist(u + 1, v, piece.u(), piece.v());
            for (int y = base - 3; y <= top; y++) {
                double radius = rr + 3 * Math.exp(-(y - base) / 4.0);
                if (d > radius) continue;
                BlockState state = log;
                // glyph band over the bark, on the outermost +u blocks
                if (du > 0 && d1 > radius && y <= paintTop && y > paintTop - 10
                    && textPixel(number, -dv + width / 2, (paintTop - y) / 2)) {
                    state = Blocks.f_50542_.m_49966_();
                }
                set(level, x, y, z, state);
            }
        }
        // roots, splaying away from the trunk
        for (int k = 0; k < 7; k++) {
            // Seven roots, evenly spaced, with the whole set turned by up to 0.9 rad per tree.
            double a = k * Math.PI * 2 / 7 + plan.hash(piece.u(), piece.v(), 1540) * 0.9;
            double along = du * Math.cos(a) + dv * Math.sin(a);
            double lat = Math.abs(-du * Math.sin(a) + dv * Math.cos(a));
            // along is the distance along the root direction and lat the distance across it; a
            // root runs 8 blocks out from the trunk surface and about 2.4 blocks wide.
            if (along < rr || along > rr + 8 || lat > 1.2) continue;
            double sPos = (along - rr) / 8;
            // The root falls quadratically from base + 6 at the trunk to base at its tip; halfway,
            // 6 × 0.25 = 1.5 rounds to 2.
            int yr = base + (int) Math.round(6 * (1 - sPos) * (1 - sPos));
            fill(level, x, z, Math.max(base - 1, yr - 1), yr, Blocks.f_220833_.m_49966_());
        }
        // crown, with a ragged rim
        if (d <= crown) {
            // Five leaf layers from top - 2 to top + 2 follow the profile. Mixing y into the hash
            // makes each layer's rim gaps different, and setIfAir keeps leaves off trunk and
            // branch blocks. Branches under the crown appear only within 0.12 of the four axis
            // directions, dropping one block per four blocks out.
            BlockState leaf = leaves(Blocks.f_220838_);
            double[] profile = {0.55, 0.85, 1.0, 0.85, 0.5};
            for (int i = 0; i < profile.length; i++) {
                int y = top - 2 + i;
                double radius = crown * profile[i];
                if (d > radius || (d > radius - 1 && plan.hash(x + y * 31, z, 1541) < 0.35)) continue;
                setIfAir(level, x, y, z, leaf);
            }
            // branches under the crown along four directions
            if (d > rr && d < crown * 0.8
                && Math.floorMod((int) Math.round(Math.atan2(dv, du) * 4 / Math.PI), 2) == 0
                && Math.abs(Math.atan2(dv, du) * 4 / Math.PI - Math.round(Math.atan2(dv, du) * 4 / Math.PI)) < 0.12) {
                set(level, x, top - 3 - (int) (d / 4), z, log(Blocks.f_220836_, Direction.Axis.Y));
            }
        }
        // Numbered signpost just off the trunk
        if (du == (int) rr + 9 && dv == 2) {
            // One signpost column, rr + 9 out on +u and 2 on +v, standing one block above that
            // column's ground.
            standingSign(level, x, plan.ground(u, v) + 1, z,
                plan.dir(1, 0), Component.m_237110_("roadtolaughtale.sign.grove", number), sign("sabaody"));
        }
    }

    private static final Block[] GONDOLAS = {
        Blocks.f_50108_, Blocks.f_50098_, Blocks.f_50099_, Blocks.f_50097_,
        Blocks.f_50100_, Blocks.f_50042_, Blocks.f_50104_, Blocks.f_50103_
    };

    private static void wheel(WorldGenLevel level, StoryPlan plan, StoryPlan.Piece piece,
                              int x, int z, int u, int v) {
        int du = u - piece.u(), dv = v - piece.v();
        int y = piece.y();
        // Hub at y + 30 with radius 26, so the rim reaches from y + 4 to y + 56, above the pad.
        int hub = y + 26 + 4;
        double radius = 26;
        int adu = Math.abs(du);
        if (adu > 3 || Math.abs(dv) > 28) return;
        // Forked legs reaching the hub
        if (adu == 2 && Math.abs(dv) <= 16) {
            // Legs lie in the planes du = ±2 and drop linearly from the hub at dv = 0 to y at |dv|
            // = 16; |dv| = 8 gives y + 15. Filling three blocks keeps the slope connected.
            int legY = hub - (int) Math.round(Math.abs(dv) / 16.0 * (hub - y));
            fill(level, x, z, legY - 1, legY + 1, Blocks.f_50498_.m_49966_());
        }
        // The axle crosses du -2..2 at hub height.
        if (dv == 0 && adu <= 2) set(level, x, hub, z, Blocks.f_50075_.m_49966_());
        // Twelve gondolas hanging from the rim
        for (int k = 0; k < 12; k++) {
            // The half-step offset π/12 keeps any gondola from sitting exactly at the top or
            // bottom. k = 0 gives a = 15°, so gv = 25 and gy = hub + 7.
            double a = Math.PI / 12 + k * Math.PI / 6;
            int gv = (int) Math.round(Math.cos(a) * radius);
            int gy = hub + (int) Math.round(Math.sin(a) * radius);
            // Each gondola covers 3 × 3 columns around its rim point.
            if (Math.abs(dv - gv) > 1 || adu > 1) continue;
            // Eight colours over twelve gondolas, so k = 8 to 11 repeat the colours of k = 0 to 3.
            BlockState wool = GONDOLAS[k % GONDOLAS.length].m_49966_();
            set(level, x, gy - 4, z, wool);
            set(level, x, gy - 2, z, wool);
            // In the middle layer gy - 3, corner columns get one block and the other five cells
            // another.
            boolean corner = Math.abs(dv - gv) == 1 && adu == 1;
            set(level, x, gy - 3, z, corner ? Blocks.f_50132_.m_49966_() : Blocks.f_50016_.m_49966_());
            // The centre column gets the hanger block just under the rim point, set on the Y axis.
            if (dv == gv && du == 0) {
                set(level, x, gy - 1, z, Blocks.f_50184_.m_49966_().m_61124_(ChainBlock.f_55923_, Direction.Axis.Y));
            }
        }
        // Rim, hub and spokes in the centre plane
        if (du != 0) return;
        // The loop runs from just above the pad to one block past the rim top.
        for (int yy = y + 1; yy <= hub + 26 + 1; yy++) {
            int dy = yy - hub;
            double dd = Math.sqrt(dv * dv + dy * dy);
            double theta = Math.atan2(dy, dv);
            // Points within 0.55 of radius 26 form a rim one block thick.
            if (Math.abs(dd - radius) < 0.55) {
                // alternating rim segments, with a light every fourth step
                int sector = Math.floorMod((int) Math.floor(theta * 12 / Math.PI), 2);
                // theta is rounded in π/24 steps, and every fourth one lights, giving a light
                // every 30°, twelve in all.
                boolean light = Math.floorMod((int) Math.round(theta * 24 / Math.PI), 4) == 0;
                set(level, x, yy, z, light ? Blocks.f_50386_.m_49966_()
                    : (sector == 0 ? Blocks.f_50504_.m_49966_() : Blocks.f_50542_.m_49966_()));
            } else if (dd <= 1.5) {
                set(level, x, yy, z, Blocks.f_50075_.m_49966_());
            } else if (dd < radius) {
                // spoke is a whole number every 30°, so there are twelve spokes. off is the angle
                // to the nearest spoke, and dd·sin(off) is the distance across it, so spokes stay
                // one block wide.
                double spoke = theta * 6 / Math.PI;
                double off = Math.abs(spoke - Math.round(spoke)) * Math.PI / 6;
                if (dd * Math.sin(off) < 0.5) set(level, x, yy, z, Blocks.f_50498_.m_49966_());
            }
        }
    }

    private void auction(WorldGenLevel level, RandomSource random, StoryPlan plan, StoryPlan.Piece piece,
                         int x, int z, int u, int v) {
        // The board below is drawn after the shared building routine, so it overwrites that face.
        building(level, random, plan, piece, STYLES[2], x, z, u, v);
        int du = u - piece.u(), dv = v - piece.v();
        // Lettered board on the +v face
        if (dv == piece.hv() && Math.abs(du) < piece.hu()) {
            int y = piece.y();
            for (int yy = y + 6; yy <= y + 12; yy++) {
                // Rows y + 6 and y + 12 are the frame; text row 0 is at y + 11 and row 4 at y + 7.
                boolean pixel = textPixel("AUCTION", du + textWidth("AUCTION") / 2, y + 11 - yy);
                set(level, x, yy, z, pixel ? Blocks.f_50504_.m_49966_()
                    : (yy == y + 6 || yy == y + 12 ? Blocks.f_50074_.m_49966_()
                    : Blocks.f_50542_.m_49966_()));
            }
        }
    }

    private static void arch(WorldGenLevel level, StoryPlan.Piece piece, int x, int z, int u, int v) {
        int du = u - piece.u(), dv = v - piece.v();
        int y = piece.y();
        int adv = Math.abs(dv);
        // Two striped pillars, each topped with a light
        if (Math.abs(du) <= 1 && Math.abs(adv - 14) <= 1) {
            for (int yy = y + 1; yy <= y + 22; yy++) {
                set(level, x, yy, z, (yy & 2) == 0 ? Blocks.f_50496_.m_49966_() : Blocks.f_50542_.m_49966_());
            }
            // The light sits only on each pillar's centre column.
            if (du == 0 && adv == 14) set(level, x, y + 23, z, Blocks.f_50386_.m_49966_());
            return;
        }
        // The board between the pillars: SABAODY over PARK, framed top and bottom
        if (du == 0 && adv <= 14) {
            // Frame rows are y + 10 and y + 22. SABAODY's row 0 is at y + 21 and PARK's at y + 15;
            // SABAODY is tested first, so its pixels win where the two overlap.
            for (int yy = y + 10; yy <= y + 22; yy++) {
                BlockState state;
                if (yy == y + 10 || yy == y + 22) {
                    state = Blocks.f_50544_.m_49966_();
                } else if (textPixel("SABAODY",
                    dv + textWidth("SABAODY") / 2, y + 21 - yy)) {
                    state = Blocks.f_50544_.m_49966_();
                } else if (textPixel("PARK",
                    dv + textWidth("PARK") / 2, y + 15 - yy)) {
                    state = Blocks.f_50545_.m_49966_();
                } else {
                    state = Blocks.f_50542_.m_49966_();
                }
                set(level, x, yy, z, state);
            }
        }
    }

    private static void carousel(WorldGenLevel level, StoryPlan.Piece piece, int x, int z, int u, int v) {
        int du = u - piece.u(), dv = v - piece.v();
        double d = Math.sqrt(du * du + dv * dv);
        int y = piece.y();
        // Columns from 5.5 to 6.5 out get only the canopy edge; the floor and the cleared space
        // stop at 5.5.
        if (d > 6.5) return;
        if (d <= 5.5) {
            set(level, x, y + 1, z, Blocks.f_50281_.m_49966_());
            fill(level, x, z, y + 2, y + 5, Blocks.f_50016_.m_49966_());   // clear the ride space
        }
        // Centre post, then a ring of posts carrying coloured mounts
        if (d < 0.5) {
            // The centre post runs y + 2 to y + 6, just under the peak of the canopy.
            fill(level, x, z, y + 2, y + 6, Blocks.f_50283_.m_49966_());
        } else if (d > 3.5 && d <= 4.5 && ((du + dv) & 1) == 0) {
            fill(level, x, z, y + 2, y + 5, Blocks.f_50132_.m_49966_());
            set(level, x, y + 3, z, GONDOLAS[Math.floorMod(du * 3 + dv, GONDOLAS.length)].m_49966_());
        }
        // Conical canopy in alternating stripes
        int roof = y + 6 + (int) Math.round((6.5 - d) / 1.6);
        double theta = Math.atan2(dv, du);
        // 16 sectors of π/8 alternate between the two colours.
        boolean red = Math.floorMod((int) Math.floor(theta * 8 / Math.PI), 2) == 0;
        set(level, x, roof, z, red ? Blocks.f_50108_.m_49966_() : Blocks.f_50041_.m_49966_());
        if (d < 0.5) set(level, x, roof + 1, z, Blocks.f_50074_.m_49966_());   // the finial
    }

    @Override
    void finish(WorldGenLevel level, RandomSource random, StoryPlan plan, int x, int z, int u, int v, int top) {
        int s = plan.sea;
        // s + 4 is one block above the bar pad at s + 3.
        int floor = s + 4;
        // The two if chains below are independent, so one column can take both a bar fitting and a
        // sign test.
        int du = u - BAR_U, dv = v - BAR_V;
        // Bar fittings: counter, stools and railing, with the bar's sign
        if (dv == 1 && Math.abs(du) <= 3) {
            set(level, x, floor, z, Blocks.f_50745_.m_49966_());
            // Only the counter columns at du = ±2 get a second block on top.
            if (Math.abs(du) == 2) set(level, x, floor + 1, z, Blocks.f_50255_.m_49966_());
        } else if (dv == 2 && Math.abs(du) <= 2) {
            set(level, x, floor, z, Blocks.f_50618_.m_49966_());
        } else if (dv == -1 && (du == -3 || du == -1 || du == 1 || du == 3)) {
            set(level, x, floor, z, Blocks.f_50132_.m_49966_());
        } else if (du == 0 && dv == -5) {
            // The grove number 13 on this sign belongs to the fixed tree at (-20, 42), 20 blocks
            // toward -v of the bar.
            wallSign(level, x, s + 6, z, plan.dir(0, -1), sign("shakky"), Component.m_237110_("roadtolaughtale.sign.grove", "13"));
        }
        // Signs at the coating shop, the auction house and the park entrance
        if (u == SHOP_U && v == SHOP_V - 5) {
            wallSign(level, x, s + 6, z, plan.dir(0, -1), sign("coating"), sign("sabaody"));
        } else if (u == AUCTION_U && v == AUCTION_V + AUCTION_HV + 1) {
            // Grove 1 is the fixed tree at (20, -44), 26 blocks toward +v of the auction house
            // centre.
            wallSign(level, x, s + 6, z, plan.dir(0, 1), sign("auction_house"), Component.m_237110_("roadtolaughtale.sign.grove", "1"));
        } else if (u == PARK_U - 29 && v == PARK_V + 4 && top != Integer.MIN_VALUE) {
            // The park sign stands three blocks outside the arch (PARK_U - 26), so it needs this
            // column's own top, guarded against MIN_VALUE.
            standingSign(level, x, top + 1, z, plan.dir(-1, 0), sign("sabaody_park"), sign("sabaody"));
        }
    }
}
