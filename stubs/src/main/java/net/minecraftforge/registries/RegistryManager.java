// Stand-in for net.minecraftforge.registries.RegistryManager: hands out the Forge view of any registry key.
package net.minecraftforge.registries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Creates a view for any key on first request, unlike Forge's RegistryManager, which only knows
 * registries it has made.
 */
public class RegistryManager {
    private static final Map<ResourceLocation, IForgeRegistry<?>> VIEWS = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <V> IForgeRegistry<V> get(ResourceKey<? extends Registry<V>> key) {
        return (IForgeRegistry<V>) VIEWS.computeIfAbsent(key.location(), k -> new ForgeRegistry<>(key));
    }
}
