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

    public ItemStack m_45352_() { return baseCostA; } // getCostA
    public ItemStack m_45364_() { return costB; } // getCostB
    public ItemStack m_45368_() { return result; } // getResult
    public ItemStack m_45370_() { return result.m_41777_(); } // assemble
    public int m_45371_() { return uses; } // getUses
    public int m_45373_() { return maxUses; } // getMaxUses
    public int m_45379_() { return xp; } // getXp
    public float m_45378_() { return priceMultiplier; } // getPriceMultiplier
    public boolean m_45380_() { return uses >= maxUses; } // isOutOfStock
    public void m_45374_() { uses++; } // increaseUses
    public void m_45381_() { uses = maxUses; } // setToOutOfStock
    public void m_45372_() { uses = 0; } // resetUses

    /** Whether the two offered stacks pay for this trade. */
    public boolean m_45355_(ItemStack a, ItemStack b) { // satisfiedBy
        return pays(a, baseCostA) && pays(b, costB);
    }

    private static boolean pays(ItemStack offered, ItemStack cost) {
        return cost.m_41619_() ? offered.m_41619_() : offered.m_150930_(cost.m_41720_()) && offered.m_41613_() >= cost.m_41613_();
    }
}
