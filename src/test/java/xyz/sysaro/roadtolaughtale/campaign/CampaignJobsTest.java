/*
 * Covers the campaign engine on the world booted for this class: the login prologue, steps
 * completed from inventory checks, story NPC placement and talk, wave kills, the sky bell, Franky
 * and Saga chapters. Before each test, cinematics go off and the player returns to the origin.
 * Most tests then rebuild progress with atStage, which resets and forces steps by command. Stage
 * numbers run across acts: act 1 starts at 3, and act 5 plus four steps is 30. Tests remove the
 * NPCs and mobs they spawn so later nearest-entity lookups don't pick them up.
 */
package xyz.sysaro.roadtolaughtale.campaign;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.sysaro.roadtolaughtale.GameTest;
import xyz.sysaro.roadtolaughtale.cinematic.CinematicGameRules;
import xyz.sysaro.roadtolaughtale.entities.Cp9Entity;
import xyz.sysaro.roadtolaughtale.entities.FrankyEntity;
import xyz.sysaro.roadtolaughtale.entities.StoryNpcEntity;
import xyz.sysaro.roadtolaughtale.init.RTLEntities;
import xyz.sysaro.roadtolaughtale.world.FishmanRealm;
import xyz.sysaro.roadtolaughtale.world.SkyRealm;
import xyz.sysaro.roadtolaughtale.world.features.StoryIsland;
import xyz.sysaro.roadtolaughtale.world.features.StoryIslandLayout;

/** Campaign driver, prologue, steps, NPCs, kills, bell, Franky and the Saga. */
class CampaignJobsTest extends GameTest {

    /**
     * Unlike the Enies Lobby class, this does not reset game mode, so tests that switch to
     * creative switch back themselves.
     */
    @BeforeEach
    void backAtTheRaft() {
        level().m_46469_().m_46170_(CinematicGameRules.CINEMATICS).m_46246_(false, host.server);
        host.run("/rtlcine stop");
        goTo(new BlockPos(0, 63, 0));
        clearOutput();
    }

    // ---- helpers ----

    /** Fresh progress, then the start of {@code act} and {@code nexts} forced steps. */
    void atStage(int act, int nexts) {
        run("/rtl reset");
        run("/rtl campaign set " + act);
        // run clears output first, so only the last forced step's messages remain.
        for (int i = 0; i < nexts; i++) run("/rtl campaign next");
    }

    BlockPos spot(StoryIsland island, String role) {
        return StoryIslandLayout.npcSpot(level(), island, role);
    }

    void goTo(BlockPos pos) {
        player().m_8999_(host.server.m_129783_(), pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0, 0);
        host.tick(1);
    }

    void give(Item item, int count) {
        player().m_150109_().m_36054_(new ItemStack(item, count));
    }

    /**
     * Looks up an item by registry id, so mod items can be named as strings.
     */
    Item item(String id) {
        return ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
    }

    /**
     * Adds up the sizes of every matching stack in the inventory list read here.
     */
    int count(Item item) {
        int n = 0;
        for (ItemStack s : player().m_150109_().f_35974_) if (s.m_150930_(item)) n += s.m_41613_();
        return n;
    }

    StoryNpcEntity npc(String role) {
        // The spawn command places the role at the player, and the first story NPC within 6 blocks
        // is returned. A leftover NPC could be picked instead, which is why tests remove theirs.
        run("/rtl npc spawn " + role);
        return nearest(StoryNpcEntity.class);
    }

    <T extends Entity> T nearest(Class<T> type) {
        List<T> found = level().m_45976_(type, player().m_20191_().m_82400_(6));
        // Returns null when nothing of that type is within 6 blocks.
        return found.isEmpty() ? null : found.get(0);
    }

    String talk(Entity npc) {
        host.tick(25); // past the talk cooldown
        clearOutput();
        player().m_36157_(npc, InteractionHand.MAIN_HAND);
        return said();
    }

    /**
     * Alters by the difference so the balance ends exactly at belly. Setting 0 from a balance of
     * 700,000 passes -700,000.
     */
    void setBelly(long belly) {
        var stats = EntityStatsCapability.get(player()).get();
        stats.alterBelly(belly - stats.getBelly(), null);
    }

    int stage() {
        return Campaign.stage(player());
    }

    // ---- prologue ----

    @Test
    void loginGivesTheStarterKitAndPlaysThePrologue() {
        assertTrue(count(item("roadtolaughtale:historians_journal")) >= 1);
        assertTrue(count(item("roadtolaughtale:log_pose")) >= 1);
        // The prologue marker is read from the PlayerPersisted sub-tag.
        assertTrue(player().getPersistentData().m_128469_("PlayerPersisted").toString().contains("prologue_execution"));
        assertTrue(Campaign.hasFlag(player(), Campaign.F_PROLOGUE));
    }

