/*
 * Runs a timetable of train stops placed beside the islands and shows the train with real blocks
 * and gliding display entities. onServerTick wakes once a second and picks the current stop and
 * phase from world time: each stop owns a SLOT-tick window, and boarding is open for its first
 * BOARDING ticks. In that window it builds the train at the stop, clears trains that should no
 * longer stand, and at the window's end teleports riders to the same spot on the next stop's
 * train. Data persists the built stops, per-stop offsets and per-player holds, while ARRIVING and
 * GLIDING live only in memory until the server stops. Merchant offers, cargo bills and the /train
 * command all reuse stops() and the same time arithmetic.
 */
package xyz.sysaro.roadtolaughtale.world;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import xyz.sysaro.roadtolaughtale.cinematic.ScreenFx;
import xyz.sysaro.roadtolaughtale.compat.OmpWorldCompat;
import xyz.sysaro.roadtolaughtale.init.RTLGameRules;
import xyz.sysaro.roadtolaughtale.init.RTLSounds;
import xyz.sysaro.roadtolaughtale.life.Berries;
import xyz.sysaro.roadtolaughtale.life.Good;
import xyz.sysaro.roadtolaughtale.life.Kind;
import xyz.sysaro.roadtolaughtale.life.LifeRegistry;
import xyz.sysaro.roadtolaughtale.life.LifeTrades;
import xyz.sysaro.roadtolaughtale.life.Sites;
import xyz.sysaro.roadtolaughtale.life.TownsfolkEntity;
import xyz.sysaro.roadtolaughtale.world.features.StoryIsland;
import xyz.sysaro.roadtolaughtale.world.features.StoryIslandLayout;

