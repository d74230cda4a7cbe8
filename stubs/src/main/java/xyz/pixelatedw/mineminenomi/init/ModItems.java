// Stand-in for xyz.pixelatedw.mineminenomi.init.ModItems (written from the add-on's calls): the base mod's items the
// add-on looks up by id or names in its data (a belly pouch holding its "belly" tag, the wanted poster package,
// kairoseki, the logia fruits, the goods, weapons and dials its quests and trades name), as plain items.
package xyz.pixelatedw.mineminenomi.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public class ModItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.f_256913_, "mineminenomi");
    public static final RegistryObject<Item> BELLY_POUCH = ITEMS.register("belly_pouch", () -> new Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> KAIROSEKI = ITEMS.register("kairoseki", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> WANTED_POSTER_PACKAGE = ITEMS.register("wanted_poster_package", () -> new Item(new Item.Properties()));

    /** The logia devil fruits the add-on hands its captains, as plain items in the mineminenomi:logia item tag. */
    static {
        TagKey<Item> logia = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("mineminenomi", "logia"));
        for (String fruit : new String[] {"goro_goro_no_mi", "moku_moku_no_mi", "suna_suna_no_mi", "gasu_gasu_no_mi",
                "magu_magu_no_mi", "pika_pika_no_mi", "hie_hie_no_mi", "yami_yami_no_mi"}) {
            ITEMS.register(fruit, () -> new Item(new Item.Properties().m_41487_(1)));
            logia.add(new ResourceLocation("mineminenomi", fruit));
        }
    }

    /** The goods, weapons and dials the add-on's quests, stalls and trades name by id. */
    static {
        for (String id : new String[] {"cola", "ultra_cola", "tangerine", "sake_bottle", "sake_cup", "bottle_of_rum",
                "sponge_cake", "candy_block", "cooked_sea_king_meat", "bubbly_coral", "den_den_mushi", "katana", "cutlass",
                "spear", "umbrella", "flintlock", "bullet", "breath_dial", "flame_dial", "flash_dial", "milky_dial", "impact_dial"})
            ITEMS.register(id, () -> new Item(new Item.Properties()));
    }
}
