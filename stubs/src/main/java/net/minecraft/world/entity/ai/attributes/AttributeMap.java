// Stand-in for net.minecraft.world.entity.ai.attributes.AttributeMap: the attribute instances of one living entity,
// made from its type's AttributeSupplier.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class AttributeMap {
    private final AttributeSupplier supplier;
    private final Map<Attribute, AttributeInstance> instances = new LinkedHashMap<>();

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
        for (Attribute a : supplier.values().keySet()) instances.put(a, supplier.m_22250_(a));
    }

    /** getInstance. An attribute the type's supplier lacks is added at its default value (vanilla would give null). */
    public AttributeInstance m_22146_(Attribute a) {
        return instances.computeIfAbsent(a, AttributeInstance::new);
    }

    public double m_22181_(Attribute a) { return m_22146_(a).m_22135_(); } // getValue
    public Collection<AttributeInstance> all() { return instances.values(); }

    public ListTag m_22180_() { // save
        ListTag list = new ListTag();
        for (AttributeInstance inst : instances.values()) if (Attributes.idOf(inst.m_22099_()) != null) list.add(inst.m_22136_());
        return list;
    }

    public void m_22168_(ListTag list) { // load
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            Attribute a = Attributes.BY_ID.get(tag.m_128461_("Name"));
            if (a != null) m_22146_(a).m_22152_(tag);
        }
    }
}
