package xyz.sysaro.roadtolaughtale.world.features;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BubbleColumnBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BellAttachType;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;

import xyz.sysaro.roadtolaughtale.story.LorePoneglyph;

// Skypiea: a small base isle with a well shaft climbing to the cloud sea, Angel Island on the
// clouds, small islets joined by cloud roads, the Upper Yard with the Shandora ruins, the giant
// trees and Giant Jack, and Heaven's Gate.
final class SkypieaTheme extends StoryTheme {

    // Piece kinds drawn by this theme.
    private static final int TOWER = 10, JACK = 11, TEMPLE = 12, GIANT = 13, GATE = 14, UMBRELLA = 15;

    // Surface level of the cloud sea and Angel Island.
    static final int SKY_TOP = 205;

    // The well: inner radius of the cloud floor / radius of the base pool.
    private static final double WELL_R = 8.6, POOL = 8.0;

    // The Upper Yard: an elliptical plateau rising above the cloud surface.
    private static final int YARD_U = -58, YARD_V = 0;
    private static final double YARD_RU = 40, YARD_RV = 56;
    private static final int SHANDORA_U = -60, SHANDORA_V = 10;
    private static final int SHANDORA_Y = 212; // Shandora's pad level
    private static final double SHANDORA_R = 26; // and its radius

    // The temple beside Shandora.
    private static final int TEMPLE_U = -71, TEMPLE_V = 21;

    // Giant Jack: its base point and the height of its crown.
    private static final int JACK_U = -38, JACK_V = -30, JACK_TOP = 292;
    // Blocks of ascent per full turn of Jack's spiral ramp.
    private static final double JACK_PITCH = 18.0;
    // The giant trees of the Upper Yard, as {u, v}.
    private static final int[][] GIANTS = {{-26, 14}, {-84, -28}, {-62, -50}, {-94, -12}};

    // Heaven's Gate: its u position and the half-distance between its pillars.
    private static final int GATE_U = 18, GATE_HALF = 13;

    // Angel Beach: its bearing and angular half-width.
    private static final double BEACH = -1.7; private static final double BEACH_WIDTH = 0.35;

    // Radius of the cloud road ringing the island.
    private static final double RING_ROAD = 74;
    // Bearings of the islets out in the cloud sea, and their distance from the centre.
    private static final double[] ISLET_ANGLES =
            {0.35, 1.1, -0.45, -1.05, 1.75};
    /**
     * Islets have radius 6 to 8, so their inner edges reach 74 to 76, onto the ring road.
     */
    private static final double ISLET_R = 82;

    // Outer radius of the cloud sea in direction a.
    private static double cloudEdge(StoryPlan plan, double a) {
        return plan.radius * (0.93 + 0.04 * FeatureTerrain.valueNoise(plan.seed,
                Math.cos(a) * 2.0 + 60, Math.sin(a) * 2.0 + 60, 1410));
    }

    // Shoreline radius of Angel Island (cloud sea continues beyond this up to cloudEdge).
    private static double islandEdge(StoryPlan plan, double a) {
        return plan.radius * 0.62 + 3.0 * FeatureTerrain.valueNoise(plan.seed,
                Math.cos(a) * 2 + 70, Math.sin(a) * 2 + 70, 1415);
    }

    // Shoreline radius of the base isle, with a slight wobble.
    private static double baseEdge(StoryPlan plan, double a) {
        return 18.0 + 2.5 * FeatureTerrain.valueNoise(plan.seed,
                Math.cos(a) * 2 + 90, Math.sin(a) * 2 + 90, 1400);
    }

    // Normalized distance inside the Upper Yard (1 = its rim), wobbly ellipse boundary.
    private static double yardK(StoryPlan plan, int u, int v) {
        double du = (u - YARD_U) / YARD_RU;
        double dv = (v - YARD_V) / YARD_RV;
        double a = Math.atan2(dv, du);
        double wobble = 1 + 0.08 * FeatureTerrain.valueNoise(plan.seed,
                Math.cos(a) * 2 + 20, Math.sin(a) * 2 + 20, 1420);
        // Dividing by the wobble moves the rim out or in by up to 8% depending on bearing.
        return Math.sqrt(du * du + dv * dv) / wobble;
    }

    // Angel Beach: one sandy wedge of the island.
    private static boolean beach(double a) {
        // With BEACH = -1.7 and a half-width of 0.35, the beach spans bearings -2.05 to -1.35.
        return angleDiff(a, BEACH) <= BEACH_WIDTH;
    }

    // Angel Island's cloud surface: flat near the well and around house and hall footprints,
    // gently swelling elsewhere.
    private static int cloudTop(StoryPlan plan, int u, int v) {
        double r = Math.sqrt((double) u * u + (double) v * v);
        // The radius 24 here matches the r - half < 24 check in design()'s home loop.
        if (r <= 24) return SKY_TOP; // around the well
        for (StoryPlan.Piece piece : plan.near(u, v)) // structure footprints sit on a flat cloud pad
            if ((piece.kind() == 2 || piece.kind() == 5)
                    && dist(u, v, piece.u(), piece.v()) <= piece.hu() + 4) return SKY_TOP;
        double h = 2.2 * FeatureTerrain.fbm(plan.seed, u, v, 0.04, 2, 1412);
        // max(0, h) keeps the swell from dipping below SKY_TOP.
        return SKY_TOP + (int) Math.round(Math.max(0, h));
    }

    // Helical stairs climbing the well: full turns stacked, each rising pitch() blocks.
    private static int turns(StoryPlan plan) {
        // Roughly 20 blocks of climb per turn, never fewer than one turn. With sea = 63 the climb
        // is 141, giving 7 turns.
        return Math.max(1, (int) Math.round((SKY_TOP - plan.sea - 1) / 20.0));
    }

    private static double pitch(StoryPlan plan) {
        // Spreads the climb evenly over the turns, so the stairs' last step (kf = turns) lands
        // near SKY_TOP. Example: 141 / 7 gives a pitch of about 20.14.
        return (SKY_TOP - plan.sea - 1) / (double) turns(plan);
    }

    // Position around the well as a fraction of a full turn, 0..1.
    private static double turnFraction(int u, int v) {
        // f is 0 at bearing -pi and grows with the angle. rampFraction uses the same formula
        // around Jack's axis.
        return (Math.atan2(v, u) + Math.PI) / (2 * Math.PI);
    }

    // The Upper Yard plateau, the cloud surface and the base isle; everything else is NaN.
    @Override
    double rawGround(StoryPlan plan, int u, int v) {
        // The yard is tested first so that its plateau replaces the flat cloud level inside the
        // rim, matching the order in sky().
        double k = yardK(plan, u, v);
        // About 217 at the centre and 208 near the rim, before the fbm term.
        if (k < 1) return 208 + 9 * FeatureTerrain.smooth(1 - k)
                + 3 * FeatureTerrain.fbm(plan.seed, u, v, 0.04, 2, 1421);
        double r = Math.sqrt((double) u * u + (double) v * v);
        double a = Math.atan2(v, u);
        // The cloud is tested before the base isle, so over the isle the reported ground is the
        // cloud level. The base level only shows for r between POOL (8.0) and WELL_R (8.6).
        if (r > WELL_R && r <= cloudEdge(plan, a)) return SKY_TOP;
        if (r >= POOL && r <= baseEdge(plan, a)) return plan.sea + 2;
        return Double.NaN;
    }

