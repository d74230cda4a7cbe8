/*
 * Checks that the world folder keeps game state across a server stop and a new boot on it. The
 * first test builds up state through commands, a quest talk, a placed block, a bounty and a
 * respawn, and records the game time. It then reboots `host` from `host.worldDir` and reads each
 * piece back. The second test deletes the mod's worldgen data file before the first of two
 * reboots, and checks that the sky-realm switch stays off both times.
 */
package xyz.sysaro.roadtolaughtale.data;

import static org.junit.jupiter.api.Assertions.*;

import host.Host;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.sysaro.roadtolaughtale.GameTest;
import xyz.sysaro.roadtolaughtale.cinematic.CinematicGameRules;
import xyz.sysaro.roadtolaughtale.entities.StoryNpcEntity;
import xyz.sysaro.roadtolaughtale.world.ocean.OceanWorldgen;

/** A stop and a start on the same world folder: its blocks, entities and times, the player's Mine Mine no Mi data. */
class WorldRestartJobsTest extends GameTest {

    /**
     * Waits 25 ticks and clears the output first, so the returned text comes only from this
     * interaction. The player sneaks while using the NPC with the main hand and stops sneaking
     * afterwards, so later steps act unsneaked.
     */
    private String talk(StoryNpcEntity npc) {
        host.tick(25); // past the talk cooldown
        clearOutput();
        player().m_20260_(true);
        player().m_36157_(npc, InteractionHand.MAIN_HAND);
        player().m_20260_(false);
        return said();
    }

    @Test
    void theWorldAndThePlayerComeBackAsTheyWere() {
        // Cinematics are switched off and any running one is stopped, so the quest talk and the
        // commands answer at once.
        level().m_46469_().m_46170_(CinematicGameRules.CINEMATICS).m_46246_(false, host.server);
        host.run("/rtlcine stop");
        run("/rtl campaign set 1");
        run("/rtl npc spawn iceburg");
        // Takes the first StoryNpcEntity within 4 blocks of the player's box; get(0) fails if the
        // spawn command placed none there.
        StoryNpcEntity iceburg = level().m_45976_(StoryNpcEntity.class, player().m_20191_().m_82400_(4)).get(0);
        UUID id = iceburg.m_20148_();
        assertTrue(talk(iceburg).contains("Quest started: Cola for Franky"), said());
        run("/rtl deed era 3");
        BlockPos placed = player().m_20183_().m_7918_(2, 0, 2);
        level().m_7731_(placed, Blocks.f_50074_.m_49966_(), 3);
        EntityStatsCapability.get(player()).orElseThrow().setBounty(5_000_000);
        host.server.m_6846_().m_11236_(player(), false); // death: a new player object
        assertTrue(run("/career").contains("Pirate, bounty 5 000 000"), said());
        host.tick(40);
        // The game time is read after 40 more ticks, right before the stop, so it is the value
        // that gets saved.
        long time = level().m_46467_();

        host.stop();
        // The new host replaces the old one and sends its output lines into the same `out` list.
        // The lock keeps writes to that list apart from other readers.
        host = Host.boot(host.worldDir, line -> { synchronized (out) { out.add(line); } });
        host.run("/rtlcine stop");
        // Compared before any tick runs, so the loaded time must equal the saved one exactly.
        assertEquals(time, level().m_46467_());
        host.tick(1);
        assertEquals(Blocks.f_50074_, level().m_8055_(placed).m_60734_());
        assertTrue(level().m_8791_(id) instanceof StoryNpcEntity, "Iceburg is still there");
        // The reply must still show era 3, so the era set before the stop was read back from disk.
        assertTrue(run("/rtl deed era 0").contains("Ere du monde : 3"), said());
        assertTrue(run("/career").contains("Pirate, bounty 5 000 000"), said());
        // A second talk asks for the missing items instead of starting the quest again, which
        // shows the quest state came back with the NPC's UUID.
        assertTrue(talk((StoryNpcEntity) level().m_8791_(id)).contains("You still need:"), said());
    }

    @Test
    void anOldWorldWithoutAnOceanLockKeepsItsTerrainThroughRestarts() throws Exception {
        // Two boots in a row: the first runs without the data file, and the second reads whatever
        // the first one wrote.
        for (int start = 0; start < 2; start++) {
            host.stop();
            // Deleting the file makes the folder look like a world saved before that file existed.
            // The sky realm must still be off when the host comes back up.
            if (start == 0) java.nio.file.Files.delete(host.worldDir.resolve("data/roadtolaughtale_worldgen.dat"));
            host = Host.boot(host.worldDir, line -> { synchronized (out) { out.add(line); } });
            assertFalse(OceanWorldgen.skyRealm(), "start " + start);
        }
    }
}
