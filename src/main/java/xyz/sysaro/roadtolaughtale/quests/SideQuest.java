/*
 * Builds a quest from a SideQuests.Side. It has one plain objective, a completion callback to
 * SideQuests.onCompleted, and a reward made from the side's belly, bounty and doriki values.
 */
package xyz.sysaro.roadtolaughtale.quests;

import xyz.sysaro.roadtolaughtale.campaign.SideQuests;
import xyz.pixelatedw.mineminenomi.api.quests.QuestId;
import xyz.pixelatedw.mineminenomi.api.quests.objectives.Objective;

public class SideQuest extends RTLQuest {
    private final SideQuests.Side side;

    public SideQuest(QuestId<SideQuest> core, SideQuests.Side side) {
        super(core, side.questId());
        this.side = side;
        Objective objective = new Objective(this, side.objectiveTitle());
        // The side's target sets how much progress completes this single objective.
        objective.setMaxProgress(side.target());
        this.addObjectives(objective);
        this.addCompleteEvent(player -> SideQuests.onCompleted(player, side));
        this.addCompleteEvent(reward(side.belly(), side.bounty(), side.doriki()));
    }

    public SideQuests.Side getSide() {
        return side;
    }
}
