// Stand-in for net.minecraftforge.registries.RegistryObject (written from the mod's calls): a lazy handle on a
// registry entry, filled once the registration events have run.
package net.minecraftforge.registries;

import java.util.Objects;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private final ResourceKey<? extends Registry<?>> registryKey;

    private RegistryObject(ResourceLocation name, ResourceKey<? extends Registry<?>> registryKey) {
        this.name = name;
        this.registryKey = registryKey;
    }

    /**
     * The modid argument is ignored. Unlike Forge's handle, which keeps a value updated by the
     * registry, each get and isPresent here looks the entry up again by name.
     */
    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name, ResourceKey<? extends Registry<T>> registryKey, String modid) {
        return new RegistryObject<>(name, registryKey);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private T lookup() { return (T) Registry.of((ResourceKey) registryKey).get(name); }

    /** The registered value; throws when registration has not run (as Forge does). */
    @Override
    public T get() { return Objects.requireNonNull(lookup(), () -> "Registry Object not present: " + name); }

    public boolean isPresent() { return lookup() != null; }
    public ResourceLocation getId() { return name; }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ResourceKey<T> getKey() { return (ResourceKey<T>) ResourceKey.create((ResourceKey) registryKey, name); }

    @Override public boolean equals(Object o) {
        return o instanceof RegistryObject<?> r && r.name.equals(name) && r.registryKey.equals(registryKey);
    }
    @Override public int hashCode() { return Objects.hash(name, registryKey); }
    @Override public String toString() { return "RegistryObject[" + registryKey.location() + " / " + name + "]"; }
}
