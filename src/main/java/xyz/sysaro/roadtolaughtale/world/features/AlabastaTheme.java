/*
 * Builds a desert island in the plan's local (u, v) frame: a walled capital on a raised terrace, a
 * cliff coast, a river gully ending in an oasis, and several outlying settlements and monuments.
 * rawGround shapes the height field from noise and blended masks. design fills the StoryPlan with
 * pieces, pads, houses, stalls, lore stones and villagers, and calls rawGround itself to find the
 * shore and keep houses on land. For each column, terrain writes the surface, strata, gate ramp,
 * terrace wall and towers; decorate scatters palms, the courtyard, ruins and props; finish adds
 * the palace approach and signs. drawPiece hands the five custom piece kinds to builders that only
 * write blocks in the current column, and every method reads the shared position constants.
 */
package xyz.sysaro.roadtolaughtale.world.features;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;

import xyz.sysaro.roadtolaughtale.config.RTLConfig;
import xyz.sysaro.roadtolaughtale.story.LorePoneglyph;

/**
 * Alabasta. Alubarna stands on a raised terrace with the palace, the royal tomb and a clock tower;
 * Nanohana, Rainbase, the Great Sphinx, the Erumalu ruins and an oasis lie in the desert around it.
 */
final class AlabastaTheme extends StoryTheme {
    /**
     * Piece kind ids passed to addPiece and matched in drawPiece; any other kind, such as the
     * palace's 1, falls through to the base class.
     */
    private static final int TOWER = 10, TOMB = 11, CASINO = 12, CLOCK = 13, SPHINX = 14;

    /**
     * With PU = 30 and PLATEAU = 50 the terrace spans u from -20 to 80, so its west rim sits
     * exactly on the gate column used by rawGround and terrain.
     */
    private static final int PU = 30, PV = 0;                   // terrace centre
    private static final double PLATEAU = 50;                   // terrace radius
    private static final int PLATEAU_Y = 22;                    // terrace height above sea
    /**
     * Tomb and courtyard code is written in coordinates shifted by this amount, so raw u = local u
     * + 16.
     */
    private static final int SHIFT = 16;                        // offset of the terrace-local layouts
    private static final int PALACE_U = PU + 32;                // palace
    private static final int CLOCK_U = PALACE_U - 12, CLOCK_V = -26;
    private static final int NU = SHIFT - 11, NV = -118;        // Nanohana square
    private static final int RU = -75, RV = -50;                // Rainbase casino
    private static final int EU = -80, EV = 48;                 // Erumalu ruins
    private static final int SXU = -110, SXV = -8;              // Great Sphinx
    private static final int OU = -30, OUT_U = -58;             // oasis and outer market
    /**
     * Raw (u, v) palm positions in the palace court; decorate draws each palm from any column
     * within 4 blocks of it.
     */
    private static final int[][] COURT_PALMS = {{36, -10}, {49, -11}, {36, 10}, {49, 11}};

    /**
     * Centre line of the river as v for a given u, swinging between 68 and 88; at the oasis (u =
     * -30) it gives about 68.0.
     */
    private static double riverV(double u) {
        return 78 + 10 * Math.sin(u / 20);
    }

    /**
     * The noise is sampled on a small circle driven by cos and sin of the angle, so the coast
     * radius changes smoothly and has no seam where atan2 wraps at ±π.
     */
    private static double edge(StoryPlan plan, double a) {
        return plan.radius * (0.86 + 0.05 * FeatureTerrain.valueNoise(plan.seed, Math.cos(a) * 2 + 30, Math.sin(a) * 2 + 30, 1300));
    }

    private static double plateauDistance(int u, int v) {
        return dist(u, v, PU, PV);
    }

    @Override
    double rawGround(StoryPlan plan, int u, int v) {
        double r = Math.sqrt((double) u * u + (double) v * v), a = Math.atan2(v, u);
        double e = edge(plan, a);
        // NaN marks a column outside the island; design's pier walk and offPad test for it with
        // isNaN.
        if (r > e) return Double.NaN;
        double s = plan.sea;
        // t is the column's fraction of the way from the centre to the coast at this angle.
        double t = r / e;

        // 1 - |fbm| peaks where the noise crosses zero, and the unequal u and v scales stretch
        // these crests into ridges; squaring below sharpens them.
        double ridge = 1 - Math.abs(FeatureTerrain.fbm(plan.seed, u * 0.6, v * 1.4, 0.05, 2, 1302));
        double dunes = s + 5 + 4 * FeatureTerrain.fbm(plan.seed, u, v, 0.025, 3, 1301) + 4 * ridge * ridge;
        // The outer 10% of the radius blends the dunes down to one block below sea level; for
        // example t = 0.95 uses smooth(0.5) as the weight.
        double beach = t > 0.90 ? FeatureTerrain.smooth((t - 0.90) / 0.10) : 0;
        double h = dunes + (s - 1 - dunes) * beach;

        // cf is only positive inside the angular window bump returns around angle 0, so the
        // escarpment lies on the +u side of the island.
        double cf = bump(a, 0.0, 0.90);
        if (cf > 0) {
            // a coastal escarpment: the sand steps up to a high cap, then drops to the sea
            double cliff = s + 18 + 3 * FeatureTerrain.fbm(plan.seed, u, v, 0.05, 2, 1303);
            // Radial profile: plain dunes to t = 0.70, a smooth climb to the cap over 0.70–0.78,
            // the flat cap to 0.95, then a drop to three blocks below sea.
            double c = t < 0.70 ? h : t < 0.78 ? h + (cliff - h) * FeatureTerrain.smooth((t - 0.70) / 0.08) : t < 0.95 ? cliff : s - 3;
            h += (c - h) * cf;
        }

        // river gully through the dunes into the oasis basin
        if (u <= 22) {
            double dv = Math.abs(v - riverV(u));
            if (dv < 9) {
                // Within 3 blocks of the centre line the ground is forced to s - 3 to make a
                // channel below sea level; from 3 to 9 blocks it eases toward banks at s + 1.
                double w = (dv <= 3 ? 1 : 1 - FeatureTerrain.smooth((dv - 3) / 6)) * FeatureTerrain.smooth((22 - u) / 6.0);
                h += ((dv <= 3 ? s - 3 : s + 1) - h) * w;
            }
        }
        // Basin centred at (-30, 68): a bowl at s - 3 out to 8 blocks, then a rim rising to s + 1
        // by 16 blocks.
        double od = dist(u, v, OU, (int) Math.round(riverV(OU)));
        if (od < 16) {
            double w = od <= 8 ? 1 : 1 - FeatureTerrain.smooth((od - 8) / 8);
            h += ((od <= 8 ? s - 3 : s + 1) - h) * w;
        }

        // capital plateau, with the ramp up to its gate (the stairs are placed in terrain)
        double pd = plateauDistance(u, v);
        // Full weight inside 50 blocks makes the terrace flat at s + 22; the next 6 blocks form a
        // sloped skirt, which terrain later builds as rock.
        if (pd <= PLATEAU + 6) {
            double w = pd <= PLATEAU ? 1 : 1 - FeatureTerrain.smooth((pd - PLATEAU) / 6);
            h += ((s + PLATEAU_Y) - h) * w;
        }
        int gate = -20;
        // Ramp strip 5 wide (|v| <= 2) running from u = -21 down to u = -39, rising one block per
        // step: u = -21 gives s + 21 and u = -39 gives s + 3. Math.max means it can only raise the
        // ground.
        if (Math.abs(v) <= 2 && u < gate && u >= gate - (PLATEAU_Y - 3)) h = Math.max(h, s + PLATEAU_Y - (gate - u));
        return h;
    }

