// Stand-in for net.minecraftforge.registries.ForgeRegistry: an IForgeRegistry over the one net.minecraft.core.Registry
// of its key, so vanilla entries and the mod's deferred ones are found alike.
package net.minecraftforge.registries;

import java.util.*;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;
    private final Registry<V> registry;

    @SuppressWarnings("unchecked")
    ForgeRegistry(ResourceKey<? extends Registry<V>> key) {
        this.key = (ResourceKey<Registry<V>>) key;
        this.registry = Registry.of(key);
    }

    @Override public ResourceKey<Registry<V>> getRegistryKey() { return key; }
    /**
     * A name with no namespace becomes minecraft:name here, whereas Forge gives it the namespace
     * of the mod being loaded.
     */
    @Override public void register(String name, V value) { register(new ResourceLocation(name), value); }
    @Override public void register(ResourceLocation name, V value) { registry.register(name, value); }
    @Override public boolean containsKey(ResourceLocation name) { return registry.containsKey(name); }
    @Override public boolean isEmpty() { return registry.keySet().isEmpty(); }
    @Override public V getValue(ResourceLocation name) { return registry.get(name); }
    @Override public ResourceLocation getKey(V value) { return registry.getKey(value); }
    @Override public Set<ResourceLocation> getKeys() { return registry.keySet(); }
    @Override public Set<Map.Entry<ResourceKey<V>, V>> getEntries() {
        Set<Map.Entry<ResourceKey<V>, V>> out = new LinkedHashSet<>();
        for (Map.Entry<ResourceLocation, V> e : registry.entrySet())
            out.add(new AbstractMap.SimpleImmutableEntry<>(ResourceKey.create(key, e.getKey()), e.getValue()));
        return out;
    }
    @Override public Iterator<V> iterator() { return registry.iterator(); }
    @Override public String toString() { return "ForgeRegistry[" + key.location() + "]"; }
}
