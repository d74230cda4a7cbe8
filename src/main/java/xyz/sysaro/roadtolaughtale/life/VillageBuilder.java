/*
 * Builds planned villages one lot at a time, as the chunks around each lot become loaded, and
 * records progress per site in saved world data. ready walks a site's lots and skips lots already
 * handled or not yet loaded. For each remaining lot, build tries a list of offsets until ground
 * accepts the terrain, then hands the lot to the builder for its type: well, stall, lamp, house,
 * field or landmark. Each builder levels its area with flatten and then places blocks through
 * FastBlocks, using the culture's Palette. Data keeps two bitmasks per site plus a rules version.
 * Loading data saved under an older version clears the handled bit of unbuilt lots, so they are
 * tried again.
 */
package xyz.sysaro.roadtolaughtale.life;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.compat.OmpWorldCompat;
import xyz.sysaro.roadtolaughtale.world.FastBlocks;

/**
 * Bâtit les villages planifiés, parcelle par parcelle, à mesure que les chunks
 * de chaque parcelle sont chargés. Chaque parcelle n'est tentée qu'une fois ;
 * l'état est enregistré par site.
 */
public final class VillageBuilder {

    /**
     * Holds only static members and is never instantiated.
     */
    private VillageBuilder() {}

    /**
     * Bâtit les parcelles dont les chunks sont chargés. Prêt dès que la première
     * parcelle est traitée, et toujours pour un village léger.
     */
    static boolean ready(ServerLevel level, Site site) {
        // A site without a village plan, or with villages turned off in the config, never holds
        // anything back, so it reports ready at once.
        VillagePlan plan = site.village;
        if (plan == null || !LifeConfig.villages()) return true;

        Data data = Data.get(level);
        // The two-slot array is created on the first visit and then changed in place, so updates
        // to s land directly in the saved map.
        long[] s = data.sites.computeIfAbsent(site.id, k -> new long[2]);
        // Builds a mask with one bit per lot, so the plan's lots must fit in a long's bits. For
        // example, 5 lots give binary 11111, which is 31.
        long all = (1L << plan.lots.size()) - 1;
        // Once every lot has been handled, later calls return straight away without touching the
        // world.
        if (s[HANDLED] == all) return true;

        // The structure boxes and the palette are computed once per call and shared by every lot
        // built in this pass.
        List<int[]> structures = OmpWorldCompat.structures(site.place);
        Palette palette = Palette.of(plan.culture);
        boolean changed = false;

        // Lot index i is tracked by bit i in both masks.
        for (int i = 0; i < plan.lots.size(); i++) {
            long bit = 1L << i;
            if ((s[HANDLED] & bit) != 0) continue;
            VillagePlan.Lot lot = plan.lots.get(i);

            // Rayon du lot : demi-largeur de la maison plus sa marge, sinon celui du type.
            int half = lot.type() == VillagePlan.Type.HOUSE
                    ? HouseTemplates.half(plan.culture) + 2 : lot.type().reach;
            // Tous les chunks du lot et de ses abords doivent être chargés.
            if (!loaded(level, lot.x(), lot.z(), half + 2 + (plan.light ? 12 : 4))) continue;

            // Une seule tentative par parcelle, réussie ou non.
            s[HANDLED] |= bit;
            // The whole pass marks the data as changed at most once, after the loop.
            changed = true;
            // The handled bit is already set whatever happens, so a failed lot is not retried
            // unless a later rules version reopens it in Data.load. Only a success sets the built
            // bit.
            if (build(level, site, plan, lot, half, structures, palette)) s[BUILT] |= bit;
        }

        if (changed) {
            // Flags the saved data as changed, so this pass's bits are written when the world
            // saves.
            data.m_77762_();
            // The summary is logged only on the pass that handles the last lot, and it counts
            // built lots from the BUILT mask.
            if (s[HANDLED] == all) {
                RoadToLaughTale.LOGGER.info("Village de {} ({}) : {} parcelle(s) baties sur {}, place en {} {}.",
                        site.placeName.getString(), site.id, Long.bitCount(s[BUILT]), plan.lots.size(),
                        plan.x, plan.z);
            }
        }
        // A light village is always ready. Any other village becomes ready once lot 0 has been
        // handled, built or not, whether in this call or an earlier one.
        return plan.light || (s[HANDLED] & 1) != 0;
    }

    /**
     * Walks every chunk column that covers the square from x-half to x+half in x, and the same
     * span in z. The shift by 4 rounds toward negative infinity, so x=-3 with half=5 spans chunks
     * -1 to 0. Returns false at the first chunk the chunk source gives back as null.
     */
    private static boolean loaded(ServerLevel level, int x, int z, int half) {
        for (int cx = (x - half) >> 4; cx <= (x + half) >> 4; cx++) {
            for (int cz = (z - half) >> 4; cz <= (z + half) >> 4; cz++) {
                if (level.m_7726_().m_7131_(cx, cz) == null) return false;
            }
        }
        return true;
    }

