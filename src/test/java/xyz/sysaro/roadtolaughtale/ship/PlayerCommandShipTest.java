/*
 * Covers the player's /rtlfleet escort commands and the /rtlship test commands: spawning, battle,
 * dive and the open-water check. Before each test the player is moved to 0.5, 63, 0.5 in the
 * server's main level with any cutscene stopped. After each test every entity other than a player
 * within 160 blocks is removed, so ships from one test never meet the next.
 */
package xyz.sysaro.roadtolaughtale.ship;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import xyz.sysaro.roadtolaughtale.GameTest;
import xyz.sysaro.roadtolaughtale.cinematic.Cinematics;

/** /rtlfleet and /rtlship. */
class PlayerCommandShipTest extends GameTest {
    @BeforeEach
    void atSea() {
        // A running cutscene is stopped first, since the player is teleported next.
        if (Cinematics.isPlaying(player())) host.run("/rtlcine stop");
        player().m_8999_(host.server.m_129783_(), 0.5, 63, 0.5, 0, 0);
        host.tick(1);
        clearOutput();
    }

    @AfterEach
    void clearTheSea() {
        // Removes ships and crews alike; only players are kept.
        level().m_6443_(Entity.class, player().m_20191_().m_82400_(160), e -> !(e instanceof Player)).forEach(Entity::m_146870_);
    }

    private List<ShipEntity> ships() {
        return level().m_6443_(ShipEntity.class, player().m_20191_().m_82400_(160), s -> true);
    }

    @Test
    void fleetSummonsAndDismissesAnEscort() {
        assertTrue(run("/rtlfleet").contains("An escort ship joins you!"));
        ShipEntity escort = NpcShips.getPlayerEscort(player());
        assertNotNull(escort);
        assertEquals(NpcShips.PLAYER_ESCORT, escort.getNpcFaction());
        assertTrue(run("/rtlfleet summon").contains("You already have an escort."));
        assertTrue(run("/rtlfleet").contains("Your escort sails away."));
        host.tick(1);
        assertNull(NpcShips.getPlayerEscort(player()));
        // The dismiss command returns 0 when there is no escort left to send away.
        assertEquals(0, host.run("/rtlfleet dismiss"));
    }

    @Test
    void shipTestsSpawnShipsStartABattleAndDive() {
        assertTrue(run("/rtlship dive").contains("You have no ship."));
        // The crew count must be a whole number of 1 or more.
        assertTrue(run("/rtlship spawn pirate").matches("Pirate Ship spawned with [1-9]\\d* crew\\."), said());
        ShipEntity pirate = ships().get(0);
        assertEquals(NpcShips.PIRATE, pirate.getNpcFaction());
        assertTrue(run("/rtlship battle").contains("A naval battle has begun!"), said());
        // The battle brings two more ships, three in all with the pirate ship.
        assertEquals(3, ships().size());
        // Moves the player 3 blocks along x from the pirate ship, close enough for the dive
        // command to find it.
        player().m_8999_(level(), pirate.m_20185_() + 3, 63, pirate.m_20189_(), 0, 0);
        assertTrue(run("/rtlship dive").contains("The ship dives!"), said());
        assertTrue(pirate.isDiving());
    }

    @Test
    void noShipIsSpawnedWithoutOpenWater() {
        // Drum gives no open water, so no marine ship may be spawned there.
        run("/rtl tp drum");
        host.tick(1);
        assertTrue(run("/rtlship spawn marine").contains("There is not enough open water here."));
        assertTrue(ships().isEmpty());
    }
}
