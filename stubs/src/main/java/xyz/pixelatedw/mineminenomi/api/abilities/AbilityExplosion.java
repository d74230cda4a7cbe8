// Stand-in for xyz.pixelatedw.mineminenomi.api.abilities.AbilityExplosion (written from the add-on's calls).
package xyz.pixelatedw.mineminenomi.api.abilities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;

public abstract class AbilityExplosion extends Explosion {
    private boolean destroyBlocks = true;
    private boolean fireAfterExplosion = true;

    public AbilityExplosion(Level level, Entity source, double x, double y, double z, float radius) {
        super(level, source, x, y, z, radius, false, BlockInteraction.DESTROY);
    }

    public void setDestroyBlocks(boolean destroyBlocks) { this.destroyBlocks = destroyBlocks; }
    public void setFireAfterExplosion(boolean fire) { this.fireAfterExplosion = fire; }

    /** doExplosion: the technique's blast. ExplosionEvent.Start may cancel it; blocks break and fires start only as set. */
    public void doExplosion() {
        if (level == null || MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Start(level, this))) return;
        m_46061_();
        for (BlockPos pos : m_46081_()) {
            if (destroyBlocks) level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            if (fireAfterExplosion && level.m_8055_(pos).m_60795_() && level.f_46441_.m_188503_(3) == 0
                    && !level.m_8055_(pos.m_7495_()).m_60795_()) level.m_7731_(pos, Blocks.f_50083_.m_49966_(), 3);
        }
    }
}
