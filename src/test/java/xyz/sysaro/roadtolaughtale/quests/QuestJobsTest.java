/*
 * Checks the mod's quest catalogue and login start, the payout and inventory-driven progress of
 * campaign quests, and side quests given by story NPCs. Before each test, noCutscene turns
 * cinematics off and clears the output, so chat read through said() belongs to that test alone.
 * The helpers reach the player's quest capability and belly and count items; talk waits out the
 * NPC cooldown before each interaction, so repeated talks within one test each get a fresh answer.
 * Most tests reset the story and set the campaign stage themselves first.
 */
package xyz.sysaro.roadtolaughtale.quests;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryManager;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Test;
import xyz.pixelatedw.mineminenomi.api.WyRegistry;
import xyz.pixelatedw.mineminenomi.api.quests.Quest;
import xyz.pixelatedw.mineminenomi.data.entity.quest.IQuestData;
import xyz.pixelatedw.mineminenomi.data.entity.quest.QuestCapability;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.sysaro.roadtolaughtale.GameTest;
import xyz.sysaro.roadtolaughtale.campaign.CampaignQuests;
import xyz.sysaro.roadtolaughtale.campaign.SideQuests;
import xyz.sysaro.roadtolaughtale.cinematic.CinematicGameRules;
import xyz.sysaro.roadtolaughtale.entities.StoryNpcEntity;
import xyz.sysaro.roadtolaughtale.init.RTLItems;
import xyz.sysaro.roadtolaughtale.init.RTLQuests;

/** Quest catalogue and sync, side quests. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class QuestJobsTest extends GameTest {

    @BeforeEach
    void noCutscene() {
        // Turns off the cinematics game rule and stops any running cutscene, because a cutscene
        // would take over the talks and item uses the tests depend on.
        level().m_46469_().m_46170_(CinematicGameRules.CINEMATICS).m_46246_(false, host.server);
        host.run("/rtlcine stop");
        clearOutput();
    }

    IQuestData quests() {
        // Throws if the player has no quest capability.
        return QuestCapability.get(player()).orElseThrow();
    }

    Quest campaignQuest(String id) {
        // The in-progress instance of a campaign quest looked up by id; tests check it with
        // assertNotNull to learn whether that quest has started.
        return quests().getInProgressQuest(RTLQuests.campaign(CampaignQuests.byId(id)).get());
    }

    long belly() {
        return EntityStatsCapability.get(player()).get().getBelly();
    }

    int count(Item item) {
        int n = 0;
        // Adds up stack sizes across the inventory list, so 8 cola split over two stacks still
        // counts as 8.
        for (ItemStack s : player().m_150109_().f_35974_) if (s.m_150930_(item)) n += s.m_41613_();
        return n;
    }

    StoryNpcEntity npc(String role) {
        run("/rtl npc spawn " + role);
        // The spawned NPC is taken as the first StoryNpcEntity within 4 blocks of the player.
        return level().m_45976_(StoryNpcEntity.class, player().m_20191_().m_82400_(4)).get(0);
    }

    String talk(Entity npc, boolean sneaking) {
        // 25 ticks clear the talk cooldown, so back-to-back calls are each answered.
        host.tick(25); // past the talk cooldown
        clearOutput();
        // Sneaking is set for this one interaction only and cleared right after.
        player().m_20260_(sneaking);
        player().m_36157_(npc, InteractionHand.MAIN_HAND);
        player().m_20260_(false);
        return said();
    }

    // ---- quest catalogue and sync ----

    @Test
    @Order(1)
    void catalogueHoldsEveryQuestAndLoginStartsTheFirstCampaignQuest() {
        long ours = RegistryManager.get(WyRegistry.Keys.QUESTS).getKeys().stream()
                .filter(id -> id.m_135827_().equals("roadtolaughtale")).count();
        assertEquals(9 + 38 + 20, ours);
        assertNotNull(campaignQuest("the_will_of_gol_d"));
    }

    @Test
    void completedCampaignQuestPaysItsRewardAndTheNextQuestFollowsTheInventory() {
        run("/rtl reset");
        run("/rtl campaign set 0");
        long before = belly();
        player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(RTLItems.LOG_POSE.get()));
        // Using the Log Pose completes the first campaign quest and pays 5000 belly.
        player().useItem(InteractionHand.MAIN_HAND);
        assertTrue(said().contains("Quest completed: The Will of Gol D."), said());
        assertTrue(said().contains("+5000 berries"), said());
        assertEquals(before + 5000, belly());
        Quest provisions = campaignQuest("provisions");
        assertNotNull(provisions);
        player().m_150109_().m_36054_(new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("oak_boat"))));
        // 45 ticks for the next quest to read the new inventory: its first objective fills and the
        // second stays open.
        host.tick(45);
        assertEquals(1f, provisions.getObjectives().get(0).getProgress());
        assertFalse(provisions.getObjectives().get(1).isComplete());
    }

    // ---- side quests ----

    @Test
    void giverOffersASideQuestRefusesShortDeliveriesAndPaysAFullOne() {
        run("/rtl reset");
        run("/rtl campaign set 1");
        StoryNpcEntity iceburg = npc("iceburg");
        // A sneaking talk with the giver starts his side quest.
        String said = talk(iceburg, true);
        assertTrue(said.contains("Franky is out of cola again"), said);
        assertTrue(said.contains("Quest started: Cola for Franky"), said);
        // Talking again without the goods lists what is still missing, here 8 of the item.
        said = talk(iceburg, true);
        assertTrue(said.contains("You still need:"), said);
        assertTrue(said.contains("8 x "), said);
        Item cola = SideQuests.byId("cola_for_franky").costs().get(0).item().get();
        assertEquals(new ResourceLocation("mineminenomi", "cola"), ForgeRegistries.ITEMS.getKey(cola), "Franky wants cola, not sugar");
        player().m_150109_().m_36054_(new ItemStack(cola, 8));
        long before = belly();
        said = talk(iceburg, true);
        assertTrue(said.contains("He'll be SUPER happy."), said);
        assertTrue(said.contains("Quest completed: Cola for Franky"), said);
        // A full delivery pays 30,000 belly and takes all the cola.
        assertEquals(before + 30_000, belly());
        assertEquals(0, count(cola));
        said = talk(iceburg, true); // cola is on cooldown: the next job is offered
        assertTrue(said.contains("Looters are raiding the flooded docks"), said);
        said = talk(iceburg, true);
        assertTrue(said.contains("Enemies defeated: 0/6"), said);
        // Removes the NPC so it is not there for later tests.
        iceburg.m_146870_();
    }

    @Test
    void giversOfALaterActHaveNoJobYet() {
        run("/rtl reset");
        run("/rtl campaign set 1");
        StoryNpcEntity cobra = npc("cobra");
        // In campaign stage 1 this giver answers that he has no job.
        String said = talk(cobra, true);
        assertTrue(said.contains("King Cobra has no job for you right now."), said);
        cobra.m_146870_();
    }
}
