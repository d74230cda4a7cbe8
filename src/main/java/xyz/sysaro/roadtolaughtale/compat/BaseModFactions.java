package xyz.sysaro.roadtolaughtale.compat;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.life.Crew;
import xyz.sysaro.roadtolaughtale.life.Culture;
import xyz.sysaro.roadtolaughtale.life.Kind;
import xyz.sysaro.roadtolaughtale.life.TownsfolkEntity;
import xyz.sysaro.roadtolaughtale.world.Career;
import xyz.pixelatedw.mineminenomi.api.entities.charactercreator.Faction;
import xyz.pixelatedw.mineminenomi.api.helpers.FactionHelper;
import xyz.pixelatedw.mineminenomi.api.helpers.MobsHelper;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.pixelatedw.mineminenomi.init.ModFactions;

/**
 * Rattache les PNJ de l'addon aux factions de Mine Mine no Mi : les gardes sont des Marines, les
 * bagarreurs du repaire pirate sont des pirates.
 * <p>Décide aussi qui un PNJ ou un membre d'équipage peut attaquer. Si les factions de la base ne
 * sont pas disponibles, un avertissement est écrit une seule fois et les PNJ restent neutres.</p>
 */
public final class BaseModFactions {

    /**
     * Shared by every method here, so only the first failure of any kind is logged and later ones
     * stay silent.
     */
    private static boolean warned;

    private BaseModFactions() {
    }

    /** Faction que le kind de ce PNJ doit avoir, ou {@code null} s'il n'en a pas. */
    @Nullable
    private static RegistryObject<Faction> factionOf(TownsfolkEntity npc) {
        // This Kind list must match the one in isMarineNpc, or a guard could be treated as a
        // Marine without getting the faction, or the reverse.
        Kind kind = npc.kind();
        if (kind == Kind.MARINE || kind == Kind.BASE_SOLDIER || kind == Kind.BASE_OFFICER
                || kind == Kind.QUARTERMASTER || kind == Kind.HOLY_GUARD
                || kind == Kind.EGGHEAD_GUARD) {
            return ModFactions.MARINE;
        }
        // A brawler outside a pirate haven gets no faction, so enlisted is false and enemyPlayer
        // never picks a player for it.
        if (kind == Kind.HAVEN_BRAWLER && npc.culture() == Culture.PIRATE_HAVEN) {
            return ModFactions.PIRATE;
        }
        return null;
    }

    /** Pose la faction voulue sur un PNJ, ou la corrige si elle diffère. */
    public static void apply(TownsfolkEntity npc) {
        try {
            RegistryObject<Faction> wanted = factionOf(npc);
            // A faction not registered in the base leaves the NPC as it is instead of failing.
            if (wanted == null || !wanted.isPresent()) {
                return;
            }
            Faction faction = wanted.get();
            EntityStatsCapability.get(npc).ifPresent(stats -> {
                // The comparison is by identity, and the faction is written only when it differs,
                // so repeated calls on an up-to-date NPC change nothing.
                if (stats.getFaction().orElse(null) != faction) {
                    stats.setFaction(faction);
                }
            });
        } catch (RuntimeException | LinkageError e) {
            warn(e);
        }
    }

    /** Enrôle n'importe quelle entité chez les Marines ({@code marine}) ou chez les pirates. */
    public static void enlist(LivingEntity entity, boolean marine) {
        try {
            RegistryObject<Faction> wanted = marine ? ModFactions.MARINE : ModFactions.PIRATE;
            if (!wanted.isPresent()) {
                return;
            }
            Faction faction = wanted.get();
            // Unlike apply, this overwrites any faction the entity already has.
            EntityStatsCapability.get(entity).ifPresent(stats -> stats.setFaction(faction));
        } catch (RuntimeException | LinkageError e) {
            warn(e);
        }
    }

    /** Vrai si ce joueur appartient à la faction des pirates. */
    public static boolean isPirate(Player player) {
        try {
            return EntityStatsCapability.get(player).map(stats -> stats.isPirate()).orElse(false);
        } catch (RuntimeException | LinkageError e) {
            warn(e);
            return false;
        }
    }

    /** Vrai si ce joueur appartient à la faction des Marines. */
    public static boolean isMarine(Player player) {
        try {
            return EntityStatsCapability.get(player).map(stats -> stats.isMarine()).orElse(false);
        } catch (RuntimeException | LinkageError e) {
            warn(e);
            return false;
        }
    }

    /** Vrai si le PNJ est un garde de la Marine (et non un civil). */
    public static boolean isMarineNpc(TownsfolkEntity npc) {
        Kind kind = npc.kind();
        return kind == Kind.MARINE || kind == Kind.BASE_SOLDIER || kind == Kind.BASE_OFFICER
                || kind == Kind.QUARTERMASTER || kind == Kind.HOLY_GUARD
                || kind == Kind.EGGHEAD_GUARD;
    }

    /** Vrai si le PNJ doit appartenir à une faction de la base. */
    public static boolean enlisted(TownsfolkEntity npc) {
        return factionOf(npc) != null;
    }