    @SuppressWarnings("unchecked")
    private static List<int[]> islets(StoryPlan plan) {
        // StoryPlan.extra carries the islet list between design() and terrain().
        List<int[]> islets = (List<int[]>) plan.extra;
        // If design() has not run, extra is null and the sea has no islets.
        return islets == null ? List.of() : islets;
    }

    @Override
    void design(StoryPlan plan) {
        int s = plan.sea;

        // The base isle: a pier from its shore, and the knock-up spot beside it.
        int u0 = 8; while (u0 < 40 && u0 + 1 <= baseEdge(plan, 0)) u0++;
        plan.addPier(u0, 0, 1, 0, 24, s + 1);
        plan.spot("knock_up", 11, s + 3, 0);

        // The islets out in the cloud sea, as {u, v, radius}.
        List<int[]> islets = new ArrayList<>();
        for (int i = 0; i < ISLET_ANGLES.length; i++) {
            // Islet radius is 6 plus the integer part of hash * 3.
            double a = ISLET_ANGLES[i]; int r = 6 + (int) (plan.hash(i, 7, 1416) * 3);
            islets.add(new int[]{(int) Math.round(Math.cos(a) * ISLET_R),
                    (int) Math.round(Math.sin(a) * ISLET_R), r});
        }
        // seaSolid() reads this list back through islets().
        plan.extra = islets;

        // Shandora's raised pad and its bell tower.
        plan.addPad(SHANDORA_U, SHANDORA_V, SHANDORA_R, 6, SHANDORA_Y);
        plan.addPiece(TOWER, SHANDORA_U, SHANDORA_V, SHANDORA_Y, 3, 3, 22, 0, 0, 1);
        plan.spot("shandora", SHANDORA_U, SHANDORA_Y + 1, SHANDORA_V);

        // The temple, a poneglyph and a market.
        plan.addPiece(TEMPLE, TEMPLE_U, TEMPLE_V, SHANDORA_Y, 8, 7, 0, 0, 0, 0);
        // The ruins keep a 4.5-block clearing around (-52, 14), so this spot and the one in
        // ruins() must move together.
        plan.addLore(LorePoneglyph.VOICE_OF_ALL_THINGS, -52, 14, SHANDORA_Y + 1, 1, 0);
        plan.market(-55, SHANDORA_Y + 1, 8);

        // The giant trees, each standing on the ground at its spot.
        for (int[] g : GIANTS) {
            int base = plan.ground(g[0], g[1]);
            plan.addPiece(GIANT, g[0], g[1], base, 15, 15, 46 + (int) (plan.hash(g[0], g[1], 1462) * 8), 0, 0, 0);
        }
        // Giant Jack, from the ground up to JACK_TOP.
        int base = plan.ground(JACK_U, JACK_V);
        plan.addPiece(JACK, JACK_U, JACK_V, base, 26, 26, JACK_TOP, 0, 0, 0);
        // A poneglyph on Jack's crown.
        double[] crown = jackAxis(base, JACK_TOP);
        plan.addLore(LorePoneglyph.URANUS, (int) Math.round(crown[0]), (int) Math.round(crown[1]), JACK_TOP + 1, 1, 0);

        // Heaven's Gate.
        plan.addPiece(GATE, GATE_U, 0, SKY_TOP, 3, GATE_HALF + 3, 0, 0, 0, 0);

        // Angel Island's homes and their residents' spots.
        StoryPlan.Piece ganFall = roundHome(plan, 44, -30, SKY_TOP, 6, 7, 1, doorSide(44, -30), 1);
        int[] step = doorstep(ganFall, 2);
        plan.spot("gan_fall", step[0], SKY_TOP + 1, step[1]);
        StoryPlan.Piece conis = roundHome(plan, 36, 26, SKY_TOP, 4, 4, 0, doorSide(36, 26), 1);
        step = doorstep(conis, 2);
        plan.spot("conis", step[0], SKY_TOP + 1, step[1]);
        addStall(plan, 30, 8, SKY_TOP, 5, 3);
        addStall(plan, 30, -8, SKY_TOP, 1, 2);
        addStall(plan, 36, 0, SKY_TOP, 7, 1);
        plan.market(24, SKY_TOP + 1, 0);

        // Up to 40 round homes scattered over the island, clear of the well, the shore and the beach.
        for (int i = 0; i < 40; i++) {
            // Bearings spread from -1.3 in steps of 0.07 with ±0.025 jitter. Distances fall in
            // four rings, at 27, 36, 45 and 54, plus up to 5.
            double a = -1.3 + i * 0.07 + (plan.hash(i, 0, 1430) - 0.5) * 0.05;
            double d = 27 + (i % 4) * 9 + plan.hash(i, 1, 1431) * 5;
            int hu = (int) Math.round(Math.cos(a) * d), hv = (int) Math.round(Math.sin(a) * d);
            int half = 3 + (plan.hash(i, 2, 1432) < 0.4 ? 1 : 0);
            double r = Math.sqrt((double) hu * hu + (double) hv * hv);
            // r - half < 24 keeps homes out of the flat 24-block disc around the well, where
            // cloudTop is always SKY_TOP.
            if (r + half > islandEdge(plan, a) - 3 || r - half < 24 || beach(a)) continue;
            if (plan.freeRect(hu, hv, half, half, 3)) roundHome(plan, hu, hv, SKY_TOP, half, 4, 0, doorSide(hu, hv), 1);
        }
        // A home on every other islet.
        for (int i = 0; i < islets.size(); i += 2) {
            int[] isl = islets.get(i);
            roundHome(plan, isl[0], isl[1], SKY_TOP, 3, 4, 0, doorSide(isl[0], isl[1]), 1);
        }

        // Beach umbrellas along Angel Beach, each with a vendor beside it.
        for (int i = 0; i < 6; i++) {
            // -1.945 is BEACH - 0.7 * BEACH_WIDTH. Steps of 0.098 carry the sixth umbrella to
            // -1.455 = BEACH + 0.7 * BEACH_WIDTH, a symmetric spread across the beach.
            double a = -1.9449999999999998 + i * BEACH_WIDTH * 0.28;
            // Even umbrellas stand 7 blocks in from the shore and odd ones 10, inside the ie - 11
            // to ie - 4 band where palms grow.
            double d = islandEdge(plan, a) - 7 - (i & 1) * 3;
            int bu = (int) Math.round(Math.cos(a) * d), bv = (int) Math.round(Math.sin(a) * d);
            if (plan.freeRect(bu, bv, 1, 1, 1)) {
                // The loop index becomes the style, so the six umbrellas take the six PARASOLS
                // colours in turn.
                plan.addPiece(UMBRELLA, bu, bv, SKY_TOP, 1, 1, 0, i, 0, 0);
                plan.market(bu + 2, SKY_TOP + 1, bv);
            }
        }
    }

    private static int doorSide(int u, int v) {
        // Codes: +u gives 1, -u gives 0, +v gives 3, -v gives 2. Ties with |u| = |v| take the v
        // side. Example: (44, -30) gives 1.
        return Math.abs(u) > Math.abs(v) ? (u > 0 ? 1 : 0) : (v > 0 ? 3 : 2);
    }