    @Test
    void prologueAfterAResetGivesOnlyMissingItemsOnce() {
        run("/rtl reset");
        int journals = count(item("roadtolaughtale:historians_journal"));
        // After the reset, 45 ticks let the prologue play again. The journal count stays the same
        // because the player still holds one.
        host.tick(45);
        assertTrue(said().contains("The Pirate King's last words"), said());
        assertEquals(journals, count(item("roadtolaughtale:historians_journal")));
        clearOutput();
        // A second pass must not replay the prologue.
        host.tick(45);
        assertFalse(said().contains("The Pirate King's last words"), said());
    }

    // ---- driver ----

    @Test
    void campaignDriverAdvancesStepsFromTheInventory() {
        // Act 0 plus one step is stage 1, the step that asks for a boat and food.
        atStage(0, 1);
        assertEquals(1, stage());
        give(item("minecraft:oak_boat"), 1);
        give(Items.f_42406_, 16);
        clearOutput();
        // Within 45 ticks the driver sees both items in the inventory and moves to stage 2.
        host.tick(45);
        assertEquals(2, stage(), said());
        assertTrue(said().contains("» Reach Water 7"), said());
    }

    @Test
    void tooLittleFoodKeepsTheStepOpen() {
        atStage(0, 1);
        // Empties every food stack already held, so the 15 given are one short of 16.
        for (ItemStack s : player().m_150109_().f_35974_) if (s.m_41614_()) s.m_41764_(0);
        give(item("minecraft:oak_boat"), 1);
        give(Items.f_42406_, 15);
        host.tick(45);
        assertEquals(1, stage());
        String status = run("/rtl campaign status");
        assertTrue(status.contains("[x] Get a boat") && status.contains("[ ] Carry 16 pieces of food"), status);
    }

    @Test
    void uncoatedPlayerOnFishmanIslandIsWarned() {
        atStage(0, 0);
        // One block above the Fishman Island dock, at act 0 with no coating.
        goTo(spot(StoryIsland.FISHMAN_ISLAND, "dock").m_7494_());
        host.tick(45);
        assertTrue(said().contains("cannot dive without a coating"), said());
        clearOutput();
        // The warning is given once, not on every check.
        host.tick(45);
        assertFalse(said().contains("cannot dive without a coating"), said());
    }

    // ---- step progression ----

    @Test
    void lastQuestOfAnActCompletesTheActAndGrantsItsAdvancement() {
        atStage(0, 3);
        assertEquals(2, stage());
        // One more step finishes the prologue: stage 3, the act summary, the advancement and act
        // 1's first objective.
        String said = run("/rtl campaign next");
        assertEquals(3, stage());
        assertTrue(said.contains("Act complete: Prologue"), said);
        assertTrue(said.contains("Next: Water 7"), said);
        assertTrue(said.contains("» Talk to Iceburg"), said);
        assertFalse(player().m_8960_().grantedCriteria(new ResourceLocation("roadtolaughtale", "story/act_prologue")).isEmpty());
    }

    @Test
    void gatesOfJusticeBringFrankysGift() {
        atStage(1, 0);
        while (stage() < 12) run("/rtl campaign next");
        run("/rtl campaign next");
        String said = run("/rtl campaign next");
        assertEquals(13, stage());
        assertTrue(said.contains("Franky left you a gift"), said);
        assertEquals(1, count(item("roadtolaughtale:ship_deed_caravel")));
        assertEquals(1, count(item("roadtolaughtale:adam_wood")));
    }

    // ---- coating ----

    @Test
    void coaterTakesMaterialsAndThePriceThenCoats() {
        // Act 5 plus four steps is stage 30, the coating step.
        atStage(5, 4);
        assertEquals(30, stage());
        StoryNpcEntity coater = npc("coater");
        give(Items.f_42518_, 16);
        give(Items.f_41904_, 16);
        setBelly(0);
        // With no berries the coater lists what is missing, including the 2,000,000 price, and
        // takes no materials.
        String said = talk(coater);
        assertTrue(said.contains("You still need:"), said);
        assertTrue(said.contains("2,000,000 berries"), said);
        assertEquals(16, count(Items.f_42518_));
        setBelly(2_500_000L);
        // 2,500,000 minus the 2,000,000 price leaves 500,000. The materials are taken, and the
        // stage moves to 31.
        said = talk(coater);
        assertTrue(said.contains("Delivered."), said);
        assertEquals(0, count(Items.f_42518_));
        assertEquals(500_000L, Campaign.belly(player()));
        assertTrue(Campaign.coated(player()));
        assertEquals(31, stage());
        coater.m_146870_();
    }

