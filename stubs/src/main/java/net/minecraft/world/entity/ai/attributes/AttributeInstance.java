// Stand-in for net.minecraft.world.entity.ai.attributes.AttributeInstance (written from the mod's calls): one
// attribute of one entity: its base value and modifiers, and the value computed from them.
package net.minecraft.world.entity.ai.attributes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * One attribute's base value and modifiers, with the value computed from them. The value is
 * recomputed on every call and changes notify nothing, whereas Minecraft caches it and reports
 * changes to the owning attribute map for syncing.
 */
public class AttributeInstance {
    private final Attribute attribute;
    private double baseValue;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Set<UUID> permanent = new LinkedHashSet<>();

    public AttributeInstance(Attribute attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.m_22082_();
    }

    public Attribute m_22099_() { return attribute; } // getAttribute
    public double m_22115_() { return baseValue; } // getBaseValue
    public void m_22100_(double value) { baseValue = value; } // setBaseValue

    public void m_22118_(AttributeModifier m) { // addTransientModifier
        if (modifiers.putIfAbsent(m.m_22209_(), m) != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
    }

    public void m_22125_(AttributeModifier m) { // addPermanentModifier
        m_22118_(m);
        permanent.add(m.m_22209_());
    }

    public void m_22120_(UUID id) { // removeModifier
        modifiers.remove(id);
        permanent.remove(id);
    }

    /** getValue: base, plus the additions, times (1 + sum of base multipliers), times each (1 + total multiplier). */
    public double m_22135_() {
        double value = baseValue;
        Collection<AttributeModifier> all = new ArrayList<>(modifiers.values());
        for (AttributeModifier m : all) if (m.m_22217_() == AttributeModifier.Operation.ADDITION) value += m.m_22218_();
        double result = value;
        for (AttributeModifier m : all) if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_BASE) result += value * m.m_22218_();
        for (AttributeModifier m : all) if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) result *= 1.0 + m.m_22218_();
        return attribute.m_6740_(result);
    }

    public CompoundTag m_22136_() { // save: base value and permanent modifiers
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", String.valueOf(Attributes.idOf(attribute)));
        tag.m_128347_("Base", baseValue);
        ListTag list = new ListTag();
        for (UUID id : permanent) list.add(modifiers.get(id).m_22219_());
        tag.m_128365_("Modifiers", list);
        return tag;
    }

    public void m_22152_(CompoundTag tag) { // load
        baseValue = tag.m_128459_("Base");
        ListTag list = tag.m_128437_("Modifiers", 10);
        for (int i = 0; i < list.size(); i++) {
            AttributeModifier m = AttributeModifier.m_22212_(list.m_128728_(i));
            m_22120_(m.m_22209_());
            m_22125_(m);
        }
    }
}
