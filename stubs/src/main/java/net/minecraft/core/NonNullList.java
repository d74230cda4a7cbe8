// Stand-in for net.minecraft.core.NonNullList (written from the mod's calls): a list refusing null elements;
// withSize makes a list of fixed length filled with the default value.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

public class NonNullList<E> extends ArrayList<E> {
    private final E defaultValue;

    private NonNullList(E defaultValue) { this.defaultValue = defaultValue; }

    public static <E> NonNullList<E> m_122779_() { return new NonNullList<>(null); } // create
    public static <E> NonNullList<E> m_122780_(int size, E defaultValue) { // withSize
        Objects.requireNonNull(defaultValue);
        NonNullList<E> list = new NonNullList<>(defaultValue);
        list.addAll(Collections.nCopies(size, defaultValue));
        return list;
    }

    @Override public E set(int index, E element) { return super.set(index, Objects.requireNonNull(element)); }
    @Override public boolean add(E element) { return super.add(Objects.requireNonNull(element)); }
    @Override public void add(int index, E element) { super.add(index, Objects.requireNonNull(element)); }
    /** clear: a fixed-size list is refilled with its default value, a growable one emptied. */
    @Override public void clear() {
        if (defaultValue == null) super.clear();
        else for (int i = 0; i < size(); i++) super.set(i, defaultValue);
    }
}
