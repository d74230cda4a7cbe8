package xyz.sysaro.roadtolaughtale.news;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.item.ItemStack;

import xyz.pixelatedw.mineminenomi.api.factions.MarineRank;
import xyz.pixelatedw.mineminenomi.api.poi.INotoriousTarget;
import xyz.pixelatedw.mineminenomi.api.poi.TrackedNPC;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.pixelatedw.mineminenomi.data.entity.stats.IEntityStats;

/**
 * Recompenses liees aux primes : celui qui chasse recoit sa part,
 * les Marines touchent leur solde selon leur grade, et un meurtre de haut vol
 * entre dans les journaux. Tarifs et niveaux : {@link NewsConfig}.
 */
public final class NewsRewards {
    private NewsRewards() {}

    /**
     * Le joueur qui abat une cible mise a prix ramene une part de la prime.
     * Les grosses primes abattues font aussi la gazette. Pirates, bandits et
     * revolutionnaires ne touchent rien.
     */
    static void onKill(LivingEntity victim, DamageSource source) {
        // The config switch is checked first, so nothing is looked up or recorded while bounty
        // rewards are off.
        if (!NewsConfig.bountyRewards()) return;
        MinecraftServer server = victim.m_20194_();
        ServerPlayer killer = killerOf(victim, source);
        // Self-kills, and deaths with no player behind them, pay nothing and are never reported.
        if (server == null || killer == null || killer == victim) return;

        long bounty = bountyOf(victim);
        // A victim with no bounty, or a zero or negative one, gives no reward and no news.
        if (bounty <= 0) return;

        IEntityStats killerStats = EntityStatsCapability.get(killer).orElse(null);
        // A killer with no stats capability counts as none of these outlaw factions, so he is
        // paid.
        if (killerStats != null
                && (killerStats.isPirate() || killerStats.isBandit() || killerStats.isRevolutionary())) {
            return;
        }

        /* Un meme joueur abattu ne rapporte sa prime qu'une fois par jour. */
        if (victim instanceof ServerPlayer) {
            // A day is 24000 ticks, so game time 50000 is day 2. The key holds the victim and the
            // day but not the killer, so one player pays out at most once per day to anyone. The
            // key is spent even if the pouch below turns out empty.
            long day = server.m_129783_().m_46468_() / 24000L;
            if (!WorldEventLog.get(server).markReported("pvp:" + victim.m_20148_() + ":" + day)) return;
        }

        // Example: bounty 250000 at 10% gives 25000, then capped by the maximum. Small bounties
        // still pay at least 1.
        long reward = Math.min(NewsConfig.bountyRewardMax(),
                Math.max(1, bounty * NewsConfig.bountyRewardPercent() / 100));
        Component targetName = victim.m_5446_();

        // The news item quotes the full bounty, not the reward. It is posted whether or not the
        // pouch gets delivered.
        if (bounty >= NewsConfig.wantedThreshold()) {
            WorldEventLog.post(server, NewsEvent.of(NewsEvent.Type.NOTORIOUS,
                    killer.m_36316_().getName(), 0L, killer.m_5446_(), targetName,
                    Component.m_237113_(NewsEditions.formatBerries(bounty))));
        }

        ItemStack pouch = Courier.bellyPouch(reward);
        if (!pouch.m_41619_()) {
            Courier.deliverReward(killer, List.of(pouch),
                    Component.m_237110_("roadtolaughtale.news.reward.bounty",
                            targetName, NewsEditions.formatBerries(reward)));
        }
    }

    /** Prime par {@link INotoriousTarget} quand l'entite en est une, sinon par IEntityStats. */
    private static long bountyOf(LivingEntity victim) {
        // A tracked bounty is used only when it is positive. Otherwise the stats bounty is used,
        // or 0 without a capability.
        if (victim instanceof INotoriousTarget nt) {
            TrackedNPC tracked = nt.getTrackedData();
            if (tracked != null && tracked.getBounty() > 0) return tracked.getBounty();
        }
        return EntityStatsCapability.get(victim).map(s -> s.getBounty()).orElse(0L);
    }

    /** Le joueur derriere le coup : auteur direct, maitre de l'entite apprivoisee, ou dernier joueur credite. */
    @Nullable
    static ServerPlayer killerOf(LivingEntity victim, DamageSource source) {
        // The order matters: the direct attacker first, then the owner of a tamed attacker, then
        // the last player credited on the victim.
        Entity direct = source.m_7639_();
        if (direct instanceof ServerPlayer player) return player;
        if (direct instanceof OwnableEntity ownable && ownable.m_269323_() instanceof ServerPlayer owner) {
            return owner;
        }
        return victim.m_21232_() instanceof ServerPlayer player ? player : null;
    }

    /**
     * Paie leur solde aux Marines en ligne selon leur grade, tous les
     * {@code marinePayDays} jours.
     */
    static void onNewDay(MinecraftServer server, long day) {
        // When pay is off, lastPayDay is left untouched, so the interval starts again from the
        // stored day once pay is turned back on.
        if (!NewsConfig.marinePay() || NewsConfig.marinePayBase() <= 0) return;
        WorldEventLog log = WorldEventLog.get(server);
        // The first call only starts the clock, so the first salary comes marinePayDays later and
        // nothing is paid for earlier days.
        if (log.lastPayDay() < 0) {
            log.setLastPayDay(day);
            return;
        }
        // Example: last pay on day 3 with a 7-day interval pays on day 10. Days skipped past that
        // point never add extra pay.
        if (day - log.lastPayDay() < NewsConfig.marinePayDays()) return;
        log.setLastPayDay(day);
        // Only players online at that moment are paid; an offline Marine misses that round.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            IEntityStats stats = EntityStatsCapability.get(player).orElse(null);
            if (stats == null || !stats.isMarine()) continue;
            int rankIndex = 0;
            Component rankName = Component.m_237115_("roadtolaughtale.news.rank.none");
            try {
                Optional<MarineRank> rank = stats.getRank();
                if (rank.isPresent()) {
                    MarineRank r = rank.get();
                    rankIndex = r.ordinal();
                    rankName = r.getLocalizedName();
                }
            } catch (ClassCastException ignored) {
                /* Grade illisible : solde de recrue. */
            }
            // Pay grows with the enum position of the rank: base 100 at ordinal 2 pays 300.
            // Reordering MarineRank changes every salary.
            long pay = NewsConfig.marinePayBase() * (rankIndex + 1);
            ItemStack pouch = Courier.bellyPouch(pay);
            if (!pouch.m_41619_()) {
                Courier.deliverReward(player, List.of(pouch),
                        Component.m_237110_("roadtolaughtale.news.reward.salary", rankName,
                                NewsEditions.formatBerries(pay)));
            }
        }
    }
}
