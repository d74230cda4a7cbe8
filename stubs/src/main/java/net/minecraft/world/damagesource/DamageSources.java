// Stand-in for net.minecraft.world.damagesource.DamageSources (written from the mod's calls): the factory of damage
// sources each level holds (level.damageSources(), entity.damageSources()).
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class DamageSources {
    public DamageSources() {
    }

    /**
     * The argument is ignored. Minecraft builds its sources from the registry access it is given.
     */
    public DamageSources(Object registryAccess) {
        this();
    }

    public DamageSource m_269079_(ResourceKey<DamageType> key) { return new DamageSource(key); } // source
    public DamageSource m_268998_(ResourceKey<DamageType> key, @Nullable Entity entity) { return new DamageSource(key, entity); } // source
    public DamageSource m_269298_(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing) { return new DamageSource(key, direct, causing); } // source

    /**
     * Each call makes a new DamageSource. Minecraft returns one source built once per
     * DamageSources, so comparing these by identity behaves differently.
     */
    public DamageSource m_269548_() { return m_269079_(DamageTypes.LIGHTNING_BOLT); } // lightningBolt
    public DamageSource m_269549_() { return m_269079_(DamageTypes.ON_FIRE); } // onFire
    public DamageSource m_269047_() { return m_269079_(DamageTypes.HOT_FLOOR); } // hotFloor
    public DamageSource m_269063_() { return m_269079_(DamageTypes.DROWN); } // drown
    public DamageSource m_268989_() { return m_269079_(DamageTypes.FALL); } // fall
    public DamageSource m_269341_() { return m_269079_(DamageTypes.f_268724_); } // fellOutOfWorld
    public DamageSource m_269264_() { return m_269079_(DamageTypes.GENERIC); } // generic
    public DamageSource m_269425_() { return m_269079_(DamageTypes.MAGIC); } // magic
    public DamageSource m_269251_() { return m_269079_(DamageTypes.WITHER); } // wither
    public DamageSource m_269109_() { return m_269079_(DamageTypes.FREEZE); } // freeze
    public DamageSource m_269333_(LivingEntity mob) { return m_268998_(DamageTypes.MOB_ATTACK, mob); } // mobAttack
    public DamageSource m_269075_(Player player) { return m_268998_(DamageTypes.PLAYER_ATTACK, player); } // playerAttack
    public DamageSource m_269390_(Entity thrown, @Nullable Entity owner) { return m_269298_(DamageTypes.THROWN, thrown, owner); } // thrown
}
