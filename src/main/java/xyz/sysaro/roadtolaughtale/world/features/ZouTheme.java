/*
 * Shapes an island as an elephant-like body: an ellipse in the island's rotated (u, v) frame gives
 * a back above a raised underside, four leg columns reach down to the sea, and a head with ears,
 * eyes, tusks and trunk sits past the front rim, with a tail behind. design computes the Shape,
 * stores it in plan.extra, then places the shrine, the great tree and rows of houses and lamps
 * along the spine. terrain, decorate and drawPiece read that stored Shape for each column, so
 * design must run first; only rawGround recomputes the Shape when plan.extra is still null.
 */
package xyz.sysaro.roadtolaughtale.world.features;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Zou: the island is an elephant-like body standing on four legs above the sea. One leg holds a ladder shaft up
 * from the water; vines hang down the outside of the legs. The back carries a forest, a great tree behind the shrine,
 * and a town along a lantern-lit road.
 */
final class ZouTheme extends IslandTheme {
    /**
     * Piece kind codes written by design and dispatched in drawPiece; any other kind goes to the
     * superclass.
     */
    private static final int WHALE_TREE = 10;
    private static final int LAMP = 11;

    /**
     * uc is the body centre along u, a and b the ellipse semi-axes along u and v, and legs holds
     * (u, v) pairs indexed by shaftLeg. trunk, tusks and tail are bezier paths drawn by tube, and
     * eyes holds world points in {x, y, z} order.
     */
    private record Shape(double uc, double a, double b, double legRadius, double[][] legs, int shaftLeg,
                         Direction shaftDir, double headU, double headY, double headR, double[][] trunk,
                         double[][] tuskLeft, double[][] tuskRight, double[][] tail, double[][] eyes) {}

    /**
     * Returns null until design has stored the Shape.
     */
    private static Shape shape(IslandPlan plan) {
        return (Shape) plan.extra;
    }

    // The body ellipse, normalised (0 at the centre, 1 at the rim).
    private static double bodyN(Shape s, double u, double v) {
        // Example: u = uc + a/2 and v = 0 give du = 0.5 and n = 0.25; points with n < 1 lie on the
        // body.
        double du = (u - s.uc) / s.a;
        double dv = v / s.b;
        return du * du + dv * dv;
    }

    // The back's height: highest at the centre, falling toward the rim, with gentle hills.
    private static double backTop(IslandPlan plan, double n, int x, int z) {
        // k is 1 at the centre and 0 at the rim. At scale 1 the centre sits at sea+42 plus hills;
        // at n = 0.5, 0.5^0.30 ≈ 0.81 gives about sea+37.9, and the rim drops to sea+20. The low
        // exponent keeps the back flat until close to the rim.
        double k = Math.max(0.0, 1.0 - n);
        // Multiplying by k fades the hills out toward the rim.
        double hills = FeatureTerrain.fbm(plan.seed, x, z, 0.03, 3, 800) * 4.0 * plan.scale * k;
        return plan.sea + 20.0 * plan.scale + 22.0 * plan.scale * Math.pow(k, 0.30) + hills;
    }

    // The underside of the body: lowest at the centre, rising toward the rim.
    private static double belly(IslandPlan plan, double n) {
        // n is clamped at 1 so off-body columns get the rim value sea+4+16·scale; at n = 0.5 the
        // underside is about sea+4+5.7·scale.
        return plan.sea + 4.0 + 16.0 * plan.scale * Math.pow(Math.min(1.0, n), 1.5);
    }

    @Override
    public double rawGround(IslandPlan plan, int x, int z) {
        // rawGround can run before design, so it uses a locally computed Shape without storing it.
        Shape s = shape(plan);
        if (s == null) {
            s = computeShape(plan);
        }
        double n = bodyN(s, plan.u(x, z), plan.v(x, z));
        // Off the body ellipse there is no ground.
        return n >= 1.0 ? Double.NaN : backTop(plan, n, x, z);
    }

    @Override
    public boolean buildable(IslandPlan plan, int x, int z) {
        // False before design has stored the Shape.
        Shape s = shape(plan);
        // Only the inner part of the back is built on.
        return s != null && bodyN(s, plan.u(x, z), plan.v(x, z)) < 0.72;
    }

