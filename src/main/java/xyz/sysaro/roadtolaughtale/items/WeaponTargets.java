package xyz.sysaro.roadtolaughtale.items;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

import xyz.pixelatedw.mineminenomi.api.crew.Crew;
import xyz.pixelatedw.mineminenomi.data.world.FactionsWorldData;

/**
 * Target filter for area-of-effect weapons. Hits hostile monsters and mobs
 * targeting the user; other players only when PvP is allowed, they are not in
 * creative mode and not in the user's crew.
 *
 * Same-crew check uses the FactionsWorldData crew lookup.
 */
public final class WeaponTargets {

    private WeaponTargets() {
    }

    /** Can {@code user} legitimately harm {@code target} with a raid weapon? */
    public static boolean canHarm(Player user, LivingEntity target) {
        // Never the user, and never a target that fails the alive or other state checks.
        if (target == user || !target.m_6084_() || target.m_5833_()) {
            return false;
        }
        // Runs before the hostile check, so an allied or owned mob is never hit even if it is an
        // Enemy.
        if (user.m_7307_(target)) {
            return false; // vanilla team / owned-pet guard
        }
        if (target instanceof Player other) {
            MinecraftServer server = user.m_20194_();
            // Players are hit only with a known server that allows PvP, and never in creative or
            // in the user's crew.
            return server != null && server.m_129799_() && !other.m_7500_() && !sameCrew(user, other);
        }
        if (target instanceof Enemy) {
            return true;
        }
        // Other mobs only when they are targeting the user
        return target instanceof Mob mob && mob.m_5448_() == user;
    }

    /**
     * Any failure in the crew lookup counts as not the same crew. The other player then stays
     * hittable when PvP is on.
     */
    public static boolean sameCrew(Player a, Player b) {
        try {
            Crew crew = FactionsWorldData.get().getCrewWithMember(a.m_20148_());
            return crew != null && crew.hasMember(b.m_20148_());
        } catch (Exception ignored) {
            return false;
        }
    }
}
