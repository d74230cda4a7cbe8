// Stand-in for net.minecraft.world.entity.ai.attributes.Attributes (written from the mod's calls): the vanilla attributes.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

public class Attributes {
    /** Every attribute below by its id ("generic.max_health"), for loading saved attributes. */
    public static final Map<String, Attribute> BY_ID = new LinkedHashMap<>();

    public static final Attribute f_22276_ = reg("generic.max_health", 20, 1, 1024); // MAX_HEALTH
    public static final Attribute f_22277_ = reg("generic.follow_range", 32, 0, 2048); // FOLLOW_RANGE
    public static final Attribute f_22278_ = reg("generic.knockback_resistance", 0, 0, 1); // KNOCKBACK_RESISTANCE
    public static final Attribute f_22279_ = reg("generic.movement_speed", 0.7, 0, 1024); // MOVEMENT_SPEED
    public static final Attribute f_22280_ = reg("generic.flying_speed", 0.4, 0, 1024); // FLYING_SPEED
    public static final Attribute f_22281_ = reg("generic.attack_damage", 2, 0, 2048); // ATTACK_DAMAGE
    public static final Attribute f_22282_ = reg("generic.attack_knockback", 0, 0, 5); // ATTACK_KNOCKBACK
    public static final Attribute f_22283_ = reg("generic.attack_speed", 4, 0, 1024); // ATTACK_SPEED
    public static final Attribute f_22284_ = reg("generic.armor", 0, 0, 30); // ARMOR
    public static final Attribute f_22285_ = reg("generic.armor_toughness", 0, 0, 20); // ARMOR_TOUGHNESS
    public static final Attribute f_22286_ = reg("generic.luck", 0, -1024, 1024); // LUCK

    private static Attribute reg(String id, double def, double min, double max) {
        Attribute a = new Attribute("attribute.name." + id, def, min, max);
        BY_ID.put(id, a);
        return a;
    }

    /** The id an attribute is saved under, or null for one not listed here. */
    public static String idOf(Attribute attribute) {
        for (Map.Entry<String, Attribute> e : BY_ID.entrySet()) if (e.getValue() == attribute) return e.getKey();
        return null;
    }
}
