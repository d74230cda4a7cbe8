/*
 * Registers every quest of the mod with the shared QUESTS deferred register while the class
 * initializes, and exposes the resulting handles. Story quests are fixed fields whose builders
 * chain requirements, so each unlocks only after the quest it names. Campaign and side quests come
 * from loops over their definition lists, and each handle is stored in an insertion-ordered map
 * keyed by its definition's id so campaign() and side() can find it again. Static initializers run
 * in textual order, so both maps are filled before the last block copies everything into ALL, and
 * nothing registers until something triggers class init.
 */
package xyz.sysaro.roadtolaughtale.init;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.registries.RegistryObject;

import xyz.sysaro.roadtolaughtale.campaign.CampaignQuests;
import xyz.sysaro.roadtolaughtale.campaign.SideQuests;
import xyz.sysaro.roadtolaughtale.quests.CampaignQuest;
import xyz.sysaro.roadtolaughtale.quests.RTLStoryQuests;
import xyz.sysaro.roadtolaughtale.quests.SideQuest;
import xyz.pixelatedw.mineminenomi.api.WyHelper;
import xyz.pixelatedw.mineminenomi.api.quests.Quest;
import xyz.pixelatedw.mineminenomi.api.quests.QuestId;

/** Road to LaughTale quest ids (the story arc, plus campaign and side quests). */
public final class RTLQuests {

    /**
     * The builder lambda runs only when the deferred register creates the entry. This quest and
     * STONE_GUARDIANS have no requirements, so they can be started first.
     */
    public static final RegistryObject<QuestId<RTLStoryQuests.EchoesOfTheVoid>> ECHOES_OF_THE_VOID =
            RTLRegistry.QUESTS.register("echoes_of_the_void",
                    () -> new QuestId.Builder<>(RTLStoryQuests.EchoesOfTheVoid::new).build());

    public static final RegistryObject<QuestId<RTLStoryQuests.StoneGuardians>> STONE_GUARDIANS =
            RTLRegistry.QUESTS.register("stone_guardians",
                    () -> new QuestId.Builder<>(RTLStoryQuests.StoneGuardians::new).build());

    /**
     * The requirement is read inside the lambda, so it needs ECHOES_OF_THE_VOID to be registered,
     * not merely declared above. The chain runs Echoes, Road, Red Compass, Arrival.
     */
    public static final RegistryObject<QuestId<RTLStoryQuests.RoadToTheEnd>> ROAD_TO_THE_END =
            RTLRegistry.QUESTS.register("road_to_the_end",
                    () -> new QuestId.Builder<>(RTLStoryQuests.RoadToTheEnd::new)
                            .addRequirements(ECHOES_OF_THE_VOID).build());

    public static final RegistryObject<QuestId<RTLStoryQuests.TheRedCompass>> THE_RED_COMPASS =
            RTLRegistry.QUESTS.register("the_red_compass",
                    () -> new QuestId.Builder<>(RTLStoryQuests.TheRedCompass::new)
                            .addRequirements(ROAD_TO_THE_END).build());

    public static final RegistryObject<QuestId<RTLStoryQuests.ArrivalAtLaughTale>> ARRIVAL_AT_LAUGH_TALE =
            RTLRegistry.QUESTS.register("arrival_at_laugh_tale",
                    () -> new QuestId.Builder<>(RTLStoryQuests.ArrivalAtLaughTale::new)
                            .addRequirements(THE_RED_COMPASS).build());

    /**
     * KINGS_TREASURE and THE_WILL_OF_D both hang off ARRIVAL_AT_LAUGH_TALE, so they can be done in
     * either order.
     */
    public static final RegistryObject<QuestId<RTLStoryQuests.KingsTreasure>> KINGS_TREASURE =
            RTLRegistry.QUESTS.register("kings_treasure",
                    () -> new QuestId.Builder<>(RTLStoryQuests.KingsTreasure::new)
                            .addRequirements(ARRIVAL_AT_LAUGH_TALE).build());

    public static final RegistryObject<QuestId<RTLStoryQuests.TheWillOfD>> THE_WILL_OF_D =
            RTLRegistry.QUESTS.register("the_will_of_d",
                    () -> new QuestId.Builder<>(RTLStoryQuests.TheWillOfD::new)
                            .addRequirements(ARRIVAL_AT_LAUGH_TALE).build());

