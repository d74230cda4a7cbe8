// Stand-in for xyz.pixelatedw.mineminenomi.api.abilities.AbilityExplosion (written from the add-on's calls).
package xyz.pixelatedw.mineminenomi.api.abilities;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

public abstract class AbilityExplosion extends Explosion {
    private boolean destroyBlocks = true;
    private boolean fireAfterExplosion = true;

    public AbilityExplosion(Level level, Entity source, double x, double y, double z, float radius) {
        super(level, source, x, y, z, radius, false, BlockInteraction.DESTROY);
    }

    public void setDestroyBlocks(boolean destroyBlocks) { this.destroyBlocks = destroyBlocks; }
    public void setFireAfterExplosion(boolean fire) { this.fireAfterExplosion = fire; }
    public boolean destroysBlocks() { return destroyBlocks; }
    public boolean setsFire() { return fireAfterExplosion; }
}