    @Override
    void design(StoryPlan plan) {
        // top is the flat terrace surface that rawGround produces inside the plateau radius.
        int s = plan.sea, top = s + PLATEAU_Y;
        var settings = RTLConfig.storyIslands();

        // Alubarna, on top of the terrace
        plan.addPiece(1, PALACE_U, PV, top, 8, 10, 3, 2, 5, 1);
        // Four TOWER pieces at the palace corners, 8 off in u and 10 in v, each drawn by minaret.
        for (int[] c : new int[][]{{PALACE_U - 8, PV - 10}, {PALACE_U + 8, PV - 10}, {PALACE_U - 8, PV + 10}, {PALACE_U + 8, PV + 10}})
            plan.addPiece(TOWER, c[0], c[1], top, 2, 2, 22, 0, 0, 1);
        plan.spot("vivi", PALACE_U - 10, top + 1, 0);
        plan.market(PALACE_U - 18, top + 1, 5);
        // royal tomb under the terrace
        plan.addPiece(TOMB, PALACE_U - 8, PV + 15, top, 17, 8, 0, 0, 0, 0);
        plan.spot("cobra", PALACE_U - 25, top + 1, SHIFT);
        // The tomb's hall floor is s + 8, so s + 9 puts the lore stones on that floor: shifted
        // into tomb coordinates, (66, 15) becomes (50, 15) and (59, 12) becomes (43, 12), both
        // inside the hall.
        int floor = s + 9;                                                  // level of the tomb's burial hall
        plan.addLore(LorePoneglyph.PLUTON, PALACE_U + 4, PV + 15, floor, -1, 0);
        plan.addLore(LorePoneglyph.TWENTY_KINGS, PALACE_U - 3, PV + 12, floor, 0, 1);
        // clock tower with a ladder up to its clock room
        plan.addPiece(CLOCK, CLOCK_U, CLOCK_V, top, 4, 4, 34, 0, 0, 1);
        // u takes the values -14, -8, …, 22, which is 7 steps; each step places one stall north
        // and one south of the street, with the southern one offset 3 in u.
        for (int u = -14, k = 0; u <= 22; u += 6, k++) {                    // market stalls along the main street
            addStall(plan, u, 5, top, k, 3);
            addStall(plan, u + 3, -5, top, k + 3, 2);
        }

        // Rainbase casino, in the sand past the town
        plan.addPad(RU, RV, 26, 6, s + 4);
        plan.addPiece(CASINO, RU, RV, s + 4, 10, 10, 0, 0, 0, 5);
        plan.addPad(NU, NV, 30, 6, s + 3);
        // i ^ 1 turns indices 0,1,2,3 into side codes 1,0,3,2, so each stall gets the same outward
        // code as a Nanohana house on that side (1 for +u, 0 for -u, 3 for +v, 2 for -v).
        int[][] stalls = {{NU + 6, NV}, {NU - 6, NV}, {NU, NV + 6}, {NU, NV - 6}};
        for (int i = 0; i < stalls.length; i++) {
            addStall(plan, stalls[i][0], stalls[i][1], s + 3, i, i ^ 1);
        }
        plan.addPad(SXU, SXV, 20, 6, s + 5);
        plan.addPiece(SPHINX, SXU, SXV, s + 5, 16, 8, 0, 0, 0, 0);
        plan.market(SXU - 14, s + 6, SXV + 3);
        // Nanohana pier: from the square to the shore, then out to sea
        int v0;
        // Walks from the square toward -v until the next cell is off the island or the radius
        // bound is hit, leaving v0 on the last land cell.
        for (v0 = NV; v0 > -plan.radius && !Double.isNaN(rawGround(plan, NU, v0 - 1)); v0--) { }
        // Pier length is radius - 3 + v0, with a minimum of 10; for example radius 160 and v0 =
        // -140 give 23.
        plan.addPier(NU, v0, 0, -1, Math.max(10, plan.radius - 3 + v0), s + 1);

        // town houses on the terrace, kept clear of the main street and the palace grounds
        for (int gu = -6; gu <= 6; gu++) for (int gv = -6; gv <= 6; gv++) {
            if (gv == 0) continue;
            int cu = PU + gu * 9, cv = gv * 9 + (gv > 0 ? 3 : -3);
            if (!fitsPlateau(cu, cv, 3, 3) || !plan.freeRect(cu, cv, 3, 3, 1)) continue;
            double roll = plan.hash(gu, gv, 1311);
            // A roll below 0.22 gives palette style 1, below 0.40 gives style 4, and anything else
            // gives style 0; style 1 houses are capped at 2 floors.
            int style = roll < 0.22 ? 1 : roll < 0.40 ? 4 : 0;
            int floors = 1 + (int) (plan.hash(gu, gv, 1312) * 3);
            if (style == 1) floors = Math.min(floors, 2);
            // Flag bits 16, 32 and 8 are set with chances 0.5, 0.3 and 0.25 and combined with the
            // side code (3 for +v, 2 for -v) into one argument.
            int side = cv > 0 ? 3 : 2, flags = (plan.hash(gu, gv, 1313) < 0.5 ? 16 : 0) | (plan.hash(gu, gv, 1314) < 0.3 ? 32 : 0) | (plan.hash(gu, gv, 1315) < 0.25 ? 8 : 0);
            house(plan, cu, cv, top, 3, 3, floors, style, side | flags, 1);
        }
        // smaller outer market with its own houses, below the terrace
        plan.addPad(OUT_U, 0, 20, 6, s + 3);
        for (int gu = -2; gu <= 2; gu++) for (int gv = -2; gv <= 2; gv++) {
            int cu = OUT_U + gu * 9, cv = gv * 9 + (gv > 0 ? 3 : gv < 0 ? -3 : 0);
            // |cv| - 3 < 5 only rejects the gv = 0 row (cv = 0), which keeps the outer market's
            // street along v = 0 open.
            if (Math.abs(cv) - 3 < 5 || !plan.freeRect(cu, cv, 3, 3, 1) || offPad(plan, cu, cv, 3, OUT_U, 0, 20)) continue;
            int side = cv > 0 ? 3 : 2;
            house(plan, cu, cv, s + 3, 3, 3, 1 + (int) (plan.hash(gu, gv, 1316) * 2), plan.hash(gu, gv, 1317) < 0.3 ? 1 : 0, side | 16, 1);
        }
        addStall(plan, OUT_U + 4, 5, s + 3, 5, 3);
        addStall(plan, OUT_U - 4, -5, s + 3, 6, 2);
        // Nanohana: a ring of houses around the port square, facing it
        for (int gu = -3; gu <= 3; gu++) for (int gv = -3; gv <= 3; gv++) {
            int cu = NU + gu * 9, cv = NV + gv * 9;
            double d = dist(cu, cv, NU, NV);
            if (d < 11 || d > 24 || !plan.freeRect(cu, cv, 3, 3, 2) || offPad(plan, cu, cv, 3, NU, NV, 30)) continue;
            // The side code follows whichever axis the house is further out along, pointing from
            // the square toward the house.
            int side = Math.abs(cu - NU) > Math.abs(cv - NV) ? (cu > NU ? 1 : 0) : (cv > NV ? 3 : 2);
            house(plan, cu, cv, s + 3, 3, 3, 1 + (d > 18 ? 1 : 0), 3, side | 16, 1);
        }
        for (int k = 0; k < 10; k++) {                              // Rainbase houses ringing the casino
            // Ten houses spaced 36° apart on a radius of 18 around the casino, rotated by 0.3 rad.
            double a = k * Math.PI / 5 + 0.3;
            int cu = RU + (int) Math.round(Math.cos(a) * 18), cv = RV + (int) Math.round(Math.sin(a) * 18);
            if (plan.freeRect(cu, cv, 3, 3, 2) && !offPad(plan, cu, cv, 3, RU, RV, 26))
                house(plan, cu, cv, s + 4, 3, 3, 1, k % 3 == 0 ? 1 : 0, Math.abs(cu - RU) > Math.abs(cv - RV) ? (cu > RU ? 1 : 0) : (cv > RV ? 3 : 2), 1);
        }
        int[][] people = {{-8, 1}, {0, -2}, {8, 2}, {NU - 2, NV + 2}, {NU + 2, NV - 2}, {NU - 2, NV - 3}};
        // The villager setting caps how many of the six fixed positions are used; a position with
        // no ground is skipped, not replaced.
        int n = Math.min(people.length, settings.villagers());
        for (int i = 0; i < n; i++) {
            int y = plan.ground(people[i][0], people[i][1]);
            if (y != Integer.MIN_VALUE) plan.spawn(1, people[i][0], y + 1, people[i][1], 20);
        }
    }

