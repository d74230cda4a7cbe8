/*
 * Sets up the story system's Forge packet channel and its three server-to-client messages: voice
 * lines, title cards and the quest-tracker sync. register must run before any send, because
 * message ids come from the order of the registration calls. sendTo addresses one player. Each
 * record carries its own encode, decode and handle methods. Every handler marks the packet
 * handled, then passes the message to client-only code through DistExecutor, so the dedicated
 * server never runs the client HUD or tracker calls.
 */
package xyz.sysaro.roadtolaughtale.story;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.client.StoryHud;
import xyz.sysaro.roadtolaughtale.life.client.ClientQuestTracker;

/**
 * The story system's packet channel: voice lines, title cards and the quest tracker sync.
 */
public final class StoryNetwork {

    /**
     * Both accept predicates below need an exact match with this string, so a peer that reports
     * any other version is refused on either side.
     */
    private static final String VERSION = "1";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            RoadToLaughTale.id("story"),
            () -> VERSION,
            version -> VERSION.equals(version),
            version -> VERSION.equals(version));

    private StoryNetwork() {
    }

    /** Registers the messages; ids are assigned in order. */
    public static void register() {
        // Ids come out as 0 for Voice, 1 for Title and 2 for SyncClientQuest. Reordering or
        // inserting a registration shifts them, so both sides must register the same list in the
        // same order.
        int id = 0;
        CHANNEL.messageBuilder(Voice.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Voice::encode).decoder(Voice::decode).consumerMainThread(Voice::handle).add();
        CHANNEL.messageBuilder(Title.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Title::encode).decoder(Title::decode).consumerMainThread(Title::handle).add();
        CHANNEL.messageBuilder(SyncClientQuest.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SyncClientQuest::encode).decoder(SyncClientQuest::decode)
                .consumerMainThread(SyncClientQuest::handle).add();
    }

    public static void sendTo(ServerPlayer player, Object message) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    /**
     * Play a voice line on the receiver's HUD; when {@code spatial}, it is positioned at
     * ({@code x}, {@code y}, {@code z}) with the given volume, otherwise it is personal.
     */
    public record Voice(VoiceLine line, boolean sound, boolean spatial, double x, double y, double z, float volume) {

        /** A personal, non-positional line. */
        public static Voice personal(VoiceLine line, boolean sound) {
            // The zero coordinates and full volume are placeholders; encode never writes them for
            // a non-spatial line.
            return new Voice(line, sound, false, 0, 0, 0, 1f);
        }

        /** A positional line emitted from the given position. */
        public static Voice at(VoiceLine line, boolean sound, double x, double y, double z, float volume) {
            return new Voice(line, sound, true, x, y, z, volume);
        }

        static void encode(Voice msg, net.minecraft.network.FriendlyByteBuf buf) {
            buf.m_130068_(msg.line);
            buf.writeBoolean(msg.sound);
            buf.writeBoolean(msg.spatial);
            // Position and volume go on the wire only for spatial lines, so decode has to branch
            // on the same flag and read the fields in this exact order.
            if (msg.spatial) {
                buf.writeDouble(msg.x);
                buf.writeDouble(msg.y);
                buf.writeDouble(msg.z);
                buf.writeFloat(msg.volume);
            }
        }

        static Voice decode(net.minecraft.network.FriendlyByteBuf buf) {
            VoiceLine line = buf.m_130066_(VoiceLine.class);
            boolean sound = buf.readBoolean();
            if (buf.readBoolean()) {
                // The arguments are evaluated left to right, which matches the x, y, z, volume
                // write order.
                return new Voice(line, sound, true, buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat());
            }
            // A non-spatial Voice always decodes with volume 1f and zero coordinates, whatever
            // values were set when it was built.
            return personal(line, sound);
        }

        static void handle(Voice msg, Supplier<NetworkEvent.Context> ctx) {
            // The packet is marked handled before the client check, so it still counts as handled
            // on a side where the lambda does not run.
            ctx.get().setPacketHandled(true);
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> StoryHud.playVoice(msg));
        }
    }

    /** A title/subtitle card with its fade timings. */
    public record Title(Component title, Component subtitle, int fadeIn, int stay, int fadeOut) {

        static void encode(Title msg, net.minecraft.network.FriendlyByteBuf buf) {
            buf.m_130083_(msg.title);
            buf.m_130083_(msg.subtitle);
            // The three timings are written in the same order decode reads them back: fade-in,
            // stay, fade-out.
            buf.m_130130_(msg.fadeIn);
            buf.m_130130_(msg.stay);
            buf.m_130130_(msg.fadeOut);
        }

        static Title decode(net.minecraft.network.FriendlyByteBuf buf) {
            return new Title(buf.m_130238_(), buf.m_130238_(),
                    buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
        }

        static void handle(Title msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().setPacketHandled(true);
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> StoryHud.showTitle(msg));
        }
    }

    /** Full sync of the client-readable quest state. */
    public record SyncClientQuest(CompoundTag lifeActive, String storyRole, boolean storyReady) {

        static void encode(SyncClientQuest msg, net.minecraft.network.FriendlyByteBuf buf) {
            buf.m_130079_(msg.lifeActive);
            // A null role goes out as an empty string, so the client receives an empty role rather
            // than null.
            buf.m_130070_(msg.storyRole != null ? msg.storyRole : "");
            buf.writeBoolean(msg.storyReady);
        }

        static SyncClientQuest decode(net.minecraft.network.FriendlyByteBuf buf) {
            CompoundTag tag = buf.m_130260_();
            String role = buf.m_130277_();
            boolean ready = buf.readBoolean();
            // A null tag read from the buffer is replaced with an empty CompoundTag, so
            // ClientQuestTracker.handleSync never gets a null lifeActive.
            return new SyncClientQuest(tag != null ? tag : new CompoundTag(), role, ready);
        }

        static void handle(SyncClientQuest msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().setPacketHandled(true);
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientQuestTracker.handleSync(msg));
        }
    }
}
