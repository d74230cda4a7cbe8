// Stand-in for net.minecraft.world.item.trading.MerchantOffer (written from the mod's calls): one trade.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    private final ItemStack baseCostA;
    private final ItemStack costB;
    private final ItemStack result;
    private int uses;
    private final int maxUses;
    private final int xp;
    private final float priceMultiplier;

    public MerchantOffer(ItemStack costA, ItemStack costB, ItemStack result, int uses, int maxUses, int xp, float priceMultiplier) {
        this.baseCostA = costA;
        this.costB = costB;
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
        this.xp = xp;
        this.priceMultiplier = priceMultiplier;
    }

    /**
     * Returns the stored stack itself, while Minecraft's getCostA returns a copy adjusted for
     * demand and special price.
     */
    public ItemStack m_45352_() { return baseCostA; } // getCostA
    public ItemStack m_45364_() { return costB; } // getCostB
    public ItemStack m_45370_() { return result.m_41777_(); } // assemble
    public boolean m_45380_() { return uses >= maxUses; } // isOutOfStock
    public void m_45374_() { uses++; } // increaseUses
    public void m_45381_() { uses = maxUses; } // setToOutOfStock
}
