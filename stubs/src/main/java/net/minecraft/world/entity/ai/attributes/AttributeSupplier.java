// Stand-in for net.minecraft.world.entity.ai.attributes.AttributeSupplier (written from the mod's calls): the
// attributes (and their base values) an entity type starts with.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

public class AttributeSupplier {
    private final Map<Attribute, Double> values;

    AttributeSupplier(Map<Attribute, Double> values) {
        this.values = new LinkedHashMap<>(values);
    }

    public Map<Attribute, Double> values() { return values; }

    /** A fresh instance of the attribute at this supplier's base value (null when the type lacks it). */
    public AttributeInstance m_22250_(Attribute a) { // createInstance
        Double v = values.get(a);
        if (v == null) return null;
        AttributeInstance inst = new AttributeInstance(a);
        inst.m_22100_(v);
        return inst;
    }

    public static Builder m_22244_() { return new Builder(); } // builder

    public static class Builder {
        private final Map<Attribute, Double> values = new LinkedHashMap<>();

        public Builder m_22266_(Attribute a) { values.put(a, a.m_22082_()); return this; } // add
        public Builder m_22268_(Attribute a, double base) { values.put(a, base); return this; } // add
        public Builder add(Attribute a, double base) { return m_22268_(a, base); }
        public AttributeSupplier m_22265_() { return new AttributeSupplier(values); } // build
        public AttributeSupplier build() { return m_22265_(); }
    }
}
