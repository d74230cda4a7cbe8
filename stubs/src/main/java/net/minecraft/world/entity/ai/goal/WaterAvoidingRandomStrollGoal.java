// Stand-in for net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal (written from the mod's calls): a
// random stroll that only picks dry spots (and heads out of water first).
package net.minecraft.world.entity.ai.goal;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class WaterAvoidingRandomStrollGoal extends RandomStrollGoal {
    protected final float f_25985_; // probability

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speed) { this(mob, speed, 0.001F); }

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speed, float probability) {
        super(mob, speed);
        this.f_25985_ = probability;
    }

    @Nullable
    @Override
    protected Vec3 m_7037_() {
        for (int i = 0; i < 5; i++) {
            Vec3 pos = super.m_7037_();
            if (pos == null) return null;
            if (!f_25725_.m_9236_().m_6425_(BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_)).m_205070_(FluidTags.f_13131_)) return pos;
        }
        return null;
    }
}
