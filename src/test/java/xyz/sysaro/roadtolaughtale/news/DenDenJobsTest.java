/*
 * Tests the Den Den Mushi through its client screen. The Visual Den Den block shows a wanted
 * board, and the baby Den Den phone lists its calls as buttons. Pressing a button sends a
 * DenDenAction packet, and the answer is read from the player's captured output. The tests run in
 * order and share the player's berries and standing, so the alliance test builds on the tribute
 * already paid.
 */
package xyz.sysaro.roadtolaughtale.news;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.sysaro.roadtolaughtale.GameTest;
import xyz.sysaro.roadtolaughtale.client.DenDenScreen;
import xyz.sysaro.roadtolaughtale.init.RTLBlocks;
import xyz.sysaro.roadtolaughtale.init.RTLItems;
import xyz.sysaro.roadtolaughtale.life.Berries;
import xyz.sysaro.roadtolaughtale.ship.NpcShips;
import xyz.sysaro.roadtolaughtale.ship.ShipNetwork;

/** Den Den Mushi jobs: the TV, the phone and the calls made from its buttons. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DenDenJobsTest extends GameTest {
    @BeforeAll
    void ashore() { // the prologue keeps a newcomer in the memories for its first ~560 ticks
        // Ticks 10 at a time, for at least 20 and at most 3000 ticks, until the player's level is
        // the server's overworld.
        for (int t = 0; t < 3000 && (t < 20 || player().m_9236_() != host.server.m_129783_()); t += 10) host.tick(10);
    }

    private Button button(String label) {
        // The first button on the open screen whose label matches exactly, or null if none does,
        // in which case press fails with a null pointer.
        for (AbstractWidget w : Minecraft.getInstance().screen.getWidgets())
            if (w instanceof Button b && b.getMessage().getString().equals(label)) return b;
        return null;
    }

    private String press(String label) { // a click: the screen sends its DenDenAction packet
        clearOutput();
        button(label).m_5691_();
        return said();
    }

    private void openPhone() {
        player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(RTLItems.BABY_DEN_DEN_MUSHI.get()));
        // Two ticks after the use give the screen time to open on the client.
        host.tick(21); // the phone's cooldown
        clearOutput();
        player().useItem(InteractionHand.MAIN_HAND);
        host.tick(2);
    }

    @Test @Order(1)
    void visualDenDenShowsTheWantedBoardOnRightClick() {
        BlockPos pos = player().m_20183_().m_7918_(1, 0, 0);
        level().m_7731_(pos, RTLBlocks.VISUAL_DEN_DEN.get().m_49966_(), 3);
        clearOutput();
        player().useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        host.tick(2);
        assertInstanceOf(DenDenScreen.class, Minecraft.getInstance().screen);
        // The board's number format is matched exactly as the screen writes it.
        assertTrue(said().contains("[hud] Visual Den Den Mushi") && said().contains("[hud] 1. Kaido  4 611 100 000"), said());
    }

    @Test @Order(2)
    void babyDenDenMushiOpensThePhoneWithItsCalls() {
        openPhone();
        assertTrue(said().contains("[hud] Den Den Mushi") && said().contains("[hud] Crew: 0/8 (0 near, 0 away)"), said());
        assertNotNull(button("Tribute"));
        // Duty is offered only to Marines, so a civilian's phone has no such button.
        assertNull(button("Duty"), "no Marine duty for a civilian");
    }

    @Test @Order(3)
    void tributeButtonPaysAnEmperorAndRaisesStanding() {
        openPhone();
        // Refused with no berries. With exactly 100,000 the tribute is paid, the balance drops to
        // 0 and standing reaches 10.
        assertTrue(press("Tribute").contains("You need 100 000."), said());
        Berries.give(player(), 100_000);
        assertTrue(press("Tribute").contains("You paid tribute to Shanks. Standing: 10."), said());
        assertEquals(0, Berries.get(player()));
    }

    @Test @Order(4)
    void allianceNeedsThirtyStandingAndHelpComesOnceInAWhile() {
        openPhone();
        assertTrue(press("Ally").contains("Shanks refuses. You need 30 standing."), said());
        // 700,000 pays two more tributes of 100,000, raising standing from 10 to 30, the alliance
        // threshold, and leaving 500,000.
        Berries.give(player(), 700_000);
        press("Tribute");
        press("Tribute");
        assertTrue(press("Ally").contains("Shanks seals an alliance with you"), said());
        assertTrue(press("Call for Help").contains("Shanks sends 3 fighters to help you!"), said());
        // A second call right after the first is refused, since help comes only once in a while.
        assertTrue(press("Call for Help").contains("Shanks cannot send help yet."), said());
        assertTrue(press("Follow").contains("3 crew members follow you."), said()); // the lent fighters obey
    }

    @Test @Order(5)
    void sneakUseRingsTheCrewAndMissionsAreForMarinesOnly() {
        // Sneaking only during the use makes the phone ring the crew, and with no crew nobody
        // answers.
        player().m_20260_(true);
        openPhone();
        player().m_20260_(false);
        assertTrue(said().contains("[actionbar] Nobody answers."), said());
        clearOutput();
        // Sends the mission action directly, although the screen shows no Duty button; the server
        // still refuses it for a non-Marine.
        ShipNetwork.sendToServer(new ShipNetwork.DenDenAction("mission", "")); // no Duty button: a forged call
        assertTrue(said().contains("No mission for you right now."), said());
    }

    @Test @Order(6)
    void renownedCaptainsSummonAndDismissAFleet() {
        // A 500,000,000 bounty makes the fleet available. The position before the teleport is kept
        // as the open water to return to.
        EntityStatsCapability.get(player()).get().setBounty(500_000_000L);
        Vec3 sea = player().m_20182_();
        run("/roadtolaughtale tp organ_islands");
        openPhone();
        // On the island there is not enough open water, and no escort is created.
        assertTrue(press("Summon Fleet").contains("There is not enough open water here."), said());
        assertNull(NpcShips.getPlayerEscort(player()), "no fleet runs aground on land");
        player().m_6021_(sea.f_82479_, sea.f_82480_, sea.f_82481_);
        openPhone();
        assertTrue(press("Summon Fleet").contains("Your fleet is coming!"), said());
        assertNotNull(NpcShips.getPlayerEscort(player()));
        // Dismissing the fleet removes the escort again.
        assertTrue(press("Dismiss Fleet").contains("Your fleet sails away."), said());
        assertNull(NpcShips.getPlayerEscort(player()));
    }
}
