// Stand-in for net.minecraft.world.item.ArmorItem (written from the mod's calls): armour worn in one slot.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ArmorItem extends Item {
    protected final Type f_265916_; // type
    protected final ArmorMaterial f_40377_; // material

    public ArmorItem(ArmorMaterial material, Type type, Properties properties) {
        super(properties);
        this.f_40377_ = material;
        this.f_265916_ = type;
    }

    public EquipmentSlot m_40402_() { return f_265916_.m_266308_(); } // getEquipmentSlot

    /** Right-click: swaps the held piece with what is worn in its slot. */
    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) { // use
        ItemStack held = player.m_21120_(hand);
        EquipmentSlot slot = m_40402_();
        ItemStack worn = player.m_6844_(slot);
        // The stub swaps even when the worn piece has Curse of Binding or equals the held one,
        // where the game fails and leaves both.
        player.m_8061_(slot, held.m_41777_());
        player.m_21008_(hand, worn.m_41619_() ? ItemStack.EMPTY : worn);
        return InteractionResultHolder.m_19092_(held, level.f_46443_);
    }

    public enum Type {
        HELMET(EquipmentSlot.HEAD, "helmet"), CHESTPLATE(EquipmentSlot.CHEST, "chestplate"),
        LEGGINGS(EquipmentSlot.LEGS, "leggings"), BOOTS(EquipmentSlot.FEET, "boots");

        private final EquipmentSlot slot;
        private final String name;

        Type(EquipmentSlot slot, String name) { this.slot = slot; this.name = name; }

        public EquipmentSlot m_266308_() { return slot; } // getSlot
    }
}