    /**
     * Reaching this quest takes the whole chain: Echoes, Road, Red Compass, Arrival, Will of D.
     */
    public static final RegistryObject<QuestId<RTLStoryQuests.BecomePirateKing>> BECOME_PIRATE_KING =
            RTLRegistry.QUESTS.register("become_pirate_king",
                    () -> new QuestId.Builder<>(RTLStoryQuests.BecomePirateKing::new)
                            .addRequirements(THE_WILL_OF_D).build());

    // Repeatable: cooldown so it can be re-hunted. Gated behind ARRIVAL_AT_LAUGH_TALE.
    public static final RegistryObject<QuestId<RTLStoryQuests.TreasureHunt>> TREASURE_HUNT =
            RTLRegistry.QUESTS.register("treasure_hunt",
                    () -> new QuestId.Builder<>(RTLStoryQuests.TreasureHunt::new)
                            .setRepeatCooldown(WyHelper.hoursToTicks(2.0F))
                            .addRequirements(ARRIVAL_AT_LAUGH_TALE).build());

    /** One chain step per {@link xyz.sysaro.roadtolaughtale.campaign.CampaignQuests} entry, keyed by id. */
    private static final Map<String, RegistryObject<QuestId<CampaignQuest>>> CAMPAIGN = new LinkedHashMap<>();
    static {
        // Each def is registered and keyed under the same def.id(), and the lambda captures that
        // def so the quest built later gets it. Campaign steps get no requirements or cooldown
        // here.
        for (CampaignQuests.Def def : CampaignQuests.ALL) {
            CAMPAIGN.put(def.id(), RTLRegistry.QUESTS.register(def.id(),
                    () -> new QuestId.Builder<>(qid -> new CampaignQuest(qid, def)).build()));
        }
    }

    /** Parameterized side quests (repeatable ones get a cooldown), keyed by id. */
    private static final Map<String, RegistryObject<QuestId<SideQuest>>> SIDE = new LinkedHashMap<>();
    static {
        for (SideQuests.Side s : SideQuests.ALL) {
            // The map key is s.id() but the registry name is s.questId(), so side() lookups go by
            // id() while the registered quest is named by questId().
            SIDE.put(s.id(), RTLRegistry.QUESTS.register(s.questId(), () -> {
                QuestId.Builder<SideQuest> b = new QuestId.Builder<>(qid -> new SideQuest(qid, s));
                // Non-repeatable side quests get no cooldown at all.
                if (s.repeatable()) b.setRepeatCooldown(WyHelper.hoursToTicks(s.cooldownHours()));
                return b.build();
            }));
        }
    }

    /** Every quest, story + campaign + side, in registration order. */
    private static final List<RegistryObject<? extends QuestId<? extends Quest>>> ALL;
    static {
        // Order is the nine story quests, then campaign entries in CampaignQuests.ALL order, then
        // side entries in SideQuests.ALL order, since both maps keep insertion order.
        List<RegistryObject<? extends QuestId<? extends Quest>>> all = new ArrayList<>(List.of(
                ECHOES_OF_THE_VOID, STONE_GUARDIANS, ROAD_TO_THE_END, THE_RED_COMPASS, ARRIVAL_AT_LAUGH_TALE,
                KINGS_TREASURE, THE_WILL_OF_D, BECOME_PIRATE_KING, TREASURE_HUNT));
        all.addAll(CAMPAIGN.values());
        all.addAll(SIDE.values());
        // Callers get a read-only view and cannot add or remove quests through it.
        ALL = Collections.unmodifiableList(all);
    }

    /**
     * Returns the same list on every call.
     */
    public static List<RegistryObject<? extends QuestId<? extends Quest>>> all() { return ALL; }

    /** This campaign step's registered {@link QuestId}, looked up by its def. */
    public static RegistryObject<QuestId<CampaignQuest>> campaign(CampaignQuests.Def def) {
        // Returns null for a def whose id was never registered from CampaignQuests.ALL, because
        // Map.get finds no key.
        return CAMPAIGN.get(def.id());
    }

    /** This side quest's registered {@link QuestId}, looked up by its def. */
    public static RegistryObject<QuestId<SideQuest>> side(SideQuests.Side def) {
        // As with campaign(), an unregistered id gives null.
        return SIDE.get(def.id());
    }

    private RTLQuests() {}

    /**
     * The first field access here also initializes RTLRegistry, since each field calls
     * RTLRegistry.QUESTS.
     */
    public static void init() {
        // Intentionally empty: merely calling this forces <clinit>, which performs the registration.
    }
}
