package xyz.sysaro.roadtolaughtale.quests;

import java.util.List;

import xyz.sysaro.roadtolaughtale.campaign.Campaign;
import xyz.sysaro.roadtolaughtale.campaign.CampaignQuests;
import xyz.pixelatedw.mineminenomi.api.quests.QuestId;
import xyz.pixelatedw.mineminenomi.api.quests.objectives.Objective;

/**
 * Une quete de campagne : un objectif par etape de la definition, recompense (belly,
 * prime, doriki) versee a la completion.
 */
public class CampaignQuest extends RTLQuest {

    private final CampaignQuests.Def def;

    public CampaignQuest(QuestId<CampaignQuest> core, CampaignQuests.Def def) {
        super(core, def.id());
        this.def = def;
        // Un objectif par etape, titres issus de la source unique (Campaign).
        List<CampaignQuests.Step> steps = Campaign.steps(def);
        // Objective i is built from step i of Campaign.steps(def). syncObjectives depends on this
        // order when it applies Campaign.progress to index i.
        Objective[] objs = new Objective[steps.size()];
        for (int i = 0; i < steps.size(); i++) {
            CampaignQuests.Step step = steps.get(i);
            Objective objective = new Objective(this, step.title());
            // The step target becomes the objective's maximum progress.
            objective.setMaxProgress(step.target());
            objs[i] = objective;
        }
        this.addObjectives(objs);
        this.addCompleteEvent(this.reward(def.belly(), def.bounty(), def.doriki()));
    }

    public CampaignQuests.Def getDef() { return this.def; }

}
