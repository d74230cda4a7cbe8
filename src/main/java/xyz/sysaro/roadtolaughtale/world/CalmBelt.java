package xyz.sysaro.roadtolaughtale.world;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.cinematic.Cinematics;
import xyz.sysaro.roadtolaughtale.config.RTLConfig;
import xyz.sysaro.roadtolaughtale.entities.SeaKingEntity;
import xyz.sysaro.roadtolaughtale.init.RTLEntities;
import xyz.sysaro.roadtolaughtale.init.RTLGameRules;
import xyz.sysaro.roadtolaughtale.ship.ShipEntity;
import xyz.sysaro.roadtolaughtale.story.Voices;
import xyz.sysaro.roadtolaughtale.world.features.StoryIslandLayout;
import xyz.sysaro.roadtolaughtale.world.ocean.OceanWorldgen;

/**
 * La Calm Belt : un anneau de mer juste avant la distance minimale des îles de l'histoire, plus,
 * avec les quatre Blues, une bande intérieure entre les Blues (hors du passage de Reverse Mountain).
 *
 * <p>Y entrer affiche un titre ; tant qu'on y est en mer, des Sea Kings peuvent surgir autour du
 * joueur.</p>
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class CalmBelt {

    /** Marges comptées depuis la distance minimale des îles : la ceinture a 300 blocs d'épaisseur. */
    private static final int INNER_MARGIN = 450;
    /**
     * With a minimum island distance of 3000, the ring spans 2550 to 2850 blocks from the origin.
     */
    private static final int OUTER_MARGIN = 150;

    /** Facteur de vitesse dans la ceinture. */
    public static final double SPEED_FACTOR = 0.33;

    /**
     * Entry, exit and spawn checks all run every 40 server ticks, which is 2 seconds at 20 ticks
     * per second.
     */
    private static final int CHECK_INTERVAL = 40;
    /** 1 chance sur 3 par vérification qu'un Sea King surgisse une fois qu'on y est engagé. */
    private static final int SPAWN_ODDS = 3;
    /**
     * Only non-summoned Sea Kings within 64 blocks count toward this cap.
     */
    private static final int MAX_NEARBY = 2;

    /** Joueurs actuellement engagés dans la ceinture : l'annonce n'a lieu qu'à l'entrée. */
    private static final Set<UUID> INSIDE = new HashSet<>();
    /**
     * The counter is shared by all players, so every player is checked on the same tick.
     */
    private static int tickCounter;

    /** Rayon du passage laissé ouvert autour de Reverse Mountain dans la bande intérieure. */
    private static final double PASSAGE = 340;

    private CalmBelt() {}

    /** Bande intérieure des Blues, en fraction du rayon de la Red Line. */
    private static final double BLUE_FROM = 0.315, BLUE_TO = 0.375;
    /** En mers larges : 0.42→0.47. */
    public static double bluesFrom() { return OceanWorldgen.wideSeas() ? 0.42 : BLUE_FROM; }
    /**
     * These are fractions of the Red Line radius. With a radius of 10000, the band runs from 3150
     * to 3750 blocks, or from 4200 to 4700 with wide seas.
     */
    public static double bluesTo() { return OceanWorldgen.wideSeas() ? 0.47 : BLUE_TO; }
    /** Bande intérieure entre les Blues, hors du passage de Reverse Mountain. */
    private static boolean innerBelt(net.minecraft.world.level.Level level, double x, double z, double dist2) {
        // The band needs both the four Blues and the story islands; otherwise only the main ring
        // exists.
        if (!OceanWorldgen.fourBlues() || !AnimeIslands.exists()) return false;
        double l = AnimeIslands.redLineRadius();
        // Both bounds are squared to compare with dist2 without a square root.
        if (dist2 < (l * bluesFrom()) * (l * bluesFrom())) return false;
        if (dist2 > (l * bluesTo()) * (l * bluesTo())) return false;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        AnimeIslands.Island berceau = server == null ? null
                : AnimeIslands.byId(server.m_129783_(), "reverse_mountain");
        // Without a running server or a reverse_mountain island, the whole band counts and no
        // passage is left open.
        if (berceau == null) return true;
        double dx = x - berceau.x(), dz = z - berceau.z();
        // le passage s'élargit avec les mers
        double r = OceanWorldgen.greatGate() ? 780 : OceanWorldgen.wideSeas() ? 560 : PASSAGE;
        return dx * dx + dz * dz > r * r;
    }

    /** Un point est-il dans la ceinture ? (Overworld seulement) */
    public static boolean isInside(Level level, double x, double z) {
        if (!level.m_46472_().equals(Level.f_46428_)) return false;
        if (!StoryIslandLayout.generated()) return false;
        if (!RTLGameRules.bool(level, RTLGameRules.CALM_BELT)) return false;

        int minDist = RTLConfig.islands().minDistance();
        double inner = minDist - INNER_MARGIN;
        double outer = minDist - OUTER_MARGIN;
        // Below 1000, that is with a minimum island distance under 1450, there is no belt at all,
        // including the inner band, since this returns before innerBelt.
        if (inner < 1000) return false;

        // Distance is horizontal and measured from the world origin, not from the spawn.
        double dist2 = x * x + z * z;
        // l'anneau principal
        if (dist2 >= inner * inner && dist2 <= outer * outer) return true;
        // sinon, la bande intérieure entre les Blues
        return innerBelt(level, x, z, dist2);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) return;
        if (++tickCounter % CHECK_INTERVAL != 0) return;

        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            // The catch is per player, so one failing player does not stop the checks for the
            // rest.
            try {
                tick(player);
            } catch (RuntimeException e) {
                RoadToLaughTale.LOGGER.error("Calm Belt : erreur", e);
            }
        }
    }

    private static void tick(ServerPlayer player) {
        ServerLevel level = player.m_284548_();

        // sur la Terre Sainte de Mary Geoise (bien au-dessus de la mer), la ceinture ne s'applique pas
        var geoise = MaryGeoise.anchor(level);
        // The exemption needs both the Mary Geoise footprint and more than 60 blocks above sea
        // level; lower down, the belt still applies.
        boolean holyLand = geoise != null && geoise.contains(player.m_146903_(), player.m_146907_())
                && player.m_20186_() > level.m_5736_() + 60;

        // Spectators and players in a cinematic count as outside. Starting a cinematic in the belt
        // therefore sends the leave message, and the title plays again afterwards.
        boolean inside = !player.m_5833_() && !Cinematics.isPlaying(player) && !holyLand && isInside(level, player.m_20185_(), player.m_20189_());
        boolean was = INSIDE.contains(player.m_20148_());

        if (inside && !was) {
            INSIDE.add(player.m_20148_());
            Voices.showTitle(player,
                    Component.m_237115_("roadtolaughtale.calm_belt.title")
                            .m_130944_(ChatFormatting.DARK_AQUA, ChatFormatting.BOLD),
                    Component.m_237115_("roadtolaughtale.calm_belt.subtitle")
                            .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC),
                    10, 70, 20);
            player.m_213846_(Component.m_237115_("roadtolaughtale.calm_belt.enter")
                    .m_130940_(ChatFormatting.DARK_AQUA));
        } else if (!inside && was) {
            INSIDE.remove(player.m_20148_());
            player.m_213846_(Component.m_237115_("roadtolaughtale.calm_belt.leave")
                    .m_130940_(ChatFormatting.AQUA));
        }

        // A spawn is attempted on every check while inside, including the check that detects
        // entry.
        if (inside) summonSeaKing(player, level);
    }

    /**
     * Fait parfois surgir un Sea King dans l'eau autour d'un joueur en mer dans la ceinture, loin du
     * spawn et s'il n'y en a pas déjà assez à proximité.
     */
    private static void summonSeaKing(ServerPlayer player, ServerLevel level) {
        boolean atSea = player.m_20069_() || player.m_20201_() instanceof ShipEntity;
        // The 1-in-3 roll means about one success every 6 seconds, before the remaining conditions
        // are tested.
        if (!atSea || player.m_7500_() || level.f_46441_.m_188503_(SPAWN_ODDS) != 0) return;
        if (!RTLGameRules.bool(level, RTLGameRules.SEA_KINGS)) return;

        // pas de Sea King à moins de 400 blocs du spawn
        BlockPos spawn = level.m_220360_();
        // This is a squared comparison: 400 blocks gives 160000.
        if (player.m_20183_().m_123331_(spawn) < 400.0 * 400.0) return;
        if (MiniBosses.isBeginner(player)) return;

        // au plus MAX_NEARBY Sea Kings non invoqués autour du joueur
        AABB near = player.m_20191_().m_82400_(64.0);
        if (level.m_6443_(SeaKingEntity.class, near,
                k -> !k.isSummoned()).size() >= MAX_NEARBY) return;

        RandomSource random = level.f_46441_;
        // Up to 8 random points are tried, 28 to 44 blocks away and 8 below sea level. If none
        // fits, nothing spawns on this check.
        for (int attempt = 0; attempt < 8; attempt++) {
            double angle = random.m_188500_() * Math.PI * 2;
            double dist = 28 + random.m_188500_() * 16;
            double x = player.m_20185_() + Math.cos(angle) * dist;
            double z = player.m_20189_() + Math.sin(angle) * dist;
            int seaLevel = level.m_5736_();
            BlockPos pos = BlockPos.m_274561_(x, seaLevel - 8, z);
            if (!level.m_46805_(pos)) continue; // jamais de chargement de chunk ici (boucle serveur)
            // The point and the blocks directly above and below it must all be water.
            if (!level.m_6425_(pos).m_205070_(FluidTags.f_13131_)
                    || !level.m_6425_(pos.m_7494_()).m_205070_(FluidTags.f_13131_)
                    || !level.m_6425_(pos.m_7495_()).m_205070_(FluidTags.f_13131_)) continue;

            SeaKingEntity king = RTLEntities.SEA_KING.get().m_20615_(level);
            if (king == null) return;
            king.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, random.m_188501_() * 360f, 0);
            king.m_6518_(level, level.m_6436_(pos), MobSpawnType.EVENT, null, null);
            level.m_7967_(king);
            // un rugissement annonce son arrivée
            level.m_5594_(null, pos, SoundEvents.f_11878_,
                    SoundSource.HOSTILE, 3.0f, 0.5f);
            // At most one Sea King spawns per check.
            return;
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Once the player is forgotten, logging back in inside the belt shows the title again.
        INSIDE.remove(event.getEntity().m_20148_());
    }

}