    private static Shape computeShape(IslandPlan plan) {
        // Example with radius 100: uc = -8, a = 64, b = 48, so the body spans u from -72 to 56.
        double r = plan.radius;
        double uc = -0.08 * r;
        double a = 0.64 * r;
        double b = 0.48 * r;
        // Never below 4 blocks; 7 at scale 1.
        double legRadius = Math.max(4.0, 7.0 * plan.scale);
        // Legs sit at ±0.55a along and ±0.72b across, giving n ≈ 0.821: inside the body but
        // outside the buildable 0.72 zone and just past the 0.82 soil limit, so the back above
        // them is skin.
        double[][] legs = {
                {uc + 0.55 * a, 0.72 * b}, {uc + 0.55 * a, -0.72 * b},
                {uc - 0.55 * a, 0.72 * b}, {uc - 0.55 * a, -0.72 * b}};
        // The shaft leg, and the cardinal world direction it lies in from the body centre.
        int shaftLeg = 3;
        // Leg offset from the body centre, rotated into world axes with the same cos/sin rotation
        // pt uses.
        double ou = legs[shaftLeg][0] - uc;
        double ov = legs[shaftLeg][1];
        double wx = ou * plan.cos - ov * plan.sin;
        double wz = ou * plan.sin + ov * plan.cos;
        // The larger world component picks the axis; on a tie the z axis wins.
        Direction dir = Math.abs(wx) > Math.abs(wz) ? (wx > 0 ? Direction.EAST : Direction.WEST)
                : (wz > 0 ? Direction.SOUTH : Direction.NORTH);
        // The trunk: out from the front of the head, dipping and then curling up.
        double headR = 0.19 * r;
        // The head centre lies 0.06r past the front rim at uc + a; with radius 100 that is u = 62
        // and headR = 19, so the sphere overlaps the body front.
        double headU = uc + a + 0.06 * r;
        double headY = plan.sea + 26.0 * plan.scale;
        // The trunk path stays on v = 0, dips to 0.90·headR below headY, then curls up above it.
        double[][] trunk = bezier(pt(plan, headU + 0.85 * headR, 0, headY - 0.10 * headR),
                pt(plan, headU + 1.35 * headR, 0, headY - 0.90 * headR),
                pt(plan, headU + 1.60 * headR, 0, headY + 0.30 * headR),
                pt(plan, headU + 1.40 * headR, 0, headY + 1.10 * headR), 0.30 * headR, 0.13 * headR, 32);
        // side +1 and -1 mirror the two tusks across the spine.
        double[][] tuskLeft = tusk(plan, headU, headY, headR, +1.0);
        double[][] tuskRight = tusk(plan, headU, headY, headR, -1.0);
        // The tail starts one block inside the rear rim and sweeps back and down to sea+8.
        double[][] tail = bezier(pt(plan, uc - a + 1.0, 0, plan.sea + 22.0 * plan.scale),
                pt(plan, uc - a - 3.0, 0, plan.sea + 20.0 * plan.scale),
                pt(plan, uc - a - 5.0, 0, plan.sea + 14.0 * plan.scale),
                pt(plan, uc - a - 6.0, 0, plan.sea + 8.0), 1.8, 1.0, 16);
        // len ≈ 0.9265 normalises the direction (0.72, 0.50, 0.30), placing each eye exactly headR
        // from the head centre, on the sphere's surface.
        double len = Math.sqrt(0.72 * 0.72 + 0.50 * 0.50 + 0.30 * 0.30);
        double[][] eyes = {
                pt(plan, headU + headR * 0.72 / len, headR * 0.50 / len, headY + headR * 0.30 / len),
                pt(plan, headU + headR * 0.72 / len, -headR * 0.50 / len, headY + headR * 0.30 / len)};
        return new Shape(uc, a, b, legRadius, legs, shaftLeg, dir, headU, headY, headR,
                trunk, tuskLeft, tuskRight, tail, eyes);
    }

