// Stand-in helper (no GeckoLib counterpart): whether an animatable entity is moving, from its horizontal motion.
package software.bernie.geckolib.core.animatable.instance;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class AnimationStates {
    private AnimationStates() {
    }

    public static boolean isMoving(Object animatable) {
        if (!(animatable instanceof Entity entity)) return false;
        Vec3 motion = entity.m_20184_();
        return motion.f_82479_ * motion.f_82479_ + motion.f_82481_ * motion.f_82481_ > 1.0E-6;
    }
}
