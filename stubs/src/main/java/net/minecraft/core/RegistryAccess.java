// Stand-in for net.minecraft.core.RegistryAccess (written from the mod's calls): access to the registries by key.
// GLOBAL looks every registry up in the stand-in's one store (Registry.of), which a level can hand out.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess {
    <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<E>> key); // registry

    RegistryAccess GLOBAL = new RegistryAccess() {
        @Override public <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<E>> key) {
            return Optional.of(Registry.of(key));
        }
    };
}
