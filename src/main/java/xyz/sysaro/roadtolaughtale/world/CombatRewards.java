package xyz.sysaro.roadtolaughtale.world;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.sysaro.roadtolaughtale.compat.BaseModFactions;
import xyz.sysaro.roadtolaughtale.entities.CaptainEntity;
import xyz.sysaro.roadtolaughtale.entities.Cp9Entity;
import xyz.sysaro.roadtolaughtale.entities.GolDRogerEntity;
import xyz.sysaro.roadtolaughtale.entities.PoneglyphGuardianEntity;
import xyz.sysaro.roadtolaughtale.entities.RogerCrewEntity;
import xyz.sysaro.roadtolaughtale.entities.SeaKingEntity;
import xyz.sysaro.roadtolaughtale.init.RTLGameRules;
import xyz.sysaro.roadtolaughtale.life.Berries;
import xyz.sysaro.roadtolaughtale.life.Kind;
import xyz.sysaro.roadtolaughtale.life.TownPeace;
import xyz.sysaro.roadtolaughtale.life.TownsfolkEntity;
import xyz.pixelatedw.mineminenomi.api.enums.StatChangeSource;
import xyz.pixelatedw.mineminenomi.config.ServerConfig;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.pixelatedw.mineminenomi.init.ModNetwork;
import xyz.pixelatedw.mineminenomi.packets.server.SSyncEntityStatsPacket;

