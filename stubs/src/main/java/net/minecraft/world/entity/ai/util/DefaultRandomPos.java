// Stand-in for net.minecraft.world.entity.ai.util.DefaultRandomPos (written from the mod's calls): random walkable
// spots near a mob (a block that blocks motion below, room for the body above), inside its home restriction.
package net.minecraft.world.entity.ai.util;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class DefaultRandomPos {
    /** getPos: a random spot within horizontal/vertical range of the mob. */
    @Nullable
    public static Vec3 m_148403_(PathfinderMob mob, int horizontal, int vertical) {
        return find(mob, horizontal, vertical, Double.NaN, 0);
    }

    /** getPosTowards: a random spot in the direction of target, within maxAngle either side. */
    @Nullable
    public static Vec3 m_148412_(PathfinderMob mob, int horizontal, int vertical, Vec3 target, double maxAngle) {
        double dir = Math.atan2(target.f_82481_ - mob.m_20189_(), target.f_82479_ - mob.m_20185_());
        return find(mob, horizontal, vertical, dir, maxAngle);
    }

    @Nullable
    private static Vec3 find(PathfinderMob mob, int horizontal, int vertical, double dir, double maxAngle) {
        Level level = mob.m_9236_();
        for (int attempt = 0; attempt < 10; attempt++) {
            double angle = Double.isNaN(dir) ? mob.m_217043_().m_188500_() * Math.PI * 2 : dir + (mob.m_217043_().m_188500_() * 2 - 1) * maxAngle;
            double dist = 1 + mob.m_217043_().m_188500_() * Math.max(0, horizontal - 1);
            int x = (int) Math.floor(mob.m_20185_() + Math.cos(angle) * dist);
            int z = (int) Math.floor(mob.m_20189_() + Math.sin(angle) * dist);
            int y0 = (int) Math.floor(mob.m_20186_());
            for (int dy = vertical; dy >= -vertical; dy--) {
                BlockPos feet = new BlockPos(x, y0 + dy, z);
                if (!level.m_8055_(feet.m_7495_()).m_280555_() || level.m_8055_(feet).m_280555_()
                        || level.m_8055_(feet.m_7494_()).m_280555_()) continue;
                if (mob.m_21536_() && !mob.m_21444_(feet)) continue;
                return Vec3.m_82539_(feet);
            }
        }
        return null;
    }
}