    /**
     * Rejects a house unless all four corners are at least 5 blocks inside the terrace rim, its
     * near edge is at least 9 from the street, and it either lies wholly west of the centre or has
     * its inner edge more than 22 off the axis. For example cu = 39, cv = 12 fails both of the
     * last two tests, while cv = 30 passes.
     */
    private boolean fitsPlateau(int cu, int cv, int hu, int hv) {
        for (int[] c : new int[][]{{cu - hu, cv - hv}, {cu + hu, cv - hv}, {cu - hu, cv + hv}, {cu + hu, cv + hv}})
            if (plateauDistance(c[0], c[1]) > PLATEAU - 5) return false;
        return Math.abs(cv) - hv >= 9 && (cu + hu + 1 < PU || Math.abs(cv) - hv - 1 > 22);
    }
    /**
     * Checks the four corners (the step of 2 * half visits only -half and +half) and reports true
     * if any corner is within a block of the pad's edge or beyond it, or off the island.
     */
    private boolean offPad(StoryPlan plan, int cu, int cv, int half, int pu, int pv, double radius) {
        for (int du = -half; du <= half; du += 2 * half) for (int dv = -half; dv <= half; dv += 2 * half)
            if (dist(cu + du, cv + dv, pu, pv) > radius - 1 || Double.isNaN(rawGround(plan, cu + du, cv + dv))) return true;
        return false;
    }

