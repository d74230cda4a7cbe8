// Stand-in for net.minecraft.tags.ItemTags (written from the mod's calls): the vanilla item tags the mod names.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemTags {
    private static TagKey<Item> tag(String name) { return TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("minecraft", name)); }

    public static final TagKey<Item> f_13155_ = tag("boats"); // BOATS
    public static final TagKey<Item> f_13156_ = tag("fishes"); // FISHES
    public static final TagKey<Item> f_13166_ = tag("stone_crafting_materials"); // STONE_CRAFTING_MATERIALS
    public static final TagKey<Item> f_13168_ = tag("planks"); // PLANKS
    public static final TagKey<Item> f_13169_ = tag("stone_bricks"); // STONE_BRICKS
    public static final TagKey<Item> f_13182_ = tag("logs"); // LOGS
    public static final TagKey<Item> f_215864_ = tag("chest_boats"); // CHEST_BOATS
}
