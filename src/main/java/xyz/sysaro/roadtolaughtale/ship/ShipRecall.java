/*
 * Runs the timed call that brings a recorded ship to the player who asks for it. start checks the
 * request, picks a water spot, and may hold the ship's recorded chunk loaded. It then stores a
 * Call keyed by the player's id, so each player has at most one pending call. The end phase of
 * each server tick counts every call down, cancels it if the player is gone, in another dimension
 * or more than 6 blocks from where they stood, and at zero hands it to arrive. arrive finds the
 * live ship in any level, moves it to the spot, and records its new place in ShipRegistry. Logout
 * and server stop drop pending calls.
 */
package xyz.sysaro.roadtolaughtale.ship;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.PortalInfo;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Calling a recorded ship to the player. The ship arrives at a water spot near the player after
 * {@link #CALL_TICKS}, from any dimension. The call is cancelled if the player logs out, changes
 * dimension, or moves more than 6 blocks away.
 *
 * <p>If the ship is not loaded, its last known chunk is loaded with a {@link TicketType} so it can
 * be found.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class ShipRecall {
    /** Ticks between calling and arrival (10 seconds). */
    public static final int CALL_TICKS = 200;

    /** Ticket that keeps the called ship's chunk loaded for a while. */
    private static final TicketType<ChunkPos> SHIP_TICKET =
            TicketType.m_9465_("roadtolaughtale_ship", Comparator.comparingLong(ChunkPos::m_45588_), 300);

    /**
     * Pending calls by player id. Entries leave through the tick iterator, on logout, or when the
     * server stops.
     */
    private static final Map<UUID, Call> CALLS = new HashMap<>();

    private ShipRecall() { }

    public static boolean isCalling(ServerPlayer player) {
        return CALLS.containsKey(player.m_20148_());
    }

    /** Starts (or refuses) a call for {@code entry}'s ship from wherever {@code player} stands. */
    public static void start(ServerPlayer player, UUID shipId, ShipRegistry.Entry entry, ShipType type) {
        // A second call while one is pending is refused, and the first call is left as it was.
        if (isCalling(player)) {
            player.m_5661_(Component.m_237115_("roadtolaughtale.deed.already_calling"), true);
            return;
        }
        // A null spot means no usable water nearby, and no call is stored.
        Vec3 target = ShipLaunch.findSpot(player.m_9236_(), player, type);
        if (target == null) {
            player.m_5661_(Component.m_237115_("roadtolaughtale.deed.need_water")
                    .m_130940_(ChatFormatting.YELLOW), true);
            return;
        }

        MinecraftServer server = player.m_20194_();
        // Load the ship's chunk if the ship isn't loaded, so it can be found on arrival.
        ServerLevel shipLevel = server == null ? null : server.m_129880_(entry.dimension);
        // The ticket is added only when no live, non-sinking ship with this id is found, and it is
        // centred on the chunk of the registry's last known position. If that dimension is not
        // loaded, no ticket is added, but the call still goes ahead.
        if (shipLevel != null && find(server, shipId) == null) {
            ChunkPos chunk = new ChunkPos(entry.pos);
            shipLevel.m_7726_().m_8387_(SHIP_TICKET, chunk, 2, chunk);
        }

        // The player's dimension and position at this moment become the cancel rules, and their
        // yaw becomes the heading the ship arrives with.
        CALLS.put(player.m_20148_(), new Call(shipId, type, player.m_9236_().m_46472_(),
                player.m_20182_(), target, player.m_146908_(), CALL_TICKS));
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11699_, SoundSource.PLAYERS, 1.2f, 0.8f);
        // 200 / 20 shows a 10 second countdown.
        player.m_5661_(Component.m_237110_("roadtolaughtale.deed.calling", CALL_TICKS / 20)
                .m_130940_(ChatFormatting.AQUA), true);
    }

    /** Finds a live, not sinking ship entity by id across all dimensions. */
    @Nullable
    public static ShipEntity find(MinecraftServer server, UUID shipId) {
        // Returns the first match across levels. A dead or sinking ship counts as not found.
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(shipId);
            if (entity instanceof ShipEntity ship && ship.m_6084_() && !ship.isSinking()) return ship;
        }
        return null;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        CALLS.clear();
    }

    // ---- the journey --------------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the end phase does work, and nothing runs while no call is pending.
        if (event.phase != TickEvent.Phase.END || CALLS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;

        Iterator<Map.Entry<UUID, Call>> it = CALLS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Call> entry = it.next();
            Call call = entry.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            // All three cancel rules are checked every tick against the values stored at start.
            // The player gets a message unless they are offline.
            if (player == null
                    || player.m_9236_().m_46472_() != call.dimension
                    || player.m_20182_().m_82554_(call.from) > 6.0) {
                if (player != null) player.m_5661_(
                        Component.m_237115_("roadtolaughtale.deed.call_cancelled").m_130940_(ChatFormatting.GRAY), true);
                it.remove();
                continue;
            }

            // Counts down before any check. A call started at 200 reads 199 on its first tick and
            // reaches 0 on its 200th.
            call.ticks--;
            ServerLevel level = player.m_284548_();
            // particles mark the arrival spot
            if (call.ticks % 5 == 0) {
                // Particles appear every 5 ticks, just above the ship's draft line. They spread
                // half the beam one way and a quarter of the length the other.
                level.m_8767_(ParticleTypes.f_123769_,
                        call.target.f_82479_, call.target.f_82480_ + call.type.draft() + 0.2, call.target.f_82481_,
                        20, call.type.beam() / 2.0, 0.1, call.type.length() / 4.0, 0.1);
            }
            // The countdown text appears at 180, 160 … 20, showing 9 down to 1, and not at 0. The
            // sound plays only at 180, 120 and 60.
            if (call.ticks > 0 && call.ticks % 20 == 0) {
                player.m_5661_(Component.m_237110_("roadtolaughtale.deed.calling", call.ticks / 20)
                        .m_130940_(ChatFormatting.AQUA), true);
                if (call.ticks % 60 == 0) {
                    level.m_5594_(null, player.m_20183_(), SoundEvents.f_11699_, SoundSource.PLAYERS, 1f, 0.8f);
                }
            }
            if (call.ticks <= 0) {
                // Removed through the iterator before arrive, since arrive may take time and must
                // not see the call again.
                it.remove();
                arrive(player, call);
            }
        }
    }

    private static void arrive(ServerPlayer player, Call call) {
        MinecraftServer server = player.m_20194_();
        ShipEntity ship = server == null ? null : find(server, call.shipId);
        // If the ship is gone by now (not loaded in time, sank or removed), the call simply ends
        // with a message.
        if (ship == null) {
            player.m_5661_(Component.m_237115_("roadtolaughtale.deed.no_answer").m_130940_(ChatFormatting.RED), false);
            return;
        }
        // The ship goes to the level the player is in now, which the cancel rules keep equal to
        // the call's dimension.
        ServerLevel targetLevel = player.m_284548_();
        // Drop any passengers before moving the ship
        ship.m_20153_();
        Entity arrived = ship;
        // In the same level the ship is moved in place, and both its yaw and f_19859_ get the
        // stored heading.
        if (ship.m_9236_() == targetLevel) {
            ship.m_6021_(call.target.f_82479_, call.target.f_82480_, call.target.f_82481_);
            ship.m_146922_(call.yaw);
            ship.f_19859_ = call.yaw;
        } else {
            // Across levels, the teleporter places the ship at the target with zero motion and the
            // stored yaw, and plays no teleport sound. The entity that arrives may be a new
            // object, so the result is kept.
            arrived = ship.changeDimension(targetLevel, new ITeleporter() {
                @Override
                public PortalInfo getPortalInfo(Entity entity, ServerLevel dest,
                                                Function<ServerLevel, PortalInfo> fallback) {
                    return new PortalInfo(call.target, Vec3.f_82478_, call.yaw, 0f);
                }

                @Override
                public boolean playTeleportSound(ServerPlayer teleported, ServerLevel from, ServerLevel to) {
                    return false;
                }
            });
        }
        // Only a ShipEntity result is stopped and re-recorded, so the registry's dimension and
        // position point at the new spot for later calls.
        if (arrived instanceof ShipEntity newShip) {
            newShip.m_20256_(Vec3.f_82478_);
            ShipRegistry.get(server).track(newShip);
        }
        targetLevel.m_6263_(null, call.target.f_82479_, call.target.f_82480_, call.target.f_82481_,
                SoundEvents.f_11917_, SoundSource.NEUTRAL, 2f, 0.6f);
        targetLevel.m_8767_(ParticleTypes.f_123769_,
                call.target.f_82479_, call.target.f_82480_ + call.type.draft(), call.target.f_82481_,
                120, call.type.beam() / 2.0, 0.3, call.type.length() / 2.0, 0.2);
        // The ship's name comes from the reference found before any dimension change.
        player.m_5661_(Component.m_237110_("roadtolaughtale.deed.arrived", ship.m_5446_())
                .m_130940_(ChatFormatting.GREEN), true);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Without this the tick loop would still drop the call, since the player lookup returns
        // null.
        CALLS.remove(event.getEntity().m_20148_());
    }

    /**
     * One pending call. Every field is fixed except ticks, which the tick loop counts down to 0.
     */
    private static final class Call {
        final UUID shipId;
        final ShipType type;
        final ResourceKey<Level> dimension;
        final Vec3 from;
        final Vec3 target;
        final float yaw;
        int ticks;

        Call(UUID shipId, ShipType type, ResourceKey<Level> dimension, Vec3 from, Vec3 target, float yaw, int ticks) {
            this.shipId = shipId;
            this.type = type;
            this.dimension = dimension;
            this.from = from;
            this.target = target;
            this.yaw = yaw;
            this.ticks = ticks;
        }
    }
}
