/*
 * Defines a cannonball projectile that damages whatever it hits, weakens living targets and then
 * explodes without harming terrain. A cannonball launched with a ship remembers that ship's UUID,
 * and the entity filter uses it to pass through its own ship. The projectile can end in three
 * ways: an impact ends in an explosion, entering water ends in a splash with no explosion, and a
 * timeout removes it silently. The tick method handles the water and timeout cases, while the hit
 * method leads to the explosion.
 */
package xyz.sysaro.roadtolaughtale.ship;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import xyz.sysaro.roadtolaughtale.init.RTLEntities;
import xyz.sysaro.roadtolaughtale.init.RTLItems;

/**
 * 海楼石炮弹: 命中实体造成伤害 (船体伤害更高) 并对生物附加负面效果,
 * 落点产生不破坏地形的爆炸后自毁.
 * <p>
 * 不会命中发射它的船本身 (按 shipId 比对).
 */
public class KairosekiCannonballEntity extends ThrowableItemProjectile {
    /**
     * The hit handler picks SHIP_DAMAGE when the target is a ShipEntity or a ShipPart and
     * MOB_DAMAGE for every other entity.
     */
    private static final float SHIP_DAMAGE = 50f;
    private static final float MOB_DAMAGE = 18f;

    /**
     * Stays null when either of the first two constructors is used, so isOwnShip is then always
     * false and the ball can strike any ship.
     */
    @Nullable
    private UUID shipId;

    public KairosekiCannonballEntity(EntityType<? extends KairosekiCannonballEntity> type, Level level) {
        super(type, level);
    }

    public KairosekiCannonballEntity(Level level, LivingEntity thrower) {
        super(RTLEntities.KAIROSEKI_CANNONBALL.get(), thrower, level);
    }

    public KairosekiCannonballEntity(Level level, LivingEntity thrower, ShipEntity ship) {
        super(RTLEntities.KAIROSEKI_CANNONBALL.get(), thrower, level);
        // Stores the UUID of the ship that fired this ball, which isOwnShip later compares
        // against.
        this.shipId = ship.m_20148_();
    }

    @Override
    protected Item m_7881_() { return RTLItems.KAIROSEKI_CANNONBALL.get(); }

    /**
     * Projectile gravity value used by the throwable base class; it is raised from the base
     * default so the ball drops more steeply.
     */
    @Override
    protected float m_7139_() { return 0.045f; }

    /** 目标 (或其所属的船/最底层载具) 是否为发射本炮弹的船. */
    private boolean isOwnShip(Entity target) {
        if (shipId == null || target == null) return false;
        // A ShipPart resolves to the ship it belongs to through getParent, and any other entity
        // resolves to its root vehicle, so a player riding the firing ship also matches and is not
        // hit.
        Entity root = target instanceof ShipPart part ? part.getParent() : target.m_20201_();
        return root != null && shipId.equals(root.m_20148_());
    }

    @Override
    protected boolean m_5603_(Entity target) {
        // Own-ship targets are rejected before the base class's usual checks run.
        return !isOwnShip(target) && super.m_5603_(target);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Trail particles are drawn only on the client; the water and timeout checks below run
        // only on the server.
        if (m_9236_().f_46443_) {
            // 飞行拖尾粒子
            m_9236_().m_7106_(ParticleTypes.f_123769_, m_20185_(), m_20186_() + 0.1, m_20189_(), 0, 0.02, 0);
            m_9236_().m_7106_(ParticleTypes.f_175827_, m_20185_(), m_20186_() + 0.1, m_20189_(), 0, 0.01, 0);
        } else if (m_20069_()) {
            // 入水: 粒子 + 音效后消失
            ServerLevel sl = (ServerLevel) m_9236_();
            sl.m_8767_(ParticleTypes.f_123769_, m_20185_(), m_20186_() + 0.5, m_20189_(), 40, 0.6, 0.3, 0.6, 0.3);
            sl.m_8767_(ParticleTypes.f_123795_, m_20185_(), m_20186_(), m_20189_(), 20, 0.4, 0.4, 0.4, 0.1);
            sl.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_11917_,
                    SoundSource.NEUTRAL, 1.5f, 0.7f);
            // The ball is removed here without calling detonate, so a ball that lands in water
            // never explodes.
            m_146870_();
        } else if (f_19797_ > 200) { // ~10s 保底自毁
            m_146870_();
        }
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        super.m_5790_(hit);
        Entity target = hit.m_82443_();
        boolean hitShip = target instanceof ShipEntity || target instanceof ShipPart;
        // The damage source is built from this projectile and its owner. For example, a ball
        // striking a ShipPart deals 50 damage, and one striking a zombie deals 18.
        target.m_6469_(m_269291_().m_269390_(this, m_19749_()), hitShip ? SHIP_DAMAGE : MOB_DAMAGE);
        if (target instanceof LivingEntity le) {
            // "海楼石"设定: 命中生物施加多重负面效果
            le.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 160, 4));
            le.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 160, 3));
            le.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 160, 3));
            le.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 100, 0));
            if (m_9236_() instanceof ServerLevel sl) {
                sl.m_8767_(ParticleTypes.f_123769_, le.m_20185_(), le.m_20186_() + 1, le.m_20189_(),
                        30, 0.5, 0.5, 0.5, 0.1);
                sl.m_8767_(ParticleTypes.f_123795_, le.m_20185_(), le.m_20186_() + 1, le.m_20189_(),
                        20, 0.4, 0.4, 0.4, 0.05);
                sl.m_5594_(null, le.m_20183_(), SoundEvents.f_11914_,
                        SoundSource.PLAYERS, 1.4f, 0.8f);
            }
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // Runs for both block and entity hits, and for an entity hit it runs after the damage
        // dealt by the base dispatch. The client-side and already-removed checks ensure the
        // explosion happens once, on the server.
        if (!m_9236_().f_46443_ && !m_213877_()) detonate();
    }

    /** 命中后: 不破坏地形的爆炸 + 自毁. */
    private void detonate() {
        // An explosion of radius 1.8 caused by this entity; ExplosionInteraction.NONE leaves
        // blocks intact.
        m_9236_().m_254849_(this, m_20185_(), m_20186_(), m_20189_(), 1.8f, Level.ExplosionInteraction.NONE);
        m_146870_();
    }
}
