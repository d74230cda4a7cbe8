package xyz.sysaro.roadtolaughtale.life;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

import xyz.pixelatedw.mineminenomi.api.enums.StatChangeSource;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.pixelatedw.mineminenomi.data.entity.stats.IEntityStats;
import xyz.pixelatedw.mineminenomi.init.ModNetwork;
import xyz.pixelatedw.mineminenomi.packets.server.SSyncEntityStatsPacket;

/**
 * Small utility over mineminenomi's belly stat: reads, withdraws and deposits
 * belly and syncs the stats to the client after every change.
 */
public final class Berries {
    /** Belly value of one berry coin. */
    public static final long COIN = 1000L;

    private Berries() {}

    /**
     * A player without the stats capability reads as 0 belly.
     */
    public static long get(ServerPlayer player) {
        return EntityStatsCapability.get(player).map(IEntityStats::getBelly).orElse(0L);
    }

    /** Withdraws {@code amount}; false without touching state when insolvent. */
    public static boolean take(ServerPlayer player, long amount) {
        // A zero or negative amount changes nothing and still reports success, so callers need not
        // guard zero costs.
        if (amount <= 0) {
            return true;
        }
        Optional<IEntityStats> cap = EntityStatsCapability.get(player);
        // The balance is checked before alterBelly, so an insolvent withdrawal never changes
        // state. A missing capability also counts as insolvent.
        if (cap.isEmpty() || cap.get().getBelly() < amount) {
            return false;
        }
        if (cap.get().alterBelly(-amount, StatChangeSource.STORE)) {
            // The sync is sent only when alterBelly accepted the change.
            ModNetwork.sendTo(new SSyncEntityStatsPacket(player), player);
            return true;
        }
        return false;
    }

    /**
     * Deposits amount. Returns false when the player has no stats capability or alterBelly rejects
     * the change.
     */
    public static boolean give(ServerPlayer player, long amount) {
        if (amount <= 0) {
            return true;
        }
        Optional<IEntityStats> cap = EntityStatsCapability.get(player);
        if (cap.isEmpty()) {
            return false;
        }
        if (cap.get().alterBelly(amount, StatChangeSource.QUEST)) {
            ModNetwork.sendTo(new SSyncEntityStatsPacket(player), player);
            return true;
        }
        return false;
    }
}
