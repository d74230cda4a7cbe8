// Stand-in for net.minecraft.world.item.ItemCooldowns (written from the mod's calls): per-item use cooldowns.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, int[]> cooldowns = new HashMap<>(); // item -> {start, end}
    private int tickCount;

    public void m_41524_(Item item, int ticks) { // addCooldown
        if (ticks <= 0) cooldowns.remove(item);
        else cooldowns.put(item, new int[]{tickCount, tickCount + ticks});
    }

    public boolean m_41519_(Item item) { return cooldowns.containsKey(item); } // isOnCooldown

    public void m_41518_() { // tick
        tickCount++;
        cooldowns.values().removeIf(c -> c[1] <= tickCount);
    }

    public void m_41527_(Item item) { cooldowns.remove(item); } // removeCooldown
}
