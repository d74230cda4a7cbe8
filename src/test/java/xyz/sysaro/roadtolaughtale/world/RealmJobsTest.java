/*
 * Drives one game server through the underwater and sky realms, the passage hints, the Calm Belt,
 * the Red Line and the sea train, by moving the player and letting ticks run. Each test then
 * checks the dimension, the player's position, granted advancements, campaign flags, the output
 * text or placed blocks. The @BeforeEach step puts the player back at the raft in survival mode
 * with cinematics off and the output cleared, so one test's location and messages don't leak into
 * the next. Several tests push the overworld's game time forward to get past hint and travel
 * cooldowns. The tests that bring Sea Kings in remove them before they end.
 */
package xyz.sysaro.roadtolaughtale.world;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.sysaro.roadtolaughtale.GameTest;
import xyz.sysaro.roadtolaughtale.blocks.LorePoneglyphBlock;
import xyz.sysaro.roadtolaughtale.campaign.Campaign;
import xyz.sysaro.roadtolaughtale.cinematic.CinematicGameRules;
import xyz.sysaro.roadtolaughtale.entities.SeaKingEntity;
import xyz.sysaro.roadtolaughtale.init.RTLBlocks;
import xyz.sysaro.roadtolaughtale.init.RTLItems;
import xyz.sysaro.roadtolaughtale.story.LorePoneglyph;
import xyz.sysaro.roadtolaughtale.world.features.StoryIsland;
import xyz.sysaro.roadtolaughtale.world.features.StoryIslandLayout;
import xyz.sysaro.roadtolaughtale.world.features.StoryPlan;
import xyz.sysaro.roadtolaughtale.world.gen.FishmanCity;

/** Fishman and sky realms, passage hints, Calm Belt, Red Line and the sea train. */
class RealmJobsTest extends GameTest {

    /**
     * Runs before every test. It resets the mode, sneaking and position, then waits long enough
     * for the belt and wall checks to register the move, and clears the output last so the notices
     * this causes are dropped.
     */
    @BeforeEach
    void backAtTheRaft() {
        level().m_46469_().m_46170_(CinematicGameRules.CINEMATICS).m_46246_(false, host.server);
        host.run("/rtlcine stop");
        player().m_143403_(GameType.SURVIVAL);
        player().m_20260_(false);
        goTo(overworld(), 0.5, 63, 0.5);
        host.tick(41); // the Calm Belt and Red Line notice the player left them
        clearOutput();
    }

    ServerLevel overworld() {
        return host.server.m_129783_();
    }

    /**
     * Teleports the player and runs one tick so the move takes effect before the caller checks
     * anything.
     */
    void goTo(ServerLevel level, double x, double y, double z) {
        player().m_8999_(level, x, y, z, 0, 0);
        host.tick(1);
    }