    @Override
    int terrain(WorldGenLevel level, RandomSource random, StoryPlan plan, int x, int z, int u, int v) {
        int top = plan.ground(u, v);
        // A column with no ground gets no blocks at all.
        if (top == Integer.MIN_VALUE) return Integer.MIN_VALUE;
        int s = plan.sea;
        FeatureTerrain.clearAbove(level, x, z, top, 40);
        double pd = plateauDistance(u, v), r = Math.sqrt((double) u * u + (double) v * v), a = Math.atan2(v, u), t = r / edge(plan, a);
        double h = plan.hash(x, z, 1320);
        int gate = -20;
        // This is the same strip rawGround raised into the ramp, so the stairs sit on ground
        // already shaped for them.
        boolean stair = Math.abs(v) <= 2 && u < gate && u >= gate - (PLATEAU_Y - 3);
        // Rock covers the terrace's 6-block skirt and any column of the cliff sector past t = 0.74
        // that stands more than 8 above sea.
        boolean rock = pd > PLATEAU && pd <= PLATEAU + 6 || bump(a, 0.0, 0.90) > 0.3 && t > 0.74 && top > s + 8;
        // Below sea the block is picked by hash with splits 0.5 and 0.3 and 0.2. On the terrace
        // the street (|v| <= 3) and diagonal lines where (u + v) % 4 == 0 use one paving, and the
        // other cells mix two blocks 70/30. Rock uses rock. Pads, found where ground differs from
        // the rounded raw height, get a checkerboard up to s + 5. Everything else gets the default
        // desert block.
        BlockState surface = top < s ? (h < 0.5 ? Blocks.f_49992_.m_49966_() : h < 0.8 ? Blocks.f_50129_.m_49966_() : Blocks.f_49994_.m_49966_())
            : pd <= PLATEAU ? (Math.abs(v) > 3 && ((u + v) & 3) != 0 ? (h < 0.7 ? Blocks.f_50064_.m_49966_() : Blocks.f_50062_.m_49966_()) : Blocks.f_50471_.m_49966_())
            : rock ? Blocks.f_50062_.m_49966_() : plan.ground(u, v) != (int) Math.round(plan.rawGround(u, v)) && top <= s + 5 ? ((u + v) & 1) == 0 ? Blocks.f_50471_.m_49966_() : Blocks.f_50064_.m_49966_() : Blocks.f_49992_.m_49966_();
        set(level, x, top, z, surface);
        // Columns topped with the default block keep it for three blocks below the surface and
        // switch to the under-layer deeper down; every other column is under-layer all the way.
        FeatureTerrain.fillBelow(level, x, z, top, y -> y <= top - 4 || !surface.m_60713_(Blocks.f_49992_) ? Blocks.f_50062_.m_49966_() : Blocks.f_49992_.m_49966_());
        // the terrace and the cliffs get layered stone down to 16 blocks below the surface
        if (rock || pd <= PLATEAU) for (int y = top - 16; y < top; y++) {
            // Horizontal bands with a period of 6, shifted per column by noise so they waver;
            // bands 0 and 3 use accent blocks. This overwrites the top 16 blocks written by
            // fillBelow.
            int layer = Math.floorMod(y + (int) (FeatureTerrain.valueNoise(plan.seed, u * 0.1, v * 0.1, 1321) * 2), 6);
            set(level, x, y, z, layer == 0 ? Blocks.f_50473_.m_49966_() : layer == 3 ? Blocks.f_50064_.m_49966_() : Blocks.f_50062_.m_49966_());
        }
        // The stair replaces the surface block written above, facing local +u, up toward the gate.
        if (stair) { set(level, x, top, z, stairs(Blocks.f_50263_, plan.dir(1, 0))); return top; }
        if (Math.abs(v) == 3 && u < gate && u >= gate - (PLATEAU_Y - 3)) {
            // side walls of the ramp, filled up to the stair height and capped
            int stairTop = s + PLATEAU_Y - (gate - u);
            fill(level, x, z, top + 1, stairTop, Blocks.f_50064_.m_49966_());
            set(level, x, Math.max(top, stairTop) + 1, z, Blocks.f_50613_.m_49966_());
            return Integer.MIN_VALUE;
        }
        // Only columns within half a block of the terrace radius can hold wall or towers, since
        // the ring covers 48 to 50.5.
        if (pd <= PLATEAU + 0.5 && walls(level, plan, x, z, u, v, pd, top)) return Integer.MIN_VALUE;      // the terrace wall and its towers
        return top;
    }

    private boolean walls(WorldGenLevel level, StoryPlan plan, int x, int z, int u, int v, double pd, int top) {
        // eight towers spaced evenly around the wall ring
        for (int k = 0; k < 8; k++) {
            // Angles π/8 + kπ/4 leave angle π empty, which is the direction of the west gate, so
            // no tower lands on the opening.
            double angle = Math.PI / 8 + k * Math.PI / 4;
            double tu = PU + Math.cos(angle) * 49.0;
            double tv = PV + Math.sin(angle) * 49.0;
            double d = Math.sqrt((u - tu) * (u - tu) + (v - tv) * (v - tv));
            // Each tower is a round column of radius 3.1 rising 13 blocks, with a checkered crown
            // on the outer ring and a solid cap inside.
            if (d <= 3.1) {
                fill(level, x, z, top + 1, top + 13, Blocks.f_50064_.m_49966_());
                if (d > 2.1) set(level, x, top + 14, z, ((u + v) & 1) == 0 ? Blocks.f_50613_.m_49966_() : Blocks.f_50064_.m_49966_());
                else set(level, x, top + 14, z, Blocks.f_50471_.m_49966_());
                return true;
            }
        }
        if (pd < 48.0) return false;
        // The gate opening is 7 wide (|v| <= 3), spanning the 5-wide ramp and its two side walls.
        // Returning false lets the column keep its top so the passage stays walkable.
        if (u < PU && Math.abs(v) <= 3) {
            // gate opening in the wall, with a lintel above
            fill(level, x, z, top + 1, top + 5, Blocks.f_50016_.m_49966_());
            fill(level, x, z, top + 6, top + 7, Blocks.f_50063_.m_49966_());
            return false;
        }
        fill(level, x, z, top + 1, top + 8, Blocks.f_50064_.m_49966_());
        // Merlons sit only on columns where u + v is even, giving a crenellated top.
        if (((u + v) & 1) == 0) set(level, x, top + 9, z, Blocks.f_50613_.m_49966_());
        return true;
    }

