package xyz.sysaro.roadtolaughtale.items;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;

/**
 * The mod's armour materials. The name gives the default armour texture
 * ({@code roadtolaughtale:textures/models/armor/<name>_layer_1.png}); the straw hat draws
 * Mine Mine no Mi's own model and texture instead.
 */
public enum RTLArmorMaterials implements ArmorMaterial {
    /** Luffy's hat: little armour, much enchantability. */
    STRAW_HAT("straw_hat", 40, new int[]{1, 2, 3, 2}, 25, 0.0F, 0.0F),
    /** Roger's coat: better than netherite. */
    PIRATE_KING("pirate_king", 45, new int[]{3, 7, 9, 4}, 20, 3.5F, 0.15F);

    /** Base durability per piece, in {@link ArmorItem.Type} order (helmet, chestplate, leggings, boots). */
    private static final int[] BASE_DURABILITY = {11, 16, 15, 13};

    private final String name;
    private final int durabilityMultiplier;
    /** Defence per piece, in {@link ArmorItem.Type} order. */
    private final int[] defense;
    private final int enchantability;
    private final float toughness;
    private final float knockbackResistance;

    RTLArmorMaterials(String name, int durabilityMultiplier, int[] defense, int enchantability,
                      float toughness, float knockbackResistance) {
        this.name = name;
        this.durabilityMultiplier = durabilityMultiplier;
        this.defense = defense;
        this.enchantability = enchantability;
        this.toughness = toughness;
        this.knockbackResistance = knockbackResistance;
    }

    /**
     * Durability is the per-piece base times the material's multiplier: a straw hat helmet gets 11
     * × 40 = 440, a pirate king chestplate 16 × 45 = 720.
     */
    @Override
    public int m_266425_(ArmorItem.Type type) {
        return BASE_DURABILITY[type.ordinal()] * this.durabilityMultiplier;
    }

    @Override
    public int m_7366_(ArmorItem.Type type) {
        // Indexed by the type's ordinal, so every defence array needs four entries in the type
        // enum's order; a shorter array throws for the missing pieces.
        return this.defense[type.ordinal()];
    }

    @Override
    public int m_6646_() {
        return this.enchantability;
    }

    @Override
    public SoundEvent m_7344_() {
        return SoundEvents.f_11675_;
    }

    @Override
    public Ingredient m_6230_() {
        return Ingredient.f_43901_;
    }

    @Override
    public String m_6082_() {
        // Prefixed with the mod id so the name resolves to the roadtolaughtale texture path in the
        // class comment.
        return RoadToLaughTale.MOD_ID + ":" + this.name;
    }

    @Override
    public float m_6651_() {
        return this.toughness;
    }

    @Override
    public float m_6649_() {
        return this.knockbackResistance;
    }
}
