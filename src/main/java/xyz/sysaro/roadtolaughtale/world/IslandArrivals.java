package xyz.sysaro.roadtolaughtale.world;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.cinematic.Cinematics;
import xyz.sysaro.roadtolaughtale.cinematic.ScreenFx;
import xyz.sysaro.roadtolaughtale.compat.OmpWorldCompat;
import xyz.sysaro.roadtolaughtale.init.RTLGameRules;
import xyz.sysaro.roadtolaughtale.life.TownsfolkEntity;
import xyz.sysaro.roadtolaughtale.world.features.RoadIslandLayout;
import xyz.sysaro.roadtolaughtale.world.features.StoryIsland;
import xyz.sysaro.roadtolaughtale.world.features.StoryIslandLayout;

/**
 * Arrival at a named place: the {@code island_arrival} scene plays once per place for each
 * player, optionally followed by a title card. Players arriving among townsfolk are also greeted.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class IslandArrivals {

    public static final ResourceLocation SCENE =
            RoadToLaughTale.id("island_arrival");

    /** Persistent compound holding the arrivals a player has already seen. */
    private static final String TAG_SEEN = "RoadToLaughTaleArrivals";

    /** Bounds on how close to a place's center the player must be for an arrival to play. */
    private static final double REACH_MAX = 96.0;
    private static final double REACH_MIN = 48.0;
    private static final int TITLE_COLOR = 15911244;

    public record Spot(String id, Component name, @Nullable Component subtitle,
                                int x, int z, int radius, boolean card) {}

    private IslandArrivals() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.side != LogicalSide.SERVER) return;
        // Each player is checked once every 40 ticks, on the tick where their own tickCount modulo
        // 40 is 7.
        if (!(event.player instanceof ServerPlayer player) || player.tickCount % 40 != 7) return;

        ServerLevel level = player.serverLevel();
        // The greeting runs in every dimension; the checks below gate only the arrival scene,
        // which plays in the overworld alone.
        welcome(player, level);
        if (!level.dimension().equals(Level.OVERWORLD)) return;
        if (player.isSpectator() || !Cinematics.enabled(level)) return;
        if (!RTLGameRules.bool(level, RTLGameRules.ISLAND_ARRIVALS, true)) return;
        if (Cinematics.isPlaying(player)) return;

        Spot spot = at(level, player.getBlockX(), player.getBlockZ());
        // Places already remembered for this player are dropped before any distance math.
        if (spot == null || seen(player, spot.id)) return;

        // Being inside a place's region is not enough; the player has to be near its center.
        double dx = player.getX() - (spot.x + 0.5);
        // The +0.5 measures from the middle of the center block.
        double dz = player.getZ() - (spot.z + 0.5);
        // scales with the place's radius, clamped between REACH_MIN and REACH_MAX
        double reach = Math.max(48, Math.min(REACH_MAX, spot.radius * 0.7));
        // Worked reach: radius 100 gives 70, radius 50 gives 35 raised to 48, radius 200 gives 140
        // capped at 96.
        if (dx * dx + dz * dz > reach * reach) return;

        play(player, spot);
    }

    // -- crew salute ---------------------------------------------------------

    /** Last place each player was greeted at. */
    private static final Map<UUID, String> WELCOMED = new ConcurrentHashMap<>();

    /** Distinct voice lines in {@code roadtolaughtale.welcome.*}. */
    private static final int WELCOME_LINES = 6;

    /** Game time each player was last seen among townsfolk. */
    private static final Map<UUID, Long> AMONG = new ConcurrentHashMap<>();

    /**
     * Greets a player who arrives among at least three townsfolk: nearby folk look over, hop and
     * sparkle, the nearest one speaks, and a burst of particles suited to the place goes up.
     */
    private static void welcome(ServerPlayer player, ServerLevel level) {
        if (player.isSpectator() || Cinematics.isPlaying(player)) return;
        if (!RTLGameRules.bool(level, RTLGameRules.ISLAND_ARRIVALS, true)) return;

        List<TownsfolkEntity> folk = level.getEntitiesOfClass(TownsfolkEntity.class,
                player.getBoundingBox().inflate(26, 10, 26));
        long now = level.getGameTime();
        // Fewer than three townsfolk within 26 blocks sideways and 10 up or down counts as being
        // away.
        if (folk.size() < 3) {
            // away from townsfolk long enough: the next place may greet again
            Long sailing = AMONG.get(player.getUUID());
            // AMONG is refreshed only while among folk, so this needs over 6000 ticks (five
            // minutes at 20 ticks per second) since the last crowd.
            if (sailing != null && now - sailing > 6000) WELCOMED.remove(player.getUUID());
            return;
        }
        AMONG.put(player.getUUID(), now);

        // once per place per visit
        String here = level.dimension().location() + ":"
                + (player.getBlockX() >> 8) + ":" + (player.getBlockZ() >> 8);
        // The key is a 256-block cell, e.g. x 300 is cell 1. put returns the previous key: a match
        // means this cell was already greeted, and moving to a new cell greets again at once.
        if (here.equals(WELCOMED.put(player.getUUID(), here))) return;

        TownsfolkEntity speaker = null;
        int greeted = 0;
        // The speaker is picked from all folk, but only the first 14 look, hop and sparkle.
        for (TownsfolkEntity crew : folk) {
            if (speaker == null || crew.distanceToSqr(player) < speaker.distanceToSqr(player)) {
                speaker = crew;
            }
            if (greeted++ >= 14) continue;
            crew.getLookControl().setLookAt(player, 30, 30);
            // Grounded folk hop with a two-in-three chance.
            if (crew.onGround() && level.random.nextInt(3) != 0) {
                crew.getJumpControl().jump();
            }
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                    crew.getX(), crew.getY() + crew.getBbHeight() + 0.3, crew.getZ(),
                    4, 0.3, 0.2, 0.3, 0.0);
        }
        // only the nearest one speaks
        if (speaker != null) {
            speaker.say(Component.translatable(
                    "roadtolaughtale.welcome." + level.random.nextInt(WELCOME_LINES)), 120);
            level.playSound(null, speaker.blockPosition(), SoundEvents.VILLAGER_AMBIENT,
                    SoundSource.NEUTRAL, 2.0f, 1.0f);
        }

        level.playSound(null, player.blockPosition(), SoundEvents.NOTE_BLOCK_PLING.value(),
                SoundSource.NEUTRAL, 1.2f, 1.2f);
        // Checked in this order: fishman realm, sky realm, cold biome, and cherry leaves
        // otherwise.
        ParticleOptions flourish = level.dimension().equals(FishmanRealm.DIMENSION)
                ? ParticleTypes.BUBBLE_POP
                : level.dimension().equals(SkyRealm.DIMENSION)
                ? ParticleTypes.END_ROD
                : level.getBiome(player.blockPosition()).value().coldEnoughToSnow(player.blockPosition())
                ? ParticleTypes.SNOWFLAKE
                : ParticleTypes.CHERRY_LEAVES;
        level.sendParticles(flourish, player.getX(), player.getY() + 5, player.getZ(),
                120, 7, 2, 7, 0.01);
    }

    // -- the scene -----------------------------------------------------------

    /**
     * Plays the arrival scene and, if the spot asks for it, the title card. Returns false if the
     * ground around the spot is not loaded or the scene did not start.
     */
    public static boolean play(ServerPlayer player, Spot spot) {
        ServerLevel level = player.serverLevel();

        int top = Integer.MIN_VALUE;
        // Nine probes on a 3x3 grid 40 blocks apart; the scene anchors on the highest
        // motion-blocking top among them.
        for (int ox = -40; ox <= 40; ox += 40) {
            for (int oz = -40; oz <= 40; oz += 40) {
                BlockPos probe = new BlockPos(spot.x + ox, 0, spot.z + oz);
                // Returning false here leaves the place unremembered, so a later check retries it.
                if (!level.hasChunkAt(probe)) return false;   // unloaded ground, try again later
                top = Math.max(top, level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                        probe.getX(), probe.getZ()));
            }
        }

        // yaw pointing from the spot toward the player
        float yaw = (float) Math.toDegrees(Math.atan2(-(player.getX() - spot.x),
                player.getZ() - spot.z));
        Vec3 anchor = new Vec3(spot.x + 0.5, top, spot.z + 0.5);

        // A scene that fails to start is not remembered and gets no title card.
        if (!Cinematics.play(player, SCENE, anchor, yaw, null, false)) return false;
        remember(player, spot.id);

        if (spot.card) {
            ScreenFx.card(player, spot.name, spot.subtitle, TITLE_COLOR, 130);
        }
        return true;
    }

    // -- the map -------------------------------------------------------------

    /** The named place, if any, at the given column. */
    @Nullable
    public static Spot at(ServerLevel level, int x, int z) {
        // Mary Geoise first
        MaryGeoise.Anchor geoise = MaryGeoise.anchor(level);
        // Mary Geoise is checked before every other map, so it wins wherever its bounds overlap
        // another place.
        if (geoise != null && geoise.contains(x, z)) {
            return new Spot("mary_geoise", Component.translatable("advancements.roadtolaughtale.mary_geoise.title"),
                    Component.translatable("roadtolaughtale.arrival.mary_geoise"),
                    geoise.x(), geoise.z(), MaryGeoise.radius(), true);
        }

        // with the OMP world present, its places are the only ones considered
        if (OmpWorldCompat.isAvailable()) {
            // When the OMP world is present, a column outside its places gets no spot, even if a
            // story or road island lies there.
            OmpWorldCompat.Place place = OmpWorldCompat.placeAt(x, z);
            // Underscores in the region become spaces; an empty region means no subtitle.
            return place == null ? null : new Spot("omp:" + place.id(),
                    Component.literal(place.name()),
                    place.region().isEmpty() ? null : Component.literal(place.region().replace('_', ' ')),
                    place.centerX(), place.centerZ(), place.radius(), true);
        }

        // Water 7, Fishman Island and Skypiea get no arrival
        StoryIslandLayout.Placed story = StoryIslandLayout.at(level, x, z);
        if (story != null) {
            if (story.island() == StoryIsland.WATER_7
                    || story.island() == StoryIsland.FISHMAN_ISLAND
                    || story.island() == StoryIsland.SKYPIEA) return null;
            return new Spot("story:" + story.island().getId(), story.island().getName(),
                    Component.translatable("roadtolaughtale.story_island."
                            + story.island().getId() + ".subtitle"),
                    story.x(), story.z(), story.radius(), false);
        }

        RoadIslandLayout.Island road = RoadIslandLayout.islandAt(level, x, z);
        // Road-layout islands that carry no road give no spot.
        if (road != null && road.road() != null) {
            return new Spot("road:" + road.road().getId(), road.road().getName(),
                    Component.translatable("roadtolaughtale.sea.new_world"),
                    road.x(), road.z(), road.radius(), false);
        }

        AnimeIslands.Island isle = AnimeIslands.at(level, x, z);
        if (isle != null) {
            return new Spot("isle:" + isle.def().id(),
                    Component.translatable("roadtolaughtale.place." + isle.def().id()),
                    Component.translatable("roadtolaughtale.sea." + isle.def().sea().getId()),
                    isle.x(), isle.z(), isle.def().radius(), true);
        }
        return null;
    }

    // -- once per player -----------------------------------------------------

    private static boolean seen(ServerPlayer player, String id) {
        // A missing compound reads as empty and a missing id as false, so an unseen place needs no
        // setup.
        return player.getPersistentData().getCompound(Player.PERSISTED_NBT_TAG)
                .getCompound(TAG_SEEN).getBoolean(id);
    }

    private static void remember(ServerPlayer player, String id) {
        CompoundTag root = player.getPersistentData();
        // Each level is put back below, because a compound read from a missing key is not attached
        // to its parent.
        CompoundTag persisted = root.getCompound(Player.PERSISTED_NBT_TAG);
        CompoundTag seen = persisted.getCompound(TAG_SEEN);
        seen.putBoolean(id, true);
        persisted.put(TAG_SEEN, seen);
        root.put(Player.PERSISTED_NBT_TAG, persisted);
    }

    /** Forgets every arrival the player has seen, so they can play again. */
    public static void forget(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.getCompound(Player.PERSISTED_NBT_TAG);
        // Only this mod's arrival record is removed; other data under the persisted tag stays.
        persisted.remove(TAG_SEEN);
        root.put(Player.PERSISTED_NBT_TAG, persisted);
    }
}