    @Override
    void decorate(WorldGenLevel level, StoryPlan plan, int x, int z, int u, int v, int top) {
        int oasisV = (int) Math.round(riverV(OU));
        // The callback receives a candidate tree point (tu, tv) and a roll; it decides whether
        // that point is a palm site and draws the part of the palm that falls in this column.
        cells(plan, u, v, 7, 4, 1330, 0.7, (tu, tv, roll) -> {          // palms at the oasis, river, Nanohana and Rainbase
            double od = dist(tu, tv, OU, oasisV), rd = tu <= 20 ? Math.abs(tv - riverV(tu)) : 99;
            // The rings sit just outside the open ground: the oasis bowl (8.5–15), the river
            // channel (4–7.5 from its centre line), the Nanohana pad (25–31) and the Rainbase pad
            // (23–28). Rolls thin out the last three, with chances 0.5, 0.35 and 0.3.
            boolean near = (od > 8.5 && od < 15) || (rd > 4 && rd < 7.5 && roll < 0.5) || (dist(tu, tv, NU, NV) > 25 && dist(tu, tv, NU, NV) < 31 && roll < 0.35) || (dist(tu, tv, RU, RV) > 23 && dist(tu, tv, RU, RV) < 28 && roll < 0.3);
            int base = plan.ground(tu, tv);
            // Palm height is 6 + (int)(roll * 4); trees are skipped below sea, off the island, or
            // where the plan has the spot taken.
            if (near && base != Integer.MIN_VALUE && base >= plan.sea && plan.freeRect(tu, tv, 0, 0, 1)) palm(level, plan, x, z, plan.worldX(tu, tv), plan.worldZ(tu, tv), base, 6 + (int) (roll * 4));
        });
        for (int[] p : COURT_PALMS) if (Math.abs(u - p[0]) <= 4 && Math.abs(v - p[1]) <= 4) {
            palm(level, plan, x, z, plan.worldX(p[0], p[1]), plan.worldZ(p[0], p[1]), plan.ground(p[0], p[1]), 8);
        }

        // Terrace columns, the skirt and anything at or below sea go to the courtyard builder in
        // shifted coordinates, and the return keeps desert props off them.
        if (plateauDistance(u, v) <= PLATEAU + 6 || top <= plan.sea) { courtyard(level, plan, x, z, u - SHIFT, v, top); return; }
        if (dist(u, v, EU, EV) <= 16) { ruins(level, plan, x, z, u, v, top); return; }
        double h = plan.hash(x, z, 1331);
        // Props go only on columns still topped by the default desert block, which leaves pads,
        // paving and rock untouched.
        if (!level.m_8055_(new BlockPos(x, top, z)).m_60713_(Blocks.f_49992_)) return;
        // Thresholds on the hash: 0.4% of columns get a 1–3 block column, 1% a single block, 0.3%
        // a block with a 50% topper, and 0.2% have their surface replaced.
        if (h < 0.004) for (int y = top + 1, ht = 1 + (int) (plan.hash(x, z, 1332) * 3); y <= top + ht; y++) set(level, x, y, z, Blocks.f_50128_.m_49966_());
        else if (h < 0.014) set(level, x, top + 1, z, Blocks.f_50036_.m_49966_());
        else if (h < 0.017) { set(level, x, top + 1, z, Blocks.f_50062_.m_49966_()); if (plan.hash(x, z, 1333) < 0.5) set(level, x, top + 2, z, Blocks.f_50406_.m_49966_()); }
        else if (h < 0.019) set(level, x, top, z, Blocks.f_50453_.m_49966_());
    }

    private void courtyard(WorldGenLevel level, StoryPlan plan, int x, int z, int u, int v, int top) {
        // Box from shifted u 16 to 37 (raw 32 to 53) with |v| <= 13; the fountain centre at
        // shifted u 28 is raw u 44.
        if (u < 16 || u > 37 || Math.abs(v) > 13) return;
        double d = dist(u, v, 28, 0);
        // Within 3 blocks the basin is lowered: a block at top - 1 and water at the surface, with
        // a 3-block spout and a topper at the centre.
        if (d <= 3) {                                   // central fountain
            set(level, x, top - 1, z, Blocks.f_50471_.m_49966_());
            set(level, x, top, z, Blocks.f_49990_.m_49966_());
            if (d < 0.5) { fill(level, x, z, top, top + 2, Blocks.f_50063_.m_49966_()); set(level, x, top + 3, z, Blocks.f_50074_.m_49966_()); }
        } else if (d <= 3.9) set(level, x, top + 1, z, Blocks.f_50649_.m_49966_());
        else set(level, x, top, z, ((u + v) & 1) == 0 ? Blocks.f_50471_.m_49966_() : Blocks.f_50064_.m_49966_());
    }

    private void ruins(WorldGenLevel level, StoryPlan plan, int x, int z, int u, int v, int top) {
        // Local coordinates from the ruins' centre; walls run along every seventh line in both
        // axes.
        int eu = u - EU, ev = v - EV;
        double h = plan.hash(x, z, 1340);
        // 35% of columns get scattered paving, split 20/15 between two blocks, whether or not a
        // wall stands there.
        if (h < 0.35) set(level, x, top, z, h < 0.2 ? Blocks.f_50471_.m_49966_() : Blocks.f_50064_.m_49966_());
        boolean lineU = Math.floorMod(eu, 7) == 0, lineV = Math.floorMod(ev, 7) == 0;
        if (!lineU && !lineV) return;
        int cellU = Math.floorDiv(eu, 7), cellV = Math.floorDiv(ev, 7);
        int height;
        // Where two lines cross a pillar stands 3 to 7 high; its height is keyed by cell, so it
        // stays the same across the pillar.
        if (lineU && lineV) height = 3 + (int) (plan.hash(cellU, cellV, 1341) * 5);     // intact corner pillar
        else {
            // The hash is keyed by cell and line direction, so a whole wall segment is either kept
            // or dropped together, and about 35% are dropped.
            if (plan.hash(cellU * 3 + (lineU ? 1 : 0), cellV, 1342) < 0.35) return;     // gaps in the walls
            // Segment height is 1 to 4, minus one on about 30% of columns for a broken top, and
            // this can reach 0, which leaves no wall.
            height = 1 + (int) (plan.hash(cellU, cellV * 5 + (lineU ? 1 : 0), 1343) * 4) - (plan.hash(x, z, 1344) < 0.3 ? 1 : 0);
        }
        for (int y = top + 1; y <= top + height; y++) {
            double b = plan.hash(x + y * 17, z, 1345);
            set(level, x, y, z, (lineU && lineV) && y == top + height ? Blocks.f_50063_.m_49966_()
                : b < 0.5 ? Blocks.f_50062_.m_49966_() : b < 0.8 ? Blocks.f_50064_.m_49966_() : Blocks.f_50471_.m_49966_());
        }
    }

