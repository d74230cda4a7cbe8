// Stand-in for net.minecraft.world.level.Explosion (written from the mod's calls): a blast that hurts and pushes
// the entities near it and (unless KEEP) breaks the breakable blocks within its radius.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    public enum BlockInteraction { KEEP, DESTROY, DESTROY_WITH_DECAY }

    @Nullable protected final Level level;
    @Nullable protected final Entity source;
    protected final double x, y, z;
    protected final float radius;
    protected final boolean fire;
    protected final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();
    private final List<Entity> hit = new ArrayList<>();

    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius, boolean fire,
                     BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.fire = fire;
        this.blockInteraction = blockInteraction;
    }

    /** For subclasses that set up their own blast. */
    protected Explosion() {
        this(null, null, 0, 0, 0, 0, false, BlockInteraction.KEEP);
    }

    @Nullable public Entity m_252906_() { return source; } // getDirectSourceEntity

    /** getIndirectSourceEntity: the living entity behind the blast. */
    @Nullable public LivingEntity m_253049_() { return source instanceof LivingEntity living ? living : null; }

    public float radius() { return radius; }
    public List<BlockPos> m_46081_() { return toBlow; } // getToBlow

    /** explode: finds the blocks to break and hurts and pushes the entities within twice the radius. */
    public void m_46061_() {
        if (level == null) return;
        int r = (int) Math.ceil(radius);
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    double reach = radius * (0.7 + level.f_46441_.m_188501_() * 0.6);
                    if (dx * dx + dy * dy + dz * dz > reach * reach) continue;
                    BlockPos pos = new BlockPos((int) Math.floor(x) + dx, (int) Math.floor(y) + dy, (int) Math.floor(z) + dz);
                    if (level.m_151570_(pos)) continue;
                    BlockState state = level.m_8055_(pos);
                    if (!state.m_60795_() && state.m_60800_(level, pos) >= 0) toBlow.add(pos);
                }
            }
        }
        double reach = radius * 2.0;
        AABB box = new AABB(x - reach - 1, y - reach - 1, z - reach - 1, x + reach + 1, y + reach + 1, z + reach + 1);
        List<Entity> inReach = new java.util.ArrayList<>(level.m_45933_(source, box));
        // Forge: the blocks and entities about to be hit are named first (handlers may drop some)
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.ExplosionEvent.Detonate(level, this, inReach, toBlow));
        for (Entity e : inReach) {
            double dist = Math.sqrt(e.m_20275_(x, y, z)) / reach;
            if (dist > 1.0) continue;
            double impact = 1.0 - dist;
            e.m_6469_(level.m_269111_().m_269264_(), (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0));
            Vec3 push = new Vec3(e.m_20185_() - x, e.m_20186_() - y, e.m_20189_() - z).m_82541_().m_82490_(impact);
            e.m_20256_(e.m_20184_().m_82549_(push));
            hit.add(e);
        }
    }

    /** finalizeExplosion: breaks the found blocks (unless KEEP) and lights fires when asked. */
    public void m_46075_(boolean spawnParticles) {
        if (level == null) return;
        if (blockInteraction != BlockInteraction.KEEP) {
            for (BlockPos pos : toBlow) level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
        if (fire) {
            for (BlockPos pos : toBlow) {
                if (level.f_46441_.m_188503_(3) == 0 && level.m_8055_(pos).m_60795_() && !level.m_8055_(pos.m_7495_()).m_60795_()) {
                    level.m_7731_(pos, Blocks.f_50083_.m_49966_(), 3);
                }
            }
        }
    }
}