    @Override
    int terrain(WorldGenLevel level, RandomSource random, StoryPlan plan, int x, int z, int u, int v) {
        double r = Math.sqrt((double) u * u + (double) v * v);
        int result = Integer.MIN_VALUE;
        if (r < 22) result = base(level, plan, x, z, u, v, r);
        int sky = sky(level, plan, x, z, u, v, r);
        // The sky layer is higher than the base isle, so when both produce a surface the cloud's
        // top wins.
        if (sky != Integer.MIN_VALUE) result = sky;
        // The well is drawn last so that its shaft and stairs overwrite the pool that base() fills
        // for r < 8.
        if (r <= WELL_R) well(level, plan, x, z, u, v, r);
        return result;
    }

    // The base isle: a round isle of mixed soil around the pool at the foot of the well.
    private int base(WorldGenLevel level, StoryPlan plan, int x, int z, int u, int v, double r) {
        int s = plan.sea;
        if (r < 8) {
            set(level, x, s - 9, z, Blocks.f_50069_.m_49966_());
            if (allowed(s - 9)) FeatureTerrain.fillBelow(level, x, z, s - 9, Blocks.f_50069_.m_49966_());
            fill(level, x, z, s - 8, s - 1, Blocks.f_49990_.m_49966_());
            return Integer.MIN_VALUE;
        }
        if (r > baseEdge(plan, Math.atan2(v, u))) return Integer.MIN_VALUE;

        int top = s + 2;
        double h = plan.hash(x, z, 1440);
        BlockState surface = r < 10 ? Blocks.f_50470_.m_49966_()
                : h < 0.35 ? Blocks.f_50069_.m_49966_()
                : h < 0.55 ? Blocks.f_50334_.m_49966_()
                : h < 0.7 ? Blocks.f_49994_.m_49966_()
                : h < 0.85 ? Blocks.f_152544_.m_49966_()
                : Blocks.f_50440_.m_49966_();
        standardColumn(level, x, z, top, surface, Blocks.f_50069_.m_49966_());

        // Lit posts around the pool, leaving the way toward the pier open.
        if ((u == 0 || v == 0 || Math.abs(u) == Math.abs(v)) && r >= 9 && r < 10 && !(v == 0 && u > 0)) {
            fill(level, x, z, top + 1, top + 2, Blocks.f_50479_.m_49966_());
            set(level, x, top + 3, z, Blocks.f_50681_.m_49966_());
        }
        // sky() places a second sign at (11, 3) on the cloud above. This one stands on the base
        // isle.
        if (u == 11 && v == 3)
            standingSign(level, x, top + 1, z, plan.dir(1, 0), sign("knock_up_stream"), sign("knock_up_hint"));
        return top;
    }

    // The sky layer: the Upper Yard, Angel Island's cloud, and the cloud sea around it.
    private int sky(WorldGenLevel level, StoryPlan plan, int x, int z, int u, int v, double r) {
        double k = yardK(plan, u, v);
        if (k < 1) return yard(level, plan, x, z, u, v, k);

        double a = Math.atan2(v, u);
        double ce = cloudEdge(plan, a);
        if (r > ce || r <= WELL_R) return Integer.MIN_VALUE; // outside the cloud sea, or the well
        double ie = islandEdge(plan, a);
        double kk = r / ce; // the cloud is deepest toward the centre
        // The bottom sinks to about 197 at the centre and rises to 202 at the cloud's edge, before
        // the fbm term.
        int bottom = 202 - (int) Math.round(5 * (1 - kk * kk)
                + 2 * FeatureTerrain.fbm(plan.seed, u, v, 0.05, 2, 1411));

        if (r <= ie) {
            // Island surface: cloud, with a sandy beach on one wedge near the shore.
            boolean sand = beach(a) && r > ie - 12;
            // On the beach, the last 3 blocks before the shore drop one below SKY_TOP.
            int top = sand ? (r > ie - 3 ? SKY_TOP - 1 : SKY_TOP) : cloudTop(plan, u, v);
            cloud(level, plan, x, z, bottom, top, sand);
            if (u == 11 && v == 3)
                standingSign(level, x, top + 1, z, plan.dir(1, 0), sign("angel_island"), sign("skypiea"));
            return top;
        }

        // Cloud sea: the outer rim, islets and roads are solid; elsewhere a shallow sea on cloud.
        bottom = Math.min(bottom, 200);
        int solid = seaSolid(plan, u, v, r, a, ce, ie);
        if (solid != Integer.MIN_VALUE) {
            cloud(level, plan, x, z, bottom, solid, false);
            // Only flat road cells get the pattern; islet domes and the rim keep their mottled
            // top.
            if (road(plan, u, v, r, a, ie) && solid == SKY_TOP)
                set(level, x, SKY_TOP, z, ((u + v) & 3) == 0 ? Blocks.f_50542_.m_49966_() : Blocks.f_50127_.m_49966_());
            return solid;
        }
        boolean shallow = beach(a) && r < ie + 4; // shoals off the beach
        fill(level, x, z, bottom, SKY_TOP - 3, Blocks.f_50041_.m_49966_());
        set(level, x, SKY_TOP - 2, z, shallow ? Blocks.f_49992_.m_49966_() : Blocks.f_49990_.m_49966_());
        set(level, x, SKY_TOP - 1, z, Blocks.f_49990_.m_49966_());
        fill(level, x, z, SKY_TOP, SKY_TOP + 3, Blocks.f_50016_.m_49966_());
        return Integer.MIN_VALUE;
    }

    // The solid top in the cloud sea, or Integer.MIN_VALUE for open water: the outer rim, the
    // low domed islets and the roads.
    private int seaSolid(StoryPlan plan, int u, int v, double r, double a, double ce, double ie) {
        // The outer 2 blocks of the cloud sea form a solid rim.
        if (r > ce - 2) return SKY_TOP;
        for (int[] islet : islets(plan)) {
            double d = dist(u, v, islet[0], islet[1]);
            if (d <= islet[2]) {
                // A home on the islet stands on a flat top.
                for (StoryPlan.Piece piece : plan.near(u, v)) if (piece.kind() == 2) return SKY_TOP;
                double t = d / islet[2];
                // The dome rises 2 at the centre, 2 at half radius and 1 at 0.8 of the radius.
                return SKY_TOP + (int) Math.round(2 * (1 - t * t));
            }
        }
        return road(plan, u, v, r, a, ie) ? SKY_TOP : Integer.MIN_VALUE;
    }

    // The ring road and the spokes from the shore out to each islet.
    private boolean road(StoryPlan plan, int u, int v, double r, double a, double ie) {
        // A 1.2 tolerance makes the ring road about three blocks wide.
        if (Math.abs(r - RING_ROAD) <= 1.2) return true;
        for (double ia : ISLET_ANGLES) { // spoke along each islet's bearing
            double along = u * Math.cos(ia) + v * Math.sin(ia);
            double perp = Math.abs(-u * Math.sin(ia) + v * Math.cos(ia));
            // along is the distance out along the islet's bearing, and perp is the distance off
            // that line. Spokes run only outward, from 2 blocks inside the shore to the islet
            // centre.
            if (perp <= 1.3 && along >= ie - 2 && along <= ISLET_R) return true;
        }
        return false;
    }

