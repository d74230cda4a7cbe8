// Stand-in for net.minecraft.world.entity.ai.attributes.Attribute (written from the mod's calls): a numeric entity
// property (max health, speed...) with a default value and a [min, max] range.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String descriptionId;
    private final double defaultValue;
    private final double min;
    private final double max;

    public Attribute(String descriptionId, double defaultValue, double min, double max) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
    }

    public double m_22082_() { return defaultValue; } // getDefaultValue
    public double m_6740_(double value) { return Double.isNaN(value) ? min : Math.max(min, Math.min(max, value)); } // sanitizeValue

    @Override public String toString() { return descriptionId; }
}
