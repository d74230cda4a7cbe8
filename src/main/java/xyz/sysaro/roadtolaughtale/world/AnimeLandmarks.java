package xyz.sysaro.roadtolaughtale.world;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EndRodBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

import xyz.sysaro.roadtolaughtale.world.features.FeatureTerrain;
import xyz.sysaro.roadtolaughtale.world.features.RedLineFeature;
import xyz.sysaro.roadtolaughtale.world.ocean.OceanWorldgen;

/**
 * The landmark shapes placed on islands, each built block by block in local
 * coordinates (a and b across, h up).
 */
public final class AnimeLandmarks {
    public enum Shape {
        NONE(0, 0, 0, false),
        MARINE_HQ(30, 0, 54, false),
        DRUM_ROCKIES(46, 0, 82, false),
        GIANT_CACTI(34, 0, 46, false),
        VOLCANO(36, 0, 44, false),
        MOUNTAIN(36, 0, 46, false),
        SKULL_ROCK(32, 0, 32, false),
        COLOSSEUM(30, -1, 20, false),
        EGG(40, 0, 112, false),
        PRISON(46, -22, 46, true),
        BARATIE(26, -3, 20, true),
        GLOOM_CASTLE(20, 0, 46, false),
        SCAFFOLD(8, 0, 16, false),
        PAGODA(12, 0, 36, false),
        /** A small mountain cut by a cross of canals, with Laboon's lagoon
         *  and a lighthouse beside it. */
        REVERSE(46, -6, 70, false),
        /** The great Reverse: a rock plateau cut by a gated canal, with
         *  Laboon's lagoon and a lighthouse on its far side. */
        REVERSE_GREAT(176, -14, 190, false),
        /** The skull rock at three times the scale. */
        SKULL_GREAT(100, 0, 99, false);

        /**
         * minH and maxH bound the heights the shape builds at, for example PRISON's bottom slab at
         * h -22 and REVERSE_GREAT's seabed at -14.
         */
        public final int reach;
        public final int minH;
        public final int maxH;
        public final boolean atSea;

        Shape(int reach, int minH, int maxH, boolean atSea) {
            this.reach = reach;
            this.minH = minH;
            this.maxH = maxH;
            this.atSea = atSea;
        }

        /** The block at (a, b, h), local coords; null = outside the piece. */
        @Nullable
        public BlockState at(int a, int b, int h, long seed) {
            // SKULL_GREAT divides with floorDiv, not "/", so negative coordinates map to their own
            // cells: a = -1, -2, -3 all give -1. With "/", -2 to 2 would all give 0, making the
            // centre cell five blocks wide instead of three.
            return switch (this) {
                case NONE -> null;
                case MARINE_HQ -> marineHq(a, b, h);
                case DRUM_ROCKIES -> drumRockies(a, b, h);
                case GIANT_CACTI -> giantCacti(a, b, h, seed);
                case VOLCANO -> cone(a, b, h, true);
                case MOUNTAIN -> cone(a, b, h, false);
                case SKULL_ROCK -> skullRock(a, b, h, seed);
                case COLOSSEUM -> colosseum(a, b, h);
                case EGG -> egg(a, b, h);
                case PRISON -> prison(a, b, h);
                case BARATIE -> baratie(a, b, h);
                case GLOOM_CASTLE -> gloomCastle(a, b, h);
                case SCAFFOLD -> scaffold(a, b, h);
                case PAGODA -> pagoda(a, b, h);
                case REVERSE -> reverse(a, b, h);
                // The skull rock, every block three times as large.
                case SKULL_GREAT -> skullRock(Math.floorDiv(a, 3), Math.floorDiv(b, 3), Math.floorDiv(h, 3), seed);
                // greatTop depends only on (a, b, seed), so every h in one column gets the same
                // surface height.
                case REVERSE_GREAT -> reverseGreat(a, b, h, seed, greatTop(a, b, seed));
            };
        }
    }

    private AnimeLandmarks() {
    }

    /** The small Reverse: a mountain split by two crossing canals, Laboon's
     *  lagoon at a = LABOON_A and a lighthouse to the side. */
    @Nullable
    private static BlockState reverse(int a, int b, int h) {
        // dr is measured from the mountain's centre, lagoon from Laboon's centre at a = LABOON_A.
        double dr = Math.sqrt((double) a * a + (double) b * b);
        double lagoon = Math.sqrt((double) (a - LABOON_A) * (a - LABOON_A) + (double) b * b);
        // The lagoon: shallow open water around a resting whale.
        if (lagoon <= 12) {
            // The whale is tested before the water, so his body replaces water inside the lagoon.
            // The ring between radius 11 and 12 holds only whale.
            BlockState w = whale(a - LABOON_A, b, h);
            if (w != null) return w;
            if (lagoon <= 11) {
                return h == -6 ? SAND : (h <= 0 ? WATER : null);
            }
            return null;
        }
        // The lighthouse: striped walls around a hollow shaft, a lantern
        // room and a pointed roof.
        double pa = a + 25, pb = b + 25;
        // The lighthouse stands at a = -25, b = -25. Walls stripe every 4 blocks to h 16, h 17 is
        // the lantern room, and the roof narrows by 1.6 per block over h 18 to 19.
        double ventR = Math.sqrt(pa * pa + pb * pb);
        if (ventR <= 3.3 && h >= 1 && h <= 19) {
            if (h <= 16) {
                return ventR > 2.2 ? ((h / 4) % 2 == 0 ? WHITE : Blocks.f_50504_.m_49966_())
                        : (ventR < 0.6 ? LOG : AIR);
            }
            if (h == 17) {
                return ventR < 0.6 ? LANTERN : (ventR > 2.2 ? GLASS : AIR);
            }
            return ventR <= 3.3 - (h - 18) * 1.6 ? Blocks.f_50504_.m_49966_() : null;
        }
        if (dr > 26 || h < 0) return null;
        // Two canals cross at the centre; the banks beside them stand one
        // block higher.
        boolean axisA = Math.abs(b) <= 1;
        boolean axisB = Math.abs(a) <= 1;
        // Ring cells are the rows at |a| or |b| = 2 beside a canal. They rise one block above the
        // surface to form banks.
        boolean ring = !axisA && !axisB && (Math.abs(b) == 2 || Math.abs(a) == 2);
        double dome = 22.0;
        // Between dr 22 and 26 only the canal lines remain, as water at h 0 running the canals out
        // past the mountain.
        if (dr > dome) return h == 0 && (axisA || axisB) ? WATER : null;
        // This gives 64 at the centre. Example: dr = 11 gives round(64 * 0.5^0.85), which is 36.
        int top = (int) Math.round(64 * Math.pow(1.0 - dr / dome, 0.85));
        int wallH = top;
        // h 0 is stone everywhere, canals included, so the mountain has a solid base.
        if (h == 0) return STONE;
        if (h > wallH + (ring ? 1 : 0)) return null;
        // Water along the two canal arms.
        if ((axisA || axisB) && h == wallH) return WATER;
        if (h < wallH - 2) return STONE;
        // The top three layers are a fixed mix: kind 0 is 1 in 8, kinds 1 to 2 are 2 in 8, and the
        // rest 5 in 8. "& 7" is never negative, so the abs has no effect.
        int kind = Math.abs((a * 7 + b * 13 + h * 3) & 7);
        return kind == 0 ? Blocks.f_50134_.m_49966_()
                : (kind < 3 ? Blocks.f_50352_.m_49966_() : Blocks.f_50301_.m_49966_());
    }

    // ---- Laboon: the whale's body, centred at da = 0 -------------------