    // A cloud column with a mottled top (or sand), cleared above.
    private void cloud(WorldGenLevel level, StoryPlan plan, int x, int z, int bottom, int top, boolean sand) {
        for (int y = bottom; y <= top; y++) {
            // Mixing y into the hash gives each layer its own pattern.
            double h = plan.hash(x * 5 + y, z, 1413);
            BlockState state;
            if (y == top) state = sand ? Blocks.f_49992_.m_49966_()
                    : h < 0.55 ? Blocks.f_50041_.m_49966_()
                    : h < 0.85 ? Blocks.f_50127_.m_49966_()
                    : Blocks.f_50542_.m_49966_();
            else if (sand && y >= top - 2) state = Blocks.f_50062_.m_49966_();
            else if (y <= bottom + 1 && h < 0.35) state = Blocks.f_50102_.m_49966_();
            else state = Blocks.f_50041_.m_49966_();
            set(level, x, y, z, state);
        }
        fill(level, x, z, top + 1, top + 3, Blocks.f_50016_.m_49966_());
    }

    // The Upper Yard: a plateau of soil over stone, hanging deep below the cloud toward its centre.
    private int yard(WorldGenLevel level, StoryPlan plan, int x, int z, int u, int v, double k) {
        int top = plan.ground(u, v);
        // The yard's underside hangs to about 175 at its centre and about 199 at its rim, before
        // the fbm term.
        int bottom = 199 - (int) Math.round(24 * (1 - k * k)
                + 3 * FeatureTerrain.fbm(plan.seed, u, v, 0.06, 2, 1422));
        double h = plan.hash(x, z, 1423);
        for (int y = bottom; y <= top; y++) {
            BlockState state;
            if (y == top) state = h < 0.08 ? Blocks.f_50599_.m_49966_()
                    : h < 0.16 ? Blocks.f_152544_.m_49966_() : Blocks.f_50440_.m_49966_();
            else if (y > top - 4) state = Blocks.f_50493_.m_49966_();
            else if (y <= bottom + 1) state = plan.hash(x + y, z, 1424) < 0.5 ? Blocks.f_50079_.m_49966_() : Blocks.f_50652_.m_49966_();
            else state = plan.hash(x + y, z, 1425) < 0.2 ? Blocks.f_50334_.m_49966_() : Blocks.f_50069_.m_49966_();
            set(level, x, y, z, state);
        }
        return top;
    }

    // The well between the base pool and the cloud: a walled central shaft with a non-dragging
    // bubble column, spiral cloud stairs around it, and a cloud floor over most of the top.
    private void well(WorldGenLevel level, StoryPlan plan, int x, int z, int u, int v, double r) {
        int s = plan.sea;
        boolean axis = Math.abs(u) > 2 || Math.abs(v) > 2; // outside the central shaft
        if (!axis) {
            // The middle 3x3 is the bubble column. The ring where max(|u|, |v|) = 2 is the shaft
            // wall, with four openings at (±2, 0) and (0, ±2) on the bottom two layers.
            if (Math.abs(u) <= 1 && Math.abs(v) <= 1) {
                // The bubble column.
                set(level, x, s - 9, z, Blocks.f_50135_.m_49966_());
                fill(level, x, z, s - 8, SKY_TOP, Blocks.f_50628_.m_49966_()
                        .m_61124_(BubbleColumnBlock.f_50956_, false));
                set(level, x, SKY_TOP + 1, z, Blocks.f_50016_.m_49966_());
            } else {
                // Shaft walls, with water openings at the bottom on the axes.
                boolean door = u == 0 || v == 0;
                set(level, x, s - 9, z, Blocks.f_50069_.m_49966_());
                for (int y = s - 8; y <= SKY_TOP + 1; y++) set(level, x, y, z,
                        door && y <= s - 7 ? Blocks.f_49990_.m_49966_() : Blocks.f_50203_.m_49966_());
            }
            return;
        }
        int turns = turns(plan); double pitch = pitch(plan); double f = turnFraction(u, v);
        if (r >= 4 && r <= 7.5) { // the stairs
            for (int k = 0; k <= turns; k++) {
                // Stops once a column's position passes the top turn, so the stairs and the rail
                // end together.
                double kf = k + f; if (kf > turns) break;
                int y = s + 1 + (int) Math.floor(kf * pitch);
                set(level, x, y, z, plan.hash(x + y, z, 1450) < 0.7
                        ? Blocks.f_50041_.m_49966_() : Blocks.f_50127_.m_49966_());
            }
        } else if (r > 7.5) { // an outer edge one block above the stairs
            for (int k = 0; k <= turns; k++) {
                double kf = k + f; if (kf > turns) break;
                int y = s + 1 + (int) Math.floor(kf * pitch);
                // The rail starts 3 blocks above the first step and stays below y = 202, the
                // highest bottom the cloud layer in sky() can have.
                if (y >= s + 4 && y + 1 < 202) set(level, x, y + 1, z, Blocks.f_50147_.m_49966_());
            }
        }
        // The stairs top out at f near 1, so leaving the floor off where f > 0.8 opens the last
        // fifth of the turn for climbing out.
        if (r >= 2.9 && f <= 0.8) set(level, x, SKY_TOP, z, Blocks.f_50041_.m_49966_()); // the cloud floor, open over the stairs' top
    }

    @Override
    void decorate(WorldGenLevel level, StoryPlan plan, int x, int z, int u, int v, int top) {
        double k = yardK(plan, u, v);
        // Yard cells whose ground is not above SKY_TOP are dressed like the cloud.
        if (k >= 1.0 || top <= SKY_TOP) {
            double a = Math.atan2(v, u);
            if (beach(a) && top >= SKY_TOP - 1) // palms behind the shore strip
                cells(plan, u, v, 9, 4, 1455, 0.55, (tu, tv, roll) -> {
                    double tr = Math.sqrt((double) tu * tu + (double) tv * tv);
                    double ta = Math.atan2(tv, tu); double ie = islandEdge(plan, ta);
                    // The freeRect test keeps palms off cells already taken, such as the umbrellas
                    // placed in design().
                    if (beach(ta) && tr > ie - 11 && tr < ie - 4 && plan.freeRect(tu, tv, 1, 1, 1))
                        palm(level, plan, x, z, plan.worldX(tu, tv), plan.worldZ(tu, tv), SKY_TOP + 1, 6 + (int) (roll * 3));
                });
            return;
        }
        cells(plan, u, v, 13, 12, 1460, 0.8, (tu, tv, roll) -> {
            // Trees keep clear of the yard rim, Shandora and Jack.
            if (yardK(plan, tu, tv) > 0.82 || dist(tu, tv, SHANDORA_U, SHANDORA_V) < 31
                    || dist(tu, tv, JACK_U, JACK_V) < 20) return;
            for (int[] g : GIANTS) if (dist(tu, tv, g[0], g[1]) < 15) return; // giants have elbow room
            int base = plan.ground(tu, tv); // the ground at the tree itself
            tree(level, plan, x, z, plan.worldX(tu, tv), plan.worldZ(tu, tv), base,
                    log(Blocks.f_50002_, Direction.Axis.Y), leaves(roll < 0.3 ? Blocks.f_152470_ : Blocks.f_50053_),
                    22 + (int) (roll * 12), 1.5, 1.5, 7 + roll * 3, 4.5, false);
        });
        // Shandora's ruins.
        double sd = dist(u, v, SHANDORA_U, SHANDORA_V);
        // Ruins stop at 25, one block inside Shandora's 26-block pad. Returning here skips the
        // ground dressing.
        if (sd <= 25) { ruins(level, plan, x, z, u, v, top); return; }
        // Ground dressing elsewhere in the yard.
        double h = plan.hash(x, z, 1461);
        // The chances are 10%, 10% and 4% (half of that two blocks tall), then 1%.
        if (h < 0.1) setIfAir(level, x, top + 1, z, Blocks.f_50035_.m_49966_());
        else if (h < 0.2) setIfAir(level, x, top + 1, z, Blocks.f_50034_.m_49966_());
        else if (h < 0.24) { setIfAir(level, x, top + 1, z, leaves(Blocks.f_50053_));
            if (h < 0.22) setIfAir(level, x, top + 2, z, leaves(Blocks.f_50053_)); }
        else if (h < 0.25) setIfAir(level, x, top + 1, z, Blocks.f_50360_.m_49966_());
    }

