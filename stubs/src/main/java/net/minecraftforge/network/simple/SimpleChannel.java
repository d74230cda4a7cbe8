// Stand-in for net.minecraftforge.network.simple.SimpleChannel (written from the mod's calls): each message sent is
// encoded into a real FriendlyByteBuf, decoded again and handed to its handler in this same process (an integrated
// server with its client).
package net.minecraftforge.network.simple;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Unlike Forge's channel, nothing here crosses a connection: each send runs the encoder, decoder
 * and handler at once, on the calling thread.
 */
public class SimpleChannel {
    /**
     * The server player standing for the local client, the sender of client-to-server packets. By default the
     * first player on the current server; the host may set its own.
     */
    public static Supplier<ServerPlayer> localPlayer = () -> {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return null;
        List<ServerPlayer> players = server.m_6846_().m_11314_(); // getPlayerList().getPlayers()
        return players.isEmpty() ? null : players.get(0);
    };

    private record Message<M>(int index, Class<M> type, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {}

    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> byType = new LinkedHashMap<>();
    private final Map<Integer, Message<?>> byIndex = new LinkedHashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, index, direction);
    }

    private synchronized <M> void add(Message<M> message) {
        if (byIndex.containsKey(message.index)) throw new IllegalArgumentException("Duplicate message index " + message.index + " on " + name);
        if (message.encoder == null || message.decoder == null || message.consumer == null)
            throw new IllegalStateException("Message " + message.type.getName() + " on " + name + " lacks an encoder, decoder or consumer");
        byIndex.put(message.index, message);
        byType.put(message.type, message);
    }

    /** Sends a client-bound message to the target's players: each gets it decoded and handled. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        // Each player of the target gets its own encode, decode and handling pass, always with a
        // null sender; a target with no players delivers nothing.
        for (ServerPlayer player : target.getPlayers()) deliver(message, target.getDirection(), null);
    }

    /** Sends a message from the local client to the server, handled with the local player as sender. */
    public <M> void sendToServer(M message) {
        deliver(message, NetworkDirection.PLAY_TO_SERVER, localPlayer.get());
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender) {
        Message<M> spec;
        synchronized (this) {
            spec = (Message<M>) byType.get(message.getClass());
        }
        if (spec == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on channel " + name);
        if (spec.direction != null && spec.direction != direction)
            throw new IllegalStateException("Message " + message.getClass().getSimpleName() + " is registered for " + spec.direction + ", sent as " + direction);
        FriendlyByteBuf buf = new FriendlyByteBuf();
        spec.encoder.accept(message, buf);
        M decoded = spec.decoder.apply(buf);
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        spec.consumer.accept(decoded, () -> context);
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int index;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int index, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.index = index;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) { this.encoder = encoder; return this; }
        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) { this.decoder = decoder; return this; }
        /**
         * The handler is stored as given. Forge's consumerMainThread would queue it on the main
         * thread and mark the packet handled, whereas here it runs directly inside deliver.
         */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) { this.consumer = handler; return this; }

        public void add() {
            channel.add(new Message<>(index, type, direction, encoder, decoder, consumer));
        }
    }
}
