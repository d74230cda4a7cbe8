// Stand-in for net.minecraft.world.level.storage.loot.BuiltInLootTables (written from the mod's calls): ids of
// vanilla chest loot tables.
package net.minecraft.world.level.storage.loot;

import net.minecraft.resources.ResourceLocation;

public class BuiltInLootTables {
    public static final ResourceLocation f_78764_ = chest("desert_pyramid");
    public static final ResourceLocation f_78686_ = chest("jungle_temple");
    public static final ResourceLocation f_78689_ = chest("woodland_mansion");
    public static final ResourceLocation f_78692_ = chest("buried_treasure");
    public static final ResourceLocation f_78694_ = chest("shipwreck_supply");
    public static final ResourceLocation f_78695_ = chest("shipwreck_treasure");
    public static final ResourceLocation f_78743_ = chest("village/village_weaponsmith");
    public static final ResourceLocation f_78751_ = chest("village/village_fisher");
    public static final ResourceLocation f_78753_ = chest("village/village_temple");
    public static final ResourceLocation f_78754_ = chest("village/village_desert_house");
    public static final ResourceLocation f_78755_ = chest("village/village_plains_house");
    public static final ResourceLocation f_78756_ = chest("village/village_taiga_house");
    public static final ResourceLocation f_78757_ = chest("village/village_snowy_house");
    public static final ResourceLocation f_78758_ = chest("village/village_savanna_house");

    /**
     * Unlike the game's register step, this only builds the id: it adds nothing to a set of all
     * built-in tables and does not reject a duplicate name.
     */
    private static ResourceLocation chest(String name) {
        return new ResourceLocation("minecraft", "chests/" + name);
    }
}
