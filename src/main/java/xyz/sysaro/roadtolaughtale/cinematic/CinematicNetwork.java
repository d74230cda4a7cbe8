/*
 * Declares the one channel that cinematics use and its six messages. The server starts a sequence
 * with Start, ends it with Stop, and adds effects with Fx and title cards with Card. The client
 * answers with Ready for each phase and with Skip, and both are routed to Cinematics along with
 * the sending player. Start, Stop, Fx and Card reach CinematicDirector only on the client, and
 * register must run before anything is sent.
 */
package xyz.sysaro.roadtolaughtale.cinematic;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.cinematic.client.CinematicDirector;

/**
 * Le canal des cinematiques et toute sa conversation.
 */
public final class CinematicNetwork {

    /**
     * Both the offered version and the two accept checks use this string, so client and server
     * must carry exactly the same value or the channel is refused.
     */
    private static final String VERSION = "1";
    /**
     * Equals 256 * 1024 = 262144, and is given to both the write and the read of Start's json
     * field, so the same bound applies on each side.
     */
    private static final int MAX_JSON = 256 * 1024;

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            RoadToLaughTale.id("cinematic"),
            () -> VERSION, VERSION::equals, VERSION::equals);

    private CinematicNetwork() {
    }

    static void register() {
        // Discriminators come from registration order, Start 0 through Card 5, so reordering or
        // inserting a message shifts every id after it; both sides must register the same list.
        int id = 0;
        // consumerMainThread runs each handler on the receiving side's main game thread, so
        // handlers can touch world and player state directly.
        CHANNEL.messageBuilder(Start.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Start::encode).decoder(Start::decode)
                .consumerMainThread(Start::handle).add();
        CHANNEL.messageBuilder(Stop.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Stop::encode).decoder(Stop::decode)
                .consumerMainThread(Stop::handle).add();
        CHANNEL.messageBuilder(Ready.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Ready::encode).decoder(Ready::decode)
                .consumerMainThread(Ready::handle).add();
        CHANNEL.messageBuilder(Skip.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Skip::encode).decoder(Skip::decode)
                .consumerMainThread(Skip::handle).add();
        CHANNEL.messageBuilder(Fx.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Fx::encode).decoder(Fx::decode)
                .consumerMainThread(Fx::handle).add();
        CHANNEL.messageBuilder(Card.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Card::encode).decoder(Card::decode)
                .consumerMainThread(Card::handle).add();
    }

    /**
     * Targets only this player's connection.
     */
    static void sendTo(ServerPlayer player, Object message) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public static void sendToServer(Object message) {
        CHANNEL.sendToServer(message);
    }

    /** Serveur → client : jouer cette cinematique-ci. */
    public record Start(int session, ResourceLocation id, String json,
                        double ax, double ay, double az,
                        float anchorYaw, int focusId,
                        boolean skippable) {
        /**
         * Fields are written in this exact order and decode reads them back in the same order, so
         * adding a field means changing both methods together.
         */
        static void encode(Start msg, FriendlyByteBuf buf) {
            buf.m_130130_(msg.session);
            buf.m_130085_(msg.id);
            buf.m_130072_(msg.json, MAX_JSON);
            buf.writeDouble(msg.ax);
            buf.writeDouble(msg.ay);
            buf.writeDouble(msg.az);
            buf.writeFloat(msg.anchorYaw);
            buf.writeInt(msg.focusId);
            buf.writeBoolean(msg.skippable);
        }

        static Start decode(FriendlyByteBuf buf) {
            // Constructor arguments are evaluated left to right, which is what makes these reads
            // follow the write order.
            return new Start(buf.m_130242_(), buf.m_130281_(),
                    buf.m_130136_(MAX_JSON),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readFloat(), buf.readInt(), buf.readBoolean());
        }

        static void handle(Start msg, Supplier<NetworkEvent.Context> ctx) {
            // The double supplier means the inner lambda, and with it CinematicDirector, is only
            // built on the client, so a dedicated server never loads the client class.
            ctx.get().setPacketHandled(true);
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    CinematicDirector.start(msg));
        }
    }

    /** Serveur → client : arrete la cinematique de cette session. */
    public record Stop(int session, boolean skipped) {
        static void encode(Stop msg, FriendlyByteBuf buf) {
            buf.m_130130_(msg.session);
            buf.writeBoolean(msg.skipped);
        }

        static Stop decode(FriendlyByteBuf buf) {
            return new Stop(buf.m_130242_(), buf.readBoolean());
        }

        static void handle(Stop msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().setPacketHandled(true);
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    CinematicDirector.stop(msg));
        }
    }

    /** Client → serveur : la phase indiquee de cette session est prete. */
    public record Ready(int session, int phase) {
        static void encode(Ready msg, FriendlyByteBuf buf) {
            buf.m_130130_(msg.session);
            buf.m_130130_(msg.phase);
        }

        static Ready decode(FriendlyByteBuf buf) {
            return new Ready(buf.m_130242_(), buf.m_130242_());
        }

        static void handle(Ready msg, Supplier<NetworkEvent.Context> ctx) {
            // On the server the sender is the player whose client sent Ready; if the sender is
            // null, the message is dropped without reaching Cinematics.
            ServerPlayer player = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            if (player != null) {
                Cinematics.onReady(player, msg.session, msg.phase);
            }
        }
    }

    /** Client → serveur : le joueur passe la cinematique. */
    public record Skip(int session) {
        static void encode(Skip msg, FriendlyByteBuf buf) {
            buf.m_130130_(msg.session);
        }

        static Skip decode(FriendlyByteBuf buf) {
            return new Skip(buf.m_130242_());
        }

        static void handle(Skip msg, Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer player = ctx.get().getSender();
            // As with Ready, Skip is forwarded only when a sending player is known, and the
            // session number is passed through as received.
            ctx.get().setPacketHandled(true);
            if (player != null) {
                Cinematics.onSkip(player, msg.session);
            }
        }
    }

    /** Serveur → client : un effet visuel. */
    public record Fx(int type, double x, double y, double z, float amount,
                     int duration, int color) {
        static void encode(Fx msg, FriendlyByteBuf buf) {
            // Type goes out as one byte and comes back through a signed byte read, so only values
            // 0 to 127 survive unchanged; for example, 200 would decode as -56.
            buf.writeByte(msg.type);
            buf.writeDouble(msg.x);
            buf.writeDouble(msg.y);
            buf.writeDouble(msg.z);
            buf.writeFloat(msg.amount);
            buf.m_130130_(msg.duration);
            buf.writeInt(msg.color);
        }

        static Fx decode(FriendlyByteBuf buf) {
            return new Fx(buf.readByte(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readFloat(), buf.m_130242_(),
                    buf.readInt());
        }

        static void handle(Fx msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().setPacketHandled(true);
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    CinematicDirector.fx(msg));
        }
    }

    /** Serveur → client : une carte de titre. */
    public record Card(String title, String subtitle, int color, int duration) {
        static void encode(Card msg, FriendlyByteBuf buf) {
            // Title and subtitle are each bounded by 4096, on write and read alike.
            buf.m_130072_(msg.title, 4096);
            buf.m_130072_(msg.subtitle, 4096);
            buf.writeInt(msg.color);
            buf.m_130130_(msg.duration);
        }

        static Card decode(FriendlyByteBuf buf) {
            return new Card(buf.m_130136_(4096), buf.m_130136_(4096),
                    buf.readInt(), buf.m_130242_());
        }

        static void handle(Card msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().setPacketHandled(true);
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    CinematicDirector.card(msg));
        }
    }
}