    private static double[][] tusk(IslandPlan plan, double headU, double headY, double headR, double side) {
        // Each tusk root sits 0.38·headR to one side of the spine.
        double v = side * 0.38 * headR;
        // The tusk runs forward 0.22·radius, first dropping 4 blocks below its root, then ending 9
        // blocks above it.
        return bezier(pt(plan, headU + 0.55 * headR, v, headY - 0.45 * headR),
                pt(plan, headU + 0.55 * headR + 0.10 * plan.radius, v * 1.05, headY - 0.45 * headR - 4.0),
                pt(plan, headU + 0.55 * headR + 0.18 * plan.radius, v * 1.10, headY - 0.45 * headR + 1.0),
                pt(plan, headU + 0.55 * headR + 0.22 * plan.radius, v * 0.90, headY - 0.45 * headR + 9.0),
                2.2 * plan.scale, 0.9, 20);
    }

    /** A world point from the island frame (u along the body toward the head, v across it, y up). */
    private static double[] pt(IslandPlan plan, double u, double v, double y) {
        // The u axis maps to (cos, sin) and v to (-sin, cos); the array is {x, y, z}, which the
        // eye checks in head rely on.
        return new double[]{plan.cx + u * plan.cos - v * plan.sin, y, plan.cz + u * plan.sin + v * plan.cos};
    }

    // ----- design -----

    @Override
    protected void design(IslandPlan plan) {
        // Stored first, because buildable and every later per-column pass read it from plan.extra.
        Shape s = computeShape(plan);
        plan.extra = s;

        // The shrine stands on the spine, just behind centre.
        double shrineU = s.uc - 0.05 * s.a;
        // The shrine sits 0.05a behind the body centre on the spine.
        plan.placeShrine(plan.worldX(shrineU, 0), plan.worldZ(shrineU, 0), 10);

        // The great tree behind the shrine, and the town with its lanterns ahead of it along the spine.
        double su = plan.u(plan.shrineX, plan.shrineZ);
        double sv = plan.v(plan.shrineX, plan.shrineZ);
        int treeX = plan.worldX(su - 24.0 * plan.scale, sv);
        int treeZ = plan.worldZ(su - 24.0 * plan.scale, sv);
        IslandPlan.Pad treePad = plan.addPad(treeX, treeZ, 7.0 * plan.scale, 6);
        // At scale 1 the crown is 15 and the reach 23; drawPiece subtracts 8 from reach to recover
        // the crown radius.
        int crown = (int) Math.round(15 * plan.scale);
        // The last field is the crown's reach.
        plan.addPiece(new IslandPlan.Piece(WHALE_TREE, treeX, treeZ, treePad.y(), 0, 0,
                (int) Math.round(34 * plan.scale), plan.headingAlongX(), 0, crown + 8));
        boolean alongX = plan.headingAlongX();
        int row = 0;
        // Rows every 13 blocks from 20 past the shrine to 0.85a ahead of centre. With radius 100
        // at scale 1 the shrine is near u = -11, giving rows near u = 9, 22 and 35, since 48
        // passes the 46.4 limit.
        for (double u = su + 20; u < s.uc + 0.85 * s.a; u += 13) {
            for (int side = -1; side <= 1; side += 2) {
                for (double lane : new double[]{11, 25}) {
                    // Each row tries four houses: both sides of the spine, at 11 and 25 blocks
                    // out.
                    int hx = plan.worldX(u, sv + side * lane);
                    int hz = plan.worldZ(u, sv + side * lane);
                    tryHouse(this, plan, hx, hz, 7, 9, 5, alongX, 0);
                }
            }
            // Lamps stand 2 blocks off the spine, just outside the road's 1.5-block half width, 6
            // blocks behind their row.
            int lx = plan.worldX(u - 6, sv + 2);
            int lz = plan.worldZ(u - 6, sv + 2);
            plan.addPiece(new IslandPlan.Piece(LAMP, lx, lz, 0, 0, 0, 0, alongX, row++, 1));
        }
        // The approach comes in at the start of the town.
        plan.approachFrom(plan.worldX(su + 20, sv), plan.worldZ(su + 20, sv), 12);
    }

    // ----- terrain -----