    @Nullable
    private static BlockState whale(int da, int b, int y) {
        // This is an ellipsoid with a horizontal radius of 6 and a vertical half-height of 13,
        // centred on y 4. r <= 1 is inside.
        double r = (da * da + b * b) / 36.0 + ((y - 4.0) / 13.0) * ((y - 4.0) / 13.0);
        if (r > 1.0 || y < -5) return null;
        // The wall is the outer shell, r > 0.62. Markings are drawn only there, and the body
        // inside is solid.
        boolean wall = r > 0.62;
        // This block of markings applies to the front, da >= 3, at y 6 to 11.
        if (wall && da >= 3 && Math.abs(b) <= 2 && y >= 6 && y <= 11) {
            if (y == 11) return Math.abs(b) <= 1 ? Blocks.f_50494_.m_49966_() : NAVY;
            if (y == 10) return Blocks.f_50504_.m_49966_();
            if (y == 6) return Math.abs(b) <= 1 ? WHITE : NAVY;
            if (y == 8 && Math.abs(b) == 1) return Blocks.f_50505_.m_49966_();
            return WHITE;
        }
        if (wall && y >= 13 && (da == b || da == -b || b == 0)) {
            return Blocks.f_50498_.m_49966_();
        }
        if (wall && da <= -3 && y <= 9) {
            return (b & 1) == 0 ? Blocks.f_50498_.m_49966_() : WHITE;
        }
        if (wall && Math.abs(b) >= 5 && y == 3 && da == 1) {
            return Blocks.f_50505_.m_49966_();
        }
        // One block in eight along diagonals gets the second colour.
        return ((da + b + y) & 7) == 0 ? Blocks.f_50501_.m_49966_() : NAVY;
    }

    // The canal gates, quays and rock caps of the great Reverse.
    private static final BlockState GATE = Blocks.f_50222_.m_49966_(); // stone bricks
    private static final BlockState GATE_BAND = Blocks.f_50735_.m_49966_(); // blackstone
    private static final BlockState QUAY = Blocks.f_50222_.m_49966_(); // stone bricks
    private static final BlockState ROCK_CAP = Blocks.f_50473_.m_49966_();

    /** The vacuum rocket on Egg island: its column stands at a = ROCKET_A. */
    public static final int ROCKET_A = 26;
    /**
     * ROCKET_TOP equals the lowest row of the rocket's walkway opening (h 59 in vacuumRocket). The
     * two are not derived from each other.
     */
    public static final int ROCKET_TOP = 59;

    /** The great Reverse, sized in blocks along its local axes. */
    public static final int GREAT_R = 118;          // plateau radius
    public static final int GREAT_BASIN = 172;      // canal level at the summit
    private static final int GREAT_ARM = 172;       // half-length of the ridge along b
    private static final int GREAT_MOUTH = 126;     // outer end of the canal gates
    public static final int GREAT_LABOON_A = -152;  // where Laboon rests along a
    private static final double GREAT_LAGOON_R = 23; // the lagoon's water radius

    /** World to local coords for the great shapes: a points from the
     *  island's centre toward its landmark, along the major axis. */
    public static int[] greatLocal(AnimeIslands.Island isl, int x, int z) {
        // Only one of sx and sz is ever non-zero, so the turn is a multiple of 90 degrees, chosen
        // by the landmark's offset from the island centre. Example: landmark due west gives sx =
        // -1, sz = 0, so a = -dx and b = -dz.
        int sx = Integer.signum(isl.landmarkX() - isl.x()), sz = sx != 0 ? 0
                : Integer.signum(isl.landmarkZ() - isl.z());
        // A landmark sitting exactly on the island centre has no direction; default to a running
        // along +x.
        if (sx == 0 && sz == 0) sx = 1;
        int dx = x - isl.landmarkX(), dz = z - isl.landmarkZ();
        return new int[] { dx * sx + dz * sz, dz * sx - dx * sz };
    }

    /** Local to world coords, the inverse of {@link #greatLocal}. */
    public static int[] greatWorld(AnimeIslands.Island isl, int a, int b) {
        // This must pick the axis exactly as greatLocal does, or the two stop being inverses.
        // Check with sx = 0, sz = -1: x = landmarkX + b and z = landmarkZ - a.
        int sx = Integer.signum(isl.landmarkX() - isl.x()), sz = sx != 0 ? 0
                : Integer.signum(isl.landmarkZ() - isl.z());
        if (sx == 0 && sz == 0) sx = 1;
        return new int[] { isl.landmarkX() + sx * a - sz * b,
                isl.landmarkZ() + sx * b + sz * a };
    }

    /** Where Laboon rests, world coords — null off the reverse landmarks. */
    @Nullable
    public static int[] laboon(AnimeIslands.Island isl) {
        return switch (isl.def().landmark()) {
            // The small Reverse is not turned: its a runs along world x here.
            case REVERSE -> new int[] { isl.landmarkX() + LABOON_A, isl.landmarkZ() };
            case REVERSE_GREAT -> greatWorld(isl, GREAT_LABOON_A, 0);
            default -> null;
        };
    }

    /** The great Reverse's surface height: a ridge along b that falls to
     *  the sea at its ends, a round plateau with a noisy cliff edge, and
     *  the summit at the centre. */
    public static int greatTop(int a, int b, long seed) {
        double rr = Math.sqrt((double) a * a + (double) b * b);
        double w2 = FeatureTerrain.fbm(seed, a, b, 0.022, 2, 9410);
        // A column on neither the ridge nor the plateau keeps S = -99, well below any block the
        // shape builds, so it gets no rock.
        double S = -99.0;
        int ab = Math.abs(b);
        // The ridge, fading down to the seabed over its last 20 blocks.
        if (ab <= GREAT_ARM && Math.abs(a) <= 21 + 3 * FeatureTerrain.fbm(seed, a, b, 0.055, 2, 9411)) {
            S = 106 + 9 * w2;
            // Over the ridge's last 20 blocks S is blended down to -14, the shape's minH. Example:
            // |b| = 162 feeds smooth(0.5); |b| = 172 feeds smooth(0).
            if (ab > GREAT_ARM - 20) {
                double fade = FeatureTerrain.smooth((GREAT_ARM - ab) / 20.0);
                S = -14 + (S + 14.0) * fade;
            }
        }
        // The plateau: a cliff at its noisy edge, rising toward the centre.
        double rimEdge = GREAT_R + 7 * w2;
        if (rr < rimEdge) {
            // The rim term grows over the 16 blocks inside the noisy edge. The second term peaks
            // at 92 at rr = 0 and is 0 from rr = 96 outward.
            double rim = FeatureTerrain.smooth((rimEdge - rr) / 16.0);
            // Math.max keeps the higher of ridge and plateau where they overlap, so the ridge runs
            // out of the plateau without a seam.
            S = Math.max(S, 96 * rim + 92 * Math.pow(Math.max(0, 1 - rr / 96.0), 1.25) + 6 * w2 * rim);
        }
        // The summit.
        if (rr <= 15.5) S = Math.max(S, 173);
        return (int) Math.round(S);
    }

    /** Water level along the canal: level at the summit, then sloping
     *  down to the sea (or just above it on the landward side). */
    private static int canalLevel(int ma, boolean seaSide) {
        // The level stays at 172 out to |a| = 10, then falls linearly until |a| = 126. Example:
        // |a| = 68 gives u = 0.5, so the level is 83 on the sea side and 86 on the land side.
        if (ma <= 10) return GREAT_BASIN;
        double u = Math.min(1.0, (ma - 10) / 116.0);
        int e = seaSide ? -6 : 0;
        return (int) Math.round(GREAT_BASIN + (e - GREAT_BASIN) * u);
    }

