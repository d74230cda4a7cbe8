/*
 * Checks the Enies Lobby story stages and the sea train ride against island spots resolved in the
 * live world. Before each test, cinematics go off and the player returns to survival at the origin
 * raft with empty output. atStage then replays the campaign from act 1 by forced steps. Tests that
 * need creative mode switch to it themselves, and the tower test removes the boss it raised.
 */
package xyz.sysaro.roadtolaughtale.campaign;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.sysaro.roadtolaughtale.GameTest;
import xyz.sysaro.roadtolaughtale.cinematic.CinematicGameRules;
import xyz.sysaro.roadtolaughtale.entities.Cp9Entity;
import xyz.sysaro.roadtolaughtale.init.RTLItems;
import xyz.sysaro.roadtolaughtale.world.features.StoryIsland;
import xyz.sysaro.roadtolaughtale.world.features.StoryIslandLayout;

/** The Enies Lobby act and the Puffing Tom. */
class CampaignEniesLobbyTest extends GameTest {

    /**
     * Resetting game mode and position here keeps one test's state from leaking into the next.
     */
    @BeforeEach
    void backAtTheRaft() {
        level().m_46469_().m_46170_(CinematicGameRules.CINEMATICS).m_46246_(false, host.server);
        host.run("/rtlcine stop");
        player().m_143403_(GameType.SURVIVAL);
        goTo(new BlockPos(0, 63, 0));
        clearOutput();
    }

    /**
     * Forces steps until the stage first reaches the target; atStage(11) stops at the first stage
     * of at least 11.
     */
    void atStage(int stage) {
        run("/rtl reset");
        run("/rtl campaign set 1");
        while (Campaign.stage(player()) < stage) run("/rtl campaign next");
    }

    BlockPos spot(StoryIsland island, String role) {
        return StoryIslandLayout.npcSpot(level(), island, role);
    }

    /**
     * Aims at the block's center in x and z, then ticks once so position-based checks see the
     * move.
     */
    void goTo(BlockPos pos) {
        player().m_8999_(host.server.m_129783_(), pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0, 0);
        host.tick(1);
    }

    String click(BlockPos pos) {
        clearOutput();
        player().useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        return said();
    }

    /**
     * Scans x and z from -10 to 10 and y from +4 to +18 around the flag spot, 21×15×21 = 6615
     * positions. A burnt flag shows up as a smaller count.
     */
    int wool(BlockPos flag) {
        int n = 0;
        for (BlockPos p : BlockPos.m_121940_(flag.m_7918_(-10, 4, -10), flag.m_7918_(10, 18, 10)))
            if (level().m_8055_(p).m_204336_(BlockTags.f_13089_)) n++;
        return n;
    }

    // ---- Enies Lobby act ----

    @Test
    void burningTheWorldGovernmentFlagRaisesTheBounty() {
        atStage(11);
        BlockPos flag = spot(StoryIsland.ENIES_LOBBY, "flag");
        goTo(flag);
        int cloth = wool(flag);
        long bounty = EntityStatsCapability.get(player()).get().getBounty();
        player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42409_));
        // Clicking the block under the flag at stage 11 moves the stage to 12 and adds 25,000,000.
        String said = click(flag.m_7495_());
        assertTrue(said.contains("Player has declared war on the World Government!"), said);
        assertEquals(bounty + 25_000_000L, EntityStatsCapability.get(player()).get().getBounty());
        assertEquals(12, Campaign.stage(player()));
        // Seventy ticks let the flag burn. cloth > 0 rules out a flag that was never there.
        host.tick(70);
        assertTrue(cloth > 0 && wool(flag) < cloth, cloth + " -> " + wool(flag));
    }

    @Test
    void fireAwayFromTheFlagBurnsNothing() {
        atStage(11);
        BlockPos flag = spot(StoryIsland.ENIES_LOBBY, "flag");
        // Twelve blocks east is outside the ±10 flag box, so the same click leaves stage 11.
        goTo(flag.m_7918_(12, 0, 0));
        player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42409_));
        String said = click(flag.m_7918_(12, -1, 0));
        assertFalse(said.contains("declared war"), said);
        assertEquals(11, Campaign.stage(player()));
    }

    @Test
    void waterSevenNightSceneWaitsForTheNight() {
        atStage(7);
        run("/rtl campaign next"); // Iceburg's talk done: the night scene is next
        // 6000 is midday, so the scene refuses; 14000 is night, and the scene runs.
        level().setDayTime(6000);
        goTo(spot(StoryIsland.WATER_7, "iceburg"));
        host.tick(45);
        assertTrue(said().contains("Come back at night."), said());
        assertFalse(Campaign.hasFlag(player(), "w7_night"));
        level().setDayTime(14000);
        host.tick(45);
        assertTrue(Campaign.hasFlag(player(), "w7_night"));
    }

    @Test
    void towerFloorBossRisesWhenThePlayerEntersTheRoom() {
        atStage(10);
        BlockPos room = spot(StoryIsland.ENIES_LOBBY, "tower_floor_1");
        player().m_143403_(GameType.CREATIVE);
        goTo(room);
        host.tick(45);
        // Wave mobs carry step id and wave index in their tag. Exactly one tagged boss should rise
        // within 48 blocks.
        List<Cp9Entity> bosses = level().m_6443_(Cp9Entity.class, new AABB(room).m_82400_(48),
                e -> "tower_of_justice#0".equals(e.getPersistentData().m_128461_("RoadToLaughTaleWave")));
        assertEquals(1, bosses.size());
        assertTrue(bosses.get(0).isBoss());
        assertEquals(Cp9Entity.Variant.BLUENO, bosses.get(0).getVariant());
        // Another round of ticks must not raise a second boss.
        host.tick(45);
        assertEquals(1, level().m_6443_(Cp9Entity.class, new AABB(room).m_82400_(48), Cp9Entity::isBoss).size());
        // Removed so later tests in this world don't meet it.
        bosses.get(0).m_146870_();
    }

    // ---- Puffing Tom ride ----

    @Test
    void puffingTomCarriesTheTicketHolderToEniesLobby() {
        BlockPos water7 = spot(StoryIsland.WATER_7, "station");
        BlockPos enies = spot(StoryIsland.ENIES_LOBBY, "station");
        player().m_143403_(GameType.CREATIVE);
        goTo(water7);
        player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(RTLItems.SEA_TRAIN_TICKET.get()));
        player().useItem(InteractionHand.MAIN_HAND);
        // The effect is applied at once when the ticket is used at the Water 7 station. The ride
        // itself takes up to 165 ticks.
        assertTrue(player().m_21023_(MobEffects.f_19610_));
        host.tick(165);
        assertTrue(said().contains("The Sea Train arrives at Enies Lobby."), said());
        assertTrue(player().m_20183_().m_123331_(enies) < 4, player().m_20183_() + " " + enies);
        // The ticket stays in hand after the ride.
        assertTrue(player().m_21205_().m_150930_(RTLItems.SEA_TRAIN_TICKET.get()));
    }

    @Test
    void aTicketAwayFromTheStationsGoesNowhere() {
        player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(RTLItems.SEA_TRAIN_TICKET.get()));
        player().useItem(InteractionHand.MAIN_HAND);
        host.tick(165);
        assertTrue(said().contains("Go to the Sea Train station first."), said());
        // The player must still be within 4 blocks of the origin in x and z, where backAtTheRaft
        // put them.
        assertTrue(Math.abs(player().m_20185_()) < 4 && Math.abs(player().m_20189_()) < 4, "carried off to " + player().m_20183_());
    }
}
