/*
 * Follows the path to Laugh Tale as an ordered chain, where each @Order test relies on the state
 * the one before it left behind. Crafting and winding the Road Log Pose fail without the four
 * roads and, later, without the campaign rule turned off. A direct dimension change is refused
 * without an expedition. Once allowed, the pose sails the player to island 0. There, clicking the
 * Rio Poneglyph while holding Roger's coin wakes Roger, whose entity is kept in a field for the
 * boss fight. Later steps crown the king, count and sell treasure, and sail home.
 */
package xyz.sysaro.roadtolaughtale.world;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.*;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.pixelatedw.mineminenomi.data.entity.stats.IEntityStats;
import xyz.sysaro.roadtolaughtale.GameTest;
import xyz.sysaro.roadtolaughtale.data.LaughTaleData;
import xyz.sysaro.roadtolaughtale.entities.GolDRogerEntity;
import xyz.sysaro.roadtolaughtale.entities.RogerCrewEntity;
import xyz.sysaro.roadtolaughtale.init.RTLBlocks;
import xyz.sysaro.roadtolaughtale.init.RTLGameRules;
import xyz.sysaro.roadtolaughtale.init.RTLItems;
import xyz.sysaro.roadtolaughtale.world.gen.LaughTaleDecorator;

/** The Road Log Pose, the voyage to Laugh Tale, its island, Roger, the One Piece and the treasure. In order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LaughTaleJobsTest extends GameTest {
    /**
     * Set by test 8 and used by test 9, so test 9 only works after test 8 in the same run.
     */
    private GolDRogerEntity roger;

    @BeforeAll
    void leaveThePrologue() {
        run("/rtlcine stop");
        // Disables the buster call rule before the voyage tests begin.
        level().m_46469_().m_46170_(RTLGameRules.BUSTER_CALL).m_46246_(false, host.server);
        host.tick(5);
    }

    private ItemStack hold(Item item, int count) {
        ItemStack stack = new ItemStack(item, count);
        player().m_21008_(InteractionHand.MAIN_HAND, stack);
        return stack;
    }

    /** What the crafting grid's result slot fires when the pose is taken out. */
    private String craftPose() {
        clearOutput();
        // Posts the crafted event the result slot would fire, with an empty nine-slot grid, and
        // returns whatever chat the handlers produced.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(player(), new ItemStack(RTLItems.ROAD_LOG_POSE.get()), new SimpleContainer(9)));
        return said();
    }

    /** Holds use with the Road Log Pose for {@code ticks}. */
    private String windPose(int ticks) {
        hold(RTLItems.ROAD_LOG_POSE.get(), 1);
        clearOutput();
        // Starts using the item in the main hand. Each tick after this counts as holding use, so
        // 70 ticks winds the pose.
        player().useItem(InteractionHand.MAIN_HAND);
        host.tick(ticks);
        return said();
    }

    /**
     * The Rio Poneglyph sits three blocks above island 0's tomb position.
     */
    private BlockPos rio() { return LaughTale.tombPos(0).m_7918_(0, 3, 0); }

    private String clickRio() {
        clearOutput();
        // Clicks the south face of the rio block with whatever is in the main hand, here Roger's
        // coin.
        player().useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(rio()), Direction.SOUTH, rio(), false));
        return said();
    }

    private ServerLevel laughTale() { return host.server.m_129880_(LaughTale.DIMENSION); }

    @Test @Order(1)
    void craftingThePoseBeforeEveryRoadLeavesItUnread() {
        assertTrue(craftPose().contains("You have not read every road yet (0/4). The pose will not point."), said());
        assertTrue(run("/roadtolaughtale progress").contains("log pose forge : false"), said());
    }

    @Test @Order(2)
    void windingThePoseWithoutTheRoadsGoesNowhere() {
        String said = windPose(70);
        assertTrue(said.contains("The Road Log Pose needs all the roads: 0/4 read."), said);
        // The failed wind must leave the player in the overworld.
        assertEquals(Level.f_46428_, player().m_9236_().m_46472_());
    }

    @Test @Order(3)
    void withoutAnExpeditionLaughTaleTurnsTheTravellerBack() {
        clearOutput();
        // The dimension change is refused and returns null, and the player stays put.
        assertNull(player().changeDimension(laughTale(), new LaughTale.FixedTeleporter(LaughTale.landingPos(0), 0, 0)));
        assertTrue(said().contains("Without the Road Log Pose, Laugh Tale cannot be reached."), said());
        assertEquals(Level.f_46428_, player().m_9236_().m_46472_());
    }

    @Test @Order(4)
    void forgingTheRoadLogPoseFromTheFourRoads() {
        // Grants every road so the next craft reports 4/4 and records the forged criterion.
        run("/roadtolaughtale grant all");
        assertTrue(craftPose().contains("The Road Log Pose is ready. Laugh Tale awaits!"), said());
        assertTrue(run("/roadtolaughtale progress").contains("log pose forge : true"), said());
        assertTrue(player().m_8960_().grantedCriteria(new ResourceLocation("roadtolaughtale", "story/red_log_pose")).contains("forged"));
    }

    @Test @Order(5)
    void thePoseWaitsForTheWholeCampaign() {
        String said = windPose(70);
        assertTrue(said.contains("The Road Log Pose will not move yet. Finish Prologue first."), said);
        assertEquals(Level.f_46428_, player().m_9236_().m_46472_());
    }

    @Test @Order(6)
    void holdingTheRoadLogPoseSailsToLaughTale() {
        // Only after the full-campaign rule is turned off does the 70-tick wind sail to Laugh
        // Tale, landing at (0, 64, 106).
        level().m_46469_().m_46170_(RTLGameRules.REQUIRE_FULL_CAMPAIGN).m_46246_(false, host.server);
        String said = windPose(70);
        assertEquals(LaughTale.DIMENSION, player().m_9236_().m_46472_());
        assertEquals(new BlockPos(0, 64, 106), player().m_20183_());
        assertNotNull(LaughTaleData.get(host.server).find(player()));
        assertTrue(said.contains("Welcome to Laugh Tale, Player!"), said);
        assertTrue(run("/roadtolaughtale progress").contains("arrive sur Laugh Tale : true"), said());
        run("/rtlcine stop");
    }

    @Test @Order(7)
    void eachExpeditionIslandHasItsTombSteleRingAndTreasureRooms() {
        // Expects a rio block three above the tomb on both islands 0 and 1.
        for (int index = 0; index < 2; index++)
            assertTrue(laughTale().m_8055_(LaughTale.tombPos(index).m_7918_(0, 3, 0)).m_60713_(RTLBlocks.RIO_PONEGLYPH.get()), "rio of island " + index);
        BlockPos plaza = LaughTale.plazaPos(0);
        boolean stele = false;
        // Checks heights from -3 to 5 at nine blocks east of island 0's plaza, so the stele's
        // exact height does not matter.
        for (int dy = -3; dy < 6; dy++) stele |= laughTale().m_8055_(plaza.m_7918_(9, dy, 0)).m_60713_(RTLBlocks.LORE_PONEGLYPH.get());
        assertTrue(stele, "lore stele on the plaza ring");
        int[] room = LaughTaleDecorator.treasureRoomCenter(0);
        BlockPos chest = null;
        // Scans y 60 to 199 at one block west and two north of the treasure room centre for the
        // first chest. That chest must use the mod's treasure loot table.
        for (int y = 60; y < 200 && chest == null; y++)
            if (laughTale().m_8055_(new BlockPos(room[0] - 1, y, room[1] - 2)).m_60713_(Blocks.f_50087_)) chest = new BlockPos(room[0] - 1, y, room[1] - 2);
        assertNotNull(chest, "treasure chest");
        assertEquals(new ResourceLocation("roadtolaughtale", "chests/laugh_tale_treasure"),
                ((RandomizableContainerBlockEntity) laughTale().m_7702_(chest)).getLootTable());
    }

    @Test @Order(8)
    void readingTheRioAwakensRoger() {
        // Puts the player near the rio, one block below it, before clicking.
        player().m_6021_(0.5, rio().m_123342_() - 1, 8.5);
        hold(RTLItems.ROGERS_COIN.get(), 1);
        assertTrue(clickRio().contains("Something stirs in the tomb."), said());
        // Exactly one Roger within 40 blocks, tied to the player's expedition id. A second click
        // must neither add another Roger nor give the treasure.
        List<GolDRogerEntity> found = level().m_6443_(GolDRogerEntity.class, player().m_20191_().m_82400_(40), e -> true);
        assertEquals(1, found.size());
        roger = found.get(0);
        assertEquals(LaughTaleData.get(host.server).find(player()).id, roger.getExpeditionId());
        assertTrue(clickRio().contains("Gol D. Roger is waiting for you. Defeat him first."), said());
        assertEquals(1, level().m_6443_(GolDRogerEntity.class, player().m_20191_().m_82400_(40), e -> true).size());
        run("/rtlcine stop"); // his awakening scene
    }

    @Test @Order(9)
    void rogerTakesCappedHitsCallsHisCrewAndFallsForTheCrew() {
        player().m_143403_(GameType.CREATIVE);
        player().m_6021_(roger.m_20185_() + 1.5, roger.m_20186_(), roger.m_20189_());
        host.tick(60); // the awakening
        roger.m_6469_(level().m_269111_().m_269075_(player()), 300f);
        // With a maximum of 600, one 300-damage hit capped at 8% leaves at least 600 × 0.92 = 552
        // health.
        assertTrue(roger.m_21223_() >= 600f * 0.92f, "one hit takes at most 8%: " + roger.m_21223_());
        clearOutput();
        boolean rayleigh = false;
        // Hits once every 11 ticks for up to 40 rounds until Roger dies. Each hit taken in phase 2
        // checks for his crew within 12 blocks.
        for (int i = 0; i < 40 && roger.m_6084_(); i++) {
            host.tick(11);
            roger.m_6469_(level().m_269111_().m_269075_(player()), 300f);
            if (roger.getPhase() == 2) rayleigh |= !level().m_6443_(RogerCrewEntity.class, roger.m_20191_().m_82400_(12), e -> true).isEmpty();
        }
        assertFalse(roger.m_6084_());
        assertTrue(rayleigh, "phase 2 calls his crew");
        player().m_143403_(GameType.SURVIVAL);
        // The survival switch comes before the loot check. Roger's sword must lie within 3 blocks
        // of where he fell.
        assertFalse(level().m_6443_(ItemEntity.class, roger.m_20191_().m_82400_(3),
                e -> e.m_32055_().m_150930_(RTLItems.ROGER_SWORD.get())).isEmpty(), "his sword among the loot");
        assertTrue(said().contains("Gol D. Roger has been defeated!"), said());
        assertTrue(said().contains("Roger fell to Player!"), said());
        assertTrue(LaughTaleData.get(host.server).find(player()).rogerDefeated);
    }

    @Test @Order(10)
    void claimingTheOnePieceCrownsThePirateKing() {
        // With Roger defeated, the same coin click on the rio now gives the One Piece and crowns
        // the player.
        hold(RTLItems.ROGERS_COIN.get(), 1);
        String said = clickRio();
        assertTrue(said.contains("The Rio Poneglyph\nThe true history of the world"), said);
        assertTrue(said.contains("Player is the new King of the Pirates!"), said);
        assertEquals(1, player().m_150109_().m_18947_(RTLItems.ONE_PIECE.get()));
        assertTrue(LaughTaleData.get(host.server).hasKing());
        assertTrue(run("/roadtolaughtale progress").contains("Roi des Pirates : true"), said());
    }

    @Test @Order(11)
    void treasureIsCountedOnceAndSoldWhileSneaking() {
        int before = LaughTaleData.get(host.server).find(player()).treasuresFound;
        ItemStack goblets = hold(RTLItems.ANCIENT_GOBLET.get(), 2);
        // Two separate 2-tick steps while holding the goblets must still count them only once,
        // raising the tally by exactly 2.
        host.tick(2);
        host.tick(2);
        assertEquals(before + 2, LaughTaleData.get(host.server).find(player()).treasuresFound);
        long belly = EntityStatsCapability.get(player()).map(IEntityStats::getBelly).orElse(0L);
        // Using the stack while sneaking sells it. Two goblets bring 120 000 belly, 60 000 each,
        // and the stack ends up empty.
        player().m_20260_(true);
        clearOutput();
        player().useItem(InteractionHand.MAIN_HAND);
        player().m_20260_(false);
        assertTrue(said().contains("You sold 2 treasures for 120000 berries."), said());
        assertTrue(goblets.m_41619_());
        assertEquals(belly + 120_000L, EntityStatsCapability.get(player()).map(IEntityStats::getBelly).orElse(0L));
    }

    @Test @Order(12)
    void usingThePoseOnLaughTaleSailsHome() {
        hold(RTLItems.ROAD_LOG_POSE.get(), 1);
        player().useItem(InteractionHand.MAIN_HAND);
        assertEquals(Level.f_46428_, player().m_9236_().m_46472_());
        // Using the pose on Laugh Tale returns the player to the overworld at (0, 63, 0).
        assertEquals(new BlockPos(0, 63, 0), player().m_20183_());
    }
}
