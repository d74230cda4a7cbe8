/*
 * Checks NPC sea behaviour by ticking a running game host and reading the world between steps. A
 * pirate grunt with a target is expected to board a crew-tagged boat and row toward the player. A
 * player on the open sea with a large bounty is expected to draw a named NPC ship that carries at
 * least three crew and moves. A battle command is expected to spawn two ships that fire
 * cannonballs. All three tests share one player and level from GameTest, and the helpers place and
 * search around that player.
 */
package xyz.sysaro.roadtolaughtale.ship;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.sysaro.roadtolaughtale.GameTest;

/** NPC ship and row boat jobs. */
class ShipNpcJobsTest extends GameTest {
    @BeforeAll
    void ashore() { // the prologue keeps a newcomer in the memories for its first ~560 ticks
        // Ticks in steps of 10 for at least 20 ticks, then keeps going until the player's level is
        // the server's main one. It stops after 3000 ticks so a stuck prologue cannot hang the
        // class.
        for (int t = 0; t < 3000 && (t < 20 || player().m_9236_() != host.server.m_129783_()); t += 10) host.tick(10);
    }

    private void raftAt(int x, int z) {
        // Lays a 3x3 platform at y=62 centred on (x, z) and puts the player on it at y=63. The
        // five ticks let the move settle before the test starts polling.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            level().m_7731_(new BlockPos(x + dx, 62, z + dz), Blocks.f_50705_.m_49966_(), 3);
        player().m_6021_(x + 0.5, 63, z + 0.5);
        host.tick(5);
    }

    private List<ShipEntity> npcShips() {
        // Counts only entities flagged as NPC ships within 330 blocks of the player, so other ship
        // entities never satisfy the searches.
        return level().m_6443_(ShipEntity.class, player().m_20191_().m_82400_(330), ShipEntity::isNpcShip);
    }

    @Test
    void piratesInTheWaterRowABoatAfterTheirTarget() {
        Mob grunt = (Mob) ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("mineminenomi", "pirate_grunt")).m_20615_(level());
        grunt.m_6034_(player().m_20185_() + 12, 62, player().m_20189_());
        level().m_7967_(grunt);
        grunt.m_6710_(player());
        host.tick(30);
        Boat boat = assertInstanceOf(Boat.class, grunt.m_20202_());
        assertTrue(boat.getPersistentData().m_128471_(CrewBoats.TAG_CREW_BOAT));
        float from = grunt.m_20270_(player());
        host.tick(30);
        assertTrue(grunt.m_20270_(player()) < from - 2, "rows toward the player");
        grunt.m_146870_();
    }

    @Test
    void npcShipsWithTheirCrewAppearNearPlayersAtSea() {
        raftAt(700, 700); // far from the world spawn, on the open sea
        EntityStatsCapability.get(player()).get().setBounty(200_000); // no longer a beginner
        // Polls every 200 ticks for up to 8000. If no ship has come by then, get(0) below fails
        // with an index error rather than an assertion.
        for (int t = 0; t < 8000 && npcShips().isEmpty(); t += 200) host.tick(200);
        ShipEntity ship = npcShips().get(0);
        assertTrue(List.of("Pirate Ship", "Marine Ship").contains(ship.m_5446_().getString()));
        // A crew member is any mob within 8 blocks whose persistent crew tag holds this ship's
        // UUID. Mobs without the tag map to null, and null never equals the UUID.
        assertTrue(level().m_6443_(Mob.class, ship.m_20191_().m_82400_(8),
                m -> ship.m_20148_().equals(m.getPersistentData().m_128403_(NpcShips.TAG_CREW) ? m.getPersistentData().m_128342_(NpcShips.TAG_CREW) : null)).size() >= 3, "crew aboard");
        var from = ship.m_20182_();
        host.tick(100);
        assertTrue(ship.m_20182_().m_82554_(from) > 5, "under sail");
        ship.despawnQuietly();
    }

    @Test
    void marineAndPirateShipsTradeBroadsides() {
        raftAt(-700, -700);
        player().m_143403_(GameType.CREATIVE); // left out of the fight
        player().m_146922_(0f);
        run("/rtlship battle");
        assertEquals(2, npcShips().size());
        boolean fired = false;
        for (int t = 0; t < 1200 && !fired; t += 2) {
            host.tick(2);
            // Any cannonball within 200 blocks counts as a broadside. Polling every 2 ticks stops
            // at the first one seen, up to 1200 ticks.
            fired = !level().m_6443_(CannonballEntity.class, player().m_20191_().m_82400_(200), b -> true).isEmpty();
        }
        assertTrue(fired, "a broadside is fired");
        // Restores survival mode so the creative switch above does not carry into the next test on
        // the shared player.
        player().m_143403_(GameType.SURVIVAL);
    }
}
