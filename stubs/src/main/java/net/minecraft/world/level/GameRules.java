// Stand-in for net.minecraft.world.level.GameRules (written from the mod's calls): named rules registered once
// (with a type that makes the default value) and one live value per rule in each GameRules instance.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    private static final Map<Key<?>, Type<?>> TYPES = new LinkedHashMap<>();
    private final Map<Key<?>, Value<?>> values = new LinkedHashMap<>();

    /** Vanilla rules the stand-in level itself reads. */
    public static final Key<BooleanValue> RULE_MOBGRIEFING = m_46189_("mobGriefing", Category.MOBS, BooleanValue.m_46250_(true));
    public static final Key<BooleanValue> RULE_DAYLIGHT = m_46189_("doDaylightCycle", Category.UPDATES, BooleanValue.m_46250_(true));

    public GameRules() {
        synchronized (TYPES) {
            TYPES.keySet().forEach(this::m_46170_);
        }
    }

    /** register: a new rule with its category and type (default value). */
    public static <T extends Value<T>> Key<T> m_46189_(String name, Category category, Type<T> type) {
        Key<T> key = new Key<>(name, category);
        synchronized (TYPES) {
            if (TYPES.containsKey(key)) throw new IllegalStateException("Duplicate game rule registration for " + name);
            TYPES.put(key, type);
        }
        return key;
    }

    /** All registered rules, in registration order. */
    public static Map<Key<?>, Type<?>> registered() {
        synchronized (TYPES) {
            return new LinkedHashMap<>(TYPES);
        }
    }

    /** getRule: the live value of this rule here (made from its default on first use). */
    @SuppressWarnings("unchecked")
    public synchronized <T extends Value<T>> T m_46170_(Key<T> key) {
        // An unregistered key throws here, and a rule registered after this instance was built is
        // made on first use. Minecraft's getRule just looks up the map it filled at construction,
        // so in both cases it gives null.
        return (T) values.computeIfAbsent(key, k -> {
            Type<?> type;
            synchronized (TYPES) {
                type = TYPES.get(k);
            }
            if (type == null) throw new IllegalArgumentException("Unknown game rule " + k);
            return type.factory.get();
        });
    }

    public boolean m_46207_(Key<BooleanValue> key) { return m_46170_(key).m_46223_(); } // getBoolean
    public int m_46215_(Key<IntegerValue> key) { return m_46170_(key).m_46288_(); } // getInt

    /** The rule named {@code name}, or null. */
    @Nullable
    public Value<?> byName(String name) {
        for (Key<?> key : registered().keySet()) if (key.name.equals(name)) return m_46170_((Key) key);
        return null;
    }

    /** createTag: every rule value as a string. */
    public CompoundTag m_46163_() {
        CompoundTag tag = new CompoundTag();
        for (Key<?> key : registered().keySet()) tag.m_128359_(key.name, m_46170_((Key) key).serialize());
        return tag;
    }

    /** Reads values written by {@link #m_46163_()}. */
    public void load(CompoundTag tag) {
        for (Key<?> key : registered().keySet()) {
            if (tag.m_128441_(key.name)) m_46170_((Key) key).deserialize(tag.m_128461_(key.name));
        }
    }

    public enum Category { PLAYER, MOBS, SPAWNING, DROPS, UPDATES, CHAT, MISC }

    public static final class Key<T extends Value<T>> {
        final String name;
        private final Category category;

        Key(String name, Category category) {
            this.name = name;
            this.category = category;
        }

        public String m_46328_() { return name; } // getId
        @Override public String toString() { return name; }
        @Override public boolean equals(Object o) { return o instanceof Key<?> k && k.name.equals(name); }
        @Override public int hashCode() { return name.hashCode(); }
    }

    public static final class Type<T extends Value<T>> {
        final Supplier<T> factory;

        Type(Supplier<T> factory) {
            this.factory = factory;
        }
    }

    public abstract static class Value<T extends Value<T>> {
        public abstract String serialize();
        public abstract void deserialize(String text);
        @Override public String toString() { return serialize(); }
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        BooleanValue(boolean value) {
            this.value = value;
        }

        public static Type<BooleanValue> m_46250_(boolean def) { return new Type<>(() -> new BooleanValue(def)); } // create
        public boolean m_46223_() { return value; } // get
        /**
         * The server argument is ignored in this stub. Minecraft's set also passes it to the
         * rule's change callback, and IntegerValue's set below is the same.
         */
        public void m_46246_(boolean value, @Nullable MinecraftServer server) { this.value = value; } // set
        @Override public String serialize() { return Boolean.toString(value); }
        @Override public void deserialize(String text) { value = Boolean.parseBoolean(text); }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        IntegerValue(int value) {
            this.value = value;
        }

        public static Type<IntegerValue> m_46312_(int def) { return new Type<>(() -> new IntegerValue(def)); } // create
        public int m_46288_() { return value; } // get
        public void m_151489_(int value, @Nullable MinecraftServer server) { this.value = value; } // set
        @Override public String serialize() { return Integer.toString(value); }
        @Override public void deserialize(String text) {
            // Bad text keeps the current value, and spaces are trimmed first. Minecraft's parsing
            // sets 0 for text it cannot read.
            try {
                value = Integer.parseInt(text.trim());
            } catch (NumberFormatException ignored) {
                // keep the current value
            }
        }
    }
}
