/*
 * Produces deterministic, ordered lists of block-placement steps for one culture's house around an
 * anchor position and a quarter-turn rotation. style gives each culture a size, roof kind and
 * palette, and build turns that into Steps whose positions all pass through at, which rotates a
 * local (x, y, z) offset about the anchor. steps stores each full build in a shared concurrent map
 * keyed by culture id, packed anchor and rotation, while shell rebuilds an exterior-only list on
 * every call. home and stand return points in the same rotated frame, and variant derives
 * per-house bits from the anchor, so repeated builds at one spot match. A full build is ordered
 * as: yard ring, structure, furniture, steps that clear the yard, and flower boxes last.
 */
package xyz.sysaro.roadtolaughtale.life;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FurnaceBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.ScaffoldingBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Per-culture house layouts as ordered block placements around an anchor: the floor sits at
 * {@code base}, the home block one above at {@code at(base,rot,0,1,0)}. Fully deterministic from
 * the origin.
 */
public final class HouseTemplates {

    /** A placement of {@code state} at {@code pos} (plus {@code state2} at {@code pos2} for
     *  two-block pieces), or a clearing of {@code pos} when {@code clear} is set. */
    public record Step(BlockPos pos, BlockState state, boolean clear, @Nullable BlockPos pos2,
                       @Nullable BlockState state2) {}

    /**
     * Selects one of the three roof branches in build; DOME also rules out a second storey and the
     * belt course on the top wall row.
     */
    private enum Roof { GABLE, FLAT, DOME }

    /** A culture's size, roof shape and palette; the door's wood also picks the trim blocks. */
    private record Style(int half, int height, Roof roof,
                         BlockState floor, BlockState wall, BlockState corner,
                         BlockState roofBlock, BlockState ridge, BlockState window,
                         Block door) {}

