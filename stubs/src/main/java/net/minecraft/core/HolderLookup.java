// Stand-in for net.minecraft.core.HolderLookup (written from the mod's calls): finds a registry's entries by key.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

@FunctionalInterface
public interface HolderLookup<T> {
    Optional<Holder.Reference<T>> m_254902_(ResourceKey<T> key); // get

}
