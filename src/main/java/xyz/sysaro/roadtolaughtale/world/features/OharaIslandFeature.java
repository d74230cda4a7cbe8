package xyz.sysaro.roadtolaughtale.world.features;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

import xyz.sysaro.roadtolaughtale.blocks.LorePoneglyphBlock;
import xyz.sysaro.roadtolaughtale.compat.OmpWorldCompat;
import xyz.sysaro.roadtolaughtale.config.RTLConfig;
import xyz.sysaro.roadtolaughtale.init.RTLBlocks;
import xyz.sysaro.roadtolaughtale.init.RTLLootTables;
import xyz.sysaro.roadtolaughtale.story.LorePoneglyph;

/**
 * The Ohara island, built column by column: a low dome of ground, the ruined
 * trunk of Ohara's great tree around the hollowed library, a stairway down to
 * the buried vault beneath it, and scorched ground out toward the shore.
 * Heights come from {@link OharaLayout#surfaceAt}.
 */
public class OharaIslandFeature extends Feature<NoneFeatureConfiguration> {

    /** Beyond this radius lies the scorched ground. */
    private static final double TRUNK_OUTER = 11.5D;
    /** Inside this radius lies the library. */
    private static final double TRUNK_INNER = 9.0D;
    /** How far the vault floor lies below the core floor. */
    private static final int VAULT_DEPTH = 7;

    public OharaIslandFeature() {
        super(NoneFeatureConfiguration.f_67815_);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        // With the config switch off, no chunk places anything and the placement reports false.
        if (!RTLConfig.spawnOhara()) {
            return false;
        }
        // With OMP present, Ohara is not generated.
        if (OmpWorldCompat.isAvailable()) {
            return false;
        }
        WorldGenLevel level = ctx.m_159774_();
        long seed = level.m_7328_();
        // The center comes from the generator and random state this placement runs with.
        // OharaLayout caches it, so only the first chunk pays for the full resolve.
        int[] center = OharaLayout.center(seed, ctx.m_159775_(), level.m_6018_().m_7726_().m_214994_(), level);

        ChunkPos chunk = new ChunkPos(ctx.m_159777_());
        int minX = chunk.m_45604_();
        int minZ = chunk.m_45605_();
        // Chunks more than RADIUS + 2 blocks from the center are skipped before any column work.
        if (!OharaLayout.chunkTouches(minX, minZ, center[0], center[1])) {
            return false;
        }

        // Every block choice below is a hash of seed and column, not of chunk order; only the
        // chest loot draws on the shared random source.
        for (int ox = 0; ox < 16; ox++) {
            for (int oz = 0; oz < 16; oz++) {
                column(level, ctx.m_225041_(), seed, center[0], center[1], minX + ox, minZ + oz);
            }
        }
        return true;
    }

    private void column(WorldGenLevel level, RandomSource rnd, long seed, int cx, int cz, int x, int z) {
        int top = OharaLayout.surfaceAt(seed, cx, cz, x, z);
        // MIN_VALUE marks a column beyond RADIUS; such columns stay untouched.
        if (top == Integer.MIN_VALUE) {
            return;
        }

        FeatureTerrain.clearAbove(level, x, z, top, 40);

        int dx = x - cx;
        int dz = z - cz;
        double r = Math.sqrt((double) dx * dx + (double) dz * dz);

        ground(level, seed, x, z, top, r);

        // The floor is the same fixed height for every column, 64 + 7 = 71. It equals the surface
        // wherever the eroded radius is within CORE_RADIUS, which covers every trunk and library
        // column (r <= 11.5 gives e <= 15).
        int floor = OharaLayout.coreY();
        // Radius bands: above 11.5 is scorched ground, 9 to 11.5 is trunk, below 9 is library.
        if (r > TRUNK_OUTER) {
            scorchedGround(level, seed, x, z, top, r);
        } else if (r >= TRUNK_INNER) {
            trunk(level, seed, x, z, floor, dx, dz, r);
        } else {
            library(level, seed, x, z, floor, dx, dz, r);
        }
        // The vault runs last for every column, so inside its footprint it overwrites the trunk's
        // lowest block. Worked example: the vault ceiling at 64 + 5 = 69 equals floor - 2.
        vault(level, rnd, seed, x, z, floor, dx, dz);
    }

    private void ground(WorldGenLevel level, long seed, int x, int z, int top, double r) {
        // With RADIUS 54, the shore band is r > 46, and scorchedGround leaves that band bare too.
        boolean shore = r > OharaLayout.RADIUS - 8.0D;
        double h = RoadIslandLayout.hash01(seed, x, z, 80);
        BlockState surface;
        if (shore) {
            surface = h < 0.35D ? Blocks.f_49994_.m_49966_() : Blocks.f_49992_.m_49966_();
        } else if (h < 0.12D) {
            surface = Blocks.f_50730_.m_49966_();
        } else if (h < 0.34D) {
            surface = Blocks.f_50599_.m_49966_();
        } else {
            surface = Blocks.f_50546_.m_49966_();
        }
        level.m_7731_(new BlockPos(x, top, z), surface, 2);
        FeatureTerrain.fillBelow(level, x, z, top, Blocks.f_50493_.m_49966_());
    }