    @Override
    protected int terrain(WorldGenLevel level, RandomSource random, IslandPlan plan, int x, int z) {
        // Relies on design having stored the Shape.
        Shape s = shape(plan);
        double u = plan.u(x, z);
        double v = plan.v(x, z);
        double n = bodyN(s, u, v);

        // Stays MIN_VALUE for columns off the body ellipse.
        int top = Integer.MIN_VALUE;
        if (n < 1.0) {
            int yTop = plan.ground(x, z);
            // The underside is capped one below the top so the column always has body blocks; at
            // the rim both heights meet near sea+20 at scale 1.
            int yBot = Math.min((int) Math.round(belly(plan, n)), yTop - 1);
            // Sets every block from sea level to just under the underside to one fixed state
            // before the body is laid.
            fill(level, x, z, plan.sea, yBot - 1, Blocks.f_50016_.m_49966_());
            // Inside n < 0.82 the top three body layers use one fixed state; below them, and
            // everywhere outside that zone, the layers are skin.
            boolean soil = n < 0.82;
            for (int y = yBot; y < yTop; y++) {
                set(level, x, y, z, soil && y >= yTop - 3 ? Blocks.f_50493_.m_49966_() : skin(plan, x, y, z));
            }
            FeatureTerrain.clearAbove(level, x, z, yTop, 40);
            BlockState surface;
            // In the outer band about half the columns with n < 0.90 take a fixed surface; the
            // rest show skin.
            if (!soil) {
                surface = (n < 0.90 && plan.hash(x, z, 801) < 0.5)
                        ? Blocks.f_152544_.m_49966_() : skin(plan, x, yTop, z);
            } else if (Math.abs(v - plan.v(plan.shrineX, plan.shrineZ)) <= 1.5
                    && u > plan.u(plan.shrineX, plan.shrineZ) && u < s.uc + 0.90 * s.a) {
                // The road runs within 1.5 blocks of the shrine's v line, from the shrine forward
                // to 0.90a ahead of centre, past the last house row at 0.85a.
                surface = Blocks.f_152481_.m_49966_(); // the lantern road
            } else {
                // About 8% and 6% of columns take the two rarer surfaces; the rest the common one.
                double h = plan.hash(x, z, 802);
                surface = h < 0.08 ? Blocks.f_152544_.m_49966_()
                        : h < 0.14 ? Blocks.f_50599_.m_49966_() : Blocks.f_50440_.m_49966_();
            }
            set(level, x, yTop, z, surface);
            top = yTop;
        }
        // Legs, head and tail run for every column, body or not, because they reach beyond the
        // ellipse.
        legs(level, plan, s, x, z, n);
        head(level, plan, s, x, z, u);
        // Only columns within 4 blocks of the rear rim or behind it test the tail, which starts 1
        // block inside the rim.
        if (u < s.uc - s.a + 4.0) {
            tube(level, x, z, s.tail, skin(plan, x, 0, z));
        }
        return top;
    }

    /** The body's skin: scattered specks, with banded layers every few blocks. */
    private static BlockState skin(IslandPlan plan, int x, int y, int z) {
        // Mixing y into the hash lets specks differ with height in one column; about 6% of blocks
        // are specks.
        double h = plan.hash(x + y * 17, z, 803);
        if (h < 0.06) {
            return Blocks.f_50334_.m_49966_();
        }
        // Bands repeat every 6 blocks, shifted 0 to 2 blocks per 4×4 cell; a cell hash of 0.5
        // gives shift 1, so bands fall at y = 5, 11, 17.
        if (Math.floorMod(y + (int) (plan.hash(x >> 2, z >> 2, 804) * 3), 6) == 0) {
            return Blocks.f_50295_.m_49966_();
        }
        return Blocks.f_50294_.m_49966_();
    }

