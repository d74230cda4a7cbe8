/*
 * Describes a newspaper item whose edition number, day, Extra flag and articles live in the
 * stack's NBT tag, read here through the shared TAG_ key constants. Right-clicking opens the
 * reading screen on the client only. The display name, the enchanted-style glint and the tooltip
 * all come from that same tag. With no edition stored, the item falls back to its plain name.
 */
package xyz.sysaro.roadtolaughtale.news;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

import xyz.sysaro.roadtolaughtale.news.client.NewspaperScreen;

/**
 * Le journal. Clic droit -> lecture (ecran cote client).
 * Les editions Extra brillent comme un objet enchante.
 */
public class NewspaperItem extends Item {
    public static final String TAG_EDITION = "Edition";
    public static final String TAG_DAY = "Day";
    public static final String TAG_EXTRA = "Extra";
    public static final String TAG_KING = "King";
    public static final String TAG_ARTICLES = "Articles";
    public static final String TAG_HEADLINE = "H";
    public static final String TAG_BODY = "B";

    public NewspaperItem() {
        super(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.f_46443_) {
            // The screen class is reached only through DistExecutor on the client, so a dedicated
            // server never loads client code.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> NewspaperScreen.open(stack));
        }
        // Passing the client flag lets one call report the right result on each side, and the
        // stack is handed back as is.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    /** Vrai si la pile est une edition Extra. */
    public static boolean isExtra(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A missing tag and a missing Extra key both read as false, so an untagged stack counts as
        // an ordinary edition.
        return tag != null && tag.m_128471_(TAG_EXTRA);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // Without an Edition key the default name is kept. With one, the number fills the extra or
        // numbered translation key: Edition 12 with Extra set uses the extra key with 12.
        if (tag != null && tag.m_128441_(TAG_EDITION)) {
            String key = tag.m_128471_(TAG_EXTRA)
                    ? "item.roadtolaughtale.newspaper.extra"
                    : "item.roadtolaughtale.newspaper.numbered";
            return Component.m_237110_(key, tag.m_128451_(TAG_EDITION));
        }
        return super.m_7626_(stack);
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return isExtra(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(TAG_DAY)) {
            // The stored day is zero-based, so Day 0 shows as day 1.
            tooltip.add(Component.m_237110_("item.roadtolaughtale.newspaper.tooltip",
                    tag.m_128454_(TAG_DAY) + 1).m_130940_(ChatFormatting.GRAY));
        }
        // The reading hint is added even to untagged copies.
        tooltip.add(Component.m_237115_("item.roadtolaughtale.newspaper.read_hint")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