    /** Décalages essayés autour de l'emplacement prévu, dans l'ordre. */
    private static final int[][] HERE = {{0, 0}};
    /**
     * Tried in order, and the first offset that passes wins. The candidates are the planned spot
     * and then points 4 blocks away in the eight compass directions.
     */
    private static final int[][] NEAR = {
            {0, 0}, {4, 0}, {0, 4}, {-4, 0}, {0, -4}, {4, 4}, {-4, -4}, {4, -4}, {-4, 4},
    };

    /** Village léger : décalages plus larges. */
    private static final int[][] WIDE = {
            {0, 0}, {5, 0}, {0, 5}, {-5, 0}, {0, -5}, {5, 5}, {-5, -5}, {5, -5}, {-5, 5},
            {10, 0}, {0, 10}, {-10, 0}, {0, -10}, {10, 10}, {-10, -10}, {10, -10}, {-10, 10},
    };

    /**
     * Pose une parcelle, décalée au besoin vers un terrain qui la porte ;
     * false si aucun emplacement ne convient.
     */
    private static boolean build(ServerLevel level, Site site, VillagePlan plan, VillagePlan.Lot planned, int half,
                                 List<int[]> structures, Palette palette) {
        // Étals et lampadaires restent à leur place.
        int[][] offsets = plan.light ? WIDE
                : planned.type() == VillagePlan.Type.STALL || planned.type() == VillagePlan.Type.LAMP
                ? HERE : NEAR;
        // En village léger, les lots évitent les coffres d'OMP.
        List<BlockPos> chests = plan.light ? OmpWorldCompat.chests(site.place) : List.of();
        // lot and ground are set together by the first offset that passes, and stay null if none
        // does.
        VillagePlan.Lot lot = null;
        Integer ground = null;
        for (int[] d : offsets) {
            // Each candidate is a shifted copy of the planned lot that keeps its type and
            // rotation.
            VillagePlan.Lot l = new VillagePlan.Lot(planned.type(), planned.x() + d[0], planned.z() + d[1], planned.rot());
            if (tooClose(l, half + 3, chests)) continue;
            // Paved ground counts as valid only for the EGGHEAD culture. Sea-floor sites use a
            // separate surface and ground rule.
            ground = ground(level, l.x(), l.z(), half, structures, site.seaFloor, plan.culture == Culture.EGGHEAD);
            if (ground != null) {
                lot = l;
                break;
            }
        }
        // Fails when no offset fits. Fields on a sea-floor site are always refused, so their built
        // bit stays clear.
        if (lot == null || site.seaFloor && lot.type() == VillagePlan.Type.FIELD) return false;

        // ground is non-null here, because lot is only set when ground succeeds.
        switch (lot.type()) {
            case WELL -> well(level, lot.x(), ground, lot.z(), palette);
            case STALL -> stall(level, lot, ground, palette);
            case LAMP -> lamp(level, lot.x(), ground, lot.z());
            case HOUSE -> house(level, plan.culture, lot, ground);
            case FIELD -> field(level, lot.x(), ground, lot.z());
            case LANDMARK -> landmark(level, plan.culture, lot, ground, palette);
        }
        // Paths to the plaza are laid only for houses, landmarks and fields in villages that are
        // neither light nor on a sea floor.
        if (!plan.light && !site.seaFloor && (lot.type() == VillagePlan.Type.HOUSE
                || lot.type() == VillagePlan.Type.LANDMARK || lot.type() == VillagePlan.Type.FIELD)) {
            path(level, lot.x(), lot.z(), plan.x, plan.z);
        }
        return true;
    }

    /** Vrai si un coffre se trouve à portée du lot. */
    private static boolean tooClose(VillagePlan.Lot lot, int reach, List<BlockPos> chests) {
        // The check uses a square on x and z only, and ignores chest height. A chest within reach
        // on both axes blocks the candidate.
        for (BlockPos c : chests) {
            if (Math.abs(c.m_123341_() - lot.x()) <= reach && Math.abs(c.m_123343_() - lot.z()) <= reach) return true;
        }
        return false;
    }

