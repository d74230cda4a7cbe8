// Stand-in for net.minecraft.world.item.ArmorMaterial (written from the mod's calls): an armour material.
package net.minecraft.world.item;

public interface ArmorMaterial {
    int m_266425_(ArmorItem.Type type); // getDurabilityForType
    int m_7366_(ArmorItem.Type type); // getDefenseForType
    int m_6646_(); // getEnchantmentValue
    String m_6082_(); // getName
    float m_6651_(); // getToughness
    float m_6649_(); // getKnockbackResistance
}
