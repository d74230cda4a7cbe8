// Stand-in for net.minecraft.core.Holder (written from the mod's calls): a reference to a registry value,
// with its key when it has one (Reference) or without (Direct).
package net.minecraft.core;

import java.util.Objects;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T m_203334_(); // value
    Optional<ResourceKey<T>> m_203543_(); // unwrapKey

    default T value() { return m_203334_(); }
    default T get() { return m_203334_(); } // Forge's IForgeHolder.get
    /** is(key): this holder's key is {@code key}. */
    default boolean m_203565_(ResourceKey<T> key) { return m_203543_().map(key::equals).orElse(false); }
    /** is(tag): the value, its key or its id is a member of {@code tag}. */
    default boolean m_203656_(TagKey<T> tag) {
        if (tag.contains(m_203334_())) return true;
        return m_203543_().map(k -> tag.contains(k) || tag.contains(k.location())).orElse(false);
    }
    default boolean is(ResourceKey<T> key) { return m_203565_(key); }
    default boolean is(TagKey<T> tag) { return m_203656_(tag); }

    /** A keyed registry entry. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = Objects.requireNonNull(key);
            this.value = value;
        }

        public ResourceKey<T> key() { return key; }
        @Override public T m_203334_() { return value; }
        @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.of(key); }
        @Override public boolean equals(Object o) { return o instanceof Reference<?> r && r.key.equals(key); }
        @Override public int hashCode() { return key.hashCode(); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
