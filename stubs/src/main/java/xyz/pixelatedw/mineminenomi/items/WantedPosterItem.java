// Stand-in for xyz.pixelatedw.mineminenomi.items.WantedPosterItem (written from the add-on's calls): a poster of a wanted player.
package xyz.pixelatedw.mineminenomi.items;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class WantedPosterItem {
    /** A paper stack naming the wanted player and the bounty in its tag and its name. */
    public static ItemStack getWantedPosterStack(Player wanted, long bounty) {
        ItemStack stack = new ItemStack(Items.f_42516_);
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_("Name", wanted.m_36316_().getName());
        tag.m_128356_("Bounty", bounty);
        stack.m_41714_(Component.literal("WANTED " + wanted.m_36316_().getName() + " " + bounty));
        return stack;
    }
}