/**
 * The killer receives their reward, without an item in sight: belly, doriki,
 * and then either a bounty (for a non-Marine killer) or a change of Navy
 * loyalty (for a Marine killer).
 *
 * Doriki is applied only up to the doriki limit of the mod (ServerConfig).
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class CombatRewards {

    /**
     * Static helpers and event handlers only; never instantiated.
     */
    private CombatRewards() {
    }

    /** A pirate foe is a pirate boss, a pirate mini-boss or a pawn of the mod. */
    public static boolean isPirate(LivingEntity entity) {
        // A CaptainEntity counts as a pirate only when it is not a Marine.
        if (entity instanceof CaptainEntity captain && !captain.isMarine())
            return true;
        if (entity instanceof TownsfolkEntity npc && npc.kind() == Kind.HAVEN_BRAWLER)
            return true;
        if (entity.getPersistentData().m_128441_("RoadToLaughTaleRaid"))
            return true;
        // A boss-crew member whose definition is unknown (null) still counts as a pirate, unlike
        // the mini-boss branch below.
        if (entity.getPersistentData().m_128441_("RoadToLaughTaleBossCrew")) {
            var def = MiniBosses.byId(entity.getPersistentData().m_128461_("RoadToLaughTaleBossCrew"));
            return def == null || !(def.entity().contains("marine") || def.entity().contains("pacifista"));
        }
        if (entity.getPersistentData().m_128441_("RoadToLaughTaleMiniBoss")) {
            var id = entity.getPersistentData().m_128461_("RoadToLaughTaleMiniBoss");
            // Marine and Pacifista mini-bosses are not pirates.
            var def = MiniBosses.byId(id);
            return def != null && !(def.entity().contains("marine") || def.entity().contains("pacifista"));
        }
        // Fallback for untagged mobs: only the base mod's "pirate_" and "bandit_" mobs qualify.
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        // pirate and bandit mobs of the base mod.
        return key != null && "mineminenomi".equals(key.m_135827_())
                && (key.m_135815_().startsWith("pirate_") || key.m_135815_().startsWith("bandit_"));
    }

    /** A Navy entity, as {@link TownPeace#isMarine} sees it. */
    public static boolean isMarine(LivingEntity entity) {
        return TownPeace.isMarine(entity);
    }

    /**
     * LOW priority runs after normal handlers, so a death they cancel is seen as cancelled and
     * pays nothing.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        // Rewards are server-side only.
        if (!(victim.m_9236_() instanceof ServerLevel level) || event.isCanceled())
            return;
        Entity attacker = event.getSource().m_7639_();
        // Credit goes to the direct attacker if it is a player, else to the player from the
        // victim's m_21232_; anything else means no killer.
        ServerPlayer killer = attacker instanceof ServerPlayer p ? p
                : (victim.m_21232_() instanceof ServerPlayer p2 ? p2 : null);
        // No reward without a player killer, when m_5833_ holds for him, or for killing himself.
        if (killer == null || killer.m_5833_() || killer == victim)
            return;

        long belly = 0;
        double doriki = 0;
        long bounty = 0;
        double loyalty = 0;
        boolean marineFoe = isMarine(victim);
        boolean pirateFoe = isPirate(victim);
        boolean seaBeast = victim instanceof SeaKingEntity;
        boolean guardian = victim instanceof PoneglyphGuardianEntity;
        boolean roger = victim instanceof GolDRogerEntity;
        boolean rogerCrew = victim instanceof RogerCrewEntity;
        boolean cp9 = victim instanceof Cp9Entity;
        boolean captain = victim instanceof CaptainEntity;
        // Victims outside these kinds pay nothing at all.
        if (!(marineFoe || pirateFoe || seaBeast || guardian || roger || rogerCrew || cp9 || captain))
            return;

        // an elite (captain, marine officer, pacifista) is worth much more
        // than a recruit.
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_());
        // Without a registry key the path is empty, so the victim is never elite.
        String path = key != null ? key.m_135815_() : "";
        boolean elite = path.contains("captain") || path.contains("brute") || path.contains("sniper")
                || path.contains("vice_admiral") || path.contains("pacifista") || path.contains("officer");

        // Order matters: a specific kind wins over the generic Marine or pirate rows, so a Marine
        // captain uses the captain row.
        if (roger) {
            belly = 500_000; doriki = 300; bounty = 50_000_000; loyalty = 10;
        } else if (rogerCrew) {
            belly = 150_000; doriki = 150; bounty = 20_000_000; loyalty = 5;
        } else if (guardian) {
            belly = 25_000; doriki = 50; bounty = 100_000; loyalty = 1;
        } else if (seaBeast) {
            belly = 15_000; doriki = 30; bounty = 50_000; loyalty = 0.5;
        } else if (cp9) {
            // CP9 killed: it pays, but it costs Navy loyalty.
            belly = 25_000; doriki = 45; bounty = 300_000; loyalty = -4;
        } else if (captain) {
            // Captain loyalty is -3 when the captain is a Marine, +2 otherwise.
            belly = 20_000; doriki = 40; bounty = 250_000;
            // Navy Captain: killing him is treason. Pirate captain: the Navy rewards it.
            loyalty = marineFoe ? -3 : 2;
        } else if (marineFoe) {
            if (elite) { belly = 1_500; doriki = 12; bounty = 2_500; loyalty = -2; }
            else       { belly = 350;   doriki = 3;  bounty = 350;   loyalty = -0.5; }
        } else if (pirateFoe) {
            if (elite) { belly = 1_200; doriki = 10; bounty = 1_500; loyalty = 0.25; }
            else       { belly = 250;   doriki = 3;  bounty = 200;   loyalty = 0.05; }
        }
        // the world's kill multiplier, in percent.
        int mult = RTLGameRules.intValue(level, RTLGameRules.KILL_MULTIPLIER, 100);
        // A rule of 100, zero or negative leaves the base values unchanged. The long values
        // truncate: 250 belly at 33 % gives 82.
        if (mult != 100 && mult > 0) {
            belly = belly * mult / 100;
            doriki = doriki * mult / 100.0;
            bounty = bounty * mult / 100;
            loyalty = loyalty * mult / 100.0;
        }

        // Only positive amounts are paid, so a scaled-down amount of zero is skipped.
        if (belly > 0)
            Berries.give(killer, belly);
        if (doriki > 0)
            giveDoriki(killer, doriki);
        // a Marine does not earn a bounty: his loyalty changes instead.
        boolean killerIsMarine = BaseModFactions.isMarine(killer);
        // A Marine killer never gains bounty, and a non-Marine killer never changes loyalty,
        // whatever the row gave.
        if (killerIsMarine) {
            if (loyalty != 0)
                alterLoyalty(killer, loyalty);
        } else if (bounty > 0)
            alterBounty(killer, bounty);
        // The message goes out even when a stat call failed inside its try.
        announce(killer, belly, doriki, bounty, loyalty, killerIsMarine, marineFoe);
    }

    /** Reward in Doriki, within the limit of the mod (ServerConfig#getDorikiLimit). */
    private static void giveDoriki(ServerPlayer player, double doriki) {
        // A missing capability or a broken stats class means no doriki and no error.
        try {
            EntityStatsCapability.getLazy(player).ifPresent(stats -> {
                double current = stats.getDoriki();
                // The limit is at least 1. With 95 doriki, a limit of 100 and a reward of 12, only
                // 5 is added.
                double cap = Math.max(1.0D, ServerConfig.getDorikiLimit());
                if (current >= cap)
                    return; // already at the maximum doriki, no doriki.
                double add = Math.min(doriki, cap - current);
                stats.alterDoriki(add, StatChangeSource.NATURAL);
                // Sent after every change so the client shows the new value.
                ModNetwork.sendTo(new SSyncEntityStatsPacket(player), player);
            });
        } catch (RuntimeException | LinkageError ignored) {
            // stats unavailable: no reward.
        }
    }

    /** Bounty, only for players who can receive one; big totals mark the saga. */
    private static void alterBounty(ServerPlayer player, long bounty) {
        try {
            // A player who cannot receive a bounty returns here, so the saga marks are not checked
            // either.
            if (!EntityStatsCapability.canReceiveBounty(player))
                return;
            EntityStatsCapability.getLazy(player).ifPresent(stats -> {
                stats.alterBounty(bounty, StatChangeSource.NATURAL);
                ModNetwork.sendTo(new SSyncEntityStatsPacket(player), player);
            });
        } catch (RuntimeException | LinkageError ignored) {
            // stats unavailable: no reward.
        }
        // Wanted at 50M, Supernova at 300M.
        long total = Career.bounty(player);
        // Both marks use the career total, so one kill crossing 300M can set both.
        if (total >= 50_000_000) Saga.mark(player, "wanted");
        if (total >= 300_000_000) Saga.mark(player, "supernova");
    }

    /** Navy loyalty change for a Marine killer. */
    private static void alterLoyalty(ServerPlayer player, double points) {
        try {
            EntityStatsCapability.getLazy(player).ifPresent(stats -> {
                stats.alterLoyalty(points, StatChangeSource.QUEST);
                ModNetwork.sendTo(new SSyncEntityStatsPacket(player), player);
            });
        } catch (RuntimeException | LinkageError ignored) {
            // stats unavailable: no change.
        }
    }

    private static void announce(ServerPlayer player, long belly, double doriki, long bounty, double loyalty,
            boolean killerIsMarine, boolean marineFoe) {
        if (killerIsMarine) {
            // Shows the loss as a positive number. A positive loyalty, even for a Marine victim,
            // uses the reward message.
            if (marineFoe && loyalty < 0) // killing a comrade: betrayal, not loyalty.
                player.m_5661_(
                        Component.m_237110_("roadtolaughtale.combat.marine.treason", Math.abs(loyalty), doriki),
                        true);
            else
                player.m_5661_(
                        Component.m_237110_("roadtolaughtale.combat.marine.reward", Legends.berries(belly), doriki, loyalty),
                        true);
        } else {
            player.m_5661_(
                    Component.m_237110_("roadtolaughtale.combat.pirate.reward",
                            Legends.berries(belly), doriki, Legends.berries(bounty)),
                    true);
        }
    }
}