    // The Shandora ruins: a paved floor, broken walls on an 8-grid with pillars at the crossings,
    // and a row of pillar stubs.
    private void ruins(WorldGenLevel level, StoryPlan plan, int x, int z, int u, int v, int top) {
        int su = u - SHANDORA_U, sv = v - SHANDORA_V;
        double h = plan.hash(x, z, 1470);
        if (h > 0.15) set(level, x, top, z, h < 0.5 ? Blocks.f_50223_.m_49966_()
                : h < 0.75 ? Blocks.f_50222_.m_49966_() : h < 0.97
                ? Blocks.f_50224_.m_49966_() : Blocks.f_50074_.m_49966_());
        if (Math.abs(su) <= 5 && Math.abs(sv) <= 5) return; // clear around the bell tower
        // Clear around the poneglyph.
        if (dist(u, v, -52, 14) < 4.5) return;
        // Clear around the temple.
        if (Math.abs(u - TEMPLE_U) <= 9 && Math.abs(v - TEMPLE_V) <= 8) return;
        // Walls run on every 8th line counted from Shandora's centre, so the grid stays fixed
        // however SHANDORA_U and SHANDORA_V move.
        boolean lineU = Math.floorMod(su, 8) == 0, lineV = Math.floorMod(sv, 8) == 0;
        if (!lineU && !lineV) { // a row of pillar stubs off the grid
            // Stubs stand at sv = ±3 with su = 6, 10, 14, 18, 22. None of these lie on the 8-grid,
            // so they never meet a wall.
            if (Math.abs(sv) == 3 && su > 5 && Math.floorMod(su, 4) == 2)
                column(level, plan, x, z, top, 3 + (int) (plan.hash(su, sv, 1476) * 5));
            return;
        }
        int cellU = Math.floorDiv(su, 8), cellV = Math.floorDiv(sv, 8);
        if (lineU && lineV) { // a pillar where walls cross
            // Pillars where walls cross are 4 to 9 tall, and only those 7 or taller get a capital.
            column(level, plan, x, z, top, 4 + (int) (plan.hash(cellU, cellV, 1471) * 6));
            return;
        }
        // The lineU term separates a cell's two walls, so each is kept or dropped on its own.
        // About 30% are dropped.
        if (plan.hash(cellU * 3 + (lineU ? 1 : 0), cellV, 1472) < 0.3) return; // this wall section is gone
        // Heights run 0 to 4, less one on about a quarter of columns. A result of 0 or below
        // places nothing.
        int height = (int) (plan.hash(cellU, cellV * 5 + (lineU ? 1 : 0), 1473) * 5)
                - (plan.hash(x, z, 1474) < 0.25 ? 1 : 0); // a ragged top
        for (int y = top + 1; y <= top + height; y++) {
            double b = plan.hash(x + y * 17, z, 1475);
            BlockState state = b < 0.04 ? Blocks.f_50074_.m_49966_()
                    : b < 0.45 ? Blocks.f_50223_.m_49966_()
                    : b < 0.7 ? Blocks.f_50224_.m_49966_()
                    : Blocks.f_50222_.m_49966_();
            set(level, x, y, z, state);
        }
    }

    private void column(WorldGenLevel level, StoryPlan plan, int x, int z, int top, int height) {
        for (int y = top + 1; y <= top + height; y++) {
            BlockState state = y == top + 3 ? Blocks.f_50074_.m_49966_()
                    : plan.hash(x + y * 13, z, 1477) < 0.35 ? Blocks.f_50223_.m_49966_()
                    : log(Blocks.f_50283_, Direction.Axis.Y);
            if (y == top + height && height >= 7) state = Blocks.f_50225_.m_49966_(); // a capital on tall pillars
            set(level, x, y, z, state);
        }
    }

    // Building palettes, chosen by piece style.
    private static final Palette[] STYLES = {
            new Palette(Blocks.f_50542_.m_49966_(), Blocks.f_50542_.m_49966_(),
                    Blocks.f_50742_.m_49966_(), Blocks.f_50041_.m_49966_(), Blocks.f_50284_,
                    Blocks.f_50472_.m_49966_(), Blocks.f_50714_.m_49966_(), Blocks.f_50485_, BuiltInLootTables.f_78753_,
                    Blocks.f_50203_.m_49966_(), 2),
            new Palette(Blocks.f_50714_.m_49966_(), Blocks.f_50283_.m_49966_(),
                    Blocks.f_50742_.m_49966_(), Blocks.f_50041_.m_49966_(), Blocks.f_50284_,
                    Blocks.f_50041_.m_49966_(), Blocks.f_50074_.m_49966_(), Blocks.f_50485_,
                    BuiltInLootTables.f_78743_, Blocks.f_50203_.m_49966_(), 2)};

    /**
     * floorMod keeps negative styles inside the array.
     */
    @Override Palette palette(int style) { return STYLES[Math.floorMod(style, STYLES.length)]; }

    @Override
    void drawPiece(WorldGenLevel level, RandomSource random, StoryPlan plan, StoryPlan.Piece piece,
                   int x, int z, int u, int v) {
        // Kinds 10 to 15 belong to this theme; every other kind goes to StoryTheme.
        switch (piece.kind()) {
            case TOWER -> bellTower(level, plan, piece, x, z, u, v);
            case JACK -> giantJack(level, random, plan, piece, x, z, u, v);
            case TEMPLE -> temple(level, plan, piece, x, z, u, v);
            case GIANT -> giantTree(level, plan, piece, x, z, u, v);
            case GATE -> heavenGate(level, plan, piece, x, z, u, v);
            case UMBRELLA -> umbrella(level, piece, x, z, u, v);
            default -> super.drawPiece(level, random, plan, piece, x, z, u, v);
        }
    }