    private static void legs(WorldGenLevel level, IslandPlan plan, Shape s, int x, int z, double n) {
        // Columns within legRadius build the leg; the one-block ring just outside may get vines.
        for (int i = 0; i < s.legs.length; i++) {
            int lx = plan.worldX(s.legs[i][0], s.legs[i][1]);
            int lz = plan.worldZ(s.legs[i][0], s.legs[i][1]);
            double d = dist(x, z, lx, lz);
            if (d > s.legRadius + 1.0) {
                continue;
            }
            // One below the underside at this column; n is clamped so off-body columns use the rim
            // height.
            int legTop = (int) Math.round(belly(plan, Math.min(1.0, n))) - 1;
            if (d <= s.legRadius) {
                // Below sea level the outer 1.5 blocks of the leg take a fixed state, the rest
                // skin.
                FeatureTerrain.fillBelow(level, x, z, legTop + 1, y -> {
                    if (y <= plan.sea && d > s.legRadius - 1.5) {
                        return Blocks.f_50295_.m_49966_(); // the leg's outer ring below sea level
                    }
                    return skin(plan, x, y, z);
                });
                // Example: legRadius 7 and d = 3.5 give a shoulder 1.5 blocks above the rim
                // underside, tapering to nothing at the leg's edge.
                if (n >= 1.0) {
                    // Outside the body, a shoulder rounds off the top of the leg.
                    int shoulder = (int) Math.round(belly(plan, 1.0) + 3.0 * (1.0 - d / s.legRadius));
                    for (int y = legTop + 1; y <= shoulder; y++) {
                        set(level, x, y, z, skin(plan, x, y, z));
                    }
                }
                // Only the shaft leg's inner columns carry the ladder and entrance.
                if (i == s.shaftLeg) {
                    shaft(level, plan, s, x, z, lx, lz, n);
                }
            } else {
                vines(level, plan, s, x, z, lx, lz, legTop);
            }
        }
    }

    /** The ladder column up the shaft leg, with an entrance cut through the leg at sea level. */
    private static void shaft(WorldGenLevel level, IslandPlan plan, Shape s, int x, int z, int lx, int lz, double n) {
        Direction dir = s.shaftDir;
        // Offset from the leg centre, used to find the centre column and the passage.
        int ox = x - lx;
        int oz = z - lz;
        if (ox == 0 && oz == 0) {
            // Off the body there is no ground, so the ladder stops at sea+20.
            int top = n < 1.0 ? plan.ground(x, z) : plan.sea + 20;
            BlockState ladder = Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, dir);
            fill(level, x, z, plan.sea, top, ladder);
            set(level, x, top + 1, z, Blocks.f_50016_.m_49966_());
        } else {
            // k is the distance along shaftDir and lateral the sideways offset. With EAST, ox = 3
            // and oz = 0 give k = 3 and lateral 0, so that column is cut for the passage.
            int k = ox * dir.m_122429_() + oz * dir.m_122431_();
            int lateral = ox * dir.m_122431_() - oz * dir.m_122429_();
            if (lateral == 0 && k > 0) {
                // The entrance: a passage from the ladder out through the leg.
                fill(level, x, z, plan.sea, plan.sea + 1, Blocks.f_50016_.m_49966_());
                // Only the column right next to the ladder gets the lantern.
                if (k == 1) {
                    set(level, x, plan.sea + 2, z, Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
                }
            }
        }
    }

    /** Vines hanging down the outside of a leg. */
    private static void vines(WorldGenLevel level, IslandPlan plan, Shape s, int x, int z, int lx, int lz, int legTop) {
        // The world direction from this column toward the leg centre; on a tie the x axis wins.
        int ddx = lx - x;
        int ddz = lz - z;
        Direction toward = Math.abs(ddx) >= Math.abs(ddz) ? (ddx > 0 ? Direction.EAST : Direction.WEST)
                : (ddz > 0 ? Direction.SOUTH : Direction.NORTH);
        if (dist(x + toward.m_122429_(), z + toward.m_122431_(), lx, lz) > s.legRadius) {
            return; // only where the neighbouring block belongs to the leg
        }
        if (plan.hash(x, z, 805) > 0.45) {
            return;
        }
        // Vine faces are looked up by direction; a missing entry means no vine here.
        BooleanProperty face = VineBlock.f_57838_.get(toward);
        if (face == null) {
            return;
        }
        // 6 plus the hash times 22, truncated.
        int length = 6 + (int) (plan.hash(x, z, 806) * 22);
        BlockState vine = Blocks.f_50191_.m_49966_().m_61124_(face, true);
        // Hangs downward from legTop, stopping above sea level; setIfAir keeps blocks already
        // there.
        for (int y = legTop; y > legTop - length && y > plan.sea; y--) {
            setIfAir(level, x, y, z, vine);
        }
    }