    private void scorchedGround(WorldGenLevel level, long seed, int x, int z, int top, double r) {
        if (r > OharaLayout.RADIUS - 8.0D) {
            return;
        }
        double h = RoadIslandLayout.hash01(seed, x, z, 81);
        BlockPos pos = new BlockPos(x, top + 1, z);
        // Splits of the hash: 5.5% one block, 2% a stack, 1.5% a single other block, and the rest
        // nothing.
        if (h < 0.055D) {
            level.m_7731_(pos, Blocks.f_50036_.m_49966_(), 2);
        } else if (h < 0.075D) {
            // If hash01 lies in [0, 1), the stack is 2, 3 or 4 high.
            int stack = 2 + (int) (RoadIslandLayout.hash01(seed, x, z, 82) * 3.0D);
            for (int i = 0; i < stack; i++) {
                // Only the top block of the stack differs from the rest.
                BlockState b = i + 1 >= stack
                        ? Blocks.f_50730_.m_49966_()
                        : Blocks.f_50004_.m_49966_();
                level.m_7731_(pos.m_6630_(i), b, 2);
            }
        } else if (h < 0.09D) {
            level.m_7731_(pos, Blocks.f_50730_.m_49966_(), 2);
        }
    }

    /**
     * Ohara's great tree, ruined: a ring of wood around the library, darker
     * toward its outer edge. On the +z side a doorway is cut through just
     * above the floor.
     */
    private void trunk(WorldGenLevel level, long seed, int x, int z, int floor, int dx, int dz, double r) {
        // This is a three-wide cut (|dx| <= 1) through the ring where dz > 6, leaving a gap three
        // blocks high at floor + 1 to floor + 3.
        boolean toVault = dz > 6 && Math.abs(dx) <= 1;

        // The trunk height varies per column from 9 to 15 above the floor.
        int height = 9 + (int) (RoadIslandLayout.hash01(seed, x, z, 83) * 7.0D);
        BlockState bark = Blocks.f_50730_.m_49966_();
        BlockState fresh = RoadIslandLayout.hash01(seed, x, z, 84) < 0.35D
                ? bark
                : Blocks.f_50004_.m_49966_();
        // The outer 1.2 blocks of the ring (r >= 10.3) are always bark; inner ring columns are
        // bark 35% of the time.
        boolean livingVein = r >= TRUNK_OUTER - 1.2D;
        BlockState wood = livingVein ? bark : fresh;

        // The trunk starts at floor - 2, the same height as the vault ceiling.
        for (int y = floor - 2; y <= floor + height; y++) {
            if (toVault && y > floor && y <= floor + 3) {
                level.m_7731_(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_(), 2);
            } else {
                level.m_7731_(new BlockPos(x, y, z), wood, 2);
            }
        }
    }

    /**
     * The ruined library inside the trunk: the space above the floor is
     * hollowed out, a stairway on the +x axis leads down to the vault, the
     * floor is a mix of tiles, rows at |dz| 3 and 6 hold surviving remains
     * and the rest is strewn with debris.
     */
    private void library(WorldGenLevel level, long seed, int x, int z, int floor, int dx, int dz, double r) {
        // Hollow out everything above the floor.
        for (int y = floor + 1; y <= floor + 16; y++) {
            BlockPos wall = new BlockPos(x, y, z);
            if (!level.m_8055_(wall).m_60795_()) {
                level.m_7731_(wall, Blocks.f_50016_.m_49966_(), 2);
            }
        }

        // The stairway along +x, descending toward the vault opening, with
        // solid sides at |dz| == 2.
        if (Math.abs(dz) <= 1 && dx >= 2 && dx <= 8) {
            // Each block outward is one step higher: dx 2 gives floor - 7, the vault floor, and dx
            // 8 gives floor - 1.
            int stairY = floor - (9 - dx);
            level.m_7731_(new BlockPos(x, stairY, z), Blocks.f_50222_.m_49966_(), 2);
            // This clears the well up to floor + 1, and the return keeps tiles and debris out of
            // it.
            for (int y = stairY + 1; y <= floor + 1; y++) {
                level.m_7731_(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_(), 2);
            }
            return;
        }
        // The side walls have no return, so the tile below still replaces their top block at floor
        // height.
        if (Math.abs(dz) == 2 && dx >= 2 && dx <= 8) {
            int stairY = floor - (9 - dx);
            for (int y = stairY; y <= floor; y++) {
                level.m_7731_(new BlockPos(x, y, z), Blocks.f_50222_.m_49966_(), 2);
            }
        }

        // Tile split: 30%, 15%, 10%, then 45% for the last kind.
        double h = RoadIslandLayout.hash01(seed, x, z, 85);
        BlockState tile;
        if (h < 0.30D) {
            tile = Blocks.f_50224_.m_49966_();
        } else if (h < 0.45D) {
            tile = Blocks.f_50223_.m_49966_();
        } else if (h < 0.55D) {
            tile = Blocks.f_50387_.m_49966_();
        } else {
            tile = Blocks.f_50222_.m_49966_();
        }
        level.m_7731_(new BlockPos(x, floor, z), tile, 2);

        BlockPos above = new BlockPos(x, floor + 1, z);
        // Surviving remains along the rows at |dz| 3 and 6.
        int az = Math.abs(dz);
        // These rows never meet the stairway, which only spans |dz| <= 2. Remains: under 0.16 two
        // high, under 0.30 one high, under 0.62 the other block, else nothing. Debris is never
        // added here.
        if ((az == 3 || az == 6) && Math.abs(dx) <= 6) {
            double roll = RoadIslandLayout.hash01(seed, x, z, 86);
            if (roll < 0.30D) {
                level.m_7731_(above, Blocks.f_50078_.m_49966_(), 2);
                if (roll < 0.16D) {
                    level.m_7731_(above.m_7494_(), Blocks.f_50078_.m_49966_(), 2);
                }
            } else if (roll < 0.62D) {
                level.m_7731_(above, Blocks.f_50730_.m_49966_(), 2);
            }
            return;
        }

        // Scattered debris, with the odd lantern away from the center.
        double debris = RoadIslandLayout.hash01(seed, x, z, 87);
        if (debris < 0.06D) {
            level.m_7731_(above, Blocks.f_50730_.m_49966_(), 2);
        } else if (debris < 0.09D) {
            level.m_7731_(above, Blocks.f_50033_.m_49966_(), 2);
        } else if (debris < 0.10D && r > 4.0D) {
            level.m_7731_(above, Blocks.f_50681_.m_49966_(), 2);
        }
    }

