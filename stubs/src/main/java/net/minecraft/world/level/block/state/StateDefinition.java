// Stand-in for net.minecraft.world.level.block.state.StateDefinition (written from the mod's calls): the properties
// of an owner (a block) and its states, one interned state object per combination of property values.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    /** Makes the state object for an owner and a full map of property values. */
    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values, StateDefinition<O, S> definition);
    }

    private final O owner;
    private final List<Property<?>> properties;
    private final Factory<O, S> factory;
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new ConcurrentHashMap<>();
    private final S any;

    private StateDefinition(O owner, List<Property<?>> properties, Factory<O, S> factory) {
        this.owner = owner;
        this.properties = Collections.unmodifiableList(new ArrayList<>(properties));
        this.factory = factory;
        Map<Property<?>, Comparable<?>> first = new LinkedHashMap<>();
        for (Property<?> p : properties) first.put(p, p.getPossibleValues().get(0));
        this.any = state(first);
    }

    /** The state with each property at its first value. */
    public S any() { return any; }
    public S m_61090_() { return any(); } // any

    /** The property of this definition with the given name, or null. */
    public Property<?> getProperty(String name) {
        for (Property<?> p : properties) if (p.getName().equals(name)) return p;
        return null;
    }

    /** The one state object for exactly these values (all properties of this definition must be present). */
    public S state(Map<Property<?>, Comparable<?>> values) {
        Map<Property<?>, Comparable<?>> key = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        return states.computeIfAbsent(key, k -> factory.create(owner, k, this));
    }

    public static class Builder<O, S> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) { this.owner = owner; }

        public Builder<O, S> add(Property<?>... props) {
            for (Property<?> p : props) {
                if (properties.containsKey(p.getName()) && properties.get(p.getName()) != p)
                    throw new IllegalArgumentException("Duplicate property name " + p.getName() + " in " + owner);
                properties.put(p.getName(), p);
            }
            return this;
        }
        public Builder<O, S> m_61104_(Property<?>... props) { return add(props); } // add

        public StateDefinition<O, S> create(Factory<O, S> factory) {
            return new StateDefinition<>(owner, new ArrayList<>(properties.values()), factory);
        }
    }

    @Override public String toString() { return "StateDefinition{" + owner + ", " + properties + "}"; }
}