    /** Hauteur du sol où poser le lot, ou null si le terrain ne convient pas. */
    @Nullable
    private static Integer ground(ServerLevel level, int x, int z, int half, List<int[]> structures,
                                  boolean seaFloor, boolean paved) {
        // Each structure entry is read as a centre in slots 0 and 1, with x and z extents in slots
        // 2 and 3. The lot is refused if its half-width plus a 4-block margin overlaps any
        // structure on both axes.
        for (int[] s : structures) {
            if (Math.abs(x - s[0]) <= s[2] + half + 4 && Math.abs(z - s[1]) <= s[3] + half + 4) return null;
        }
        // surface returns Integer.MIN_VALUE when no usable surface is found, and that rejects the
        // site.
        int at = surface(level, x, z, seaFloor);
        if (at == Integer.MIN_VALUE) return null;

        // Sol accidenté sous le centre : le dénivelé est toléré jusqu'à RUGGED_SLOPE
        // et le lot se pose à mi-hauteur.
        boolean rugged = rugged(level.m_8055_(new BlockPos(x, at - 1, z)));

        // Tracks the lowest and highest surface heights seen across the samples, starting from the
        // centre.
        int lowest = at, highest = at;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Sondages au centre, aux coins et aux milieux des bords.
        for (int dx = -half; dx <= half; dx += Math.max(1, half)) {
            for (int dz = -half; dz <= half; dz += Math.max(1, half)) {
                int y = surface(level, x + dx, z + dz, seaFloor);
                // On ordinary ground, each sample must lie within MAX_SLOPE (3 blocks) of the
                // centre height.
                if (y == Integer.MIN_VALUE || !rugged && Math.abs(y - at) > MAX_SLOPE) return null;
                lowest = Math.min(lowest, y);
                highest = Math.max(highest, y);
                // pos points at the top solid block of the sample, one below the surface height.
                pos.m_122178_(x + dx, y - 1, z + dz);
                BlockState top = level.m_8055_(pos);
                if (rugged) {
                    // On rugged ground, only fluid at or just above the top block, or a total
                    // spread above RUGGED_SLOPE (14), rejects the site.
                    if (!level.m_6425_(pos).m_76178_() || !level.m_6425_(pos.m_7494_()).m_76178_()
                            || highest - lowest > RUGGED_SLOPE) return null;
                } else {
                    // Sol sec, naturel ou pavé ; sur fond marin, tout sol plein.
                    if (!level.m_6425_(pos).m_76178_() || !level.m_6425_(pos.m_7494_()).m_76178_()
                            || (seaFloor ? !top.m_60838_(level, pos)
                                         : !natural(top) && !(paved && paved(top)))) return null;
                    // Trois blocs d'appui sous la surface.
                    for (int depth = 2; depth <= 4; depth++) {
                        // Any air found among the blocks probed below the top block rejects the
                        // site.
                        if (level.m_8055_(pos.m_6625_(depth - 1)).m_60795_()) return null;
                    }
                }
            }
        }
        // A rugged site sits at the midpoint of its samples, rounded up. For example, lowest 60
        // and highest 71 give (60+71+1)/2 = 66. Ordinary ground uses the centre height.
        return rugged ? (lowest + highest + 1) / 2 : at;
    }

    /** Sol accidenté, où le lot tolère un plus grand dénivelé. */
    private static boolean rugged(BlockState ground) {
        // Compares the state against a fixed set of six block types.
        return ground.m_60713_(Blocks.f_50137_) || ground.m_60713_(Blocks.f_152597_)
                || ground.m_60713_(Blocks.f_50730_) || ground.m_60713_(Blocks.f_152496_)
                || ground.m_60713_(Blocks.f_50450_) || ground.m_60713_(Blocks.f_50134_);
    }