    /**
     * The buried vault: a walled room below the library, open at dx == 2
     * toward the stairway, holding the {@link LorePoneglyph#ERASURE} stele,
     * two loot chests and hanging lanterns.
     */
    private void vault(WorldGenLevel level, RandomSource rnd, long seed, int x, int z, int floor, int dx, int dz) {
        int vaultFloor = floor - VAULT_DEPTH;
        int vaultCeiling = vaultFloor + 5;
        // The room is 11 by 11 (dx -9..1, |dz| <= 5); the shell is the ring one block wider on
        // every side.
        boolean room = dx >= -9 && dx <= 1 && Math.abs(dz) <= 5;
        boolean shell = (dx == -10 || dx == 2 || Math.abs(dz) == 6) && dx >= -10 && dx <= 2 && Math.abs(dz) <= 6;

        if (shell) {
            // This gap is where the stairway lands: at dx 2 the stair sits on the vault floor, and
            // returning keeps it and the open well.
            if (dx == 2 && Math.abs(dz) <= 1) {
                return;
            }
            for (int y = vaultFloor; y <= vaultCeiling; y++) {
                // The hash ignores y, so each wall column is one material from bottom to top.
                BlockState wall = RoadIslandLayout.hash01(seed, x, z, 88) < 0.25D
                        ? Blocks.f_50224_.m_49966_()
                        : Blocks.f_50222_.m_49966_();
                level.m_7731_(new BlockPos(x, y, z), wall, 2);
            }
            return;
        }
        if (!room) {
            return;
        }

        // floor and ceiling
        level.m_7731_(new BlockPos(x, vaultFloor, z),
                RoadIslandLayout.hash01(seed, x, z, 89) < 0.3D
                        ? Blocks.f_50387_.m_49966_()
                        : Blocks.f_50222_.m_49966_(), 2);
        // The interior air is four blocks high, vaultFloor + 1 to vaultFloor + 4.
        for (int y = vaultFloor + 1; y <= vaultCeiling - 1; y++) {
            level.m_7731_(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_(), 2);
        }
        level.m_7731_(new BlockPos(x, vaultCeiling, z), Blocks.f_50222_.m_49966_(), 2);

        if (dx == -8 && Math.abs(dz) <= 1) {
            // the ERASURE stele
            BlockState stele = RTLBlocks.LORE_PONEGLYPH.get().m_49966_()
                    .m_61124_(LorePoneglyphBlock.LORE, LorePoneglyph.ERASURE.ordinal());
            // The stele is three columns wide (dz -1..1) and fills the full interior height.
            for (int y = vaultFloor + 1; y <= vaultFloor + 4; y++) {
                level.m_7731_(new BlockPos(x, y, z), stele, 2);
            }
            return;
        }
        // Two chests, at dz -4 and +4; their loot seed is the only input not taken from the hash.
        if (dx == -4 && Math.abs(dz) == 4) {
            BlockPos chest = new BlockPos(x, vaultFloor + 1, z);
            level.m_7731_(chest, Blocks.f_50087_.m_49966_(), 2);
            RandomizableContainerBlockEntity.m_222766_(level, rnd, chest, RTLLootTables.OHARA);
            return;
        }
        // Four lanterns, one below the ceiling, in columns clear of the chests and the stele.
        if ((dx == -7 || dx == -3) && Math.abs(dz) == 4) {
            level.m_7731_(new BlockPos(x, vaultCeiling - 1, z),
                    Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true),
                    2);
        }
    }
}
