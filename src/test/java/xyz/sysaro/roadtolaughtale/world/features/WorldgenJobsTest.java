/*
 * Checks that the overworld's generated terrain holds the mod's islands, the Red Line wall,
 * Ohara's vault and the lore steles, generating chunks as the player teleports or as top() reads
 * them. @BeforeAll stops the prologue cinematic once for the whole class. Under OrderAnnotation
 * the unannotated tests take JUnit's middle default order, so the two ocean-share tests always run
 * last: the first relocks the share to 55 %, reboots the host on the same world folder and checks
 * the value survived, and the last then relocks from that state.
 */
package xyz.sysaro.roadtolaughtale.world.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import xyz.sysaro.roadtolaughtale.GameTest;
import xyz.sysaro.roadtolaughtale.blocks.LorePoneglyphBlock;
import xyz.sysaro.roadtolaughtale.entities.PoneglyphGuardianEntity;
import xyz.sysaro.roadtolaughtale.init.RTLBlocks;
import xyz.sysaro.roadtolaughtale.init.RTLLootTables;
import xyz.sysaro.roadtolaughtale.story.LorePoneglyph;
import xyz.sysaro.roadtolaughtale.world.AnimeIslands;
import xyz.sysaro.roadtolaughtale.world.RedLine;

/** World generation: the overworld's islands are built by the mod's features as the host generates their chunks. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WorldgenJobsTest extends GameTest {

    @BeforeAll
    void skipPrologue() {
        host.run("rtlcine stop");
    }

    /** The first block from the build limit down that is neither air nor water (its chunk is generated on the way). */
    private BlockPos top(int x, int z) {
        // Reads from y 320 down to y -63; a column with nothing solid returns y -64.
        for (int y = 320; y > -64; y--) {
            BlockState state = level().m_8055_(new BlockPos(x, y, z));
            if (!state.m_60795_() && !state.m_60713_(Blocks.f_49990_)) return new BlockPos(x, y, z);
        }
        return new BlockPos(x, -64, z);
    }

    private boolean is(BlockPos pos, net.minecraft.world.level.block.Block block) {
        return level().m_8055_(pos).m_60713_(block);
    }

    @Test
    void storyIslandsRiseFromTheSeaAroundTheirDock() {
        assertTrue(run("rtl tp water_7").contains("water_7"), said());
        assertFalse(level().m_8055_(player().m_20183_().m_7495_()).m_60795_(), "the dock under the player");
        StoryIslandLayout.Placed water7 = StoryIslandLayout.of(level(), StoryIsland.WATER_7);
        int land = 0;
        // A 7 × 7 grid, 20 blocks apart, around the dock; more than 10 of the 49 columns must rise
        // above y 63.
        for (int dx = -60; dx <= 60; dx += 20)
            for (int dz = -60; dz <= 60; dz += 20)
                if (top(water7.x() + dx, water7.z() + dz).m_123342_() > 63) land++;
        assertTrue(land > 10, "columns above the sea: " + land);
    }

    @Test
    void roadIslandsHoldAShrineItsGuardianAndPirateCamps() {
        assertTrue(run("rtl tp zou").contains("zou"), said());
        RoadIslandLayout.Island zou = RoadIslandLayout.islandAt(level(), player().m_146903_(), player().m_146907_());
        // Rebuilds the island's plan from level().m_7328_(), the island and the sea level 63, so
        // the test knows where the shrine, camps and captain stand.
        IslandPlan plan = IslandPlan.of(level().m_7328_(), zou, 63);
        BlockPos shrine = new BlockPos(plan.shrineX(), plan.shrineY(), plan.shrineZ());
        // The road poneglyph sits two blocks above the shrine's base.
        assertTrue(is(shrine.m_6630_(2), RTLBlocks.ROAD_PONEGLYPH.get()), "road poneglyph at " + shrine);
        // A guardian must stand within 12 blocks of the shrine.
        assertFalse(level().m_45976_(PoneglyphGuardianEntity.class, new AABB(shrine).m_82400_(12)).isEmpty());
        IslandPlan.Camp camp = plan.camps.get(0);
        // The results are dropped: these calls only make the camp's and captain's chunks generate,
        // which spawns their pirates.
        top(camp.x(), camp.z());
        top(plan.captainX, plan.captainZ);
        // A full-height column at the island center, widened by its radius on x and z.
        AABB island = new AABB(zou.x(), 0, zou.z(), zou.x(), 320, zou.z()).m_82377_(zou.radius(), 0, zou.radius());
        // Camp pirates carry the pirate tag without the captain tag; the captain's tag must hold
        // the island id "zou".
        assertFalse(level().m_6443_(LivingEntity.class, island,
                e -> e.getPersistentData().m_128441_(IslandPirates.TAG_PIRATE)
                        && !e.getPersistentData().m_128441_(IslandPirates.TAG_CAPTAIN)).isEmpty(), "camp pirates");
        assertFalse(level().m_6443_(LivingEntity.class, island,
                e -> "zou".equals(e.getPersistentData().m_128461_(IslandPirates.TAG_CAPTAIN))).isEmpty(), "captain");
    }

    @Test
    void loreStelesStandAloneOnTheIslands() {
        AnimeIslands.Island dawn = AnimeIslands.byId(level(), "starter_east_blue");
        int steles = 0;
        // Scans a 192 × 192 square around Dawn Island between y 64 and 99, over 1.3 million block
        // reads.
        for (int x = dawn.x() - 96; x < dawn.x() + 96; x++)
            for (int z = dawn.z() - 96; z < dawn.z() + 96; z++)
                for (int y = 64; y < 100; y++)
                    if (is(new BlockPos(x, y, z), RTLBlocks.LORE_PONEGLYPH.get())) steles++;
        assertTrue(steles > 0, "lore poneglyph blocks on Dawn Island");
    }

    @Test
    void oharaHidesTheErasureSteleAndAChestInItsVault() {
        int[] c = OharaLayout.center(level());
        // The reply must include the same center x that OharaLayout computes.
        assertTrue(run("rtl ohara").contains("Ohara : " + c[0]), said());
        // The vault floor is 7 below the core; the stele stands 8 west of the center and the chest
        // 4 west and 4 south, both one block above it.
        int vault = OharaLayout.coreY() - 7;
        BlockState stele = level().m_8055_(new BlockPos(c[0] - 8, vault + 1, c[1]));
        assertTrue(stele.m_60713_(RTLBlocks.LORE_PONEGLYPH.get()), stele.toString());
        assertEquals(LorePoneglyph.ERASURE.ordinal(), stele.m_61143_(LorePoneglyphBlock.LORE));
        BlockPos chest = new BlockPos(c[0] - 4, vault + 1, c[1] + 4);
        assertTrue(is(chest, Blocks.f_50087_));
        // The chest must have the Ohara loot table.
        assertEquals(RTLLootTables.OHARA, ((RandomizableContainerBlockEntity) level().m_7702_(chest)).getLootTable());
    }

    @Test
    void theRedLineRingsTheWorldWithFloodedGatesAndMaryGeoiseOnTop() {
        int r = RedLine.radius();
        // r / √2 on both axes lands on the ring; for r = 2000 both are 1414.
        int diagonal = (int) Math.round(r / Math.sqrt(2));
        assertTrue(top(diagonal, diagonal).m_123342_() > 63 + 90, "the wall stands high");
        // The gate tunnel at x 0, z -r is water at y 50, while 40 blocks east at that height is
        // solid rock.
        assertTrue(is(new BlockPos(0, 50, -r), Blocks.f_49990_), "the north gate tunnel is flooded");
        assertFalse(level().m_8055_(new BlockPos(40, 50, -r)).m_60795_() || is(new BlockPos(40, 50, -r), Blocks.f_49990_),
                "rock beside the tunnel");
        assertTrue(run("rtl tp mary_geoise").contains("Marie-Joie"), said());
        assertFalse(level().m_8055_(player().m_20183_().m_7495_()).m_60795_(), "the city floor");
        assertTrue(player().m_20186_() > 63 + 100);
    }

    @Test
    void animeIslandsHaveLandAndTheirMonument() {
        AnimeIslands.Island dawn = AnimeIslands.byId(level(), "starter_east_blue");
        assertTrue(run("rtl tp starter_east_blue").contains("starter_east_blue"), said());
        int ground = top(dawn.x(), dawn.z()).m_123342_();
        assertTrue(ground > 63, "ground " + ground);
        int peak = top(dawn.landmarkX(), dawn.landmarkZ()).m_123342_();
        assertTrue(peak > ground + 10, "monument " + peak + " over ground " + ground);
    }

    @Test
    @Order(Integer.MAX_VALUE - 1)
    void theOceanShareIsLockedWithTheWorld() {
        // The lock starts at 70 %; relocking to 55 % must be reported as 70 % -> 55 %.
        assertTrue(run("rtl ocean").contains("verrouillee : 70 %"), said());
        assertTrue(run("rtl ocean relock 55").contains("70 % -> 55 %"), said());
        host.stop();
        // Boots a new host on the same world folder and collects its lines under a lock on out,
        // since the host writes them.
        host = Host.boot(host.worldDir, line -> { synchronized (out) { out.add(line); } });
        // The reboot must read back the 55 % share.
        assertTrue(run("rtl ocean").contains("verrouillee : 55 %"), said());
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void relockingClampsTheOceanShare() {
        // A request of 20 is raised to 40 %, while 0 turns the lock into vanilla.
        assertTrue(run("rtl ocean relock 20").contains("-> 40 %"), said());
        assertTrue(run("rtl ocean relock 0").contains("-> vanilla (0)"), said());
    }
}
