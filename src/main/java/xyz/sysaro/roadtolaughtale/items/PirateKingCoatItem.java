/*
 * Provides a chestplate built on the PIRATE_KING armour material, whose armour tick hook keeps two
 * hidden effects running while it is worn and adds a third when the wearer falls below half of
 * m_21233_. The hook works only on the server and adds each 100-tick effect only when it is
 * missing. As a result, an effect is renewed once it runs out rather than on every tick. The
 * tooltip adds three translated lines in red, gold and gray.
 */
package xyz.sysaro.roadtolaughtale.items;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class PirateKingCoatItem extends ArmorItem {

    public PirateKingCoatItem() {
        super(RTLArmorMaterials.PIRATE_KING, Type.CHESTPLATE,
                new Item.Properties()
                        .m_41503_(2500)
                        .m_41497_(Rarity.EPIC)
                        .m_41486_());
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return true;
    }

    @Override
    public void onArmorTick(ItemStack stack, Level level, Player player) {
        // Calls on the client return at once; effects are added only on the server.
        if (level.f_46443_) return;
        // Both effects are created with ambient and visible false, last 100 ticks at amplifier 0,
        // and are added only while absent.
        if (!player.m_21023_(MobEffects.f_19607_)) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 100, 0, false, false, true));
        }
        if (!player.m_21023_(MobEffects.f_19606_)) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 100, 0, false, false, true));
        }
        // The third effect comes only below half of m_21233_, for example under 10 when it is 20,
        // and again only if it is not already active; at exactly half nothing is added.
        if (player.m_21223_() < player.m_21233_() * 0.5F
                && !player.m_21023_(MobEffects.f_19605_)) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 100, 0, false, false, true));
        }
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.roadtolaughtale.pirate_king_coat.tooltip1")
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        tooltip.add(Component.m_237115_("item.roadtolaughtale.pirate_king_coat.tooltip2")
                .m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_("item.roadtolaughtale.pirate_king_coat.tooltip3")
                .m_130940_(ChatFormatting.GRAY));
    }
}