    /**
     * {@code npc} peut-il s'en prendre à {@code target} ?
     * <p>Un garde de la Marine riposte toujours contre le joueur qui l'a frappé, épargne les joueurs
     * Marines et ignore les joueurs dont la prime est sous 1 000 000. Sinon, il faut que les
     * factions soient ennemies et que la base accepte la cible.</p>
     */
    public static boolean wouldAttack(LivingEntity npc, LivingEntity target) {
        try {
            if (target instanceof Player player
                    && npc instanceof TownsfolkEntity villager
                    && isMarineNpc(villager)) {
                // Retaliation is tested first, so a Marine player or one under the bounty
                // threshold is still fought once m_21188_ returns that player.
                if (npc.m_21188_() == player) {
                    return true;
                }
                if (isMarine(player)) {
                    return false;
                }
                // The threshold is exclusive: a bounty of exactly 1,000,000 goes on to the faction
                // checks.
                if (Career.bounty(player) < 1000000L) {
                    return false;
                }
            }
            // NPCs that are not Marine guards, and targets that are not players, reach only this
            // check.
            return FactionHelper.isEnemyFactions(npc, target)
                    && MobsHelper.shouldAttackTarget(npc).test(target);
        } catch (RuntimeException | LinkageError e) {
            warn(e);
            return false;
        }
    }

    /**
     * Le joueur attaquable le plus proche à moins de {@code reach} blocs, visible par le PNJ — ou
     * {@code null} s'il n'y en a pas. Les joueurs en créatif ou spectateur sont ignorés.
     */
    @Nullable
    public static Player enemyPlayer(ServerLevel level, TownsfolkEntity npc, double reach) {
        if (!enlisted(npc)) {
            return null;
        }
        Player best = null;
        // Squared distances avoid a square root per player; a reach of 16 compares against 256.
        double bestSq = reach * reach;
        for (Player player : level.m_6907_()) {
            double d = player.m_20280_(npc);
            // The strict comparison skips a player at exactly reach, and the cheap tests run
            // before wouldAttack and the line-of-sight call.
            if (d < bestSq && !player.m_7500_() && !player.m_5833_()
                    && player.m_6084_()
                    && wouldAttack(npc, player) && npc.m_142582_(player)) {
                bestSq = d;
                best = player;
            }
        }
        return best;
    }

    /**
     * Vrai si {@code target} est un adversaire légitime pour {@code member}, membre de l'équipage
     * de {@code captain}. Le camp du capitaine (Marine ou non) décide qui est visé.
     */
    public static boolean isBaseModEnemy(TownsfolkEntity member, Player captain, LivingEntity target) {
        // Null, dead, self and the captain are rejected before any registry or capability lookup.
        if (target == null || !target.m_6084_() || target == member || target == captain) {
            return false;
        }
        // Jamais un joueur.
        if (target instanceof Player) {
            return false;
        }
        // Jamais un autre membre d'équipage.
        if (target instanceof TownsfolkEntity other && Crew.member(other)) {
            return false;
        }
        try {
            boolean captainIsMarine = isMarine(captain);
            ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
            // Only types in the mineminenomi namespace count by name; a "marine" path from another
            // mod does not.
            boolean isBaseMod = id != null && "mineminenomi".equals(id.m_135827_());
            // An empty path for an unkeyed type makes the contains checks false instead of
            // failing.
            String path = id != null ? id.m_135815_().toLowerCase(Locale.ROOT) : "";
            boolean targetIsMarine = (target instanceof TownsfolkEntity tf && isMarineNpc(tf))
                    || (isBaseMod && path.contains("marine"))
                    || EntityStatsCapability.get(target).map(stats -> stats.isMarine()).orElse(false);
            boolean targetIsPirate = (isBaseMod && path.contains("pirate"))
                    || EntityStatsCapability.get(target).map(stats -> stats.isPirate()).orElse(false);
            // A target that counts as both pirate and Marine is attacked by a Marine crew (pirate
            // is tested first) and also by a pirate crew (Marine is tested first).
            if (captainIsMarine) {
                // Un équipage de Marine vise les pirates et épargne les Marines.
                if (targetIsPirate) {
                    return true;
                }
                if (targetIsMarine) {
                    return false;
                }
            } else {
                // Un équipage pirate vise les Marines, et les pirates hostiles.
                if (targetIsMarine) {
                    return true;
                }
                // A pirate crew spares pirates unless one of these holds; any base-mod pirate
                // qualifies through the last test.
                if (targetIsPirate) {
                    if (target instanceof Enemy) {
                        return true;
                    }
                    if (target instanceof Mob mob && (mob.m_5448_() == captain || mob.m_5448_() == member)) {
                        return true;
                    }
                    if (FactionHelper.isEnemyFactions(captain, target)) {
                        return true;
                    }
                    if (isBaseMod) {
                        return true;
                    }
                }
            }
            // Targets of neither side fall back to the rules in wouldAttack, including its bounty
            // and retaliation checks.
            return wouldAttack(member, target);
        } catch (RuntimeException | LinkageError e) {
            // Failures here return false without logging.
            return false;
        }
    }

    private static void warn(Throwable e) {
        if (!warned) {
            warned = true;
            RoadToLaughTale.LOGGER.warn("Factions de Mine Mine no Mi indisponibles ({}) : "
                    + "les Marines de l'addon restent neutres envers les joueurs.", e.toString());
        }
    }
}
