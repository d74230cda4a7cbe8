// Stand-in for net.minecraft.world.entity.projectile.ThrowableProjectile: a thrown projectile. Each tick it looks for
// the first entity (canHitEntity) or motion-blocking block along its motion; on a hit it posts Forge's
// ProjectileImpactEvent (canceled: no hit) and calls onHit; then it moves, with drag and gravity.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.ProjectileImpactEvent;

public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, double x, double y, double z, Level level) {
        this(type, level);
        m_6034_(x, y, z);
    }

    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, LivingEntity shooter, Level level) {
        this(type, shooter.m_20185_(), shooter.m_20188_() - 0.1, shooter.m_20189_(), level);
        m_5602_(shooter);
    }

    protected float m_7139_() { return 0.03F; } // getGravity

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_213877_()) return;
        HitResult hit = findHit();
        // Unlike the game, which runs onHit on both sides and leaves the side check to subclasses,
        // the stub applies hits only on the server.
        if (hit != null && !m_9236_().f_46443_ && !MinecraftForge.EVENT_BUS.post(new ProjectileImpactEvent(this, hit))) m_6532_(hit);
        Vec3 m = m_20184_();
        m_6034_(m_20185_() + m.f_82479_, m_20186_() + m.f_82480_, m_20189_() + m.f_82481_);
        double drag = m_20069_() ? 0.8 : 0.99;
        m_20334_(m.f_82479_ * drag, m.f_82480_ * drag - (m_20068_() ? 0 : m_7139_()), m.f_82481_ * drag);
    }

    /** The first block or entity met along this tick's motion, or null. */
    private HitResult findHit() {
        Vec3 from = m_20182_(), motion = m_20184_();
        double len = motion.m_82553_();
        // The stub samples points every quarter block and tests whole blocks that block motion,
        // where the game traces a ray against exact collision shapes.
        int steps = Math.max(1, (int) Math.ceil(len / 0.25));
        AABB sweep = m_20191_().m_82369_(motion).m_82400_(1.0);
        var candidates = m_9236_().m_6249_(this, sweep, this::m_5603_);
        for (int i = 1; i <= steps; i++) {
            Vec3 p = from.m_82549_(motion.m_82490_(i / (double) steps));
            for (Entity e : candidates) if (e.m_20191_().m_82400_(0.3).m_82390_(p)) return new EntityHitResult(e, p);
            BlockPos bp = BlockPos.m_274561_(p.f_82479_, p.f_82480_, p.f_82481_);
            if (m_9236_().m_8055_(bp).m_280555_()) return new BlockHitResult(p, facing(motion), bp, false);
        }
        return null;
    }

    private static Direction facing(Vec3 m) {
        double ax = Math.abs(m.f_82479_), ay = Math.abs(m.f_82480_), az = Math.abs(m.f_82481_);
        if (ay >= ax && ay >= az) return m.f_82480_ > 0 ? Direction.DOWN : Direction.UP;
        if (ax >= az) return m.f_82479_ > 0 ? Direction.WEST : Direction.EAST;
        return m.f_82481_ > 0 ? Direction.NORTH : Direction.SOUTH;
    }

    @Override protected void m_8097_() { }
}
