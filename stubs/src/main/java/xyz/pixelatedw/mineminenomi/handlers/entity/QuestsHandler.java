// Stand-in for xyz.pixelatedw.mineminenomi.handlers.entity.QuestsHandler (written from the add-on's calls).
package xyz.pixelatedw.mineminenomi.handlers.entity;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import xyz.pixelatedw.mineminenomi.api.quests.Quest;
import xyz.pixelatedw.mineminenomi.api.quests.objectives.Objective;
import xyz.pixelatedw.mineminenomi.data.entity.quest.QuestCapability;
import xyz.pixelatedw.mineminenomi.quests.objectives.ObtainItemObjective;

public class QuestsHandler {
    /** Counts {@code amount} of the stack toward every in-progress objective asking for that item. */
    public static void handleCollectItemObjective(Player player, ItemStack stack, int amount) {
        QuestCapability.get(player).ifPresent(data -> {
            for (Quest quest : data.getInProgressQuests())
                for (Objective o : quest.getObjectives())
                    if (o instanceof ObtainItemObjective obtain && obtain.matches(stack) && !o.isComplete())
                        o.setProgress(player, o.getProgress() + amount, true);
        });
    }
}
