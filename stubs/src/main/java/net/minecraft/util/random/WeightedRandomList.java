// Stand-in for net.minecraft.util.random.WeightedRandomList (written from the mod's calls).
package net.minecraft.util.random;

public class WeightedRandomList<E> {
}