    /** The head: ears, eyes, the two tusks and the trunk. */
    private static void head(WorldGenLevel level, IslandPlan plan, Shape s, int x, int z, double u) {
        // Columns more than 1.6·headR behind the head centre skip the head; the ears reach back
        // only to 1.45·headR.
        if (u < s.headU - 1.6 * s.headR) {
            return;
        }
        double v = plan.v(x, z);
        // The ears: thin flaps on both sides, behind the head's centre.
        double du = u - s.headU;
        double earU = s.headU - 0.45 * s.headR;
        double earR = s.headR;
        double earY = s.headY + 0.05 * s.headR;
        double av = Math.abs(v);
        double inner = 0.85 * s.headR;
        // Ears occupy a 2.5-block-thick band starting 0.85·headR out; with headR 19 that is |v|
        // from 16.15 to 18.65, with vertical half-span up to 20.9 at the ear's centre.
        if (av >= inner && av <= inner + 2.5 && Math.abs(u - earU) <= earR) {
            double span = Math.sqrt(earR * earR - (u - earU) * (u - earU)) * 1.1;
            // The inner block of the flap takes a fixed state, the outer part skin.
            BlockState ear = av < inner + 1.0 ? Blocks.f_50293_.m_49966_() : skin(plan, x, 0, z);
            fill(level, x, z, (int) Math.round(earY - span), (int) Math.round(earY + span), ear);
        }

        // The head sphere, with the eyes set into its surface.
        double d2 = du * du + v * v;
        double r2 = s.headR * s.headR;
        if (d2 <= r2) {
            // The factor 1.05 stretches the sphere slightly in height.
            double span = Math.sqrt(r2 - d2) * 1.05;
            int from = (int) Math.round(s.headY - span);
            int to = (int) Math.round(s.headY + span);
            for (int y = from; y <= to; y++) {
                set(level, x, y, z, skin(plan, x, y, z));
            }
            for (double[] eye : s.eyes) {
                // Columns within 1.3 blocks of an eye test three heights around it, keeping only
                // those within headR + 0.5 of the head centre.
                if (Math.abs(x - eye[0]) <= 1.3 && Math.abs(z - eye[2]) <= 1.3) {
                    for (int y = (int) Math.round(eye[1]) - 1; y <= (int) Math.round(eye[1]) + 1; y++) {
                        double dy = y - s.headY;
                        if (d2 + dy * dy <= (s.headR + 0.5) * (s.headR + 0.5)) {
                            set(level, x, y, z, Blocks.f_50505_.m_49966_());
                        }
                    }
                }
            }
        }
        // Tusks and trunk are tested on every column past the head cutoff.
        tube(level, x, z, s.tuskLeft, Blocks.f_152497_.m_49966_());
        tube(level, x, z, s.tuskRight, Blocks.f_152497_.m_49966_());
        tube(level, x, z, s.trunk, Blocks.f_50294_.m_49966_());
    }

    // ----- decoration -----

    private static final IslandTheme.Tree GIANT_JUNGLE = new IslandTheme.Tree(log(Blocks.f_50002_), leaves(Blocks.f_50053_), 20, 1.6, 1.2, 8.0, 5.0, 0);
    private static final IslandTheme.Tree GIANT_DARK = new IslandTheme.Tree(log(Blocks.f_50004_), leaves(Blocks.f_50055_), 17, 1.4, 1.0, 7.0, 4.5, 0);
    private static final IslandTheme.Tree SMALL_JUNGLE = new IslandTheme.Tree(log(Blocks.f_50002_), leaves(Blocks.f_50053_), 7, 0.0, 0.0, 3.0, 2.5, 0);