    /**
     * Five house palettes indexed by style; design uses styles 0, 1, 3 and 4.
     */
    private static final Palette[] STYLES = {
        new Palette(Blocks.f_50471_.m_49966_(), Blocks.f_50064_.m_49966_(), Blocks.f_50471_.m_49966_(),
            Blocks.f_50062_.m_49966_(), Blocks.f_50263_, Blocks.f_50471_.m_49966_(),
            Blocks.f_50064_.m_49966_(), Blocks.f_50487_, BuiltInLootTables.f_78754_, Blocks.f_50185_.m_49966_(), 1),
        new Palette(Blocks.f_50471_.m_49966_(), Blocks.f_50063_.m_49966_(), Blocks.f_50471_.m_49966_(),
            Blocks.f_50062_.m_49966_(), Blocks.f_50263_, Blocks.f_50352_.m_49966_(),
            Blocks.f_50064_.m_49966_(), Blocks.f_50487_, BuiltInLootTables.f_78754_, Blocks.f_50185_.m_49966_(), 2),
        new Palette(Blocks.f_50471_.m_49966_(), Blocks.f_50063_.m_49966_(), Blocks.f_50064_.m_49966_(),
            Blocks.f_50062_.m_49966_(), Blocks.f_50636_, Blocks.f_50472_.m_49966_(), Blocks.f_50064_.m_49966_(),
            null, BuiltInLootTables.f_78764_, Blocks.f_50185_.m_49966_(), 2),
        new Palette(Blocks.f_50287_.m_49966_(), Blocks.f_50062_.m_49966_(), Blocks.f_50471_.m_49966_(),
            Blocks.f_50062_.m_49966_(), Blocks.f_50263_, Blocks.f_50471_.m_49966_(),
            Blocks.f_50064_.m_49966_(), Blocks.f_50487_, BuiltInLootTables.f_78754_, Blocks.f_50185_.m_49966_(), 1),
        new Palette(Blocks.f_50291_.m_49966_(), Blocks.f_50064_.m_49966_(), Blocks.f_50471_.m_49966_(),
            Blocks.f_50062_.m_49966_(), Blocks.f_50263_, Blocks.f_50471_.m_49966_(),
            Blocks.f_50288_.m_49966_(), Blocks.f_50486_, BuiltInLootTables.f_78754_, Blocks.f_50185_.m_49966_(), 1),
    };

    /**
     * floorMod maps any style, negative ones included, into the array; for example -1 selects the
     * last entry.
     */
    @Override
    Palette palette(int style) { return STYLES[Math.floorMod(style, STYLES.length)]; }

    @Override
    void drawPiece(WorldGenLevel level, RandomSource random, StoryPlan plan, StoryPlan.Piece piece, int x, int z, int u, int v) {
        switch (piece.kind()) {
            case TOWER -> minaret(level, piece, x, z, u, v);
            // The tomb gets shifted coordinates because its layout is written in that frame.
            case TOMB -> tomb(level, random, plan, piece, x, z, u - SHIFT, v);
            case CASINO -> casino(level, random, plan, piece, x, z, u, v);
            case CLOCK -> clockTower(level, plan, piece, x, z, u, v);
            case SPHINX -> sphinx(level, plan, piece, x, z, u, v);
            default -> super.drawPiece(level, random, plan, piece, x, z, u, v);
        }
    }

    private static void minaret(WorldGenLevel level, StoryPlan.Piece piece, int x, int z, int u, int v) {
        double d = dist(u, v, piece.u(), piece.v());
        int y = piece.y(), h = piece.h();
        // Round shaft with radius 2.9: the core (d <= 2.2) is solid from 3 below the base to the
        // top, and the outer ring only holds a one-block balcony at h - 5.
        if (d > 2.9) return;
        if (d <= 2.2) {
            fill(level, x, z, y - 3, y + h, Blocks.f_50471_.m_49966_());
            set(level, x, y + h - 6, z, Blocks.f_50063_.m_49966_());
        }
        if (d > 2.2) set(level, x, y + h - 5, z, Blocks.f_50649_.m_49966_());
        // round dome with a finial on top
        int dome = (int) Math.round(Math.sqrt(Math.max(0, 8.41 - d * d)));
        fill(level, x, z, y + h + 1, y + h + dome, Blocks.f_50288_.m_49966_());
        if (d < 0.5) fill(level, x, z, y + h + dome + 1, y + h + dome + 2, Blocks.f_50074_.m_49966_());
    }