    /**
     * A switch expression over the enum with no default, so it must name every Culture constant;
     * each call creates a new Style, and build calls it once per build.
     */
    private static Style style(Culture c) {
        return switch (c) {
            // Argument order is half, height, roof, floor, wall, corner, roofBlock, ridge, window,
            // door; half 3 gives a 7-by-7 footprint from -3 to 3. For GABLE, build sets a stair
            // facing on roofBlock, and ridge is a bottom slab from slab.
            case KINGDOM -> new Style(3, 4, Roof.GABLE,
                Blocks.f_50222_.m_49966_(), Blocks.f_50222_.m_49966_(),
                Blocks.f_50387_.m_49966_(), Blocks.f_50382_.m_49966_(),
                slab(Blocks.f_50385_), Blocks.f_50185_.m_49966_(),
                Blocks.f_50488_);
            case WANO -> new Style(3, 4, Roof.GABLE,
                Blocks.f_50741_.m_49966_(), Blocks.f_50542_.m_49966_(),
                Blocks.f_50004_.m_49966_(), Blocks.f_50640_.m_49966_(),
                slab(Blocks.f_50601_), Blocks.f_50185_.m_49966_(),
                Blocks.f_50488_);
            case WATER_7 -> new Style(3, 4, Roof.GABLE,
                Blocks.f_50387_.m_49966_(), Blocks.f_50076_.m_49966_(),
                Blocks.f_50222_.m_49966_(), Blocks.f_50373_.m_49966_(),
                slab(Blocks.f_50403_), Blocks.f_50185_.m_49966_(),
                Blocks.f_50484_);
            // With height 3, build's window rule (y == 3 only when height >= 4) leaves a single
            // window row at y = 2.
            case SKYPIEA -> new Style(3, 3, Roof.DOME,
                Blocks.f_50542_.m_49966_(), Blocks.f_50041_.m_49966_(),
                Blocks.f_50283_.m_49966_(), Blocks.f_50041_.m_49966_(),
                Blocks.f_50333_.m_49966_(), Blocks.f_50306_.m_49966_(),
                Blocks.f_50485_);
            case FISHMAN_ISLAND -> new Style(3, 3, Roof.DOME,
                Blocks.f_50378_.m_49966_(), Blocks.f_50293_.m_49966_(),
                Blocks.f_50288_.m_49966_(), Blocks.f_50377_.m_49966_(),
                Blocks.f_50386_.m_49966_(), Blocks.f_50306_.m_49966_(),
                Blocks.f_50672_);
            case ZOU -> new Style(3, 4, Roof.GABLE,
                Blocks.f_50743_.m_49966_(), Blocks.f_50743_.m_49966_(),
                Blocks.f_50002_.m_49966_(), Blocks.f_50271_.m_49966_(),
                Blocks.f_50053_.m_49966_().m_61124_(LeavesBlock.f_54419_, true), Blocks.f_50185_.m_49966_(),
                Blocks.f_50486_);
            case WHOLE_CAKE -> new Style(3, 4, Roof.GABLE,
                Blocks.f_50542_.m_49966_(), Blocks.f_50496_.m_49966_(),
                Blocks.f_50542_.m_49966_(), Blocks.f_271206_.m_49966_(),
                slab(Blocks.f_271301_), Blocks.f_50185_.m_49966_(),
                Blocks.f_271169_);
            // In a FLAT style, roofBlock fills the whole top layer and ridge forms the alternating
            // parapet above it.
            case MARINE_BASE -> new Style(3, 4, Roof.FLAT,
                Blocks.f_50470_.m_49966_(), Blocks.f_50542_.m_49966_(),
                Blocks.f_50545_.m_49966_(), Blocks.f_50470_.m_49966_(),
                Blocks.f_50545_.m_49966_(), Blocks.f_50185_.m_49966_(),
                Blocks.f_50154_);
            case PIRATE_HAVEN -> new Style(3, 4, Roof.GABLE,
                Blocks.f_50741_.m_49966_(), Blocks.f_50745_.m_49966_(),
                Blocks.f_50000_.m_49966_(), Blocks.f_50373_.m_49966_(),
                slab(Blocks.f_50403_), Blocks.f_50185_.m_49966_(),
                Blocks.f_50484_);
            case MARY_GEOISE -> new Style(3, 4, Roof.DOME,
                Blocks.f_50472_.m_49966_(), Blocks.f_50714_.m_49966_(),
                Blocks.f_50283_.m_49966_(), Blocks.f_50290_.m_49966_(),
                Blocks.f_50074_.m_49966_(), Blocks.f_50306_.m_49966_(),
                Blocks.f_50485_);
            case EGGHEAD -> new Style(3, 4, Roof.DOME,
                Blocks.f_50472_.m_49966_(), Blocks.f_50542_.m_49966_(),
                Blocks.f_50075_.m_49966_(), Blocks.f_50545_.m_49966_(),
                Blocks.f_50386_.m_49966_(), Blocks.f_50306_.m_49966_(),
                Blocks.f_50485_);
            // The only style with half 4, giving a 9-by-9 footprint; half >= 4 also adds side
            // windows at dz = ±2 in build.
            case ELBAPH -> new Style(4, 6, Roof.GABLE,
                Blocks.f_50741_.m_49966_(), Blocks.f_50000_.m_49966_(),
                Blocks.f_50005_.m_49966_(), Blocks.f_50269_.m_49966_(),
                slab(Blocks.f_50399_), Blocks.f_50185_.m_49966_(),
                Blocks.f_50484_);
            case ALABASTA -> new Style(3, 4, Roof.FLAT,
                Blocks.f_50471_.m_49966_(), Blocks.f_50062_.m_49966_(),
                Blocks.f_50064_.m_49966_(), Blocks.f_50471_.m_49966_(),
                Blocks.f_50064_.m_49966_(), Blocks.f_50185_.m_49966_(),
                Blocks.f_50487_);
            case BLUE_SEA -> new Style(3, 4, Roof.GABLE,
                Blocks.f_50705_.m_49966_(), Blocks.f_50287_.m_49966_(),
                Blocks.f_49999_.m_49966_(), Blocks.f_50193_.m_49966_(),
                slab(Blocks.f_50410_), Blocks.f_50185_.m_49966_(),
                Blocks.f_50154_);
            case SABAODY -> new Style(3, 4, Roof.GABLE,
                Blocks.f_50741_.m_49966_(), Blocks.f_220865_.m_49966_(),
                Blocks.f_220832_.m_49966_(), Blocks.f_220848_.m_49966_(),
                slab(Blocks.f_220851_), Blocks.f_50185_.m_49966_(),
                Blocks.f_220853_);
        };
    }

