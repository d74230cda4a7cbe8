package xyz.sysaro.roadtolaughtale.world.features;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * The Land of Wano: a basin ringed by mountains, cut on the approach side by a sea strait. A shrine precinct
 * sits at the far end of the approach, torii gates lead from it towards the pond, and houses line both sides.
 *
 * <p>Islands of radius 200 and up ({@link #great}) also get the Onigashima bay with its skull citadel. The
 * biggest ones ({@link #vast}) are split into six regions ({@link #REGIONS}) and get the castle keep and
 * Oden's ruins; outside vast, the whole island reads as one plain middle.</p>
 */
final class WanoTheme extends IslandTheme {
    /** Extra piece kind: a torii gate. */
    private static final int TORII = 10;
    /** Extra piece kind: the shrine precinct. */
    private static final int PRECINCT = 11;
    /** Extra piece kind: a wall (not placed by this theme). */
    private static final int WALL = 13;
    /** Extra piece kind: the Onigashima skull citadel. */
    private static final int SKULL = 14;
    /** Extra piece kind: the castle keep. */
    private static final int CASTLE = 15;
    /** Extra piece kind: Oden's ruins. */
    private static final int ODEN = 16;

    // ========== Radius-scaled shape helpers. Every helper reads only the island itself, so coast, ground
    // and every decorator pass agree. ==========

    /** Blob scale factor, never below 0.75. */
    private static double scaleOf(IslandPlan plan) {
        // Small islands keep at least three quarters of the full height scale.
        return Math.max(0.75, plan.scale);
    }

    /** Plane u of the pond at the end of the approach. */
    private static double pondU(IslandPlan plan) {
        // Radius 200 puts the pond at u 24. Radius 400 puts it at 31.68, since it scales with
        // span.
        return 0.12 * span(plan);
    }

    /** Islands of radius 200 and up: these get the Onigashima bay and skull. */
    static boolean great(IslandPlan plan) {
        return plan.radius >= 200;
    }

    /** Islands of radius 380 and up: these get the regions, the castle and the ruins. */
    static boolean vast(IslandPlan plan) {
        return plan.radius >= 380;
    }

    /** Reference plane span: the radius, or 0.66 of it on the vast islands. */
    private static double span(IslandPlan plan) {
        // Radius 400 gives a span of 264. Below 380 the span is just the radius.
        return vast(plan) ? 0.66 * plan.radius : plan.radius;
    }

    /** Plane coast factor with the vast falloff, both build passes agreeing. */
    private static double coast(IslandPlan plan, int x, int z) {
        // The vast profile uses the same 0.66 as span, so the coast shrinks with the layout.
        return vast(plan) ? coastT(plan, x, z, 0.66, 0.045) : coastT(plan, x, z, 0.9, 0.06);
    }

    /** Region ids, 1-based into {@link #REGIONS}. */
    private static final int UDON = 3;
    private static final int KURI = 4;
    private static final int CAPITAL = 5;
    private static final int KIBI = 6;
    /** The six regions, as fractions of the span {u, v, radius}. */
    private static final double[][] REGIONS = {
            {0.39, 0.22, 0.13}, {0.00, 0.47, 0.20}, {-0.39, 0.24, 0.12}, // ringo, fuji, udon
            {-0.36, -0.26, 0.10}, {0.02, -0.44, 0.10}, {0.40, -0.24, 0.13}}; // kuri, capital, kibi
    private static final int RINGO = 1;
    private static final int FUJI = 2;

    /** Distance from a region's centre as a ratio of its radius, so its edge sits at 1.0. */
    private static double regionD(IslandPlan plan, int id, double u, double v) {
        double s = span(plan);
        double[] r = REGIONS[id - 1];
        // Region centres and radii are fractions of span, not of the radius. At radius 400 the
        // span is 264, so Fuji is centred 124 out on v with radius 52.8.
        double du = u - r[0] * s, dv = v - r[1] * s;
        return Math.sqrt(du * du + dv * dv) / (r[2] * s);
    }

    /** Which region owns this spot: the first one (by id) it lies inside, else 0 for the plain middle. */
    private static int region(IslandPlan plan, double u, double v) {
        if (!vast(plan)) return 0;
        // Overlaps go to the lower id. Non-vast islands always return 0.
        for (int id = 1; id <= REGIONS.length; id++) {
            if (regionD(plan, id, u, v) < 1.0) return id;
        }
        return 0;
    }

    /** Height scale, capped at 1.7 on the biggest islands. */
    private static double scaleCap(IslandPlan plan) {
        return Math.min(scaleOf(plan), 1.7);
    }

    // ========== Onigashima: the skull's rock and the flooded bay around it, on the plane's u axis. ==========

    private static double oniU(IslandPlan plan) {
        return RoadIslandLayout.oniAt(plan.radius) * plan.radius;
    }

    /** Radius of the rocky ground under the skull; smaller on the vast islands. */
    private static double oniR(IslandPlan plan) {
        // Radius 200 gives 34. Radius 400 gives 38.
        return (vast(plan) ? 0.095 : 0.17) * plan.radius;
    }

    /** Radius of the flooded bay around the rock on great but not vast islands. */
    private static double bayR(IslandPlan plan) {
        return 0.31 * plan.radius;
    }

    /** plane distance to the bay centre */
    private static double oniD(IslandPlan plan, double u, double v) {
        double du = u - oniU(plan);
        // v is not shifted, so the bay centre always lies on the approach axis.
        return Math.sqrt(du * du + v * v);
    }

    /** the rock and the bay around it, kept free of houses, trees and the normal ground dressing */
    private static boolean inBay(IslandPlan plan, double u, double v) {
        // On vast islands this covers the rock, its 10-block sea ring and 2 more. Otherwise it
        // reaches 7 past bayR, the base radius that rawGround shifts by fbm*6.
        return great(plan) && oniD(plan, u, v) < (vast(plan) ? oniR(plan) + 12 : bayR(plan) + 7);
    }

    /** Radius of Onigashima's skull citadel. */
    private static double skullR(IslandPlan plan) {
        // This is 0.105 of the radius, clamped to 18..28, or 18..32 on vast islands. Radius 200
        // gives 21; radius 400 gives 42, capped to 32.
        return Math.max(18, Math.min(vast(plan) ? 32 : 28, 0.105 * plan.radius));
    }

    @Override
    public double rawGround(IslandPlan plan, int x, int z) {
        // Anything within 1 block of the radius, or beyond it, is no ground.
        if (plan.distanceToCenter(x, z) > plan.radius - 1) return Double.NaN;
        if (great(plan)) {
            // Onigashima: a low rock under the skull, ringed by sea
            double d = oniD(plan, plan.u(x, z), plan.v(x, z));
            // The rock rises from sea+1 at its edge to a cap of sea+5 once it is within about 0.71
            // of oniR. The skull piece in design is placed at sea+5, on that flat top.
            if (d < oniR(plan)) {
                // the rock, rising gently towards its centre
                return plan.sea + 1.0 + Math.min(4.0, (1.0 - d / oniR(plan)) * 14.0);
            } else if (vast(plan)
                    ? d < oniR(plan) + 10 // a narrow ring of sea on the vast ones
                    : d < bayR(plan) + FeatureTerrain.fbm(plan.seed, x, z, 0.05, 2, 1040) * 6.0) {
                // The bay and rock checks run before the coast profile, so they override the ring,
                // beach and strait wherever they reach.
                return plan.sea - 5.0;
            }
        }
        double t = coast(plan, x, z);
        if (t > 1.04) {
            return Double.NaN;                      // open ocean
        } else if (t > 1.0) {
            return plan.sea - 3.0;                  // outer shallows
        }
        double scale = scaleCap(plan);
        // At scale 1 the basin sits about 14 over sea and the ring about 36. The ring's noise is
        // not scaled.
        double basin = plan.sea + 14.0 * scale + FeatureTerrain.fbm(plan.seed, x, z, 0.03, 3, 1000) * 4.0 * scale; // the playable ground
        double ring = plan.sea + 36.0 * scale + FeatureTerrain.fbm(plan.seed, x, z, 0.07, 2, 1001) * 5.0; // the mountain ring round the bowl

        double u = plan.u(x, z), v = Math.abs(plan.v(x, z));
        // v is taken as an absolute value here, so the channel is about 11 blocks wide, centred on
        // the approach line.
        if (u > 0 && v < 5.5 && t > 0.70) {
            /* the strait: a channel cut through the ring on the approach side */
            double frac = Math.min(1.0, (t - 0.70) / 0.30);
            // frac goes from 0 at t 0.70 to 1 at t 1.0, so the channel floor falls from basin
            // height to sea-1. For example, scale 1 gives sea+14 down to sea-1. Flooring makes
            // whole-block steps. This branch is tested before the beach and ring, so it cuts
            // through both.
            double gap = plan.sea + (14.0 * scale) - frac * (14.0 * scale + 1.0); // down to sea-1
            return Math.floor(gap);
        } else if (t > 0.97) {
            return plan.sea - 1.0 + ((1.0 - t) / 0.03) * 2.0; // the beach
        } else if (t > 0.93) {
            return plan.sea + 1.0 + FeatureTerrain.smooth((0.97 - t) / 0.04) * (ring - plan.sea - 1.0); // ramp up to the ring
        } else if (t > 0.80) {
            return ring; // the mountain ring
        } else if (t > 0.74) {
            return basin + FeatureTerrain.smooth((t - 0.74) / 0.06) * (ring - basin); // inner slope down into the bowl
        }
        /* the plain middle; on the vast islands Fuji rises out of it and Udon sinks into it */
        if (vast(plan)) {
            double fu = plan.u(x, z), fv = plan.v(x, z);
            double fuji = regionD(plan, FUJI, fu, fv);
            // The height falls off as (1-d)^1.7. At half the region radius it is 80*0.31, about
            // 24.6 blocks over the basin. terrain repeats this formula to pick its bands, so the
            // two must change together.
            if (fuji < 1.0) {
                // the mountain, up to 80 blocks over the basin
                return basin + 80.0 * Math.pow(1.0 - fuji, 1.7);
            }
            // Udon: a pit stepping down in 3-block terraces
            double udon = regionD(plan, UDON, fu, fv);
            if (udon < 1.0) {
                // Each terrace is 3 blocks deep. The step count is rounded, so the pit floor drops
                // in whole terraces towards the centre.
                return basin - 3.0 * Math.round(4.0 * FeatureTerrain.smooth((1.0 - udon) * 1.6));
            }
        }
        return basin;
    }

    @Override
    public boolean buildable(IslandPlan plan, int x, int z) {
        double raw = plan.rawGround(x, z);
        // Only ground at least 2 over sea, inside coast 0.68, counts.
        if (Double.isNaN(raw) || raw < plan.sea + 2 || coast(plan, x, z) > 0.68) return false;
        double v = Math.abs(plan.v(x, z));
        // Houses stay out of the bay, all regions and a 7-block band either side of the approach
        // line, which holds the path, river and strait.
        return !inBay(plan, plan.u(x, z), plan.v(x, z)) && region(plan, plan.u(x, z), plan.v(x, z)) == 0 && v > 7.0;
    }

    /** The river runs from the pond out along the approach line to the strait, stopping short of the bay. */
    private static boolean river(IslandPlan plan, double u, double v) {
        // The river is 3 wide, |v| up to 1.5, running from the pond's centre outward.
        return u > pondU(plan) && Math.abs(v) <= 1.5 && !inBay(plan, u, v);
    }

    private static boolean pond(IslandPlan plan, double u, double v) {
        double du = u - pondU(plan);
        // du and v are compared squared, against 5 squared.
        return du * du + v * v <= 25; // radius 5
    }

    private static boolean path(IslandPlan plan, double u, double v) {
        // The path is 3 wide and ends 4 short of the pond's centre, inside the pond's radius of 5.
        return Math.abs(v) <= 1 && u < pondU(plan) - 4 && u > plan.u(plan.shrineX, plan.shrineZ);
    }

    @Override
    protected void design(IslandPlan plan) {
        // the shrine at the far end of the approach
        double shrineU = -0.42 * span(plan);
        plan.placeShrine(plan.worldX(shrineU, 0), plan.worldZ(shrineU, 0), 17);
        // The shrine's u is read back from its stored block position. The gates, houses, path()
        // and the path posts then all offset from one value.
        double su = plan.u(plan.shrineX, plan.shrineZ);
        boolean alongX = plan.headingAlongX();
        // the shrine precinct, then up to five torii gates between it and the pond
        plan.addPiece(new IslandPlan.Piece(WanoTheme.PRECINCT, plan.shrineX, plan.shrineZ, plan.shrineY, 0, 0, 0, alongX, 0, 19));
        // The first gate sits 19 past the shrine: 13 to the precinct wall, then 6 more. Gates
        // follow every 9 blocks, stopping 8 short of the pond, after five, or at the first spot
        // without ground.
        double u = su + 13 + 6;
        for (int gates = 0; u < pondU(plan) - 8 && gates < 5; gates++, u += 9) {
            int gx = plan.worldX(u, 0), gz = plan.worldZ(u, 0);
            int y = plan.ground(gx, gz);
            if (y == Integer.MIN_VALUE) break;
            // Each gate takes the opposite of alongX so it stands across the road. Its index is
            // passed as the loop counter.
            plan.addPiece(new IslandPlan.Piece(WanoTheme.TORII, gx, gz, y, 0, 0, 0, !alongX, gates, 6));
        }
        // homes either side of the approach, in more lanes on the bigger islands
        for (double u1 = su + 13 + 8; u1 < 0.6 * span(plan); u1 += 12) {
            // House rows run every 12 blocks from 21 past the shrine to 0.6 of the span. The lanes
            // are all wider than 7, the minimum |v| buildable accepts.
            for (int side = -1; side <= 1; side += 2) {
                double[] lanes = vast(plan) ? new double[]{11, 23, 37, 51}
                        : great(plan) ? new double[]{11, 23, 37} : new double[]{11, 23};
                for (double lane : lanes) {
                    int hx = plan.worldX(u1, side * lane), hz = plan.worldZ(u1, side * lane);
                    // The hash is fixed per position, so the same spots get the larger house size
                    // on every run, about 30% of them.
                    boolean big = plan.hash(hx, hz, 1002) < 0.3;
                    tryHouse(this, plan, hx, hz, big ? 9 : 7, big ? 11 : 9, big ? 6 : 5, alongX, 1);
                }
            }
        }

        /* the landmarks of the vast islands, each on a levelled pad (REGIONS is zero-based, so
         * REGIONS[KURI] is the capital's centre and REGIONS[UDON] is Kuri's) */
        if (vast(plan)) {
            double s = span(plan);
            // the castle keep at the capital's centre
            int kx = plan.worldX(REGIONS[KURI][0] * s, REGIONS[KURI][1] * s);
            int kz = plan.worldZ(REGIONS[KURI][0] * s, REGIONS[KURI][1] * s);
            IslandPlan.Pad keep = plan.addPad(kx, kz, 22, 6);
            plan.addPiece(new IslandPlan.Piece(WanoTheme.CASTLE, kx, kz, keep.y(), 0, 0, 0, alongX, 0, 24));
            // Oden's ruins at Kuri's centre
            int rx = plan.worldX(REGIONS[UDON][0] * s, REGIONS[UDON][1] * s);
            int rz = plan.worldZ(REGIONS[UDON][0] * s, REGIONS[UDON][1] * s);
            IslandPlan.Pad ruins = plan.addPad(rx, rz, 14, 6);
            plan.addPiece(new IslandPlan.Piece(WanoTheme.ODEN, rx, rz, ruins.y(), 0, 0, 0, alongX, 0, 14));
        }

        if (great(plan)) {
            int ox = plan.worldX(oniU(plan), 0), oz = plan.worldZ(oniU(plan), 0);
            // The last value is twice skullR rounded up, plus 4. For skullR 21 that is 46.
            plan.addPiece(new IslandPlan.Piece(WanoTheme.SKULL, ox, oz, plan.sea + 5, 0, 0, 0, alongX, 0, (int) Math.ceil(skullR(plan) * 2) + 4));
        }
        // the approach comes in at the pond
        int pondX = plan.worldX(pondU(plan), 0), pondZ = plan.worldZ(pondU(plan), 0);
        plan.approachFrom(pondX, pondZ, 11);
    }

    @Override
    protected int terrain(WorldGenLevel level, RandomSource random, IslandPlan plan, int x, int z) {
        int top = plan.ground(x, z);
        if (top == Integer.MIN_VALUE) return Integer.MIN_VALUE;

        // clear whatever sits above the ground, 40 blocks up
        FeatureTerrain.clearAbove(level, x, z, top, 40);
        double t = coast(plan, x, z);
        double u = plan.u(x, z), v = plan.v(x, z);
        boolean bay = inBay(plan, u, v);
        // This is the same test as rawGround's strait, minus the bay. The beach branch excludes it
        // so the strait floor wins where the two meet.
        boolean gorge = u > 0 && Math.abs(v) < 5.5 && t > 0.70 && !bay;
        BlockState surface;
        BlockState under;
        if (bay) {
            /* Onigashima: a mixed rocky top on the rock itself, plain bed in the bay around it */
            double h = plan.hash(x, z, 1041);
            boolean rock = oniD(plan, u, v) < oniR(plan);
            surface = !rock ? Blocks.f_49994_.m_49966_()
                    : h < 0.40 ? Blocks.f_50730_.m_49966_()
                    : h < 0.70 ? Blocks.f_152550_.m_49966_()
                    : h < 0.90 ? Blocks.f_50137_.m_49966_() : Blocks.f_152551_.m_49966_();
            under = rock ? Blocks.f_152550_.m_49966_() : Blocks.f_50069_.m_49966_();
        } else if (t > 0.97 && !gorge) {
            // the beach
            surface = Blocks.f_49994_.m_49966_();
            under = Blocks.f_50069_.m_49966_();
        } else if (gorge) {
            /* the strait floor */
            surface = plan.hash(x, z, 1010) < 0.4 ? Blocks.f_50079_.m_49966_() : Blocks.f_50652_.m_49966_();
            under = Blocks.f_50069_.m_49966_();
        } else if (t > 0.74) {
            /* the mountain ring: bare rock on the slopes, a mix on the flat top */
            double h = plan.hash(x, z, 1011);
            boolean face = t > 0.93 || t < 0.80;
            surface = face ? (h < 0.30 ? Blocks.f_50334_.m_49966_() : Blocks.f_50069_.m_49966_())
                    : (h < 0.55 ? Blocks.f_50440_.m_49966_() : h < 0.80 ? Blocks.f_50069_.m_49966_() : Blocks.f_152544_.m_49966_());
            under = Blocks.f_50069_.m_49966_();
        } else {
            double h = plan.hash(x, z, 1012);
            surface = h < 0.06 ? Blocks.f_50599_.m_49966_() : h < 0.10 ? Blocks.f_50546_.m_49966_() : Blocks.f_50440_.m_49966_();
            under = Blocks.f_50493_.m_49966_();
            switch (region(plan, u, v)) { // ground for the regions of the vast islands
                case RINGO -> {
                    surface = Blocks.f_50127_.m_49966_();
                }
                case FUJI -> {
                    // bands up the mountain: the plain ground, then rock, then the peak
                    double up = 80.0 * Math.pow(1.0 - regionD(plan, FUJI, u, v), 1.7);
                    // up mirrors rawGround's Fuji height. Above 20 blocks (from about 0.56 of the
                    // region radius inward) the surface is rock. Above 46 to 52 blocks, set per
                    // column by the hash, it is the peak.
                    surface = up > 46 + h * 6 ? Blocks.f_50127_.m_49966_()
                            : up > 20 ? (h < 0.5 ? Blocks.f_50069_.m_49966_() : Blocks.f_50334_.m_49966_()) : surface;
                    under = up > 20 ? Blocks.f_50069_.m_49966_() : under;
                }
                case UDON -> {
                    surface = h < 0.4 ? Blocks.f_50069_.m_49966_()
                            : h < 0.7 ? Blocks.f_50652_.m_49966_()
                            : h < 0.9 ? Blocks.f_49994_.m_49966_() : Blocks.f_49997_.m_49966_();
                    under = Blocks.f_50069_.m_49966_();
                }
                // A divider row falls where round(v) is a multiple of 6. decorate uses the same
                // test to keep crops off the dividers.
                case KIBI -> {
                    // tilled rows, with a divider every 6 rows
                    surface = Math.floorMod((int) Math.round(v), 6) == 0
                            ? Blocks.f_152481_.m_49966_()
                            : Blocks.f_50093_.m_49966_().m_61124_(FarmBlock.f_53243_, 7);
                }
            }
        }
        // the path from the shrine to the pond
        if (path(plan, u, v)) surface = plan.hash(x, z, 1013) < 0.5 ? Blocks.f_49994_.m_49966_() : Blocks.f_152481_.m_49966_();
        set(level, x, top, z, surface);
        // The order matters: surface and fill first, then the 6-block rock band under the ring,
        // then the water carve below, which overrides them.
        FeatureTerrain.fillBelow(level, x, z, top, under);
        if (t > 0.74 && !bay) fill(level, x, z, top - 6, top - 1, Blocks.f_50069_.m_49966_());

        // Water is carved only where the ground is at least sea level, so the river does not cut
        // into the strait floor or the bay.
        if (top > plan.sea - 1 && (river(plan, u, v) || pond(plan, u, v))) {
            int depth = pond(plan, u, v) ? 3 : 2; // the pond is deeper than the river
            set(level, x, top - depth, z, Blocks.f_49994_.m_49966_());
            // Water fills from the bed up to top. The pond's bed is at top-3, the river's at
            // top-2.
            fill(level, x, z, top - depth + 1, top, Blocks.f_49990_.m_49966_());
            // Water columns return MIN_VALUE, the same value used for no ground.
            return Integer.MIN_VALUE;
        }
        return top;
    }

    /** The sakura template. */
    private static final Tree SAKURA = new Tree(log(Blocks.f_271170_), leaves(Blocks.f_271115_), 6, 0, 0, 4.5, 2.0, 2);
    /** The mountain pine template. */
    private static final Tree PINE = new Tree(log(Blocks.f_50000_), leaves(Blocks.f_50051_), 9, 0, 0, 3.5, 0.0, 1);

    @Override
    protected void decorate(WorldGenLevel level, IslandPlan plan, int x, int z, int top) {
        double t = coast(plan, x, z);
        double u = plan.u(x, z), v = plan.v(x, z);
        // sakura over the plain middle, kept off the approach line and the pond
        cells(plan, x, z, 9, 6, 1020, 0.55, (tx, tz, roll) -> {
            double tu = plan.u(tx, tz), tv = plan.v(tx, tz);
            // Sakura stay out of a 6-wide band either side of the line near the pond and a 4-wide
            // band along the whole approach.
            if (coast(plan, tx, tz) > 0.72 || plan.reserved(tx, tz, 5) || inBay(plan, tu, tv)
                    || region(plan, tu, tv) != 0
                    || (tu > pondU(plan) - 8 && Math.abs(tv) < 6) || Math.abs(tv) < 4) return;
            // size varies with the roll
            Tree tree = new Tree(SAKURA.log(), SAKURA.leaf(), 5 + (int) (roll * 3),
                    0, 0, 3.5 + roll * 1.5, 2.0, 2);
            tree(level, plan, x, z, tx, tz, plan.ground(tx, tz), tree);
        });
        // pines on the flat top of the mountain ring, kept out of the strait
        cells(plan, x, z, 7, 4, 1025, 0.5, (tx, tz, roll) -> {
            double tt = coast(plan, tx, tz);
            // Pines keep to 0.81..0.92, inside the ring's flat top of 0.80..0.93. The strait
            // exclusion of |v| under 8 is wider than the gorge's 5.5.
            if (tt < 0.81 || tt > 0.92
                    || (plan.u(tx, tz) > 0 && Math.abs(plan.v(tx, tz)) < 8)
                    || inBay(plan, plan.u(tx, tz), plan.v(tx, tz))) return;
            Tree tree = new Tree(PINE.log(), PINE.leaf(), 7 + (int) (roll * 5), 0, 0, 3, 0, 1);
            tree(level, plan, x, z, tx, tz, plan.ground(tx, tz), tree);
        });

        {
            // This return stops only the single-block dressing. Both tree passes above have
            // already run for this column.
            if (plan.reserved(x, z, 0) || path(plan, u, v) || inBay(plan, u, v)) return;
            int here = region(plan, u, v);
            if (here == RINGO) {
                // a pine wood, with scattered small trees and undergrowth
                cells(plan, x, z, 8, 5, 1050, 0.45, (tx, tz, roll) -> {
                    if (region(plan, plan.u(tx, tz), plan.v(tx, tz)) != RINGO || plan.reserved(tx, tz, 4)) return;
                    Tree tree = new Tree(PINE.log(), PINE.leaf(), 7 + (int) (roll * 5), 0, 0, 3.0, 0.0, 1);
                    tree(level, plan, x, z, tx, tz, plan.ground(tx, tz), tree);
                });
                double g = plan.hash(x, z, 1051);
                if (g < 0.014) { // a small tree
                    setIfAir(level, x, top + 1, z, Blocks.f_50275_.m_49966_());
                    setIfAir(level, x, top + 2, z, Blocks.f_50183_.m_49966_());
                    setIfAir(level, x, top + 3, z, Blocks.f_50183_.m_49966_());
                    setIfAir(level, x, top + 4, z, Blocks.f_152587_.m_49966_());
                } else if (g < 0.40) {
                    setIfAir(level, x, top + 1, z, Blocks.f_50125_.m_49966_());
                }
            } else if (here == UDON) {
                /* UDON: a fence ring round the pit's edge, sparse posts and rubble inside */
                double d = regionD(plan, UDON, u, v);
                double g = plan.hash(x, z, 1052);
                if (d > 0.93) { // the ring
                    setIfAir(level, x, top + 1, z, Blocks.f_50274_.m_49966_());
                    setIfAir(level, x, top + 2, z, Blocks.f_50183_.m_49966_());
                    setIfAir(level, x, top + 3, z, Blocks.f_50183_.m_49966_());
                } else if (g < 0.008) { // a post with a cap
                    setIfAir(level, x, top + 1, z, Blocks.f_50479_.m_49966_());
                    setIfAir(level, x, top + 2, z, Blocks.f_50479_.m_49966_());
                    setIfAir(level, x, top + 3, z, Blocks.f_50681_.m_49966_());
                } else if (g < 0.030) {
                    setIfAir(level, x, top + 1, z, (g < 0.020 ? Blocks.f_50652_ : Blocks.f_50334_).m_49966_());
                }
            } else if (here == KIBI) {
                // crops on the tilled rows, never on the dividers
                if (Math.floorMod((int) Math.round(v), 6) != 0) {
                    setIfAir(level, x, top + 1, z, plan.hash(x, z, 1053) < 0.006
                            ? Blocks.f_50335_.m_49966_()
                            : Blocks.f_50092_.m_49966_().m_61124_(CropBlock.f_52244_, 7));
                }
            } else if (here == 0) {
                // posts either side of the path, every 9 blocks between the shrine and the pond
                if (Math.abs(Math.abs(v) - 3) < 0.5
                        && u > plan.u(plan.shrineX, plan.shrineZ) + 13 + 2 && u < pondU(plan) - 6
                        && Math.floorMod((int) Math.round(u), 9) == 4) {
                    set(level, x, top + 1, z, Blocks.f_50222_.m_49966_());
                    set(level, x, top + 2, z, Blocks.f_50681_.m_49966_());
                    set(level, x, top + 3, z, Blocks.f_50411_.m_49966_());
                    // A path post stands where |v| is within 0.5 of 3 and round(u) mod 9 is 4,
                    // from 15 past the shrine to 6 short of the pond. It uses set, not setIfAir,
                    // and returns so nothing else stacks on it.
                    return;
                }
                double h = plan.hash(x, z, 1030);
                // The bands are cumulative: 12% columns near the inner slope, then 4%, 5% and 1%
                // single blocks on the plain.
                if (t > 0.60 && t < 0.74 && h < 0.12) {
                    // Column height is 4 plus the second hash times 6, rounded down.
                    int height = 4 + (int) (plan.hash(x, z, 1031) * 6.0);
                    for (int y = top + 1; y <= top + height; y++) setIfAir(level, x, y, z, Blocks.f_50571_.m_49966_());
                } else if (t < 0.74 && h < 0.04) {
                    setIfAir(level, x, top + 1, z, Blocks.f_271445_.m_49966_());
                } else if (t < 0.74 && h < 0.09) {
                    setIfAir(level, x, top + 1, z, Blocks.f_50034_.m_49966_());
                } else if (t < 0.74 && h < 0.10) {
                    setIfAir(level, x, top + 1, z, Blocks.f_50071_.m_49966_());
                }
            }
        }
    }

    // ========== Extra piece kinds ==========

    @Override
    protected void drawPiece(WorldGenLevel level, RandomSource random, IslandPlan plan, IslandPlan.Piece piece, int x, int z, int top) {
        switch (piece.kind()) {
            case WanoTheme.TORII -> torii(level, plan, piece, x, z);
            case WanoTheme.PRECINCT -> precinct(level, plan, piece, x, z);
            case WanoTheme.SKULL -> skull(level, plan, piece, x, z);
            case WanoTheme.CASTLE -> castle(level, plan, piece, x, z);
            case WanoTheme.ODEN -> oden(level, plan, piece, x, z);
            default -> super.drawPiece(level, random, plan, piece, x, z, top);
        }
    }

    /** The skull citadel: a hollow half-egg with a face on the front, horns off both sides, a chin ramp at the back and posts inside. */
    private static void skull(WorldGenLevel level, IslandPlan plan, IslandPlan.Piece piece, int x, int z) {
        double s = skullR(plan);
        int base = piece.y();
        double lu = plan.u(x, z) - oniU(plan), lv = plan.v(x, z);
        double flat = Math.sqrt(lu * lu + lv * lv);
        BlockState air = Blocks.f_50016_.m_49966_();
        /* the horns, curling up off both sides */
        double side = Math.abs(lv);
        // The horns reach past the shell, so they are drawn before the return below that drops
        // every column outside the shell. For skullR 21 they cover |v| from 16.8 to about 41.
        if (side >= 0.80 * s && side <= 1.95 * s) {
            // The horn parameter t is clamped to 0..1. It stays 0 from 0.8s to 0.9s, so each
            // horn's root sits flat inside the shell wall.
            double t = Math.max(0.0, Math.min(1.0, (side - 0.90 * s) / s));
            // Each horn's centre starts 0.55s up and rises with t squared, curling upward. For s
            // 21 it starts at base+11.55 and ends 31.5 blocks higher.
            double cy = base + 0.55 * s + 1.5 * s * t * t;
            // The horn's cross-section radius thins from 0.22s+1.3 at the root (5.92 for s 21) to
            // 1.3 at the tip. Blocks with t over 0.85 get the tip material.
            double r = 0.22 * s * (1.0 - t) + 1.3;
            if (Math.abs(lu) <= r) {
                double span = Math.sqrt(r * r - lu * lu);
                for (int y = (int) Math.round(cy - span); y <= (int) Math.round(cy + span); y++) {
                    set(level, x, y, z, t > 0.85 ? Blocks.f_50453_.m_49966_()
                            : plan.hash(x + y, z, 1042) < 0.3 ? Blocks.f_50734_.m_49966_() : Blocks.f_50730_.m_49966_());
                }
            }
        }
        // Columns outside the shell's footprint get only the horns.
        if (flat > s + 0.5) return;
        // the shell, a half-egg a little taller than it is wide
        double high = 1.15 * s;
        // the face: eyes, nose and mouth on the front
        boolean front = lu < -0.35 * s;
        for (int y = base + 1; y <= base + (int) high + 1; y++) {
            double up = y - base;
            double outer = (flat / s) * (flat / s) + (up / high) * (up / high);
            if (outer > 1.0) continue;
            // The inner ellipsoid is 3 blocks smaller both across and up, so the shell is about 3
            // thick. Everything inside it is cleared to air.
            double inner = (flat / (s - 3)) * (flat / (s - 3)) + (up / (high - 3)) * (up / (high - 3));
            if (inner <= 1.0) {
                set(level, x, y, z, air);
                continue;
            }
            // The eyes are two discs of radius 0.2s centred 0.38s either side of the middle, 0.62s
            // up, cut only through the front face.
            boolean eye = front && Math.pow(Math.abs(lv) - 0.38 * s, 2) + Math.pow(up - 0.62 * s, 2) < Math.pow(0.20 * s, 2);
            boolean nose = front && Math.abs(lv) <= 1.5 && up > 0.32 * s && up < 0.46 * s;
            boolean mouth = front && Math.abs(lv) <= 0.30 * s && up <= 0.24 * s;
            if (eye || nose) {
                set(level, x, y, z, air);
            } else if (mouth) {
                // Only the top 2 rows of the mouth get teeth, on every other column of floored v.
                // The rest of the mouth is open.
                boolean tooth = up >= 0.24 * s - 2 && Math.floorMod((int) Math.floor(lv), 2) == 0;
                set(level, x, y, z, tooth ? Blocks.f_50453_.m_49966_() : air);
            } else {
                double h = plan.hash(x + y * 7, z, 1043);
                set(level, x, y, z, h < 0.45 ? Blocks.f_50069_.m_49966_() : h < 0.70 ? Blocks.f_50334_.m_49966_() : h < 0.85 ? Blocks.f_50652_.m_49966_() : Blocks.f_50079_.m_49966_());
            }
        }
        // the floor inside the shell
        if (flat > s - 3.0) return;
        set(level, x, base, z, (x + z & 1) == 0 ? Blocks.f_50735_.m_49966_() : Blocks.f_50734_.m_49966_());
        // a strip down the middle
        if (Math.abs(lv) <= 1 && lu < 0.5 * s) {
            set(level, x, base + 1, z, Blocks.f_50350_.m_49966_());
        }
        // the back: a raised dais with a stepped block on it
        if (lu >= 0.55 * s && Math.abs(lv) <= 4) {
            set(level, x, base + 1, z, Blocks.f_50734_.m_49966_());
            // The dais steps up from 0.55s to 0.63s to 0.72s back. The middle stack is 8 minus |v|
            // high, so it peaks at base+8 on the centre line.
            if (lu >= 0.63 * s) set(level, x, base + 2, z, Blocks.f_50706_.m_49966_());
            if (lu >= 0.72 * s && Math.abs(lv) <= 2) {
                for (int up = 3; up <= 8 - (int) Math.abs(lv); up++) {
                    set(level, x, base + up, z, (Math.abs(lv) >= 2 || up == 8 - (int) Math.abs(lv))
                            ? Blocks.f_50074_.m_49966_() : Blocks.f_50504_.m_49966_());
                }
            }
            // Dais columns return early so no ring post can land on the dais.
            return;
        }
        // twelve posts in a ring round the floor
        double ring = 0.62 * s;
        for (int i = 0; i < 12; i++) {
            // There are twelve posts, 30 degrees apart and offset by 0.26 rad, at 0.62s. A column
            // gets a post when its rounded u and v both match a post's rounded position. For s 21
            // the ring is about 13 blocks out.
            double a = i * Math.PI / 6 + 0.26;
            if (Math.round(lu) != Math.round(Math.cos(a) * ring) || Math.round(lv) != Math.round(Math.sin(a) * ring)) continue;
            set(level, x, base + 1, z, Blocks.f_50711_.m_49966_());
            set(level, x, base + 2, z, Blocks.f_50711_.m_49966_());
            set(level, x, base + 3, z, Blocks.f_50681_.m_49966_());
        }
    }

    /** The castle keep: a stone plinth, four stepped tiers with eaves, a ladder shaft up the middle and a ramp on the east side. */
    private static void castle(WorldGenLevel level, IslandPlan plan, IslandPlan.Piece piece, int x, int z) {
        int dx = x - piece.x(), dz = z - piece.z();
        int ring = Math.max(Math.abs(dx), Math.abs(dz));
        int base = piece.y();
        BlockState air = Blocks.f_50016_.m_49966_();
        // the ramp up to the plinth, 3 wide
        if (dx > 12 && dx <= 19 && Math.abs(dz) <= 1) {
            // The ramp is on the +x side. It is 6 high at dx 13 and drops one per block, with
            // nothing at dx 19.
            for (int y = base + 1; y <= base + (7 - (dx - 12)); y++) set(level, x, y, z, Blocks.f_50222_.m_49966_());
            return;
        }
        if (ring > 13) return;
        // the stone plinth under the whole castle
        for (int h = 1; h <= 7; h++) {
            // Integer division widens the plinth: ring 13 at h 1, 12 at h 2..4, 11 at h 5..7.
            // Beyond 13 the early return above skips everything.
            if (ring <= 11 + ((7 - h) / 3)) { // widens toward the ground
                double g = plan.hash(x + h * 5, z, 1060);
                set(level, x, base + h, z, g < 0.2 ? Blocks.f_50223_.m_49966_()
                        : g < 0.35 ? Blocks.f_50224_.m_49966_() : Blocks.f_50222_.m_49966_());
            }
        }
        // the four tiers, the lowest the widest
        for (int tier = 0; tier < 4; tier++) {
            // Tier half-widths are 9, 7, 5 and 3. Floors sit at base+8, +14, +20 and +26, each 6
            // above the last, with eaves 2 past the walls.
            int half = 9 - 2 * tier;
            int floor = base + 8 + tier * 6;
            if (ring > half + 2) continue; // beyond this tier's eaves
            boolean shaft = dx == 1 && dz == 0;
            if (ring <= half) {
                if (ring == half) { // the walls, a door and a row of windows
                    boolean corner = Math.abs(dx) == half && Math.abs(dz) == half;
                    // This opens a 3-wide, 3-high door on all four sides of the lowest tier.
                    boolean door = tier == 0 && Math.min(Math.abs(dx), Math.abs(dz)) <= 1;
                    for (int h = 0; h <= 4; h++) {
                        // Windows sit in the middle wall row wherever the lesser offset is a
                        // multiple of 3, never at corners.
                        boolean window = h == 2 && !corner && Math.floorMod(Math.min(Math.abs(dx), Math.abs(dz)), 3) == 0;
                        set(level, x, floor + h, z, (door && h <= 2) || window ? air
                                : corner ? Blocks.f_50004_.m_49966_()
                                : h == 0 ? Blocks.f_50222_.m_49966_() : Blocks.f_50542_.m_49966_());
                    }
                } else { // the inside: cleared, with a central column and the ladder beside it
                    for (int h = 0; h <= 4; h++) set(level, x, floor + h, z, air);
                    if (dx == 0 && dz == 0) {
                        for (int h = -1; h <= 4; h++) set(level, x, floor + h, z, Blocks.f_50004_.m_49966_());
                    } else if (shaft) { // the ladder up against the central column
                        for (int h = 0; h <= 4; h++) {
                            set(level, x, floor + h, z, Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, Direction.EAST));
                        }
                    } else if (Math.abs(dx) == half - 2 && Math.abs(dz) == half - 2 && half > 3) {
                        set(level, x, floor, z, Blocks.f_50681_.m_49966_());
                    } else if (tier == 0 && Math.abs(dz) <= 1 && dx > 1) {
                        set(level, x, floor, z, Blocks.f_50350_.m_49966_());
                    }
                }
                // This layer is base+7, so for ring 9 and less it replaces the plinth's top with
                // the tier-0 floor.
                if (tier == 0) {
                    set(level, x, floor - 1, z, shaft ? Blocks.f_50745_.m_49966_()
                            : ((dx + dz) & 1) == 0 ? Blocks.f_50745_.m_49966_() : Blocks.f_50741_.m_49966_());
                }
            }
            int roof = floor + 5; // the ceiling and the eaves around it
            // On tiers 0..2 the ceiling is directly under the next tier's floor. The shaft keeps
            // its ladder and the centre its column, so the climb runs unbroken. Tier 3's roof is
            // the keep's top.
            if (tier < 3 && ring <= half - 3) {
                set(level, x, roof, z, shaft ? Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, Direction.EAST)
                        : dx == 0 && dz == 0 ? Blocks.f_50004_.m_49966_() : Blocks.f_50745_.m_49966_());
            } else if (ring == half + 2) {
                set(level, x, roof, z, Blocks.f_152561_.m_49966_()); // the eaves' edge
            } else {
                set(level, x, roof, z, Math.abs(dx) == Math.abs(dz) && ring > half ? Blocks.f_50074_.m_49966_()
                        : Blocks.f_152559_.m_49966_());
            }
        }
        // the small cap on top of the keep
        int top = base + 8 + 18 + 5;
        // top is base+31, tier 3's roof level.
        if (ring <= 2) set(level, x, top + 1, z, Blocks.f_152559_.m_49966_());
        if (ring <= 1) set(level, x, top + 2, z, ring == 0 ? Blocks.f_50074_.m_49966_() : Blocks.f_152561_.m_49966_());
        if (ring == 0) set(level, x, top + 3, z, Blocks.f_152587_.m_49966_());
    }

    /** Oden's ruins: a square of mixed rubble inside a broken wall with a gap on the east side, a post at the
     *  centre, a ring of eight short posts round it and scattered columns further out. */
    private static void oden(WorldGenLevel level, IslandPlan plan, IslandPlan.Piece piece, int x, int z) {
        int dx = x - piece.x(), dz = z - piece.z();
        int ring = Math.max(Math.abs(dx), Math.abs(dz));
        int base = piece.y();
        if (ring > 10) return;
        double g = plan.hash(x, z, 1061);
        set(level, x, base, z, g < 0.3 ? Blocks.f_50224_.m_49966_()
                : g < 0.5 ? Blocks.f_50223_.m_49966_() : g < 0.65 ? Blocks.f_50730_.m_49966_() : Blocks.f_50222_.m_49966_());
        if (ring == 10) {
            // the broken wall: random heights, full height at the corners, a gap for the gate
            boolean gate = Math.abs(dz) <= 1 && dx > 0;
            // Only the gate cells on +x stay 0 high. Corners are 6 high, and the rest of the wall
            // is 0 to 5.
            int tall = gate ? 0 : Math.abs(dx) == 10 && Math.abs(dz) == 10 ? 6 : (int) (plan.hash(x, z, 1062) * 5.5);
            for (int h = 1; h <= tall; h++) {
                double w = plan.hash(x + h * 3, z, 1063);
                set(level, x, base + h, z, w < 0.35 ? Blocks.f_50730_.m_49966_()
                        : w < 0.60 ? Blocks.f_50652_.m_49966_() : Blocks.f_50079_.m_49966_());
            }
            return;
        }
        if (dx == 0 && dz == 0) { // the centre post
            set(level, x, base + 1, z, Blocks.f_50222_.m_49966_());
            set(level, x, base + 2, z, Blocks.f_50225_.m_49966_());
            set(level, x, base + 3, z, Blocks.f_50609_.m_49966_());
            set(level, x, base + 4, z, Blocks.f_50681_.m_49966_());
            return;
        }
        // eight short posts three blocks out
        if (ring == 3 && (dx == 0 || dz == 0 || Math.abs(dx) == Math.abs(dz))) {
            set(level, x, base + 1, z, Blocks.f_50183_.m_49966_());
            set(level, x, base + 2, z, Blocks.f_50183_.m_49966_());
            set(level, x, base + 3, z, Blocks.f_152587_.m_49966_());
            return;
        }
        /* scattered broken columns and single blocks further out */
        if (ring > 4 && g > 0.955) {
            // g also chose the floor, so columns (g over 0.955, about 4.5%) and single blocks
            // (0.93 to 0.955) only stand on the last floor material.
            int tall = 2 + (int) (plan.hash(x, z, 1064) * 4.0);
            for (int h = 1; h <= tall; h++) set(level, x, base + h, z, Blocks.f_50004_.m_49966_());
            return;
        }
        if (ring > 4 && g > 0.93) set(level, x, base + 1, z, Blocks.f_50353_.m_49966_());
    }

    /** The red gate, drawn across the road it opens. */
    private static void torii(WorldGenLevel level, IslandPlan plan, IslandPlan.Piece piece, int x, int z) {
        int lateral = piece.alongX() ? x - piece.x() : z - piece.z();
        int depth = piece.alongX() ? z - piece.z() : x - piece.x();
        // Only the row through the gate's centre is drawn, 11 columns wide.
        if (depth != 0 || Math.abs(lateral) > 5) return;
        // The gate's height is taken at its centre, not per column, so the whole gate stays level.
        int y = plan.ground(piece.x(), piece.z());
        int al = Math.abs(lateral);
        BlockState red = Blocks.f_50504_.m_49966_();
        // The legs stand at ±3 and rise to y+6, above the lower beam at y+5, meeting the top beam
        // at y+7.
        if (al == 3) {
            fill(level, x, z, y + 1, y + 6, red); // the legs
            set(level, x, y, z, Blocks.f_50222_.m_49966_()); // bases
        }
        if (al <= 4) set(level, x, y + 5, z, red); // the lower beam
        set(level, x, y + 7, z, Blocks.f_50745_.m_49966_()); // the top beam
        if (al == 5) set(level, x, y + 8, z, Blocks.f_50403_.m_49966_()); // the upturned ends
        else if (al == 0) set(level, x, y + 6, z, red); // the centre strut
    }

    /** The shrine precinct: a cleared square, two sakura behind it, a low wall round it and a gateway on the approach side. */
    private static void precinct(WorldGenLevel level, IslandPlan plan, IslandPlan.Piece piece, int x, int z) {
        int dx = x - piece.x(), dz = z - piece.z();
        int ax = Math.abs(dx), az = Math.abs(dz);
        int y = piece.y();
        if (ax > 14 || az > 14) return;
        // This clears a 25-square up 10 blocks, inside the 27-square wall.
        if (ax < 13 && az < 13) { // the square
            set(level, x, y, z, plan.hash(x, z, 1040) < 0.7 ? Blocks.f_49994_.m_49966_() : Blocks.f_50387_.m_49966_());
            fill(level, x, z, y + 1, y + 10, Blocks.f_50016_.m_49966_());
        }
        // two sakura either side, behind the centre
        for (int side = -1; side <= 1; side += 2) {
            // The two trees stand 9 behind the centre in u and 9 to either side.
            int tx = plan.worldX(plan.u(piece.x(), piece.z()) - 9, plan.v(piece.x(), piece.z()) + side * 9);
            int tz = plan.worldZ(plan.u(piece.x(), piece.z()) - 9, plan.v(piece.x(), piece.z()) + side * 9);
            // tree is given this column and the tree's base position, as in decorate, for every
            // column within 5 blocks.
            if (Math.abs(x - tx) <= 5 && Math.abs(z - tz) <= 5) {
                tree(level, plan, x, z, tx, tz, y, new Tree(SAKURA.log(), SAKURA.leaf(), 6, 0, 0, 4, 2.0, 2));
            }
        }
        if (Math.max(ax, az) != 13) return;
        /* the wall ring; where it crosses the approach line, a 5-wide gateway with posts at the sides
         * and a beam over the top */
        int along = (int) Math.round(dx * plan.cos + dz * plan.sin);
        // The offset is rotated into the plane's axes, so the gateway follows the heading, not the
        // world axes.
        int lateral = (int) Math.round(-dx * plan.sin + dz * plan.cos);
        // along 13 is the +u side, towards the torii and the pond. The gateway is 5 wide, with
        // posts at ±2.
        if (along == 13 && Math.abs(lateral) <= 2) {
            set(level, x, y, z, Blocks.f_50222_.m_49966_());
            fill(level, x, z, y + 1, y + 4, Blocks.f_50016_.m_49966_());
            if (Math.abs(lateral) == 2) fill(level, x, z, y + 1, y + 4, Blocks.f_50004_.m_49966_());
            set(level, x, y + 5, z, Blocks.f_50452_.m_49966_());
            return;
        }
        BlockState brick = plan.hash(x, z, 1041) < 0.2 ? Blocks.f_50223_.m_49966_() : Blocks.f_50222_.m_49966_();
        // The wall runs 2 blocks below ground level, up to y+3, with the slab cap at y+4.
        fill(level, x, z, y - 2, y + 3, brick); // the wall, sunk two blocks into the ground
        set(level, x, y + 4, z, Blocks.f_50601_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM));
        if (ax == 13 && az == 13) {
            set(level, x, y + 4, z, Blocks.f_50225_.m_49966_());
            set(level, x, y + 5, z, Blocks.f_50681_.m_49966_());
        }
    }
}
