// Stand-in for net.minecraftforge.registries.DeferredRegister (written from the mod's calls): entries named now,
// created and put in their registry when the RegisterEvent for that registry reaches this register's mod bus.
package net.minecraftforge.registries;

import java.util.*;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {
    /** Every registry key a DeferredRegister was put on a bus for, in first-seen order (read by ModLoader). */
    private static final Set<ResourceKey<? extends Registry<?>>> BUS_KEYS = Collections.synchronizedSet(new LinkedHashSet<>());

    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String modid;
    private final Map<RegistryObject<T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean onBus;
    private boolean registered;

    private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String modid) {
        this.registryKey = registryKey;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry.getRegistryKey(), modid);
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modid) {
        return new DeferredRegister<>(key, modid);
    }

    @SuppressWarnings("unchecked")
    public synchronized <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        if (registered) throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        ResourceLocation id = new ResourceLocation(modid, name);
        RegistryObject<I> object = RegistryObject.create(id, registryKey, modid);
        if (entries.putIfAbsent((RegistryObject<T>) object, supplier) != null) throw new IllegalArgumentException("Duplicate registration " + id);
        return object;
    }

    /** Hooks this register on a mod bus: its entries are created when that bus gets the RegisterEvent of its registry. */
    public void register(IEventBus bus) {
        if (onBus) throw new IllegalStateException("Cannot register DeferredRegister to more than one event bus.");
        onBus = true;
        BUS_KEYS.add(registryKey);
        bus.addListener(EventPriority.NORMAL, false, RegisterEvent.class, this::addEntries);
    }

    private void addEntries(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) return;
        List<Map.Entry<RegistryObject<T>, Supplier<? extends T>>> todo;
        synchronized (this) {
            registered = true;
            todo = new ArrayList<>(entries.entrySet());
        }
        for (Map.Entry<RegistryObject<T>, Supplier<? extends T>> e : todo)
            event.register(registryKey, e.getKey().getId(), () -> e.getValue().get());
    }

    public Collection<RegistryObject<T>> getEntries() { return Collections.unmodifiableSet(entries.keySet()); }

    /** The registry keys some DeferredRegister waits on. */
    public static List<ResourceKey<? extends Registry<?>>> busRegistryKeys() {
        synchronized (BUS_KEYS) {
            return new ArrayList<>(BUS_KEYS);
        }
    }
}
