/*
 * Builds a two-level world in two passes. The async column pass lays a layered ocean up to Y 62 in
 * every column. Inside a noisy circle around SkyRealm.center() it also adds a cloud bed with a
 * sheet of water on top. The decoration pass then converts each column of the chunk to StoryPlan
 * (u, v) coordinates, and the first feature helper that matches draws that column; columns no
 * helper claims may get cloud mounds, and StoryIslandBuilder.buildSky runs last. All variation
 * comes from stateless integer hashes of world coordinates, so values agree across chunk seams.
 * Height and column queries reuse the same edge test but ignore decoration.
 */
package xyz.sysaro.roadtolaughtale.world.gen;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import xyz.sysaro.roadtolaughtale.world.SkyRealm;
import xyz.sysaro.roadtolaughtale.world.features.StoryIslandBuilder;
import xyz.sysaro.roadtolaughtale.world.features.StoryPlan;

/**
 * The sky realm: a plain ocean below, and high above it a ring of cloud sea
 * (cloud bed at Y 195-199, water up to Y 204) around the realm's center.
 * Gate, towns, Shandia, the shrine, the milky roads and the yard are drawn
 * column by column on top of it from the story plan.
 *
 * <p>All noise is deterministic and seam-free (world coordinates).
 */
public class SkySeaChunkGenerator extends ChunkGenerator {

    /**
     * Serializes the generator as a single "biome_source" field, read through the inherited
     * f_62137_ and rebuilt with the one-argument constructor; nothing else is stored, so all other
     * state must come from coordinates and SkyRealm.
     */
    public static final Codec<SkySeaChunkGenerator> CODEC = RecordCodecBuilder.create(
            instance -> instance.group(BiomeSource.f_47888_.fieldOf("biome_source").forGetter(gen -> gen.f_62137_))
                    .apply(instance, SkySeaChunkGenerator::new));

    /**
     * Vertical span Y 0 to 319; m_214184_ sizes its column array from HEIGHT, and m_142062_ and
     * m_6331_ report these two values.
     */
    public static final int MIN_Y = 0;
    public static final int HEIGHT = 320;

    /**
     * Ocean layers: y 0 is one block, 1–36 another, 37–40 the floor layer and 41–62 water. The
     * cloud bed ends at 199 with water at 200–204; BED_LOW is only the nominal bottom, since noise
     * lowers it by up to 3 and interior thickening by up to 14 more.
     */
    private static final int OCEAN_FLOOR = 40;
    private static final int OCEAN_TOP = 62;        // ocean surface
    private static final int BED_LOW = 195;         // lowest cloud bed
    private static final int BED_TOP = 199;
    private static final int WATER_TOP = 204;

    /**
     * Shared default states reused by every drawing helper, which pick among them with position
     * hashes; the town stall canopies also use CLOUD's block directly.
     */
    private static final BlockState CLOUD = Blocks.f_50041_.m_49966_();
    private static final BlockState SNOW = Blocks.f_50127_.m_49966_();
    private static final BlockState WATER = Blocks.f_49990_.m_49966_();
    private static final BlockState QUARTZ = Blocks.f_50333_.m_49966_();
    private static final BlockState PILLAR = Blocks.f_50283_.m_49966_();
    private static final BlockState GOLD = Blocks.f_50074_.m_49966_();
    private static final BlockState LANTERN = Blocks.f_50386_.m_49966_();
    private static final BlockState WHITE = Blocks.f_50542_.m_49966_();
    private static final BlockState GLASS = Blocks.f_50203_.m_49966_();
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();
    /**
     * Indexed by (town + house) % 5, so consecutive houses in a town, and the same house index in
     * different towns, get different roof blocks.
     */
    private static final BlockState[] ROOFS = {
            Blocks.f_50545_.m_49966_(), Blocks.f_50496_.m_49966_(), Blocks.f_50494_.m_49966_(),
            Blocks.f_50495_.m_49966_(), Blocks.f_50543_.m_49966_()
    };
    /**
     * Stall canopies pick (town + stall) % 4, so the four stalls of one town all differ.
     */
    private static final BlockState[] WOOLS = {
            Blocks.f_50097_.m_49966_(), Blocks.f_50100_.m_49966_(), Blocks.f_50098_.m_49966_(),
            Blocks.f_50042_.m_49966_()
    };
    /**
     * Stall goods use the same (town + stall) % 4 rotation as the canopies.
     */
    private static final BlockState[] GOODS = {
            Blocks.f_50186_.m_49966_(), Blocks.f_50133_.m_49966_(), Blocks.f_50335_.m_49966_(),
            Blocks.f_50720_.m_49966_()
    };

    /**
     * Plan-space radii of the yard's inner and outer coasts before noise (±7 and ±15), and the
     * half-angle in radians around +u where the ring stays open; see yardInfo.
     */
    private static final double YARD_IN = 124.0;
    private static final double YARD_OUT = 208.0;
    private static final double YARD_MOUTH = 0.8;

    public SkySeaChunkGenerator(BiomeSource biomeSource) {
        super(biomeSource);
    }

    /**
     * Returns CODEC so the generator is saved with the biome source it was built from.
     */
    @Override
    protected Codec<? extends ChunkGenerator> m_6909_() {
        return CODEC;
    }

    /**
     * Carving does nothing, so the bed and ocean layers stay exactly as the column pass wrote
     * them.
     */
    @Override
    public void m_213679_(WorldGenRegion region, long seed, RandomState random, BiomeManager biomes,
            StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step) {
    }

    /**
     * No separate surface step: the column pass already writes the final blocks.
     */
    @Override
    public void m_214194_(WorldGenRegion region, StructureManager structures, RandomState random,
            ChunkAccess chunk) {
    }

    /**
     * No mobs are placed during generation.
     */
    @Override
    public void m_6929_(WorldGenRegion region) {
    }

    /**
     * This generator offers an empty spawn list for every biome, category and position.
     */
    @Override
    public WeightedRandomList<MobSpawnSettings.SpawnerData> m_223133_(Holder<Biome> biome,
            StructureManager structures, MobCategory category, BlockPos pos) {
        return WeightedRandomList.m_146332_();
    }

    /**
     * Total height, 320.
     */
    @Override
    public int m_6331_() {
        return HEIGHT;
    }

    /**
     * Reports 205, one above the cloud water at WATER_TOP, rather than the lower ocean's surface
     * at 62.
     */
    @Override
    public int m_6337_() {
        return WATER_TOP + 1;
    }

    /**
     * Bottom of the world, 0.
     */
    @Override
    public int m_142062_() {
        return MIN_Y;
    }

    // --- deterministic value noise (plain integer hashes, no RandomState) ---

