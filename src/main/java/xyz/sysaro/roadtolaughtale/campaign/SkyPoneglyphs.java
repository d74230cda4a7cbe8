package xyz.sysaro.roadtolaughtale.campaign;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.blocks.LorePoneglyphBlock;
import xyz.sysaro.roadtolaughtale.compat.SkyIslandCompat;
import xyz.sysaro.roadtolaughtale.data.CampaignWorldData;
import xyz.sysaro.roadtolaughtale.init.RTLBlocks;
import xyz.sysaro.roadtolaughtale.story.LorePoneglyph;
import xyz.sysaro.roadtolaughtale.world.features.Monolith;

/**
 * Pose les steles d'histoire dans la Shandora de Sky Island.
 *
 * Paresseux, par structure : a chaque tick, repere la Shandora ou se trouve le joueur. Une fois par structure, marquee faite dans les donnees du monde.
 */
public final class SkyPoneglyphs {

    /** Fragments portes par les steles, dans l'ordre. */
    private static final LorePoneglyph[] STONES = {
            LorePoneglyph.VOICE_OF_ALL_THINGS,
            LorePoneglyph.URANUS
    };

    /**
     * Two steles conflict only when they are closer than 9 blocks on both X and Z, so 9 apart
     * along one axis is enough.
     */
    private static final int SPACING = 9;
    /**
     * Largest ring radius searched. Rings step by 2, so 0, 2, ..., 24 gives 13 rings.
     */
    private static final int SEARCH = 24;
    /**
     * On the sixth failed attempt for the same structure, the structure is marked done without any
     * stele.
     */
    private static final int MAX_FAILURES = 6;

    private SkyPoneglyphs() {
    }

    public static void tick(ServerPlayer player) {
        // Spectators never trigger placement, and nothing is looked up outside the Sky Island
        // dimension.
        if (!SkyIslandCompat.isLoaded() || !SkyIslandCompat.isSkypiea(player.m_9236_()) || player.m_5833_()) {
            return;
        }
        ServerLevel level = player.m_284548_();
        StructureStart start = SkyIslandCompat.startAt(
                level, player.m_20183_(), SkyIslandCompat.SHANDORA, false);
        if (start == null) {
            return;
        }
        // The key is the dimension id plus the chunk coordinates of the structure start, e.g.
        // "dim|3,-7". Each Shandora is tracked separately, and the key persists across ticks and
        // restarts through the world data.
        String key = level.m_46472_().m_135782_() + "|"
                + start.m_163625_().f_45578_ + ","
                + start.m_163625_().f_45579_;
        CampaignWorldData data = CampaignWorldData.get(level.m_7654_());
        // This one check covers both cases: steles already placed, and attempts given up.
        if (data.hasSkyStones(key)) {
            return;
        }
        if (place(level, start.m_73601_())) {
            data.markSkyStones(key);
            RoadToLaughTale.LOGGER.info("Steles d'histoire posees dans la Shandora de Sky Island ({}).", key);
        } else if (data.failSkyStones(key) >= MAX_FAILURES) {
            // Trop d'echecs : on oublie cette Shandora plutot que de reessayer a chaque tick.
            data.markSkyStones(key);
            RoadToLaughTale.LOGGER.warn("Aucun emplacement pour les steles dans la Shandora {} : abandon.", key);
        }
    }

    /** @return true si toutes les steles ont ete posees (et donc a ne plus retenter). */
    private static boolean place(ServerLevel level, BoundingBox box) {
        BlockPos center = box.m_162394_();
        List<BlockPos> spots = new ArrayList<>();
        // Every spot is chosen before any block is placed, so a failure halfway changes nothing in
        // the world and the next tick starts over.
        for (int i = 0; i < STONES.length; i++) {
            BlockPos spot = findSpot(level, box, center, spots);
            if (spot == null) {
                return false;
            }
            spots.add(spot);
        }
        for (int i = 0; i < STONES.length; i++) {
            BlockPos spot = spots.get(i);
            BlockState stele = RTLBlocks.LORE_PONEGLYPH.get().m_49966_()
                    .m_61124_(LorePoneglyphBlock.LORE, STONES[i].ordinal());
            Direction front = facing(spot, center);
            Monolith.place(level, spot, Monolith.Spec.lore(stele, front));
        }
        return true;
    }

