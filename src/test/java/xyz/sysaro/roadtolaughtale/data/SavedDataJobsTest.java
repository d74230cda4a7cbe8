/*
 * Checks that player progress outlives death, that world data and game rules outlive a stop and
 * reboot of the same world folder, and that a server stop clears per-player ship hints and cached
 * settlement data. Each test starts in survival at spawn with no cinematic and cleared output.
 * reboot replaces the shared host with a new one on the same folder, so later calls reach the new
 * server. The last test instead boots a new temporary world.
 */
package xyz.sysaro.roadtolaughtale.data;

import static org.junit.jupiter.api.Assertions.*;

import host.Host;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import xyz.sysaro.roadtolaughtale.GameTest;
import xyz.sysaro.roadtolaughtale.cinematic.Cinematics;
import xyz.sysaro.roadtolaughtale.init.RTLEntities;
import xyz.sysaro.roadtolaughtale.init.RTLGameRules;
import xyz.sysaro.roadtolaughtale.ship.ShipEntity;
import xyz.sysaro.roadtolaughtale.ship.ShipType;
import xyz.sysaro.roadtolaughtale.world.LaughTale;

/** Player progress through death, world data through a reboot, the stop clean-up. */
class SavedDataJobsTest extends GameTest {

    @BeforeEach
    void atSpawn() {
        if (Cinematics.isPlaying(player())) host.run("/rtlcine stop");
        player().m_143403_(GameType.SURVIVAL);
        player().m_8999_(host.server.m_129783_(), 0.5, 63, 0.5, 0, 0);
        clearOutput();
    }

    /** Stops the server, then boots the same world folder again, as a restart does. */
    private void reboot() {
        host.stop();
        // The new host appends its lines to the same out list under the same lock, so output is
        // collected as before.
        host = Host.boot(host.worldDir, line -> { synchronized (out) { out.add(line); } });
        // The rebooted server gets a cinematic stop before any test command.
        host.run("/rtlcine stop");
    }

    @Test
    void progressAndReturnPointSurviveDeath() {
        run("/rtl grant road zou");
        run("/rtl grant lore pluton");
        // The teleport reply ends in coordinates in parentheses, e.g. "(120 64 -340)" becomes 120,
        // 64 and -340; x and z are kept to check that home returns to the block centre, +0.5 on
        // each.
        String[] at = run("/rtl tp drum").replaceAll(".*\\((-?\\d+) (-?\\d+) (-?\\d+)\\).*", "$1 $2 $3").split(" ");
        run("/rtl openroad");
        assertTrue(run("/rtl travel").contains("Envoye sur Laugh Tale"), said());
        player().m_9158_(LaughTale.DIMENSION, player().m_20183_(), 0, true, false); // respawn on the island
        host.server.m_6846_().m_11236_(player(), false); // death: a new player object
        String progress = run("/rtl progress");
        // Progress read through the new player object still shows the road and lore granted before
        // death.
        assertTrue(progress.contains("steles rouges  1/4  [+zou") && progress.contains("steles bleues  1/8"), progress);
        assertTrue(run("/rtl home").contains("Renvoye chez lui."), said());
        assertEquals(Integer.parseInt(at[0]) + 0.5, player().m_20185_(), 0.01);
        assertEquals(Integer.parseInt(at[2]) + 0.5, player().m_20189_(), 0.01);
    }

    @Test
    void worldDataIsKeptAcrossAStopAndAReboot() {
        // Era 2, an opened road, a first news edition, a grown rival bounty, a base, a claim on
        // Drum and the sea kings rule turned off are all set before the reboot, then checked after
        // it.
        run("/rtl deed era 2");
        run("/rtl openroad");
        assertTrue(run("/rtlnews edition").contains("Edition n.1"), said());
        String grown = run("/rtl deed grow alvida");
        // Keeps only the "prime <number>" part of the reply, e.g. "prime 6100000", to compare with
        // the rival's reply after the reboot.
        String bounty = grown.replaceAll(".*(prime \\d+).*", "$1");
        player().m_143403_(GameType.CREATIVE);
        assertTrue(run("/base found").contains("You founded your base here."), said());
        run("/rtl tp drum");
        run("/rtl deed claim");
        host.server.m_129783_().m_46469_().m_46170_(RTLGameRules.SEA_KINGS).m_46246_(false, host.server);

        reboot();
        assertFalse(host.server.m_129783_().m_46469_().m_46207_(RTLGameRules.SEA_KINGS));
        // A step of 0 changes nothing, so it reads the era kept across the reboot.
        assertTrue(run("/rtl deed era 0").contains("Ere du monde : 2"), said());
        assertTrue(run("/rtlnews edition").contains("Edition n.2"), said());
        assertTrue(run("/rtl deed rival alvida").contains(bounty), said() + " / " + grown);
        assertTrue(run("/base").contains("Your base: Camp at 0, 0"), said());
        run("/rtl tp drum");
        assertTrue(run("/rtl deed flag").contains("maitre : player:" + player().m_20148_()), said());
        run("/rtl deed release");
        // Laugh Tale travel still works after the reboot and lands on island #0.
        assertTrue(run("/rtl travel").contains("Envoye sur Laugh Tale, ile #0"), said());
        run("/rtl home");
    }

    private String board() {
        // Spawns a sloop 6 blocks along z, boards it, returns what was said while boarding, then
        // dismounts the player and removes the ship.
        ShipEntity ship = RTLEntities.SHIPS.get(ShipType.SLOOP).get().m_20615_(level());
        ship.m_6027_(0.5, 62.5, 6.5);
        level().m_7967_(ship);
        clearOutput();
        player().m_36157_(ship, InteractionHand.MAIN_HAND);
        if (player().m_20202_() != ship) player().m_36157_(ship, InteractionHand.MAIN_HAND); // climbed aboard first
        assertSame(ship, player().m_20202_());
        String said = said();
        player().m_8127_();
        ship.m_146870_();
        return said;
    }

    @Test
    void serverStopDropsShipHintsAndSettlementCaches() throws Exception {
        run("/rtl tp drum");
        assertTrue(run("/chantier").startsWith("Works at Drum Island"), said()); // drum's town cell is cached
        // Back at spawn so the sloop is placed beside the player.
        atSpawn();
        assertTrue(board().contains("on the deck to place decorations"), said());
        // A second boarding says no hint.
        assertFalse(board().contains("on the deck to place decorations")); // once per player
        // After the stop, the hint shows again and /chantier finds Drum in the new world, so
        // neither the hint record nor Drum's cached cell survived the stop.
        host.stop(); // then another world, where drum lies elsewhere
        host = Host.boot(java.nio.file.Files.createTempDirectory("rtl-world"), line -> { synchronized (out) { out.add(line); } });
        atSpawn();
        assertTrue(board().contains("on the deck to place decorations"), said());
        run("/rtl tp drum");
        assertTrue(run("/chantier").startsWith("Works at Drum Island"), said());
    }
}
