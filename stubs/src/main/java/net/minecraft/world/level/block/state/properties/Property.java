// Stand-in for net.minecraft.world.level.block.state.properties.Property (written from the mod's calls):
// a named block-state property with a fixed, ordered set of possible values.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public abstract class Property<T extends java.lang.Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String getName() { return name; }
    public Class<T> getValueClass() { return clazz; }
    /** All values this property can take, in their order (the first is the default). */
    public abstract List<T> getPossibleValues();
    /** The serialized name of one value (as in "facing=north"). */
    public abstract String getName(T value);

    /** The value with this serialized name, if any. */
    public Optional<T> getValue(String serialized) {
        for (T v : getPossibleValues()) if (getName(v).equals(serialized)) return Optional.of(v);
        return Optional.empty();
    }

    /** Accepts only values of this property (used by BlockState.setValue). */
    public boolean isPossible(Object value) {
        return clazz.isInstance(value) && getPossibleValues().contains(clazz.cast(value));
    }

    public Collection<T> values() { return getPossibleValues(); }

    @Override public String toString() { return name + getPossibleValues(); }
}