    /**
     * The default state of b with the slab type set to bottom, so a slab sits in the lower half of
     * its block.
     */
    private static BlockState slab(Block b) {
        return b.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM);
    }

    /**
     * Walls stand at ±half from the anchor on both horizontal axes.
     */
    public static int half(Culture c) { return style(c).half(); }

    /**
     * Adds wall height, half and two margins of 4; for half 3 and height 4 this gives 4 + 4 + 3 +
     * 4 = 15. A two-storey gable with those sizes reaches its chimney cap at y = 13 above the
     * anchor (h2 8, top 9, ridge 12).
     */
    public static int clearance(Culture c) {
        Style s = style(c);
        return s.height() + 4 + s.half() + 4;
    }

    /**
     * floorMod wraps any int into 0..3, so -1 maps to index 3 and 5 to index 1 of Rotation's
     * constants in declaration order.
     */
    public static Rotation rotation(int rot) { return Rotation.values()[Math.floorMod(rot, 4)]; }

    /** Quarter-turn index toward a neighbour at (dx,dz). */
    public static int facing(int dx, int dz) {
        // The axis with the larger magnitude wins and ties go to z: (3, -1) gives 1, (-2, 0) gives
        // 3, (1, 1) gives 2, and (0, 0) gives 0.
        return Math.abs(dx) > Math.abs(dz) ? (dx > 0 ? 1 : 3) : (dz > 0 ? 2 : 0);
    }

    /**
     * The offset is rotated about the origin first and then added to base, so x and z turn with
     * rot while y is unchanged.
     */
    private static BlockPos at(BlockPos base, int rot, int x, int y, int z) {
        return base.m_121955_(new BlockPos(x, y, z).m_7954_(rotation(rot)));
    }

    /** The block one above the anchor, in the middle of the house. */
    public static BlockPos home(Culture c, BlockPos base, int rot) { return at(base, rot, 0, 1, 0); }

    /** The default spot just outside the door. */
    public static BlockPos stand(Culture c, BlockPos base, int rot) { return stand(c, base, rot, 0); }

    /** Outside a house, on one of its four sides. */
    public static BlockPos stand(Culture c, BlockPos base, int rot, int quadrant) {
        // Two blocks beyond the wall: for half 3 this is 5, one block outside the yard's fence
        // ring at half + 1.
        int h = half(c) + 2;
        // Quadrants wrap like rotations, so -1 behaves as 3 (behind) and 4 as 0 (in front).
        return switch (Math.floorMod(quadrant, 4)) {
            case 1 -> at(base, rot, h, 1, 0);   // east
            case 2 -> at(base, rot, -h, 1, 0);  // west
            case 3 -> at(base, rot, 0, 1, h);   // south (behind)
            default -> at(base, rot, 0, 1, -h); // north (in front)
        };
    }

    /**
     * Holds one immutable list per key from steps, so callers share the same List.copyOf result.
     * Nothing in this class removes entries.
     */
    private static final Map<String, List<Step>> CACHE = new ConcurrentHashMap<>();

    /** Height added by the second storey of a two-storey house. */
    private static final int UPPER = 4;

    /** Exterior only, without yard or furnishings. */
    public static List<Step> shell(Culture c, BlockPos base, int rot, int v) {
        // The mask clears bits 0, 1 and the sign bit, then sets bit 0. This keeps the low two bits
        // nonzero, leaves bit 2 (chimney) as given, and makes v >>> 4 non-negative for pot choice;
        // for example, -1 becomes 0x7FFFFFFD.
        return build(c, base, rot, false, (v & 0x7FFFFFFC) | 1);
    }

    /** The full build with yard and furnishings, cached per culture, base and rotation. */
    public static List<Step> steps(Culture c, BlockPos base, int rot) {
        // rot is used as given, not wrapped, so rot 1 and rot 5 produce the same layout under two
        // different keys.
        String key = c.getId() + "@" + base.m_121878_() + "/" + rot;
        // ConcurrentHashMap applies the mapping function at most once per key, so concurrent
        // callers with the same key receive one shared list.
        return CACHE.computeIfAbsent(key, k -> build(c, base, rot, true, variant(base)));
    }

    /** Stable per-house bits: second storey, chimney, flower boxes, pots and rug colour. */
    private static int variant(BlockPos base) {
        // The packed position is multiplied by a fixed 64-bit constant with wrapping overflow, and
        // the unsigned shift keeps the top 31 bits, so the result is never negative. build reads
        // bits 0-1 (storey), 2 (chimney), 3 (boxes), 4 and up (box pots), 7 and up (table pot) and
        // 10 and up (rug).
        long h = (base.m_121878_() * -7046029254386353131L) >>> 33;
        return (int) h;
    }

    /**
     * The building's trim read from its door block: "{wood}_door" pairs with the same
     * wood's slabs, fences, stairs and planks. Doors without that naming, or without a
     * matching block, fall through to the fallback.
     */
    private static Block wood(Block door, String suffix, Block fallback) {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(door);
        // A door with no registry key, or a key path that does not end in "_door", uses the
        // fallback.
        if (id == null || !id.m_135815_().endsWith("_door")) return fallback;
        // Removes the five characters of "_door" and appends suffix in the same namespace; for
        // example, "foo_door" with "_stairs" becomes "foo_stairs".
        ResourceLocation guess = new ResourceLocation(
            id.m_135827_(), id.m_135815_().substring(0, id.m_135815_().length() - 5) + suffix);
        // A key missing from the registry gives null here. A block that is found is still rejected
        // at the next line if it equals the block the clearing steps place.
        Block b = ForgeRegistries.BLOCKS.containsKey(guess) ? ForgeRegistries.BLOCKS.getValue(guess) : null;
        return b != null && b != Blocks.f_50016_ ? b : fallback;
    }

    /** The bottom wall course by culture. */
    private static BlockState footing(Culture c, Style s) {
        // Used only for the wall row at y = 1. The default covers WATER_7, ZOU, PIRATE_HAVEN,
        // BLUE_SEA and SABAODY.
        return switch (c) {
            case ALABASTA -> Blocks.f_50064_.m_49966_();
            case SKYPIEA, MARY_GEOISE -> Blocks.f_50714_.m_49966_();
            case FISHMAN_ISLAND -> Blocks.f_50379_.m_49966_();
            case WHOLE_CAKE -> Blocks.f_50293_.m_49966_();
            case WANO, ELBAPH -> Blocks.f_50652_.m_49966_();
            case KINGDOM -> Blocks.f_50652_.m_49966_();
            case MARINE_BASE, EGGHEAD -> Blocks.f_50498_.m_49966_();
            default -> Blocks.f_50222_.m_49966_();
        };
    }

    /** A beam; pillar blocks are turned to the given axis, anything else is placed as is. */
    private static Step beam(BlockPos base, int rot, int x, int y, int z, BlockState s, Direction.Axis axis) {
        // Horizontal axes swap on odd quarter turns, or wall beams lie sideways in the world.
        if (s.m_61138_(RotatedPillarBlock.f_55923_) && axis != Direction.Axis.Y
            && Math.floorMod(rot, 2) != 0)
            axis = axis == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
        // Unlike put, beam does not rotate non-pillar states by rr; pillars get their axis set
        // directly. Example: at rot 1, a local X beam becomes Z.
        return new Step(at(base, rot, x, y, z), s.m_61138_(RotatedPillarBlock.f_55923_) ? s.m_61124_(RotatedPillarBlock.f_55923_, axis) : s, false, null, null);
    }

    /** Potted plants for the flower boxes and the table. */
    private static final Block[] POTS = {
        Blocks.f_50233_, Blocks.f_50232_, Blocks.f_50234_,
        Blocks.f_50235_, Blocks.f_50231_, Blocks.f_50236_,
        Blocks.f_50237_, Blocks.f_50241_ };

    /**
     * Lays out floor, walls with corner pillars, windows and door, the roof, porch and
     * lanterns; with {@code interior} also the yard, a possible second storey and the
     * furniture, followed by the yard's removal.
     */
    private static List<Step> build(Culture c, BlockPos base, int rot, boolean interior, int v) {
        Style s = style(c);
        Rotation rr = rotation(rot);
        int half = s.half();
        // Needs a full build, both low bits of v zero (one value in four) and a non-dome roof;
        // shell's forced bit 0 keeps this false there as well.
        boolean two = interior && (v & 3) == 0 && s.roof() != Roof.DOME; // second storey
        // With height 4 and a second storey, walls run to h2 = 8.
        int h1 = s.height(), h2 = two ? h1 + UPPER : h1;
        BlockState plinth = footing(c, s);
        // door here holds the slab of the style's door wood, not a door; the porch awning is made
        // from it.
        Block door = wood(s.door(), "_slab", Blocks.f_50398_);
        Block fence = wood(s.door(), "_fence", Blocks.f_50132_);
        Block stairs = wood(s.door(), "_stairs", Blocks.f_50086_);
        Block board = wood(s.door(), "_planks", Blocks.f_50705_);

        // claim keeps the yard steps separately so they can be replayed as clearing steps, in
        // reverse, near the end.
        List<Step> out = new ArrayList<>(), claim = new ArrayList<>();
        // For half 3 the ring runs at ±4, one block outside the walls.
        final int r = half + 1; // fence ring distance
        // Yard: fence ring with a front gate and 3-high scaffolding at the corners.
        if (interior) {
            BlockState rail = Blocks.f_50132_.m_49966_();
            BlockState scaffold = Blocks.f_50616_.m_49966_().m_61124_(ScaffoldingBlock.f_56012_, 0);
            for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
                // Skips every cell inside the ring, so only its perimeter is visited.
                if (Math.abs(dx) != r && Math.abs(dz) != r) continue;
                boolean corner = Math.abs(dx) == r && Math.abs(dz) == r;
                // Leaves a three-wide opening from dx -1 to 1 on the front side, in line with the
                // door.
                if (!corner && dz == -r && Math.abs(dx) <= 1) continue; // gate
                if (corner) {
                    // Each ring corner gets a column of three scaffolding blocks, with the
                    // scaffolding property set to 0.
                    for (int y = 1; y <= 3; y++) claim.add(new Step(at(base, rot, dx, y, dz), scaffold, false, null, null));
                } else claim.add(new Step(at(base, rot, dx, 1, dz), rail, false, null, null));
            }
            // Yard steps come first in out, before the floor.
            out.addAll(claim);
        }

        // Floor.
        for (int dz = -half; dz <= half; dz++) for (int dx = -half; dx <= half; dx++)
            out.add(put(base, rot, dx, 0, dz, s.floor(), rr));

        // Walls with corner pillars, belt courses and windows.
        boolean chim = s.roof() == Roof.GABLE && (v & 4) == 0; // half the gables get a chimney
        // ly counts rows from the top of the ground storey, so upper-storey windows use the same
        // 2-and-3 pattern as the ground floor.
        for (int y = 1; y <= h2; y++) {
            boolean upper = y > h1;
            int ly = upper ? y - h1 : y;
            for (int dx = -half; dx <= half; dx++) for (int dz = -half; dz <= half; dz++) {
                boolean wall = Math.abs(dx) == half || Math.abs(dz) == half;
                if (!wall) continue;
                boolean corner = Math.abs(dx) == half && Math.abs(dz) == half;
                // Front-centre rows 1 and 2 form the doorway. The paired step at y = 1 places both
                // halves, and y = 2 is skipped so no wall covers the upper half.
                if (dz == -half && dx == 0 && y <= 2) {
                    if (y == 1) { // two-block door in the front wall
                        // Faces north in the local frame before rr turns it, so the door always
                        // faces out of the front wall.
                        BlockState lo = s.door().m_49966_().m_61124_(DoorBlock.f_52726_, Direction.NORTH)
                            .m_61124_(DoorBlock.f_52728_, DoorHingeSide.LEFT).m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER);
                        out.add(new Step(at(base, rot, dx, 1, dz), lo.m_60717_(rr), false, at(base, rot, dx, 2, dz), lo.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER).m_60717_(rr)));
                    }
                    continue;
                }
                if (corner) { out.add(beam(base, rot, dx, y, dz, s.corner(), Direction.Axis.Y)); continue; } // corner pillar
                // Replaces the wall on every row inside the west wall at dz = 1, giving the roof
                // chimney a column to stand on.
                if (chim && dx == -half && dz == 1) { out.add(put(base, rot, dx, y, dz, Blocks.f_50076_.m_49966_(), rr)); continue; }
                // Bay spots are x = ±2 on the front and back walls, dz = 0 on the side walls (plus
                // dz = ±2 when half >= 4), and the upper storey's front centre above the door.
                boolean bay = (Math.abs(dz) == half && Math.abs(dx) == 2)
                    || Math.abs(dx) == half && (dz == 0 || (half >= 4 && Math.abs(dz) == 2))
                    || (upper && dz == -half && dx == 0);
                // Ground windows sit at y 2, and at y 3 as well when height >= 4; upper windows at
                // ly 2 and 3 (y 6 and 7 when height is 4).
                boolean isWin = bay && (upper ? ly == 2 || ly == 3 : y == 2 || (y == 3 && h1 >= 4));
                // The belt course caps the ground storey of a two-storey house and the top row
                // under non-dome roofs. Windows take priority, so a bay on a band row stays
                // glazed.
                boolean band = (y == h1 && two) || (y == h2 && s.roof() != Roof.DOME);
                if (isWin) out.add(put(base, rot, dx, y, dz, s.window(), rr));
                else if (band) out.add(beam(base, rot, dx, y, dz, s.corner(), // belt course
                    Math.abs(dz) == half ? Direction.Axis.X : Direction.Axis.Z));
                else out.add(put(base, rot, dx, y, dz, y == 1 ? plinth : s.wall(), rr));
            }
            // upper floor, leaving a hole for the ladder
            if (two && y == h1) for (int dx = -half + 1; dx <= half - 1; dx++)
                for (int dz = -half + 1; dz <= half - 1; dz++) {
                    // The skipped cell matches the ladder column, making the hole climbable.
                    if (dx == half - 1 && dz == -half + 1) continue;
                    out.add(put(base, rot, dx, h1, dz, board.m_49966_(), rr));
                }
        }

        // Ladder up to the upper floor.
        if (two) for (int y = 1; y <= h1 + 1; y++)
            out.add(put(base, rot, half - 1, y, -half + 1, Blocks.f_50155_.m_49966_()
                .m_61124_(LadderBlock.f_54337_, Direction.WEST), rr));

        // Roof on top of the walls.
        int top = h2 + 1;
        switch (s.roof()) {
            case GABLE -> {
                // Each step k raises the slope by one and moves it inward one block from front and
                // back. Rows span x from -half-1 to half+1, overhanging the sides by one; for half
                // 3, k = 0 is at z ±4 and k = 3 at z ±1.
                for (int k = 0; k <= half; k++) {
                    int y = top + k;
                    for (int dx = -half - 1; dx <= half + 1; dx++) {
                        out.add(put(base, rot, dx, y, -half - 1 + k, s.roofBlock().m_61124_(StairBlock.f_56841_, Direction.SOUTH), rr));
                        out.add(put(base, rot, dx, y, half + 1 - k, s.roofBlock().m_61124_(StairBlock.f_56841_, Direction.NORTH), rr));
                    }
                    // Fills the gable triangle at x = ±half between the slopes; for half 3, k = 0
                    // spans dz -2..2 and k = 2 only dz 0.
                    if (k < half) for (int dz = -half + k + 1; dz <= half - k - 1; dz++) {
                        // A dormer window sits one row up at the centre; the west gable keeps a
                        // plain wall there when the chimney is built.
                        boolean dorm = (k == 1 && dz == 0 && half >= 3);
                        out.add(put(base, rot, -half, y, dz, dorm && !chim ? s.window() : s.wall(), rr));
                        out.add(put(base, rot, half, y, dz, dorm ? s.window() : s.wall(), rr));
                    }
                }
                // Ridge slabs at z = 0 on the top row close the gap between the last two stair
                // rows, which stop at z ±1 for half 3.
                for (int dx = -half - 1; dx <= half + 1; dx++) {
                    out.add(put(base, rot, dx, top + half, 0, s.ridge(), rr));
                }
                // The chimney column continues from top to top + half and is capped one block
                // higher.
                if (chim) {
                    for (int y = top; y <= top + half; y++)
                        out.add(put(base, rot, -half, y, 1, Blocks.f_50076_.m_49966_(), rr));
                    out.add(put(base, rot, -half, top + half + 1, 1, Blocks.f_50683_.m_49966_(), rr));
                }
                // Placed after the walls and at y = h2, inside the room's top row along z = 0.
                for (int dx = -half + 1; dx <= half - 1; dx++) // ceiling beam along the ridge
                    out.add(beam(base, rot, dx, h2, 0, s.corner(), Direction.Axis.X));
            }
            case FLAT -> { // parapet and a cloth canopy on posts
                // Covers the full footprint; the parapet then uses only perimeter cells where dx +
                // dz is even, so for half 3, (3, 3) gets one and (3, 2) does not.
                for (int dz = -half; dz <= half; dz++) for (int dx = -half; dx <= half; dx++)
                    out.add(put(base, rot, dx, top, dz, s.roofBlock(), rr));
                for (int dx = -half; dx <= half; dx++) for (int dz = -half; dz <= half; dz++)
                    if ((Math.abs(dx) == half || Math.abs(dz) == half) && ((dx + dz) & 1) == 0)
                        out.add(put(base, rot, dx, top + 1, dz, s.ridge(), rr));
                BlockState cloth = (c == Culture.ALABASTA ? Blocks.f_50042_ : Blocks.f_50097_).m_49966_();
                // Four posts at x ±1 and z 0 and 2, two blocks tall, hold a 3-by-3 canopy at top +
                // 3.
                for (int dx = -1; dx <= 1; dx += 2) for (int dz = 0; dz <= 2; dz += 2) { // posts
                    out.add(put(base, rot, dx, top + 1, dz, fence.m_49966_(), rr));
                    out.add(put(base, rot, dx, top + 2, dz, fence.m_49966_(), rr));
                }
                for (int dx = -1; dx <= 1; dx++) for (int dz = 0; dz <= 2; dz++) // canopy
                    out.add(put(base, rot, dx, top + 3, dz, cloth, rr));
            }
            // Ring radius shrinks by one per layer; at k = half the radius is 0 and the single
            // cell is filled with ridge. For half 3: rings 3, 2, 1, then a cap at top + 3 and the
            // rod at top + 4.
            case DOME -> { for (int k = 0; k <= half; k++) { // stepped rings closed by a cap
                int hr = half - k;
                for (int dx = -hr; dx <= hr; dx++) for (int dz = -hr; dz <= hr; dz++)
                    if (Math.abs(dx) == hr || Math.abs(dz) == hr || k == half)
                        out.add(put(base, rot, dx, top + k, dz, k == half ? s.ridge() : s.roofBlock(), rr));
            } // rod on the apex
                out.add(put(base, rot, 0, top + half + 1, 0, Blocks.f_152587_.m_49966_(), rr)); }
        }

        // Porch awning over the door: slab eave on the facade and a lantern.
        {
            // Three slabs at y 3 just outside the front wall, over the door; the lantern hangs
            // below at (1, 2).
            BlockState awn = door.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM);
            for (int dx = -1; dx <= 1; dx++) out.add(put(base, rot, dx, 3, -half - 1, awn, rr));
            out.add(put(base, rot, 1, 2, -half - 1, Blocks.f_50681_.m_49966_()
                .m_61124_(LanternBlock.f_153459_, true), rr));
        }

        // Flower boxes with pots at the back and the side, placed last.
        List<Step> keep = new ArrayList<>();
        // Flower boxes appear in every shell and in full builds when bit 3 is clear. They go in
        // keep so they can be appended after the yard is cleared.
        if ((v & 8) == 0 || !interior) {
            // Upside-down stairs serve as boxes: two on the back side at x ±2 and one on the east
            // side.
            BlockState box = stairs.m_49966_().m_61124_(StairBlock.f_56842_, Half.TOP);
            // pv advances once per back box; from pv 7 the pots are indices 7, 0 and 1.
            int pv = v >>> 4;
            for (int dx = -2; dx <= 2; dx += 4) {
                keep.add(put(base, rot, dx, 1, half + 1, box.m_61124_(StairBlock.f_56841_, Direction.NORTH), rr));
                keep.add(put(base, rot, dx, 2, half + 1, POTS[Math.floorMod(pv++, POTS.length)].m_49966_(), rr));
            }
            keep.add(put(base, rot, half + 1, 1, 0, box.m_61124_(StairBlock.f_56841_, Direction.WEST), rr));
            keep.add(put(base, rot, half + 1, 2, 0, POTS[Math.floorMod(pv, POTS.length)].m_49966_(), rr));
        }
        // Hanging lantern under the ceiling.
        int glowY = s.roof() == Roof.GABLE ? h2 - 1 : h2;
        out.add(put(base, rot, 0, glowY, s.roof() == Roof.GABLE ? 0 : 1,
            Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true), rr));
        // A second lantern lights the ground floor under the upper floor's boards.
        if (two) out.add(put(base, rot, 0, h1 - 1, 1,
            Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true), rr));

        // A shell stops here, with no furniture and no yard to clear, and returns an unmodifiable
        // copy.
        if (!interior) { out.addAll(keep); return List.copyOf(out); }

        // Furnish. The yard is cleared by steps appended after the furniture.
        BlockState bed = Blocks.f_50066_.m_49966_().m_61124_(BedBlock.f_54117_, Direction.SOUTH).m_61124_(BedBlock.f_49440_, BedPart.FOOT);
        int bedY = two ? h1 + 1 : 1; // upstairs in a two-storey house
        out.add(new Step(at(base, rot, half - 1, bedY, 1), bed.m_60717_(rr), false, at(base, rot, half - 1, bedY, 2), bed.m_61124_(BedBlock.f_49440_, BedPart.HEAD).m_60717_(rr)));
        // Furniture fills the two back-corner and front-corner cells on the west side.
        out.add(put(base, rot, -(half - 1), 1, -(half - 1), Blocks.f_50091_.m_49966_(), rr));
        out.add(put(base, rot, -(half - 1), 1, half - 1, Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, Direction.NORTH), rr));
        out.add(put(base, rot, 0, 1, half - 1, fence.m_49966_(), rr)); // table
        // The table pot uses bits 7 and up of v, so it can differ from the box pots.
        out.add(put(base, rot, 0, 2, half - 1, POTS[Math.floorMod(v >>> 7, POTS.length)].m_49966_(), rr));
        // The furnace sits beside the chimney column, one block in from the west wall, facing east
        // into the room.
        if (chim) out.add(put(base, rot, -(half - 1), 1, 1, Blocks.f_50094_.m_49966_().m_61124_(FurnaceBlock.f_48683_, Direction.EAST), rr));

        // A rug in the middle of the room.
        Block[] rugs = { Blocks.f_50350_, Blocks.f_50347_, Blocks.f_50349_, Blocks.f_50340_ };
        // Bits 10 and up pick one of four rugs, laid as a 2-by-2 patch at dx, dz -1..0.
        BlockState rug = rugs[Math.floorMod(v >>> 10, rugs.length)].m_49966_();
        for (int dx = -1; dx <= 0; dx++) for (int dz = -1; dz <= 0; dz++)
            out.add(put(base, rot, dx, 1, dz, rug, rr));
        // Two bookshelves stack in the back-west corner upstairs, above the ground-floor block at
        // that spot.
        if (two) { // bookshelves upstairs
            out.add(put(base, rot, -(half - 1), h1 + 1, half - 1, Blocks.f_50078_.m_49966_(), rr));
            out.add(put(base, rot, -(half - 1), h1 + 2, half - 1, Blocks.f_50078_.m_49966_(), rr));
        }

        // Take the yard down again, in reverse order.
        List<Step> fence2 = new ArrayList<>(claim);
        // Clearing runs in reverse placement order, so each scaffold column loses its top block
        // before the ones below.
        Collections.reverse(fence2);
        for (Step f : fence2) out.add(new Step(f.pos(), Blocks.f_50016_.m_49966_(), true, null, null));

        // Added after the clearing because the boxes at (±2, 1, half+1) and (half+1, 1, 0) stand
        // on fence-ring cells; placed earlier, they would be removed with the yard.
        out.addAll(keep);
        return List.copyOf(out);
    }

    /**
     * Rotates every state by rr so facings follow the house; for example, a stair facing north in
     * the local frame ends up facing the house's front.
     */
    private static Step put(BlockPos base, int rot, int x, int y, int z, BlockState s, Rotation rr) {
        BlockState out = s.m_60717_(rr);
        // Pillar blocks keep their unrotated state, so their axis stays as given.
        if (s.m_61138_(RotatedPillarBlock.f_55923_)) out = s; // pillar blocks keep their axis
        return new Step(at(base, rot, x, y, z), out, false, null, null);
    }

}
