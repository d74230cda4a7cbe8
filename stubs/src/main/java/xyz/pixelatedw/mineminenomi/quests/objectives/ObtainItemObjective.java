// Stand-in for xyz.pixelatedw.mineminenomi.quests.objectives.ObtainItemObjective (written from the add-on's calls).
package xyz.pixelatedw.mineminenomi.quests.objectives;

import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import xyz.pixelatedw.mineminenomi.api.quests.Quest;
import xyz.pixelatedw.mineminenomi.api.quests.objectives.Objective;

/** Done once the player has gathered {@code count} of an item. */
public class ObtainItemObjective extends Objective {
    private final Supplier<? extends Item> item;

    public ObtainItemObjective(Quest parent, Component title, int count, Supplier<? extends Item> item) {
        super(parent, title);
        this.item = item;
        setMaxProgress(count);
    }

    public boolean matches(ItemStack stack) {
        return stack.m_150930_(item.get());
    }
}
