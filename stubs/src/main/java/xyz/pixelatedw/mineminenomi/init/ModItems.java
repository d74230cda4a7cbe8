// Stand-in for xyz.pixelatedw.mineminenomi.init.ModItems (written from the add-on's calls): the base mod's items the
// add-on looks up by id or names in its data (a belly pouch holding its "belly" tag, the wanted poster package,
// kairoseki, the logia fruits, the fruits a rival can find, the goods, weapons and dials its quests and trades name), as plain items.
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

    /** The devil fruits a rival can find on an expedition (the add-on's Rivals.FOUND), as plain items. */
    static {
        for (String fruit : new String[] {"bari_bari_no_mi", "beta_beta_no_mi", "chiyu_chiyu_no_mi", "goe_goe_no_mi",
                "hiso_hiso_no_mi", "horo_horo_no_mi", "horu_horu_no_mi", "kachi_kachi_no_mi", "karu_karu_no_mi",
                "kilo_kilo_no_mi", "kira_kira_no_mi", "kobu_kobu_no_mi", "kuku_kuku_no_mi", "mera_mera_no_mi",
                "mero_mero_no_mi", "mini_mini_no_mi", "mogu_mogu_no_mi", "nagi_nagi_no_mi", "ori_ori_no_mi",
                "sabi_sabi_no_mi", "sai_sai_no_mi", "sui_sui_no_mi", "supa_supa_no_mi", "yuki_yuki_no_mi",
                "zou_zou_no_mi", "gura_gura_no_mi", "ushi_ushi_no_mi_model_bison", "ryu_ryu_no_mi_model_allosaurus",
                "tori_tori_no_mi_model_phoenix", "sara_sara_no_mi_model_axolotl"})
            ITEMS.register(fruit, () -> new Item(new Item.Properties().m_41487_(1)));
    }

    /** The goods, weapons and dials the add-on's quests, stalls and trades name by id. */
    static {
        for (String id : new String[] {"cola", "ultra_cola", "tangerine", "sake_bottle", "sake_cup", "bottle_of_rum",
                "sponge_cake", "candy_block", "cooked_sea_king_meat", "bubbly_coral", "den_den_mushi", "katana", "cutlass",
                "spear", "umbrella", "flintlock", "bullet", "breath_dial", "flame_dial", "flash_dial", "milky_dial", "impact_dial"})
            ITEMS.register(id, () -> new Item(new Item.Properties()));
    }
}
