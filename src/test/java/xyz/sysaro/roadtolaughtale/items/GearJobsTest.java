/*
 * Checks Poseidon's horn, the tooltips of ship materials, Sea King scale drops and the creative
 * tab, each as an independent test; cinematics are switched off once for the whole class. Before
 * each test, clearAround discards every other entity within 40 blocks of the player, so Sea Kings,
 * agents and scales from one test never count in the next. around, seaKings and scalesAround all
 * search that same box.
 */
package xyz.sysaro.roadtolaughtale.items;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import xyz.sysaro.roadtolaughtale.GameTest;
import xyz.sysaro.roadtolaughtale.cinematic.CinematicGameRules;
import xyz.sysaro.roadtolaughtale.entities.Cp9Entity;
import xyz.sysaro.roadtolaughtale.entities.SeaKingEntity;
import xyz.sysaro.roadtolaughtale.init.RTLCreativeTabs;
import xyz.sysaro.roadtolaughtale.init.RTLEntities;
import xyz.sysaro.roadtolaughtale.init.RTLItems;
import xyz.sysaro.roadtolaughtale.life.LifeRegistry;

/** Poseidon's horn, ship materials, Sea King scales, spawn eggs and the creative tab. */
class GearJobsTest extends GameTest {

    @BeforeAll
    void noCinematics() {
        host.server.m_129900_().m_46170_(CinematicGameRules.CINEMATICS).m_46246_(false, host.server);
        run("/rtlcine stop");
        host.tick(2);
    }

    @BeforeEach
    void clearAround() {
        // The player is left out so the tester is never discarded.
        for (var e : level().m_6443_(net.minecraft.world.entity.Entity.class, around(), e -> e != player())) e.m_146870_();
    }

    private AABB around() { return player().m_20191_().m_82400_(40); }

    private List<SeaKingEntity> seaKings() { return level().m_6443_(SeaKingEntity.class, around(), e -> true); }

    /**
     * Spawns an unsummoned Sea King 8 blocks east of and 3 blocks below the player, with yaw and
     * pitch 0.
     */
    private SeaKingEntity wildSeaKing() {
        SeaKingEntity king = RTLEntities.SEA_KING.get().m_20615_(level());
        king.m_7678_(player().m_20185_() + 8, player().m_20186_() - 3, player().m_20189_(), 0, 0);
        level().m_7967_(king);
        return king;
    }

    private long scalesAround() {
        // Counts scale item entities, not items: one stack of three scales counts as 1, so the
        // checks only tell none from some.
        return level().m_6443_(ItemEntity.class, around(), e -> e.m_32055_().m_150930_(RTLItems.SEA_KING_SCALE.get())).size();
    }

    @Test
    void poseidonHornCallsTwoSeaKingsForItsHolder() {
        player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(RTLItems.POSEIDON_HORN.get()));
        clearOutput();
        player().useItem(InteractionHand.MAIN_HAND);
        assertTrue(said().contains("[actionbar] Poseidon calls the Sea Kings!"), said());
        List<SeaKingEntity> kings = seaKings();
        assertEquals(2, kings.size());
        assertTrue(kings.stream().allMatch(SeaKingEntity::isSummoned));
        assertTrue(player().m_36335_().m_41519_(RTLItems.POSEIDON_HORN.get()));
        // Points the Sea King at its summoner directly, then expects that target to be refused.
        kings.get(0).m_6710_(player());
        assertNull(kings.get(0).m_5448_(), "a summoned Sea King never turns on its summoner");
    }

    @Test
    void shipMaterialsExplainThemselves() {
        assertEquals("Ammunition for ship cannons.", tooltip(RTLItems.CANNONBALL.get()));
        assertEquals("The strongest wood in the world. Used to build great ships.", tooltip(RTLItems.ADAM_WOOD.get()));
    }

    private static String tooltip(Item item) {
        // Only the last tooltip line is compared, so lines above it do not matter. An item with no
        // tooltip lines would throw here.
        List<net.minecraft.network.chat.Component> lines = new ItemStack(item).m_41651_(null, TooltipFlag.NORMAL);
        return lines.get(lines.size() - 1).getString();
    }

    @Test
    void aSlainWildSeaKingDropsItsScales() {
        SeaKingEntity king = wildSeaKing();
        // The 1000 damage from the player must kill it in this one call.
        king.m_6469_(level().m_269111_().m_269075_(player()), 1000);
        assertFalse(king.m_6084_());
        assertTrue(scalesAround() > 0, "scales dropped");
    }

    @Test
    void aSummonedSeaKingLeavesNothing() {
        SeaKingEntity king = wildSeaKing();
        // Marking it as summoned by the player is the only difference from the wild case, so the
        // missing scales come from that mark.
        king.setSummonedByPoseidon(player(), 600);
        king.m_6469_(level().m_269111_().m_269075_(player()), 1000);
        assertFalse(king.m_6084_());
        assertEquals(0, scalesAround());
    }

    @Test
    void theCreativeTabOffersTheSpawnEggsAndAnEggSpawnsItsMob() {
        CreativeModeTab main = RTLCreativeTabs.MAIN.get();
        // The tab's item list is built before it is read.
        main.m_269498_(new CreativeModeTab.ItemDisplayParameters(true));
        List<Item> shown = main.m_261235_().stream().map(ItemStack::m_41720_).toList();
        assertTrue(shown.containsAll(List.of(RTLItems.SEA_KING_SPAWN_EGG.get(), RTLItems.CP9_AGENT_SPAWN_EGG.get(),
                RTLItems.FRANKY_SPAWN_EGG.get(), RTLItems.ONE_PIECE.get())), shown.toString());
        // Also checks that the townsfolk egg was placed in a vanilla tab through the mod loader.
        assertTrue(ModLoader.getCreativeTabContents(CreativeModeTabs.f_256731_).contains(LifeRegistry.TOWNSFOLK_SPAWN_EGG.get()));

        // A stack of two, so exactly one left afterwards shows that a single egg was used.
        player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(RTLItems.CP9_AGENT_SPAWN_EGG.get(), 2));
        BlockPos floor = player().m_20183_().m_7495_().m_122029_();
        player().useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(floor), Direction.UP, floor, false));
        List<Cp9Entity> agents = level().m_6443_(Cp9Entity.class, around(), e -> true);
        assertEquals(1, agents.size());
        // The agent must stand at the position derived from the clicked floor block, so the egg
        // spawns where it is used.
        assertEquals(floor.m_7494_(), agents.get(0).m_20183_());
        assertEquals(1, player().m_21120_(InteractionHand.MAIN_HAND).m_41613_());
    }
}