/**
 * The sea train: a line of stops beside the islands. At each stop the train is built from blocks
 * while boarding is open, then carries the players aboard to the next stop. Arrivals and
 * departures are shown with gliding block displays.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class SeaTrain {

    /**
     * Every crew NPC that crew() spawns gets this tag, so clear() can find and remove it and
     * restock() can skip it.
     */
    public static final String TAG = "rtl_train";

    /**
     * Only the conductor carries this tag, and interact() returns false for any other NPC so the
     * caller can handle it.
     */
    private static final String TAG_CONDUCTOR = "rtl_train_conductor";
    /**
     * Keys in a cargo bill's item tag: CARGO_TO holds the destination stop id and CARGO_PAY the
     * payout passed to Berries.give; cargo() recognises a bill only by CARGO_TO.
     */
    private static final String CARGO_TO = "RoadToLaughTaleCargoTo";
    private static final String CARGO_PAY = "RoadToLaughTaleCargoPay";
    /**
     * The x and z fields are the train's corner at the water line: the train covers x to x+LENGTH
     * along x and z to z+4 across, and build() lays the platform row at z-1.
     */
    public record Stop(String id, int x, int z) {
        Component name() {
            return placeName(id);
        }
    }

    /** Water 7 uses its story-island name; every other stop uses the place table. */
    private static Component placeName(String id) {
        // Cargo bills, chat messages and train cards all name stops through this, so changing a
        // key here renames the stop everywhere.
        return Component.m_237115_("water_7".equals(id)
                ? "roadtolaughtale.story_island.water_7"
                : "roadtolaughtale.place." + id);
    }

    /**
     * The order here is the travel order. stops() drops any id it can't place, so an index into
     * its list can differ from the position in this array.
     */
    private static final String[] LINE = {
            "water_7",
            "starter_east_blue",
            "shells_town",
            "conomi_islands",
            "polestar_islands",
            "cactus_island",
            "drum",
            "jaya",
            "long_ring_long_land",
            "dressrosa",
            "egghead",
            "hachinosu",
            "punk_hazard"
    };

    /**
     * One stop's window is 2400 ticks. Boarding takes the first 1800, and the last 600 count as
     * time at sea; for example, at phase 2000 /train reports the train as sailing with 20 seconds
     * left.
     */
    private static final int SLOT = 2400;
    private static final int BOARDING = 1800;
    /**
     * Thirty blocks make five cars of six. block() computes car = i / 6, so LOCO = 4 makes i from
     * 24 to 29 the locomotive.
     */
    private static final int LENGTH = 30;
    private static final int LOCO = 4;

    private static final String TAG_MERCHANT = "rtl_train_merchant";
    private static final String TAG_TRADER = "rtl_train_trader";
    private static final String TAG_FX = "rtl_train_fx";
    private static final String FX_GO = "RoadToLaughTaleTrainGo";
    private static final String FX_UNTIL = "RoadToLaughTaleTrainUntil";
    /**
     * Maps a stop id to the world time at which its arrival glide ends; onServerTick holds back
     * build() for that stop until then.
     */
    private static final Map<String, Long> ARRIVING = new HashMap<>();
    /**
     * Block-display entities spawned by glide() that onGlideTick still has to start, move the
     * smoke for, or despawn.
     */
    private static final List<Entity> GLIDING = new ArrayList<>();
    private static final int WIDTH = 5;

    /**
     * World-saved train state, shared by the tick handler, the hold menu and stops(), which reads
     * the shifts.
     */
    private static final class Data extends SavedData {
        /**
         * built holds the ids of stops whose train blocks stand right now. shift holds the x
         * offset settle() chose for each stop. holds maps each player's UUID to the saved 27 slots
         * of their hold.
         */
        final Set<String> built = new HashSet<>();
        final Map<String, Integer> shift = new HashMap<>();
        final Map<UUID, ListTag> holds = new HashMap<>();

        /**
         * Every caller gets the one instance stored under this name in the data storage of the
         * level returned by m_129783_, so a change made anywhere must be followed by m_77762_ to
         * be saved.
         */
        static Data get(MinecraftServer server) {
            return server.m_129783_().m_8895_().m_164861_(Data::load, Data::new,
                    "roadtolaughtale_seatrain");
        }

        static Data load(CompoundTag tag) {
            var data = new Data();
            // Type 8 selects the list's string entries. The hold lists below are read with type
            // 10, meaning compound entries, one per stored stack.
            var list = tag.m_128437_("Built", 8);
            for (int i = 0; i < list.size(); i++) data.built.add(list.m_128778_(i));
            var shifts = tag.m_128469_("Shift");
            for (String id : shifts.m_128431_()) data.shift.put(id, shifts.m_128451_(id));
            var holds = tag.m_128469_("Holds");
            for (String id : holds.m_128431_()) {
                // A key that is not a valid UUID is dropped quietly, so that one bad entry can't
                // stop the rest of the data from loading.
                try {
                    data.holds.put(UUID.fromString(id), holds.m_128437_(id, 10));
                } catch (IllegalArgumentException ignored) {
                }
            }
            return data;
        }

        /**
         * Writes exactly the three keys that load() reads, which keeps save and load symmetric.
         */
        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            var list = new ListTag();
            for (String id : built) list.add(StringTag.m_129297_(id));
            tag.m_128365_("Built", list);
            var shifts = new CompoundTag();
            shift.forEach(shifts::m_128405_);
            tag.m_128365_("Shift", shifts);
            var holds = new CompoundTag();
            this.holds.forEach((id, items) -> holds.m_128365_(id.toString(), items));
            tag.m_128365_("Holds", holds);
            return tag;
        }
    }

    private SeaTrain() {
    }

    /**
     * Returns an empty list when AnimeIslands does not exist or when OmpWorldCompat is available.
     * Otherwise each stop sits at island x + radius + 1 + stored shift, and island z + 3. For
     * example, an island centred at x 1000 with radius 60 and shift 5 puts its stop at x 1066.
     */
    public static List<Stop> stops(ServerLevel level) {
        var result = new ArrayList<Stop>();
        if (!AnimeIslands.exists() || OmpWorldCompat.isAvailable()) return result;
        var data = Data.get(level.m_7654_());
        for (String id : LINE) {
            if (id.equals("water_7")) {
                // the stop for water_7 lies just outside the island's radius
                var home = StoryIslandLayout.of(level, StoryIsland.WATER_7);
                if (home != null)
                    result.add(new Stop(id, home.x() + home.radius() + 1
                            + data.shift.getOrDefault(id, 0), home.z() + 3));
                continue;
            }
            var island = AnimeIslands.byId(level, id);
            if (island != null) {
                result.add(new Stop(id, island.x() + island.def().radius() + 1
                        + data.shift.getOrDefault(id, 0), island.z() + 3));
            }
        }
        return result;
    }

    /**
     * Tests the full footprint, LENGTH columns by six rows across, with j from -1 to 4 so the
     * platform row is included. For each cell it checks the fluid state at the water row and the
     * block states in the seven rows above. The first cell that fails returns false.
     */
    private static boolean free(ServerLevel level, int x, int z) {
        int water = level.m_5736_() - 1;
        var cursor = new BlockPos.MutableBlockPos();
        for (int i = 0; i < LENGTH; i++)
            for (int j = -1; j < 5; j++) {
                if (level.m_6425_(cursor.m_122178_(x + i, water, z + j)).m_76178_()) return false;
                for (int k = 1; k <= 7; k++)
                    if (!level.m_8055_(cursor.m_122178_(x + i, water + k, z + j)).m_60795_()) return false;
            }
        return true;
    }

    /**
     * A stop that already has a shift, or a standing train, keeps its place. Otherwise it scans up
     * to 96 blocks along +x for a free footprint. If none is found, found stays 0 and is stored
     * anyway, so a blocked stop is never searched again. For example, a first free spot at dx = 12
     * moves the stop 12 blocks over.
     */
    private static Stop settle(ServerLevel level, Data data, Stop stop) {
        if (data.shift.containsKey(stop.id) || data.built.contains(stop.id)) return stop;
        int found = 0;
        for (int dx = 0; dx <= 96; dx++) {
            if (free(level, stop.x + dx, stop.z)) {
                found = dx;
                break;
            }
        }
        data.shift.put(stop.id, found);
        data.m_77762_();
        return new Stop(stop.id, stop.x + found, stop.z);
    }

    /**
     * Covers the train from its hull row up to six rows higher. riders(), clear(), onRightClick
     * and stopOf all measure against this box, some of them after growing it.
     */
    private static AABB box(ServerLevel level, Stop stop) {
        int sea = level.m_5736_();
        return new AABB(stop.x, sea, stop.z, stop.x + LENGTH, sea + 6, stop.z + 5);
    }

    /**
     * Only the two opposite corners are tested, and the first one lies in the platform row at z-1.
     */
    private static boolean loaded(ServerLevel level, Stop stop) {
        return level.m_143340_(new BlockPos(stop.x, 0, stop.z - 1))
                && level.m_143340_(new BlockPos(stop.x + LENGTH, 0, stop.z + 5));
    }

    // --- the train blocks: (i along the train, locomotive at the far end, j across, k up from the water line) ---

    @Nullable
    private static BlockState block(int i, int j, int k) {
        // Maps train coordinates to the block placed there: i runs 0 to 29 along the train, j 0 to
        // 4 across, k 0 to 7 up. A null result means air. car is i / 6 and li is the position
        // inside that car, so i = 27 gives car 4, the locomotive, with li 3 in the boiler section.
        int car = i / 6;
        int li = i % 6;
        boolean edge = j == 0 || j == 4 || li == 0 || li == 5;
        // The bottom two rows are shared by every car: a hull row, then a floor whose block
        // differs for the locomotive.
        if (k == 0) return Blocks.f_50734_.m_49966_();
        if (k == 1) return (car == LOCO ? Blocks.f_50470_ : Blocks.f_50741_).m_49966_();
        // A doorway in the middle of each car's end walls lets riders walk the whole train. The
        // two outer ends are excluded: the front of car 0 and the far end of the locomotive.
        boolean passage = (li == 0 || li == 5) && j == 2 && k <= 3
                && !(car == 0 && li == 0) && !(car == LOCO && li == 5);
        // The j = 0 side faces the platform at z-1, so columns li 2 and 3 are left open there as a
        // door. Car 0 does this in its rails, and the passenger cars do it in their walls up to k
        // 3.
        if (car == 0) {
            // first car: low side rails around stacked cargo
            if (k == 2 && edge && !passage && !(j == 0 && (li == 2 || li == 3)))
                return Blocks.f_50479_.m_49966_();
            // The block type is chosen by the parity of (li + j + k) mod 3. The second type is the
            // one onRightClick reacts to, so these cargo blocks are where players open their hold.
            if (!edge && ((k == 2 && (li == 1 || (li == 4 && j != 2))) || (k == 3 && li == 1 && j == 3)))
                return ((li + j + k) % 3 == 0 ? Blocks.f_50335_ : Blocks.f_50618_).m_49966_();
            return null;
        }
        if (car == 1) {
            // open car: checkered roof on corner posts, goods along one side, hanging lanterns
            if (k == 5) return (((li + j) % 2 == 0 ? Blocks.f_50108_ : Blocks.f_50041_)).m_49966_();
            // Four corner posts at li 0 or 5 and j 0 or 4, from k 2 to 4, hold up the roof at k 5.
            if (k >= 2 && k <= 4 && (li == 0 || li == 5) && (j == 0 || j == 4))
                return Blocks.f_50479_.m_49966_();
            // Goods run along the j = 4 side, with one block type for each of li 1 to 4.
            if (k == 2 && j == 4 && li >= 1 && li <= 4)
                return (li == 1 ? Blocks.f_50186_ : li == 2 ? Blocks.f_50622_
                        : li == 3 ? Blocks.f_50133_ : Blocks.f_50335_).m_49966_();
            // One lantern hangs under the roof at each end of the middle aisle.
            if (k == 4 && j == 2 && (li == 1 || li == 4))
                return Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, Boolean.TRUE);
            return null;
        }
        // Handles cars 2 and 3, since cars 0 and 1 have returned above and car 4 is handled below.
        if (car < LOCO) {
            // passenger cars: walls with a window row, a bench inside and a doorway on one side
            if (k == 5) return (li == 2 && j == 2 ? Blocks.f_50386_ : Blocks.f_50296_).m_49966_();
            // The bench stands at j 3, next to the aisle, and faces south.
            if (k == 2 && !edge && j == 3 && (li == 2 || li == 3))
                return Blocks.f_50269_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH);
            // Walls use three row types. k 3 becomes the window row except on the end columns, k 4
            // a band, and every other row a plain wall. Door and passage gaps stay open.
            if (k <= 5 && edge && !passage && !(j == 0 && (li == 2 || li == 3) && k <= 3)) {
                return ((k == 3 && li != 0 && li != 5) ? Blocks.f_50058_
                        : k == 4 ? Blocks.f_50287_ : Blocks.f_50296_).m_49966_();
            }
            return null;
        }
        // The locomotive's first three columns form the cab. Beyond them come the boiler (j 1 to
        // 3, up to k 4, with a light at li 5, j 2, k 3) and the smokestack.
        if (li <= 2) {
            // locomotive cab, open at the back
            if (k == 5) return Blocks.f_50734_.m_49966_();
            // The cab has walls only on its two sides and at li 0, where it joins car 3. The side
            // toward the boiler stays open.
            boolean wall = j == 0 || j == 4 || li == 0;
            if (k <= 5 && wall && !passage) return (k == 3 ? Blocks.f_50058_ : Blocks.f_50734_).m_49966_();
            return null;
        }
        // boiler with a front light, and the smokestack topped by a lit campfire
        if (j >= 1 && j <= 3 && k <= 4)
            return (li == 5 && j == 2 && k == 3 ? Blocks.f_50386_
                    : (k == 3 ? Blocks.f_50494_ : Blocks.f_50734_)).m_49966_();
        // The smokestack rises at li 4, j 2 up to k 6, and a lit campfire sits at k 7. That is the
        // highest block in the train, which is why build() and clear() run k up to 7.
        if (li == 4 && j == 2)
            return k <= 6 ? Blocks.f_50711_.m_49966_()
                    : k == 7 ? Blocks.f_50683_.m_49966_().m_61124_(CampfireBlock.f_51228_, Boolean.TRUE) : null;
        return null;
    }

    /** Detailed shape: {block, i, k, j, sx, sy, sz, smoke-stack?}. */
    private record Piece(String block, double i, double k, double j, double sx, double sy, double sz, boolean smoke) {}

    /**
     * A display-entity version of the train for glides. i, k and j use block()'s axes in blocks
     * from the stop corner. Only the smokestack piece sets smoke, so only its entity emits
     * particles in onGlideTick.
     */
    private static final Piece[] SHAPE = {
            // hull and floors
            new Piece("minecraft:polished_blackstone", 0, 0, 0, 30, 1, 5, false),
            new Piece("minecraft:spruce_planks", 0, 1, 0, 24, 1, 5, false),   // car floors
            new Piece("minecraft:smooth_stone", 24, 1, 0, 6, 1, 5, false),    // locomotive floor
            // first car cargo
            new Piece("minecraft:barrel", 1, 2, 1, 1.6, 1.6, 3, false),
            new Piece("minecraft:hay_block", 3.6, 2, 1.4, 1.6, 1, 1.6, false),

            new Piece("minecraft:red_wool", 6, 5, 0, 6, 0.5, 5, false),       // open car roof
            new Piece("minecraft:melon", 7, 2, 4, 4, 1, 1, false),            // goods along the side
            // --- passenger cars: 12 long, with a band of glass windows
            new Piece("minecraft:cyan_terracotta", 12, 2, 0, 12, 1, 5, false),
            new Piece("minecraft:light_blue_stained_glass", 12.05, 3, 0.05, 11.9, 1, 4.9, false),
            new Piece("minecraft:white_terracotta", 12, 4, 0, 12, 1, 5, false),
            new Piece("minecraft:cyan_terracotta", 12, 5, 0, 12, 1, 5, false),
            // --- locomotive cab
            new Piece("minecraft:polished_blackstone", 24, 2, 0, 3, 4, 5, false),
            // --- boiler, yellow band and smokestack
            new Piece("minecraft:polished_blackstone", 27, 2, 1, 3, 3, 3, false),
            new Piece("minecraft:yellow_concrete", 27.5, 3, 0.9, 2, 1, 3.2, false),
            new Piece("minecraft:polished_blackstone", 28.2, 5, 2.2, 0.6, 2.6, 0.6, true),
            new Piece("minecraft:sea_lantern", 29.9, 3, 2, 0.35, 0.7, 1, false)  // headlight
    };

    /** A serialized transformation: plain translate+scale in block units, no rotation. */
    private static CompoundTag move(double tx, double ty, double tz, double sx, double sy, double sz) {
        // Builds the transformation compound of a block display. Translation and scale are written
        // as floats, and both rotations are the identity quaternion (0, 0, 0, 1).
        var tag = new CompoundTag();
        var t = new ListTag();
        for (double v : new double[]{tx, ty, tz}) t.add(FloatTag.m_128566_((float) v));
        var s = new ListTag();
        for (double v : new double[]{sx, sy, sz}) s.add(FloatTag.m_128566_((float) v));
        var no = new ListTag();
        for (float v : new float[]{0, 0, 0, 1}) no.add(FloatTag.m_128566_(v));
        tag.m_128365_("translation", t);
        tag.m_128365_("left_rotation", no);
        tag.m_128365_("scale", s);
        tag.m_128365_("right_rotation", no.m_6426_());
        return tag;
    }

    /** Spawns the whole train as block displays offset by {@code from}; they glide to {@code to}, then despawn. */
    private static void glide(ServerLevel level, Stop stop, double from, double to, int ticks) {
        // glide() moves every piece along the train's length by the same amount. An arrival runs
        // from offset 140 to 0 and a departure from 0 to 150, so the train enters from +x and
        // leaves toward +x.
        double y = level.m_5736_() - 1; // hull bottom sits on the water surface
        long now = level.m_46467_();
        for (Piece p : SHAPE) {
            var block = new CompoundTag();
            block.m_128359_("Name", p.block);
            var tag = new CompoundTag();
            tag.m_128359_("id", "minecraft:block_display");
            tag.m_128365_("block_state", block);
            // The spawn tag places the piece at its start offset. The end offset goes into
            // persistent data under FX_GO and is applied by onGlideTick one tick later.
            tag.m_128365_("transformation", move(p.i + from, p.k, p.j, p.sx, p.sy, p.sz));
            tag.m_128350_("width", 320.0F); // wide render box: never cull a long glide
            tag.m_128350_("height", 24.0F);
            tag.m_128350_("view_range", 3.0F);
            // Each entity is positioned at the stop corner, and all motion comes from its
            // translation. An entity that fails to be created is skipped.
            var entity = EntityType.m_20645_(tag, level, e -> {
                e.m_7678_(stop.x, y, stop.z, 0, 0);
                return e;
            });
            if (entity == null) continue;
            entity.m_20049_("rtl_prop");
            entity.m_20049_(TAG_FX);
            var data = entity.getPersistentData();
            data.m_128365_(FX_GO, move(p.i + to, p.k, p.j, p.sx, p.sy, p.sz));
            data.m_128405_("Ticks", ticks);
            data.m_128356_("Start", now);
            // Start, Ticks, From and To let onGlideTick work out where the smokestack is. FX_UNTIL
            // adds four ticks of slack: a glide spawned at time 1000 with 110 ticks is removed
            // once the time passes 1114.
            data.m_128356_(FX_UNTIL, now + ticks + 4);
            data.m_128347_("From", p.i + from);
            data.m_128347_("To", p.i + to);
            data.m_128379_("Smoke", p.smoke);
            // Only entities that were really added to the level are tracked.
            if (level.m_7967_(entity)) GLIDING.add(entity);
        }
    }

    /**
     * The entity list and arrival times refer to the world that just stopped, so they must not
     * carry over into a later server start.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        GLIDING.clear();
        ARRIVING.clear();
    }

    /**
     * Drives every glide entity on each server tick after the world update. It does nothing while
     * GLIDING is empty.
     */
    @SubscribeEvent
    public static void onGlideTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || GLIDING.isEmpty()) return;
        var server = event.getServer();
        if (server == null) return;
        var level = server.m_129783_();
        long now = level.m_46467_();
        var it = GLIDING.iterator();
        while (it.hasNext()) {
            var entity = it.next();
            // Entities that were already removed by any means drop out of the list.
            if (entity.m_213877_()) {
                it.remove();
                continue;
            }
            var data = entity.getPersistentData();
            // On the first tick, the entity is saved to NBT, its transformation is replaced by the
            // target and interpolation starts at once. FX_GO must also be removed from the
            // ForgeData copy inside that NBT: otherwise m_20258_ would load it back and the glide
            // would restart on every tick.
            if (data.m_128441_(FX_GO)) {
                // first tick after spawning: set the target transformation and start interpolating
                var nbt = entity.m_20240_(new CompoundTag());
                nbt.m_128365_("transformation", data.m_128469_(FX_GO));
                nbt.m_128405_("interpolation_duration", data.m_128451_("Ticks"));
                nbt.m_128405_("start_interpolation", 0);
                data.m_128473_(FX_GO);
                nbt.m_128469_("ForgeData").m_128473_(FX_GO);
                entity.m_20258_(nbt);
                continue;
            }
            // The slack in FX_UNTIL lets the interpolation finish before the entity is removed.
            if (now > data.m_128454_(FX_UNTIL)) {
                entity.m_146870_();
                it.remove();
                continue;
            }
            // Every second tick, the smokestack's current x is estimated from the elapsed share of
            // Ticks, clamped to 1.
            if (data.m_128471_("Smoke") && now % 2 == 0) {
                double share = Math.min(1D, (now - data.m_128454_("Start"))
                        / (double) Math.max(1, data.m_128451_("Ticks")));
                // This is the same straight line as the interpolation. For a departure, From is
                // 28.2 and To is 178.2, so halfway through the smoke sits 103.2 blocks past the
                // entity.
                double x = entity.m_20185_() + data.m_128459_("From")
                        + (data.m_128459_("To") - data.m_128459_("From")) * share;
                // Two puffs follow the moving train: one at the stack top about 8 blocks up, and
                // one spread across the hull at 1.1 blocks up.
                level.m_8767_(ParticleTypes.f_123778_, x + 0.3, entity.m_20186_() + 8,
                        entity.m_20189_() + 2.5, 2, 0.2, 0.3, 0.2, 0.01);
                level.m_8767_(ParticleTypes.f_123769_, x + 1.5, entity.m_20186_() + 1.1,
                        entity.m_20189_() + 2.5, 12, 0.6, 0.1, 2.6, 0.2);
            }
        }
    }

    /**
     * Does nothing and returns false unless free() passes. It then sets every cell of the
     * footprint, from the water row up seven rows, putting air wherever block() returns null, so
     * anything left in that space is overwritten. Each column also gets a platform block at z-1,
     * of the same type as the car floors.
     */
    private static boolean build(ServerLevel level, Stop stop) {
        int water = level.m_5736_() - 1;
        if (!free(level, stop.x, stop.z)) return false;
        var cursor = new BlockPos.MutableBlockPos();
        for (int i = 0; i < LENGTH; i++) {
            level.m_7731_(cursor.m_122178_(stop.x + i, water + 1, stop.z - 1),
                    Blocks.f_50741_.m_49966_(), 3);
            for (int j = 0; j < 5; j++)
                for (int k = 0; k <= 7; k++) {
                    var state = block(i, j, k);
                    level.m_7731_(cursor.m_122178_(stop.x + i, water + k, stop.z + j),
                            state == null ? Blocks.f_50016_.m_49966_() : state, 3);
                }
        }
        // crew: the conductor by the locomotive, merchants in the open car
        crew(level, stop, Kind.SHIPWRIGHT, 25.5, 2.5, "conductor");
        crew(level, stop, Kind.VILLAGE_MERCHANT, 7.5, 1.5, "merchant");
        crew(level, stop, Kind.COLA_VENDOR, 10.5, 1.5, "merchant");
        // traders stand on the platform beside the train
        crew(level, stop, Kind.VILLAGE_MERCHANT, 3.5, -0.5, "trader");
        crew(level, stop, Kind.VILLAGE_MERCHANT, 15.5, -0.5, "trader");
        return true;
    }

    /**
     * Every crew member gets TAG and exactly one role tag: conductor, trader or merchant. offers()
     * and interact() choose their behaviour from that role tag.
     */
    private static void crew(ServerLevel level, Stop stop, Kind kind, double i, double j, String role) {
        var npc = LifeRegistry.TOWNSFOLK.get().m_20615_(level);
        if (npc == null) return;
        npc.setKind(kind);
        npc.m_7678_(stop.x + i, level.m_5736_() + 1, stop.z + j, 180, 0);
        npc.m_21557_(true);
        npc.m_21530_();
        npc.m_20049_(TAG);
        if ("conductor".equals(role)) {
            npc.m_20049_(TAG_CONDUCTOR);
        } else {
            npc.m_20049_("trader".equals(role) ? TAG_TRADER : TAG_MERCHANT);
        }
        npc.m_6593_(Component.m_237115_("roadtolaughtale.train." + role).m_130940_(ChatFormatting.AQUA));
        npc.m_20340_(true);
        level.m_7967_(npc);
    }

    /**
     * Undoes build() cell by cell, but a cell is changed only if it still holds the block type
     * build() placed there. Cells the player changed stay as they are. The hull row turns back
     * into a different block, and all other rows become air. Crew are found by TAG inside the box
     * grown by 3 and removed.
     */
    private static void clear(ServerLevel level, Stop stop) {
        int water = level.m_5736_() - 1;
        var cursor = new BlockPos.MutableBlockPos();
        for (int i = 0; i < LENGTH; i++) {
            if (level.m_8055_(cursor.m_122178_(stop.x + i, water + 1, stop.z - 1)).m_60713_(Blocks.f_50741_))
                level.m_7731_(cursor, Blocks.f_50016_.m_49966_(), 3);
            for (int j = 0; j < 5; j++)
                for (int k = 7; k >= 0; k--) {
                    var state = block(i, j, k);
                    if (state == null) continue;
                    if (level.m_8055_(cursor.m_122178_(stop.x + i, water + k, stop.z + j)).m_60713_(state.m_60734_()))
                        level.m_7731_(cursor, (k == 0 ? Blocks.f_49990_ : Blocks.f_50016_).m_49966_(), 3);
                }
        }
        for (var npc : level.m_6443_(TownsfolkEntity.class, box(level, stop).m_82400_(3),
                e -> e.m_19880_().contains(TAG))) npc.m_146870_();
    }

    /**
     * Spectators are excluded, so they never count as keeping a train at the station and are never
     * carried.
     */
    private static List<ServerPlayer> riders(ServerLevel level, Stop stop) {
        return level.m_6443_(ServerPlayer.class, box(level, stop), p -> !p.m_5833_());
    }

    /**
     * The handler runs once a second, on ticks where time mod 20 is 7. Because SLOT is a multiple
     * of 20, every phase it sees ends in 7, which is what the window checks below rely on.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        var server = event.getServer();
        if (event.phase != TickEvent.Phase.END || server == null) return;
        var level = server.m_129783_();
        if (level.m_46467_() % 20 != 7) return;
        var data = Data.get(server);
        // with the sea-train game rule off there are no stops: built trains are cleared below
        // and nothing docks
        List<Stop> stops = RTLGameRules.bool(level, RTLGameRules.SEA_TRAIN, true) ? stops(level) : List.of();
        long time = level.m_46467_();
        // For example, at time 50000 with 12 stops, the index is 50000 / 2400 = 20, and 20 mod 12
        // = 8. The phase is 50000 mod 2400 = 2000, so boarding is already closed.
        int index = stops.isEmpty() ? -1 : (int) ((time / SLOT) % stops.size());
        int phase = (int) (time % SLOT);
        Stop here = index < 0 ? null : stops.get(index);
        // a train stays while boarding is open, or while riders are still aboard

        // --- cleanup: every built train that should not stay is removed and sails off ---
        for (String id : new ArrayList<>(data.built)) {
            // When the game rule leaves stops empty, the positions are recomputed with stops() so
            // built trains can still be found and cleared. An id that no longer matches any stop
            // is forgotten without its blocks being touched.
            Stop stop = null;
            for (Stop s : stops.isEmpty() ? stops(level) : stops) if (s.id.equals(id)) stop = s;
            if (stop == null) { data.built.remove(id); data.m_77762_(); continue; }
            // A train stays if it belongs to the current stop and either boarding is open or
            // riders are still in its box, which keeps it standing until the carry step.
            boolean staying = stop == here && (phase < BOARDING || !riders(level, stop).isEmpty());
            if (staying) continue;
            // An unloaded stop stays in built and is tried again on the next second. The departure
            // glide, the sounds and restock() happen only when a player is within 220 blocks.
            if (loaded(level, stop)) {
                clear(level, stop);
                data.built.remove(id);
                data.m_77762_();
                if (near(level, stop, 220)) {
                    glide(level, stop, 0, 150, 110);
                    level.m_5594_(null, new BlockPos(stop.x + LENGTH - 4, level.m_5736_() + 3,
                            stop.z + 2), RTLSounds.TRAIN_WHISTLE.get(), SoundSource.NEUTRAL, 7F, 0.9F);
                    level.m_5594_(null, new BlockPos(stop.x + LENGTH - 4, level.m_5736_() + 3, stop.z + 2),
                            RTLSounds.TRAIN_CHUG.get(), SoundSource.NEUTRAL, 6F, 1F);
                    restock(level, stop);
                }
            }
        }

        // With a single stop there is no next stop to travel to, so nothing docks.
        if (here == null || stops.size() < 2) return;
        // settle() runs before the arrival glide, so the glide and the later build use the same
        // shifted corner.
        if (phase < BOARDING && !data.built.contains(here.id) && loaded(level, here)
                && near(level, here, 150)) {
            here = settle(level, data, here);
            // early in the slot, show the train gliding in before it is built
            if (phase < 240 && !ARRIVING.containsKey(here.id) && free(level, here.x, here.z)) {
                ARRIVING.put(here.id, time + 80);
                glide(level, here, 140, 0, 80);
                level.m_5594_(null, new BlockPos(here.x + LENGTH - 4, level.m_5736_() + 3, here.z + 2),
                        RTLSounds.TRAIN_WHISTLE.get(), SoundSource.NEUTRAL, 7F, 1F);
                level.m_5594_(null, new BlockPos(here.x + LENGTH - 4, level.m_5736_() + 3, here.z + 2),
                        RTLSounds.TRAIN_CHUG.get(), SoundSource.NEUTRAL, 6F, 1.1F);
            }
        }
        // Once the glide is over, the entry is dropped, so a later visit to this stop can play a
        // new arrival.
        boolean docking = ARRIVING.containsKey(here.id) && time < ARRIVING.get(here.id);
        if (!docking) ARRIVING.remove(here.id);
        if (!docking && phase < BOARDING && !data.built.contains(here.id) && loaded(level, here)
                && near(level, here, 150) && build(level, here)) {
            data.built.add(here.id);
            data.m_77762_();
            // The chat message gives the seconds of boarding left, (BOARDING - phase) / 20; a
            // phase of 407 gives 69 seconds.
            Stop next = stops.get((index + 1) % stops.size());
            for (ServerPlayer player : level.m_6907_())
                if (close(player, here, 200)) {
                    ScreenFx.card(player, Component.m_237115_("roadtolaughtale.train.name"),
                            Component.m_237110_("roadtolaughtale.train.arrives", here.name()), 0x7FD8F0, 110);
                    player.m_213846_(Component.m_237110_("roadtolaughtale.train.arrived",
                            here.name(), next.name(), (BOARDING - phase) / 20).m_130940_(ChatFormatting.AQUA));
                }
            level.m_5594_(null, new BlockPos(here.x + 14, level.m_5736_() + 3, here.z + 2),
                    SoundEvents.f_11699_, SoundSource.NEUTRAL, 6F, 0.6F);
        }
        // Both the warning and the carry step below need a standing train at the current stop.
        if (!data.built.contains(here.id)) return;

        // --- departure warning, ten seconds before boarding closes ---
        if (phase >= BOARDING - 200 && phase < BOARDING - 180) {
            // The window runs from phase 1600 to 1619, and the only phase ending in 7 inside it is
            // 1607, so the warning fires exactly once per slot.
            for (var p : level.m_6907_()) if (close(p, here, 64))
                p.m_5661_(Component.m_237115_("roadtolaughtale.train.leaving").m_130940_(ChatFormatting.YELLOW), true);
            level.m_5594_(null, new BlockPos(here.x + 14, level.m_5736_() + 3, here.z + 2),
                    SoundEvents.f_11699_, SoundSource.NEUTRAL, 6F, 0.8F);
        }

        // --- end of the slot: carry everyone aboard to the next stop, keeping their place on the train ---
        if (phase < SLOT - 20) return;
        // The carry step passes the phase < SLOT - 20 check only at phase 2387, once per slot. An
        // empty train does nothing and is removed on the next window.
        List<ServerPlayer> riders = riders(level, here);
        if (riders.isEmpty()) return;
        // The loop loads every chunk from x-1 to x+LENGTH and z-2 to z+5, in chunk units through
        // >> 4, so that free() and build() can read and write the destination.
        Stop next = stops.get((index + 1) % stops.size());
        // load the destination chunks so the train can be built there
        for (int cx = (next.x - 1) >> 4; cx <= (next.x + LENGTH) >> 4; cx++)
            for (int cz = (next.z - 2) >> 4; cz <= (next.z + 5) >> 4; cz++) level.m_6325_(cx, cz);
        next = settle(level, data, next);
        if (!data.built.contains(next.id)) {
            // If the destination is blocked, every rider is told and nobody moves.
            if (!build(level, next)) {
                for (ServerPlayer rider : riders)
                    rider.m_213846_(Component.m_237110_("roadtolaughtale.train.blocked", next.name())
                            .m_130940_(ChatFormatting.RED));
                return;
            }
            data.built.add(next.id);
            data.m_77762_();
        }
        for (ServerPlayer rider : riders) {
            // Each rider keeps their offset from the train corner, so they land in the same seat
            // on the new train. Height is kept as it is, which lines up because both trains are
            // built on the same water row.
            rider.m_8999_(level, next.x + (rider.m_20185_() - here.x),
                    rider.m_20186_(),
                    next.z + (rider.m_20189_() - here.z), rider.m_146908_(), rider.m_146909_());
            rider.f_19789_ = 0;
            ScreenFx.card(rider, next.name(), Component.m_237115_("roadtolaughtale.train.ride"),
                    0x7FD8F0, 100);
            Career.onTrainRide(rider);
            rider.m_6330_(SoundEvents.f_11699_, SoundSource.NEUTRAL, 1F, 0.6F);
        }
    }

    /**
     * Measures horizontal distance from the train's middle, corner + 15 on x and + 2.5 on z, and
     * compares squares to avoid a square root. It counts only when the player's level key equals
     * Level.f_46428_.
     */
    private static boolean close(ServerPlayer player, Stop stop, double reach) {
        double dx = player.m_20185_() - (stop.x + LENGTH / 2.0), dz = player.m_20189_() - (stop.z + 2.5);
        return player.m_9236_().m_46472_().equals(Level.f_46428_)
                && dx * dx + dz * dz < reach * reach;
    }

    /**
     * Spectators never count as near, so they never trigger building, glides or restocking.
     */
    private static boolean near(ServerLevel level, Stop stop, double reach) {
        for (ServerPlayer player : level.m_6907_())
            if (!player.m_5833_() && close(player, stop, reach)) return true;
        return false;
    }

    /** Right-clicking the storage block on a built train opens the player's own hold. */
    @SubscribeEvent
    public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        // Reacts only on the server and only to the block type that block() places among car 0's
        // cargo. Any other block of that type, outside a standing train, passes the check below
        // and is left alone.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof ServerPlayer player)
                || !level.m_8055_(event.getPos()).m_60713_(Blocks.f_50618_)) return;
        var data = Data.get(level.m_7654_());
        // A standing train must be at a stop, and the clicked block's centre must lie in its box
        // grown by 1. Cancelling with SUCCESS stops the block's normal use.
        for (Stop stop : stops(level)) {
            if (!data.built.contains(stop.id)
                    || !box(level, stop).m_82400_(1.0).m_82390_(Vec3.m_82512_(event.getPos()))) continue;
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            // 27 slots per player, saved with the train data
            var chest = new SimpleContainer(27);
            // A fresh 27-slot container is filled from this player's saved list, so each player
            // sees only their own hold, whichever train they open it from.
            ListTag kept = data.holds.get(player.m_20148_());
            if (kept != null) chest.m_7797_(kept);
            UUID id = player.m_20148_();
            // The hold is saved back only through this listener: the container's whole contents
            // replace the stored list, and the data is marked dirty.
            chest.m_19164_(c -> {
                data.holds.put(id,
                        ((SimpleContainer) c).m_7927_());
                data.m_77762_();
            });
            player.m_5893_(new SimpleMenuProvider(
                    (w, inv, p) -> ChestMenu.m_39237_(w, inv, chest),
                    Component.m_237115_("roadtolaughtale.train.hold")));
            level.m_5594_(null, event.getPos(), SoundEvents.f_11725_, SoundSource.BLOCKS, 0.6F, 1F);
            return;
        }
    }

    // --- trade economy: each stop produces two goods ---
    private static Good[] produce(int index) {
        // Each stop index takes two neighbouring entries of Good.ALL, wrapping around. For
        // example, with 10 goods, index 7 produces goods 4 and 5.
        var all = Good.ALL;
        return new Good[]{all[Math.floorMod(index * 2, all.length)],
                all[Math.floorMod(index * 2 + 1, all.length)]};
    }

    /**
     * For example, with 12 stops, stop 0 wants the first good of stop 10 and the second good of
     * stop 9.
     */
    private static Good[] wants(int index, int stops) {
        // a stop wants goods produced two and three stops back on the line
        return new Good[]{produce(Math.floorMod(index - 2, stops))[0],
                produce(Math.floorMod(index - 3, stops))[1]};
    }

    /**
     * Returns the first stop whose box, grown by 6, holds the NPC, or -1 when the NPC is at no
     * stop.
     */
    private static int stopOf(ServerLevel level, List<Stop> stops, Entity npc) {
        for (int i = 0; i < stops.size(); i++)
            if (box(level, stops.get(i)).m_82400_(6).m_82390_(npc.m_20182_())) return i;
        return -1;
    }

    @Nullable
    public static MerchantOffers offers(TownsfolkEntity npc) {
        // An NPC with neither train role gets null, while a train NPC away from every stop gets an
        // empty offer list.
        boolean trader = npc.m_19880_().contains(TAG_TRADER);
        if (!trader && !npc.m_19880_().contains(TAG_MERCHANT)
                || !(npc.m_9236_() instanceof ServerLevel level)) return null;
        var offers = new MerchantOffers();
        var stops = stops(level);
        int index = stopOf(level, stops, npc);
        if (index < 0) return offers;
        // A trader sells this stop's goods at 60% of price, rounded and at least 1, so a price of
        // 7 gives 4 coins. It buys the stop's wanted goods for price + 2. Both kinds of offer
        // allow 24 uses.
        if (trader) {
            // traders sell this stop's produce cheaply and buy what it wants at a premium
            for (Good good : produce(index))
                offers.add(new MerchantOffer(LifeTrades.coins(Math.max(1,
                                (int) Math.round(good.price() * 0.6))), ItemStack.f_41583_,
                        good.sellStack(), 0, 24, 0, 0));
            for (Good good : wants(index, stops.size()))
                offers.add(new MerchantOffer(good.sellStack(), ItemStack.f_41583_,
                        LifeTrades.coins(good.price() + 2), 0, 24, 0, 0));
            return offers;
        }
        // A merchant in the open car sells the goods of the previous two stops at price + 1, with
        // 16 uses each.
        for (int back = 1; back <= 2; back++)
            for (Good good : produce(Math.floorMod(index - back, stops.size())))
                offers.add(new MerchantOffer(LifeTrades.coins(good.price() + 1), ItemStack.f_41583_,
                        good.sellStack(), 0, 16, 0, 0));
        return offers;
    }

    /**
     * Joins the display names of the stacks with commas, for the /train goods line.
     */
    private static Component goods(Good[] list) {
        MutableComponent c = Component.m_237119_();
        for (int i = 0; i < list.length; i++) {
            if (i > 0) c.m_130946_(", ");
            c.m_7220_(list[i].sellStack().m_41786_());
        }
        return c;
    }

    /** Merchants settled around the stop get two more of each of their goods. */
    private static void restock(ServerLevel level, Stop stop) {
        // Counts living merchants with a culture inside the stop's box widened by 280 horizontally
        // and 60 vertically, leaving out train crew, and gives each two more of each of its goods.
        // Nearby players are told only when at least one merchant was served.
        int served = 0;
        for (var m : level.m_6443_(TownsfolkEntity.class, box(level, stop).m_82377_(280, 60, 280),
                e -> e.m_6084_() && e.kind().isMerchant() && !e.m_19880_().contains(TAG)
                        && e.culture() != null)) {
            for (Good good : m.culture().goods()) m.addStock(good, 2);
            served++;
        }
        if (served > 0)
            for (ServerPlayer p : level.m_6907_())
                if (close(p, stop, 220))
                    p.m_213846_(Component.m_237110_("roadtolaughtale.train.restock", stop.name(), served)
                            .m_130940_(ChatFormatting.GRAY));
    }

    // --- cargo contracts: the conductor hands out bills of lading, the destination settles ----
    @Nullable
    private static ItemStack cargo(ServerPlayer player) {
        // Returns the first bill found in the main inventory, so a player's extra bills are
        // ignored until the first one is settled.
        for (var stack : player.m_150109_().f_35974_)
            if (stack.m_150930_(Items.f_42516_) && stack.m_41782_()
                    && stack.m_41783_().m_128441_(CARGO_TO)) return stack;
        return null;
    }

    /**
     * Uses one item of the stack, then pays the amount stored on the bill.
     */
    private static void deliver(ServerPlayer player, ItemStack stack) {
        long pay = stack.m_41783_().m_128454_(CARGO_PAY);
        Component to = placeName(stack.m_41783_().m_128461_(CARGO_TO));
        stack.m_41774_(1);
        Berries.give(player, pay);
        player.m_213846_(Component.m_237110_("roadtolaughtale.train.cargo.delivered", to,
                Legends.berries(pay)).m_130940_(ChatFormatting.GOLD));
        player.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.8F, 1.2F);
    }

    /** Right-click the conductor: deliver cargo bound for this stop, or get a new bill for a stop
     *  a few stops ahead that pays more the farther it goes. */
    public static boolean interact(ServerPlayer player, TownsfolkEntity npc) {
        // Returns true for every conductor, even away from a stop. In that case nothing happens.
        // If several stop boxes, grown by 4, contain the conductor, the last one in the list wins.
        if (!npc.m_19880_().contains(TAG_CONDUCTOR)) return false;
        ServerLevel level = player.m_284548_();
        var stops = stops(level);
        int index = -1;
        for (int i = 0; i < stops.size(); i++)
            if (box(level, stops.get(i)).m_82400_(4).m_82390_(npc.m_20182_())) index = i;
        if (index < 0) return true;
        // A player who holds a bill is never given another: it is settled if it is bound for this
        // stop, and otherwise the conductor names its destination.
        ItemStack held = cargo(player);
        if (held != null) {
            if (held.m_41783_().m_128461_(CARGO_TO).equals(stops.get(index).id))
                deliver(player, held);
            else
                npc.say(Component.m_237110_("roadtolaughtale.train.cargo.busy",
                        placeName(held.m_41783_().m_128461_(CARGO_TO))), 100);
            return true;
        }
        // The stop count is the bound: the distance is 2 plus a random value in [0, min(4, n -
        // 2)), capped at n - 1. With 12 stops that gives 2 to 5 stops ahead, paying 28000 to
        // 52000. With 2 stops, the cap makes it 1, the other stop.
        int ahead = Math.min(stops.size() - 1,
                2 + level.f_46441_.m_188503_(Math.max(1, Math.min(4, stops.size() - 2))));
        Stop to = stops.get((index + ahead) % stops.size());
        long pay = 12_000L + 8_000L * ahead;
        var bill = new ItemStack(Items.f_42516_);
        bill.m_41784_().m_128359_(CARGO_TO, to.id);
        bill.m_41783_().m_128356_(CARGO_PAY, pay);
        bill.m_41714_(Component.m_237110_("roadtolaughtale.train.cargo.item", to.name())
                .m_130940_(ChatFormatting.AQUA));
        // If the inventory is full, the bill is dropped instead of being lost.
        if (!player.m_150109_().m_36054_(bill)) player.m_36176_(bill, false);
        npc.say(Component.m_237110_("roadtolaughtale.train.cargo.given", to.name()), 120);
        player.m_213846_(Component.m_237110_("roadtolaughtale.train.cargo.order", to.name(),
                Legends.berries(pay), ahead).m_130940_(ChatFormatting.AQUA));
        return true;
    }

    /** Delivers carried cargo once the player reaches its destination island. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Each player is checked once every 40 of their own ticks, offset to 29, and only outside
        // spectator mode.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || player.f_19797_ % 40 != 29 || player.m_5833_()) return;
        ItemStack held = cargo(player);
        if (held == null || !player.m_9236_().m_46472_().equals(Level.f_46428_)) return;
        // a settlement on the destination island, or well inside water_7
        var level = player.m_284548_();
        var spot = IslandArrivals.at(level, player.m_146903_(), player.m_146907_());
        String to = held.m_41783_().m_128461_(CARGO_TO);
        // A delivery counts when the arrival spot's id matches "isle:" plus the destination id and
        // the player is standing at a site.
        if (spot != null && spot.id().equals("isle:" + to)
                && Sites.at(level, player.m_20183_()) != null) {
            deliver(player, held);
        } else if (to.equals("water_7")) {
            var home = StoryIslandLayout.at(level, player.m_146903_(), player.m_146907_());
            if (home != null && home.island() == StoryIsland.WATER_7) {
                double dx = player.m_20185_() - home.x(), dz = player.m_20189_() - home.z();
                // Water 7 counts when the player is inside 80% of its squared radius, which is
                // about 89% of the radius itself; a radius of 100 needs a squared distance under
                // 8000.
                if (dx * dx + dz * dz < home.radius() * (double) home.radius() * 0.8)
                    deliver(player, held);
            }
        }
    }

    /** /train | /train go */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Plain /train reports where the train is and how long until it reaches the player's
        // nearest stop, and it uses the same SLOT and BOARDING arithmetic as onServerTick.
        event.getDispatcher().register(Commands.m_82127_("train")
                .executes(ctx -> {
                    var player = ctx.getSource().m_81375_();
                    var level = player.f_8924_.m_129783_();
                    var stops = stops(level);
                    if (stops.size() < 2) {
                        ctx.getSource().m_81352_(Component.m_237115_("roadtolaughtale.train.none"));
                        return 0;
                    }
                    long time = level.m_46467_();
                    int index = (int) ((time / SLOT) % stops.size());
                    int phase = (int) (time % SLOT);
                    Stop here = stops.get(index);
                    Stop next = stops.get((index + 1) % stops.size());
                    player.m_213846_((phase < BOARDING
                            ? Component.m_237110_("roadtolaughtale.train.where.station", here.name(),
                                    (BOARDING - phase) / 20, next.name())
                            : Component.m_237110_("roadtolaughtale.train.where.sea",
                                    here.name(), next.name(), (SLOT - phase) / 20))
                            .m_130940_(ChatFormatting.AQUA));
                    // the stop nearest to the player
                    int nearest = 0;
                    // The nearest stop is picked by squared distance at the player's own height,
                    // so only x and z matter.
                    for (int i = 1; i < stops.size(); i++)
                        if (player.m_20275_(stops.get(i).x, player.m_20186_(), stops.get(i).z)
                                < player.m_20275_(stops.get(nearest).x, player.m_20186_(), stops.get(nearest).z))
                            nearest = i;
                    int away = Math.floorMod(nearest - index, stops.size());
                    // The wait is in ticks and shown in minutes, rounded up by adding 1. For
                    // example, a stop 3 ahead at phase 500 waits 7200 - 500 = 6700 ticks, shown as
                    // 6 minutes.
                    long wait = away == 0 ? 0 : away * (long) SLOT - phase;
                    player.m_213846_(Component.m_237110_(away == 0 ? "roadtolaughtale.train.where.here"
                                    : "roadtolaughtale.train.where.soon", stops.get(nearest).name(), wait / 1200 + 1)
                            .m_130940_(ChatFormatting.GRAY));
                    player.m_213846_(Component.m_237110_("roadtolaughtale.train.goods",
                            stops.get(nearest).name(), goods(produce(nearest)), goods(wants(nearest, stops.size())))
                            .m_130940_(ChatFormatting.GOLD));
                    return 1;
                })
                .then(Commands.m_82127_("go").requires(s -> s.m_6761_(2)).executes(ctx -> {
                    // Needs permission level 2. It puts the player beside the current stop's
                    // platform at corner + 2.5 on x and - 2.5 on z, then prints the stop id, its
                    // corner and the phase.
                    var player = ctx.getSource().m_81375_();
                    var level = player.f_8924_.m_129783_();
                    var stops = stops(level);
                    if (stops.isEmpty()) return 0;
                    Stop here = stops.get((int) ((level.m_46467_() / SLOT) % stops.size()));
                    player.m_8999_(level, here.x + 2.5, level.m_5736_() + 1, here.z - 2.5, 0, 0);
                    ctx.getSource().m_288197_(() -> Component.m_237113_("Train : " + here.id
                            + " (" + here.x + " " + here.z + "), phase "
                            + level.m_46467_() % SLOT), false);
                    return 1;
                })));
    }
}
