package xyz.sysaro.roadtolaughtale.world;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.compat.BaseModFactions;
import xyz.sysaro.roadtolaughtale.init.RTLGameRules;
import xyz.sysaro.roadtolaughtale.life.Culture;
import xyz.sysaro.roadtolaughtale.life.TownsfolkEntity;

/**
 * « Guerre des camps » — les combattants des deux camps (habitants-combattants, marines, mobs mineminenomi
 * marine/pirate) proches d'un joueur identifient un ennemi PROCHE et l'attaquent ; les civils du village
 * ne prennent pas parti.
 *
 * Activable via la règle de jeu {@link RTLGameRules#FACTION_WAR}.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class FactionWar {

    private static final int CHECK_INTERVAL = 20;   // une fois par seconde
    private static final double SCAN = 40.0;        // portée de recherche d'un soldat autour du joueur
    private static final double MOB_REACH = 32.0;   // un soldat-mob choisit sa cible d'un camp opposé proche
    private static final double TOWNSFOLK_REACH = 16.0; // un soldat-PNJ signale la menace proche

    private static int tickCounter;

    /** Camp d'un combattant : ordre (marines) ou pirates. */
    public enum Side {
        ORDER, PIRATE;
        public Side enemy() { return this == ORDER ? PIRATE : ORDER; }
    }

    private FactionWar() {
    }

    /**
     * Camp d'un TYPE D'ENTITÉ (mineminenomi) à partir de sa clé de registre, ou {@code null} s'il ne se bat
     * pas pour un camp.
     */
    @Nullable
    public static Side sideOf(@Nullable ResourceLocation key) {
        // Only entity types from the mineminenomi namespace can take a side, and a null key has
        // none.
        if (key == null || !"mineminenomi".equals(key.m_135827_())) {
            return null;
        }
        String p = key.m_135815_();
        // This runs before the prefix checks, so a path holding "trader" stays neutral even when
        // it starts with "marine_" or "pirate_".
        if (p.contains("trader")) {
            return null; // les marchands ne se battent pas
        }
        if (p.startsWith("marine_") || p.equals("pacifista")) return Side.ORDER;   // Pacifista = automate des marines
        if (p.startsWith("pirate_") || p.startsWith("bandit_")) return Side.PIRATE;
        return null; // autre mob : aucun camp
    }

    /** Camp d'une ENTITÉ : un PNJ-combattant ({@link TownsfolkEntity#isFighter}) ou un mob de soldat. */
    @Nullable
    public static Side sideOf(Entity e) {
        if (e instanceof TownsfolkEntity npc) {
            if (!npc.isFighter()) {
                return null; // habitant non-combattant : ne prend pas parti
            }
            // un soldat se bat pour le camp de SA culture : la culture pirate = camp des pirates
            return npc.culture() == Culture.PIRATE_HAVEN ? Side.PIRATE : Side.ORDER;
        }
        // un membre d'équipage d'un navire reste NEUTRE
        if (e instanceof Mob m && m.getPersistentData().m_128403_("RoadToLaughTaleShipCrew")) {
            return null;
        }
        // Anything that is not a Mob, players included, has no side here.
        return e instanceof Mob ? sideOf(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_())) : null;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) {
            return;
        }
        // The counter rises once per server tick end, so at 20 ticks per second the scan runs
        // about once a second.
        if (++tickCounter % CHECK_INTERVAL != 0) {
            return;
        }
        // One set serves every player in this pass, so a mob inside several players' boxes acts
        // only once per pass.
        Set<java.util.UUID> seen = new HashSet<>();
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            ServerLevel level = player.m_284548_();
            // Spectators never start a scan, and the game rule is read from each player's own
            // level.
            if (player.m_5833_() || !RTLGameRules.bool(level, RTLGameRules.FACTION_WAR)) {
                continue;
            }
            // A failure around one player is logged, and the remaining players are still handled.
            try {
                around(level, player, seen);
            } catch (RuntimeException e) {
                RoadToLaughTale.LOGGER.error("Guerre des camps : erreur", e);
            }
        }
    }

    private static void around(ServerLevel level, ServerPlayer player, Set<java.util.UUID> seen) {
        // on scanne dans les 3 dimensions autour du joueur
        List<Mob> fighters = level.m_6443_(Mob.class, player.m_20191_().m_82377_(SCAN, 24, SCAN),
                e -> e.m_6084_() && sideOf(e) != null);
        for (Mob mob : fighters) {
            if (!seen.add(mob.m_20148_())) {
                continue; // ce soldat apparaît dans le scan de plusieurs joueurs : traité une seule fois
            }
            Side side = sideOf(mob);
            // Fighting townsfolk get a threat rather than a target, and only when they have none
            // yet.
            if (mob instanceof TownsfolkEntity npc) {
                // on signale la menace au soldat-PNJ : un ennemi proche, sinon un joueur ennemi
                if (npc.threat() == null) {
                    LivingEntity e = nearestEnemy(mob, side, fighters, TOWNSFOLK_REACH);
                    npc.setThreat(e != null ? e : BaseModFactions.enemyPlayer(level, npc, TOWNSFOLK_REACH));
                }
                continue;
            }
            LivingEntity tgt = mob.m_5448_();
            // ne pas écraser un combat déjà choisi — sauf si la cible actuelle est un PNJ non-combattant :
            // le soldat repasse alors à l'ennemi proche
            boolean civilianTarget = tgt instanceof TownsfolkEntity tf && !tf.isFighter();
            // A living target that is not a civilian is kept, even if a closer enemy exists.
            if (tgt != null && tgt.m_6084_() && !civilianTarget) {
                continue;
            }
            LivingEntity enemy = nearestEnemy(mob, side, fighters, MOB_REACH);
            if (enemy != null) {
                mob.m_6710_(enemy);
            } else if (civilianTarget) {
                mob.m_6710_(null); // rien à combattre autour : ne reste pas braqué sur un PNJ paisible
            }
        }
    }

    /** Le soldat d'un camp opposé le plus proche dans {@code reach} (écart vertical < 10 blocs). */
    @Nullable
    private static LivingEntity nearestEnemy(Mob mob, Side side, List<Mob> fighters, double reach) {
        Mob best = null;
        // Starting at reach squared keeps only strictly closer enemies, e.g. 32 gives 1024, about
        // 32 blocks.
        double bestSq = reach * reach;
        for (Mob o : fighters) {
            // Every fighter has a side, so any fighter of a different side is an enemy.
            if (o == mob || sideOf(o) == side) {
                continue;
            }
            double sq = o.m_20280_(mob);
            if (sq < bestSq && Math.abs(o.m_20186_() - mob.m_20186_()) < 10.0) {
                bestSq = sq;
                best = o;
            }
        }
        return best;
    }
}
