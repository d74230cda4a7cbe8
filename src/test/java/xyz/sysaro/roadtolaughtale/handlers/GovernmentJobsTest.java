/*
 * Follows the World Government's reaction to a player who copies lore stones, in three ordered
 * tests that share one world. A first copy starts a grace period that ends in a two-man hunt.
 * Soldiers left far behind are recalled. Copying the last stone, after the others are granted,
 * brings a Buster Call. copyLore is the trigger each time, and marines counts the responders by
 * registry name; Order 2 needs the squad that Order 1 leaves alive.
 */
package xyz.sysaro.roadtolaughtale.handlers;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.*;
import xyz.sysaro.roadtolaughtale.GameTest;
import xyz.sysaro.roadtolaughtale.blocks.LorePoneglyphBlock;
import xyz.sysaro.roadtolaughtale.init.RTLBlocks;
import xyz.sysaro.roadtolaughtale.init.RTLItems;

/** World Government hunts on stone readers, their recall, and the Buster Call. In order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GovernmentJobsTest extends GameTest {
    @BeforeAll
    void leaveThePrologue() {
        run("/rtlcine stop");
        host.tick(5);
    }

    /**
     * Counts mobs within radius of the player whose registry path starts with marine_, whatever
     * they are targeting.
     */
    private List<Mob> marines(int radius) {
        return level().m_6443_(Mob.class, player().m_20191_().m_82400_(radius),
                m -> ForgeRegistries.ENTITY_TYPES.getKey(m.m_6095_()).m_135815_().startsWith("marine_"));
    }

    /** Lays the sea's top layer around the spawn with {@code state} (stone: a yard the squad can walk to the player on). */
    private void yard(BlockState state) {
        // 65 by 65 blocks, from -32 to 32 on both axes, all at y 62.
        for (int x = -32; x <= 32; x++) for (int z = -32; z <= 32; z++) level().m_7731_(new BlockPos(x, 62, z), state, 3);
    }

    /**
     * Places a lore poneglyph with the given lore index two blocks from the player and copies it
     * with fresh tracing paper. Output is cleared just before the copy, so the returned text
     * belongs to that copy alone.
     */
    private String copyLore(int index) {
        BlockPos stele = player().m_20183_().m_7918_(2, 0, 0);
        BlockState state = RTLBlocks.LORE_PONEGLYPH.get().m_49966_().m_61124_(LorePoneglyphBlock.LORE, index);
        level().m_7731_(stele, state, 3);
        player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(RTLItems.TRACING_PAPER.get()));
        clearOutput();
        player().useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(stele), Direction.WEST, stele, false));
        return said();
    }

    @Test @Order(1)
    void theWorldGovernmentHuntsAStoneReaderOnceTheGraceRunsOut() {
        yard(Blocks.f_50069_.m_49966_());
        assertTrue(copyLore(0).contains("The World Government has noticed you reading the Poneglyphs..."), said());
        // The grace must still hold after 2450 ticks and end within the next 200, so the hunt must
        // start between tick 2450 and tick 2650 after the copy.
        host.tick(2450);
        assertTrue(marines(64).isEmpty(), "still within the grace");
        assertFalse(said().contains("The World Government is hunting you!"), said());
        host.tick(200);
        assertTrue(said().contains("The World Government is hunting you!"), said());
        List<Mob> squad = marines(40);
        assertEquals(2, squad.size(), "one stone read: two grunts");
        for (Mob marine : squad) assertEquals(player(), marine.m_5448_());
        boolean struck = false;
        // Polls every 10 ticks, up to 600 ticks, until the player's last attacker is one of the
        // squad.
        for (int t = 0; t < 600 && !struck; t += 10) {
            host.tick(10);
            struck = squad.contains(player().m_21188_());
        }
        assertTrue(struck, "the squad never struck the hunted player");
        yard(Blocks.f_49990_.m_49966_()); // the sea back, for the Buster Call's cannonballs
    }

    @Test @Order(2)
    void soldiersLeftFarBehindAreRecalled() {
        assertFalse(marines(40).isEmpty());
        // Takes the player 300 blocks away on both axes for 210 ticks, then back to the origin,
        // where no marine may remain within 64.
        player().m_6021_(300.5, 63, 300.5);
        host.tick(210);
        player().m_6021_(0.5, 63, 0.5);
        assertTrue(marines(64).isEmpty());
    }

    @Test @Order(3)
    void copyingTheLastLoreStoneBringsTheBusterCall() {
        // Grants six lores first; the test then expects the copy of index 7 to count as the last
        // lore stone.
        for (String lore : new String[]{"twenty_kings", "pluton", "poseidon", "uranus", "joy_boy", "erasure"})
            run("/roadtolaughtale grant lore " + lore);
        String said = copyLore(7);
        assertTrue(said.contains("A Buster Call has been issued against you!"), said);
        assertTrue(marines(40).size() >= 12, "the big squad: " + marines(40).size());
        boolean fired = false;
        // Polls every 5 ticks, up to 140 ticks, for any lightning bolt within 64 blocks, which the
        // test takes as the barrage.
        for (int i = 0; i < 140 && !fired; i += 5) {
            host.tick(5);
            fired = !level().m_6443_(LightningBolt.class, player().m_20191_().m_82400_(64), e -> true).isEmpty();
        }
        assertTrue(fired, "the cannon barrage");
    }
}