    /** Hauteur de surface ; hors fond marin, les blocs du tag sont traversés vers le bas. */
    private static int surface(ServerLevel level, int x, int z, boolean seaFloor) {
        // On a sea floor the height comes from Spots.floorBelowAir, and the tag descent below is
        // skipped.
        if (seaFloor) return Spots.floorBelowAir(level, x, z);
        // The heightmap gives the first height above the top motion-blocking block that is not
        // leaves. pos starts on the block just below it.
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, y - 1, z);
        // Steps down while the block below is in the tag, and stops two above the level's minimum
        // height. The result is the height just above the first block outside the tag.
        while (y > level.m_141937_() + 2 && level.m_8055_(pos).m_204336_(BlockTags.f_13106_)) {
            y--;
            pos.m_142448_(y - 1);
        }
        return y;
    }

    /** Écart de hauteur toléré entre le centre et un sondage sur terrain ordinaire. */
    private static final int MAX_SLOPE = 3;
    /** Dénivelé total toléré sur terrain accidenté. */
    private static final int RUGGED_SLOPE = 14;

    /** Sol naturel. */
    private static boolean natural(BlockState ground) {
        // Accepts five block tags and seven specific block types as natural ground.
        return ground.m_204336_(BlockTags.f_144274_) || ground.m_204336_(BlockTags.f_13029_)
                || ground.m_204336_(BlockTags.f_13061_) || ground.m_204336_(BlockTags.f_144279_)
                || ground.m_204336_(BlockTags.f_198156_) || ground.m_60713_(Blocks.f_49994_)
                || ground.m_60713_(Blocks.f_50062_) || ground.m_60713_(Blocks.f_50394_)
                || ground.m_60713_(Blocks.f_50129_) || ground.m_60713_(Blocks.f_50126_)
                || ground.m_60713_(Blocks.f_50354_) || ground.m_60713_(Blocks.f_152497_);
    }

    /** Pavage de ville, y compris tout bloc dont le nom finit par « _concrete ». */
    static boolean paved(BlockState ground) {
        // id can be null if the block is not registered. That case falls through to false unless
        // one of the two fixed blocks matches.
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(ground.m_60734_());
        return ground.m_60713_(Blocks.f_50472_) || ground.m_60713_(Blocks.f_50386_)
                || id != null && id.m_135815_().endsWith("_concrete");
    }

    // --------------------------------------------------------------------
    // Le réglage
    // --------------------------------------------------------------------

    /** Profondeur maximale du remblai sous le sol. */
    private static final int FILL_DEPTH = 9;
    /**
     * Version des règles enregistrée avec l'état ; sous cette version,
     * {@link Data#load} fait retenter les parcelles traitées mais non bâties.
     */
    private static final int RULES = 3;
    /** Indices de l'état d'un site : parcelles traitées, parcelles bâties. */
    private static final int HANDLED = 0;
    /**
     * HANDLED and BUILT index the two-slot array kept for each site in Data.sites.
     */
    private static final int BUILT = 1;

    /**
     * Levels a (2*half+1)-square around the centre. It fills downward from ground-1 and clears
     * upward from ground. The other builders call it first, except lamp, which skips it.
     */
    private static void flatten(ServerLevel level, int x, int ground, int z, int half, int clearance, BlockState floor) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        // Le remblai suit le sol trouvé sous le centre.
        BlockState wall = floor;
        // Scans the centre column from ground+2 down to ground-16 for the first non-air block. If
        // that block is rugged, the fill uses one fixed block. Otherwise, and also when the column
        // is all air, the fill uses floor.
        for (int y = ground + 2; y >= ground - 16; y--) {
            BlockState state = level.m_8055_(pos.m_122178_(x, y, z));
            if (!state.m_60795_()) {
                wall = rugged(state) ? Blocks.f_50730_.m_49966_() : floor;
                break;
            }
        }

        // The fill and the clearance are both applied to every column in the square.
        for (int dx = -half; dx <= half; dx++) {
            for (int dz = -half; dz <= half; dz++) {
                // Remblai sous le sol, jusqu'au premier bloc qui tient.
                for (int y = ground - 1; y >= ground - FILL_DEPTH; y--) {
                    pos.m_122178_(x + dx, y, z + dz);
                    BlockState state = level.m_8055_(pos);
                    // The fill stops at the first block that is not air, fails the replaceability
                    // test, and is in neither of the two tags. At most FILL_DEPTH (9) blocks are
                    // filled per column.
                    if (!state.m_60795_() && !state.m_247087_()
                            && !state.m_204336_(BlockTags.f_13035_) && !state.m_204336_(BlockTags.f_13106_)) break;
                    // All filled blocks in a column use the same block, the one picked from the
                    // centre column.
                    FastBlocks.set(level, pos, wall);
                }
                // Dégagement au-dessus du sol : tout le dégagement demandé, puis
                // jusqu'au premier bloc d'air.
                for (int y = ground; y <= ground + 28; y++) {
                    pos.m_122178_(x + dx, y, z + dz);
                    // Every non-air block from ground up to ground+clearance is cleared. Above
                    // that, clearing continues until the first air block, up to ground+28. With
                    // clearance 6, a tree reaching ground+10 is cleared completely.
                    if (!level.m_8055_(pos).m_60795_()) FastBlocks.set(level, pos, AIR);
                    else if (y > ground + clearance) break;
                }
            }
        }
    }

    /**
     * A single shared air state is used for every clearing call in this class.
     */
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();

    /**
     * A convenience wrapper that creates a new BlockPos for each placement.
     */
    private static void set(ServerLevel level, int x, int y, int z, BlockState state) {
        FastBlocks.set(level, new BlockPos(x, y, z), state);
    }

    /** Maison au gabarit de la culture, sur un terrain aplani. */
    private static void house(ServerLevel level, Culture culture, VillagePlan.Lot lot, int ground) {
        // The levelled half-width of half+2 matches the reach that ready and ground used for
        // houses, so the levelled area matches the area that was checked.
        int half = HouseTemplates.half(culture);
        flatten(level, lot.x(), ground, lot.z(), half + 2, HouseTemplates.clearance(culture),
                Blocks.f_50493_.m_49966_());
        // The template is anchored at the lot centre, one block below ground, which is the floor
        // level.
        BlockPos corner = new BlockPos(lot.x(), ground - 1, lot.z());
        for (HouseTemplates.Step step : HouseTemplates.steps(culture, corner, lot.rot())) {
            // A clearing step places air instead of its state.
            FastBlocks.set(level, step.pos(), step.clear() ? AIR : step.state());
            // A step may carry a second placement, which is applied only when both its position
            // and its state are present.
            if (step.pos2() != null && step.state2() != null) {
                FastBlocks.set(level, step.pos2(), step.state2());
            }
        }
    }

    /** Place pavée 7×7 avec, au centre, un puits à margelle, poteaux et toit. */
    private static void well(ServerLevel level, int x, int ground, int z, Palette p) {
        // Clears 6 blocks above the lot, so the roof at ground+3 sits in an open space.
        flatten(level, x, ground, z, 3, 6, Blocks.f_50493_.m_49966_());
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                set(level, x + dx, ground - 1, z + dz, p.paving);
            }
        }
        // Margelle, eau au centre, poteaux aux coins et toit.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // The centre column holds water at ground-1 and ground, with a wall block beneath
                // at ground-2. The other eight cells of the 3×3 are wall at all three levels.
                boolean column = dx == 0 && dz == 0;
                set(level, x + dx, ground - 2, z + dz, p.wall);
                set(level, x + dx, ground - 1, z + dz, column ? Blocks.f_49990_.m_49966_() : p.wall);
                set(level, x + dx, ground, z + dz, column ? Blocks.f_49990_.m_49966_() : p.wall);
                // The four diagonal cells get posts two blocks high at ground+1 and ground+2. The
                // roof layer at ground+3 covers the full 3×3, with the accent block at its centre.
                boolean pillar = dx != 0 && dz != 0;
                if (pillar) {
                    set(level, x + dx, ground + 1, z + dz, Blocks.f_50132_.m_49966_());
                    set(level, x + dx, ground + 2, z + dz, Blocks.f_50132_.m_49966_());
                }
                set(level, x + dx, ground + 3, z + dz, column ? p.accent : p.roofSlab);
            }
        }
    }

    /** Étal : poteaux aux coins, auvent en damier, un bloc derrière et la caisse au centre. */
    private static void stall(ServerLevel level, VillagePlan.Lot lot, int ground, Palette p) {
        // Levels a 5×5 area, then builds a 3×3 stall at its middle.
        flatten(level, lot.x(), ground, lot.z(), 2, 4, Blocks.f_50493_.m_49966_());
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // The awning alternates by parity, since + binds tighter than &. Cells where dx+dz
                // is even, such as the centre and the corners, get the canopy block. Odd cells,
                // such as (1,0), get a fixed block.
                boolean pillar = dx != 0 && dz != 0;
                if (pillar) {
                    set(level, lot.x() + dx, ground, lot.z() + dz, Blocks.f_50132_.m_49966_());
                    set(level, lot.x() + dx, ground + 1, lot.z() + dz, Blocks.f_50132_.m_49966_());
                }
                set(level, lot.x() + dx, ground + 2, lot.z() + dz,
                        (dx + dz & 1) == 0 ? p.canopy : Blocks.f_50041_.m_49966_());
            }
        }
        BlockPos back = lot.front(-1);
        set(level, back.m_123341_(), ground, back.m_123343_(), Blocks.f_50618_.m_49966_());
        set(level, lot.x(), ground, lot.z(), p.crate);
    }

    /** Lampadaire : poteau de trois blocs, lanterne au sommet. */
    private static void lamp(ServerLevel level, int x, int ground, int z) {
        // The lamp does no levelling. It is a three-block post from ground to ground+2, with the
        // lantern at ground+3.
        for (int y = 0; y < 3; y++) set(level, x, ground + y, z, Blocks.f_50132_.m_49966_());
        set(level, x, ground + 3, z, Blocks.f_50681_.m_49966_());
    }

    /** Champ : bordure, cultures mûres sur terre labourée, eau au centre. */
    private static void field(ServerLevel level, int x, int ground, int z) {
        // The half-width is the FIELD type's reach, the same value that ready and ground used for
        // this lot.
        int half = VillagePlan.Type.FIELD.reach;
        flatten(level, x, ground, z, half, 4, Blocks.f_50493_.m_49966_());
        // Farmland and the three crops all get a state property set to 7.
        BlockState soil = Blocks.f_50093_.m_49966_().m_61124_(FarmBlock.f_53243_, 7);
        // Plusieurs cultures, réparties par colonne.
        BlockState[] crops = {
                Blocks.f_50092_.m_49966_().m_61124_(CropBlock.f_52244_, 7),
                Blocks.f_50249_.m_49966_().m_61124_(CropBlock.f_52244_, 7),
                Blocks.f_50250_.m_49966_().m_61124_(CropBlock.f_52244_, 7),
        };
        // The crop is chosen by floorMod(dx, 3), so it changes column by column and stays in range
        // for negative dx. For example, dx=-1 picks crops[2].
        for (int dx = -half; dx <= half; dx++) {
            for (int dz = -half; dz <= half; dz++) {
                // The outer ring is a border at ground-1, and nothing is planted on it.
                boolean rail = (dx == -half || dx == half || dz == -half || dz == half);
                if (rail) {
                    set(level, x + dx, ground - 1, z + dz, Blocks.f_50010_.m_49966_());
                    continue;
                }
                // The centre gets water at ground-1 with a block beneath it at ground-2, and no
                // crop.
                if (dx == 0 && dz == 0) {
                    set(level, x, ground - 1, z, Blocks.f_49990_.m_49966_());
                    set(level, x, ground - 2, z, Blocks.f_50493_.m_49966_());
                    continue;
                }
                set(level, x + dx, ground - 1, z + dz, soil);
                set(level, x + dx, ground, z + dz, crops[Math.floorMod(dx, crops.length)]);
            }
        }
    }

    /** Chemin en ligne droite du lot vers la place, posé sur le sol découvert. */
    private static void path(ServerLevel level, int fromX, int fromZ, int toX, int toZ) {
        // Uses the Chebyshev distance as the step count, and visits steps+1 points including both
        // ends. From (0,0) to (6,3) there are 6 steps. At i=3, x=3 and z=Math.round(1.5f)=2.
        int steps = Math.max(Math.abs(toX - fromX), Math.abs(toZ - fromZ));
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i <= steps; i++) {
            // max(1, steps) avoids dividing by zero when the lot and the plaza share a column. In
            // that case only that one point is visited.
            int x = fromX + Math.round((toX - fromX) * (i / (float) Math.max(1, steps)));
            int z = fromZ + Math.round((toZ - fromZ) * (i / (float) Math.max(1, steps)));
            // Unloaded columns are skipped, so a path can have gaps that are never filled in
            // later.
            if (!Spots.loaded(level, x, z)) continue;
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            pos.m_122178_(x, y - 1, z);
            BlockState ground = level.m_8055_(pos);
            // Only four ground types are replaced, and only when the space above passes the
            // replaceability test and holds no fluid. Other blocks along the line are left alone.
            if ((ground.m_60713_(Blocks.f_50440_) || ground.m_60713_(Blocks.f_50493_)
                    || ground.m_60713_(Blocks.f_50599_) || ground.m_60713_(Blocks.f_50546_))
                    && level.m_8055_(pos.m_7494_()).m_247087_() && level.m_6425_(pos.m_7494_()).m_76178_()) {
                // The cover above is cleared first, then the ground block is swapped for the path
                // block.
                FastBlocks.set(level, pos.m_7494_(), AIR);
                FastBlocks.set(level, pos, Blocks.f_152481_.m_49966_());
            }
        }
    }

    // --------------------------------------------------------------------
    // Le bâtiment
    // --------------------------------------------------------------------

    /** Bâtiment remarquable du village, selon sa culture. */
    private static void landmark(ServerLevel level, Culture culture, VillagePlan.Lot lot, int ground, Palette p) {
        int x = lot.x(), z = lot.z();
        // Every landmark levels a 9×9 area with 4 blocks of clearance. Taller parts are built into
        // whatever space remains.
        flatten(level, x, ground, z, 4, 4, Blocks.f_50493_.m_49966_());

        // Pirate havens get a courtyard, a mast and a flag, and return before the tower code runs.
        if (culture == Culture.PIRATE_HAVEN) {
            // Cour, mât et drapeau.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    set(level, x + dx, ground - 1, z + dz, Blocks.f_50741_.m_49966_());
                    if (dx == 0 && dz == 0) continue;
                    // With the centre skipped, an even dx+dz leaves only the four corners of the
                    // 3×3. The edge cells have an odd sum.
                    if ((dx + dz & 1) == 0) set(level, x + dx, ground, z + dz, Blocks.f_50618_.m_49966_());
                }
            }
            // The mast fills ground to ground+12, and the flag hangs from ground+13 downward.
            for (int y = 0; y < 13; y++) set(level, x, ground + y, z, Blocks.f_50000_.m_49966_());
            BlockPos side = lot.front(3);
            set(level, side.m_123341_(), ground, side.m_123343_(), Blocks.f_50683_.m_49966_());
            flag(level, x, ground + 13, z, lot.rot(), p);
            return;
        }

        // Blue Sea villages get a windmill instead of the tower.
        if (culture == Culture.BLUE_SEA) {
            windmill(level, lot, ground, p);
            return;
        }

        // Tour, plus haute pour la Marine.
        int half = 3;
        // The tower is 13 tall for a Marine base and 11 for every other culture.
        int tall = culture == Culture.MARINE_BASE ? 13 : 11;
        BlockPos door = lot.front(half);

        // Murs, planchers et toit, porte en façade.
        for (int y = -1; y <= tall; y++) {
            for (int dx = -half; dx <= half; dx++) {
                for (int dz = -half; dz <= half; dz++) {
                    // Only the outer ring is walled. Full floors are laid at y=-1, y=5 and at the
                    // top, and interior blocks on other layers are not set.
                    boolean wall = Math.abs(dx) == half || Math.abs(dz) == half;
                    boolean floor = y == -1 || y == 5 || y == tall;
                    if (!wall && !floor) continue;
                    // Accent bands run at y=4 and three below the top. The door and window checks
                    // that follow override the chosen block.
                    BlockState b = wall && (y == 4 || y == tall - 3) ? p.accent : p.wall;
                    // The door is two blocks high at the wall cell matching lot.front(half). The
                    // door check runs before the window check.
                    if (wall && x + dx == door.m_123341_() && z + dz == door.m_123343_() && (y == 0 || y == 1)) {
                        b = AIR;
                    } else if (wall && (y == 2 || y == 8) && (dx == 0 || dz == 0)) {
                        // Fenêtres au milieu de chaque mur.
                        b = Blocks.f_50185_.m_49966_();
                    }
                    set(level, x + dx, ground + y, z + dz, b);
                }
            }
        }

        // Créneaux, une case sur deux.
        for (int dx = -half; dx <= half; dx++)
            for (int dz = -half; dz <= half; dz++)
                if ((Math.abs(dx) == half || Math.abs(dz) == half) && (dx + dz & 1) == 0)
                    set(level, x + dx, ground + tall + 1, z + dz, p.wall);

        set(level, x, ground + 4, z, Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
        // Échelle contre le mur du fond, jusqu'au toit.
        BlockPos back = lot.front(-(half - 1));
        // The ladder's facing follows the lot rotation. Any rotation other than 1, 2 or 3 is
        // treated as NORTH.
        Direction wall = switch (lot.rot()) {
            case 1 -> Direction.EAST;
            case 2 -> Direction.SOUTH;
            case 3 -> Direction.WEST;
            default -> Direction.NORTH;
        };
        BlockState ladder = Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, wall);
        // The ladder runs from ground up to the top floor.
        for (int y = 0; y <= tall; y++) set(level, back.m_123341_(), ground + y, back.m_123343_(), ladder);
        // Mât au-dessus du toit, qui porte le drapeau.
        for (int y = 1; y <= 6; y++) set(level, x, ground + tall + y, z, Blocks.f_50132_.m_49966_());
        // The flag's top row sits at ground+tall+6, the same height as the mast's last block.
        flag(level, x, ground + tall + 6, z, lot.rot(), p);
    }

    /** Moulin : tour de cinq de côté, toit en pyramide et quatre ailes de cinq cases. */
    private static void windmill(ServerLevel level, VillagePlan.Lot lot, int ground, Palette p) {
        // The tower is a 5×5 ring from y=-1 to y=9. Full slabs are laid at y=-1 and y=9. Layers up
        // to y=3 use one block, and layers above use another.
        int x = lot.x(), z = lot.z();
        BlockPos door = lot.front(2);
        // The door is cut at the wall cell given by lot.front(2), at y=0 and y=1.
        for (int y = -1; y <= 9; y++) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    boolean wall = Math.abs(dx) == 2 || Math.abs(dz) == 2;
                    if (!wall && y != -1 && y != 9) continue;
                    BlockState b = y <= 3 ? Blocks.f_50652_.m_49966_() : Blocks.f_50705_.m_49966_();
                    if (wall && x + dx == door.m_123341_() && z + dz == door.m_123343_() && (y == 0 || y == 1)) b = AIR;
                    set(level, x + dx, ground + y, z + dz, b);
                }
            }
        }
        // Toit en pyramide.
        for (int k = 0; k <= 2; k++) {
            // The pyramid has layers k=0 to 2, of 5×5, 3×3 and 1×1, at ground+10 to ground+12.
            for (int dx = -2 + k; dx <= 2 - k; dx++) {
                for (int dz = -2 + k; dz <= 2 - k; dz++) set(level, x + dx, ground + 10 + k, z + dz, p.accent);
            }
        }
        // Moyeu et ailes devant la façade.
        BlockPos hub = lot.front(3);
        // Rotations 0 and 2 lay the horizontal sails along x, and the other rotations lay them
        // along z. The vertical sails are the same in every case.
        boolean azure = lot.rot() == 0 || lot.rot() == 2;
        int y = ground + 7;
        set(level, hub.m_123341_(), y, hub.m_123343_(), Blocks.f_49999_.m_49966_());
        for (int i = 1; i <= 5; i++) {
            // The first block of each sail, next to the hub, differs from the other four.
            BlockState blade = i <= 1 ? Blocks.f_50132_.m_49966_() : Blocks.f_50041_.m_49966_();
            set(level, hub.m_123341_(), y + i, hub.m_123343_(), blade);
            set(level, hub.m_123341_(), y - i, hub.m_123343_(), blade);
            set(level, hub.m_123341_() + (azure ? i : 0), y, hub.m_123343_() + (azure ? 0 : i), blade);
            set(level, hub.m_123341_() - (azure ? i : 0), y, hub.m_123343_() - (azure ? 0 : i), blade);
        }
    }

    /** Drapeau de quatre cases sur trois, l'emblème au milieu. */
    private static void flag(ServerLevel level, int x, int top, int z, int rot, Palette p) {
        // The flag reaches 4 blocks along x for rotations 0 and 2, and along z otherwise. It is 3
        // rows tall, hanging down from top.
        boolean azure = rot == 0 || rot == 2;
        for (int i = 1; i <= 4; i++) {
            for (int y = 0; y < 3; y++) {
                // The emblem fills the middle row at steps 2 and 3. Every other cell uses the flag
                // cloth.
                BlockState cloth = (i == 2 || i == 3) && y == 1 ? p.emblem : p.flag;
                set(level, x + (azure ? i : 0), top - y, z + (azure ? 0 : i), cloth);
            }
        }
    }

    // --------------------------------------------------------------------
    // La palette : la même recette, l'âme propre à chaque culture.
    // --------------------------------------------------------------------

    private record Palette(BlockState paving, BlockState wall, BlockState accent, BlockState roofSlab,
                           BlockState canopy, BlockState crate, BlockState flag, BlockState emblem) {

        /**
         * Maps each culture to eight blocks. Cultures that are not listed fall to the default set.
         */
        static Palette of(Culture culture) {
            BlockState white = Blocks.f_50041_.m_49966_();
            return switch (culture) {
                case ALABASTA -> palette(Blocks.f_50471_, Blocks.f_50062_, Blocks.f_50064_,
                        Blocks.f_50406_, Blocks.f_50042_, Blocks.f_50335_,
                        Blocks.f_50107_.m_49966_(), Blocks.f_50098_.m_49966_());
                case SKYPIEA -> palette(Blocks.f_50542_, Blocks.f_50333_, Blocks.f_50283_,
                        Blocks.f_50413_, Blocks.f_50097_, Blocks.f_50041_,
                        white, Blocks.f_50098_.m_49966_());
                case WANO -> palette(Blocks.f_49994_, Blocks.f_50542_, Blocks.f_50004_,
                        Blocks.f_50601_, Blocks.f_50108_, Blocks.f_50335_,
                        white, Blocks.f_50108_.m_49966_());
                case ELBAPH, ZOU -> palette(Blocks.f_50546_, Blocks.f_50000_,
                        Blocks.f_50005_, Blocks.f_50399_, Blocks.f_50107_, Blocks.f_50618_,
                        Blocks.f_50107_.m_49966_(), white);
                case KINGDOM, MARY_GEOISE -> palette(Blocks.f_50222_, Blocks.f_50222_,
                        Blocks.f_50225_, Blocks.f_50411_, Blocks.f_50108_, Blocks.f_50335_,
                        Blocks.f_50108_.m_49966_(), Blocks.f_50098_.m_49966_());
                case WHOLE_CAKE -> palette(Blocks.f_50496_, Blocks.f_50542_, Blocks.f_50496_,
                        Blocks.f_271301_, Blocks.f_50100_, Blocks.f_50145_,
                        Blocks.f_50100_.m_49966_(), white);
                case FISHMAN_ISLAND -> palette(Blocks.f_50378_, Blocks.f_50377_,
                        Blocks.f_50386_, Blocks.f_50384_, Blocks.f_50100_,
                        Blocks.f_50577_, Blocks.f_50097_.m_49966_(),
                        Blocks.f_50100_.m_49966_());
                case MARINE_BASE -> palette(Blocks.f_50470_, Blocks.f_50542_, Blocks.f_50545_,
                        Blocks.f_50405_, Blocks.f_50105_, Blocks.f_50075_,
                        white, Blocks.f_50105_.m_49966_());
                case EGGHEAD -> palette(Blocks.f_50472_, Blocks.f_50542_, Blocks.f_50545_,
                        Blocks.f_50650_, Blocks.f_50103_, Blocks.f_50261_,
                        white, Blocks.f_50103_.m_49966_());
                case PIRATE_HAVEN -> palette(Blocks.f_50741_, Blocks.f_50652_, Blocks.f_50745_,
                        Blocks.f_50399_, Blocks.f_50109_, Blocks.f_50618_,
                        Blocks.f_50109_.m_49966_(), Blocks.f_50453_.m_49966_());
                default -> palette(Blocks.f_50652_, Blocks.f_50652_, Blocks.f_50301_,
                        Blocks.f_50398_, Blocks.f_50098_, Blocks.f_50618_,
                        white, Blocks.f_50097_.m_49966_());
            };
        }

        private static Palette palette(Block paving, Block wall, Block accent, Block slab, Block canopy,
                                       Block crate, BlockState flag, BlockState emblem) {
            // Most slots are block types and are turned into their default states here. Flag and
            // emblem are passed in as ready-made states.
            BlockState roof = slab.m_49966_();
            // Une dalle de toit se pose toujours en bas.
            if (roof.m_61138_(SlabBlock.f_56353_)) roof = roof.m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM);
            return new Palette(paving.m_49966_(), wall.m_49966_(), accent.m_49966_(),
                    roof, canopy.m_49966_(), crate.m_49966_(), flag, emblem);
        }

    }

    // --------------------------------------------------------------------
    // L'état : un statut par parcelle, pour ne bâtir qu'une fois.
    // --------------------------------------------------------------------

    /** État enregistré : par site, les parcelles traitées et les parcelles bâties. */
    private static final class Data extends SavedData {
        /**
         * The key under which this data is stored and looked up.
         */
        private static final String NAME = "roadtolaughtale_villages";

        /** Sites : id → {parcelles traitées, parcelles bâties}. */
        final Map<String, long[]> sites = new HashMap<>();

        static Data get(ServerLevel level) {
            // The data is obtained through the server's saved data storage. It is read through
            // load if saved, or created empty otherwise.
            return level.m_7654_().m_129783_().m_8895_().m_164861_(Data::load, Data::new, NAME);
        }

        private static Data load(CompoundTag tag) {
            Data data = new Data();
            CompoundTag sites = tag.m_128469_("Sites");
            // Data saved under a rules version below RULES, currently 3, counts as old. A missing
            // version that reads as 0 counts as old too.
            boolean old = tag.m_128451_("Rules") < RULES;
            for (String id : sites.m_128431_()) {
                long[] s = sites.m_128467_(id);
                // Entries that do not hold exactly two longs are dropped.
                if (s.length != 2) continue;
                // Sous d'anciennes règles, les parcelles traitées mais non bâties
                // redeviennent à traiter.
                if (old) {
                    // Keeps only the handled bits that were also built. For example, handled 111
                    // and built 101 give 101, so lot 1 is attempted again.
                    s[HANDLED] &= s[BUILT];
                }
                data.sites.put(id, s);
            }
            // Flags the upgraded data as changed, so the masks are saved again with the current
            // RULES.
            if (old && !data.sites.isEmpty()) data.m_77762_();
            return data;
        }

        /**
         * Writes each site's two-long array under its id inside "Sites", and stamps the current
         * RULES, so the next load does not reopen lots again.
         */
        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            CompoundTag sites = new CompoundTag();
            this.sites.forEach(sites::m_128388_);
            tag.m_128365_("Sites", sites);
            tag.m_128405_("Rules", RULES);
            return tag;
        }
    }
}