    @Nullable
    public static BlockState reverseGreat(int a, int b, int h, long seed, int top) {
        // Checks run in a fixed order: lagoon, lighthouse, summit pool, canal, then plain rock. An
        // earlier match wins, so the whale and lighthouse override the terrain under them.
        int ma = Math.abs(a), mb = Math.abs(b);
        // The lagoon, with Laboon at twice scale, turned around.
        int la = a - GREAT_LABOON_A;
        // The whale test uses a radius one block wider than the water. That ring of width one
        // holds only whale blocks or nothing.
        double lr = Math.sqrt((double) la * la + (double) b * b);
        if (lr <= GREAT_LAGOON_R + 1) {
            // Negating la mirrors the whale along a, and floorDiv by 2 doubles its size. The
            // whale's lowest layer, y = -5, covers h = -10 and -11, just above the sand at -12.
            BlockState wb = whale(Math.floorDiv(-la, 2), Math.floorDiv(b, 2), Math.floorDiv(h, 2));
            if (wb != null) return wb;
            if (lr <= GREAT_LAGOON_R) {
                return h == -12 ? SAND : (h > -12 && h <= 0 ? WATER : null);
            }
            return null;
        }
        // The lighthouse beside the lagoon.
        double va = a + 138, vb = b - 46;
        // The lighthouse stands at a = -138, b = 46. Walls stripe every 5 blocks up to h 25, the
        // lantern room fills h 26 to 27, and the roof cone narrows by 1.3 per block from h 28.
        double vr = Math.sqrt(va * va + vb * vb);
        if (vr <= 4.4 && h >= 1 && h <= 31) {
            if (h <= 25) return vr > 3.2 ? (((h / 5) % 2 == 0) ? WHITE : Blocks.f_50504_.m_49966_())
                    : (vr < 0.6 ? LOG : AIR);
            if (h <= 27) return vr < 0.6 ? LANTERN : (vr > 3.2 ? GLASS : AIR);
            return vr <= 4.4 - (h - 28) * 1.3 ? Blocks.f_50504_.m_49966_() : null;
        }
        // d2 is a long, so squaring large local coordinates cannot overflow int.
        long d2 = (long) a * a + (long) b * b;
        // The summit pool: rock below, water on top, open air above.
        if (d2 <= 144) {
            // The pool covers radius 12 around the centre. Water fills h 170 to 172, level with
            // GREAT_BASIN, and air is cut up to the surface.
            return h <= 169 ? RedLineFeature.rock(seed, a, h, b)
                    : (h <= 172 ? WATER : (h <= top ? AIR : null));
        }
        // The canal runs along a from the summit down both sides; on the
        // a > 0 side it ends in the sea.
        boolean sea = a > 0;
        // The canal zone is 31 blocks wide (|b| <= 15) and runs from |a| = 10 to 136. Cells inside
        // it fall through to plain rock only where no branch below returns.
        if (mb <= 15 && ma >= 10 && ma <= GREAT_R + 18) {
            int level = canalLevel(ma, sea);
            // The outer gate: two towers with a bridge over the canal.
            if (ma >= GREAT_R + 3 && ma <= GREAT_R + 8) {
                // The outer gate spans |a| 121 to 126. Its towers (|b| >= 9) stand to h 66 with a
                // band every 9 blocks, and only one block per tower side, at |b| 12 and |a| 123,
                // gets the lantern.
                if (mb >= 9) {
                    return h <= 66 ? ((h % 9) == 3 ? GATE_BAND : GATE)
                            : (h == 67 ? ((mb == 12 && ma == 123) ? LANTERN : (((mb + ma) & 1) == 0 ? GATE : null))
                                    : null);
                }
                // The bridge fills h 54 to 66 above the channel. Its windows sit only on the two
                // end faces, |a| 121 and 126.
                if (h >= 54 && h <= 66) {
                    // The bridge, with windows on both faces.
                    return (mb <= 2 && h >= 58 && h <= 62 && (ma == GREAT_R + 8 || ma == GREAT_R + 3))
                            ? Blocks.f_50074_.m_49966_() : GATE;
                }
                // Below the bridge, |b| 7 to 8 carry a lintel at h 50 to 53. Lower cells drop
                // through to the channel code further down.
                if (mb >= 7 && h >= 50 && h <= 53) return GATE;
            } else if (mb >= 9) {
                // Outside the gate span, the outer strip |b| 9 to 15 is ordinary cliff, so the
                // canal appears as a cut.
                return h > top ? null : (capped(a, b, h, top) ? ROCK_CAP : RedLineFeature.rock(seed, a, h, b));
            }
            // Beyond the gate (|a| > 126) the terrain is replaced outright: open water from -12 to
            // -6 on the sea side, and a quay under two blocks of water on the land side.
            if (mb <= 8 && ma > GREAT_R + 8) {
                if (sea) {
                    // Past the gate on the sea side: open water.
                    return h <= -6 ? (h > -13 ? WATER : null) : (h <= 53 ? AIR : null);
                }
                // Past the gate on the land side: a quay under shallow water.
                if (mb <= 3) {
                    return h == -2 ? QUAY : (h == -1 || h == 0 ? WATER : (h > 0 && h <= 53 ? AIR : null));
                }
                return null;
            }
            if (mb <= 8) {
                // Lock gates every 24 blocks down the slope.
                int g = (ma >= 20 && ma <= 116) ? ((ma - 20) % 24) : 99;
                if (g <= 2) {
                    // ma - g + 1 is the gate's middle block, so all three slices use one water
                    // level. Example: the gate at 44 to 46 uses canalLevel(45).
                    int lg = canalLevel(ma - g + 1, sea);
                    // The gate walls reach from 6 below to 20 above the gate's level, with a band
                    // at +16. A lintel over the channel fills +17 to +20, with a window and a
                    // lantern only on the middle slice.
                    if (mb >= 6 && h >= lg - 6 && h <= lg + 20) {
                        return h == lg + 16 ? GATE_BAND : GATE;
                    }
                    if (h >= lg + 17 && h <= lg + 20) {
                        return g == 1 && mb <= 1 && h == lg + 18 ? Blocks.f_50074_.m_49966_()
                                : (h == lg + 20 ? GATE_BAND : GATE);
                    }
                    if (g == 1 && mb == 0 && h == lg + 16) return LANTERN;
                }
                // The channel, then its banks, then the cut walls.
                if (mb <= 3) {
                    // Above the water, air is cleared to at least level + 24 even where the
                    // terrain top is lower. This keeps the canal open over low ground.
                    if (h > level) return h <= Math.max(top, level + 24) ? AIR : null;
                    // The water is two blocks deep, from level - 1 to level, on a quay floor at
                    // level - 2.
                    return h >= level - 1 ? WATER : (h == level - 2 ? QUAY : RedLineFeature.rock(seed, a, h, b));
                }
                // The banks, |b| 4 to 5, stand one block above the water as quay.
                if (mb <= 5) {
                    if (h > level + 1) return h <= top ? AIR : null;
                    return h >= level ? QUAY : RedLineFeature.rock(seed, a, h, b);
                }
                // Cells at |b| 6 to 8 below the bank top fall through to rock and form the cut
                // walls.
                if (h > level + 1) return h <= top ? AIR : null;
            }
        }
        if (h > top) return null;
        return capped(a, b, h, top) ? ROCK_CAP : RedLineFeature.rock(seed, a, h, b);
    }

    /** Whether the surface block gets a cap: on the high plateau, or out
     *  on the ridge. */
    private static boolean capped(int a, int b, int h, int top) {
        // The cap goes only on the surface block, and only at h >= 150 or |b| > 124, which are the
        // high plateau and the outer ridge.
        return h == top && (h >= 150 || Math.abs(b) > 124);
    }

    private static final BlockState AIR = Blocks.f_50016_.m_49966_();
    private static final BlockState STONE = Blocks.f_50069_.m_49966_();
    private static final BlockState ANDESITE = Blocks.f_50334_.m_49966_();
    private static final BlockState STONE_BRICKS = Blocks.f_50222_.m_49966_();
    private static final BlockState SMOOTH_STONE = Blocks.f_50470_.m_49966_();
    private static final BlockState WHITE = Blocks.f_50542_.m_49966_();
    private static final BlockState BLUE = Blocks.f_50545_.m_49966_();
    private static final BlockState NAVY = Blocks.f_50298_.m_49966_();
    private static final BlockState GLASS = Blocks.f_50203_.m_49966_();
    private static final BlockState SNOW = Blocks.f_50127_.m_49966_();
    private static final BlockState QUARTZ = Blocks.f_50714_.m_49966_();
    private static final BlockState LANTERN = Blocks.f_50386_.m_49966_();
    private static final BlockState PLANKS = Blocks.f_50741_.m_49966_();
    private static final BlockState DARK_PLANKS = Blocks.f_50745_.m_49966_();
    private static final BlockState LOG = Blocks.f_49999_.m_49966_();
    private static final BlockState FENCE = Blocks.f_50132_.m_49966_();
    private static final BlockState DEEPSLATE = Blocks.f_152589_.m_49966_();
    private static final BlockState BLACKSTONE = Blocks.f_50735_.m_49966_();
    private static final BlockState BARS = Blocks.f_50183_.m_49966_();
    private static final BlockState WATER = Blocks.f_49990_.m_49966_();
    private static final BlockState LAVA = Blocks.f_49991_.m_49966_();
    private static final BlockState SAND = Blocks.f_49992_.m_49966_();
    private static final BlockState WHITE_WOOL = Blocks.f_50041_.m_49966_();