    private static double hash(int x, int z, int salt) {
        // The three inputs are multiplied by large odd constants and combined with xor, then mixed
        // by xorshift-multiply rounds. Equal inputs always give equal outputs on any chunk or
        // thread, and different salts keep separate uses independent.
        long h = x * -7046029254386353131L;
        h ^= z * 1609587929392839161L;
        h ^= salt * 2870177450012600261L;
        h = (h ^ (h >>> 33)) * -49064778989728563L;
        h = (h ^ (h >>> 33)) * -4265267296055464877L;
        h = h ^ (h >>> 33);
        // The top 53 bits divided by 2^53 give an exactly representable double in [0, 1).
        return (h >>> 11) / (double) (1L << 53); // [0, 1)
    }

    /** Smoothed value noise in [0, 1]. */
    private static double noise(int x, int z, int cell, int salt) {
        // gx, gz is the grid cell holding the point; floorDiv keeps negatives continuous, e.g. x =
        // -1 with cell 12 gives gx = -1 and fx = 11/12 rather than gx = 0.
        int gx = Math.floorDiv(x, cell);
        int gz = Math.floorDiv(z, cell);
        double fx = (double) (x - gx * cell) / cell;
        double fz = (double) (z - gz * cell) / cell;
        // Smoothstep 3t² - 2t³ flattens the slope at cell borders so no creases show; fx 0.25
        // becomes 0.15625.
        fx = fx * fx * (3 - 2 * fx);
        fz = fz * fz * (3 - 2 * fz);
        double a = hash(gx, gz, salt);
        double b = hash(gx + 1, gz, salt);
        double c = hash(gx, gz + 1, salt);
        double d = hash(gx + 1, gz + 1, salt);
        // Bilinear blend of the four corner hashes; as a weighted average it stays inside [0, 1).
        return (a + (b - a) * fx) * (1 - fz) + (c + (d - c) * fx) * fz;
    }

    /**
     * Signed distance to the outer edge of the white sea (<= 0 = cloud).
     * Radius = cloudR + 50*(noise - 0.5), in [cloudR - 25, cloudR + 25].
     */
    private static double edge(int x, int z, @Nullable int[] center) {
        // With no realm center the whole world counts as deep inside (-100), so every column gets
        // a thickened bed and, given a plan, passes the decoration depth test.
        if (center == null) {
            return -100.0;
        }
        double dx = x - center[0];
        double dz = z - center[1];
        // Distance from the center minus a radius that wobbles on 60-block cells; e.g. noise 0.7
        // at a point 30 blocks past cloudR gives 30 - 10 = 20, which is outside.
        return Math.sqrt(dx * dx + dz * dz) - SkyRealm.cloudR() - (noise(x, z, 60, 51) - 0.5) * 50.0;
    }

