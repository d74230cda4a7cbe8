// Stand-in for net.minecraft.tags.TagKey (written from the mod's calls): a named tag of a registry.
// Tags are interned (one object per registry + id), and each holds a plain membership set: whoever defines
// vanilla or mod things registers members with add(...) (a value object, its ResourceKey or its id all count),
// and the "is(tag)" checks of blocks, items, biomes, damage sources call contains(...).
package net.minecraft.tags;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class TagKey<T> {
    private static final Map<String, TagKey<?>> INTERNED = new ConcurrentHashMap<>();

    private final ResourceKey<? extends Registry<T>> registry;
    private final ResourceLocation location;
    private final Set<Object> members = ConcurrentHashMap.newKeySet();

    private TagKey(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    /** create: the one tag named {@code location} in {@code registry}. */
    @SuppressWarnings("unchecked")
    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return (TagKey<T>) INTERNED.computeIfAbsent(registry.location() + "#" + location, k -> new TagKey<>(registry, location));
    }
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return m_203882_(registry, location);
    }

    public ResourceLocation location() { return location; }

    /** Adds members (value objects, their ResourceKeys or their ResourceLocation ids); returns this tag. */
    public TagKey<T> add(Object... values) {
        Collections.addAll(members, values);
        return this;
    }
    public boolean remove(Object value) { return members.remove(value); }
    /** Whether {@code value} (a value, a ResourceKey or an id) was registered as a member. */
    public boolean contains(Object value) { return value != null && members.contains(value); }
    /** The live membership set (add and remove work on it). */
    public Set<Object> members() { return members; }

    @Override public String toString() { return "TagKey[" + registry.location() + " / " + location + "]"; }
}