    private static void clockTower(WorldGenLevel level, StoryPlan plan, StoryPlan.Piece piece, int x, int z, int u, int v) {
        int du = u - piece.u(), dv = v - piece.v(), adu = Math.abs(du), adv = Math.abs(dv);
        // 9 by 9 footprint; the edges at distance 4 form the walls and the rest is the hollow
        // shaft.
        if (adu > 4 || adv > 4) return;
        int y = piece.y(), shaft = y + piece.h();
        boolean wall = adu == 4 || adv == 4, corner = adu == 4 && adv == 4, ladder = du == -3 && dv == 0;
        fill(level, x, z, y - 3, y, Blocks.f_50062_.m_49966_());
        for (int yy = y + 1; yy <= shaft; yy++) {
            BlockState state = Blocks.f_50016_.m_49966_();
            if (wall) {
                state = corner ? Blocks.f_50063_.m_49966_() : (yy - y) % 8 == 0 ? Blocks.f_50064_.m_49966_() : Blocks.f_50471_.m_49966_();
                // Two-block door centred in the +v wall, lower half at y + 1 and upper at y + 2.
                if (dv == 4 && du == 0 && yy <= y + 2) state = Blocks.f_50487_.m_49966_().m_61124_(DoorBlock.f_52726_, plan.dir(0, 1)).m_61124_(DoorBlock.f_52730_, yy == y + 1 ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER);
                else if (!corner && (adu == 4 ? adv : adu) == 0 && (yy - y) % 8 == 4 && yy < shaft - 8) state = pane(plan, Blocks.f_50185_.m_49966_(), adu != 4);
                else if (!corner && yy >= shaft - 7) state = clockFace(adu == 4 ? dv * (du > 0 ? -1 : 1) : du * (dv > 0 ? 1 : -1), yy - (shaft - 4), state);
            } else if (ladder) state = Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, plan.dir(1, 0));
            else if (du == 0 && dv == 0 && (yy - y) % 8 == 7) state = hangingLantern();
            set(level, x, yy, z, state);
        }
        // the clock room
        set(level, x, shaft + 1, z, ladder ? Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, plan.dir(1, 0)) : Blocks.f_50064_.m_49966_());
        // The clock room is open above a one-block parapet, with corner posts reaching to the roof
        // ring.
        for (int yy = shaft + 2; yy <= shaft + 5; yy++) set(level, x, yy, z, corner ? Blocks.f_50471_.m_49966_() : wall && yy == shaft + 2 ? Blocks.f_50613_.m_49966_() : Blocks.f_50016_.m_49966_());
        // dome above the roof ring
        set(level, x, shaft + 6, z, Blocks.f_50064_.m_49966_());
        double d = Math.sqrt(du * du + dv * dv);
        if (d <= 4.2) {
            // Dome on a 4.2-radius sphere, height 4 at the centre; the footprint's corners beyond
            // 4.2 get none.
            int dome = (int) Math.round(Math.sqrt(17.64 - d * d));
            fill(level, x, z, shaft + 7, shaft + 6 + dome, Blocks.f_50288_.m_49966_());
            if (d < 0.5) fill(level, x, z, shaft + 7 + dome, shaft + 9 + dome, Blocks.f_50074_.m_49966_());
        }
        if (du == 0 && dv == 0) set(level, x, shaft + 5, z, hangingLantern());
    }

    private static BlockState clockFace(int col, int dy, BlockState wall) {
        double d = Math.sqrt(col * col + dy * dy);
        // Rings by distance: beyond 3.3 the wall block is kept, from 2.6 to 3.3 is the rim, and
        // inside are the face and two fixed hands, one up (col 0, dy >= 0) and one right (dy 0,
        // col >= 0).
        if (d > 3.3) return wall;
        if (d > 2.6) return Blocks.f_50074_.m_49966_();
        return (col == 0 && dy >= 0) || (dy == 0 && col >= 0) ? Blocks.f_50505_.m_49966_() : Blocks.f_50542_.m_49966_();
    }

    private static void sphinx(WorldGenLevel level, StoryPlan plan, StoryPlan.Piece piece, int x, int z, int u, int v) {
        // a grows toward -u from the piece centre, so the face looks toward -u; b runs across the
        // body.
        int a = piece.u() - u, b = v - piece.v(), ab = Math.abs(b), y = piece.y();
        if (a < -16 || a > 12 || ab > 7) return;
        BlockState stone = plan.hash(x, z, 1350) < 0.25 ? Blocks.f_50062_.m_49966_() : Blocks.f_50471_.m_49966_();
        // The plinth covers the whole 29 by 15 footprint, although the figure only uses |b| <= 4.
        fill(level, x, z, y - 2, y + 1, Blocks.f_50471_.m_49966_());            // pedestal / plinth
        // body: lying lion with a raised chest and outstretched forepaws
        int body = Integer.MIN_VALUE;
        // Back is 7 high and rounds off behind a = -12: a = -13 gives 5, -14 gives 4, -15 gives 2.
        // The outer rows at |b| = 4 are one block lower.
        if (a >= -15 && a <= 1 && ab <= 4) { int hb = a < -12 ? 7 - (int) Math.round((-12 - a) * 1.5) : 7; body = y + 1 + hb - (ab == 4 ? 1 : 0); }
        // The chest rises to y + 8 and the forepaws stretch out to a = 12 at y + 3, dropping to y
        // + 2 at the tip.
        if (a >= 0 && a <= 3 && ab <= 3) body = Math.max(body, y + 8);
        if (a >= 2 && a <= 12 && ab >= 2 && ab <= 4) body = Math.max(body, y + (a == 12 ? 2 : 3));
        if (body != Integer.MIN_VALUE) fill(level, x, z, y + 2, body, stone);
        // head and striped headdress
        if (a >= -3 && a <= 3 && ab <= 4) for (int yy = y + 6; yy <= y + 16; yy++)
            if (ab <= 3 && yy >= y + 8 && yy <= y + 15 && a >= -2) {
                // Face block spans a >= -2, |b| <= 3, heights y + 8 to y + 15; eyes sit at y + 13
                // and a mouth band at y + 10 on the front row a = 3.
                BlockState face = Blocks.f_50471_.m_49966_();
                if (a == 3 && yy == y + 13 && ab == 1) face = Blocks.f_50302_.m_49966_();
                else if (a == 3 && yy == y + 10 && ab <= 1) face = Blocks.f_50064_.m_49966_();
                set(level, x, yy, z, face);
            } else if ((ab == 4 && a <= 1 && yy <= y + 14) || (yy == y + 16 && ab <= 3 && a <= 2) || (a == -3 && ab <= 3 && yy >= y + 9))
                set(level, x, yy, z, (yy & 1) == 0 ? Blocks.f_50298_.m_49966_() : Blocks.f_50291_.m_49966_());
        // details in front of the face
        if (a == 4 && b == 0) { set(level, x, y + 11, z, Blocks.f_50471_.m_49966_()); fill(level, x, z, y + 8, y + 9, Blocks.f_50291_.m_49966_()); }
    }

    private static void tomb(WorldGenLevel level, RandomSource random, StoryPlan plan, StoryPlan.Piece piece, int x, int z, int u, int v) {
        int s = plan.sea, surface = piece.y();
        BlockState wall = Blocks.f_50063_.m_49966_();
        // entrance at the head of the stair
        if (u == 23 && v >= 14 && v <= 18) {
            if (v == 14 || v == 18) fill(level, x, z, surface + 1, surface + 4, Blocks.f_50064_.m_49966_());
            set(level, x, surface + 5, z, v == 16 ? Blocks.f_50074_.m_49966_() : wall);
            return;
        }
        if (u >= 24 && u <= 37 && v >= 14 && v <= 18) {
            // descending stair corridor
            int i = u - 24, step = surface - 1 - i;
            if (v == 14 || v == 18) { fill(level, x, z, step, Math.min(surface + 1, step + 5), wall); return; }
            fill(level, x, z, step - 3, step - 1, Blocks.f_50062_.m_49966_());
            set(level, x, step, z, i == 13 ? Blocks.f_50471_.m_49966_() : stairs(Blocks.f_50263_, plan.dir(-1, 0)));
            int ceiling = step + 5;
            // While step + 5 reaches the surface (i <= 4) the corridor is open to the sky; deeper,
            // it gets 4 blocks of headroom and a ceiling.
            if (ceiling >= surface) fill(level, x, z, step + 1, surface + 1, Blocks.f_50016_.m_49966_());
            else { fill(level, x, z, step + 1, step + 4, Blocks.f_50016_.m_49966_()); set(level, x, ceiling, z, Blocks.f_50064_.m_49966_()); }
            return;
        }
        // Shifted u 37 also matches the corridor test above, which runs first, so the corridor
        // cuts the doorway through the hall's west wall.
        if (u >= 37 && u <= 55 && v >= 8 && v <= 22) {
            // burial hall under the terrace
            int floor = s + 8;
            boolean ring = u == 37 || u == 55 || v == 8 || v == 22;
            // The outer ring is solid from floor to floor + 8, so the hall is 7 blocks high
            // inside.
            if (ring) { fill(level, x, z, floor, floor + 8, wall); return; }
            set(level, x, floor, z, ((u + v) & 1) == 0 ? Blocks.f_50471_.m_49966_() : Blocks.f_50063_.m_49966_());
            fill(level, x, z, floor + 1, floor + 7, Blocks.f_50016_.m_49966_());
            set(level, x, floor + 8, z, Blocks.f_50064_.m_49966_());
            if ((u == 40 || u == 52) && (v == 10 || v == 20)) { fill(level, x, z, floor + 1, floor + 7, Blocks.f_50064_.m_49966_()); return; }   // pillars
            if ((u == 54 && (v == 9 || v == 21)) || (u == 38 && v == 21)) { set(level, x, floor + 1, z, Blocks.f_50074_.m_49966_()); return; }
            if (u == 53 && v == 20) { chest(level, random, x, floor + 1, z, BuiltInLootTables.f_78764_); return; }
            if (v == 20 && u >= 45 && u <= 48) { set(level, x, floor + 1, z, Blocks.f_50471_.m_49966_()); set(level, x, floor + 2, z, Blocks.f_50649_.m_49966_()); return; }
            if (v == 15 && (u == 41 || u == 46)) { set(level, x, floor + 7, z, hangingLantern()); return; }
            if ((u == 39 || u == 53) && v == 15) set(level, x, floor + 7, z, hangingLantern());
        }
    }

    private static void casino(WorldGenLevel level, RandomSource random, StoryPlan plan, StoryPlan.Piece piece, int x, int z, int u, int v) {
        int du = u - piece.u(), dv = v - piece.v(), adv = Math.abs(dv);
        int y = piece.y(), half = piece.hu();
        // main hall under a stepped pyramid roof
        if (Math.abs(du) <= half && adv <= half) {
            // ring is the Chebyshev distance from the centre; height falls by 2 per ring, so with
            // half = 10 the centre is 22 high and the edge 2.
            int ring = Math.max(Math.abs(du), adv), height = (half - ring) * 2 + 2;
            fill(level, x, z, y - 3, y - 1, Blocks.f_50062_.m_49966_());
            set(level, x, y, z, Blocks.f_50471_.m_49966_());
            for (int yy = y + 1; yy <= y + height; yy++) {
                BlockState state = (yy - y) % 4 == 0 ? Blocks.f_50291_.m_49966_() : Blocks.f_50471_.m_49966_();
                // Interior hollow: everything inside the outer two rings up to y + 5, plus an
                // entrance 3 wide and 3 high cut through the +u side.
                if (ring <= half - 2 && yy <= y + 5) state = Blocks.f_50016_.m_49966_();
                if (du >= half - 2 && adv <= 1 && yy <= y + 3) state = Blocks.f_50016_.m_49966_();
                set(level, x, yy, z, state);
            }
            if (ring == 0) set(level, x, y + height + 1, z, Blocks.f_50074_.m_49966_());
            // interior furnishings and a chest
            if (ring <= half - 2) {
                if (Math.abs(du) == 4 && adv == 4) set(level, x, y + 1, z, Blocks.f_50074_.m_49966_());
                else if ((du == 0 || du == -4) && adv == 2) set(level, x, y + 1, z, Blocks.f_50349_.m_49966_());
                else if (du == -7 && dv == 0) chest(level, random, x, y + 1, z, BuiltInLootTables.f_78692_);
                else if (dv == 0 && (du == 0 || Math.abs(du) == 5)) set(level, x, y + 5, z, hangingLantern());
            }
        }
        // a head with a snout over the entrance; the sign stands beside it
        if (du < 5 || du > half + 4 || adv > 3) {
            if (du == half + 2 && dv == 4) standingSign(level, x, y + 1, z, plan.dir(1, 0), sign("rain_dinners"), sign("rainbase"));
            return;
        }
        // The snout, the part at du >= half + 2, is one block narrower and one block lower than
        // the rest of the head.
        int snout = du >= half + 2 ? 1 : 0;
        if (adv <= 3 - snout) fill(level, x, z, y + 10, y + (du <= half + 1 ? 12 : 11), Blocks.f_50300_.m_49966_());
        if (adv <= 2) {
            fill(level, x, z, y + 7, y + 8, Blocks.f_50292_.m_49966_());
            set(level, x, y + 9, z, (du + dv & 1) == 0 ? Blocks.f_50542_.m_49966_() : Blocks.f_50016_.m_49966_());
        }
        // Eye blocks at du 7 and 8 sit on top of the head fill, and the nose tip caps the front at
        // half + 4.
        if (du == 7 && adv == 2) set(level, x, y + 13, z, Blocks.f_50494_.m_49966_());
        else if (du == 8 && adv == 2) set(level, x, y + 13, z, Blocks.f_50505_.m_49966_());
        else if (du == half + 4 && adv == 1) set(level, x, y + 12, z, Blocks.f_50505_.m_49966_());
    }

    @Override
    void finish(WorldGenLevel level, RandomSource random, StoryPlan plan, int x, int z, int u, int v, int top) {
        int s = plan.sea, palace = s + PLATEAU_Y;
        // palace approach: a line along the avenue, ending in a step between two posts
        if (v == PV && u >= PU + 25 && u <= PU + 38) set(level, x, palace + 1, z, Blocks.f_50350_.m_49966_());
        else if (v == PV && u == PU + 39) set(level, x, palace + 1, z, stairs(Blocks.f_50637_, plan.dir(-1, 0)));
        else if (Math.abs(v) == 1 && u == PU + 39) set(level, x, palace + 1, z, Blocks.f_50074_.m_49966_());
        // signs
        if (u == -41 && v == 4) standingSign(level, x, plan.ground(u, v) + 1, z, plan.dir(-1, 0), sign("alubarna"), sign("alabasta"));
        else if (u == PU + 7 && v == 13) standingSign(level, x, palace + 1, z, plan.dir(-1, 0), sign("royal_tomb"));
        else if (u == CLOCK_U - 3 && v == CLOCK_V + 6) standingSign(level, x, palace + 1, z, plan.dir(0, 1), name("Clock Tower"), sign("alubarna"));
        else if (top != Integer.MIN_VALUE && u == SXU - 14 && v == SXV - 3) standingSign(level, x, top + 1, z, plan.dir(-1, 0), name("Great Sphinx"), sign("alabasta"));
        else if (top != Integer.MIN_VALUE && u == EU + 17 && v == EV) standingSign(level, x, top + 1, z, plan.dir(1, 0), name("Erumalu"), name("(ruins)"));
        else if (u == NU + 3 && v == NV - 9) { int y = plan.ground(u, v); if (y != Integer.MIN_VALUE) standingSign(level, x, y + 1, z, plan.dir(0, -1), sign("nanohana"), sign("dock")); }
    }
}