    @Override
    protected void decorate(WorldGenLevel level, IslandPlan plan, int x, int z, int top) {
        Shape s = shape(plan);
        double shrineU = plan.u(plan.shrineX, plan.shrineZ);

        // Giant trees behind the shrine, away from the rim.
        cells(plan, x, z, 13, 12, 810, 0.6, (tx, tz, roll) -> {
            // Giant trees need to be at least 8 blocks behind the shrine, inside n ≤ 0.7, and
            // clear of reservations within 10 blocks.
            if (plan.u(tx, tz) > shrineU - 8.0 || bodyN(s, plan.u(tx, tz), plan.v(tx, tz)) > 0.7
                    || plan.reserved(tx, tz, 10.0)) {
                return;
            }
            // Example: roll 0.5 picks the jungle template with height 24 and crown 9.
            IslandTheme.Tree kind = roll < 0.6 ? GIANT_JUNGLE : GIANT_DARK;
            IslandTheme.Tree tree = new IslandTheme.Tree(kind.log(), kind.leaf(),
                    kind.height() + (int) (roll * 9), kind.trunk(), kind.flare(), kind.crown() + roll * 2,
                    kind.crownHeight(), 0);
            tree(level, plan, x, z, tx, tz, plan.ground(tx, tz), tree);
        });
        // Small jungle trees across the back, fewer ahead of the shrine.
        cells(plan, x, z, 7, 4, 815, 0.45, (tx, tz, roll) -> {
            double tu = plan.u(tx, tz);
            if (bodyN(s, tu, plan.v(tx, tz)) > 0.78 || plan.reserved(tx, tz, 4.0)) {
                return;
            }
            // Ahead of the shrine only rolls up to 0.35 keep their tree, thinning the town area.
            if (tu > shrineU && roll > 0.35) {
                return;
            }
            IslandTheme.Tree tree = new IslandTheme.Tree(SMALL_JUNGLE.log(), SMALL_JUNGLE.leaf(),
                    6 + (int) (roll * 4), 0, 0, 3.0, 2.5, 0);
            tree(level, plan, x, z, tx, tz, plan.ground(tx, tz), tree);
        });

        // Undergrowth on the back.
        if (plan.reserved(x, z, 0) || bodyN(s, plan.u(x, z), plan.v(x, z)) > 0.82) {
            return;
        }
        // Undergrowth chances are 12%, 10%, 2% and 1%, leaving 75% of columns bare.
        double h = plan.hash(x, z, 820);
        if (h < 0.12) {
            setIfAir(level, x, top + 1, z, Blocks.f_50035_.m_49966_());
        } else if (h < 0.22) {
            setIfAir(level, x, top + 1, z, Blocks.f_50034_.m_49966_());
        } else if (h < 0.24) {
            setIfAir(level, x, top + 1, z, leaves(Blocks.f_50053_));
        } else if (h < 0.25) {
            setIfAir(level, x, top + 1, z, Blocks.f_50113_.m_49966_());
        }
    }

    // ----- pieces -----

    @Override
    protected void drawPiece(WorldGenLevel level, RandomSource random, IslandPlan plan, IslandPlan.Piece piece,
                             int x, int z, int top) {
        switch (piece.kind()) {
            case WHALE_TREE -> {
                // The crown radius is reach - 8, which is the crown design computed.
                IslandTheme.Tree tree = new IslandTheme.Tree(log(Blocks.f_50014_), leaves(Blocks.f_50053_),
                        piece.h(), 4.0 * plan.scale, 2.5, piece.reach() - 8, 8.0 * plan.scale, 0);
                tree(level, plan, x, z, piece.x(), piece.z(), piece.y(), tree);
                // Vines hanging from under the crown.
                double d = dist(x, z, piece.x(), piece.z());
                // Vines fall between 6 blocks from the trunk and one block inside the crown, on
                // about 12% of those columns, starting 4·scale below the tree top and 3 to 10
                // blocks long.
                if (d > 6 && d < piece.reach() - 9 && plan.hash(x, z, 830) < 0.12) {
                    int from = piece.y() + piece.h() - (int) (4.0 * plan.scale);
                    BlockState vine = Blocks.f_50191_.m_49966_().m_61124_(VineBlock.f_57833_, true);
                    int length = 3 + (int) (plan.hash(x, z, 831) * 8);
                    for (int y = from; y > from - length; y--) {
                        setIfAir(level, x, y, z, vine);
                    }
                }
            }
            case LAMP -> {
                if (x == piece.x() && z == piece.z()) {
                    // The lamp piece is given y 0, so its height comes from the ground here; three
                    // blocks from ground+1 to ground+3, then a lantern on top.
                    int ground = plan.ground(x, z);
                    fill(level, x, z, ground + 1, ground + 3, Blocks.f_50481_.m_49966_());
                    set(level, x, ground + 4, z, Blocks.f_50681_.m_49966_());
                }
            }
            default -> super.drawPiece(level, random, plan, piece, x, z, top);
        }
    }
}