    // Laboon's lagoon, feature-local: LABOON_A is his centre along a,
    // LAGOON_R the water's radius.
    public static final int LABOON_A = 33;
    private static final double LAGOON_R = 11;

    // ---- the marine HQ --------------------------------------------------

    @Nullable
    private static BlockState marineHq(int a, int b, int h) {
        int ma = Math.abs(a), mb = Math.abs(b);
        // The base is a disc of radius 30 (900 = 30²), wider than the 27-wide tower.
        if (h == 0) return a * a + b * b <= 900 ? SMOOTH_STONE : null;
        int half = 13, eaves = 30, height = 52;
        if (ma > half || mb > half) return null;
        boolean wall = ma == half || mb == half;
        if (h <= 30) {
            if (wall) {
                // The door is tested before the bands and windows, so it cuts through the h 5
                // window row.
                if (b == -half && ma <= 2 && h <= 5) return AIR; // the door
                if (h == 10 || h == 20 || h == 30) return BLUE;
                // Windows sit at h 5, 15 and 25, on every fourth block along each face.
                boolean window = h % 10 == 5 && ((ma == half ? mb : ma) % 4 == 1);
                return window ? GLASS : WHITE;
            }
            // Floors fall every 10 blocks. The ladder at (12, 0) continues through them.
            if (h % 10 == 0) return (a == half - 1 && b == 0) ? ladder(Direction.WEST) : SMOOTH_STONE;
            if (a == half - 1 && b == 0) return ladder(Direction.WEST);
            return (h % 10 == 9 && ma % 6 == 0 && mb % 6 == 0) ? LANTERN : AIR;
        }
        if (h == eaves + 1) return wall && ((ma + mb) % 2 == 0) ? WHITE : (wall ? AIR : null);
        // Above the eaves the roof steps in one block per layer, from a half-width of 10 at h 32
        // to a single block at h 42. Past that, half2 < 0 and only the flagpole remains.
        int inset = (h - (eaves + 1)), half2 = half - 2 - inset;
        if (half2 < 0 || ma > half2 || mb > half2) {
            // The flagpole and its flag.
            if (ma == 0 && mb == 0 && h <= height) return FENCE;
            if (b == 0 && a >= 1 && a <= 5 && h >= height - 3 && h <= height) {
                return (a == 2 || a == 3) && (h == height - 2 || h == height - 1)
                        ? Blocks.f_50105_.m_49966_() : WHITE_WOOL;
            }
            return null;
        }
        boolean rim = ma == half2 || mb == half2 || inset == 0;
        return rim ? NAVY : AIR;
    }

