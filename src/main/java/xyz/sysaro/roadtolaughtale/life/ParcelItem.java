package xyz.sysaro.roadtolaughtale.life;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A sealed parcel addressed to one person: the addressee is stored by id, with the
 * name kept for the tooltip.
 */
public class ParcelItem extends Item {

    public static final String TAG_TARGET = "Target";
    public static final String TAG_TARGET_NAME = "TargetName";

    public ParcelItem() {
        super(new Item.Properties().m_41487_(1));
    }

    /** A parcel addressed to the given villager (by id, remembering the name for tooltips). */
    public static ItemStack create(UUID target, Component targetName) {
        ItemStack stack = new ItemStack(LifeRegistry.PARCEL.get());
        CompoundTag tag = stack.m_41784_();
        // target() checks for this key before reading it, so a stack that was never addressed
        // returns null instead of an id.
        tag.m_128362_(TAG_TARGET, target);
        // The name is stored as serialized component text, so the tooltip can rebuild it without
        // the addressee being loaded.
        tag.m_128359_(TAG_TARGET_NAME, Component.Serializer.m_130703_(targetName));
        return stack;
    }

    /** The addressee's id, or null when the stack was never addressed. */
    @Nullable
    public static UUID target(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128403_(TAG_TARGET) ? tag.m_128342_(TAG_TARGET) : null;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines,
                        TooltipFlag flag) {
        CompoundTag tag = stack.m_41783_();
        Component name = null;
        if (tag != null && tag.m_128441_(TAG_TARGET_NAME)) {
            // A malformed stored name falls back to the unknown tooltip rather than breaking
            // tooltip rendering.
            try {
                name = Component.Serializer.m_130701_(tag.m_128461_(TAG_TARGET_NAME));
            } catch (RuntimeException ignored) {
                // unreadable name: shown as unknown
            }
        }
        // A null name also covers a stack that carries an id but no name.
        if (name != null) {
            lines.add(Component.m_237110_("item.roadtolaughtale.parcel.tooltip", name)
                    .m_130940_(ChatFormatting.GOLD));
        } else {
            lines.add(Component.m_237115_("item.roadtolaughtale.parcel.tooltip_unknown")
                    .m_130940_(ChatFormatting.GRAY));
        }
    }
}
