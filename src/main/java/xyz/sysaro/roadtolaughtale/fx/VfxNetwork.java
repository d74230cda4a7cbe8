/*
 * Registers a Forge channel with two client-bound messages, a generic effect record and a title
 * card, and sends either one to a single player. Server code builds Play or Title records and
 * passes them to sendTo. On the client, each message is decoded field by field in the order it was
 * written, then handled on the main thread by Vfx3D or VfxOverlay. register has to run before any
 * send so that both sides agree on the message ids.
 */
package xyz.sysaro.roadtolaughtale.fx;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.fx.client.Vfx3D;
import xyz.sysaro.roadtolaughtale.fx.client.VfxOverlay;

/**
 * Canal d'effets visuels — un paquet par effet. Le payload est minimal : {@code kind} + géométrie +
 * couleurs + un tableau de floats dont la signification dépend de chaque effet.
 */
public final class VfxNetwork {

    private VfxNetwork() {
    }

    private static final String VERSION = "1";

    /**
     * Client and server each accept a peer only when its version string equals VERSION exactly, so
     * changing it rejects peers that still use the old value.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            RoadToLaughTale.id("vfx"),
            () -> VERSION,
            VERSION::equals,
            VERSION::equals);

    public static void register() {
        int id = 0;
        // Ids follow registration order, Play 0 and Title 1. Reordering these calls changes the
        // ids on whichever side runs the new order.
        CHANNEL.messageBuilder(Play.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Play::encode)
                .decoder(Play::decode)
                .consumerMainThread(Play::handle)
                .add();
        CHANNEL.messageBuilder(Title.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Title::encode)
                .decoder(Title::decode)
                .consumerMainThread(Title::handle)
                .add();
    }

    // ------------------------------------------------------------------
    //  Envoi
    // ------------------------------------------------------------------

    /** Envoie {@code message} à un seul joueur. */
    static void sendTo(ServerPlayer player, Object message) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    /**
     * Un effet monde ou écran. {@code p} est spécifique au kind : voir les factories de
     * {@link xyz.sysaro.roadtolaughtale.fx.Vfx}.
     */
    public record Play(int kind, double x, double y, double z, double x2, double y2, double z2,
                       float[] p, int core, int glow, int dark, int duration, int entity, int flags) {

        static void encode(Play msg, FriendlyByteBuf buf) {
            // kind is written as one byte and read back signed, so only kinds 0 to 127 return
            // unchanged; the largest constant, 37, fits.
            buf.writeByte(msg.kind);
            buf.writeDouble(msg.x);
            buf.writeDouble(msg.y);
            buf.writeDouble(msg.z);
            buf.writeDouble(msg.x2);
            buf.writeDouble(msg.y2);
            buf.writeDouble(msg.z2);
            // The float count travels as a byte, which decode reads unsigned and caps at 16.
            buf.writeByte(msg.p.length);
            for (float v : msg.p) {
                buf.writeFloat(v);
            }
            buf.writeInt(msg.core);
            buf.writeInt(msg.glow);
            buf.writeInt(msg.dark);
            buf.m_130130_(msg.duration);
            // Adding one turns the no-owner value -1 into 0, so the varint stays non-negative;
            // decode subtracts the one again.
            buf.m_130130_(msg.entity + 1);
            buf.m_130130_(msg.flags);
        }

        static Play decode(FriendlyByteBuf buf) {
            int kind = buf.readByte();
            double x = buf.readDouble();
            double y = buf.readDouble();
            double z = buf.readDouble();
            double x2 = buf.readDouble();
            double y2 = buf.readDouble();
            double z2 = buf.readDouble();
            float[] p = new float[Math.min(16, buf.readByte() & 0xFF)];
            for (int i = 0; i < p.length; i++) {
                p[i] = buf.readFloat();
            }
            // Java evaluates arguments left to right, so the three ints and the three varints are
            // read in the same order encode wrote them.
            return new Play(kind, x, y, z, x2, y2, z2, p,
                    buf.readInt(), buf.readInt(), buf.readInt(),
                    buf.m_130242_(), buf.m_130242_() - 1, buf.m_130242_());
        }

        static void handle(Play msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().setPacketHandled(true);
            // The nested supplier runs only on the client distribution, so Vfx3D is never touched
            // on a dedicated server.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> Vfx3D.play(msg));
        }

        /** {@code p[i]} ou {@code fallback} quand absent. */
        public float p(int i, float fallback) {
            // Trailing values that were never sent fall back: with two floats, p(3, 1f) returns
            // 1f.
            return i < p.length ? p[i] : fallback;
        }
    }

    /** Carte de titre (composants en JSON) affichée sur l'écran d'un seul joueur. */
    public record Title(String title, String subtitle, int color, int duration) {

        static void encode(Title msg, FriendlyByteBuf buf) {
            // Both strings are limited to 4096 characters on write and on read. A missing subtitle
            // arrives as the empty string that Vfx.title writes for null.
            buf.m_130072_(msg.title, 4096);
            buf.m_130072_(msg.subtitle, 4096);
            buf.writeInt(msg.color);
            buf.m_130130_(msg.duration);
        }

        static Title decode(FriendlyByteBuf buf) {
            return new Title(buf.m_130136_(4096), buf.m_130136_(4096), buf.readInt(), buf.m_130242_());
        }

        static void handle(Title msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().setPacketHandled(true);
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> VfxOverlay.title(msg));
        }
    }

}
