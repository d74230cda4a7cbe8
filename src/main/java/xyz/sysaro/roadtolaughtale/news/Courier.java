package xyz.sysaro.roadtolaughtale.news;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.sysaro.roadtolaughtale.ship.ShipEntity;

/**
 * Delivers post to players: a {@link NewsCooEntity} flies in and hands the
 * package over.
 *
 * <p>Deliveries queue per player, and only one bird per player is in the air
 * at a time.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Courier {

    /**
     * The queue lives under this key in the player's persistent data and is carried over in
     * onClone.
     */
    public static final String MAIL_TAG = "RoadToLaughTaleMail";

    /** Per-player cap on queued deliveries. */
    private static final int MAX_QUEUE = 20;
    /** A bird that cannot find a flight path retries this many times, then hands over directly. */
    private static final int MAX_SPAWN_TRIES = 3;
    /** Upper limit for the belly stored in a pouch. */
    private static final long BELLY_CAP = 999_999_999L;

    /** recipient -> the bird currently thought to be en route with their mail. */
    private static final Map<UUID, Flight> FLIGHTS = new HashMap<>();
    /**
     * Consecutive failed spawn attempts per player. This is reset on a found spot, after the
     * direct hand-over, on logout and on server stop.
     */
    private static final Map<UUID, Integer> SPAWN_TRIES = new HashMap<>();

    private Courier() {}

    /** Queues a delivery for an online player and sends a bird if none is on its way. */
    public static void deliver(ServerPlayer player, Delivery delivery) {
        // Before the registry is ready, the delivery is neither queued nor given.
        if (delivery == null || !NewsRegistry.ready()) return;
        if (!NewsConfig.enabled()) {
            // Delivery itself is off: hand it over in person, no bird involved.
            give(player, delivery, null);
            return;
        }
        // The edited list is written back after each change so the stored queue always matches it.
        ListTag queue = queue(player);
        queue.add(delivery.save());
        trim(queue);
        player.getPersistentData().m_128365_(MAIL_TAG, queue);
        // With a bird already out, nothing is sent now; tick sends the next one once that flight
        // is forgotten.
        if (!FLIGHTS.containsKey(player.m_20148_())) dispatch(player);
    }

    /** For deliveries targeted at an offline player. */
    public static void deliver(MinecraftServer server, UUID playerId, Delivery delivery) {
        ServerPlayer online = server.m_6846_().m_11259_(playerId);
        if (online != null) {
            deliver(online, delivery);
            return;
        }
        // A null delivery for an offline player is ignored; otherwise it waits in the world log
        // until onLogin merges it.
        if (delivery != null) WorldEventLog.get(server).storeMail(playerId, delivery.save());
    }

    /**
     * A reward for the player: into their ship's storage if that is enabled and
     * a ship is found, whatever is left over comes as mail.
     */
    public static void deliverReward(ServerPlayer player, List<ItemStack> items, Component reason) {
        // Copies, so the caller's stacks are never changed; empty stacks are skipped.
        List<ItemStack> left = new ArrayList<>();
        for (ItemStack stack : items) {
            if (!stack.m_41619_()) left.add(stack.m_41777_());
        }
        if (left.isEmpty()) return;

        if (NewsConfig.deliverToShip() && ShipMail.available()) {
            ShipEntity ship = ShipMail.findShip(player);
            if (ship != null) {
                List<ItemStack> remaining = ShipMail.store(ship, left);
                // An identity check: only a list other than left counts as the ship having taken
                // something.
                if (remaining != left) { // the chest took something
                    player.m_213846_(Component.m_237110_(
                            "roadtolaughtale.news.ship_delivered", ship.m_5446_(), reason)
                            .m_130940_(ChatFormatting.AQUA));
                    player.m_6330_(SoundEvents.f_11724_, SoundSource.PLAYERS, 0.7f, 1.1f);
                    left = remaining;
                }
            }
        }
        if (left.isEmpty()) return;
        // Whatever still doesn't fit rides in with the Coo like any other reward.
        deliver(player, new Delivery(Delivery.Kind.REWARD, left, reason));
    }

    /** A mineminenomi belly pouch holding the given amount, or an empty stack. */
    public static ItemStack bellyPouch(long amount) {
        Item pouch = ForgeRegistries.ITEMS.getValue(new ResourceLocation("mineminenomi", "belly_pouch"));
        // A non-positive amount gives an empty stack. Larger amounts are capped, e.g.
        // 1_500_000_000 is stored as 999_999_999.
        if (pouch == null || pouch == Items.f_41852_ || amount <= 0) return ItemStack.f_41583_;
        ItemStack stack = new ItemStack(pouch);
        stack.m_41784_().m_128356_("belly", Math.min(amount, BELLY_CAP));
        return stack;
    }

    /**
     * This counts raw entries, unreadable ones included.
     */
    public static int pending(ServerPlayer player) {
        return queue(player).size();
    }

    private static ListTag queue(ServerPlayer player) {
        return player.getPersistentData().m_128437_(MAIL_TAG, Tag.TAG_COMPOUND);
    }

    /**
     * Removes one entry per pass until at most MAX_QUEUE remain. With 21 entries whose first
     * newspaper is at index 5, index 5 goes. With no newspaper, index 0 goes.
     */
    private static void trim(ListTag queue) {
        // Drop the oldest newspaper first, otherwise the oldest entry.
        while (queue.size() > MAX_QUEUE) {
            int drop = 0;
            for (int i = 0; i < queue.size(); i++) {
                if (Delivery.Kind.NEWSPAPER.key().equals(queue.m_128728_(i).m_128461_("Kind"))) {
                    drop = i;
                    break;
                }
            }
            queue.remove(drop);
        }
    }

    /** The first readable delivery in the queue, without removing it. */
    @Nullable
    static Delivery peek(ServerPlayer player) {
        // Side effect: entries that fail to load (no "Id") are removed from the head.
        ListTag queue = queue(player);
        while (!queue.isEmpty()) {
            Delivery d = Delivery.load(queue.m_128728_(0));
            if (d != null) return d;
            queue.remove(0); // corrupt entry, would otherwise block the queue forever
        }
        return null;
    }

    @Nullable
    private static Delivery take(ServerPlayer player, UUID id) {
        ListTag queue = queue(player);
        for (int i = 0; i < queue.size(); i++) {
            CompoundTag tag = queue.m_128728_(i);
            if (tag.m_128403_("Id") && tag.m_128342_("Id").equals(id)) {
                queue.remove(i);
                player.getPersistentData().m_128365_(MAIL_TAG, queue);
                return Delivery.load(tag);
            }
        }
        return null;
    }

    /** @return false if the delivery is no longer in the queue. */
    static boolean handOver(ServerPlayer player, UUID id, @Nullable Vec3 dropAt) {
        Delivery d = take(player, id);
        if (d == null) return false;
        give(player, d, dropAt);
        return true;
    }

    /**
     * A stack the inventory did not fully take is dropped as an item entity, at dropAt or else at
     * the player.
     */
    private static void give(ServerPlayer player, Delivery d, @Nullable Vec3 dropAt) {
        boolean overflow = false;
        for (ItemStack stack : d.items) {
            ItemStack copy = stack.m_41777_();
            if (!player.m_150109_().m_36054_(copy) && !copy.m_41619_()) {
                overflow = true;
                Vec3 at = dropAt != null ? dropAt : player.m_20182_();
                ItemEntity item = new ItemEntity(player.m_9236_(), at.f_82479_, at.f_82480_, at.f_82481_, copy);
                item.m_32010_(10); // short pickup delay
                item.m_266426_(player.m_20148_());
                player.m_9236_().m_7967_(item);
            }
        }

        player.m_213846_(Component.m_237115_("roadtolaughtale.news.coo.delivered." + d.kind.key())
                .m_130940_(ChatFormatting.YELLOW));
        // A delivery built with a null note has an empty one, so this line is skipped.
        if (!d.note.getString().isEmpty()) {
            player.m_213846_(Component.m_237113_("  ").m_7220_(d.note.m_6881_())
                    .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        }
        if (overflow) {
            player.m_213846_(Component.m_237115_("roadtolaughtale.news.coo.full")
                    .m_130940_(ChatFormatting.GRAY));
        }
        player.m_6330_(d.kind == Delivery.Kind.NEWSPAPER || d.kind == Delivery.Kind.WANTED
                ? SoundEvents.f_11713_ : SoundEvents.f_12019_, SoundSource.PLAYERS, 0.9f, 1f);
    }

    // ------------------------------------------------------------------ dispatch

    static void tick(MinecraftServer server) {
        // Forget flights whose bird no longer exists (died, unloaded, despawned).
        Iterator<Map.Entry<UUID, Flight>> it = FLIGHTS.entrySet().iterator();
        // Stale flights are dropped even while delivery is disabled. A missing dimension counts as
        // a missing bird, so a lost bird never blocks a player's queue.
        while (it.hasNext()) {
            Flight f = it.next().getValue();
            ServerLevel level = server.m_129880_(f.dimension);
            Entity bird = level == null ? null : level.m_8791_(f.bird);
            if (bird == null || !bird.m_6084_()) it.remove();
        }
        // While disabled, queued mail stays queued and is sent once it is enabled again.
        if (!NewsConfig.enabled()) return;

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (FLIGHTS.containsKey(player.m_20148_())) continue;
            if (queue(player).isEmpty()) continue;
            dispatch(player);
        }
    }

    private static void dispatch(ServerPlayer player) {
        // The queue is left untouched; the next tick tries again.
        if (!player.m_6084_() || player.m_5833_() || player.m_9232_()) return; // spectators aren't missing the news
        Delivery delivery = peek(player);
        if (delivery == null) return;

        ServerLevel level = player.m_284548_();
        Vec3 spawn = findSpawn(level, player);
        if (spawn == null) {
            // No room for a bird this time: try again later. After a few misses
            // the delivery is handed over directly, so it can never be stuck forever.
            int tries = SPAWN_TRIES.merge(player.m_20148_(), 1, Integer::sum);
            if (tries >= MAX_SPAWN_TRIES) {
                SPAWN_TRIES.remove(player.m_20148_());
                // False means the entry was already taken, so no message is shown.
                if (handOver(player, delivery.id, null)) {
                    player.m_213846_(Component.m_237115_("roadtolaughtale.news.coo.direct")
                            .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
                }
            }
            return;
        }
        SPAWN_TRIES.remove(player.m_20148_());

        NewsCooEntity bird = (NewsCooEntity) ((EntityType<?>) NewsRegistry.NEWS_COO.get()).m_20615_(level);
        // Nothing is recorded, so the next tick tries again with the counter already reset.
        if (bird == null) return;
        float yaw = (float) (Mth.m_14136_(player.m_20189_() - spawn.f_82481_,
                player.m_20185_() - spawn.f_82479_) * 57.2957763671875D) - 90f;
        bird.m_7678_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, yaw, 0f);
        bird.setDelivery(player, delivery);
        // The flight is recorded only when the level accepts the bird; otherwise the next tick
        // re-dispatches.
        if (level.m_7967_(bird)) {
            FLIGHTS.put(player.m_20148_(), new Flight(bird.m_20148_(), level.m_46472_()));
        }
    }

    /**
     * Pick a spot in the sky near the player that a bird could plausibly have
     * flown to, so it arrives rather than phasing out of the terrain. Birds prefer
     * to spawn behind the player's heading.
     */
    @Nullable
    private static Vec3 findSpawn(ServerLevel level, ServerPlayer player) {
        RandomSource random = level.m_213780_();
        double base = NewsConfig.spawnDistance();
        Vec3 eye = player.m_146892_();
        // Each of the 12 attempts moves closer by 6% of base, with a floor of 8. With base 40 that
        // is 40, 37.6, … 13.6; with base 10 it reaches 8 from attempt 4.
        for (int attempt = 0; attempt < 12; attempt++) {
            double distance = Math.max(8D, base * (1D - attempt * 0.06D));
            // A 150° arc centred on the player's yaw plus 180, that is behind them.
            double angle = Math.toRadians(player.m_146908_() + 180F + (random.m_188500_() - 0.5D) * 150D);
            double x = player.m_20185_() - Math.sin(angle) * distance;
            double z = player.m_20189_() + Math.cos(angle) * distance;
            // A few blocks above eye level, kept below the build height.
            double y = Math.min(eye.f_82480_ + 3D + random.m_188503_(7), level.m_151558_() - 2D);

            BlockPos spot = BlockPos.m_274561_(x, y, z);
            if (!level.m_46749_(spot)) continue;
            if (!level.m_45772_(new AABB(x - 0.5, y - 0.2, z - 0.5, x + 0.5, y + 0.8, z + 0.5))) {
                continue;
            }
            // Must have a clear line of sight to the player's eyes.
            Vec3 from = new Vec3(x, y + 0.3, z);
            // The ray starts 0.3 above the spot and ignores fluids, so water between bird and
            // player does not block it.
            var hit = level.m_45547_(new ClipContext(from, eye,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            if (hit.m_6662_() != HitResult.Type.MISS) continue;
            return new Vec3(x, y, z);
        }
        // The caller counts null as one failed try.
        return null;
    }

    /**
     * The flight is cleared only when the bird matches, so a late callback from an older bird
     * cannot clear a newer flight.
     */
    static void flightEnded(UUID recipient, UUID bird) {
        Flight f = FLIGHTS.get(recipient);
        if (f != null && f.bird.equals(bird)) FLIGHTS.remove(recipient);
    }

    // ------------------------------------------------------------------ events

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !NewsRegistry.ready()) return;
        var server = player.m_20194_();
        if (server == null) return;
        WorldEventLog log = WorldEventLog.get(server);

        // Anything that arrived while they were away goes into the normal queue,
        // so it gets the same bird as everything else would.
        ListTag mail = log.takeMail(player.m_20148_());
        // Offline mail is appended after the existing queue and trimmed to the same cap, so
        // newspapers go first.
        if (mail != null && !mail.isEmpty()) {
            ListTag queue = queue(player);
            for (int i = 0; i < mail.size(); i++) queue.add(mail.m_128728_(i));
            trim(queue);
            player.getPersistentData().m_128365_(MAIL_TAG, queue);
        }
        NewsEditions.catchUp(player, log);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().m_20148_();
        // Clearing lets a fresh bird be sent after re-login; a bird left behind would be dropped
        // by tick anyway.
        FLIGHTS.remove(id);
        SPAWN_TRIES.remove(id);
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        CompoundTag old = event.getOriginal().getPersistentData();
        if (old.m_128441_(MAIL_TAG)) {
            // Pending mail moves to the new player entity, so it survives respawn.
            event.getEntity().getPersistentData().m_128365_(MAIL_TAG, old.m_128423_(MAIL_TAG).m_6426_());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The static maps outlive a server in the same JVM; clearing them makes the next server
        // start empty.
        FLIGHTS.clear();
        SPAWN_TRIES.clear();
    }

    /**
     * The dimension is needed to look the bird up in the right level.
     */
    private record Flight(UUID bird, ResourceKey<Level> dimension) {}
}
