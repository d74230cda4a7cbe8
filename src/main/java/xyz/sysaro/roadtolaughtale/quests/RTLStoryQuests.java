/*
 * Defines the story quests as nested RTLQuest subclasses. Each constructor registers its
 * objectives and then one reward completion event through RTLQuest helpers. Item steps use
 * ObtainItemObjective, and the required count is also passed to objectiveTitle. Kill and arrival
 * steps use plain Objective instances. builder wraps QuestId.Builder so that each quest's factory
 * can be registered with its type inferred.
 */
package xyz.sysaro.roadtolaughtale.quests;

import xyz.sysaro.roadtolaughtale.init.RTLItems;
import xyz.sysaro.roadtolaughtale.story.RoadPoneglyph;
import xyz.pixelatedw.mineminenomi.api.quests.Quest;
import xyz.pixelatedw.mineminenomi.api.quests.QuestId;
import xyz.pixelatedw.mineminenomi.api.quests.objectives.Objective;
import xyz.pixelatedw.mineminenomi.quests.objectives.ObtainItemObjective;

/** Quêtes majeures de l'histoire. */
public final class RTLStoryQuests {

    /**
     * StoneGuardians uses this value for both its title argument and its max progress, so changing
     * it here keeps the two in step.
     */
    public static final int GUARDIANS_TO_KILL = 2;

    /**
     * Static holder only; it is never instantiated.
     */
    private RTLStoryQuests() {}

    /**
     * T is inferred from the factory, so callers get a QuestId.Builder typed to the concrete quest
     * without writing the type argument.
     */
    public static <T extends Quest> QuestId.Builder<T> builder(QuestId.IFactory<T> factory) {
        return new QuestId.Builder<>(factory);
    }

    // ── ECHOES OF THE VOID — 3 copies de pierres ─────────────────────────────
    public static class EchoesOfTheVoid extends RTLQuest {
        public EchoesOfTheVoid(QuestId<EchoesOfTheVoid> core) {
            super(core, "echoes_of_the_void");
            // The count 3 is both objectiveTitle's second argument and the required amount of
            // LORE_RUBBING, so change the two together.
            Objective copyStones = new ObtainItemObjective(this, objectiveTitle(0, 3), 3, RTLItems.LORE_RUBBING);
            this.addObjectives(copyStones);
            // reward takes the three values that SideQuest passes as belly, bounty and doriki, in
            // that order, so this quest pays no bounty.
            this.addCompleteEvent(reward(30000L, 0, 250));
        }
    }

    // ── STONE GUARDIANS — tue 2 gardiens ─────────────────────────────────────
    public static class StoneGuardians extends RTLQuest {
        public StoneGuardians(QuestId<StoneGuardians> core) {
            super(core, "stone_guardians");
            Objective kill = new Objective(this, objectiveTitle(0, GUARDIANS_TO_KILL));
            // setMaxProgress makes completion need GUARDIANS_TO_KILL progress, which is 2 kills as
            // currently set.
            kill.setMaxProgress(GUARDIANS_TO_KILL);
            this.addObjectives(kill);
            this.addCompleteEvent(reward(80000L, 1000000L, 600));
        }
    }


    // ── ROAD TO THE END — une copie par Road Poneglyph ───────────────────────
    public static class RoadToTheEnd extends RTLQuest {
        public RoadToTheEnd(QuestId<RoadToTheEnd> core) {
            super(core, "road_to_the_end");
            // Sized from RoadPoneglyph.ALL, so each added poneglyph adds one objective, and an
            // empty array leaves the quest with none.
            Objective[] os = new Objective[RoadPoneglyph.ALL.length];
            for (int i = 0; i < RoadPoneglyph.ALL.length; i++) {
                RoadPoneglyph rd = RoadPoneglyph.ALL[i];
                // The loop index is also the objective index in the title, and each objective
                // needs exactly one rubbing that RTLItems.roadRubbing makes for that specific
                // poneglyph.
                os[i] = new ObtainItemObjective(this,
                        objectiveTitle(i, rd.getName()), 1, RTLItems.roadRubbing(rd));
            }
            this.addObjectives(os);
            this.addCompleteEvent(reward(500000, 15000000L, 2000));
        }
    }

    // ── THE RED COMPASS ──────────────────────────────────────────────────────
    public static class TheRedCompass extends RTLQuest {
        public TheRedCompass(QuestId<TheRedCompass> core) {
            super(core, "the_red_compass");
            this.addObjectives(new ObtainItemObjective(this, objectiveTitle(0), 1, RTLItems.ROAD_LOG_POSE));
            this.addCompleteEvent(reward(250000, 5000000, 1000));
        }
    }

    // ── ARRIVAL AT LAUGH TALE ────────────────────────────────────────────────
    public static class ArrivalAtLaughTale extends RTLQuest {
        public ArrivalAtLaughTale(QuestId<ArrivalAtLaughTale> core) {
            super(core, "arrival_at_laugh_tale");
            // A single plain objective with no item requirement and no max progress set here.
            this.addObjectives(new Objective(this, objectiveTitle(0)));
            this.addCompleteEvent(reward(1000000, 50000000, 3000));
        }
    }

    // ── THE KING'S TREASURE ──────────────────────────────────────────────────
    public static class KingsTreasure extends RTLQuest {
        public KingsTreasure(QuestId<KingsTreasure> core) {
            super(core, "kings_treasure");
            // Two objectives, at indices 0 and 1: 12 ROGERS_COIN and 3 ANCIENT_GOBLET, with each
            // count repeated in its title.
            this.addObjectives(new ObtainItemObjective(this, objectiveTitle(0, 12), 12, RTLItems.ROGERS_COIN), new ObtainItemObjective(this, objectiveTitle(1, 3), 3, RTLItems.ANCIENT_GOBLET));
            this.addCompleteEvent(reward(2000000, 20000000, 1500));
        }
    }

    // ── THE WILL OF 'D' ──────────────────────────────────────────────────────
    public static class TheWillOfD extends RTLQuest {
        public TheWillOfD(QuestId<TheWillOfD> core) {
            super(core, "the_will_of_d");
            this.addObjectives(new Objective(this, objectiveTitle(0)));
            this.addCompleteEvent(reward(5000000, 500000000, 10000));
        }
    }

    // ── BECOME PIRATE KING — obtiens le One Piece ────────────────────────────
    public static class BecomePirateKing extends RTLQuest {
        public BecomePirateKing(QuestId<BecomePirateKing> core) {
            super(core, "become_pirate_king");
            this.addObjectives(new ObtainItemObjective(this, objectiveTitle(0), 1, RTLItems.ONE_PIECE));
            this.addCompleteEvent(reward(50000000, 1000000000, 25000));
        }
    }

    // ── TREASURE HUNT — collecter 8 Pièces de Roger ──────────────────────────
    public static class TreasureHunt extends RTLQuest {
        public TreasureHunt(QuestId<TreasureHunt> core) {
            super(core, "treasure_hunt");
            // Uses the same ROGERS_COIN item as KingsTreasure, asking for 8 here against 12 there.
            this.addObjectives(new ObtainItemObjective(this, objectiveTitle(0, 8), 8, RTLItems.ROGERS_COIN));
            this.addCompleteEvent(reward(400000, 0, 300));
        }
    }
}
