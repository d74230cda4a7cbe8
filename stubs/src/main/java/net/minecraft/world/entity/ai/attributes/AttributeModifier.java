// Stand-in for net.minecraft.world.entity.ai.attributes.AttributeModifier (written from the mod's calls): a change
// applied to an attribute's base value (added, or multiplying the base or the total).
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;

/**
 * An id-identified change to an attribute that saves to and loads from a tag.
 */
public class AttributeModifier {
    public enum Operation {
        ADDITION, MULTIPLY_BASE, MULTIPLY_TOTAL;

        public int m_22235_() { return ordinal(); } // toValue
        public static Operation m_22236_(int id) { return values()[id]; } // fromValue
    }

    private final UUID id;
    private final String name;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(UUID id, String name, double amount, Operation operation) {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.operation = operation;
    }

    public AttributeModifier(String name, double amount, Operation operation) {
        this(UUID.randomUUID(), name, amount, operation);
    }

    public UUID m_22209_() { return id; } // getId
    public String m_22214_() { return name; } // getName
    public double m_22218_() { return amount; } // getAmount
    public Operation m_22217_() { return operation; } // getOperation

    public CompoundTag m_22219_() { // save
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", name);
        tag.m_128347_("Amount", amount);
        tag.m_128405_("Operation", operation.m_22235_());
        tag.m_128362_("UUID", id);
        return tag;
    }

    /**
     * A bad tag throws here, where Minecraft logs a warning and returns null.
     */
    public static AttributeModifier m_22212_(CompoundTag tag) { // load
        return new AttributeModifier(tag.m_128342_("UUID"), tag.m_128461_("Name"), tag.m_128459_("Amount"),
                Operation.m_22236_(tag.m_128451_("Operation")));
    }

    @Override public boolean equals(Object o) { return o instanceof AttributeModifier m && m.id.equals(id); }
    @Override public int hashCode() { return id.hashCode(); }
    @Override public String toString() { return "AttributeModifier{" + amount + ", " + operation + ", " + name + ", " + id + "}"; }
}
