// Stand-in for net.minecraft.world.food.FoodData (written from the mod's calls): a player's hunger.
package net.minecraft.world.food;

import net.minecraft.nbt.CompoundTag;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;

    public void m_38707_(int food, float saturationModifier) { // eat
        foodLevel = Math.min(food + foodLevel, 20);
        saturationLevel = Math.min(saturationLevel + food * saturationModifier * 2.0F, foodLevel);
    }

    public int m_38702_() { return foodLevel; } // getFoodLevel
    public boolean m_38721_() { return foodLevel < 20; } // needsFood

    /**
     * A tag lacking foodLevel sets both values to 0 here; the game then keeps its values.
     */
    public void m_38715_(CompoundTag tag) { foodLevel = tag.getInt("foodLevel"); saturationLevel = tag.getFloat("foodSaturationLevel"); } // readAdditionalSaveData
    public void m_38719_(CompoundTag tag) { tag.putInt("foodLevel", foodLevel); tag.putFloat("foodSaturationLevel", saturationLevel); } // addAdditionalSaveData
}
