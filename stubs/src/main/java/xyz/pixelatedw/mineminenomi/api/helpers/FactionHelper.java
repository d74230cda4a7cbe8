// Stand-in for xyz.pixelatedw.mineminenomi.api.helpers.FactionHelper (written from the add-on's calls).
package xyz.pixelatedw.mineminenomi.api.helpers;

import net.minecraft.world.entity.LivingEntity;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.pixelatedw.mineminenomi.data.entity.stats.IEntityStats;

public class FactionHelper {
    /** Marines and the outlaws (pirates, bandits, revolutionaries) are enemies; outlaws don't fight each other here. */
    public static boolean isEnemyFactions(LivingEntity a, LivingEntity b) {
        IEntityStats sa = EntityStatsCapability.get(a).orElse(null), sb = EntityStatsCapability.get(b).orElse(null);
        if (sa == null || sb == null) return false;
        return (sa.isMarine() && outlaw(sb)) || (sb.isMarine() && outlaw(sa));
    }

    private static boolean outlaw(IEntityStats s) {
        return s.isPirate() || s.isBandit() || s.isRevolutionary();
    }
}
