package xyz.sysaro.roadtolaughtale.world;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.PortalInfo;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.campaign.Campaign;
import xyz.sysaro.roadtolaughtale.campaign.EniesLobby;
import xyz.sysaro.roadtolaughtale.cinematic.Cinematics;
import xyz.sysaro.roadtolaughtale.cinematic.ScreenFx;
import xyz.sysaro.roadtolaughtale.compat.OmpWorldCompat;
import xyz.sysaro.roadtolaughtale.init.RTLAdvancements;
import xyz.sysaro.roadtolaughtale.init.RTLItems;
import xyz.sysaro.roadtolaughtale.ship.ShipEntity;
import xyz.sysaro.roadtolaughtale.ship.ShipRegistry;
import xyz.sysaro.roadtolaughtale.world.features.StoryIsland;
import xyz.sysaro.roadtolaughtale.world.features.StoryIslandLayout;
import xyz.sysaro.roadtolaughtale.world.gen.FishmanCity;

/**
 * La dimension sous-marine de l'ile des Hommes-Poissons
 * ({@code roadtolaughtale:fishman_island}) : descente, remontee et ascenseur.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FishmanRealm {

    private FishmanRealm() {
    }

    /**
     * Realm dimension key; is() compares levels against it.
     */
    public static final ResourceKey<Level> DIMENSION =
            ResourceKey.m_135785_(Registries.f_256858_, RoadToLaughTale.id("fishman_island"));

    /** Cinematique jouee a l'arrivee. */
    public static final ResourceLocation ARRIVAL = RoadToLaughTale.id("fishman_arrival");

    /** Portee de plongee, en blocs, autour du site de plongee. */
    public static final double DIVE_RANGE = 70.0;

    /** Au-dessus de cette hauteur, le navire hors plongee remonte a la surface. */
    private static final int SHIP_UP_Y = 196;

    /** Hauteur d'arrivee du navire dans la dimension. */
    private static final int ARRIVAL_Y = 160;

    /** Au-dessus de cette hauteur, le joueur remonte a la surface. */
    private static final int SWIM_UP_Y = 226;

    /** Profondeur sous le niveau de la mer qui suffit pour plonger. */
    private static final int SWIM_DOWN = 24;

    /** Vrai si le niveau est la dimension des Hommes-Poissons. */
    public static boolean is(@Nullable Level level) {
        return level != null && level.m_46472_().equals(DIMENSION);
    }

    @Nullable
    public static ServerLevel level(MinecraftServer server) {
        return server.m_129880_(DIMENSION);
    }

    /** Vrai si l'entite est dans la bulle de la ville. */
    public static boolean inBubble(Entity entity) {
        // The test point is raised half a block above the entity's feet.
        return is(entity.m_9236_())
                && FishmanCity.inBubble(entity.m_20185_(), entity.m_20186_() + 0.5, entity.m_20189_());
    }

    /**
     * L'endroit ou plonger, au niveau de la mer : la position de l'ile selon OMP
     * s'il est present, sinon selon le placement des iles.
     */
    @Nullable
    public static BlockPos diveSite(MinecraftServer server) {
        ServerLevel world = server.m_129783_();
        if (OmpWorldCompat.isAvailable()) {
            OmpWorldCompat.Place place = OmpWorldCompat.place("fishman_island");
            // Y is set to the overworld sea level, so the site marks where to dive from the
            // surface.
            return place == null ? null : new BlockPos(place.centerX(), world.m_5736_(), place.centerZ());
        }
        StoryIslandLayout.Placed at = StoryIslandLayout.of(world, StoryIsland.FISHMAN_ISLAND);
        return at == null ? null : new BlockPos(at.x(), world.m_5736_(), at.z());
    }

    /** Distance horizontale au site de plongee dans l'overworld. -1 si inconnu. */
    public static double diveDistance(Entity entity) {
        // Returns -1 outside the overworld or when no dive site is known; callers must check for a
        // negative value before comparing with DIVE_RANGE.
        if (!(entity.m_9236_() instanceof ServerLevel level)
                || !level.m_46472_().equals(Level.f_46428_)) {
            return -1.0;
        }
        // Autour de Sabaody, la distance compte comme nulle : on peut y plonger de partout.
        int[] sabaody = sabaody(level);
        if (sabaody != null) {
            double dx = entity.m_20185_() - sabaody[0];
            double dz = entity.m_20189_() - sabaody[1];
            // Inside Sabaody's radius the distance is 0, so diving there always counts as within
            // DIVE_RANGE, however far the real site is.
            if (dx * dx + dz * dz <= (double) sabaody[2] * sabaody[2]) return 0.0;
        }
        BlockPos site = diveSite(level.m_7654_());
        if (site == null) return -1.0;
        double dx = entity.m_20185_() - (site.m_123341_() + 0.5);
        double dz = entity.m_20189_() - (site.m_123343_() + 0.5);
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Centre XZ + rayon (champ de bulles) de Sabaody dans l'overworld, si connu. */
    @Nullable
    private static int[] sabaody(ServerLevel overworld) {
        // With OMP present, the first place whose theme is SABAODY or whose id contains "sabaody"
        // wins. If none matches, it returns null without trying the island layout.
        if (OmpWorldCompat.isAvailable()) {
            for (OmpWorldCompat.Place place : OmpWorldCompat.places()) {
                if ("SABAODY".equalsIgnoreCase(place.theme()) || place.id().contains("sabaody")) {
                    // The radius is widened by 90 blocks, e.g. a place radius of 60 gives a
                    // 150-block zone.
                    return new int[]{place.centerX(), place.centerZ(), place.radius() + 90};
                }
            }
            return null;
        }
        StoryIslandLayout.Placed at = StoryIslandLayout.of(overworld, StoryIsland.SABAODY);
        return at == null ? null : new int[]{at.x(), at.z(), at.radius() + 90};
    }

    // ---- Points de la scene ---------------------------------------------------

    @Nullable
    public static BlockPos spot(@Nullable String role) {
        if (role == null) {
            return null;
        }
        // Hauteur du sol du palais.
        int top = 82;
        return switch (role) {
            case "jinbe" -> new BlockPos(164, 71, 6);
            case "neptune" -> new BlockPos(-11, top + 2, 0);
            case "throne" -> new BlockPos(4, top + 1, 0);
            case "gate" -> new BlockPos(170, 71, 0);
            case "exit" -> new BlockPos(152, 71, 14);
            case "lift" -> new BlockPos(0, top + 1, 20);
            case "lift_top" -> new BlockPos(0, 195, 20);
            // --- Quartiers de la ville ---
            case "mall" -> new BlockPos(-120, 71, 0);
            case "wheels" -> new BlockPos(0, 71, -120);
            case "candy" -> new BlockPos(-85, 71, -76);
            case "gyoverly" -> new BlockPos(1, 79, 127);
            case "dock" -> new BlockPos(196, 71, 0);
            // Places publiques.
            case "plaza" -> new BlockPos(-44, 71, -52);
            case "forest" -> new BlockPos(46, 71, 52);
            case "cafe" -> new BlockPos(-18, 71, 52);
            default -> null;
        };
    }

    // ---- Entrees / sorties ----------------------------------------------------

    /** Teleporteur vers {@code target}, face a {@code yaw}, sans vitesse ni son. */
    private static ITeleporter to(Vec3 target, float yaw) {
        // Arrival with zero velocity, the given yaw and pitch 0, and no teleport sound.
        return new ITeleporter() {
            @Override
            public PortalInfo getPortalInfo(Entity entity, ServerLevel dest, Function<ServerLevel, PortalInfo> def) {
                return new PortalInfo(target, Vec3.f_82478_, yaw, 0.0F);
            }

            @Override
            public boolean playTeleportSound(ServerPlayer player, ServerLevel src, ServerLevel dst) {
                return false;
            }
        };
    }

    /** Memorise d'ou le joueur plonge (dimension + X/Z). */
    private static void rememberReturn(ServerPlayer player) {
        CompoundTag back = new CompoundTag();
        back.m_128359_("Dim", player.m_9236_().m_46472_().m_135782_().toString());
        back.m_128347_("X", player.m_20185_());
        back.m_128347_("Z", player.m_20189_());
        player.getPersistentData().m_128365_(TAG_RETURN, back);
    }

    // ---- Descente en sous-marin -----------------------------------------------

    /**
     * Deplace le navire et son equipage vers {@code world} en {@code target} ;
     * l'equipage remonte a bord. Null si le changement de dimension echoue.
     */
    @Nullable
    static ShipEntity move(ShipEntity ship, ServerLevel world, Vec3 target, float yaw, boolean diving) {
        // Crew is copied before the ship is emptied and moved, so every rider can still be moved
        // and remounted afterwards. Players are teleported directly; other riders go through
        // changeDimension, and any that return null are left behind unmounted. Riders stand at
        // target Y plus deck plus 1, e.g. target Y 160 and deck 3 gives 164.
        MinecraftServer server = world.m_7654_();
        List<Entity> crew = List.copyOf(ship.m_20197_());
        ship.m_20153_();
        Entity newShip = ship.changeDimension(world, to(target, yaw));
        if (!(newShip instanceof ShipEntity moved)) {
            return null;
        }
        moved.m_20256_(Vec3.f_82478_);
        moved.setDiving(diving);
        ShipRegistry.get(server).track(moved);
        double platform = target.f_82480_ + moved.getShipType().deck() + 1.0;
        for (Entity passenger : crew) {
            Entity remounted = passenger;
            if (passenger instanceof ServerPlayer player) {
                player.m_8999_(world, target.f_82479_, platform, target.f_82481_, yaw, 0.0F);
            } else {
                remounted = passenger.changeDimension(world,
                        to(new Vec3(target.f_82479_, platform, target.f_82481_), yaw));
            }
            if (remounted != null) {
                remounted.m_7998_(moved, true);
            }
        }
        return moved;
    }

    /**
     * Le navire plonge avec tout son equipage vers la dimension, a la hauteur
     * ARRIVAL_Y ; chaque joueur a bord recoit l'accueil d'arrivee.
     */
    public static boolean descend(ShipEntity ship) {
        // Return points are saved before the move because rememberReturn reads the player's
        // current dimension; after the move that would be the realm itself.
        MinecraftServer server = ship.m_20194_();
        ServerLevel world = server == null ? null : level(server);
        if (world == null) {
            return false;
        }
        // Chaque joueur a bord memorise son propre point de retour.
        List<ServerPlayer> crew = ship.m_20197_().stream()
                .filter(p -> p instanceof ServerPlayer).map(ServerPlayer.class::cast).toList();
        crew.forEach(FishmanRealm::rememberReturn);
        // The ship arrives at Y 160 (ARRIVAL_Y), facing yaw 90, in diving state.
        Vec3 target = new Vec3(207.5, ARRIVAL_Y, 22.5);
        ShipEntity moved = move(ship, world, target, 90.0F, true);
        if (moved == null) {
            return false;
        }
        // Son d'arrivee.
        world.m_6263_(null, target.f_82479_, target.f_82480_, target.f_82481_,
                SoundEvents.f_11768_, SoundSource.AMBIENT, 3.0F, 0.6F);
        crew.forEach(FishmanRealm::arrive);
        return true;
    }

    /** Descente a la nage : le joueur arrive pres du quai de la ville. */
    public static boolean descend(ServerPlayer player) {
        ServerLevel world = level(player.f_8924_);
        if (world == null) {
            return false;
        }
        // Only a dive from outside the realm records a return point, so a swim descent while
        // already inside keeps the original overworld position.
        if (!is(player.m_9236_())) {
            rememberReturn(player);
        }
        player.m_8127_();
        // Swimmers arrive at a fixed point near the dock spot, above its Y of 71.
        player.m_8999_(world, 196.5, 84.0, 0.5, 90.0F, 20.0F);
        arrive(player);
        return true;
    }

    /**
     * Accueil : 3 coraux de bulle a la premiere visite, puis la cinematique
     * d'arrivee si les cinematiques sont activees.
     */
    private static void arrive(ServerPlayer player) {
        // Three corals are given only on the first arrival; if the inventory cannot take them,
        // they are dropped at the player.
        if (!once(player, TAG_CORAL)) {
            ItemStack bubbles = new ItemStack(RTLItems.BUBBLY_CORAL.get(), 3);
            if (!player.m_150109_().m_36054_(bubbles)) {
                player.m_36176_(bubbles, false);
            }
        }
        // Arrete la cinematique en cours avant de jouer l'arrivee.
        if (Cinematics.enabled(player.m_9236_())) {
            try {
                Cinematics.stop(player);
                Cinematics.play(player, ARRIVAL, null, 0.0F, null, true);
            } catch (RuntimeException exception) {
                RoadToLaughTale.LOGGER.debug("Cinematique d'arrivee impossible a jouer.", exception);
            }
        }
    }

    // ---- Remontee -------------------------------------------------------------

    /**
     * Ou ressortir a pied : le quai de Sabaody s'il est connu, sinon a cote du
     * site de plongee, sinon au point de surface.
     */
    private static Vec3 ashore(ServerPlayer player) {
        ServerLevel overworld = player.f_8924_.m_129783_();
        BlockPos quai = StoryIslandLayout.npcSpot(overworld, StoryIsland.SABAODY, "dock");
        if (quai != null) {
            return Vec3.m_82539_(quai);
        }
        BlockPos site = diveSite(player.f_8924_);
        // With OMP available the spot beside the site is skipped, and the player lands one block
        // below the surface point.
        if (site != null && !OmpWorldCompat.isAvailable()) {
            // Un peu a cote du site, un bloc au-dessus du niveau de la mer.
            return new Vec3(site.m_123341_() + 3.5, site.m_123342_() + 1.0, site.m_123343_() + 0.5);
        }
        return surface(player).m_82520_(0.0, -1.0, 0.0);
    }

    /** Le point de surface : le site de plongee si connu, sinon le retour memorise, sinon le spawn. */
    private static Vec3 surface(ServerPlayer player) {
        ServerLevel overworld = player.f_8924_.m_129783_();
        // The dive site takes priority over the saved return point. A saved return only supplies X
        // and Z; Y is always sea level.
        BlockPos site = diveSite(player.f_8924_);
        if (site != null) {
            return new Vec3(site.m_123341_() + 0.5, site.m_123342_(), site.m_123343_() + 0.5);
        }
        CompoundTag back = player.getPersistentData().m_128469_(TAG_RETURN);
        if (back.m_128441_("X")) {
            return new Vec3(back.m_128459_("X"), overworld.m_5736_(), back.m_128459_("Z"));
        }
        return Vec3.m_82539_(overworld.m_220360_());
    }

    /**
     * Le navire remonte avec tout son equipage vers l'overworld, pres du point de
     * surface. Il faut un joueur a la barre.
     */
    public static boolean ascend(ShipEntity ship) {
        MinecraftServer server = ship.m_20194_();
        // Ascent needs a server player as controller; surface() is resolved from that player's
        // saved data.
        if (server == null || !(ship.m_6688_() instanceof ServerPlayer helm)) {
            return false;
        }
        ServerLevel overworld = server.m_129783_();
        // 24 blocs a l'est du point de surface, enfonce de son tirant d'eau.
        Vec3 target = surface(helm).m_82520_(24.0, -ship.getShipType().draft(), 0.0);
        ShipEntity moved = move(ship, overworld, target, ship.m_146908_(), false);
        if (moved == null) {
            return false;
        }
        overworld.m_6263_(null, target.f_82479_, target.f_82480_, target.f_82481_,
                SoundEvents.f_11917_, SoundSource.NEUTRAL, 2.5F, 0.6F);
        overworld.m_8767_(ParticleTypes.f_123769_, target.f_82479_,
                overworld.m_5736_() + 0.5, target.f_82481_, 200, 5.0, 0.4, 5.0, 0.3);
        moved.m_20197_().forEach(passenger -> {
            if (passenger instanceof ServerPlayer sailor) {
                sailor.m_213846_(Component.m_237115_("roadtolaughtale.realm.surface")
                        .m_130940_(ChatFormatting.AQUA));
            }
        });
        return true;
    }

    /** Remontee a pied : le joueur ressort a terre dans l'overworld. */
    public static boolean ascend(ServerPlayer player) {
        if (!is(player.m_9236_())) {
            return false;
        }
        Vec3 target = ashore(player);
        player.m_8127_();
        player.m_8999_(player.f_8924_.m_129783_(), target.f_82479_, target.f_82480_, target.f_82481_,
                player.m_146908_(), 0.0F);
        player.m_213846_(Component.m_237115_("roadtolaughtale.realm.surface")
                .m_130940_(ChatFormatting.AQUA));
        return true;
    }

    private static final String TAG_RETURN = "RoadToLaughTaleRealmReturn";
    private static final String TAG_SEEN = "RoadToLaughTaleRealmSeen";
    private static final String TAG_CORAL = "RoadToLaughTaleRealmCoral";

    /**
     * Drapeau persistant du joueur : dit faux au premier appel (et pose le
     * drapeau), vrai ensuite.
     */
    private static boolean once(ServerPlayer player, String key) {
        // Flags live in the "PlayerPersisted" sub-tag, apart from TAG_RETURN at the top level. The
        // sub-tag is written back after setting, so the flag is kept even when it did not exist
        // yet. Callers test !once(...) to act only the first time.
        CompoundTag data = player.getPersistentData();
        CompoundTag granted = data.m_128469_("PlayerPersisted");
        if (granted.m_128471_(key)) {
            return true;
        }
        granted.m_128379_(key, true);
        data.m_128365_("PlayerPersisted", granted);
        return false;
    }

    // ---- Effets de bulle ------------------------------------------------------

    /** Effets de bulle pendant {@code ticks} ticks, et l'air remis au maximum. */
    public static void bubble(ServerPlayer player, int ticks) {
        player.m_7292_(new MobEffectInstance(MobEffects.f_19608_, ticks, 0, true, false, true));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19592_, ticks, 0, true, false, false));
        // Air is reset here as well as through the effects, so a player already short of breath
        // recovers at once.
        player.m_20301_(player.m_6062_());
    }

    /** Delai de l'ascenseur par joueur (temps monde du dernier saut). */
    private static final Map<UUID, Long> LIFTED = new ConcurrentHashMap<>();

    /** Les delais d'ascenseur sont oublies a l'arret du serveur. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Cooldowns are kept only in memory and do not carry over between server runs.
        LIFTED.clear();
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.side != LogicalSide.SERVER
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        // Realm logic and dive checks run on every 20th tick only, so all cooldowns and timers
        // here move in 20-tick steps.
        if (player.f_19797_ % 20 != 0) {
            return; // une fois par seconde
        }
        if (is(player.m_9236_())) {
            inRealm(player);
            return;
        }
        // Dans l'overworld : une plongee assez profonde pres du site fait descendre.
        if (player.m_9236_().m_46472_().equals(Level.f_46428_) && !player.m_5833_()
                && player.m_20202_() == null && player.m_5842_() && deepEnough(player)
                && !Cinematics.isPlaying(player)) {
            double distance = diveDistance(player);
            if (distance >= 0.0 && distance <= DIVE_RANGE) {
                // En campagne, il faut etre enrobe, sauf en creatif.
                if (player.m_150110_().f_35937_
                        || !Campaign.enabled()
                        || Campaign.coated(player)) {
                    descend(player);
                }
            }
        }
    }

    /**
     * Assez profond : 24 blocs sous le niveau de la mer, ou sous la mer et
     * pres du fond.
     */
    private static boolean deepEnough(ServerPlayer player) {
        // Example with sea level 63: any Y below 39 is deep enough; otherwise Y must be below 58
        // and at most 2.5 blocks above the ocean floor at that column.
        Level level = player.m_9236_();
        int sea = level.m_5736_();
        if (player.m_20186_() < sea - 24) {
            return true; // grande profondeur : suffit seule
        }
        int floor = level.m_6924_(Heightmap.Types.OCEAN_FLOOR,
                player.m_146903_(), player.m_146907_());
        return player.m_20186_() < sea - 5 && player.m_20186_() <= floor + 2.5;
    }

    private static void inRealm(ServerPlayer player) {
        if (player.m_5833_()) {
            return; // spectateur : rien a faire
        }

        // --- Dans l'eau : respiration et air remis au maximum.
        if (player.m_20069_() || player.m_204029_(FluidTags.f_13131_)) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19608_, 60, 0, true, false, false));
            player.m_20301_(player.m_6062_());
        }

        // --- Au-dessus de SWIM_UP_Y, sans monture : remontee automatique.
        if (player.m_20202_() == null && player.m_20186_() > SWIM_UP_Y
                && !Cinematics.isPlaying(player)) {
            ascend(player);
            return;
        }

        // --- Pres de la sortie : accroupi pour remonter, sinon un indice.
        BlockPos exit = spot("exit");
        // Near the exit, sneaking ascends at once and returns before the lift and bubble checks.
        if (exit != null && player.m_20275_(exit.m_123341_() + 0.5, exit.m_123342_(), exit.m_123343_() + 0.5) < 12.0
                && !Cinematics.isPlaying(player)) {
            if (player.m_6144_()) {
                var lvl = player.m_284548_();
                lvl.m_8767_(ParticleTypes.f_123772_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                        60, 0.6, 1.0, 0.6, 0.05);
                lvl.m_5594_(null, player.m_20183_(), SoundEvents.f_11775_,
                        SoundSource.PLAYERS, 1.5F, 1.0F);
                ascend(player);
                return;
            }
            player.m_5661_(Component.m_237110_("roadtolaughtale.realm.exit_hint",
                    Component.m_237117_("key.sneak")).m_130940_(ChatFormatting.AQUA), true);
        }

        // --- Ascenseur : accroupi sur un palier pour passer a l'autre ; 60 ticks
        // de delai entre deux sauts.
        for (String from : new String[]{"lift", "lift_top"}) {
            BlockPos pad = spot(from);
            if (pad == null || player.m_20275_(pad.m_123341_() + 0.5, pad.m_123342_(), pad.m_123343_() + 0.5) >= 5.0
                    || Cinematics.isPlaying(player)) {
                continue;
            }
            long now = player.m_9236_().m_46467_();
            Long cooled = LIFTED.get(player.m_20148_());
            // An active cooldown breaks out of the loop, so the other pad is not checked either.
            // 60 world ticks span three of the 20-tick checks.
            if (cooled != null && now - cooled < 60L) {
                break;
            }
            // Sneaking on a pad moves the player to the other pad; otherwise only the hint for the
            // first pad in range is shown.
            if (player.m_6144_()) {
                BlockPos to = spot(from.equals("lift") ? "lift_top" : "lift");
                // A missing target pad ends the whole realm tick, so the bubble checks below are
                // skipped.
                if (to == null) {
                    return;
                }
                var lvl = player.m_284548_();
                lvl.m_8767_(ParticleTypes.f_123772_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                        60, 0.6, 1.0, 0.6, 0.05);
                lvl.m_5594_(null, player.m_20183_(), SoundEvents.f_11775_,
                        SoundSource.PLAYERS, 1.5F, 1.2F);
                player.m_8999_(lvl, to.m_123341_() + 0.5, to.m_123342_(), to.m_123343_() + 0.5,
                        player.m_146908_(), player.m_146909_());
                lvl.m_8767_(ParticleTypes.f_123772_, to.m_123341_() + 0.5, to.m_123342_() + 1.0, to.m_123343_() + 0.5,
                        60, 0.6, 1.0, 0.6, 0.05);
                lvl.m_5594_(null, to, SoundEvents.f_11774_,
                        SoundSource.PLAYERS, 1.5F, 1.2F);
                // The jump time is stored only after the teleport; entries are removed only when
                // the server stops.
                LIFTED.put(player.m_20148_(), now);
                // Premiere montee : carte titre.
                if (from.equals("lift") && !once(player, "RoadToLaughTaleUpperBubble")) {
                    ScreenFx.card(player,
                            Component.m_237115_("roadtolaughtale.realm.upper"),
                            Component.m_237115_("roadtolaughtale.realm.upper.subtitle"), 0x7FD8F0, 120);
                }
                return;
            }
            player.m_5661_(Component.m_237110_(
                    from.equals("lift") ? "roadtolaughtale.realm.lift_hint" : "roadtolaughtale.realm.lift_down_hint",
                    Component.m_237117_("key.sneak")).m_130940_(ChatFormatting.AQUA), true);
            break;
        }

        // --- Dans la bulle de la ville : visite notee.
        if (inBubble(player)) {
            Campaign.setFlag(player,
                    Campaign.visitFlag(StoryIsland.FISHMAN_ISLAND));
            // Premiere entree sous le dome en campagne : cinematique de descente.
            if (Campaign.enabled()
                    && Campaign.setFlag(player, "dome")
                    && !Cinematics.isPlaying(player)) {
                EniesLobby.cinematic(player, "fishman_descent", null);
            }
            // The advancement is granted only on the first entry into the bubble; the visit flag
            // is set on every check.
            if (!once(player, TAG_SEEN)) {
                RTLAdvancements.grant(player, "story/fishman_realm",
                        "arrived");
            }
        }
    }

    // ---- Sous-marin -----------------------------------------------------------

    /**
     * Tick du navire : hors plongee et au-dessus de SHIP_UP_Y dans la dimension,
     * il remonte a la surface. Dit true si la remontee a eu lieu.
     */
    public static boolean shipTick(ShipEntity ship) {
        // Short-circuit order matters: ascend runs only once the ship is in the realm, not diving
        // and above SHIP_UP_Y.
        return is(ship.m_9236_()) && !ship.isDiving() && ship.m_20186_() > SHIP_UP_Y && ascend(ship);
    }
}