    // ---- NPC placement ----

    @Test
    void storyNpcsArePlacedOnceAndComeBackAfterTheRespawnDelay() {
        atStage(1, 0);
        BlockPos home = spot(StoryIsland.WATER_7, "iceburg");
        goTo(home);
        // Arriving near the spot lets the placer spawn Iceburg. A second round of ticks must not
        // add another.
        host.tick(45);
        List<StoryNpcEntity> iceburgs = level().m_6443_(StoryNpcEntity.class, new AABB(home).m_82400_(56),
                e -> e.getRole() == NpcRole.ICEBURG);
        assertEquals(1, iceburgs.size());
        host.tick(45);
        assertEquals(1, level().m_6443_(StoryNpcEntity.class, new AABB(home).m_82400_(56), e -> e.getRole() == NpcRole.ICEBURG).size());
        iceburgs.get(0).m_146870_();
        // Within the delay the removed NPC stays gone.
        host.tick(90);
        assertTrue(level().m_6443_(StoryNpcEntity.class, new AABB(home).m_82400_(56), e -> e.getRole() == NpcRole.ICEBURG).isEmpty());
        // Skips 10×60×20 = 12,000 ticks plus one, just past the respawn delay.
        level().setGameTime(level().m_46467_() + 10 * 60 * 20 + 1);
        host.tick(45);
        assertEquals(1, level().m_6443_(StoryNpcEntity.class, new AABB(home).m_82400_(56), e -> e.getRole() == NpcRole.ICEBURG).size());
        // At his spot Franky is placed as his own entity type.
        goTo(spot(StoryIsland.WATER_7, "franky"));
        host.tick(45);
        assertFalse(level().m_45976_(FrankyEntity.class, new AABB(spot(StoryIsland.WATER_7, "franky")).m_82400_(56)).isEmpty());
    }

    // ---- talking ----

    @Test
    void talkingToTheStepsNpcCompletesTheTalkStep() {
        atStage(1, 0);
        StoryNpcEntity iceburg = npc("iceburg");
        // At stage 3 this talk completes the step, so the stage becomes 4 and the logs objective
        // is shown.
        String said = talk(iceburg);
        assertEquals(4, stage(), said);
        assertTrue(said.contains("» Bring the shipwright 64 logs"), said);
        iceburg.m_146870_();
    }

    @Test
    void anNpcOfALaterActIsBusyAndRemindsTheObjective() {
        atStage(1, 0);
        StoryNpcEntity cobra = npc("cobra");
        // Cobra belongs to a later act, so he only repeats the current objective and the stage
        // stays at 3.
        String said = talk(cobra);
        assertTrue(said.contains("King Cobra is busy right now."), said);
        assertTrue(said.contains("Objective: "), said);
        assertEquals(3, stage());
        clearOutput();
        player().m_36157_(cobra, InteractionHand.MAIN_HAND); // within the talk cooldown: ignored
        assertEquals("", said());
        cobra.m_146870_();
    }

    // ---- kills ----

    @Test
    void waveMobsSpawnNearTheStepSpotAndTheirKillsCount() {
        atStage(1, 7); // night_at_galley_la: talk and night done
        assertEquals(7, stage());
        BlockPos office = spot(StoryIsland.WATER_7, "iceburg");
        goTo(office);
        player().m_143403_(GameType.CREATIVE); // the masked agents hit hard
        // 205 ticks give waves time to spawn. Only this step's wave index 2 is checked.
        host.tick(205);
        player().m_143403_(GameType.SURVIVAL);
        List<Cp9Entity> wave = level().m_6443_(Cp9Entity.class, new AABB(office).m_82400_(16),
                e -> "night_at_galley_la#2".equals(e.getPersistentData().m_128461_("RoadToLaughTaleWave")));
        assertFalse(wave.isEmpty(), said());
        clearOutput();
        // One kill is enough. The next tick reports the count and records one kill.
        wave.get(0).m_6469_(level().m_269111_().m_269075_(player()), 10_000f);
        host.tick(1);
        assertTrue(said().contains("Enemies defeated: 1/"), said());
        assertEquals(1, Campaign.kills(player()));
        for (Cp9Entity agent : wave) agent.m_146870_();
    }

