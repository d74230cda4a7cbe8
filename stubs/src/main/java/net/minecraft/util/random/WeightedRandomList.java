// Stand-in for net.minecraft.util.random.WeightedRandomList (written from the mod's calls): a fixed list of entries.
package net.minecraft.util.random;

import java.util.List;

/**
 * Entries can't be read or drawn here; Minecraft's list offers getRandom and unwrap.
 */
public class WeightedRandomList<E> {
    private final List<E> items;

    private WeightedRandomList(List<E> items) { this.items = List.copyOf(items); }

    /** create: the empty list. */
    public static <E> WeightedRandomList<E> m_146332_() { return new WeightedRandomList<>(List.of()); }
}