    void goTo(ServerLevel level, BlockPos pos) {
        goTo(level, pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
    }

    /**
     * An advancement counts as granted when at least one of its criteria is granted.
     */
    boolean granted(String advancement) {
        return !player().m_8960_().grantedCriteria(new ResourceLocation("roadtolaughtale", advancement)).isEmpty();
    }

    Block block(ServerLevel level, BlockPos pos) {
        return level.m_8055_(pos).m_60734_();
    }

    /** Under water 20 blocks from the dive deck, just above the sea floor. */
    void sinkAtTheDiveSite() {
        // Works 20 blocks along x from the dive site. The player is moved into that column first,
        // then dropped one block above the ocean-floor height read there.
        BlockPos site = FishmanRealm.diveSite(host.server).m_7918_(20, 0, 0);
        goTo(overworld(), site);
        int floor = overworld().m_6924_(Heightmap.Types.OCEAN_FLOOR, site.m_123341_(), site.m_123343_());
        goTo(overworld(), site.m_123341_() + 0.5, floor + 1, site.m_123343_() + 0.5);
    }

    // ---- dive ----

    @Test
    void coatedDiverSinkingByTheDiveSiteReachesFishmanIsland() {
        run("/rtl reset");
        run("/rtl campaign set 6");
        assertTrue(Campaign.coated(player()));
        sinkAtTheDiveSite();
        host.tick(25);
        assertTrue(FishmanRealm.is(player().m_9236_()), player().m_20182_().toString());
        // Reaching the realm also leaves exactly 3 bubbly coral in the inventory.
        assertEquals(3, player().m_150109_().m_18947_(RTLItems.BUBBLY_CORAL.get()));
    }

    @Test
    void uncoatedDiverStaysInTheSea() {
        run("/rtl reset");
        run("/rtl campaign set 0");
        sinkAtTheDiveSite();
        host.tick(25);
        // Campaign stage 0 is not coated, so after the same 25 ticks the dimension key must still
        // be Level.f_46428_, the one the surfacing tests expect.
        assertEquals(Level.f_46428_, player().m_9236_().m_46472_());
    }

    // ---- city ----

    @Test
    void fishmanRealmHoldsTheDomedCityItsBedsAndTwoSteles() {
        ServerLevel realm = FishmanRealm.level(host.server);
        // Starts 40 blocks above the city floor in the x=100 column and climbs until the loop's
        // block check fails. That block must be the membrane, with water two blocks above it.
        int y = FishmanCity.FLOOR + 40;
        while (realm.m_8055_(new BlockPos(100, y, 0)).m_60795_()) y++;
        assertEquals(RTLBlocks.BUBBLE_MEMBRANE.get(), block(realm, new BlockPos(100, y, 0)));
        assertEquals(Blocks.f_49990_, block(realm, new BlockPos(100, y + 2, 0)));
        assertEquals(Blocks.f_220832_, block(realm, new BlockPos(11, FishmanCity.UPPER + 1, 11)), "the upper garden's tree");
        // Takes the first lot with a bed, and its bed head must hold a BedBlock; orElseThrow fails
        // if no lot has a bed.
        FishmanCity.Lot lot = FishmanCity.lots().stream().filter(FishmanCity.Lot::hasBed).findFirst().orElseThrow();
        assertTrue(realm.m_8055_(lot.bedHead()).m_60734_() instanceof net.minecraft.world.level.block.BedBlock, lot.bedHead().toString());
        // Each POSEIDON stele in the first box adds 1 and each JOY_BOY stele in the second box
        // adds 100. For example, 2 and 1 give 102: 102 % 100 = 2 > 0 and 102 >= 100, so it passes.
        // A count of 100 means no Poseidon stele, and it fails.
        int steles = 0;
        for (BlockPos p : BlockPos.m_121940_(new BlockPos(-3, 80, -10), new BlockPos(3, 90, -4)))
            if (realm.m_8055_(p).m_60713_(RTLBlocks.LORE_PONEGLYPH.get())
                    && realm.m_8055_(p).m_61143_(LorePoneglyphBlock.LORE) == LorePoneglyph.POSEIDON.ordinal()) steles++;
        for (BlockPos p : BlockPos.m_121940_(new BlockPos(49, 69, 49), new BlockPos(55, 80, 55)))
            if (realm.m_8055_(p).m_60713_(RTLBlocks.LORE_PONEGLYPH.get())
                    && realm.m_8055_(p).m_61143_(LorePoneglyphBlock.LORE) == LorePoneglyph.JOY_BOY.ordinal()) steles += 100;
        assertTrue(steles % 100 > 0 && steles >= 100, "steles " + steles);
    }

    // ---- life down there ----

    @Test
    void insideTheDomeTheVisitAndTheRealmAdvancementAreNoted() {
        run("/rtl reset");
        run("/rtl campaign set 6");
        // The player is placed one block above the plaza spot, which is inside the dome.
        goTo(FishmanRealm.level(host.server), FishmanRealm.spot("plaza").m_7494_());
        host.tick(25);
        assertTrue(granted("story/fishman_realm"));
        assertTrue(Campaign.hasFlag(player(), "dome"));
        assertTrue(Campaign.hasFlag(player(), "visit.fishman_island"));
    }

    @Test
    void liftPadHintsThenCarriesASneakingPlayerUp() {
        BlockPos lift = FishmanRealm.spot("lift");
        goTo(FishmanRealm.level(host.server), lift);
        // 21 ticks of standing on the pad are enough for the hint; the next 21 ticks of sneaking
        // must end within 2 blocks of the top spot, since the squared distance must be below 4.
        host.tick(21);
        assertTrue(said().contains("to ride the lift up."), said());
        player().m_20260_(true);
        host.tick(21);
        assertTrue(player().m_20183_().m_123331_(FishmanRealm.spot("lift_top")) < 4, player().m_20183_().toString());
    }

    @Test
    void sneakingAtTheExitSurfacesThePlayer() {
        goTo(FishmanRealm.level(host.server), FishmanRealm.spot("exit"));
        player().m_20260_(true);
        host.tick(21);
        assertEquals(Level.f_46428_, player().m_9236_().m_46472_());
        assertTrue(said().contains("You are back at the surface."), said());
    }

    @Test
    void waterOutsideTheDomeLetsThePlayerBreatheAndTheCeilingSurfacesHim() {
        ServerLevel realm = FishmanRealm.level(host.server);
        // This is the same x=100 column as the membrane check. At y 200 the player is in the water
        // outside the dome and must have the breathing effect while staying in the realm. Moving
        // to y 230 reaches the ceiling, which sends the player back up.
        goTo(realm, 100.5, 200, 0.5);
        host.tick(21);
        assertTrue(player().m_21023_(MobEffects.f_19608_));
        assertTrue(FishmanRealm.is(player().m_9236_()));
        goTo(realm, 100.5, 230, 0.5);
        host.tick(21);
        assertEquals(Level.f_46428_, player().m_9236_().m_46472_());
    }

    // ---- Knock Up Stream ----

    @Test
    void highAboveSkypieaThePlayerRisesIntoTheSky() {
        int[] center = SkyRealm.center();
        // Starts 200 blocks up over the sky realm's centre on the overworld, with the clock 900
        // ticks ahead.
        overworld().setGameTime(overworld().m_46467_() + 900); // not just sent down from the sky
        goTo(overworld(), center[0] + 0.5, 200, center[1] + 0.5);
        host.tick(12);
        assertTrue(SkyRealm.is(player().m_9236_()), player().m_9236_().m_46472_().toString());
        assertTrue(granted("story/sky_realm"));
    }

    @Test
    void fallingBelowTheCloudSeaLandsThePlayerBackOnTheSea() {
        int[] center = SkyRealm.center();
        goTo(SkyRealm.level(host.server), center[0] + 0.5, 140, center[1] + 0.5);
        host.tick(12);
        assertEquals(Level.f_46428_, player().m_9236_().m_46472_());
        assertTrue(said().contains("You landed back on the sea."), said());
        BlockPos knockUp = StoryIslandLayout.npcSpot(overworld(), StoryIsland.SKYPIEA, "knock_up");
        // Squared distance against 40*40, so the landing must be within 40 blocks of Skypiea's
        // knock_up spot.
        assertTrue(player().m_20183_().m_123331_(knockUp) < 40 * 40, player().m_20183_() + " " + knockUp);
    }

    // ---- sky terrain ----

    @Test
    void skyRealmHoldsTheCloudSeaGateShandiaAndShrine() {
        ServerLevel sky = SkyRealm.level(host.server);
        StoryPlan plan = SkyRealm.plan(host.server);
        Block bed = block(sky, plan.world(60, 199, 60));
        assertTrue(bed == Blocks.f_50041_ || bed == Blocks.f_50127_, bed.toString()); // the cloud bed
        assertEquals(Blocks.f_50386_, block(sky, plan.world(126, 228, 15))); // lantern on a gate column
        assertEquals(Blocks.f_50683_, block(sky, plan.world(0, 207, 168))); // Shandia's campfire
        assertEquals(Blocks.f_50074_, block(sky, plan.world(12, 230, -163))); // a shrine column
    }

    // ---- passage hints ----

    @Test
    void byTheDiveSiteTheUncoatedAreToldToCoatAndTheCoatedToDive() {
        run("/rtl reset");
        run("/rtl campaign set 0");
        BlockPos site = FishmanRealm.diveSite(host.server);
        // The player stands 4 blocks from the dive site at sea level, uncoated at stage 0, so the
        // coating hint is expected.
        overworld().setGameTime(overworld().m_46467_() + 1200); // past any earlier hint
        goTo(overworld(), site.m_123341_() + 4.5, 64, site.m_123343_() + 0.5);
        host.tick(41);
        assertTrue(said().contains("Get your ship coated at Sabaody to dive."), said());
        run("/rtl campaign set 6");
        // Same spot at stage 6: the clock is pushed on again and the output cleared, so the dive
        // hint is a fresh message and not the earlier one.
        overworld().setGameTime(overworld().m_46467_() + 1200);
        clearOutput();
        host.tick(41);
        assertTrue(said().contains("Dive here to reach Fishman Island."), said());
    }

    @Test
    void underSkypieaTheWayUpIsHinted() {
        int[] center = SkyRealm.center();
        overworld().setGameTime(overworld().m_46467_() + 1200);
        goTo(overworld(), center[0] + 0.5, 64, center[1] + 0.5);
        host.tick(41);
        assertTrue(said().contains("A way to the sky opens here."), said());
    }

    // ---- Calm Belt ----

    @Test
    void enteringTheCalmBeltAnnouncesItAndSeaKingsRise() {
        // Adding the difference sets the bounty to exactly 200 000 whatever it was, and the doriki
        // gets 1000 more.
        var stats = EntityStatsCapability.get(player()).get();
        stats.alterBounty(200_000L - stats.getBounty(), null); // no beginner
        stats.alterDoriki(1000, null);
        // Putting the player at (belt, belt) gives a distance from the origin of exactly radius -
        // 180. For a radius of 1000, belt ≈ 579.8 and the distance is 820.
        double belt = (RedLine.radius() - 180) / Math.sqrt(2); // 300 blocks inside the islands' ring
        goTo(overworld(), belt, 60, belt);
        // Both effects last 2000 ticks, longer than the 641 ticks this test runs; the first is the
        // breathing effect the dome test checks.
        player().m_7292_(new net.minecraft.world.effect.MobEffectInstance(MobEffects.f_19608_, 2000));
        player().m_7292_(new net.minecraft.world.effect.MobEffectInstance(MobEffects.f_19606_, 2000, 4));
        host.tick(41);
        assertTrue(said().contains("You enter the Calm Belt."), said());
        // After 600 ticks at least one Sea King must be within 80 blocks of the player's box.
        host.tick(600);
        assertFalse(overworld().m_45976_(SeaKingEntity.class, player().m_20191_().m_82400_(80)).isEmpty());
        goTo(overworld(), 0.5, 63, 0.5);
        host.tick(41);
        assertTrue(said().contains("You leave the Calm Belt."), said());
        // Removes every Sea King in a 400-block square around the belt spot, so later tests in the
        // same world don't meet them.
        for (SeaKingEntity king : overworld().m_45976_(SeaKingEntity.class, new net.minecraft.world.phys.AABB(belt - 200, -64, belt - 200, belt + 200, 320, belt + 200)))
            king.m_146870_();
    }

    @Test
    void aWhileAtSeaFarFromTheSpawnBringsASeaKing() {
        goTo(overworld(), 800.5, 60, 0.5); // open sea, out of the Sea Kings' spawn-free circle
        player().m_7292_(new net.minecraft.world.effect.MobEffectInstance(MobEffects.f_19608_, 20000));
        player().m_7292_(new net.minecraft.world.effect.MobEffectInstance(MobEffects.f_19606_, 20000, 4));
        List<SeaKingEntity> kings = List.of();
        // Checks every 100 ticks, for at most 6000 ticks (60 checks), and stops at the first Sea
        // King found within 80 blocks.
        for (int t = 0; t < 6000 && kings.isEmpty(); t += 100) {
            host.tick(100);
            kings = overworld().m_45976_(SeaKingEntity.class, player().m_20191_().m_82400_(80));
        }
        assertFalse(kings.isEmpty(), "no Sea King came");
        kings.forEach(SeaKingEntity::m_146870_);
    }

    // ---- Red Line ----

    @Test
    void nearingTheRedLineNamesTheGateAndPastItLiesTheNewWorld() {
        // 150 blocks short of the radius gives the approach notice, which names the East Gate at
        // (r, 0). 300 blocks past it grants the New World advancement, which must not be granted
        // before.
        int r = RedLine.radius();
        goTo(overworld(), r - 150.5, 70, 300.5);
        host.tick(41);
        assertTrue(said().contains("The Red Line towers ahead. The East Gate is at " + r + ", 0."), said());
        assertFalse(granted("story/new_world"));
        goTo(overworld(), r + 300.5, 70, 300.5);
        host.tick(41);
        assertTrue(granted("story/new_world"));
    }

    // ---- sea train ----

    @Test
    void seaTrainDocksAtItsStopAndCarriesItsRidersToTheNext() {
        List<SeaTrain.Stop> stops = SeaTrain.stops(overworld());
        // Goes to the start of the next full cycle of stops.size() slots of 2400 ticks, then one
        // slot further. For example, time 10000 with 4 stops gives (10000/2400/4 + 1) * 4 * 2400 +
        // 2400 = 2 * 9600 + 2400 = 21600. The result is always later than now.
        long slot = (overworld().m_46467_() / 2400 / stops.size() + 1) * stops.size() * 2400 + 2400; // the 2nd stop's slot
        // 300 ticks into the second stop's slot, so the train is docked there.
        overworld().setGameTime(slot + 300);
        player().m_143403_(GameType.CREATIVE);
        goTo(overworld(), stops.get(1).x() + 2.5, 64, stops.get(1).z() - 2.5);
        host.tick(60);
        assertTrue(said().contains("Next stop: "), said());
        SeaTrain.Stop here = SeaTrain.stops(overworld()).get(1), next = SeaTrain.stops(overworld()).get(2);
        BlockPos hold = null;
        // Scans a 31×9×6 box east of the stop for the hold block, keeping the last match.
        for (BlockPos p : BlockPos.m_121940_(new BlockPos(here.x(), 62, here.z()), new BlockPos(here.x() + 30, 70, here.z() + 5)))
            if (overworld().m_8055_(p).m_60713_(Blocks.f_50618_)) hold = p.m_7949_();
        assertNotNull(hold);
        clearOutput();
        player().useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(hold), Direction.UP, hold, false));
        assertTrue(said().contains("[menu] Sea Train Hold"), said());
        player().m_6915_();
        goTo(overworld(), hold.m_7494_());
        // 25 ticks before the slot ends; the 20 ticks that follow must carry the player standing
        // on the hold to the next stop.
        overworld().setGameTime(slot + 2375);
        host.tick(20);
        next = SeaTrain.stops(overworld()).get(2);
        // The hold's x and z offsets from stop 1 are applied to stop 2. The player must end within
        // 2 blocks of that block's centre on both axes; height is not checked.
        BlockPos there = new BlockPos(next.x() + hold.m_123341_() - here.x(), 0, next.z() + hold.m_123343_() - here.z());
        assertTrue(Math.abs(player().m_20185_() - there.m_123341_() - 0.5) < 2 && Math.abs(player().m_20189_() - there.m_123343_() - 0.5) < 2,
                player().m_20182_() + " expected near " + there);
    }
}