    @Test
    void waveKillsCountInTheFishmanRealm() {
        atStage(6, 2); // trouble_in_the_kingdom: its wave lands at Neptune's spot in the realm
        run("/rtl tp fishman_island");
        // The teleport moves the player into the realm's own level. On failure the message shows
        // where the player landed.
        assertTrue(FishmanRealm.is(player().m_9236_()), player().m_20182_().toString());
        BlockPos neptune = FishmanRealm.spot("neptune");
        // Moves within the realm level itself, unlike goTo, which always uses the server level it
        // names.
        player().m_8999_(player().m_284548_(), neptune.m_123341_() + 0.5, neptune.m_123342_(), neptune.m_123343_() + 0.5, 0, 0);
        player().m_143403_(GameType.CREATIVE);
        host.tick(205);
        player().m_143403_(GameType.SURVIVAL);
        List<Entity> wave = level().m_6443_(Entity.class, new AABB(neptune).m_82400_(24),
                e -> "trouble_in_the_kingdom#0".equals(e.getPersistentData().m_128461_("RoadToLaughTaleWave")));
        assertFalse(wave.isEmpty(), said());
        clearOutput();
        wave.get(0).m_6469_(level().m_269111_().m_269075_(player()), 10_000f);
        host.tick(1);
        // This step needs 14 defeats.
        assertTrue(said().contains("Enemies defeated: 1/14"), said());
        for (Entity e : wave) e.m_146870_();
        // Takes the player back out of the realm so later tests start in the server level.
        goTo(host.server.m_129783_().m_220360_());
    }

    @Test
    void untaggedKillsOffTheStepIslandDoNotCount() {
        atStage(1, 7);
        assertEquals(7, stage());
        // An agent with no wave tag, killed at the raft and not on the step's island, dies without
        // adding a kill.
        Cp9Entity agent = RTLEntities.CP9_AGENT.get().m_20615_(level());
        agent.setupMasked(Cp9Entity.Variant.BLUENO);
        agent.m_6034_(player().m_20185_() + 2, player().m_20186_(), player().m_20189_());
        level().m_7967_(agent);
        agent.m_6469_(level().m_269111_().m_269075_(player()), 10_000f);
        host.tick(1);
        assertFalse(agent.m_6084_());
        assertEquals(0, Campaign.kills(player()));
    }

    // ---- bell and Franky ----

    @Test
    void frankyMetSetsTheFrankyStep() {
        // Act 1 plus two steps is stage 5, where meeting Franky is a listed task.
        atStage(1, 2);
        assertEquals(5, stage());
        run("/rtl npc spawn franky");
        FrankyEntity franky = nearest(FrankyEntity.class);
        player().m_36157_(franky, InteractionHand.MAIN_HAND);
        assertTrue(Campaign.hasFlag(player(), "franky"));
        assertTrue(run("/rtl campaign status").contains("[x] Meet Franky"));
        franky.m_146870_();
    }

    @Test
    void ringingTheBellHighOnSkypieaRingsTheGoldenBell() {
        atStage(3, 4);
        assertEquals(22, stage());
        run("/rtl tp white_sea");
        assertTrue(SkyRealm.is(level()));
        int[] center = SkyRealm.center();
        // Placed at height 240, three blocks off the sky realm center. Here, unlike in the next
        // test at sea level, ringing it sets the flag.
        BlockPos bell = new BlockPos(center[0] + 3, 240, center[1] + 3);
        level().m_7731_(bell, Blocks.f_50680_.m_49966_(), 3);
        String said = clickBlock(bell);
        assertTrue(said.contains("The golden bell rings out"), said);
        assertTrue(Campaign.hasFlag(player(), "bell"));
    }

    @Test
    void aBellAtSeaLevelIsNotTheGoldenBell() {
        atStage(3, 3);
        // At y 64 in the overworld, the same bell sets no flag. The block is replaced afterwards
        // to leave the world as it was.
        BlockPos bell = new BlockPos(2, 64, 2);
        level().m_7731_(bell, Blocks.f_50680_.m_49966_(), 3);
        clickBlock(bell);
        assertFalse(Campaign.hasFlag(player(), "bell"));
        level().m_7731_(bell, Blocks.f_50016_.m_49966_(), 3);
    }

    String clickBlock(BlockPos pos) {
        clearOutput();
        player().useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        return said();
    }

    // ---- Saga ----

    @Test
    void foundingABaseMarksTheSagaChapterWithItsPrize() {
        goTo(new BlockPos(0, 63, 0));
        // Sets the balance to exactly 1,000,000 before founding.
        setBelly(1_000_000L);
        String said = run("/base found");
        assertTrue(said.matches("(?s).*Chapter \\d: A Place to Call Home.*"), said); // 2 after a kill (first blood)
        assertTrue(said.contains("Saga reward: "), said);
        // Founding a second time awards no chapter again.
        said = run("/base found");
        assertFalse(said.contains("Chapter"), said);
    }
}
