// Stand-in for com.mojang.blaze3d.platform.InputConstants (written from the mod's calls): key kinds and key identities.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class InputConstants {
    /** Where a key code comes from. */
    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public Key m_84895_(int value) { // getOrCreate
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    /** One key: its kind and code. */
    public static final class Key {
        private final Type type;
        private final int value;

        Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type m_84868_() { // getType
            return type;
        }

        public int m_84873_() { // getValue
            return value;
        }

        /**
         * Only letters, digits, space and left shift get names here; other codes give names like
         * key.keyboard.257 or key.mouse.0, where the game gives key.keyboard.enter and
         * key.mouse.left.
         */
        public String m_84874_() { // getName: "key.keyboard.r", "key.keyboard.space", "key.keyboard.left.shift"; else by code
            if (type == Type.KEYSYM && (value >= 'A' && value <= 'Z' || value >= '0' && value <= '9'))
                return type.prefix + "." + Character.toLowerCase((char) value);
            if (type == Type.KEYSYM && (value == 32 || value == 340)) return type.prefix + (value == 32 ? ".space" : ".left.shift");
            return type.prefix + "." + value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.type == type && k.value == value;
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, value);
        }

        @Override
        public String toString() {
            return m_84874_();
        }
    }
}