    @Override
    public CompletableFuture<ChunkAccess> m_213974_(Executor executor, Blender blender, RandomState random,
            StructureManager structures, ChunkAccess chunk) {
        // Read once per chunk before the task is queued, so all 256 columns use the same center;
        // the task runs on the executor from Util.m_183991_, not on the executor argument.
        int[] center = SkyRealm.center();
        return CompletableFuture.supplyAsync(() -> {
            ChunkPos chunkPos = chunk.m_7697_();
            int baseX = chunkPos.m_45604_();
            int baseZ = chunkPos.m_45605_();
            Heightmap oceanFloor = chunk.m_6005_(Heightmap.Types.OCEAN_FLOOR_WG);
            Heightmap worldSurface = chunk.m_6005_(Heightmap.Types.WORLD_SURFACE_WG);
            // Highest section index any write here reaches: rim columns go up to WATER_TOP + 2 =
            // 206. Sections 0..high get m_62981_ before writing and m_63006_ in the finally block,
            // so the pairing holds even if a write throws.
            int high = chunk.m_151564_(WATER_TOP + 2); // section of the highest cloud block
            for (int i = 0; i <= high; i++) {
                chunk.m_183278_(i).m_62981_();
            }
            try {
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        int wx = baseX + x;
                        int wz = baseZ + z;
                        // --- the ocean below: bedrock, stone, a sand floor and the sea ---
                        for (int y = 0; y <= OCEAN_TOP; y++) {
                            // Ocean layers for this column. Each block goes into the section whose
                            // index m_151564_ returns, at row y & 15 within that section, and is
                            // recorded in both heightmaps as it is placed.
                            BlockState state = y == MIN_Y ? Blocks.f_50752_.m_49966_()
                                    : y < OCEAN_FLOOR - 3 ? Blocks.f_50069_.m_49966_()
                                    : y <= OCEAN_FLOOR ? Blocks.f_49992_.m_49966_()
                                    : WATER;
                            chunk.m_183278_(chunk.m_151564_(y)).m_62991_(x, y & 15, z, state, false);
                            oceanFloor.m_64249_(x, y, z, state);
                            worldSurface.m_64249_(x, y, z, state);
                        }
                        // Columns with out > 0 keep only the ocean; the sky above them stays
                        // empty.
                        double out = edge(wx, wz, center);
                        if (out > 0.0) {
                            continue; // open sky outside the white sea
                        }
                        // The outer 5 blocks inside the edge form the rim.
                        boolean rim = out > -5.0;
                        // Bed bottom: 195, lowered by 0–3 from fine noise and, away from the rim,
                        // by -out/6 capped at 14. For out = -30 and noise 0.6 this is 195 - 2 - 5
                        // = 188, giving bed 188–199 and water 200–204. Rim columns skip the
                        // thickening and rise to 206 as cloud only, walling the water in.
                        int under = BED_LOW - (int) (noise(wx, wz, 12, 3) * 4.0) - (rim ? 0 : (int) Math.min(14.0, -out / 6.0));
                        int top = rim ? WATER_TOP + 2 : WATER_TOP;
                        for (int y = under; y <= top; y++) {
                            // A per-block hash with salt 4 turns about a quarter of the bed into
                            // SNOW; adding y to x varies the pick along the height.
                            BlockState state = y > BED_TOP && !rim ? WATER
                                    : hash(wx + y, wz, 4) < 0.25 ? SNOW : CLOUD;
                            LevelChunkSection section = chunk.m_183278_(chunk.m_151564_(y));
                            section.m_62991_(x, y & 15, z, state, false);
                            oceanFloor.m_64249_(x, y, z, state);
                            worldSurface.m_64249_(x, y, z, state);
                        }
                    }
                }
            } finally {
                for (int i = 0; i <= high; i++) {
                    chunk.m_183278_(i).m_63006_();
                }
            }
            return chunk;
        }, Util.m_183991_());
    }

    @Override
    public void m_213609_(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
        // Decoration pass: edits the level column by column in world coordinates.
        ChunkPos pos = chunk.m_7697_();
        // The plan may be null; then every column gets only full-strength mounds and buildSky is
        // skipped.
        StoryPlan plan = SkyRealm.plan(level.m_6018_().m_7654_());
        int[] center = SkyRealm.center();
        // Covers all 16×16 world columns of the chunk; both bounds are inclusive.
        for (int x = pos.m_45604_(); x <= pos.m_45608_(); x++) {
            for (int z = pos.m_45605_(); z <= pos.m_45609_(); z++) {
                if (plan == null) {
                    // without a plan: cloud mounds only
                    mound(level, x, z, 1.0);
                    continue;
                }
                // Features are drawn only at least 12 blocks inside the noisy edge, keeping them
                // off the rim and open sky.
                if (edge(x, z, center) > -12.0) {
                    continue; // only well inside the white sea
                }
                // Plan-space coordinates; every feature position below is given in (u, v).
                int u = plan.u(x, z);
                int v = plan.v(x, z);
                // The order sets priority: the first helper that returns true owns the column and
                // the later ones never run, so a gate column inside the yard ring gets no yard
                // terrain.
                if (gate(level, x, z, u, v)) {
                    continue;
                }
                if (cloudEnd(level, x, z, u, v)) {
                    continue;
                }
                if (shandia(level, x, z, u, v)) {
                    continue;
                }
                if (shrine(level, x, z, u, v)) {
                    continue;
                }
                if (town(level, plan, x, z, u, v)) {
                    continue;
                }
                if (milkyRoad(level, x, z, u, v)) {
                    continue;
                }
                if (yard(level, plan, x, z, u, v)) {
                    continue;
                }
                // cloud mounds outside the plan, fading in past r = 140
                double r = Math.sqrt((double) u * u + (double) v * v);
                // The channel (u 91–239, |v| < 34) stays open water with no mounds.
                boolean channel = u > 90 && u < 240 && Math.abs(v) < 34;
                // Fade ramps from 0 to 1 between r 140 and 170; r = 155 gives 0.5.
                if (r > 140 && !channel) {
                    mound(level, x, z, Math.min(1.0, (r - 140) / 30.0));
                }
            }
        }
        // the plan's landmarks
        if (plan != null) {
            // Landmarks are drawn once per chunk after all columns, given the chunk's minimum
            // corner.
            StoryIslandBuilder.buildSky(level, plan, pos.m_45604_(), pos.m_45605_());
        }
    }

    private static void set(WorldGenLevel level, int x, int y, int z, BlockState state) {
        // Single block write with flag 2, the same flag fill uses.
        level.m_7731_(new BlockPos(x, y, z), state, 2);
    }

    private static void fill(WorldGenLevel level, int x, int z, int from, int to, BlockState state) {
        // One mutable position is reused for the whole run; both bounds are inclusive and nothing
        // is written when from > to.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = from; y <= to; y++) {
            cursor.m_122178_(x, y, z);
            level.m_7731_(cursor, state, 2);
        }
    }

    /** Low-frequency cloud mounds rising out of the sea. */
    private static void mound(WorldGenLevel level, int x, int z, double fade) {
        // Two octaves on 46- and 13-block cells, weighted 0.75 and 0.25; only values of 0.64 or
        // more rise at all.
        double n = noise(x, z, 46, 11) * 0.75 + noise(x, z, 13, 12) * 0.25; // [0,1]
        if (n < 0.64) {
            return;
        }
        // Height above the water: n just under 1 with fade 1 gives round(0.36 · 70) = 25; fade 0.5
        // halves it.
        int up = (int) Math.round((n - 0.64) * 70.0 * fade); // 0..25
        if (up <= 0) {
            return;
        }
        // Replaces the water from 200 upward and reaches WATER_TOP + up, about 30% of it SNOW.
        for (int y = BED_TOP + 1; y <= WATER_TOP + up; y++) {
            set(level, x, y, z, hash(x + y, z, 13) < 0.3 ? SNOW : CLOUD);
        }
    }

    /** The white gate: two columns and an arch between them. */
    private static boolean gate(WorldGenLevel level, int x, int z, int u, int v) {
        // Gate at u = 126 across the v axis, covering a footprint of 7 by 37 columns.
        int du = Math.abs(u - 126);
        int av = Math.abs(v);
        if (du > 3 || av > 18) {
            return false;
        }
        int top = 227;
        // Two 5×5 columns at |v| 13–17 run from 200 to 227. Their outer faces use PILLAR, and
        // every y divisible by 6 is GOLD whatever the face.
        if (av >= 13 && av <= 17 && du <= 2) {
            // the columns: quartz with pillar edges, every 6th course gilded
            for (int y = BED_TOP + 1; y <= top; y++) {
                set(level, x, y, z, y % 6 == 0 ? GOLD : du == 2 || av == 13 || av == 17 ? PILLAR : QUARTZ);
            }
            // A lantern tops each column's centre at 228.
            if (av == 15 && du == 0) {
                set(level, x, top + 1, z, LANTERN);
            }
            return true;
        }
        if (av < 13 && du <= 1) {
            // the arch between the columns, gold along its middle
            int arch = top - 4 + (int) Math.round(6.0 * Math.cos(av / 13.0 * Math.PI / 2.0));
            fill(level, x, z, arch - 2, arch, du == 0 ? GOLD : QUARTZ);
            // Lanterns hang under the gold centre line at |v| 0, 4, 8 and 12.
            if (du == 0 && av % 4 == 0) {
                set(level, x, arch - 3, z, LANTERN);
            }
        }
        // Columns with av < 13 are claimed even at du 2 or 3, where nothing was drawn, leaving
        // water under the opening. Cells at du 3 beside the pillars, or at av 18, return false and
        // fall through to later features.
        return av < 13; // open between the columns, nothing more
    }

    /** The cloud end: a round cloud platform with a lit centre and corner obelisks. */
    private static boolean cloudEnd(WorldGenLevel level, int x, int z, int u, int v) {
        // Round platform centred at plan (150, 24), radius 9.5.
        int du = u - 150;
        int dv = v - 24;
        double d = Math.sqrt((double) du * du + (double) dv * dv);
        if (d > 9.5) {
            return false;
        }
        // Solid cloud at 200–204 replaces the water. At 205 the top is a LANTERN/QUARTZ
        // checkerboard within 2.5 and a GOLD ring out to 3.5. (du + dv & 1) parses as (du + dv) &
        // 1.
        fill(level, x, z, BED_TOP + 1, WATER_TOP, CLOUD);
        set(level, x, WATER_TOP + 1, z,
                d <= 2.5 ? (du + dv & 1) == 0 ? LANTERN : QUARTZ : d <= 3.5 ? GOLD : CLOUD);
        // four obelisks at the corners
        if (Math.abs(du) == 4 && Math.abs(dv) == 4) {
            // Obelisks at (±4, ±4), about 5.7 from the centre, fill 206–209 with a lantern at 210.
            fill(level, x, z, WATER_TOP + 2, WATER_TOP + 5, PILLAR);
            set(level, x, WATER_TOP + 6, z, LANTERN);
        }
        return true;
    }

    /** The milky road: a cloud strip with a white middle, snowy edges and lanterns
     * along each ray from the centre to a town. */
    private static boolean milkyRoad(WorldGenLevel level, int x, int z, int u, int v) {
        // For each town, t is the column's projection onto the ray from the plan origin and lat
        // its perpendicular distance. For a town at (120, 160), len is 200. Column (90, 120) gives
        // t 150 and lat 0, so it is on the road, while (60, 80) gives t exactly 100 and fails t >
        // 100. The first matching town wins.
        for (int[] town : SkyRealm.towns()) {
            double len = Math.sqrt((double) town[0] * town[0] + (double) town[1] * town[1]);
            double t = (u * town[0] + v * town[1]) / len;       // along the ray
            double lat = Math.abs(-u * town[1] + v * town[0]) / len;
            if (lat <= 2.5 && t > 100.0 && t < len) { // from r = 100 up to the town
                // Road body 200–204 is cloud; the surface at 205 carries lanterns on the centre
                // line wherever (u + v) & 3 is 0, SNOW beyond lat 1.6 and WHITE in between, about
                // 5 wide.
                fill(level, x, z, BED_TOP + 1, BED_TOP + 5, CLOUD);
                set(level, x, WATER_TOP + 1, z, lat < 0.6 && (u + v & 3) == 0 ? LANTERN
                        : lat > 1.6 ? SNOW : WHITE);
                return true;
            }
        }
        return false;
    }

    /** A sky town: cloud island, plaza, corner stalls and houses. */
    private static boolean town(WorldGenLevel level, StoryPlan plan, int x, int z, int u, int v) {
        // Each town is a disc of radius 46 around SkyRealm.towns()[k]. The first town containing
        // the column draws it and returns true from then on, even where no stall or house stands.
        for (int k = 0; k < SkyRealm.towns().length; k++) {
            int du = u - SkyRealm.towns()[k][0];
            int dv = v - SkyRealm.towns()[k][1];
            double d = Math.sqrt((double) du * du + (double) dv * dv);
            if (d > 46.0) {
                continue;
            }
            // Ground is 205 inside and 204 on the outer rim (d > 43), with cloud below from 200.
            int ground = d > 43.0 ? WATER_TOP : WATER_TOP + 1; // the rim hangs a level lower
            fill(level, x, z, BED_TOP + 1, ground - 1, CLOUD);
            set(level, x, ground, z, d <= 10.0
                    ? (((int) d % 4) == 0 ? Blocks.f_50545_.m_49966_()
                        : (du + dv & 1) == 0 ? QUARTZ : WHITE)
                    : d > 38.0 ? Blocks.f_49992_.m_49966_() // the rim
                    : hash(x, z, 61) < 0.3 ? SNOW : CLOUD);
            // Plaza surface within 10: rings where (int) d is a multiple of 4 (d in [0,1), [4,5),
            // [8,9)), with a checkerboard between. The 38–46 band uses its own block, and the rest
            // is cloud with 30% snow. Objects stand from y = 206.
            int y = WATER_TOP + 1;
            // The centre column gets a post at 207–209 and a lantern at 210.
            if (du == 0 && dv == 0) {
                // a lantern post in the middle of the plaza
                fill(level, x, z, y + 1, y + 3, PILLAR);
                set(level, x, y + 4, z, LANTERN);
                return true;
            }
            // a stall at each of the four corners
            for (int s = 0; s < 4; s++) {
                // Stall centres: s 0 → (6, 6), 1 → (-6, 6), 2 → (6, -6), 3 → (-6, -6), relative to
                // the town centre.
                int su = (s & 1) == 0 ? 6 : -6;
                int sv = s < 2 ? 6 : -6;
                int a = du - su;
                int b = dv - sv;
                // 3×3 stall. Corner cells get posts at 207–209 and the middle cell gets goods at
                // 207, while edge-middles stay open. Every cell gets a canopy at 210 that
                // alternates by parity between WOOLS and CLOUD's block.
                if (Math.abs(a) <= 1 && Math.abs(b) <= 1) {
                    if (a == 0 || b == 0) {
                        // the goods on the stall's centre
                        if (a == 0 && b == 0) {
                            set(level, x, y + 1, z, GOODS[(k + s) % GOODS.length]);
                        }
                    } else {
                        fill(level, x, z, y + 1, y + 3, Blocks.f_50480_.m_49966_());
                    }
                    set(level, x, y + 4, z, (a + b & 1) == 0 ? WOOLS[(k + s) % WOOLS.length]
                            : Blocks.f_50041_.m_49966_());
                    return true;
                }
            }
            // houses
            for (int h = 0; h < 12; h++) {
                // SkyRealm.house(k, h) gives {u, v, dx, dz}: the house centre and a door direction
                // used as its axis. The first of the 12 houses within 4.5 claims the column.
                int[] house = SkyRealm.house(k, h);
                int a = u - house[0];
                int b = v - house[1];
                double hd = Math.sqrt((double) a * a + (double) b * b);
                if (hd > 4.5) {
                    continue;
                }
                int dx = house[2];
                int dz = house[3];
                // along is the projection onto (dx, dz) and side the absolute perpendicular
                // offset. With (dx, dz) = (1, 0), column a = 4, b = 0 has along 4, side 0 and hd
                // 4, so it is a door cell in the wall.
                int along = a * dx + b * dz;
                int side = Math.abs(-a * dz + b * dx);
                // The ring 3.3 < hd ≤ 4.5 is wall; inside it the floor sits at y.
                boolean wall = hd > 3.3;
                set(level, x, y, z, wall ? QUARTZ : Blocks.f_50472_.m_49966_());
                if (wall) {
                    // The door is two air blocks where along ≥ 3 on the axis. Any other
                    // axis-aligned wall cell gets GLASS at level 2, and level 4 is the roof block.
                    boolean door = along >= 3 && side == 0;
                    for (int i = 1; i <= 4; i++) {
                        boolean window = (a == 0 || b == 0) && !door && i == 2;
                        set(level, x, y + i, z,
                                door && i <= 2 ? AIR
                                        : window ? GLASS
                                        : i == 4 ? ROOFS[(k + h) % ROOFS.length] : WHITE);
                    }
                } else if (a == 0 && b == 0) {
                    set(level, x, y + 1, z, Blocks.f_50336_.m_49966_());
                } else if (along == -2 && side <= 1) {
                    // a bed at the back, opposite the door
                    int lateral = -a * dz + b * dx;
                    // Bed two cells behind the centre (along -2): lateral 0 gets HEAD and 1 gets
                    // FOOT, while -1 is skipped, so one two-part bed lies across the back. Its
                    // facing comes from plan.dir(dz, -dx).
                    if (lateral >= 0) {
                        Direction facing = plan.dir(dz, -dx);
                        set(level, x, y + 1, z, Blocks.f_50017_.m_49966_()
                                .m_61124_(BedBlock.f_54117_, facing)
                                .m_61124_(BedBlock.f_49440_,
                                        lateral == 0 ? BedPart.HEAD : BedPart.FOOT));
                    }
                }
                // domed roof above the walls
                for (int i = 1; i <= 5; i++) {
                    // Dome shell where sqrt(hd² + i²) lies in (3.3, 4.5]. The centre column gets
                    // roof only at i = 4 (y + 8), and hd 2 only at i = 3 (y + 7, rad ≈ 3.61); the
                    // centre lantern at y + 7 hangs under it.
                    double rad = Math.sqrt(hd * hd + (double) i * i);
                    if (rad <= 4.5 && rad > 3.3) {
                        set(level, x, y + 4 + i, z, ROOFS[(k + h) % ROOFS.length]);
                    }
                }
                if (a == 0 && b == 0) {
                    set(level, x, y + 7, z, LANTERN);
                }
                return true;
            }
            return true; // inside the plaza anyway
        }
        return false;
    }

    // --- the yard: a terrain ring with rock peaks and the ruin islet ---

    private static final int[][] PEAKS = {
            {-70, -150}, {-175, -45}, {-60, 150}, {75, -165}};
    /**
     * Radius of each rock peak around the PEAKS centres, in plan coordinates.
     */
    private static final double PEAK_R = 26.0;

    /** Centre of the ruin islet in plan coordinates. */
    public static final int RUIN_U = -150;
    /**
     * ruins() measures its pyramid and columns from this centre.
     */
    public static final int RUIN_V = 55;
    /**
     * Half side of the square pyramid, so its base spans 41×41 columns.
     */
    private static final int RUIN_HALF = 20;
    /**
     * Nominal radius of the cloud islet; yardInfo wobbles it by ±5 with noise.
     */
    private static final double RUIN_CLOUD = 36.0;

    /**
     * Clamps t to [0, 1], then applies smoothstep: smooth(0.5) = 0.5, anything ≤ 0 gives 0 and
     * anything ≥ 1 gives 1.
     */
    private static double smooth(double t) {
        double c = Math.max(0.0, Math.min(1.0, t));
        return c * c * (3 - 2 * c);
    }

    /** Lateral distance to the nearest milky road (1e9 when no road is in reach). */
    private static double river(int u, int v) {
        // Same projection as milkyRoad but with no width limit: the minimum lateral distance over
        // roads whose span contains t. 1e9 makes smooth((river - 2.5) / 12) equal 1 when no road
        // applies.
        double best = 1e9;
        for (int[] town : SkyRealm.towns()) {
            double len = Math.sqrt((double) town[0] * town[0] + (double) town[1] * town[1]);
            double t = (u * town[0] + v * town[1]) / len;
            if (t > 100.0 && t < len) {
                best = Math.min(best, Math.abs(-u * town[1] + v * town[0]) / len);
            }
        }
        return best;
    }

    /**
     * Terrain of the yard for a column; {@code null} outside it.
     *
     * @return {height above the deck, depth inside the coast, peak height, 1 on the ruin islet else 0},
     *         or {@code null}
     */
    @Nullable
    public static double[] yardInfo(int x, int z, int u, int v) {
        // Only the annulus r 100–250 can hold yard terrain.
        double r = Math.sqrt((double) u * u + (double) v * v);
        if (r < 100 || r > 250) {
            return null;
        }
        // the ring opens towards +u
        double open = smooth((Math.abs(Math.atan2(v, u)) - YARD_MOUTH) / 0.35);
        // open is 0 when |atan2(v, u)| ≤ 0.8 rad and rises to 1 at 1.15 rad. At 0 the column is
        // dropped, leaving a gap around the +u axis.
        if (open <= 0.0) {
            return null;
        }
        // a noisy ring between an inner and an outer coast
        double in = YARD_IN + (noise(x, z, 40, 71) - 0.5) * 14;
        double out = YARD_OUT + (noise(x, z, 56, 72) - 0.5) * 30;
        // coast is the ring's half width scaled by open, minus the distance from the mid radius.
        // With in 124 and out 208, mid is 166 and half width 42, so r 130 at open 1 gives 6. Near
        // the mouth the ring narrows.
        double coast = (out - in) / 2 * open - Math.abs(r - (in + out) / 2);
        if (coast <= 0) {
            return null;
        }
        // Land height ramps with smooth(coast / 16), reaching full strength 16 blocks inside,
        // times 3–15 from two noise layers.
        double h = smooth(coast / 16) * (3.0 + 8.0 * noise(x, z, 52, 73) + 4.0 * noise(x, z, 17, 74));
        // flat along the milky roads, around Shandia, the shrine and the towns
        h *= smooth((river(u, v) - 2.5) / 12);
        double shandia = Math.sqrt(Math.pow(u - 0, 2) + Math.pow(v - 168, 2));
        double shrine = Math.sqrt(Math.pow(u - 0, 2) + Math.pow(v - -172, 2));
        h *= smooth((shandia - 36) / 12) * smooth((shrine - 30 - 24) / 12);
        for (int[] town : SkyRealm.towns()) {
            double d = Math.sqrt(Math.pow(u - town[0], 2) + Math.pow(v - town[1], 2));
            h *= smooth((d - 46) / 12);
        }
        // the rock peaks
        double rock = 0;
        // Peaks are added after the flattening, so they survive beside roads. Each gives 40 · (1 -
        // d/26)^1.3 ± 2; d 13 gives about 16.2. rock starts at 0 and only grows, so info[2] is
        // never negative.
        for (int[] peak : PEAKS) {
            double d = Math.sqrt(Math.pow(u - peak[0], 2) + Math.pow(v - peak[1], 2));
            if (d < PEAK_R) {
                rock = Math.max(rock, 40.0 * Math.pow(1 - d / PEAK_R, 1.3) + (noise(x, z, 5, 75) - 0.5) * 4);
            }
        }
        // the ruin islet: a low cloud plateau
        double ruin = Math.sqrt(Math.pow(u - RUIN_U, 2) + Math.pow(v - RUIN_V, 2));
        // Islet membership uses radius 36 ± 5. Inside it the height becomes 6, plus up to 3 of
        // noise beyond 26 from the centre; peak rock is still added on top.
        double cloud = ruin < RUIN_CLOUD + (noise(x, z, 9, 76) - 0.5) * 10 ? 1.0 : 0.0;
        if (cloud > 0) {
            h = 6.0 + (ruin > RUIN_CLOUD - 10 ? noise(x, z, 6, 77) * 3 : 0.0);
        }
        // info[0] is at least 1, so every yard column rises above the water.
        return new double[]{Math.max(1.0, h + Math.max(0.0, rock)), coast, rock, cloud};
    }

    /**
     * The top terrain block of the yard at {@code (x, z)}, or {@code -1} outside the yard.
     */
    public static int yardTop(int x, int z, int u, int v) {
        // WATER_TOP + 1 plus the rounded height, e.g. info[0] = 7.4 gives 212; -1 outside the
        // yard.
        double[] info = yardInfo(x, z, u, v);
        return info == null ? -1
                : WATER_TOP + 1 + (int) Math.round(info[0]);
    }

    /**
     * Grassland, bare rock, spruce groves, beaches and the cloud islet of the yard.
     *
     * @return true when the column was drawn
     */
    private static boolean yard(WorldGenLevel level, StoryPlan plan, int x, int z, int u, int v) {
        double[] info = yardInfo(x, z, u, v);
        if (info == null) {
            return false;
        }
        // Beach columns (coast < 3, no peak, not on the islet) are flattened to 205.
        int top = WATER_TOP + 1 + (int) Math.round(info[0]);
        boolean beach = info[1] < 3 && info[2] <= 0 && info[3] <= 0;
        if (beach) {
            top = WATER_TOP + 1;
        }
        // Rock needs more than 2.5 of peak height, so peak fringes keep the grass cover.
        boolean rock = info[2] > 2.5;
        boolean cloud = info[3] > 0;
        // Cloud core from 200 up to at most 203, or lower when top is low; e.g. top 206 fills
        // 200–203.
        fill(level, x, z, BED_TOP + 1, Math.min(top - 1, BED_TOP + 4), CLOUD);
        // The body from 204 to top - 1 is cloud and snow on the islet. Under rock it uses one
        // block for the last 3 layers below top and another deeper. Elsewhere it uses a third
        // kind.
        for (int y = WATER_TOP; y < top; y++) {
            set(level, x, y, z, cloud ? hash(x + y, z, 78) < 0.3 ? SNOW : CLOUD
                    : rock ? (y > top - 4 ? Blocks.f_50352_.m_49966_() : Blocks.f_50069_.m_49966_())
                    : Blocks.f_50493_.m_49966_());
        }
        // Surface: rock splits 50/30/20 between three blocks by hash, and grassland swaps 8% to a
        // second block.
        BlockState surface;
        if (cloud) {
            surface = hash(x, z, 79) < 0.3 ? SNOW : CLOUD;
        } else if (rock) {
            double pick = hash(x, z, 80);
            surface = pick < 0.5 ? Blocks.f_50299_.m_49966_()
                    : pick < 0.8 ? Blocks.f_50352_.m_49966_() : Blocks.f_50122_.m_49966_();
        } else if (beach) {
            surface = Blocks.f_49992_.m_49966_();
        } else {
            surface = hash(x, z, 81) < 0.08 ? Blocks.f_152544_.m_49966_() : Blocks.f_50440_.m_49966_();
        }
        set(level, x, top, z, surface);
        // Islet columns get the ruins and stop, so no trees or plants grow there.
        if (cloud) {
            ruins(level, x, z, u, v, top);
            return true;
        }
        if (rock || beach) {
            return true;
        }
        // spruce groves: a sparse jittered lattice of 7-block cells
        boolean wood = false;
        // Tree lattice: each 7×7 cell holds a tree with probability 0.6, offset 1–5 in each axis.
        // Scanning the 3×3 neighbouring cells lets crowns up to 6 wide reach this column from next
        // door, and each column draws only its own slice.
        int cellX = Math.floorDiv(x, 7);
        int cellZ = Math.floorDiv(z, 7);
        for (int cx = cellX - 1; cx <= cellX + 1; cx++) {
            for (int cz = cellZ - 1; cz <= cellZ + 1; cz++) {
                if (hash(cx, cz, 82) > 0.6) {
                    continue;
                }
                int tx = cx * 7 + 1 + (int) (hash(cx, cz, 83) * 5);
                int tz = cz * 7 + 1 + (int) (hash(cx, cz, 84) * 5);
                // The rules are checked at the tree's root column, not the current one, so all
                // columns of one tree agree on whether it exists.
                double[] at = yardInfo(tx, tz, plan.u(tx, tz), plan.v(tx, tz));
                if (at == null || at[1] < 5 || at[2] > 0 || at[3] > 0
                        || river(plan.u(tx, tz), plan.v(tx, tz)) < 7) {
                    continue; // not near the coast, on a peak, on the islet or by a road
                }
                // 7% are giants with height 16–23, crown 6 and a 2×2 trunk; the rest are 6–11 tall
                // with crown 3.2 and a single log.
                boolean giant = hash(cx, cz, 85) < 0.07;
                int base = WATER_TOP + 1 + (int) Math.round(at[0]);
                int height = giant ? 16 + (int) (hash(cx, cz, 86) * 8) : 6 + (int) (hash(cx, cz, 86) * 6);
                double crown = giant ? 6.0 : 3.2;
                int dx = x - tx;
                int dz = z - tz;
                // a 2x2 trunk on giants, a single log on small trees
                if ((giant ? dx >= 0 && dx <= 1 && dz >= 0 && dz <= 1 : dx == 0 && dz == 0)) {
                    // The trunk starts above the higher of the root's base and this column's own
                    // top, and ends at base + height.
                    fill(level, x, z, Math.max(base, top) + 1, base + height,
                            Blocks.f_50002_.m_49966_());
                    wood = true;
                }
                double d = Math.sqrt((double) dx * dx + (double) dz * dz);
                // Crown layers run from base + height - crown + 1 to base + height + 2. reach
                // shrinks by 0.8 per block from base + height - 1, minus up to 0.9 jitter. Small
                // tree, base 210, height 8: layers 216–220, reach 2.3–3.2 at 217. Leaves go only
                // where d ≤ reach, above top and where m_46859_ is true.
                for (int y = base + height - (int) crown + 1; y <= base + height + 2; y++) {
                    double reach = crown - Math.abs(y - (base + height - 1)) * 0.8 - hash(x + y, z, 87) * 0.9;
                    if (d > reach || y <= top || !level.m_46859_(new BlockPos(x, y, z))) {
                        continue;
                    }
                    set(level, x, y, z,
                            Blocks.f_50053_.m_49966_().m_61124_(LeavesBlock.f_54419_, Boolean.TRUE));
                }
            }
        }
        // Ground cover appears only where this column has no trunk and m_46859_ holds above top.
        // 16% gets plants (3% a second kind), 0.4% a column 2–5 tall capped GOLD 30% of the time,
        // and 0.07% a parrot.
        if (!wood && level.m_46859_(new BlockPos(x, top + 1, z))) {
            double pick = hash(x, z, 88);
            if (pick < 0.16) {
                set(level, x, top + 1, z,
                        pick < 0.03 ? Blocks.f_50035_.m_49966_() : Blocks.f_50034_.m_49966_());
            } else if (pick < 0.164) {
                int tall = 2 + (int) (hash(x, z, 89) * 4);
                fill(level, x, z, top + 1, top + tall, Blocks.f_50223_.m_49966_());
                set(level, x, top + tall + 1, z,
                        hash(x, z, 90) < 0.3 ? GOLD : Blocks.f_50224_.m_49966_());
            } else if (pick > 0.9993) {
                // The parrot is created for level.m_6018_(), placed at the column centre on the
                // surface with a hash-derived yaw, has m_21530_ called, and is added via m_7967_;
                // a null result skips it.
                Parrot bird = EntityType.f_20508_.m_20615_(level.m_6018_());
                if (bird != null) {
                    bird.m_7678_(x + 0.5, top + 1, z + 0.5, (float) (hash(x, z, 91) * 360), 0.0F);
                    bird.m_21530_();
                    level.m_7967_(bird);
                }
            }
        }
        return true;
    }

    /** The ruins on the cloud islet: a stepped pyramid with crossing stairs, broken columns around it. */
    private static void ruins(WorldGenLevel level, int x, int z, int u, int v, int top) {
        // Chebyshev distance from (-150, 55) gives square rings, so the layers form a square
        // pyramid.
        int du = Math.abs(u - RUIN_U);
        int dv = Math.abs(v - RUIN_V);
        int ring = Math.max(du, dv);
        if (ring <= RUIN_HALF) {
            // stepped layers rising to the middle, stairs along both axes
            int step = (RUIN_HALF - ring) / 2;
            boolean stairs = Math.min(du, dv) <= 1;
            for (int y = top + 1; y <= top + 1 + (stairs ? (RUIN_HALF - ring + 1) / 2 : step); y++) {
                double pick = hash(x + y, z, 92);
                set(level, x, y, z, stairs ? Blocks.f_50222_.m_49966_()
                        : pick < 0.35 ? Blocks.f_50223_.m_49966_()
                        : pick < 0.5 ? Blocks.f_50224_.m_49966_() : Blocks.f_50222_.m_49966_());
            }
            if (ring <= 1) {
                set(level, x, top + 2 + step, z, ring == 0 ? LANTERN : GOLD);
            }
        } else if ((du == RUIN_HALF + 5 || dv == RUIN_HALF + 5) && du <= RUIN_HALF + 5 && dv <= RUIN_HALF + 5
                && du % 10 == 5 && dv % 10 == 5) {
            // Broken columns stand on the square ring at distance 25 where both |du| and |dv| are
            // 5, 15 or 25: five per quadrant, 20 in all, wherever the islet reaches. Each is 5–10
            // tall and capped GOLD.
            int tall = 5 + (int) (hash(x, z, 93) * 6); // broken columns
            fill(level, x, z, top + 1, top + tall, Blocks.f_50223_.m_49966_());
            set(level, x, top + tall + 1, z, GOLD);
        }
    }

    /** Shandia: a cloud village with a campfire, a tall post and a ring of domed huts. */
    private static boolean shandia(WorldGenLevel level, int x, int z, int u, int v) {
        // Village disc centred at plan (0, 168), radius 36.
        int du = u - 0;
        int dv = v - 168;
        double d = Math.sqrt((double) du * du + (double) dv * dv);
        if (d > 36.0) {
            return false;
        }
        // Ground is 206 inside 33 and 205 on the rim.
        int ground = WATER_TOP + 1 + (d > 33 ? 0 : 1); // the rim hangs a level lower
        // Cloud from 200 to ground - 1. The surface is a noise-patched ground block within 28, and
        // cloud or 30% snow elsewhere.
        fill(level, x, z, BED_TOP + 1, ground - 1, CLOUD);
        set(level, x, ground, z, d < 28 && noise(x, z, 7, 21) < 0.5 ? Blocks.f_50440_.m_49966_()
                : hash(x, z, 22) < 0.3 ? SNOW : CLOUD);
        // The centre gets a campfire with CampfireBlock property f_51227_ set to true.
        if (du == 0 && dv == 0) {
            // a lit campfire in the middle
            set(level, x, ground + 1, z,
                    Blocks.f_50683_.m_49966_().m_61124_(CampfireBlock.f_51227_, Boolean.TRUE));
            return true;
        }
        // Post at (0, -6): a 6-block stack with a different block at ground + 3 and a cap at
        // ground + 7.
        if (du == 0 && dv == -6) {
            // a post beside the fire
            fill(level, x, z, ground + 1, ground + 6, Blocks.f_50007_.m_49966_());
            set(level, x, ground + 3, z, Blocks.f_50143_.m_49966_());
            set(level, x, ground + 7, z, Blocks.f_50108_.m_49966_());
            return true;
        }
        // 8 huts in a ring, every 45 degrees
        for (int k = 0; k < 8; k++) {
            // Hut centres sit on a radius-20 circle, rotated 0.39 rad; k 0 gives (round 18.50 =
            // 18, round 7.60 = 8).
            double a = k * Math.PI / 4 + 0.39;
            int tu = (int) Math.round(Math.cos(a) * 20.0);
            int tv = (int) Math.round(Math.sin(a) * 20.0);
            double td = Math.sqrt((double) (du - tu) * (du - tu) + (double) (dv - tv) * (dv - tv));
            if (td > 4.3) {
                continue;
            }
            // a doorway facing the fire
            boolean door = (du - tu) * -tu + (dv - tv) * -tv > 55 && td > 2.5;
            // door needs the dot product of the offset with the vector toward the fire to exceed
            // 55, a projection above about 2.8 for a centre 20 away, and td above 2.5; door
            // columns skip layers 1–2.
            for (int h = 1; h <= 5; h++) {
                // Shell radii are 3.4, 2.6, 1.8, 1.0 and 0.2 for h 1–5, each 1.1 thick. Blocks
                // alternate by (k + h) parity, and a tip is placed at ground + 5 within 0.5.
                double rad = 4.2 - h * 0.8; // dome shell
                if (td > rad || td <= rad - 1.1 || (door && h <= 2)) {
                    continue;
                }
                set(level, x, ground + h, z, (k + h) % 2 == 0 ? Blocks.f_50108_.m_49966_()
                        : Blocks.f_50106_.m_49966_());
            }
            if (td < 0.5) {
                set(level, x, ground + 5, z, Blocks.f_50132_.m_49966_()); // dome tip
            }
        }
        return true;
    }

    /** The shrine: a raised cloud island with a gold-columned temple and a stair up to it. */
    private static boolean shrine(WorldGenLevel level, int x, int z, int u, int v) {
        // Shrine centred at plan (0, -172); its deck sits at 227.
        int du = u - 0;
        int dv = v - -172;
        double d = Math.sqrt((double) du * du + (double) dv * dv);
        int floor = 227; // the temple deck
        // The stair is tested first, so it wins over the island and reaches beyond d 30. It covers
        // |du| ≤ 3 and dv 27–52, toward the plan origin, descending one per dv: dv 27 is 226 and
        // dv 52 is 201. It is filled from 200 up to at least 205, with quartz on the |du| = 3
        // edges.
        if (Math.abs(du) <= 3 && dv > 26 && dv <= 52) {
            // the stair up from the +v side, quartz edged
            int step = floor - (dv - 26);
            fill(level, x, z, BED_TOP + 1, Math.max(WATER_TOP + 1, step),
                    Math.abs(du) == 3 ? QUARTZ : CLOUD);
            return true;
        }
        if (d > 30.0) {
            return false;
        }
        // Island underside runs from 224 at the edge to 214 at the centre, e.g. d 15 gives 227 - 3
        // - 5 = 219. Within 9 it is solid down to 200, a pillar from the bed.
        int under = floor - 3 - (int) Math.round(10.0 * (1 - d / 30));
        if (d < 9.0) {
            under = BED_TOP + 1;
        }
        for (int y = under; y < floor; y++) {
            set(level, x, y, z, hash(x + y, z, 31) < 0.3 ? SNOW : CLOUD);
        }
        set(level, x, floor, z, d < 20
                ? ((du + dv & 1) == 0 ? QUARTZ : Blocks.f_50472_.m_49966_()) : CLOUD); // the inlay
        int au = Math.abs(du);
        int av = Math.abs(dv);
        // Temple 25×19: 16 gold columns at |du| 6 or 12 and |dv| 3 or 9, from 228 to 235. The roof
        // is at 236 with a gold border, and lanterns hang at 235 where |du| is 3 or 9 and |dv| 0
        // or 6.
        if (au <= 12 && av <= 9) {
            // gold columns under a quartz roof with a gold border
            boolean column = (au == 12 || au == 6) && (av == 9 || av == 3);
            if (column) {
                fill(level, x, z, floor + 1, floor + 8, GOLD);
            }
            set(level, x, floor + 9, z, (au == 12 || av == 9)
                    ? GOLD : QUARTZ);
            if (au % 6 == 3 && av % 6 == 0) {
                set(level, x, floor + 8, z, LANTERN);
            }
            // a stepped gold altar at dv = -8
            if (dv == -8 && au <= 2) {
                // Gold altar three wide: tops at 231, 230 and 229 for |du| 0, 1 and 2.
                fill(level, x, z, floor + 1, floor + 4 - au, GOLD);
            }
        }
        return true;
    }

    @Override
    public ChunkGeneratorStructureState m_255169_(HolderLookup<StructureSet> structureSets,
            RandomState random, long seed) {
        // Structure state built from an empty stream of structure sets, the seed, and the
        // inherited f_62137_, the biome source the codec stores.
        return ChunkGeneratorStructureState.m_255343_(random, seed, f_62137_, Stream.empty());
    }

    /**
     * No structures are placed.
     */
    @Override
    public void m_255037_(RegistryAccess registries, ChunkGeneratorStructureState state,
            StructureManager structures, ChunkAccess chunk, StructureTemplateManager templates) {
    }

    /**
     * No structure references are recorded.
     */
    @Override
    public void m_223076_(WorldGenLevel level, StructureManager structures, ChunkAccess chunk) {
    }

    @Override
    @Nullable
    public Pair<BlockPos, Holder<Structure>> m_223037_(ServerLevel level,
            HolderSet<Structure> structures, BlockPos pos, int searchRadius,
            boolean skipKnownStructures) {
        // Locating a structure always yields null.
        return null; // no vanilla structures to locate here
    }

    @Override
    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level,
            RandomState random) {
        // Answers without running the column pass. Cloud columns report 200 for the two
        // ocean-floor types and 205 for the rest; other columns report 41 and 63. Mounds, towns
        // and yard terrain are not reflected.
        boolean cloud = edge(x, z, SkyRealm.center()) <= 0.0;
        if (type == Heightmap.Types.OCEAN_FLOOR || type == Heightmap.Types.OCEAN_FLOOR_WG) {
            return cloud ? BED_TOP + 1 : OCEAN_FLOOR + 1;
        }
        return cloud ? WATER_TOP + 1 : OCEAN_TOP + 1;
    }

    @Override
    public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor level, RandomState random) {
        // Column from the edge test alone: y 0–40 is one block, 41–62 water, and inside the edge a
        // fixed bed 195–199 with water 200–204. It ignores the bed noise, thickening and raised
        // rim the column pass applies.
        boolean cloud = edge(x, z, SkyRealm.center()) <= 0.0;
        BlockState[] column = new BlockState[HEIGHT];
        for (int i = 0; i < column.length; i++) {
            int y = MIN_Y + i;
            if (y <= OCEAN_TOP) {
                column[i] = y <= OCEAN_FLOOR ? Blocks.f_50069_.m_49966_() : WATER;
            } else if (cloud && y <= WATER_TOP && y >= BED_LOW) {
                column[i] = y > BED_TOP ? WATER : CLOUD;
            } else {
                column[i] = AIR;
            }
        }
        return new NoiseColumn(MIN_Y, column);
    }

    @Override
    public void m_213600_(List<String> lines, RandomState random, BlockPos pos) {
        // Appends one fixed label to the debug text, whatever the position.
        lines.add("Skypiea : la mer blanche");
    }
}
