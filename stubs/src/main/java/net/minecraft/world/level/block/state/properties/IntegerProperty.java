// Stand-in for net.minecraft.world.level.block.state.properties.IntegerProperty (written from the mod's calls).
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IntegerProperty extends net.minecraft.world.level.block.state.properties.Property<java.lang.Integer> {
    private final List<Integer> values;
    private final int min, max;

    protected IntegerProperty(String name, int min, int max) {
        super(name, Integer.class);
        if (min < 0 || max <= min) throw new IllegalArgumentException("Bad range for " + name + ": " + min + ".." + max);
        this.min = min;
        this.max = max;
        List<Integer> v = new ArrayList<>();
        for (int i = min; i <= max; i++) v.add(i);
        this.values = Collections.unmodifiableList(v);
    }

    public static IntegerProperty create(String name, int min, int max) { return new IntegerProperty(name, min, max); }
    public static IntegerProperty m_61631_(String name, int min, int max) { return create(name, min, max); } // create

    @Override public List<Integer> getPossibleValues() { return values; }
    @Override public String getName(Integer value) { return value.toString(); }
}
