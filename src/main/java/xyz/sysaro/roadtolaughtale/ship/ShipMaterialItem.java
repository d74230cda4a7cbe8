/*
 * Gives any item built with it one gray tooltip line, translated from the key passed at
 * construction; all other behaviour comes from the Properties handed to the superclass.
 */
package xyz.sysaro.roadtolaughtale.ship;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** A plain ship material (cannonballs, Adam wood) with one line of tooltip. */
public class ShipMaterialItem extends Item {

    /**
     * The translation key is fixed per instance, so this one class serves several materials.
     */
    private final String tooltipKey;

    public ShipMaterialItem(Item.Properties properties, String tooltipKey) {
        super(properties);
        this.tooltipKey = tooltipKey;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_(this.tooltipKey).m_130940_(ChatFormatting.GRAY));
    }
}
