// Stand-in for net.minecraft.core.Registry (written from the mod's calls): an id-to-value store, one per registry key.
package net.minecraft.core;

import java.util.*;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements Iterable<T> {
    private static final Map<ResourceLocation, Registry<?>> ALL = new LinkedHashMap<>();
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> ids = new IdentityHashMap<>();

    private Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** The one registry for {@code key}, made on first use. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> Registry<T> of(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) ALL.computeIfAbsent(key.location(), k -> new Registry<>(key));
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /**
     * Registering an id twice replaces the value in this stub, with no freeze or duplicate check;
     * Minecraft's registries reject both.
     */
    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        byId.put(id, value);
        ids.put(value, id);
        return value;
    }

    public synchronized T get(ResourceLocation id) { return id == null ? null : byId.get(id); }
    public synchronized T get(ResourceKey<T> key) { return key == null ? null : byId.get(key.location()); }
    public synchronized ResourceLocation getKey(T value) { return ids.get(value); }
    public synchronized boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }
    public synchronized Set<ResourceLocation> keySet() { return new LinkedHashSet<>(byId.keySet()); }
    public synchronized Set<Map.Entry<ResourceLocation, T>> entrySet() { return new LinkedHashSet<>(byId.entrySet()); }
    @Override public synchronized Iterator<T> iterator() { return new ArrayList<>(byId.values()).iterator(); }

    public T m_6246_(ResourceKey<T> key) { return get(key); } // get(ResourceKey)
    /** getHolder: the keyed entry for {@code key}, if registered. */
    public Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key) {
        T value = get(key);
        return value == null ? Optional.empty() : Optional.of(new Holder.Reference<>(key, value));
    }
    public HolderLookup<T> m_255303_() { return this::m_203636_; } // asLookup
}
