package xyz.sysaro.roadtolaughtale.world;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.cinematic.Cinematics;
import xyz.sysaro.roadtolaughtale.init.RTLAdvancements;
import xyz.sysaro.roadtolaughtale.ship.ShipEntity;
import xyz.sysaro.roadtolaughtale.world.features.StoryIsland;
import xyz.sysaro.roadtolaughtale.world.features.StoryIslandLayout;
import xyz.sysaro.roadtolaughtale.world.features.StoryPlan;
import xyz.sysaro.roadtolaughtale.world.ocean.OceanWorldgen;

/**
 * The Sky Realm: the Skypiea dimension above the clouds. A ship near the
 * {@link StoryIsland#SKYPIEA} chart island rides the Knock Up Stream up
 * ({@link #shipTick(ShipEntity)}) into the cloud sea, and is later dropped back onto the
 * overworld sea ({@link #drop(ShipEntity)}).
 *
 * Geometry is plan-relative (u, v) around the chart island centre. The cloud sea floor
 * is at {@link #SEA}.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SkyRealm {
    /**
     * Holds only static state and event handlers; there is nothing to instantiate.
     */
    private SkyRealm() {}

    public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(
            Registries.f_256858_, RoadToLaughTale.id("skypiea"));

    public static final ResourceLocation LAUNCH = RoadToLaughTale.id("knock_up_ship");
    public static final ResourceLocation ARRIVAL = RoadToLaughTale.id("skypiea_arrival");

    /** Reference height of the cloud band. */
    public static final int BAND_Y = 192;
    /** Block y of the cloud platform's floor. */
    public static final int SEA = 205;

    /** +u edge of the gate plateau. */
    public static final int GATE_U = 126;
    /** +u position of the arrival berth. */
    public static final int ARRIVAL_U = 156;
    /**
     * The drop-off point on the deck where sneaking sends a player back down.
     */
    public static final int END_U = 150, END_V = 24;
    /** The Shandia dais. */
    public static final int SHANDIA_U = 0, SHANDIA_V = 168, SHANDIA_R = 36;
    /** The shrine: position, radius and height. */
    public static final int SHRINE_U = 0, SHRINE_V = -172, SHRINE_R = 30, SHRINE_UP = 22;
    /** The small realm's cloud deck half-extent. */
    public static final int CLOUD_R = 340;
    /** The vast realm's cloud deck half-extent. */
    public static final int VAST_CLOUD_R = 600;

    /** The deck's half-extent in the active mode. */
    public static int cloudR() {
        return OceanWorldgen.vastRealms() ? VAST_CLOUD_R : CLOUD_R;
    }

    /** The five cloud towns (u, v) of the small realm. */
    public static final int[][] TOWNS = {{150, 150}, {150, -150}, {-150, 160}, {-150, -160}, {-232, 0}};
    /**
     * The first five rows equal TOWNS, so towns 0 to 4 sit in the same place in both modes.
     * TOWN_IDS has one id per row here.
     */
    private static final int[][] VAST_TOWNS = {
            {150, 150}, {150, -150}, {-150, 160}, {-150, -160}, {-232, 0},
            {360, 120}, {360, -140}, {120, 400}, {-140, 420}, {-400, 220},
            {-440, -60}, {-330, -330}, {-60, -430}, {200, -420}};

    /** The active towns layout: five in the small realm, fourteen in the vast realm. */
    public static int[][] towns() {
        return OceanWorldgen.vastRealms() ? VAST_TOWNS : TOWNS;
    }
    /** The town ids, indexed like the rows of the vast layout. */
    public static final String[] TOWN_IDS = {
            "lovely_street", "angel_beach", "dial_market", "pumpkin_fields",
            "cloud_harbor", "milky_road", "wavers_dock", "angel_heights", "bell_hamlet",
            "weatheria", "vearth_fields", "south_bird_nest", "cloud_quarry", "birka"};
    public static final int TOWN_R = 46;
    /** Houses per town. */
    public static final int HOUSES = 12;
    /** Max horizontal launch distance from the chart island centre. */
    public static final double LAUNCH_RANGE = 85.0;

    /**
     * Kept together with centerSeed; a new world seed forces a fresh lookup.
     */
    private static volatile int[] center; // the chart centre, cached per world seed

    /** The chart island centre (x, z), or null without a server or with the realm off. */
    @Nullable
    public static int[] center() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || !enabled()) return null;
        long seed = server.m_129783_().m_7328_();
        int[] c = center;
        // A null cache or a different seed recomputes. The sentinel seed makes the first call
        // after a reset always recompute.
        if (c == null || centerSeed != seed) {
            var p = StoryIslandLayout.placedOf(server.m_129783_(), StoryIsland.SKYPIEA);
            c = new int[]{p.x(), p.z()};
            center = c;
            centerSeed = seed;
        }
        return c;
    }

    private static volatile long centerSeed = Long.MIN_VALUE;

    /** Clear the cached centre when a server starts. */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Both fields are reset before the lookup so it runs for this server's seed and warms the
        // cache.
        center = null;
        centerSeed = Long.MIN_VALUE;
        center();
    }

    /**
     * Game time at which each player was last sent down from the sky, so the climb check
     * leaves them alone for a while.
     */
    private static final Map<UUID, Long> FALLEN = new ConcurrentHashMap<>();

    /** Horizontal distance from the chart island centre, or -1 outside the overworld or with the realm off. */
    public static double launchDistance(Entity e) {
        // -1 is the "not applicable" answer; callers treat any negative value as out of range.
        if (!enabled() || !(e.m_9236_() instanceof ServerLevel level)
                || !level.m_46472_().equals(Level.f_46428_)) return -1;
        var p = StoryIslandLayout.placedOf(level, StoryIsland.SKYPIEA);
        // The +0.5 measures from the middle of the centre block.
        double dx = e.m_20185_() - (p.x() + 0.5), dz = e.m_20189_() - (p.z() + 0.5);
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Starts the Knock Up Stream when the ship is in range of the chart island: the sails
     * close and the rise begins.
     */
    public static boolean launch(ShipEntity ship, ServerPlayer helm) {
        double d = launchDistance(ship);
        // A ship that is diving or already rising cannot be launched again.
        if (d < 0 || d > LAUNCH_RANGE || ship.isDiving() || ship.knockUp > 0) return false;
        ServerLevel level = (ServerLevel) ship.m_9236_();
        // Any positive value marks the rise as active; shipTick clears it on arrival.
        ship.setKnockUp(200); // shipTick takes it from here
        ship.setSail(0);
        level.m_5594_(null, ship.m_20183_(), SoundEvents.f_11913_, SoundSource.AMBIENT, 4.0F, 0.6F);
        level.m_5594_(null, ship.m_20183_(), SoundEvents.f_11886_, SoundSource.AMBIENT, 2.0F, 0.8F);
        for (Entity passenger : ship.m_20197_()) {
            if (passenger instanceof ServerPlayer sp) {
                sp.m_213846_(Component.m_237115_("roadtolaughtale.sky.launch")
                        .m_130940_(ChatFormatting.AQUA));
                if (Cinematics.enabled(level)) {
                    // A failed cutscene is logged and skipped; the launch itself still goes ahead.
                    try {
                        Cinematics.play(sp, LAUNCH, null, 0.0F, null, true);
                    } catch (RuntimeException ex) {
                        RoadToLaughTale.LOGGER.debug("Cinematique du Knock Up Stream impossible a jouer.", ex);
                    }
                }
            }
        }
        return true;
    }

    /** The rise: a column of particles under the ship until it is high enough, then the arrival. */
    public static boolean shipTick(ShipEntity ship) {
        if (ship.knockUp <= 0 || !(ship.m_9236_() instanceof ServerLevel world)) return false;
        int sea = world.m_5736_();
        // One particle layer every 3 blocks from sea level up to the ship. For example, a ship 60
        // blocks above the sea gets 20 layers.
        for (double y = sea; y < ship.m_20186_(); y += 3.0) {
            world.m_8767_(ParticleTypes.f_123796_, ship.m_20185_(), y, ship.m_20189_(), 6, 2.5, 1.5, 2.5, 0.02);
            world.m_8767_(ParticleTypes.f_123769_, ship.m_20185_(), y, ship.m_20189_(), 10, 3.0, 1.5, 3.0, 0.3);
        }
        world.m_8767_(ParticleTypes.f_123813_, ship.m_20185_(), sea + 1.0, ship.m_20189_(), 2, 3.0, 0.5, 3.0, 0.0);
        // Arrival starts 104 blocks above sea level; with sea level 63 that is y 167.
        if (ship.m_20186_() < sea + 104.0) return false;
        // Cleared before arrive, so a failed arrival also ends the rise instead of retrying every
        // tick.
        ship.setKnockUp(0);
        return arrive(ship);
    }

    /**
     * The arrival: the ship is moved to the cloud sea berth, facing the dais, and everyone
     * aboard gets the arrival cutscene.
     */
    private static boolean arrive(ShipEntity ship) {
        MinecraftServer server = ship.m_20194_();
        ServerLevel sky = server == null ? null : level(server);
        StoryPlan plan = server == null ? null : plan(server);
        if (sky == null || plan == null) return false;
        BlockPos dock = plan.world(ARRIVAL_U, SEA, 0);
        // The keel sinks into the deck by the ship's draft.
        Vec3 dest = new Vec3(dock.m_123341_() + 0.5, SEA - ship.getShipType().draft(), dock.m_123343_() + 0.5);
        BlockPos shandia = plan.world(0, SEA, 0);
        // This is the yaw that faces from the berth towards the dais. For example, a dais 10
        // blocks towards -x gives dx = -10 and dz = 0, so atan2(10, 0) = 90 degrees, facing -x.
        float yaw = (float) Math.toDegrees(Math.atan2(
                -(shandia.m_123341_() - dock.m_123341_()), shandia.m_123343_() - dock.m_123343_()));
        // Riders are collected before the move, because the ship it returns may be a different
        // entity.
        List<ServerPlayer> riders = ship.m_20197_().stream().filter(e -> e instanceof ServerPlayer)
                .map(e -> (ServerPlayer) e).toList();
        // A null result means the move failed; nothing else has happened yet.
        ShipEntity there = FishmanRealm.move(ship, sky, dest, yaw, false);
        if (there == null) return false;

        sky.m_6263_(null, dest.f_82479_, dest.f_82480_, dest.f_82481_, SoundEvents.f_11917_, SoundSource.NEUTRAL, 3.0F, 0.7F);
        sky.m_8767_(ParticleTypes.f_123796_, dest.f_82479_, SEA + 1.0, dest.f_82481_, 200, 6.0, 1.5, 6.0, 0.15);
        BlockPos stage = plan.world(0, SEA, 0);
        for (ServerPlayer sp : riders) {
            RTLAdvancements.grant(sp, "story/sky_realm", "arrived");
            if (Cinematics.enabled(sky)) {
                try {
                    Cinematics.stop(sp);
                    // The camera looks back along the ship's heading (yaw + 180) from the dais.
                    Cinematics.play(sp, ARRIVAL, Vec3.m_82539_(stage), yaw + 180.0F, null, true);
                } catch (RuntimeException ex) {
                    RoadToLaughTale.LOGGER.debug("Cinematique d'arrivee a Skypiea impossible a jouer.", ex);
                }
            }
        }
        return true;
    }

    /** Carries a player up onto the cloud deck. */
    public static boolean ascend(ServerPlayer player) {
        ServerLevel sky = level(player.f_8924_);
        StoryPlan plan = plan(player.f_8924_);
        if (sky == null || plan == null) return false;
        // The player lands 12 blocks along +u from the centre, one block above the deck floor.
        BlockPos land = plan.world(12, SEA + 1, 0);
        player.m_8127_();
        player.m_8999_(sky, land.m_123341_() + 0.5, land.m_123342_(), land.m_123343_() + 0.5,
                player.m_146908_(), 0);
        RTLAdvancements.grant(player, "story/sky_realm", "arrived");
        // 100 ticks, which is 5 seconds.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 100, 0, true, false, false));
        return true;
    }

    /**
     * Drops the ship and its passengers from the cloud sea back onto the overworld sea.
     */
    public static boolean drop(ShipEntity ship) {
        MinecraftServer server = ship.m_20194_();
        StoryPlan plan = server == null ? null : plan(server);
        if (server == null || plan == null || !is(ship.m_9236_())) return false;
        ServerLevel overworld = server.m_129783_();
        // The landing water is at plan (64, 30) on the overworld sea.
        BlockPos water = plan.world(64, overworld.m_5736_(), 30);
        // Sink the draft below the water line.
        Vec3 dest = new Vec3(water.m_123341_() + 0.5, overworld.m_5736_() - ship.getShipType().draft(),
                water.m_123343_() + 0.5);
        List<ServerPlayer> riders = ship.m_20197_().stream().filter(e -> e instanceof ServerPlayer)
                .map(e -> (ServerPlayer) e).toList();
        ShipEntity there = FishmanRealm.move(ship, overworld, dest, ship.m_146908_(), false);
        if (there == null) return false;
        overworld.m_6263_(null, dest.f_82479_, dest.f_82480_, dest.f_82481_, SoundEvents.f_11917_, SoundSource.NEUTRAL, 3.0F, 0.6F);
        overworld.m_8767_(ParticleTypes.f_123769_, dest.f_82479_, overworld.m_5736_() + 0.5, dest.f_82481_,
                250, 6.0, 0.5, 6.0, 0.4);
        for (ServerPlayer sp : riders) {
            sp.m_213846_(Component.m_237115_("roadtolaughtale.sky.landed")
                    .m_130940_(ChatFormatting.AQUA));
            descentScene(sp);
        }
        return true;
    }

    /** Sends a player back down to the Knock Up spot, or to the world spawn without one. */
    public static boolean descend(ServerPlayer player) {
        ServerLevel overworld = player.f_8924_.m_129783_();
        BlockPos dock = StoryIslandLayout.npcSpot(overworld, StoryIsland.SKYPIEA, "knock_up");
        // Without a knock_up spot, the player falls back to the world spawn.
        if (dock == null) dock = overworld.m_220360_();
        player.m_8127_();
        // Remember the fall so the climb check does not send the player straight back up.
        FALLEN.put(player.m_20148_(), overworld.m_46467_());
        player.m_8999_(overworld, dock.m_123341_() + 0.5, dock.m_123342_() + 1.0, dock.m_123343_() + 0.5,
                player.m_146908_(), 0);
        player.f_19789_ = 0;
        // 200 ticks, which is 10 seconds.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 200, 0, true, false, false));
        player.m_213846_(Component.m_237115_("roadtolaughtale.sky.landed")
                .m_130940_(ChatFormatting.AQUA));
        descentScene(player);
        return true;
    }

    /** Plays the descent cutscene when cinematics are available; the fall happens either way. */
    private static void descentScene(ServerPlayer player) {
        if (Cinematics.enabled(player.m_9236_())) {
            try {
                Cinematics.play(player, RoadToLaughTale.id("sky_island_descent"), null, 0.0F, null, true);
            } catch (RuntimeException ex) {
                RoadToLaughTale.LOGGER.debug("Cinematique de descente impossible a jouer.", ex);
            }
        }
    }

    /** Is the ship within 45 blocks of the arrival berth of the cloud sea? */
    public static boolean atCloudEnd(ShipEntity ship) {
        if (!is(ship.m_9236_()) || ship.m_20194_() == null) return false;
        StoryPlan plan = plan(ship.m_20194_());
        if (plan == null) return false;
        BlockPos dock = plan.world(ARRIVAL_U, SEA, 0);
        // Compares squared distance (45 * 45 = 2025). The ship's own y is used, so only horizontal
        // distance counts.
        return ship.m_20275_(dock.m_123341_() + 0.5, ship.m_20186_(), dock.m_123343_() + 0.5) < 45 * 45;
    }

    /**
     * Every ten ticks: carries players up from high above the Skypiea chart island, sends
     * them back down when they fall below the deck, and offers the descent at the cloud end.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.side != LogicalSide.SERVER
                || !(event.player instanceof ServerPlayer player)) return;
        // Runs on ticks 3, 13, 23 and so on for each player, once every 10 ticks.
        if ((player.f_19797_ % 10) != 3 || player.m_5833_() || !enabled()) return;
        // Players inside a cutscene are never moved between realms.
        if (Cinematics.isPlaying(player)) return;
        ServerLevel level = player.m_284548_();
        if (level.m_46472_().equals(Level.f_46428_)) {
            // Players just sent down from the sky are left alone for a while.
            Long fell = FALLEN.get(player.m_20148_());
            // The grace period is 900 ticks (45 seconds). A stamp later than the current game time
            // counts as no grace at all.
            boolean falling = fell != null && level.m_46467_() - fell < 900 && level.m_46467_() >= fell;
            // The climb starts above y 183 (BAND_Y - 9), and only for players who are not riding.
            if (player.m_20186_() > BAND_Y - 9 && player.m_20202_() == null && !falling) {
                var here = StoryIslandLayout.at(level, player.m_146903_(), player.m_146907_());
                if (here != null && here.island() == StoryIsland.SKYPIEA) ascend(player);
            }
            return;
        }
        if (!is(level)) return;
        // Falling below y 152 (SEA - 53) sends the player down.
        if (player.m_20186_() < SEA - 53) {
            descend(player);
            return;
        }
        StoryPlan plan = plan(player.f_8924_);
        if (plan == null) return;
        BlockPos dock = plan.world(END_U, SEA + 1, END_V);
        // Squared distance under 12 means within about 3.5 blocks of the point.
        if (player.m_20275_(dock.m_123341_() + 0.5, dock.m_123342_(), dock.m_123343_() + 0.5) < 12.0) {
            if (player.m_6144_()) descend(player);
            else player.m_5661_(Component.m_237110_("roadtolaughtale.sky.end_hint",
                    Component.m_237117_("key.sneak")).m_130940_(ChatFormatting.AQUA), true);
        }
    }

    public static boolean enabled() {
        return OceanWorldgen.skyRealm() && StoryIslandLayout.generated();
    }

    public static boolean is(@Nullable Level level) {
        return level != null && level.m_46472_().equals(DIMENSION);
    }

    /** Does this dimension hold the given chart island (the realm serves Skypiea alone). */
    public static boolean hosts(Level level, StoryIsland island) {
        // Skypiea belongs to the sky dimension only while the realm is enabled. Every other
        // island, and Skypiea with the realm off, belongs to the overworld.
        return island == StoryIsland.SKYPIEA && enabled() ? is(level)
                : level.m_46472_().equals(Level.f_46428_);
    }

    @Nullable
    public static ServerLevel level(MinecraftServer server) {
        return server.m_129880_(DIMENSION);
    }

    @Nullable
    public static StoryPlan plan(MinecraftServer server) {
        if (!enabled()) return null;
        ServerLevel ocean = server.m_129783_();
        var placed = StoryIslandLayout.placedOf(ocean, StoryIsland.SKYPIEA);
        // The plan is rebuilt from overworld data on every call, so it matches center() for the
        // same seed.
        return StoryPlan.of(ocean.m_7328_(), placed, ocean.m_7726_().m_8481_().m_6337_());
    }

    /** Plan coordinate -> the surface block of the Skypiea platform, or null with the realm off or the chunk unloaded. */
    @Nullable
    public static BlockPos ground(ServerLevel level, int u, int v) {
        StoryPlan plan = plan(level.m_7654_());
        if (plan == null) return null;
        int x = plan.worldX(u, v), z = plan.worldZ(u, v);
        // An unloaded chunk returns null rather than being loaded to read its height.
        if (!level.m_46805_(new BlockPos(x, 0, z))) return null;
        return new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
    }

    /**
     * Deterministic home slot of house {@code h} (0..11) in town {@code k}: door position
     * (u, v) on a ring around the town centre and the direction pointing back towards it.
     */
    public static int[] house(int k, int h) {
        // For example, h = 0 gives a = 22.5 degrees, so du = 28 and dv = 11, facing (-1, 0). h = 2
        // gives a = 82.5 degrees, so du = 4 and dv = 30, facing (0, -1).
        double a = Math.toRadians(h * (360.0 / HOUSES) + 22.5); // offset by 22.5 degrees
        int du = (int) Math.round(Math.cos(a) * 30), dv = (int) Math.round(Math.sin(a) * 30);
        boolean alongU = Math.abs(du) >= Math.abs(dv); // face along the dominant axis
        // k must index the active layout: 0 to 4 in the small realm, 0 to 13 in the vast one.
        int[] town = towns()[k];
        return new int[]{town[0] + du, town[1] + dv,
                        alongU ? -Integer.signum(du) : 0, alongU ? 0 : -Integer.signum(dv)};
    }
}