    /** La stele regarde le centre de la Shandora. */
    private static Direction facing(BlockPos from, BlockPos to) {
        int dx = to.m_123341_() - from.m_123341_();
        int dz = to.m_123343_() - from.m_123343_();
        // Only a spot exactly at the centre reaches this, and ring 0 can produce one; it then
        // faces south.
        if (dx == 0 && dz == 0) {
            return Direction.SOUTH;
        }
        // When |dx| equals |dz|, the Z axis wins. With dx 3 and dz -3 the stele faces north.
        return Math.abs(dx) > Math.abs(dz)
                ? (dx > 0 ? Direction.EAST : Direction.WEST)
                : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
    }

    /** Cercles concentriques depuis le centre : premier emplacement eloigne des autres steles et sur terre ferme. */
    @Nullable
    private static BlockPos findSpot(ServerLevel level, BoundingBox box, BlockPos center, List<BlockPos> avoid) {
        // Ring 0 samples only the centre; ring r samples 2r angles, so ring 24 tries 48 columns.
        // On small rings, rounding can give the same column twice, and it is simply tested again.
        for (int ring = 0; ring <= SEARCH; ring += 2) {
            int steps = Math.max(1, ring * 2);
            for (int k = 0; k < steps; k++) {
                double angle = 2.0 * Math.PI * k / steps;
                int x = center.m_123341_() + (int) Math.round(Math.cos(angle) * ring);
                int z = center.m_123343_() + (int) Math.round(Math.sin(angle) * ring);
                // The distance test comes first because it reads no blocks.
                if (tooClose(x, z, avoid)) {
                    continue;
                }
                int floor = floor(level, box, x, z);
                if (floor == Integer.MIN_VALUE || !clear(level, x, floor, z)) {
                    continue;
                }
                return new BlockPos(x, floor, z);
            }
        }
        return null;
    }

    private static boolean tooClose(int x, int z, List<BlockPos> avoid) {
        for (BlockPos other : avoid) {
            if (Math.abs(other.m_123341_() - x) < SPACING && Math.abs(other.m_123343_() - z) < SPACING) {
                return true;
            }
        }
        return false;
    }

    /**
     * Y de surface a (x, z) dans la Shandora : le bloc solide le plus HAUT de la colonne, et non le premier trouve en remontant. Les nuages, les fluides et les blocs remplacables sont exclus ; les chunks non charges rendent une sentinelle.
     */
    private static int floor(ServerLevel level, BoundingBox box, int x, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, 0, z);
        if (!level.m_46805_(pos)) {
            return Integer.MIN_VALUE;
        }
        // The scan runs from 4 blocks above the box down to 4 below it, clamped to 8 below the
        // build limit and 1 above the world bottom.
        int top = Math.min(box.m_162400_() + 4, level.m_151558_() - 8);
        int bottom = Math.max(box.m_162396_() - 4, level.m_141937_() + 1);
        // Scanning downward makes the highest qualifying block win. The value returned is the Y
        // just above it, where the stele's base sits.
        for (int y = top; y >= bottom; y--) {
            pos.m_142448_(y);
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_() || !state.m_60819_().m_76178_() || isCloud(state)
                    || state.m_204336_(BlockTags.f_13035_) || state.m_247087_()) {
                continue;
            }
            if (state.m_60783_(level, pos, Direction.UP)) {
                return y + 1;
            }
        }
        // The caller checks for this sentinel; it must never be a real Y.
        return Integer.MIN_VALUE;
    }

    /**
     * La zone 5x5 doit etre degagee sur 7 blocs de haut ET posee sur du solide plein, deja charge, qui n'est ni un nuage ni un bloc-entite.
     */
    private static boolean clear(ServerLevel level, int x, int floor, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The footprint is 5x5 centred on the spot, x-2..x+2 and z-2..z+2.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                pos.m_122178_(x + dx, floor - 1, z + dz);
                // An edge column can lie in a neighbouring chunk. If that chunk is unloaded, the
                // spot is rejected instead of being read.
                if (!level.m_46805_(pos)) {
                    return false;
                }
                BlockState ground = level.m_8055_(pos);
                if (!ground.m_60783_(level, pos, Direction.UP)
                        || isCloud(ground) || level.m_7702_(pos) != null) {
                    return false;
                }
                // The seven blocks above the ground must each be air or replaceable, with no fluid
                // and no block entity.
                for (int dy = 0; dy < 7; dy++) {
                    pos.m_122178_(x + dx, floor + dy, z + dz);
                    BlockState state = level.m_8055_(pos);
                    if (level.m_7702_(pos) != null
                            || (!state.m_60795_() && !state.m_247087_())
                            || !state.m_60819_().m_76178_()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** Les nuages sont reconnus par leur nom de registre. */
    private static boolean isCloud(BlockState state) {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        // Only the path is matched, so a block from any namespace whose path contains "cloud"
        // counts.
        return id != null && id.m_135815_().contains("cloud");
    }
}
