// Stand-in for xyz.pixelatedw.mineminenomi.api.helpers.MobsHelper (written from the add-on's calls).
package xyz.pixelatedw.mineminenomi.api.helpers;

import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class MobsHelper {
    /** A mob may attack a living target other than itself, sparing creative and spectating players. */
    public static Predicate<LivingEntity> shouldAttackTarget(LivingEntity mob) {
        return target -> target != mob && target.m_6084_()
                && !(target instanceof Player p && (p.m_7500_() || p.m_5833_()));
    }
}
