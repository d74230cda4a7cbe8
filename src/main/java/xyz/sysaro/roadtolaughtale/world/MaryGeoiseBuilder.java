package xyz.sysaro.roadtolaughtale.world;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.compat.OmpWorldCompat;
import xyz.sysaro.roadtolaughtale.init.RTLAdvancements;
import xyz.sysaro.roadtolaughtale.story.Voices;

/**
 * Builds Mary Geoise on the Mariejois island of ompworld (see {@link OmpWorldCompat}).
 *
 * The island's position is only known once ompworld has placed it, so the city is raised
 * when a player comes near: the floor is surveyed once, then the city is built chunk by
 * chunk from {@link MaryGeoise#at}, and finally ladders are hung at the two gates.
 *
 * Work is spread over several ticks and chunks so the server never freezes.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class MaryGeoiseBuilder {

    /**
     * Key passed to OmpWorldCompat.place; both anchor() and the tick look the island up by it, so
     * it must match the id ompworld uses.
     */
    public static final String ISLAND_ID = "mariejois";

    private static final int CHECK_INTERVAL = 10;
    /**
     * Distances are compared squared against the player's offset from the island centre: surveying
     * needs 96*96 = 9216, building 200*200 = 40000.
     */
    private static final double SURVEY_DISTANCE = 96;
    private static final double BUILD_DISTANCE = 200;

    /** Chunks built per pass : keeps each tick cheap. */
    private static final int CHUNKS_PER_PASS = 2;

    private static final BlockState FOUNDATION = Blocks.f_50714_.m_49966_();
    /** Replaces ladders at floor level. */
    private static final BlockState PAVING = Blocks.f_50472_.m_49966_();

    /**
     * Kept only in memory, so after a restart the title shows again to a player already inside.
     */
    private static final Set<UUID> ARRIVED = new HashSet<>();
    private static int tickCounter;

    private MaryGeoiseBuilder() {}

    /** The city footprint, once surveyed, or null. */
    @Nullable
    public static MaryGeoise.Anchor anchor(ServerLevel level) {
        // Null until the island is placed and the floor surveyed; callers must handle both cases.
        OmpWorldCompat.Place place = OmpWorldCompat.place(ISLAND_ID);
        if (place == null) return null;

        Data data = Data.get(level);
        return data.surveyed ? new MaryGeoise.Anchor(place.centerX(), place.centerZ(), data.floor) : null;
    }

    /** Every {@link #CHECK_INTERVAL} ticks: arrival titles, then building work while a player is near the island. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) return;
        // Only END phases advance the counter, so this runs once every 10 server ticks.
        if (++tickCounter % CHECK_INTERVAL != 0) return;

        ServerLevel level = event.getServer().m_129783_();
        if (level == null) return;

        // Arrivals are checked independently of the build
        try {
            // Runs before the ompworld check and in its own try, so a build error or a missing
            // island never stops the titles.
            arrivals(level);
        } catch (RuntimeException e) {
            RoadToLaughTale.LOGGER.error("Marie-Joie : erreur a l'arrivee d'un joueur", e);
        }

        OmpWorldCompat.Place place = OmpWorldCompat.isAvailable() ? OmpWorldCompat.place(ISLAND_ID) : null;
        if (place == null) return;

        // The build only runs while a player is within BUILD_DISTANCE; within SURVEY_DISTANCE the floor may be surveyed
        try {
            // Only the first player within range triggers work, and the return stops the loop, so
            // each pass builds at most once.
            for (ServerPlayer player : level.m_6907_()) {
                double dx = player.m_20185_() - place.centerX();
                double dz = player.m_20189_() - place.centerZ();
                if (dx * dx + dz * dz <= BUILD_DISTANCE * BUILD_DISTANCE) {
                    build(level, place, dx * dx + dz * dz <= SURVEY_DISTANCE * SURVEY_DISTANCE);
                    return;
                }
            }
        } catch (RuntimeException e) {
            RoadToLaughTale.LOGGER.error("Marie-Joie (ompworld) : erreur de construction", e);
        }
    }

    /** Shows the arrival title, once per visit, to players entering the city. */
    private static void arrivals(ServerLevel level) {
        MaryGeoise.Anchor anchor = MaryGeoise.anchor(level);
        if (anchor == null) return;

        for (ServerPlayer player : level.m_6907_()) {
            // Players with m_5833_ true count as outside; the height window, floor-1 to floor+64,
            // matches the city's 0..64 layers.
            boolean inside = !player.m_5833_() && anchor.contains(player.m_146903_(), player.m_146907_())
                    && player.m_20186_() >= anchor.floor() - 1 && player.m_20186_() <= anchor.floor() + 64;
            if (!inside) {
                // Clearing the mark on leaving makes the next entry show the title again.
                ARRIVED.remove(player.m_20148_());
                continue;
            }
            if (ARRIVED.add(player.m_20148_())) {
                Voices.showTitle(
                        player,
                        Component.m_237115_("roadtolaughtale.place.mary_geoise").m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD),
                        Component.m_237115_("roadtolaughtale.place.mary_geoise.subtitle").m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC),
                        10, 80, 20);
                RTLAdvancements.grant(player, "story/mary_geoise", "arrived");
            }
        }
    }

    private static void build(ServerLevel level, OmpWorldCompat.Place place, boolean close) {
        Data data = Data.get(level);
        int cx = place.centerX();
        int cz = place.centerZ();

        if (data.complete) {
            // Once the city is complete, hang the ladders as soon as their chunks are loaded
            if (!data.access && access(level, cx, cz, data.floor)) {
                data.access = true;
                data.m_77762_();
                RoadToLaughTale.LOGGER.info("Marie-Joie : echelles posees devant les deux portes de l'enceinte.");
            }
            return;
        }

        // Survey once, from close by, the floor on which the city stands
        if (!data.surveyed) {
            // The survey waits for a player within SURVEY_DISTANCE; once surveyed, the same pass
            // goes on to build chunks.
            if (!close) return;

            Integer floor = survey(level, cx, cz);
            // Null means a sampled chunk lookup returned null; the survey is simply retried on a
            // later check.
            if (floor == null) return;

            data.floor = floor;
            data.surveyed = true;
            data.m_77762_();
            RoadToLaughTale.LOGGER.info("Marie-Joie : la cite se batit sur l'ile Mariejois d'ompworld, en {} {} {}.",
                    cx, floor, cz);
        }

        int built = 0;
        int missing = 0;
        // Same radius as the circle test in survey() and chunk(). With cx=100 the chunk range is
        // 38>>4=2 to 162>>4=10; the arithmetic shift also floors negatives (-162>>4 = -11).
        int r = 62;

        for (int chunkX = (cx - r) >> 4; chunkX <= (cx + r) >> 4; chunkX++) {
            for (int chunkZ = (cz - r) >> 4; chunkZ <= (cz + r) >> 4; chunkZ++) {
                long key = ChunkPos.m_45589_(chunkX, chunkZ);
                if (data.done.contains(key)) continue;

                // Once two chunks are built, every remaining one counts as missing, so completion
                // waits for a later pass.
                if (built >= CHUNKS_PER_PASS || level.m_7726_().m_7131_(chunkX, chunkZ) == null) {
                    missing++;
                    continue;
                }

                chunk(level, cx, cz, data.floor, chunkX, chunkZ);
                data.done.add(key);
                // Saved after each chunk so finished chunks are not rebuilt.
                data.m_77762_();
                built++;
            }
        }

        // Every chunk of the footprint is done.
        if (missing == 0) {
            data.complete = true;
            data.m_77762_();
            RoadToLaughTale.LOGGER.info("Marie-Joie : la cite est achevee.");
        }
    }

    /**
     * Hangs a ladder outside each of the two gates, east and west, from the ground up to the
     * floor, with a foundation column behind it wherever the wall is not solid.
     * Returns false while the chunks involved are not loaded.
     */
    private static boolean access(ServerLevel level, int cx, int cz, int floor) {
        // One block past the 62-block radius, so the ladder stands just outside the footprint and
        // x - s is the city's edge column.
        int side = 63;

        // Both the ladder column and the wall column behind it must be loaded.
        for (int s = -1; s <= 1; s += 2) {
            int x = cx + s * side;
            if (level.m_7726_().m_7131_(x >> 4, cz >> 4) == null
                    || level.m_7726_().m_7131_((x - s) >> 4, cz >> 4) == null) {
                return false;
            }
        }

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int s = -1; s <= 1; s += 2) {
            int x = cx + s * side;
            int ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, cz);
            BlockState ladder = Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, s > 0 ? Direction.EAST : Direction.WEST);

            // From the ground, but at most 80 blocks below the floor.
            int from = Math.max(ground, floor - 80);

            for (int y = from; y <= floor; y++) {
                // The test sets cursor to the wall column and set() reuses that position;
                // foundation goes in only where the test fails, so the ladder has something behind
                // it.
                if (!level.m_8055_(cursor.m_122178_(x - s, y, cz)).m_60838_(level, cursor)) {
                    set(level, cursor, FOUNDATION);
                }
                set(level, cursor.m_122178_(x, y, cz), ladder);
            }
        }
        return true;
    }

    /**
     * The floor for the city: the highest ground, sampled every 8 blocks over its footprint,
     * or null while a sampled chunk is not loaded.
     */
    @Nullable
    private static Integer survey(ServerLevel level, int cx, int cz) {
        int highest = Integer.MIN_VALUE;
        // Samples at -62, -54, ... 58 on each axis; grid corners outside the circle are skipped.
        for (int dx = -62; dx <= 62; dx += 8) {
            for (int dz = -62; dz <= 62; dz += 8) {
                if (dx * dx + dz * dz > 62 * 62) continue;
                if (level.m_7726_().m_7131_((cx + dx) >> 4, (cz + dz) >> 4) == null) return null;
                highest = Math.max(highest, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cx + dx, cz + dz));
            }
        }
        // Capped so the city's full height still fits under the build limit.
        int ceiling = level.m_151558_() - 64 - 2;
        // The MIN_VALUE sentinel remains only if no sample fell inside the circle.
        return highest == Integer.MIN_VALUE ? null : Math.min(highest, ceiling);
    }

    /** Builds the part of the city falling within an already-loaded chunk. */
    private static void chunk(ServerLevel level, int cx, int cz, int floor, int chunkX, int chunkZ) {
        // The world seed is passed to MaryGeoise.at for every column.
        long seed = level.m_7328_();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = (chunkX << 4) + lx;
                int z = (chunkZ << 4) + lz;
                int dx = x - cx;
                int dz = z - cz;
                if (dx * dx + dz * dz > 62 * 62) continue;

                // If the ground is already at or above the floor, nothing is filled; the city
                // layers then overwrite the terrain from the floor up.
                int ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                // Fill from the ground up to the floor, at most 40 blocks deep.
                for (int y = Math.max(ground, floor - 40); y < floor; y++) {
                    set(level, cursor.m_122178_(x, y, z), FOUNDATION);
                }
                // The city itself, from the floor up; ladders at floor level become paving
                for (int h = 0; h <= 64; h++) {
                    // All 65 layers are written for every column, so whatever at() returns
                    // replaces the existing blocks.
                    BlockState state = MaryGeoise.at(dx, dz, h, seed);
                    if (h == 0 && state.m_60713_(Blocks.f_50155_)) state = PAVING;
                    set(level, cursor.m_122178_(x, floor + h, z), state);
                }
            }
        }
    }

    private static void set(ServerLevel level, BlockPos pos, BlockState state) {
        // Every block write of the builder goes through FastBlocks.
        FastBlocks.set(level, pos, state);
    }

    /** Build progress, saved with the overworld. */
    private static final class Data extends SavedData {
        /**
         * Storage key of the saved progress; renaming it would restart the survey and the build.
         */
        private static final String NAME = "roadtolaughtale_geoise";

        boolean surveyed;
        boolean complete;
        boolean access;
        int floor;
        final LongSet done = new LongOpenHashSet();

        static Data get(ServerLevel level) {
            // Always read through m_129783_ on the server, so whatever level is passed, all
            // callers share one Data.
            return level.m_7654_().m_129783_().m_8895_()
                    .m_164861_(Data::load, Data::new, NAME);
        }

        /**
         * Keys must match those written by m_7176_.
         */
        private static Data load(CompoundTag tag) {
            Data data = new Data();
            data.surveyed = tag.m_128471_("Surveyed");
            data.complete = tag.m_128471_("Complete");
            data.access = tag.m_128471_("Access");
            data.floor = tag.m_128451_("Floor");
            for (long key : tag.m_128467_("Done")) data.done.add(key);
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128379_("Surveyed", surveyed);
            tag.m_128379_("Complete", complete);
            tag.m_128379_("Access", access);
            tag.m_128405_("Floor", floor);
            // Finished chunks are stored as their packed long keys, as used in build().
            tag.m_128388_("Done", done.toLongArray());
            return tag;
        }
    }
}