    private static BlockState ladder(Direction facing) {
        return Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, facing);
    }

    // ---- Drum Island: snow-capped drums, a castle on the central one ---

    @Nullable
    private static BlockState drumRockies(int x, int z, int h) {
        // {a, b, radius, top} of each drum.
        int[][] drums = {
                {0, 0, 13, 64}, {26, 20, 9, 44}, {-24, 22, 10, 50},
                {-22, -24, 9, 38}, {24, -22, 8, 54}
        };
        for (int[] d : drums) {
            // The first drum in the array that contains the column decides it.
            int ca = x - d[0], cz = z - d[1], r2 = ca * ca + cz * cz;
            if (r2 > d[2] * d[2]) continue;
            if (h <= d[3]) {
                // The outer 2 rings and top 2 layers are the shell.
                boolean shell = r2 > (d[2] - 2) * (d[2] - 2) || h > d[3] - 2;
                return shell ? SNOW : STONE;
            }
            // The central drum carries the castle.
            if (d[0] == 0 && d[1] == 0) return drumCastle(x, z, h - d[3]);
            return null;
        }
        return null;
    }

    /** The castle atop the central drum, floor at h = 0: a quartz hall
     *  with a door on the -b side and a stepped navy roof. */
    @Nullable
    private static BlockState drumCastle(int a, int b, int h) {
        int ma = Math.abs(a), mb = Math.abs(b);
        if (ma > 5 || mb > 5) return null;
        if (h <= 8) {
            if (ma == 5 || mb == 5) {
                if (b == -5 && a == 0 && h <= 2) return AIR; // the door
                return h == 4 && (ma == 2 || mb == 2) ? GLASS : QUARTZ;
            }
            return h == 8 ? LANTERN : AIR;
        }
        // The roof steps in one block per layer, from r = 5 at h 9 to a single block at h 14.
        int r = 6 - (h - 8);
        if (r >= 0 && ma <= r && mb <= r) return NAVY;
        return null;
    }

    // ---- giant cacti: four ribbed columns with domed tops ---------------

    @Nullable
    private static BlockState giantCacti(int x, int z, int h, long seed) {
        // {a, b, radius, top} of each cactus.
        int[][] cacti = {
                {-17, -15, 10, 40}, {16, -17, 9, 34}, {-15, 17, 9, 30}, {17, 16, 11, 44}
        };
        for (int[] c : cacti) {
            int ca = x - c[0], cz = z - c[1];
            int top = c[3], baseR = c[2];
            double r = baseR;
            // Above top - radius, the radius follows a circle. Example: top 40 and radius 10 at h
            // 35 give t = 5 and r ≈ 8.66, falling to 0 at h 40.
            if (h > top - baseR) { // round the tip toward a dome
                double t = h - (top - baseR);
                r = Math.sqrt(Math.max(0, baseR * baseR - t * t));
            }
            double d = Math.sqrt(ca * ca + cz * cz);
            if (d > r || h > top) continue;
            if (d > r - 1.2) {
                // The skin: vertical ribs in two shades, with scattered
                // spots.
                if (hash(seed, x * 31 + h, z * 17 - h, 9401) < 0.035) {
                    return Blocks.f_50453_.m_49966_();
                }
                // Twelve 30-degree sectors alternate between the two shades.
                int rib = (int) Math.floor(Math.atan2(cz, ca) * 6 / Math.PI);
                return Math.floorMod(rib, 2) == 0 ? Blocks.f_50300_.m_49966_() : Blocks.f_50292_.m_49966_();
            }
            return Blocks.f_50300_.m_49966_();
        }
        return null;
    }

    // ---- volcano and mountain: a tapered cone ---------------------------

    @Nullable
    private static BlockState cone(int a, int b, int h, boolean volcano) {
        double ad = Math.sqrt(a * a + b * b);
        int top = volcano ? 40 : 44;
        // The radius tapers from 34 at h 0 to 4 at the top. Example: for the volcano at h 28, r =
        // 34 - 21 = 13.
        double r = 34 - h * (30.0 / top);
        if (h > top || ad > r) return null;
        if (volcano) {
            // The crater is filled with lava up to h 36, with air above it to the rim at h 40.
            if (ad < 4.5 && h >= 28) return h <= 36 ? LAVA : AIR; // the crater
            if (h >= 30) return Blocks.f_50137_.m_49966_();
            return ad > r - 2 && ((a * 7 + b * 13 + h) % 5 == 0)
                    ? Blocks.f_50730_.m_49966_() : STONE;
        }
        if (h >= 34) return SNOW;
        return ad > r - 2 && ((a + b + h) % 4 == 0) ? ANDESITE : STONE;
    }

    // ---- Skull Rock: a giant stone skull ---------------------------------

    @Nullable
    private static BlockState skullRock(int x, int z, int y, long seed) {
        double d2 = x * x + z * z + y * y;
        // The skull is a sphere of radius 30 (900 = 30²), facing -z.
        if (d2 > 900) return null;
        // The eye sockets.
        for (int side = -1; side <= 1; side += 2) {
            double dx = x - side * 11.0, dz = z + 22, dy = y - 14;
            // Each socket is a sphere of radius 7.5 (56.25 = 7.5²) at x ±11, z -22, y 14.
            if (dx * dx + dz * dz + dy * dy <= 56.25) return AIR;
        }
        // The nose: an opening narrowing upward.
        if (z < -24 && Math.abs(x) <= 3 - Math.max(0, y - 5) && y >= 4 && y <= 8) return AIR;
        if (z < -14 && Math.abs(x) <= 12 && y >= 1 && y <= 4) {
            // The mouth: a row of teeth at the face, hollow behind.
            boolean front = d2 > 27 * 27;
            return front && Math.floorMod(x, 3) != 0 ? Blocks.f_50333_.m_49966_() : AIR;
        }
        // For SKULL_GREAT the coordinates are already scaled, so each 3x3x3 block shares one draw.
        return hash(seed, x + y * 3, z - y * 5, 9402) < 0.30 ? ANDESITE : STONE;
    }

    // ---- the colosseum: a round arena with seats and an arched wall -----

    @Nullable
    private static BlockState colosseum(int a, int b, int h) {
        double d = Math.sqrt(a * a + (double) b * b);
        double outer = 27.5, arenaR = 19.5, poolR = 14.5, innerR = 12.0;
        if (d > outer) return null;
        // Below ground, only the ring between radius 12 and 14.5 under the moat gets a brick
        // lining.
        if (h < 0) return d >= innerR && d < poolR ? STONE_BRICKS : null;
        if (d < arenaR) {
            if (h == 0) return d < innerR ? SMOOTH_STONE : (d < poolR ? WATER : SAND);
            return h <= 18 ? AIR : null; // the open air above the arena
        }
        // The wall: ground-level gate passages, seats, arches and a crown
        // of battlements.
        boolean gate = (Math.abs(a) <= 2 || Math.abs(b) <= 2) && h >= 1 && h <= 4;
        if (gate) return AIR;
        if (d < 25) { // the rising seat wedge
            // Seats rise 2 blocks per block of distance. Example: d = 20 gives 2, and d = 24.9
            // gives 12.
            int seat = (int) Math.round((d - (arenaR - 0.5)) * 2);
            return h <= seat ? Blocks.f_50471_.m_49966_() : (h <= 18 ? AIR : null);
        }
        if (h > 16) {
            // The crown: battlements, not a solid rim.
            if (h == 17 && Math.floorMod((int) Math.floor(Math.atan2(b, a) * 20 / Math.PI), 2) == 0) {
                return Blocks.f_50225_.m_49966_();
            }
            return null;
        }
        // Twenty-four 15-degree sectors alternate. Arches are cut only in the outer 1.5 blocks, in
        // two tiers.
        int arch = (int) Math.floor(Math.atan2(b, a) * 12 / Math.PI);
        if (d > 26 && Math.floorMod(arch, 2) == 0
                && ((h >= 2 && h <= 5) || (h >= 9 && h <= 12))) return AIR;
        return STONE_BRICKS;
    }

    // ---- Egg Island: a giant egg on a stem, above the clouds -------------

    /** The clouds around the stem, and a broken glass ring at h 50.
     *  d2d = horizontal distance from the egg centre. */
    @Nullable
    private static BlockState eggCloud(int a, int b, int h, double d2d) {
        if (h == 50 && d2d > 38.2 && d2d < 39.6) {
            double ang = Math.atan2(b, a);
            // The ring has 48 sectors of 7.5 degrees, and every fourth one is left open.
            return Math.floorMod((int) Math.floor(ang * 24 / Math.PI), 4) == 3
                    ? null : Blocks.f_50203_.m_49966_();
        }
        if (h < 38 || d2d >= 37) return null;
        double t = d2d / 37.0;
        double puff = 2.6 * Math.sin(a * 0.33) * Math.cos(b * 0.29)
                + 1.8 * Math.sin((a + b) * 0.21);
        // Cloud thickness thins toward the edge as sqrt(1 - t²). The clouds reach at most 6 above
        // h 52 and up to half below.
        double half = (10 + puff) * Math.sqrt(1 - t * t);
        if (half < 0.6) return null;
        int cd = h - 52;
        if (cd <= Math.min(half * 0.7, 6) && -cd <= half) {
            // "+" binds tighter than "&", so this masks the whole sum.
            return (a * 7 + b * 13 + h & 3) == 0 ? SNOW : WHITE_WOOL;
        }
        return null;
    }

    @Nullable
    private static BlockState egg(int a, int b, int h) {
        // The lab flag is read afresh on each call, so the shape depends on that phase when the
        // blocks are asked for.
        return eggBlock(a, b, h, OceanWorldgen.labophase());
    }

    /** The egg, with or without the lab built into it. */
    @Nullable
    public static BlockState eggBlock(int a, int b, int h, boolean lab) {
        double r = Math.sqrt(a * a + (double) b * b);
        // With the lab, the vacuum rocket stands beside the egg.
        if (lab) {
            // The rocket is tested before everything else, so it overrides the egg's other parts
            // where they meet.
            BlockState vb = vacuumRocket(a, b, h);
            if (vb != null) return vb;
        }
        // Without the lab, a glass tube with a ladder climbs to the egg.
        if (!lab && h >= 1 && h <= 60) {
            // The tube's column at a = 26 is the same as ROCKET_A. The tube and the rocket never
            // both appear.
            int pa = a - 26;
            if (pa == 0 && b == 0) return Blocks.f_50155_.m_49966_(); // the ladder
            if (Math.abs(pa) <= 1 && Math.abs(b) <= 1) {
                if (pa == 0 && b == 1) return Blocks.f_50075_.m_49966_();
                if (pa == 0 && b == -1 && h <= 2) return AIR; // entry door
                if (h > 56 && pa == 0 && b == -1) return AIR; // exit at the top
                return GLASS;
            }
        }
        // The ground: a disc with lit rays.
        if (h == 0) {
            if (r > 38) return null;
            double ang = Math.atan2(b, a);
            // Adding 360 keeps the modulo positive. This folds the angle to [-15, 15) around
            // multiples of 30, giving 12 rays.
            double deg2 = (Math.toDegrees(ang) + 360 + 15) % 30 - 15;
            boolean ray = Math.abs(deg2) < 1.6 && r > 10;
            return ray ? LANTERN : (r > 36 ? Blocks.f_50075_.m_49966_() : Blocks.f_50472_.m_49966_());
        }
        if (h <= 47) { // the hollow stem
            // The stem radius is 9 up to h 28, narrows by 0.62 per block to about 4 at h 36, then
            // stays at 4.
            double brim = h <= 28 ? 9.0 : (h <= 36 ? 9.0 - (h - 28) * 0.62 : 4.0);
            if (r > brim) return eggCloud(a, b, h, r);
            if (r > brim - 1.3) {
                if (b < 0 && Math.abs(a) <= 1 && h <= 3) return AIR; // the door
                return h % 7 == 3 ? GLASS : (h % 7 == 0 ? BLUE : WHITE);
            }
            if (h == 47) return WHITE_WOOL;
            return r < 0.8 && h % 6 == 0 ? LANTERN : AIR;
        }
        // From h 48 to 58 only clouds and the glass ring are built.
        if (h <= 58) return eggCloud(a, b, h, r);
        // Pillars on a ring, every 60 degrees.
        if (h <= 68 && r > 29 && r < 32) {
            double deg = (Math.toDegrees(Math.atan2(b, a)) + 360 + 30) % 60 - 30;
            if (Math.abs(deg) < 2.2) {
                return h == 68 ? LANTERN : (h % 3 == 0 ? BLUE : Blocks.f_50075_.m_49966_());
            }
        }
        // A wavy, broken band around the egg near y 103.
        double ang = Math.atan2(b, a);
        if (r > 21.5 && r < 25 && Math.abs(h - (103 + 4 * Math.sin(ang))) <= 1
                && Math.floorMod((int) Math.floor(ang * 9 / Math.PI), 3) != 0) {
            return (a + b + h & 1) == 0 ? Blocks.f_50296_.m_49966_() : Blocks.f_50497_.m_49966_();
        }
        // This is an ellipsoid with a radius of 20 across and 27 up, centred on h 84, so it spans
        // h 57 to 111.
        double q = (r / 20.0) * (r / 20.0) + ((h - 84) / 27.0) * ((h - 84) / 27.0);
        if (q > 1) {
            // The lab's two ledges at the shell openings.
            if (lab && Math.abs(a) <= 2 && b >= -12 && b <= -10 && h >= 59 && h <= (b == -12 ? 59 : 60)) {
                return Blocks.f_50472_.m_49966_();
            }
            if (lab && Math.abs(b) <= 2 && a >= 10 && a <= 12 && h >= 59 && h <= (a == 12 ? 59 : 60)) {
                return Blocks.f_50472_.m_49966_();
            }
            return null;
        }
        // The inner blob is tested before the shell and garden, so it wins where they meet.
        double br = Math.sqrt(r * r + (h - 92.0) * (h - 92.0) * 1.3);
        if (br <= 6.5) return (a + b + h & 3) == 0
                ? Blocks.f_50544_.m_49966_() : Blocks.f_50496_.m_49966_();
        // q >= 0.84 keeps an outer shell about 1.7 blocks thick. eggInner uses the same 0.84.
        if (q >= 0.84) { // the shell, broken open at a jagged top
            double tt = (ang + Math.PI) * 9 / (2 * Math.PI), fr = tt - Math.floor(tt);
            // Nine teeth run around the rim. The crack height is 105 at each tooth tip and 96
            // midway between.
            double crack = 96 + 9 * Math.abs(2 * fr - 1);
            if (h > crack) return null;
            // The openings in the shell.
            if (lab && b < 0 && Math.abs(a) <= 2 && h == 60) return Blocks.f_50472_.m_49966_();
            if (b < 0 && Math.abs(a) <= 2 && h >= 59 && h <= 64) return AIR;
            if (lab && a > 0 && Math.abs(b) <= 2 && h >= 59 && h <= 64) {
                return h <= 60 ? Blocks.f_50472_.m_49966_() : AIR;
            }
            if (Math.abs(h - 84) <= 1) return Blocks.f_50498_.m_49966_();
            if (h % 9 == 4 && Math.floorMod((int) Math.floor(ang * 8 / Math.PI), 2) == 0) {
                return GLASS;
            }
            return h > 95 ? Blocks.f_50544_.m_49966_()
                    : (h > 88 ? Blocks.f_50496_.m_49966_() : WHITE);
        }
        // The lab's column and ladder up to the garden.
        if (lab && a == 12 && (b == 0 || b == 1) && h >= 85 && h <= 100) {
            return b == 0 ? Blocks.f_50283_.m_49966_()
                    : Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, Direction.SOUTH);
        }
        if (h == 99) return Blocks.f_50440_.m_49966_(); // the garden floor
        if (h > 99) {
            // Trees on a 5-grid, some cells left empty, and scattered plants.
            int ca = Math.floorDiv(a, 5) * 5 + 2, cb = Math.floorDiv(b, 5) * 5 + 2;
            // Three cells in four inside radius 12 get a tree. Trunks stand 4 to 7 blocks tall.
            boolean spot = (ca * 7 + cb * 13 & 3) != 0
                    && Math.sqrt((double) ca * ca + (double) cb * cb) < 12;
            if (spot) {
                int th = 4 + (ca * 3 + cb * 5 & 3);
                if (a == ca && b == cb && h <= 99 + th) return Blocks.f_50002_.m_49966_();
                int rr = Math.abs(a - ca) + Math.abs(b - cb);
                // The leaves are a radius-2 diamond one layer above the trunk, with a cross at the
                // trunk's top layer.
                if (h == 99 + th + 1 ? rr <= 2
                        : (h == 99 + th && rr >= 1 && rr <= 2 && (a == ca || b == cb))) {
                    return Blocks.f_50053_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
                }
            }
            return h == 100 && ((a * 5 + b * 3 & 7) == 0) ? Blocks.f_50035_.m_49966_() : AIR;
        }
        // Inside the egg: the lab's rooms, or a plain hollow.
        if (lab) return eggInside(a, b, h, r);
        // The plain egg gets a floor at h 59 and a barred column with a lantern every 5 blocks up
        // to h 83.
        if (h == 59) return Blocks.f_50472_.m_49966_();
        return r < 0.8 && h < 84 ? (h % 5 == 0 ? LANTERN : Blocks.f_50183_.m_49966_()) : AIR;
    }

    /** The vacuum rocket: a 5x5 tube at a = 26 from h 0 to h 63, and a
     *  walkway to it at h 58. */
    @Nullable
    private static BlockState vacuumRocket(int a, int b, int h) {
        int sa = a - 26, ca = Math.abs(sa), cb = Math.abs(b);
        // Outside the 5x5 footprint, only the walkway at h 58 is built. Returning null lets the
        // egg code continue.
        if (ca > 2 || cb > 2) {
            // The walkway from the egg to the rocket.
            return h == 58 && a >= 13 && a <= 23 && cb <= 2
                    ? Blocks.f_50472_.m_49966_() : null;
        }
        if (h < 0 || h > 63) return null;
        boolean rim = ca == 2 || cb == 2;
        if (!rim) {
            if (h == 0) return ca == 0 && cb == 0 ? LANTERN : Blocks.f_50494_.m_49966_();
            return h == 63 ? GLASS : AIR; // hollow, sealed at the top
        }
        if (h == 0) return Blocks.f_50075_.m_49966_();
        // A door at the bottom, and an opening onto the walkway.
        if (b == 2 && ca <= 1 && h >= 1 && h <= 3) return AIR;
        if (sa == -2 && cb <= 1 && h >= 59 && h <= 61) return AIR;
        if (ca == 2 && cb == 2) return h % 8 == 0 ? Blocks.f_50494_.m_49966_() : WHITE;
        return h % 8 == 0 ? Blocks.f_50499_.m_49966_() : GLASS;
    }

    /** The inner radius of the egg's shell at height h. */
    private static double eggInner(int h) {
        // This matches the shell test q >= 0.84 solved for r. Example: h 61 gives about 6.75, and
        // h 85 about 18.3.
        double tt = (h - 84.0) / 27.0;
        return 20.0 * Math.sqrt(Math.max(0.0, 0.84 - tt * tt));
    }

    private static BlockState eggInside(int a, int b, int h, double r) {
        if (h < 60) return h == 59 ? Blocks.f_50472_.m_49966_() : AIR;
        if (a == 0 && b == 0 && h <= 85) return Blocks.f_50283_.m_49966_(); // the central column
        if (a == 0 && b == 1 && h >= 61 && h <= 85) {
            return Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, Direction.SOUTH);
        }
        // Four floors, at h 60, 68, 76 and 84.
        int band = h >= 84 ? 84 : (h >= 76 ? 76 : (h >= 68 ? 68 : 60));
        int lh = h - band;
        // The radius is taken one block above the floor. The ring walls sit within 2.4 blocks
        // inside it.
        double inner = eggInner(band + 1);
        // There are 16 sectors of 22.5 degrees, numbered 0 to 15.
        int sector = Math.floorMod((int) Math.floor(Math.atan2(b, a) * 8 / Math.PI), 16);
        if (lh == 0) {
            if (band == 84) {
                if (r < 2.5) return LANTERN;
                return r > 8 && (sector % 2 == 0)
                        ? Blocks.f_50472_.m_49966_() : GLASS;
            }
            if (Math.abs(r - inner * 0.55) < 0.7) return (sector % 4 == 0)
                    ? LANTERN : Blocks.f_50499_.m_49966_();
            if (band == 76) return Blocks.f_50741_.m_49966_();
            return band == 68 && (Math.floorMod(a, 4) == 0 || Math.floorMod(b, 4) == 0)
                    ? Blocks.f_50498_.m_49966_() : Blocks.f_50472_.m_49966_();
        }
        boolean wall = r > inner - 2.4 && r < inner + 0.05;
        switch (band) {
            case 60 -> {
                // These two conditions keep the ring furniture clear of the -b and +a shell
                // openings.
                if (lh == 1 && wall && sector % 2 == 0 && (b >= 0 || Math.abs(a) > 3)
                        && (a <= 0 || Math.abs(b) > 3)) {
                    return Blocks.f_50097_.m_49966_();
                }
                if (lh == 7 && Math.abs(r - 4) < 0.7 && sector % 4 == 0) return LANTERN;
                return AIR;
            }
            case 76 -> {
                if (wall) {
                    if (sector < 8) return lh <= 3 ? Blocks.f_50078_.m_49966_() : AIR;
                    return lh != 1 ? AIR : (sector % 3 == 0 ? Blocks.f_50619_.m_49966_()
                            : (sector % 3 == 1 ? Blocks.f_50618_.m_49966_() : Blocks.f_50091_.m_49966_()));
                }
                if ((b == 9 || b == 12) && Math.abs(a) >= 2 && Math.abs(a) <= 7) {
                    return lh <= 2 ? Blocks.f_50078_.m_49966_()
                            : (lh == 3 && Math.abs(a) == 2 ? LANTERN : AIR);
                }
                if (Math.abs(a) <= 4 && (b == -10 || b == -11)) {
                    return lh == 1 ? Blocks.f_50005_.m_49966_()
                            : (lh == 2 && a == 0 && b == -10 ? Blocks.f_50145_.m_49966_() : AIR);
                }
                if (lh == 1 && Math.abs(a) <= 4 && (a & 1) == 0 && (b == -8 || b == -13)) {
                    return Blocks.f_50399_.m_49966_();
                }
                if (lh == 1 && Math.abs(a) <= 4 && Math.abs(b) == 5) {
                    return (Math.abs(a) == 4 ? Blocks.f_50041_ : Blocks.f_50108_).m_49966_();
                }
                return AIR;
            }
            case 68 -> {
                if (wall) { // furniture around the ring
                    return switch (sector % 4) {
                        case 0 -> lh == 1 ? Blocks.f_50075_.m_49966_() : (lh == 2 ? Blocks.f_50261_.m_49966_() : AIR);
                        case 1 -> lh <= 3 ? (lh == 1 ? LANTERN : GLASS) : AIR;
                        case 2 -> lh == 1 ? Blocks.f_50472_.m_49966_()
                                : (lh == 2 && (a + b & 1) == 0 ? Blocks.f_50255_.m_49966_() : AIR);
                        default -> lh == 1 ? Blocks.f_50256_.m_49966_() : AIR;
                    };
                }
                // Four glass cases at distance 9 on the axes.
                int da = (Math.abs(a) > Math.abs(b) ? Math.abs(a) - 9 : Math.abs(b) - 9);
                int db = Math.abs(a) > Math.abs(b) ? b : a;
                if (Math.abs(da) <= 1 && Math.abs(db) <= 1 && lh <= 5) {
                    return lh == 5 ? Blocks.f_50075_.m_49966_()
                            : (da == 0 && db == 0 ? (lh == 1 ? LANTERN : Blocks.f_50205_.m_49966_())
                                    : (lh == 1 ? Blocks.f_50075_.m_49966_() : GLASS));
                }
                // A half ring on the -b side.
                if (b < 0 && Math.abs(r - 4.2) < 0.6) {
                    return lh == 1 ? ((sector & 1) == 0 ? Blocks.f_50075_.m_49966_() : Blocks.f_50545_.m_49966_())
                            : (lh == 2 && (sector & 1) == 0 ? Blocks.f_50329_.m_49966_() : AIR);
                }
                if (Math.abs(Math.abs(a) - 6) <= 1 && Math.abs(b) == 6) {
                    return lh == 1 ? Blocks.f_50472_.m_49966_()
                            : (lh == 2 && Math.abs(a) == 6 ? Blocks.f_50255_.m_49966_() : AIR);
                }
                return AIR;
            }
            default -> {
                if (wall && sector % 2 == 1 && lh <= 2) {
                    return lh == 1 ? Blocks.f_50075_.m_49966_() : Blocks.f_50329_.m_49966_();
                }
                return lh <= 3 && Math.abs(r - 10) < 0.6 && sector % 2 == 0
                        ? Blocks.f_50489_.m_49966_().m_61124_(EndRodBlock.f_52588_, Direction.UP) : AIR;
            }
        }
    }

    // ---- the Baratie: a ship-shaped floating restaurant ----------------

    @Nullable
    private static BlockState baratie(int a, int b, int h) {
        // An elliptical hull, a ball figurehead at the bow, two storeys of
        // cabins and a mast with a sail.
        double hl = a / 22.0, w = b / 9.0;
        double hull = hl * hl + w * w;
        // The figurehead: a ball of radius 4.6 at the bow.
        double ha = a - 21.0, hh = h - 4.0;
        // The ball's radius is 4.6 (21.16 = 4.6²), centred at a 21. It is tested before the hull,
        // so it sticks out past the bow.
        if (ha * ha + b * b + hh * hh <= 21.16) {
            return a >= 23 && Math.abs(b) == 2 && h == 5
                    ? Blocks.f_50109_.m_49966_() : Blocks.f_50042_.m_49966_();
        }
        // The stern wedge.
        if (a <= -21 && a >= -25 && Math.abs(b) <= (a + 26) / 2 + 1 && h >= 2 && h <= 6 - Math.abs(b)) {
            return Blocks.f_50100_.m_49966_();
        }
        if (hull > 1.0) return null;
        // Below deck: a planked skin, hollow inside.
        if (h <= 0) {
            // The skin is hull > 0.78. Inside it, h -3 is the floor.
            if (hull > 0.78) return DARK_PLANKS;
            return h == -3 ? DARK_PLANKS : h == 0 ? null : AIR;
        }
        if (h == 1) return PLANKS;
        if (h == 2 && hull > 0.86) return FENCE;
        // Cabins, deck and roof are centred on a = -2. The door faces the bow at a = 7.
        int aa = Math.abs(a + 2);
        if (h >= 2 && h <= 6 && aa <= 9 && Math.abs(b) <= 5) { // the lower cabin
            if (aa == 9 || Math.abs(b) == 5) {
                if (a + 2 == 9 && Math.abs(b) <= 1 && h <= 3) return AIR; // the door
                // Windows along the walls.
                return h == 4 && (aa == 9 ? Math.abs(b) % 2 == 1 : aa % 3 == 1)
                        ? Blocks.f_50185_.m_49966_() : Blocks.f_50287_.m_49966_();
            }
            // Hanging lanterns under the ceiling.
            if (h == 6 && aa % 4 == 0 && Math.abs(b) % 3 == 0) {
                return lanternHanging();
            }
            return AIR;
        }
        if (h == 7 && aa <= 10 && Math.abs(b) <= 6) return PLANKS; // upper deck
        if (h >= 8 && h <= 11 && aa <= 6 && Math.abs(b) <= 4) { // the upper cabin
            if (aa == 6 || Math.abs(b) == 4) {
                return h == 9 && (aa + Math.abs(b)) % 2 == 0
                        ? Blocks.f_50185_.m_49966_() : Blocks.f_50287_.m_49966_();
            }
            return AIR;
        }
        // The stepped roof.
        if (h >= 12 && h <= 14) {
            // The roof steps from r2 7 to 3 over h 12 to 14.
            int r2 = 7 - (h - 12) * 2;
            if (aa <= r2 + 1 && Math.abs(b) <= Math.max(0, r2 - 1)) {
                return Blocks.f_50300_.m_49966_();
            }
        }
        // The mast and its sail.
        if (a == -15 && b == 0 && h <= 16) return LOG;
        // The mast rises from h 2, because h 1 is already deck.
        if (a == -15 && Math.abs(b) <= 4 && h >= 8 && h <= 14 && b != 0) return WHITE_WOOL;
        return null;
    }

    private static net.minecraft.world.level.block.state.BlockState lanternHanging() {
        return Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true);
    }

    // ---- the prison: a walled round fortress sunk into the sea ---------

    @Nullable
    private static BlockState prison(int x, int z, int h) {
        double r = Math.sqrt(x * x + (double) z * z);
        // The pier: a stone-brick walk on log piles.
        if (z <= -35 && z >= -46) {
            int wd = Math.abs(x);
            // The pier is tested before the radius cut, so it reaches beyond the wall. Piles stand
            // at x ±3 on every z divisible by 4, from h -4 to -1.
            if (wd <= 3) return h == 0 ? STONE_BRICKS : ((h < 0 && h >= -4 && wd == 3 && (z) % 4 == 0) ? LOG : null);
        }
        if (r > 34.5) return null;
        // The tower is tested before the roof cut at h 27 and rises to h 44.
        if (r <= 9.5 && h > 26) { // the central tower above the roof
            if (h > 44) return null;
            if (r > 7.5) {
                // Eight 45-degree sectors alternate, with barred windows every 6 blocks.
                return h % 6 == 3 && Math.floorMod((int) Math.floor(Math.atan2(z, x) * 4 / Math.PI), 2) == 0
                        ? BARS : DEEPSLATE;
            }
            return h == 44 ? BLACKSTONE : AIR;
        }
        if (h > 27) return null;
        if (h == 27) { // battlements on the outer wall
            return r > 31 && Math.floorMod((int) Math.floor(Math.atan2(z, x) * 16 / Math.PI), 2) == 0
                    ? DEEPSLATE : null;
        }
        // Roof and bottom slab come before the wall test, so they cover the wall's top and bottom.
        if (h == 26 || h == -22) return BLACKSTONE; // roof and bottom slab
        if (r > 31) { // the outer wall, with a gate on the -z side
            if (z < 0 && Math.abs(x) <= 4 && h >= 1 && h <= 9) {
                return h == 9 || Math.abs(x) == 4 ? BLACKSTONE : AIR;
            }
            return DEEPSLATE;
        }
        // A ladder up through all the floors.
        if (x == 30 && z == 0) return ladder(Direction.WEST);
        // The floors, lit on a 7-grid, with a ring of cell bars above each.
        int wallAbove = Integer.MAX_VALUE;
        // Floors are listed top down, so the first one at or below h is the floor beneath.
        // Example: h 12 passes 18 and stops at 9, so wallAbove is 3.
        for (int floor : new int[]{18, 9, 0, -8, -15}) {
            if (h == floor) return x % 7 == 0 && z % 7 == 0 ? LANTERN : Blocks.f_152559_.m_49966_();
            if (h > floor) { wallAbove = h - floor; break; }
        }
        // Below the lowest floor, heights count from the bottom slab.
        if (wallAbove == Integer.MAX_VALUE) wallAbove = h + 22;
        // Bars stand for 3 blocks above each floor. The -z side has a gap for |x| <= 3.
        if (r > 21.5 && r <= 22.5 && wallAbove <= 3 && (Math.abs(x) > 3 || z >= 0)) return BARS;
        return AIR;
    }

    // ---- the gloom castle: a keep with four corner towers --------------

    @Nullable
    private static BlockState gloomCastle(int x, int z, int y) {
        int ca = Math.abs(x), cz = Math.abs(z);
        if (y == 0) return ca <= 14 && cz <= 14 ? Blocks.f_152551_.m_49966_() : null;
        // The corner towers, 5x5, to y 30 with a stepped cap.
        if (ca >= 8 && ca <= 12 && cz >= 8 && cz <= 12) {
            // The towers are tested first, so they take the keep's corner squares where they
            // overlap.
            int tx = ca - 10, tz = cz - 10;
            if (y <= 30) {
                boolean wall = Math.abs(tx) == 2 || Math.abs(tz) == 2;
                if (wall) {
                    if (y % 8 == 5 && (Math.abs(tx) == 0 || Math.abs(tz) == 0)) return Blocks.f_50210_.m_49966_();
                    return DEEPSLATE;
                }
                return y % 8 == 0 ? DEEPSLATE : AIR; // interior floors
            }
            // The cap shrinks one step per 2 blocks, from 3 at y 31 to a single block at y 36 to
            // 37.
            int shrink = 3 - (y - 30) / 2;
            if (shrink < 0 || Math.abs(tx) > shrink || Math.abs(tz) > shrink) return null;
            return BLACKSTONE;
        }
        // The keep: 17x17, walls to y 22, a door on the -z side, floors at
        // y 11 and 22, and a hollow stepped roof.
        if (ca > 8 || cz > 8) return null;
        if (y <= 22) {
            boolean wall = ca == 8 || cz == 8;
            if (wall) {
                if (z == -8 && ca <= 1 && y <= 4) return AIR; // the door
                return y % 7 == 4 && Math.floorMod(ca == 8 ? cz : ca, 3) == 1 ? Blocks.f_50210_.m_49966_() : DEEPSLATE;
            }
            if (y == 11 || y == 22) return Blocks.f_152559_.m_49966_();
            return y == 10 && ca == 4 && cz == 4
                    ? Blocks.f_50682_.m_49966_().m_61124_(LanternBlock.f_153459_, true) : AIR;
        }
        // The roof shrinks one step per 2 blocks and comes to a single block at y 40 to 41. At y
        // 23, half-width 9 lies outside the keep, so that layer is hollow.
        int shrink = 9 - (y - 22) / 2;
        if (shrink < 0 || ca > shrink || cz > shrink) return null;
        return ca == shrink || cz == shrink || shrink == 0 ? BLACKSTONE : AIR;
    }

    // ---- the scaffold: a platform on log posts with a ladder -----------

    @Nullable
    private static BlockState scaffold(int x, int z, int y) {
        int ca = Math.abs(x), cz = Math.abs(z);
        if (ca > 4 || cz > 4) return null;
        if (y == 0) return Blocks.f_50652_.m_49966_(); // the base
        if (y >= 12) {
            // The ladder square (0, -4) gets no railing, so the climb comes out onto the platform.
            return y == 12 ? (x == 0 && z == -4 ? ladder(Direction.NORTH) : PLANKS)
                    : (y == 13 ? (ca == 4 || cz == 4) && !(x == 0 && z == -4)
                    ? FENCE : null : null);
        }
        if (ca == 3 && cz == 3) return LOG; // the corner posts
        return x == 0 && z == -4 ? ladder(Direction.NORTH)
                : (x == 0 && z == -3 && y % 3 == 0 ? PLANKS : null); // handholds
    }

    // ---- the pagoda: four shrinking tiers with eaves and a flag --------

    @Nullable
    private static BlockState pagoda(int x, int z, int y) {
        int ca = Math.abs(x), cz = Math.abs(z);
        if (y == 0) return ca <= 10 && cz <= 10 ? SMOOTH_STONE : null;
        for (int level = 0; level < 4; level++) {
            // The tiers start at y 1, 8, 15 and 22 with half-widths 7 to 4. Each has walls for 6
            // blocks and eaves 2 wider on the layer above.
            int by = 1 + level * 7, r = 7 - level;
            if (y <= by - 1 || y > by + 5) {
                if (y == by + 6) return ca <= r + 2 && cz <= r + 2 ? Blocks.f_50379_.m_49966_() : null; // eaves
                continue;
            }
            if (ca > r || cz > r) return null;
            if (ca == r || cz == r) {
                // The door is tested before the windows and corners, so it wins on the ground
                // tier.
                if (level == 0 && z == -r && ca <= 1 && y <= by + 2) return AIR; // the door, ground tier only
                return y == by + 3 && Math.floorMod(ca == r ? cz : ca, 2) == 1
                        ? Blocks.f_50204_.m_49966_()
                        : (ca == r && cz == r ? Blocks.f_50291_.m_49966_() : Blocks.f_50301_.m_49966_());
            }
            return y == by + 5 ? LANTERN : AIR;
        }
        // The flagpole on top and its flag.
        if (ca == 0 && cz == 0 && y <= 35) return FENCE;
        if (z == 0 && x >= 1 && x <= 4 && y >= 32 && y <= 35) {
            return (x + y) % 2 == 0 ? Blocks.f_50108_.m_49966_() : Blocks.f_50109_.m_49966_();
        }
        return null;
    }

    /** Deterministic [0,1) hash over (seed, x, z, salt). */
    private static double hash(long seed, int x, int z, int salt) {
        // Long arithmetic wraps on overflow, which the mix relies on. Each int is widened before
        // its multiply.
        long v = seed * 6364136223846793005L + x * 341873128712L + z * 132897987541L + salt * 9871L;
        // The shift-xor-multiply steps spread high bits into the low ones.
        v ^= v >>> 33;
        v *= -49064778989728563L;
        v ^= v >>> 33;
        // The top 53 bits fill a double's mantissa exactly. Because of ">>>" the result is in [0,
        // 1) and never negative.
        return (v >>> 11) / (double) (1L << 53);
    }
}
