// Stand-in for xyz.pixelatedw.mineminenomi.api.quests.objectives.Objective (written from the add-on's calls).
package xyz.pixelatedw.mineminenomi.api.quests.objectives;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import xyz.pixelatedw.mineminenomi.api.quests.Quest;
import xyz.pixelatedw.mineminenomi.data.entity.quest.QuestCapability;

public class Objective {
    private final Quest parent;
    private final Component title;
    private float maxProgress = 1;
    private float progress;

    public Objective(Quest parent, Component title) {
        this.parent = parent;
        this.title = title;
    }

    public void setMaxProgress(float max) { this.maxProgress = max; }
    public float getProgress() { return progress; }
    public boolean isComplete() { return progress >= maxProgress; }

    public void setProgress(Player player, float progress, boolean sync) {
        this.progress = Math.min(progress, maxProgress);
        QuestCapability.changed(player);
    }
}
