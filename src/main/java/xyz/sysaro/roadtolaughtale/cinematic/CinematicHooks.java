package xyz.sysaro.roadtolaughtale.cinematic;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.campaign.Campaign;
import xyz.sysaro.roadtolaughtale.compat.OmpWorldCompat;
import xyz.sysaro.roadtolaughtale.compat.SkyIslandCompat;
import xyz.sysaro.roadtolaughtale.config.RTLConfig;
import xyz.sysaro.roadtolaughtale.entities.GolDRogerEntity;
import xyz.sysaro.roadtolaughtale.world.LaughTale;
import xyz.sysaro.roadtolaughtale.world.features.OharaLayout;
import xyz.sysaro.roadtolaughtale.world.features.StoryIsland;
import xyz.sysaro.roadtolaughtale.world.features.StoryIslandLayout;
import xyz.sysaro.roadtolaughtale.world.gen.LaughTaleTerrain;

/**
 * Branchements des cinematiques sur les autres systemes.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class CinematicHooks {

    // --------------------------------------------------------------------
    // Declencheurs
    // --------------------------------------------------------------------

    public static final ResourceLocation PROLOGUE
            = RoadToLaughTale.id("prologue_execution");
    public static final ResourceLocation KNOCK_UP
            = RoadToLaughTale.id("skypiea_knock_up");
    public static final ResourceLocation LAUGH_TALE
            = RoadToLaughTale.id("laugh_tale_arrival");
    public static final ResourceLocation ROGER
            = RoadToLaughTale.id("roger_awakening");

    public static final ResourceLocation WATER7_AQUA_LAGUNA
            = RoadToLaughTale.id("water7_aqua_laguna");
    public static final ResourceLocation CP9_REVEAL
            = RoadToLaughTale.id("cp9_reveal");
    public static final ResourceLocation ENIES_LOBBY_FLAG
            = RoadToLaughTale.id("enies_lobby_flag");
    public static final ResourceLocation ALABASTA_RAIN
            = RoadToLaughTale.id("alabasta_rain");
    public static final ResourceLocation OHARA_BUSTER_CALL
            = RoadToLaughTale.id("ohara_buster_call");
    public static final ResourceLocation SABAODY_COATING
            = RoadToLaughTale.id("sabaody_coating");
    public static final ResourceLocation FISHMAN_DESCENT
            = RoadToLaughTale.id("fishman_descent");

    /** Hauteur de l'ancrage du Knock Up, au-dessus de Skypiea. */
    private static final int SKY_EXIT_Y = 206;
    /** Au-dessus de cette hauteur, le Knock Up ne se declenche pas. */
    private static final int KNOCK_UP_MAX_Y = 175;

    private static final int CHECK_INTERVAL = 10;
    private static int tickCounter;

    /** Ou joue une cinematique, et qu'y trouve-t-on. */
    public record Anchor(@Nullable Vec3 pos, float yaw, @Nullable Entity focus,
            @Nullable ServerLevel place) {
        public Anchor(@Nullable Vec3 pos, float yaw, @Nullable Entity focus) {
            this(pos, yaw, focus, null);
        }
    }

    /**
     * Place pairs an island with a spot name passed to Campaign.spot. In PLACES, the golden bell
     * key calls id() directly: SKYPIEA_GOLDEN_BELL is declared further down and is still null when
     * PLACES is built, and Map.of throws on a null key.
     */
    private record Place(StoryIsland island, String spot) {
    }

    /** Lieux de l'histoire ou se jouent certaines cinematiques. */
    private static final Map<ResourceLocation, Place> PLACES = Map.of(
            WATER7_AQUA_LAGUNA, new Place(StoryIsland.WATER_7, "iceburg"),
            CP9_REVEAL, new Place(StoryIsland.WATER_7, "iceburg"),
            ENIES_LOBBY_FLAG, new Place(StoryIsland.ENIES_LOBBY, "flag"),
            ALABASTA_RAIN, new Place(StoryIsland.ALABASTA, "vivi"),
            SABAODY_COATING, new Place(StoryIsland.SABAODY, "coater"),
            FISHMAN_DESCENT, new Place(StoryIsland.FISHMAN_ISLAND, "jinbe"),
            RoadToLaughTale.id("skypiea_golden_bell"), new Place(StoryIsland.SKYPIEA, "shandora"));

    /**
     * Ancrage d'une cinematique liee a un lieu de l'histoire, ou
     * {@code null} si ce lieu n'existe pas dans le monde.
     */
    @Nullable
    static Anchor placeOf(MinecraftServer server, ResourceLocation id) {
        // Story places are always looked up in the overworld, whatever dimension the caller is in.
        ServerLevel overworld = server.m_129783_();

        // Ohara has no PLACES entry; its position comes from OharaLayout, not from a campaign
        // spot.
        if (OHARA_BUSTER_CALL.equals(id)) {
            return oharaAnchor(overworld);
        }

        Place place = PLACES.get(id);
        // Null for ids not in PLACES or islands that are not available, so callers fall back to an
        // unanchored play.
        if (place == null || !StoryIslandLayout.isAvailable(place.island())) {
            return null;
        }
        BlockPos spot = Campaign.spot(overworld, place.island(), place.spot());
        return spot == null ? null
                : new Anchor(Vec3.m_82539_(spot), 0, null, overworld);
    }

    /**
     * Ancrage d'Ohara, seulement quand notre propre complexe est genere
     * (sans Ohara Mod et si la config le permet).
     */
    @Nullable
    static Anchor oharaAnchor(ServerLevel overworld) {
        if (OmpWorldCompat.isAvailable() || !RTLConfig.spawnOhara()) {
            return null;
        }
        // c holds x then z of the complex centre. For example, centre (100, -40) gives an anchor
        // at (100.5, coreY + 1, -19.5), 20 blocks toward +z, and yaw 180 looks back toward -z.
        int[] c = OharaLayout.center(overworld);
        // Au sud du centre, le regard tourne vers lui
        return new Anchor(new Vec3(c[0] + 0.5, OharaLayout.coreY() + 1, c[1] + 20.5),
                180, null, overworld);
    }

    private CinematicHooks() {
    }

    /** Cinematique de la cloche d'or de Skypiea. */
    public static final ResourceLocation SKYPIEA_GOLDEN_BELL
            = RoadToLaughTale.id("skypiea_golden_bell");

    // --------------------------------------------------------------------
    // Cinematiques dont le declencheur n'est pas automatique
    // --------------------------------------------------------------------

    /** Au prologue : l'execution de Gol D. Roger. */
    public static boolean onPrologue(ServerPlayer player) {
        return Cinematics.playOnce(player, PROLOGUE, null, 0, null);
    }

    /** Au drapeau d'Enies Lobby, centree sur le bloc du drapeau. */
    public static void onEniesLobbyFlag(ServerPlayer player, BlockPos flagPos) {
        Cinematics.playOnce(player, ENIES_LOBBY_FLAG,
                Vec3.m_82512_(flagPos), 0, null);
    }

    /** A la cloche d'or de Skypiea, centree sur la cloche. */
    public static void onGoldenBell(ServerPlayer player, BlockPos bellPos) {
        Cinematics.playOnce(player, SKYPIEA_GOLDEN_BELL,
                Vec3.m_82512_(bellPos), 0, null);
    }

    /**
     * Souvenir d'Ohara : joue sur place si notre complexe existe, sinon
     * sans ancrage.
     */
    public static void onOharaMemory(ServerPlayer player) {
        // The server can be null here; the memory then plays without an anchor.
        Anchor ohara = player.m_20194_() == null ? null
                : oharaAnchor(player.m_20194_().m_129783_());
        // playOnceAt needs both a position and a level, so a partial anchor falls back to
        // playOnce.
        if (ohara != null && ohara.pos() != null && ohara.place() != null) {
            Cinematics.playOnceAt(player, OHARA_BUSTER_CALL, ohara.place(),
                    ohara.pos(), ohara.yaw());
        } else {
            Cinematics.playOnce(player, OHARA_BUSTER_CALL, null, 0, null);
        }
    }

    /** A l'arrivee a Laugh Tale, ancree sur l'ile ou se trouve le joueur. */
    public static void onLaughTaleArrival(ServerPlayer player) {
        // laughTaleAnchor never returns null, so pos() is safe to read.
        Anchor anchor = laughTaleAnchor(player);
        Cinematics.playOnce(player, LAUGH_TALE, anchor.pos(), anchor.yaw(),
                null);
    }

    /**
     * Reveil de Roger : le boss est tourne vers le sud, puis la cinematique
     * est jouee pour les joueurs proches.
     */
    public static void onRogerAwaken(ServerLevel level, Entity boss,
            BlockPos spawn) {
        // Checked first so the boss is not turned at all when cinematics are off.
        if (!Cinematics.enabled(level)) {
            return;
        }
        // Yaw 0 faces +z. Body, head and entity yaw are all set so the model does not snap back;
        // only living entities have a body rotation.
        boss.m_146922_(0);
        boss.m_5616_(0);
        if (boss instanceof LivingEntity living) {
            living.m_5618_(0);
        }
        // Players within 48 blocks of the bottom centre of the spawn block get the cinematic.
        Cinematics.playForNearby(level, Vec3.m_82539_(spawn), 48,
                ROGER, 0, boss, false);
    }

    // --------------------------------------------------------------------
    // Skypiea, par la frontiere de sa dimension
    // --------------------------------------------------------------------

    public static final ResourceLocation SKY_ISLAND_ASCENT
            = RoadToLaughTale.id("sky_island_ascent");
    public static final ResourceLocation SKY_ISLAND_DESCENT
            = RoadToLaughTale.id("sky_island_descent");

    /** Montee vers Skypiea ou descente, au changement de dimension. */
    @SubscribeEvent
    public static void onChangedDimension(
            PlayerEvent.PlayerChangedDimensionEvent event) {
        // After the change, m_9236_ is the level the player arrived in, so the enabled check uses
        // the destination.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !SkyIslandCompat.isLoaded()
                || !Cinematics.enabled(player.m_9236_())) {
            return;
        }
        ResourceKey<Level> sky = SkyIslandCompat.SKYPIEA;
        // Only overworld to Skypiea and back play anything; other dimension pairs do nothing. A
        // failure is only logged, so the dimension change itself is never interrupted.
        try {
            if (event.getTo().equals(sky)
                    && event.getFrom().equals(Level.f_46428_)) {
                // play rather than playOnce: this runs on every crossing, not just the first.
                Cinematics.play(player, SKY_ISLAND_ASCENT, null, 0, null,
                        false);
            } else if (event.getFrom().equals(sky)
                    && event.getTo().equals(Level.f_46428_)) {
                Cinematics.play(player, SKY_ISLAND_DESCENT, null, 0, null,
                        false);
            }
        } catch (RuntimeException e) {
            RoadToLaughTale.LOGGER.debug(
                    "Cinematique de Sky Island impossible a jouer.", e);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires in both phases; only END is handled, so the counter advances once
        // per tick.
        if (event.phase != TickEvent.Phase.END
                || event.getServer() == null) {
            return;
        }
        // With 20 ticks per second, players are checked twice a second.
        if (++tickCounter % CHECK_INTERVAL != 0) {
            return;
        }
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            try {
                // Each player has their own try so one error does not skip the checks for the
                // others.
                checkKnockUp(player);
            } catch (RuntimeException e) {
                RoadToLaughTale.LOGGER.error(
                        "Cinematique du Knock Up Stream : erreur", e);
            }
        }
    }

    private static void checkKnockUp(ServerPlayer player) {
        // Cheapest rejections first: overworld only, no spectators, nothing already playing, not
        // seen before.
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)
                || player.m_5833_() || Cinematics.isPlaying(player)
                || Cinematics.hasSeen(player, KNOCK_UP)) {
            return;
        }
        ServerLevel level = player.m_284548_();
        double y = player.m_20186_();
        // Ni sous le niveau de la mer, ni trop haut
        if (y < level.m_5736_() + 2 || y > KNOCK_UP_MAX_Y) {
            return;
        }
        // Test de bloc peu couteux avant la recherche d'ile
        if (!level.m_8055_(player.m_20183_()).m_60713_(Blocks.f_50628_)) {
            return;
        }
        if (!Cinematics.enabled(level)
                || !StoryIslandLayout.isAvailable(StoryIsland.SKYPIEA)) {
            return;
        }
        StoryIslandLayout.Placed at = StoryIslandLayout.at(level,
                player.m_146903_(), player.m_146907_());
        if (at == null || at.island() != StoryIsland.SKYPIEA) {
            return;
        }
        // A moins de 2,5 blocs du centre de l'ile
        double dx = player.m_20185_() - (at.x() + 0.5);
        double dz = player.m_20189_() - (at.z() + 0.5);
        // 6.25 is 2.5 squared. An offset of (1.5, 2) gives 2.25 + 4 = 6.25 and passes; (1.5, 2.1)
        // does not.
        if (dx * dx + dz * dz > 6.25) {
            return;
        }
        Anchor anchor = knockUpAnchor(level);
        if (anchor != null) {
            // With no anchor nothing plays, and the check runs again at the next interval.
            Cinematics.playOnce(player, KNOCK_UP, anchor.pos(), anchor.yaw(), null);
        }
    }

    /**
     * Ancrage du Knock Up : au-dessus du centre de Skypiea, tourne vers le
     * point {@code knock_up} s'il existe, sinon vers l'est.
     */
    @Nullable
    static Anchor knockUpAnchor(ServerLevel level) {
        if (!StoryIslandLayout.isAvailable(StoryIsland.SKYPIEA)) {
            return null;
        }
        StoryIslandLayout.Placed placed = StoryIslandLayout.placedOf(level,
                StoryIsland.SKYPIEA);
        if (placed == null) {
            return null;
        }
        BlockPos spot = StoryIslandLayout.npcSpot(level, StoryIsland.SKYPIEA,
                "knock_up");
        // -90 faces +x. The formula gives the same convention: a spot 10 blocks east gives
        // atan2(-10, 0) = -90, one 10 blocks south (+z) gives 0, and one north gives 180.
        float yaw = -90;
        // A spot on the centre column has no direction, so the default is kept.
        if (spot != null && (spot.m_123341_() != placed.x()
                || spot.m_123343_() != placed.z())) {
            yaw = (float) Math.toDegrees(Math.atan2(
                    -(spot.m_123341_() - placed.x()),
                    spot.m_123343_() - placed.z()));
        }
        // SKY_EXIT_Y (206) is above KNOCK_UP_MAX_Y (175), so the camera starts above the band
        // where the trigger fires. The anchor carries no level.
        return new Anchor(new Vec3(placed.x() + 0.5, SKY_EXIT_Y,
                placed.z() + 0.5), yaw, null);
    }

    /** Ancrage de l'arrivee a Laugh Tale : au centre de l'ile du joueur. */
    static Anchor laughTaleAnchor(ServerPlayer player) {
        // Never null. Height 62 is fixed, whatever the terrain at the centre.
        int index = LaughTale.islandIndexAt(player.m_20183_());
        return new Anchor(new Vec3(LaughTaleTerrain.centerX(index) + 0.5, 62,
                LaughTaleTerrain.centerZ(index) + 0.5), 0, null);
    }

    // --------------------------------------------------------------------
    // Lecture serveur d'un ancrage
    // --------------------------------------------------------------------

    /**
     * Ou jouer un declencheur, et qu'y trouver.
     * <ul>
     *   <li>Knock Up → au-dessus de Skypiea ;</li>
     *   <li>arrivee a Laugh Tale → l'ile du joueur ;</li>
     *   <li>reveil de Roger → Roger en personne ;</li>
     *   <li>sinon, le lieu de l'histoire s'il existe.</li>
     * </ul>
     */
    static Anchor anchorFor(ServerPlayer player, ResourceLocation id) {
        // Outside the overworld, the Knock Up falls through. It has no PLACES entry, so it ends
        // with the empty anchor.
        if (KNOCK_UP.equals(id)
                && player.m_9236_().m_46472_().equals(Level.f_46428_)) {
            Anchor anchor = knockUpAnchor(player.m_284548_());
            if (anchor != null) {
                return anchor;
            }
        }
        if (LAUGH_TALE.equals(id) && LaughTale.isLaughTale(player.m_9236_())) {
            return laughTaleAnchor(player);
        }
        if (ROGER.equals(id)) {
            // The nearest Roger within the player's bounding box grown by 48 blocks on every side.
            GolDRogerEntity roger = player.m_9236_()
                    .m_45963_(GolDRogerEntity.class,
                            TargetingConditions.m_148353_().m_148355_(),
                            player, player.m_20185_(), player.m_20186_(),
                            player.m_20189_(),
                            player.m_20191_().m_82400_(48.0));
            if (roger != null) {
                // The anchor follows Roger's current position and facing, and focuses on him.
                return new Anchor(roger.m_20182_(), roger.m_146908_(), roger);
            }
        }
        if (player.m_20194_() != null) {
            Anchor place = placeOf(player.m_20194_(), id);
            if (place != null) {
                return place;
            }
        }
        // An anchor with no position, yaw 0 and no focus means play unanchored.
        return new Anchor(null, 0, null);
    }
}
