package xyz.sysaro.roadtolaughtale.life;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.init.RTLGameRules;

/**
 * Garnisons permanentes. Tant qu'un camp est assez peuple, on y maintient une
 * petite garnison fixe, qui se reconstitue un garde a la fois.
 */
public final class Garrison {

    /**
     * Persistent-data key holding the camp id. Only living mobs carrying this camp's id count as
     * its guards.
     */
    public static final String TAG = "RoadToLaughTaleGarrison";

    /** Marine ordinaire : chef + soldats + sniper, comme une patrouille. */
    private static final String[] MARINES = {
            "mineminenomi:marine_captain", "mineminenomi:marine_grunt",
            "mineminenomi:marine_sniper",  "mineminenomi:marine_grunt"};

    /** Marie-Joie : un vice-amiral entoure de sa garde. */
    private static final String[] HOLY_LAND = {
            "mineminenomi:marine_vice_admiral", "mineminenomi:marine_captain",
            "mineminenomi:marine_grunt",        "mineminenomi:marine_sniper"};

    /** Egghead : des pacifistas avec quelques marines. */
    private static final String[] PACIFISTAS = {
            "mineminenomi:pacifista", "mineminenomi:marine_grunt",
            "mineminenomi:pacifista", "mineminenomi:marine_sniper"};

    /** Repaire pirate : des pirates, pas des marines. */
    private static final String[] PIRATES = {
            "mineminenomi:pirate_captain", "mineminenomi:pirate_grunt",
            "mineminenomi:pirate_brute",   "mineminenomi:pirate_grunt"};

    /** Delai entre deux reconstitutions d'un meme camp : une minute. */
    private static final long RESPAWN = 1200L;

    /** Prochaine tentative de garnison, par camp. */
    private static final Map<String, Long> NEXT = new HashMap<>();

    private Garrison() {}

    /** Garnison tenue sur ce camp, ou null si aucune ne doit y etre maintenue. */
    @Nullable
    static String[] roster(Site site) {
        // A camp whose target is below its culture's population threshold gets no garrison. A null
        // roster makes tick skip the camp.
        if (site.target() < LifeConfig.population(site.culture)) return null;
        return switch (site.culture) {
            case MARINE_BASE -> LifeConfig.marines() ? MARINES : null;
            case MARY_GEOISE -> LifeConfig.marines() ? HOLY_LAND : null;
            case EGGHEAD     -> LifeConfig.marines() ? PACIFISTAS : null;
            case PIRATE_HAVEN -> LifeConfig.pirates() ? PIRATES : null;
            default -> null;
        };
    }

    static void tick(ServerLevel level) {
        // Nothing is spawned in peaceful difficulty or when the feature or the game rule is off.
        if (!LifeConfig.enabled() || level.m_46791_() == Difficulty.PEACEFUL) return;
        if (!RTLGameRules.bool(level, RTLGameRules.GARRISONS, true)) return;
        long now = level.m_46467_();
        // Les camps a surveiller sont ceux ou se trouvent des joueurs ; deux
        // joueurs dans le meme camp comptent pour un seul passage.
        Set<String> done = new HashSet<>();
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_()) continue;
            Site site = Sites.at(level, player.m_20183_());
            // A second player in a camp already handled this tick fails done.add and is skipped.
            if (site == null || !done.add(site.id)) continue;
            String[] roster = roster(site);
            // A camp with no entry in NEXT is due at once. NEXT is static and keyed by camp id
            // only.
            if (roster == null || now < NEXT.getOrDefault(site.id, 0L)) continue;
            if (TownRaids.active(site.id)) continue; // pas pendant un raid
            // A failure in one camp is logged, and the remaining players' camps are still
            // processed.
            try { reinforce(level, site, roster, player, now); }
            catch (RuntimeException e) { RoadToLaughTale.LOGGER.error("Garnison : erreur", e); }
        }
    }

    private static void reinforce(ServerLevel level, Site site, String[] roster,
                                  ServerPlayer player, long now) {
        int r = site.radius;
        // The box is 2r wide on X and Z and spans the full build height. For example, r = 16 gives
        // a 32 x 32 column.
        AABB box = new AABB(site.cx - r, level.m_141937_(), site.cz - r,
                site.cx + r, level.m_151558_(), site.cz + r);
        List<Mob> present = level.m_6443_(Mob.class, box,
                m -> m.m_6084_() && site.id.equals(m.getPersistentData().m_128461_(TAG)));
        // This returns before NEXT is updated, so a full camp is scanned again on every tick while
        // a player is inside.
        if (present.size() >= roster.length) return;
        // L'entree manquante dans la compo : on compte par type.
        String missing = null;
        // Takes the first roster entry that is short of its own count. In MARINES, one live grunt
        // gives wanted 2, have 1, so a grunt is missing. Extra guards of the wrong type can fill
        // the total and block this at the check above.
        for (int i = 0; i < roster.length && missing == null; i++) {
            int wanted = 0, have = 0;
            for (String id : roster) if (id.equals(roster[i])) wanted++;
            for (Mob m : present) {
                ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(m.m_6095_());
                if (key != null && key.toString().equals(roster[i])) have++;
            }
            if (have < wanted) missing = roster[i];
        }
        BlockPos post = LifeSpawner.post(level, site, "guard", player.m_20183_());
        Mob mob = missing == null || post == null ? null : create(level, missing);
        // The delay is set even when nothing spawns (no post, unknown id), so at most one guard
        // per camp appears per RESPAWN ticks.
        NEXT.put(site.id, now + RESPAWN);
        if (mob == null) return;
        // Placed at the block centre with a random yaw from 0 to 360 degrees.
        mob.m_7678_(post.m_123341_() + 0.5, post.m_123342_(), post.m_123343_() + 0.5,
                level.f_46441_.m_188501_() * 360.0F, 0.0F);
        try { mob.m_6518_(level, level.m_6436_(post),
                MobSpawnType.EVENT, null, null); }
        // Si l'equipement echoue, le garde apparait quand meme.
        catch (RuntimeException e) {
            RoadToLaughTale.LOGGER.debug("finalizeSpawn a echoue pour {}.", missing, e);
        }
        // Jamais despawn, et marque comme garde de ce camp.
        mob.m_21530_();
        mob.getPersistentData().m_128359_(TAG, site.id);
        level.m_7967_(mob);
    }

    @Nullable
    private static Mob create(ServerLevel level, String id) {
        ResourceLocation key = ResourceLocation.m_135820_(id);
        // A null or unregistered id yields null, and the caller then spawns nothing.
        if (key == null || !ForgeRegistries.ENTITY_TYPES.containsKey(key)) return null;
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(key);
        try {
            Entity entity = type == null ? null : type.m_20615_(level);
            if (entity instanceof Mob mob) return mob;
            // An entity that is not a Mob is discarded rather than left unused.
            if (entity != null) entity.m_146870_();
        }
        catch (RuntimeException e) { RoadToLaughTale.LOGGER.debug("Creation de {} impossible.", id, e); }
        return null;
    }
}