    // The bell tower: a 7-square stone shaft with a doorway and an inside ladder, an open belfry
    // with the bell under a small dome, and a slab cap.
    private static void bellTower(WorldGenLevel level, StoryPlan plan, StoryPlan.Piece piece,
                                  int x, int z, int u, int v) {
        int du = u - piece.u(), dv = v - piece.v(), adu = Math.abs(du), adv = Math.abs(dv);
        if (adu > 3 || adv > 3) return;
        // Layout: shaft y+1 to y+16, belfry floor y+17, open belfry y+18 to y+23, cap y+24.
        int y = piece.y(), belfry = y + 17;
        boolean wall = adu == 3 || adv == 3; // the shaft's outer ring
        set(level, x, y, z, Blocks.f_50222_.m_49966_()); // footing
        fill(level, x, z, y - 4, y - 1, Blocks.f_50222_.m_49966_()); // foundation

        for (int yy = y + 1; yy <= y + 24; yy++) {
            BlockState state = Blocks.f_50016_.m_49966_();
            if (yy < belfry) { // the shaft
                if (wall) {
                    boolean door = du == 3 && dv == 0 && yy <= y + 2; // the doorway
                    // Only the two shaft layers just under the belfry floor can get gaps.
                    boolean notch = yy > belfry - 3 && plan.hash(x + yy, z, 1480) < 0.3; // gaps under the belfry
                    double b = plan.hash(x + yy * 13, z, 1481);
                    state = door || notch ? Blocks.f_50016_.m_49966_() // open air
                            : b < 0.03 ? Blocks.f_50074_.m_49966_()
                            : b < 0.4 ? Blocks.f_50223_.m_49966_()
                            : b < 0.6 ? Blocks.f_50224_.m_49966_()
                            : Blocks.f_50222_.m_49966_();
                } else if (du == -2 && dv == 0) { // the ladder
                    state = Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, plan.dir(1, 0));
                }
            } else if (yy == belfry) { // belfry floor, the ladder passing through it
                state = du == -2 && dv == 0
                        ? Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, plan.dir(1, 0))
                        : Blocks.f_50225_.m_49966_();
            } else if (yy <= y + 23) { // belfry: corner posts, bell and dome
                // Non-corner wall cells in the belfry stay as the default state, leaving its sides
                // open.
                if (adu == 3 && adv == 3) state = Blocks.f_50222_.m_49966_();
                else if (!wall) state = bell(du, dv, yy - y);
            } else { // cap
                state = Blocks.f_50411_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM);
            }
            set(level, x, yy, z, state);
        }
    }

    // Inside the belfry: a small rounded dome over the hanging bell.
    private static BlockState bell(int du, int dv, int dy) {
        double d = Math.sqrt(du * du + dv * dv);
        if (dy == 23 && d <= 1.0 || dy == 22 && d <= 1.5 || dy == 21 && d <= 1.5 || dy == 20 && d <= 2.3)
            return Blocks.f_50074_.m_49966_();
        // The bell at dy 19 sits directly under the dome block at dy 20, which a ceiling-attached
        // bell hangs from.
        if (dy == 19 && du == 0 && dv == 0) // the bell itself
            return Blocks.f_50680_.m_49966_().m_61124_(BellBlock.f_49680_, BellAttachType.CEILING);
        return Blocks.f_50016_.m_49966_();
    }

    // The temple: a five-tier stepped pyramid with a stair up one side and a lantern on its peak.
    private static void temple(WorldGenLevel level, StoryPlan plan, StoryPlan.Piece piece,
                               int x, int z, int u, int v) {
        int du = u - piece.u(), dv = v - piece.v(), y = piece.y(), adv = Math.abs(dv);
        if (adv <= 1 && du >= 1 && du <= 8) { // the stair
            // Steps rise 1.25 per block toward the centre, from y at du = 8 to y + 9 at du = 1,
            // one below the 10-high peak.
            int stepY = y + (int) Math.round((8 - du) * 1.25);
            fill(level, x, z, y - 2, stepY - 1, Blocks.f_50222_.m_49966_());
            set(level, x, stepY, z, du == 8 ? Blocks.f_50222_.m_49966_()
                    : stairs(Blocks.f_50194_, plan.dir(-1, 0)));
            // Clears three blocks above each step, cutting the stair into the tiers it crosses.
            fill(level, x, z, stepY + 1, stepY + 3, Blocks.f_50016_.m_49966_());
            return;
        }
        // Tier count falls off with distance from the centre.
        int c = Math.max(Math.abs(du), adv);
        if (c > 7) return;
        int tiers = 0;
        // The tier thresholds are c ≤ 7, 5.5, 4, 2.5 and 1. The centre (c ≤ 1) gets 5 tiers and is
        // 10 high, c = 5 gets 2 tiers, and c = 6 to 7 gets 1.
        for (int k = 0; k < 5; k++) if (7.0 - k * 1.5 >= c) tiers++;
        int height = tiers * 2;
        fill(level, x, z, y - 2, y, Blocks.f_50222_.m_49966_()); // the platform
        for (int yy = y + 1; yy <= y + height; yy++) {
            // Lower tiers alternate their top edge by (c + yy) parity, giving a checkered rim.
            boolean edgeTop = yy == y + height && tiers < 5;
            double b = plan.hash(x + yy * 7, z, 1485);
            BlockState state = edgeTop && (c + yy) % 2 == 0 ? Blocks.f_50074_.m_49966_()
                    : b < 0.3 ? Blocks.f_50223_.m_49966_()
                    : b < 0.45 ? Blocks.f_50224_.m_49966_()
                    : yy == y + height ? Blocks.f_50225_.m_49966_()
                    : Blocks.f_50222_.m_49966_();
            set(level, x, yy, z, state);
        }
        if (c == 0) {
            set(level, x, y + height + 1, z, Blocks.f_50074_.m_49966_()); // the post
            set(level, x, y + height + 2, z, Blocks.f_50681_.m_49966_());
        }
    }

    // A giant tree of the Upper Yard.
    private static void giantTree(WorldGenLevel level, StoryPlan plan, StoryPlan.Piece piece,
                                  int x, int z, int u, int v) {
        tree(level, plan, x, z, plan.worldX(piece.u(), piece.v()), plan.worldZ(piece.u(), piece.v()),
                piece.y(), log(Blocks.f_50002_, Direction.Axis.Y),
                leaves(Blocks.f_50053_), piece.h(), 3.3, 3.0, 14, 7, false);
    }

    // Heaven's Gate: cloud mounds at the foot of both pillars, cloud puffs on top of them, and a
    // lintel board lettered HEAVEN over GATE.
    private static void heavenGate(WorldGenLevel level, StoryPlan plan, StoryPlan.Piece piece,
                                   int x, int z, int u, int v) {
        int du = u - piece.u(), dv = v - piece.v(), y = piece.y(), adv = Math.abs(dv);
        // sign = -1 and sign = 1 pick the pillars at dv = -GATE_HALF and dv = +GATE_HALF.
        for (int sign = -1; sign <= 1; sign += 2) {
            double d = Math.sqrt(du * du + (dv - sign * GATE_HALF) * (dv - sign * GATE_HALF));
            if (d <= 3.2) { // the cloud mound at the pillar's foot
                // The mound is a half-sphere, 3 high at the pillar's centre.
                int h = (int) Math.round(Math.sqrt(3.2 * 3.2 - d * d));
                fill(level, x, z, y + 1, y + h, Blocks.f_50041_.m_49966_());
            }
            // The cloud puff at the top, just outside the pillar.
            double dt = Math.sqrt(du * du + (dv - sign * (GATE_HALF + 1)) * (dv - sign * (GATE_HALF + 1)));
            if (dt <= 2.2) {
                int h = (int) Math.round(Math.sqrt(2.2 * 2.2 - dt * dt));
                // Puffs are centred at y + 27, the board's top row, one block outside each pillar.
                fill(level, x, z, y + 14 + GATE_HALF - h, y + 14 + GATE_HALF + h, Blocks.f_50041_.m_49966_());
            }
        }
        // The pillars.
        boolean pillar = Math.abs(du) <= 1 && Math.abs(adv - GATE_HALF) <= 1;
        if (pillar) for (int yy = y + 1; yy <= y + 14; yy++)
            set(level, x, yy, z, du == 0 && adv == GATE_HALF
                    ? log(Blocks.f_50283_, Direction.Axis.Y)
                    : yy % 4 == 0 ? Blocks.f_50074_.m_49966_() : Blocks.f_50472_.m_49966_());
        // The lintel across the pillar tops, and the lettered board above it.
        if (du == 0 && adv <= GATE_HALF + 1) {
            fill(level, x, z, y + GATE_HALF, y + GATE_HALF + 1, Blocks.f_50714_.m_49966_());
            // At |dv| = GATE_HALF + 1 only the lintel is placed, reaching one block past each
            // pillar.
            if (adv > GATE_HALF) return;
            for (int yy = y + GATE_HALF + 2; yy <= y + 2 * GATE_HALF + 1; yy++) {
                boolean stroke;
                BlockState state;
                // The board covers y + 15 to y + 27 and |dv| ≤ 13, framed on its top row, bottom
                // row and outer columns.
                if (yy == y + GATE_HALF + 2 || yy == y + 2 * GATE_HALF + 1 || adv == GATE_HALF) {
                    // The board's frame.
                    state = Blocks.f_50074_.m_49966_();
                } else {
                    // Adding half the word's width centres it on dv = 0. HEAVEN's rows count down
                    // from y + 25 and GATE's from y + 19.
                    stroke = textPixel("HEAVEN", dv + textWidth("HEAVEN") / 2, y + 25 - yy);
                    boolean stroke2 = textPixel("GATE", dv + textWidth("GATE") / 2, y + 19 - yy);
                    state = stroke || stroke2 ? Blocks.f_50545_.m_49966_() : Blocks.f_50542_.m_49966_();
                }
                set(level, x, yy, z, state);
            }
            return;
        }
    }

    // Umbrella canopy colours, chosen by piece style.
    private static final Block[] PARASOLS = {
            Blocks.f_50108_, Blocks.f_50098_, Blocks.f_50097_, Blocks.f_50100_, Blocks.f_50099_, Blocks.f_50042_};

    // A beach umbrella: a pole and a checkered canopy.
    private static void umbrella(WorldGenLevel level, StoryPlan.Piece piece, int x, int z, int u, int v) {
        int du = u - piece.u(), dv = v - piece.v();
        if (Math.abs(du) > 1 || Math.abs(dv) > 1) return;
        int y = piece.y();
        // The pole stands at the centre from y + 1 to y + 3. The canopy at y + 4 alternates cloth
        // by (du + dv) parity.
        if (du == 0 && dv == 0) fill(level, x, z, y + 1, y + 3, Blocks.f_50480_.m_49966_());
        Block cloth = PARASOLS[Math.floorMod(piece.style(), PARASOLS.length)];
        set(level, x, y + 4, z, (((du + dv) & 1) == 0 ? cloth : Blocks.f_50041_).m_49966_());
    }

    // Giant Jack's axis at height y: a slow helix of radius 3 around its base point.
    private static double[] jackAxis(int base, int y) {
        // The axis makes one full turn every 2 * pi / 0.035, about 180 blocks of height.
        double t = (y - base) * 0.035;
        return new double[]{JACK_U + 3.0 * Math.cos(t), JACK_V + 3.0 * Math.sin(t)};
    }

    // Radius of each stem at height y: thinning upward, flared at the roots.
    private static double stemRadius(int base, int top, int y) {
        double frac = (double) Math.max(0, y - base) / Math.max(1, top - base);
        // The flare is 2.5 at base and about 0.1 by base + 8, where it is cut to 0, so the root
        // buttress ends with almost no step.
        double flare = y < base + 8 ? 2.5 * Math.exp(-(y - base) / 2.5) : 0; // root buttress
        // Above the roots, the stem radius tapers from 2.7 at base to 1.9 at top.
        return 2.7 - 0.8 * frac + flare;
    }

    // How far each stem sits from the axis: wider apart at the bottom, closer at the top.
    private static double stemOffset(int base, int top, int y) {
        double frac = (double) Math.max(0, y - base) / Math.max(1, top - base);
        return 1.9 - 0.5 * frac;
    }

    // Outer radius of the two stems together.
    private static double envelope(int base, int top, int y) {
        return stemOffset(base, top, y) + stemRadius(base, top, y) + 0.3;
    }

    // Position around Jack's axis at height y as a fraction of a full turn, 0..1.
    private static double rampFraction(int base, int u, int v, int y) {
        double[] c = jackAxis(base, y);
        return (Math.atan2(v - c[1], u - c[0]) + Math.PI) / (2 * Math.PI);
    }

    // Whether (u, y, v) lies on the spiral ramp, which rises one full turn per 18 blocks.
    private static boolean rampStep(int base, int u, int v, int y) {
        if (y < base + 1) return false;
        double f = rampFraction(base, u, v, y);
        int q = y - base - 1;
        // Step k of the ramp sits at height q where (k + f) * 18 falls in [q, q + 1.15). Example:
        // f = 0.5 at y = base + 10 gives q = 9, k = 0, and 0.5 < 10.15 / 18, so it is a step; at
        // base + 11, k becomes 1 and the test fails. The extra 0.15 lets a column count on two
        // consecutive layers when (k + f) * 18 is just above a whole number. The 18 here must
        // match leafY's 18.
        int k = (int) Math.ceil(q / 18.0 - f);
        return k >= 0 && k + f < (q + 1.15) / 18.0;
    }

    // Height of the k-th leaf branch at bearing phi: half a turn's rise above the ramp there.
    private static int leafY(int base, double phi, int k) {
        double f = (phi + Math.PI) / (2 * Math.PI);
        // Uses the same layer formula as rampStep, base + 1 + floor((k + f) * 18), then adds 9,
        // half of the 18-block turn, so each bough sits midway between two ramp passes.
        return base + 1 + (int) Math.floor((k + f) * 18.0) + 9;
    }

    // Giant Jack: two banded, twisting stems around a slowly winding axis, a spiral plank ramp
    // around them, leaf branches, and a plank deck at the crown with a chest.
    private static void giantJack(WorldGenLevel level, RandomSource random, StoryPlan plan,
                                  StoryPlan.Piece piece, int x, int z, int u, int v) {
        // piece.h() is JACK_TOP from design(). It is lowered when it would come within 28 blocks
        // of the value level.m_151558_() returns, and the deck and leaf ring follow the lowered
        // top.
        int base = piece.y(), top = Math.min(piece.h(), level.m_151558_() - 28);
        BlockState plank = Blocks.f_50743_.m_49966_();
        BlockState leaf = leaves(Blocks.f_50053_);

        // Starting 3 below the base sinks the stems into the ground. Below base, stemRadius's
        // flare keeps growing, to about 8.3 at base - 3.
        for (int y = base - 3; y < top; y++) {
            double[] c = jackAxis(base, y);
            double du = u - c[0], dv = v - c[1]; // relative to the local axis
            double d = Math.sqrt(du * du + dv * dv);
            double env = envelope(base, top, y);
            // env + 4.5 covers the 3-wide ramp band (env + 0.5 to env + 3.5) and the leaves just
            // outside it.
            if (d > env + 4.5) continue; // beyond the stems and the ramp

            // The two stems, twisting around each other as they rise.
            double spin = (y - base) * 0.11, off = stemOffset(base, top, y), sr = stemRadius(base, top, y);
            BlockState stem = null;
            for (int s = -1; s <= 1; s += 2) {
                double su = du - s * off * Math.cos(spin), sv = dv - s * off * Math.sin(spin);
                double ds = Math.sqrt(su * su + sv * sv);
                if (ds <= sr) {
                    double theta = Math.atan2(sv, su);
                    // Splits the stem into three bands by angle. The 0.2-per-block shift makes the
                    // bands wind up the stem, and s * 1.5 offsets one stem from the other.
                    int band = Math.floorMod((int) Math.floor(theta * 3 / Math.PI + (y - base) * 0.2 + s * 1.5), 3);
                    stem = band == 0 ? Blocks.f_152544_.m_49966_()
                            : band == 1 ? Blocks.f_50300_.m_49966_() : log(Blocks.f_50014_, Direction.Axis.Y);
                    break;
                }
            }
            // Stems take precedence, so the ramp never cuts into them.
            if (stem != null) { set(level, x, y, z, stem); continue; }

            // The spiral ramp, with a trim along its outer edge.
            if (d > env + 0.5 && d <= env + 3.5 && rampStep(base, u, v, y)) {
                set(level, x, y, z, d > env + 2.7 ? Blocks.f_152544_.m_49966_() : plank);
                continue;
            }
            // Leaves just above the ramp's outer edge.
            if (y > base + 4 && d > env + 2.7 && d <= env + 3.5
                    && rampStep(base, u, v, y - 1) && !rampStep(base, u, v, y)) setIfAir(level, x, y, z, leaf);
        }

        // The leaf branches along the trunk.
        jackLeaves(level, plan, x, z, u, v, base, top);

        // The crown: a plank deck with a rim, kept clear of the ramp's last turns, with a chest
        // and lanterns.
        double[] c = jackAxis(base, top);
        double d = Math.sqrt((u - c[0]) * (u - c[0]) + (v - c[1]) * (v - c[1]));
        // The deck stays off the ramp's last three layers, so the ramp comes up through the deck
        // rather than under it.
        if (d <= 8.0 && !rampStep(base, u, v, top - 1) && !rampStep(base, u, v, top - 2)
                && !rampStep(base, u, v, top - 3)) {
            set(level, x, top, z, d > 7.0 ? Blocks.f_50079_.m_49966_() : plank);
            fill(level, x, z, top + 1, top + 3, Blocks.f_50016_.m_49966_());
            int cu = (int) Math.round(c[0]), cv = (int) Math.round(c[1]);
            // The chest stands 5 blocks toward -u from the crown's axis. Rim lanterns appear on
            // about one in four rim cells.
            if (u == cu - 5 && v == cv) chest(level, random, x, top + 1, z, BuiltInLootTables.f_78686_);
            else if (d > 7.0 && ((u + v) & 3) == 0) {
                set(level, x, top + 1, z, Blocks.f_50481_.m_49966_());
                set(level, x, top + 2, z, Blocks.f_50681_.m_49966_());
            }
        }

        // A ring of leaves around the crown deck.
        for (int y = top - 5; y <= top + 6; y++) {
            // The ring is 12 wide at top + 1 and shrinks by 0.7 per layer. Because it must exceed
            // 8.5, leaves appear only from top - 3 to top + 5.
            double ring = 12.0 - Math.abs(y - top - 1) * 0.7;
            if (d > 8.5 && d <= ring) setIfAir(level, x, y, z, leaf);
        }
    }

    // Jack's leaf branches: two per turn, each a bough out from the trunk, an elliptical leaf pad
    // at its end and a hanging vine beyond it; kept clear of the base and the crown.
    private static void jackLeaves(WorldGenLevel level, StoryPlan plan, int x, int z, int u, int v,
                                   int base, int top) {
        BlockState leaf = leaves(Blocks.f_50053_), azalea = leaves(Blocks.f_152470_);
        // Twelve branch positions with two opposite boughs each. Successive k turn by 2.4 radians.
        for (int k = 0; k < 12; k++) for (int half = 0; half < 2; half++) {
            double phi = k * 2.4 + half * Math.PI;
            // Folds phi back into (-pi, pi] so that leafY's f stays in 0..1, on the same scale as
            // rampFraction.
            phi = Math.atan2(Math.sin(phi), Math.cos(phi));
            int ly = leafY(base, phi, k);
            // Boughs within 10 blocks of the base or the crown are skipped.
            if (ly > top - 10 || ly < base + 10) continue;
            double[] c = jackAxis(base, ly);
            double env = envelope(base, top, ly);

            // The bough, straight out along phi.
            double cu = Math.cos(phi), cv = Math.sin(phi);
            double ru = u - c[0], rv = v - c[1];
            double along = ru * cu + rv * cv;
            double perp = Math.abs(-ru * cv + rv * cu);
            if (perp <= 0.7 && along >= env - 1 && along <= env + 5)
                set(level, x, ly, z, Blocks.f_50300_.m_49966_());

            // The leaf pad: an ellipse stretched along phi.
            double lu = along - (env + 9.5);
            // The pad is an ellipse centred at env + 9.5, with semi-axes 6 along the bough and 4
            // across, so it spans env + 3.5 to env + 15.5.
            double e = lu * lu / (6.0 * 6.0) + perp * perp / (4.0 * 4.0);
            if (e <= 1.0) {
                setIfAir(level, x, ly, z, (k + half) % 3 == 0 ? azalea : leaf);
                if (e <= 0.55) setIfAir(level, x, ly + 1, z, leaf); // a raised middle
            }

            // A hanging vine below the pad's far end.
            double pu = along - (env + 12);
            double pd = Math.sqrt(pu * pu + perp * perp);
            // The vine hangs 8 blocks below the pad's far end at env + 12. Its top and bottom
            // blocks are kept only within 0.5 of its centre line.
            if (pd <= 1.3) for (int yy = ly - 8; yy <= ly - 1; yy++) {
                boolean tip = yy == ly - 8 || yy == ly - 1;
                if (tip && pd >= 0.5) continue;
                setIfAir(level, x, yy, z, yy == ly - 1 ? Blocks.f_50300_.m_49966_()
                        : (yy & 1) == 0 ? Blocks.f_50292_.m_49966_() : Blocks.f_50495_.m_49966_());
            }
        }
    }

    // Place-name signs.
    @Override
    void finish(WorldGenLevel level, RandomSource random, StoryPlan plan, int x, int z, int u, int v, int top) {
        // The Heaven's Gate sign beside the gate.
        if (u == GATE_U - 3 && v == 4)
            standingSign(level, x, SKY_TOP + 1, z, plan.dir(-1, 0), name("Heaven's Gate"), name("Skypiea"), name("Angel Island"));
        // The Shandora sign.
        else if (u == YARD_U + 3 && v == YARD_V + 6)
            standingSign(level, x, SHANDORA_Y + 1, z, plan.dir(1, 0), sign("shandora"), sign("upper_yard"));
        // The Angel Beach sign.
        double a = BEACH;
        double d = islandEdge(plan, a) - 15;
        // The beach sign goes 15 blocks in from the shore on the beach's centre bearing, and only
        // where the column has a surface.
        if (u == (int) Math.round(Math.cos(a) * d) && v == (int) Math.round(Math.sin(a) * d) && top != Integer.MIN_VALUE)
            standingSign(level, x, top + 1, z, plan.dir(0, -1), name("Angel Beach"), sign("skypiea"));
    }
}
