// Stand-in for net.minecraft.world.item.SwordItem (written from the mod's calls): a tiered melee weapon.
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;

public class SwordItem extends Item {
    private final Tier tier;
    private final float attackDamage;
    private final float attackSpeed;

    public SwordItem(Tier tier, int attackDamage, float attackSpeed, Properties properties) {
        super(properties.maxDamage == 0 ? properties.m_41503_(tier.m_6609_()) : properties);
        this.tier = tier;
        this.attackDamage = attackDamage + tier.m_6631_();
        this.attackSpeed = attackSpeed;
    }

    public float m_43299_() { return attackDamage; } // getDamage: what a hit adds to the wielder's attack damage
}
