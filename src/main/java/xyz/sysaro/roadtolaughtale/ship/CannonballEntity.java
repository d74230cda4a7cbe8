/*
 * A ship cannon projectile that skips the ship it was fired from, hits ships and their parts
 * harder than other entities, and explodes where it lands. The firing ship's UUID is kept in
 * shipId, saved under the "Ship" tag, and checked by isOwnShip inside m_5603_. On the server the
 * ball is discarded when it enters water, when its f_19797_ counter passes 200, or after it
 * explodes.
 */
package xyz.sysaro.roadtolaughtale.ship;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import xyz.sysaro.roadtolaughtale.init.RTLEntities;
import xyz.sysaro.roadtolaughtale.init.RTLGameRules;
import xyz.sysaro.roadtolaughtale.init.RTLItems;

public class CannonballEntity extends ThrowableItemProjectile {

    private static final float SHIP_DAMAGE = 30.0F;
    private static final float MOB_DAMAGE = 10.0F;

    /**
     * Null when the type-and-level constructor built the ball and no "Ship" tag was loaded;
     * isOwnShip is then false for every entity.
     */
    @Nullable private UUID shipId;

    public CannonballEntity(EntityType<? extends CannonballEntity> type, Level level) {
        super(type, level);
    }

    /** Boulet tiré depuis {@code ship} par {@code shooter} : il ignore ce navire. */
    public CannonballEntity(Level level, LivingEntity shooter, ShipEntity ship) {
        super((EntityType<? extends CannonballEntity>) RTLEntities.CANNONBALL.get(), shooter, level);
        this.shipId = ship.m_20148_();
    }

    @Override
    protected Item m_7881_() {
        return RTLItems.CANNONBALL.get();
    }

    @Override
    protected float m_7139_() {
        return 0.045F;
    }

    private boolean isOwnShip(Entity entity) {
        if (shipId == null) return false;
        // A ShipPart resolves to its parent and any other entity goes through m_20201_, so a hit
        // on a ship's parts is compared against the ship's own UUID.
        Entity root = entity instanceof ShipPart part ? part.getParent() : entity.m_20201_();
        return shipId.equals(root.m_20148_());
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        // The own-ship check runs first, so the firing ship is excluded whatever the superclass
        // would allow.
        return !isOwnShip(entity) && super.m_5603_(entity);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // When f_46443_ is set, the ball only spawns a trail particle; water impact and lifetime
        // are handled below, in the branch that casts the level to ServerLevel.
        if (m_9236_().f_46443_) {
            m_9236_().m_7106_(ParticleTypes.f_123762_, m_20185_(), m_20186_() + 0.1, m_20189_(), 0, 0.01, 0);
            return;
        }
        if (m_20069_()) {
            ServerLevel server = (ServerLevel) m_9236_();
            server.m_8767_(ParticleTypes.f_123769_, m_20185_(), m_20186_() + 0.5, m_20189_(), 40, 0.6, 0.3, 0.6, 0.3);
            server.m_8767_(ParticleTypes.f_123795_, m_20185_(), m_20186_(), m_20189_(), 15, 0.4, 0.4, 0.4, 0.1);
            server.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_11917_,
                    SoundSource.NEUTRAL, 1.5F, 0.7F);
            m_146870_();
        } else if (f_19797_ > 200) {
            m_146870_();
        }
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);
        Entity target = result.m_82443_();
        boolean ship = target instanceof ShipEntity || target instanceof ShipPart;
        // Ships and ShipPart hits take SHIP_DAMAGE (30); every other entity takes MOB_DAMAGE (10).
        target.m_6469_(m_269291_().m_269390_(this, m_19749_()), ship ? SHIP_DAMAGE : MOB_DAMAGE);
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // Skips the explosion when f_46443_ is set or when m_213877_ reports the ball already
        // removed.
        if (m_9236_().f_46443_ || m_213877_()) return;
        // The SHIP_CANNONS_BREAK_BLOCKS rule, read with a default of false, selects TNT
        // interaction; otherwise NONE is used, so the 1.6F blast leaves blocks intact.
        Level.ExplosionInteraction mode = RTLGameRules.bool(m_9236_(), RTLGameRules.SHIP_CANNONS_BREAK_BLOCKS, false)
                ? Level.ExplosionInteraction.TNT : Level.ExplosionInteraction.NONE;
        m_9236_().m_254849_(this, m_20185_(), m_20186_(), m_20189_(), 1.6F, mode);
        m_146870_();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (shipId != null) tag.m_128362_("Ship", shipId);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A tag without "Ship" resets shipId to null instead of keeping an earlier value.
        shipId = tag.m_128403_("Ship") ? tag.m_128342_("Ship") : null;
    }
}
