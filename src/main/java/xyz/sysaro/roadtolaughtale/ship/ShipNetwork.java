/*
 * Sets up one versioned Forge channel for ship play and the five messages that travel on it.
 * Control, BuildShip and DenDenAction go from client to server; OpenShipyard and OpenDenDen go
 * from server to client and only open screens. Each message record pairs an encoder with a decoder
 * that reads the same fields in the same order, plus a handler that runs on the main thread.
 * Server handlers act only when the packet has a sending player, and client handlers pass the
 * message to ShipClientHooks. sendToServer and sendTo wrap the channel for callers elsewhere.
 */
package xyz.sysaro.roadtolaughtale.ship;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.client.ShipClientHooks;
import xyz.sysaro.roadtolaughtale.entities.FrankyEntity;
import xyz.sysaro.roadtolaughtale.news.DenDen;

/**
 * Networking for sailing. Clients only send requests; the server checks them and applies them.
 * Packets cover ship controls, building a ship at Franky's, the shipyard and Den Den Mushi screens,
 * and Den Den Mushi actions.
 */
public final class ShipNetwork {
    /**
     * The same string is the channel's version and is checked by both acceptance tests, so a peer
     * whose version string differs from this one is not accepted.
     */
    private static final String VERSION = "3";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            RoadToLaughTale.id("ships"), () -> VERSION, VERSION::equals, VERSION::equals);

    private ShipNetwork() {}

    /**
     * Ids are handed out in call order: Control 0, BuildShip 1, OpenShipyard 2, OpenDenDen 3,
     * DenDenAction 4. Both sides must run this in the same order, and reordering or inserting a
     * message shifts every later id.
     */
    public static void register() {
        int id = 0;
        CHANNEL.messageBuilder(Control.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Control::encode).decoder(Control::decode).consumerMainThread(Control::handle).add();
        CHANNEL.messageBuilder(BuildShip.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(BuildShip::encode).decoder(BuildShip::decode).consumerMainThread(BuildShip::handle).add();
        CHANNEL.messageBuilder(OpenShipyard.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(OpenShipyard::encode).decoder(OpenShipyard::decode).consumerMainThread(OpenShipyard::handle).add();
        CHANNEL.messageBuilder(OpenDenDen.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(OpenDenDen::encode).decoder(OpenDenDen::decode).consumerMainThread(OpenDenDen::handle).add();
        CHANNEL.messageBuilder(DenDenAction.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(DenDenAction::encode).decoder(DenDenAction::decode).consumerMainThread(DenDenAction::handle).add();
    }

    /** A ship-driving input from the client. */
    public enum Action { SAIL_UP, SAIL_DOWN, ANCHOR, FIRE, HOLD, HOLD_NEXT }

    /**
     * Shipyard screen data sent to one player; it is only read on the client.
     */
    public record OpenShipyard(int franky, long belly, boolean rogerDefeated, boolean free) {
        static void encode(OpenShipyard msg, FriendlyByteBuf buf) {
            buf.m_130130_(msg.franky);
            buf.m_130103_(msg.belly);
            buf.writeBoolean(msg.rogerDefeated);
            buf.writeBoolean(msg.free);
        }

        static OpenShipyard decode(FriendlyByteBuf buf) {
            // The two booleans come back in write order, rogerDefeated first and then free, so
            // swapping either encode or decode swaps the flags.
            return new OpenShipyard(buf.m_130242_(), buf.m_130258_(), buf.readBoolean(), buf.readBoolean());
        }

        static void handle(OpenShipyard msg, Supplier<NetworkEvent.Context> ctx) {
            // Marked handled first, so the packet counts as handled even on a side where nothing
            // runs.
            ctx.get().setPacketHandled(true);
            // The nested supplier means the client hook class is only touched when running on the
            // client.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ShipClientHooks.openShipyard(msg));
        }
    }

    public record Control(Action action) {
        static void encode(Control msg, FriendlyByteBuf buf) {
            buf.m_130068_(msg.action);
        }

        static Control decode(FriendlyByteBuf buf) {
            return new Control(buf.m_130066_(Action.class));
        }

        static void handle(Control msg, Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer player = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            // Without a sending player there is nothing to act on, and the packet is already
            // marked handled.
            if (player == null) return;

            // HOLD_NEXT is served before the vehicle check, so it works even when the player is
            // not riding a ship. The empty HOLD_NEXT branch below is never reached.
            if (msg.action == Action.HOLD_NEXT) {
                ShipEntity.openNextHold(player);
                return;
            }

            // Every other action needs the entity from m_20202_ to be a ShipEntity, and it acts on
            // that ship.
            if (!(player.m_20202_() instanceof ShipEntity ship)) return;
            switch (msg.action) {
                // Sail changes move one step: +1 for SAIL_UP and -1 for SAIL_DOWN.
                case SAIL_UP -> ship.changeSail(player, 1);
                case SAIL_DOWN -> ship.changeSail(player, -1);
                case ANCHOR -> ship.toggleAnchor(player);
                case FIRE -> ship.fireBroadside(player);
                // HOLD always opens hold index 0.
                case HOLD -> ship.openHold(player, 0);
                case HOLD_NEXT -> {
                }
            }
        }
    }

    /** Client -> server: a Den Den Mushi action with its argument. */
    public record DenDenAction(String action, String arg) {
        static void encode(DenDenAction msg, FriendlyByteBuf buf) {
            // The limits 32 and 64 must match the ones passed in decode.
            buf.m_130072_(msg.action, 32);
            buf.m_130072_(msg.arg, 64);
        }

        static DenDenAction decode(FriendlyByteBuf buf) {
            return new DenDenAction(buf.m_130136_(32), buf.m_130136_(64));
        }

        static void handle(DenDenAction msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().setPacketHandled(true);
            ServerPlayer player = ctx.get().getSender();
            if (player != null) {
                DenDen.act(player, msg.action, msg.arg);
            }
        }
    }

    /** Server -> client: opens the Den Den Mushi phone for {@code data}. */
    public record OpenDenDen(CompoundTag data) {
        static void encode(OpenDenDen msg, FriendlyByteBuf buf) {
            buf.m_130079_(msg.data);
        }

        static OpenDenDen decode(FriendlyByteBuf buf) {
            CompoundTag data = buf.m_130260_();
            // A null tag becomes an empty tag, so the client hook always gets a tag.
            return new OpenDenDen(data == null ? new CompoundTag() : data);
        }

        static void handle(OpenDenDen msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().setPacketHandled(true);
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ShipClientHooks.openDenDen(msg));
        }
    }

    /**
     * Asks the Franky entity with id {@code franky} to build a ship of {@code type}; the server
     * looks up the type and leaves the checks to Franky.
     */
    public record BuildShip(int franky, String type, boolean blocks) {
        static void encode(BuildShip msg, FriendlyByteBuf buf) {
            buf.m_130130_(msg.franky);
            buf.m_130072_(msg.type, 32);
            buf.writeBoolean(msg.blocks);
        }

        static BuildShip decode(FriendlyByteBuf buf) {
            return new BuildShip(buf.m_130242_(), buf.m_130136_(32), buf.readBoolean());
        }

        static void handle(BuildShip msg, Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer player = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            // The type is resolved from its id string, and an unknown id yields null and drops the
            // request.
            ShipType type = ShipType.byId(msg.type);
            if (player == null || type == null) return;
            // Franky is looked up by entity id in the sender's current level. If that id is gone
            // or is not a FrankyEntity, nothing happens.
            Entity entity = player.m_9236_().m_6815_(msg.franky);
            if (entity instanceof FrankyEntity franky) franky.tryBuild(player, type, msg.blocks);
        }
    }

    // ---- send helpers ----

    public static void sendToServer(Object message) {
        CHANNEL.sendToServer(message);
    }

    public static void sendTo(ServerPlayer player, Object message) {
        // Sends to this one player only.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }
}
