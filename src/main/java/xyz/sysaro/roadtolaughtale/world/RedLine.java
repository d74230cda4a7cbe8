package xyz.sysaro.roadtolaughtale.world;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.cinematic.Cinematics;
import xyz.sysaro.roadtolaughtale.config.RTLConfig;
import xyz.sysaro.roadtolaughtale.init.RTLAdvancements;
import xyz.sysaro.roadtolaughtale.story.Voices;
import xyz.sysaro.roadtolaughtale.world.features.StoryIslandLayout;
import xyz.sysaro.roadtolaughtale.world.ocean.OceanWorldgen;

/**
 * The Red Line: a ring at {@link #radius()} from the world centre, passed through four gates.
 *
 * Players get a title when they come near it, with the position of the nearest gate,
 * and the New World advancement once past it.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class RedLine {

    /** How much short of the islands' minimum distance the Red Line stands. */
    private static final int MARGIN = 120;

    /** Half-width of the Red Line, in blocks. */
    public static final int HALF = 20;

    public static final int TUNNEL_FLOOR_DEPTH = 30;

    public static final int TUNNEL_CEILING_DEPTH = 6;

    public static final int GATE_HALF_WIDTH = 16;

    public static final int APPROACH = 28;

    private static final int CHECK_INTERVAL = 40;
    /**
     * Announced within 220 blocks of the ring, forgotten only beyond 440; between the two the mark
     * stays, so walking along the edge does not repeat the title.
     */
    private static final double ANNOUNCE_DISTANCE = 220;

    /** The players warned upon reaching the Red Line — the mark stays until they stray (see {@link #tick}). */
    private static final Set<UUID> ANNOUNCED = new HashSet<>();
    private static int tickCounter;

    /** A gate through the Red Line; {@code alongX} tells whether its passage runs along the X axis. */
    public record Gate(String id, int x, int z, boolean alongX) {}

    private RedLine() {}

    // ---------------------------------------------------------------------------------------
    // Geometry.
    // ---------------------------------------------------------------------------------------

    /** Whether the Red Line is generated in this world. */
    public static boolean exists() {
        // All four conditions are needed; a radius of 0 alone turns the Red Line off.
        return OceanWorldgen.redLine() && !OceanWorldgen.disabled() && StoryIslandLayout.generated() && radius() > 0;
    }

    /** The islands' minimum distance less {@link #MARGIN}, or 0 when that is under 1500. */
    public static int radius() {
        int r = RTLConfig.islands().minDistance() - MARGIN;
        // Example: a min distance of 2000 gives 1880; 1600 gives 1480, under 1500, so 0.
        return r >= 1500 ? r : 0;
    }

    /** The four gates, east, south, west and north of the world centre. */
    public static Gate[] gates() {
        int r = radius();
        // East and west passages run along X, south and north along Z.
        return new Gate[] {
                new Gate("east", r, 0, true),
                new Gate("south", 0, r, false),
                new Gate("west", -r, 0, true),
                new Gate("north", 0, -r, false)
        };
    }

    /** Horizontal distance from the world centre. */
    public static double distance(double x, double z) {
        return Math.sqrt(x * x + z * z);
    }

    /** The gate whose passage contains this column, or null. */
    public static Gate gateAt(int x, int z) {
        int r = radius();
        if (r <= 0) return null;
        // Example with r=1880: the east gate matches x from 1828 to 1932 with |z| <= 20.
        int reach = 52;
        for (Gate gate : gates()) {
            int across = gate.alongX() ? z : x;
            int along = gate.alongX() ? x - gate.x() : z - gate.z();
            if (Math.abs(across) <= HALF && Math.abs(along) <= reach) return gate;
        }
        return null;
    }

    /** The gate nearest to this position. */
    public static Gate nearestGate(double x, double z) {
        Gate best = null;
        double bestSq = Double.MAX_VALUE;
        for (Gate gate : gates()) {
            double dx = x - gate.x();
            double dz = z - gate.z();
            double d = dx * dx + dz * dz;
            // Strict comparison, so on a tie the earlier gate in east, south, west, north order
            // wins.
            if (d < bestSq) {
                bestSq = d;
                best = gate;
            }
        }
        return best;
    }

    /** Whether the Red Line exists and this position lies within {@code within} blocks of its nearest gate. */
    public static boolean nearGate(double x, double z, double within) {
        if (!exists()) return false;
        // Never null, since gates() always holds four entries.
        Gate gate = nearestGate(x, z);
        double dx = x - gate.x();
        double dz = z - gate.z();
        return dx * dx + dz * dz <= within * within;
    }

    // ---------------------------------------------------------------------------------------
    // Crossing.
    // ---------------------------------------------------------------------------------------

    /** Checks players against the Red Line every {@link #CHECK_INTERVAL} ticks. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) return;
        // exists() is rechecked on every pass, not cached.
        if (++tickCounter % CHECK_INTERVAL != 0 || !exists()) return;

        // Covers every player on the server; tick() filters out other dimensions and players with
        // m_5833_ true.
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            // An error for one player must not stop the others
            try {
                tick(player);
            } catch (RuntimeException e) {
                RoadToLaughTale.LOGGER.error("Red Line : erreur", e);
            }
        }
    }

    private static void tick(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        if (!level.m_46472_().equals(Level.f_46428_) || player.m_5833_()) return;

        // Nothing happens during a cinematic
        if (Cinematics.isPlaying(player)) return;

        double d = distance(player.m_20185_(), player.m_20189_());
        int r = radius();

        // Past the far side of the Red Line: the New World
        if (d > r + HALF + 6) {
            RTLAdvancements.grant(player, "story/new_world", "crossed");
        }

        boolean close = Math.abs(d - r) < ANNOUNCE_DISTANCE;
        if (close && ANNOUNCED.add(player.m_20148_())) {
            Voices.showTitle(
                    player,
                    Component.m_237115_("roadtolaughtale.red_line.title").m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                    Component.m_237115_("roadtolaughtale.red_line.subtitle").m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC),
                    10, 80, 20);

            Gate gate = nearestGate(player.m_20185_(), player.m_20189_());
            // Only X and Z of this position are shown to the player.
            BlockPos at = new BlockPos(gate.x(), level.m_5736_(), gate.z());
            player.m_213846_(Component.m_237110_("roadtolaughtale.red_line.near",
                            Component.m_237115_("roadtolaughtale.red_line.gate." + gate.id()), at.m_123341_(), at.m_123343_())
                    .m_130940_(ChatFormatting.RED));
        } else if (!close && Math.abs(d - r) > ANNOUNCE_DISTANCE * 2) {
            ANNOUNCED.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clearing on logout lets the title show again after rejoining.
        ANNOUNCED.remove(event.getEntity().m_20148_());
    }
}
