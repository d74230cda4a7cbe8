/*
 * Walks a brig through its life in one shared world, in @Order sequence: launch and recall by
 * deed, helm and sailing, anchor, holds and decoration, cannons, storm wear, hull repairs,
 * sinking, Franky's shipyard and rushed repair, and a dive to Fishman Island. The fields ship,
 * deed and franky are carried from one test to the next, and the storm test (Order 6) runs before
 * the hull test (Order 7) even though it sits below it. The helpers use, key and sail drive the
 * ship: an item use, a key press read on the next client tick, or one step of sail. takeHelm is
 * called first in any test that needs the player at the wheel.
 */
package xyz.sysaro.roadtolaughtale.ship;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.player.Input;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.lwjgl.glfw.GLFW;
import xyz.sysaro.roadtolaughtale.GameTest;
import xyz.sysaro.roadtolaughtale.client.ShipKeys;
import xyz.sysaro.roadtolaughtale.client.ShipyardScreen;
import xyz.sysaro.roadtolaughtale.entities.FrankyEntity;
import xyz.sysaro.roadtolaughtale.init.RTLEntities;
import xyz.sysaro.roadtolaughtale.init.RTLItems;
import xyz.sysaro.roadtolaughtale.life.Berries;

/** Player ship jobs: deed, Franky, boarding and sailing, anchor and dive, holds and decor, cannons, repairs, storms. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ShipJobsTest extends GameTest {
    /**
     * The brig launched in test 1; in test 11 it is replaced by the sloop launched from the dive
     * site.
     */
    private ShipEntity ship;
    /**
     * The brig's deed, kept to recall, relaunch and rush the repair of the same ship.
     */
    private ItemStack deed;
    /**
     * Franky spawned in test 9 and reused by the rushed repair in test 10.
     */
    private FrankyEntity franky;

    @BeforeAll
    void ashore() { // the prologue keeps a newcomer in the memories for its first ~560 ticks
        for (int t = 0; t < 3000 && (t < 20 || player().m_9236_() != host.server.m_129783_()); t += 10) host.tick(10);
        // Yaw 0 and pitch 20 aim the deed at the water, where the launch needs room.
        player().m_146922_(0f); // facing the open sea to the south, looking down at the water
        player().m_146926_(20f);
    }

    /**
     * Puts the stack in the main hand, clears the chat and interacts with the ship, returning only
     * the chat from that one use.
     */
    private String use(ItemStack stack) {
        player().m_21008_(InteractionHand.MAIN_HAND, stack);
        clearOutput();
        player().m_36157_(ship, InteractionHand.MAIN_HAND);
        return said();
    }

    /**
     * The press is handled on the next client tick, so one tick runs before the chat is read.
     */
    private String key(KeyMapping key) { // R, H or F pressed, read on the next client tick
        clearOutput();
        key.press();
        host.tick(1);
        return said();
    }

    /**
     * One tick with the forward or back flag set and one tick with both cleared, so each call
     * moves the sail by exactly one step: two ups give sail 2.
     */
    private void sail(boolean up) { // W or S held for a tick at the helm
        Input input = Minecraft.getInstance().player.f_108618_;
        input.f_108568_ = up;
        input.f_108569_ = !up;
        host.tick(1);
        input.f_108568_ = input.f_108569_ = false;
        host.tick(1);
    }

    private void takeHelm() {
        // Two tries because the first use only brings the player aboard and the second takes the
        // helm; each one is skipped if the player already rides the ship.
        if (player().m_20202_() != ship) use(ItemStack.f_41583_);
        if (player().m_20202_() != ship) use(ItemStack.f_41583_); // first climbs aboard, then takes a seat
        // 21 ticks before the player counts as the ship's controlling passenger.
        host.tick(21);
        assertSame(player(), ship.m_6688_());
    }

    @Test @Order(1)
    void deedLaunchesTheShipAndCallsItBack() {
        deed = new ItemStack(RTLItems.SHIP_DEEDS.get(ShipType.BRIG).get());
        player().m_21008_(InteractionHand.MAIN_HAND, deed);
        clearOutput();
        player().useItem(InteractionHand.MAIN_HAND);
        assertTrue(said().contains("Brig is launched!"), said());
        ship = level().m_6443_(ShipEntity.class, player().m_20191_().m_82400_(40), s -> true).get(0);
        assertEquals(player().m_20148_(), ship.getOwnerId());
        assertEquals(ship.m_20148_(), ShipDeedItem.getShip(deed));

        // Moved to 60, 60, far enough that the deed calls it back instead of launching it again.
        ship.m_6021_(60, ship.m_20186_(), 60); // it drifted away
        clearOutput();
        player().useItem(InteractionHand.MAIN_HAND);
        assertTrue(said().contains("Your ship is coming (10 s)"), said());
        // 201 ticks cover the 10 s of the message at 20 ticks a second.
        host.tick(201);
        assertTrue(said().contains("Brig has arrived."), said());
        assertTrue(ship.m_20270_(player()) < 20, "called back next to the player");
    }

    @Test @Order(2)
    void boardingTakesTheHelmAndRaisedSailsCarryTheCrew() {
        assertTrue(use(ItemStack.f_41583_).contains("You climbed aboard Brig."), said());
        assertTrue(use(ItemStack.f_41583_).contains("sails"), "helm hint: " + said());
        takeHelm();
        sail(true);
        sail(true);
        assertEquals(2, ship.getSail());
        Vec3 from = ship.m_20182_(), seat = player().m_20182_();
        clearOutput();
        host.tick(60);
        // Distance from the start after 60 ticks with the sail at 2; it must pass 3 blocks.
        double sailed = ship.m_20182_().m_82554_(from);
        assertTrue(sailed > 3, "the ship sails");
        assertTrue(said().matches("(?s).*\\[hud\\] [1-9][0-9]* knots.*"), "the HUD shows its speed: " + said());
        assertSame(ship, player().m_20202_());
        // The helmsman moves as far as the ship, within 0.5 blocks.
        assertEquals(sailed, player().m_20182_().m_82554_(seat), 0.5, "the helmsman moves with the ship");
        float heading = ship.m_146908_();
        InputConstants.Key a = InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_A);
        KeyMapping.set(a, true); // A held at the helm
        host.tick(20);
        KeyMapping.set(a, false);
        // The yaw change is wrapped into -180..180, so crossing 0 or 360 still counts as a turn of
        // more than 10 degrees.
        assertTrue(Math.abs(Mth.m_14177_(ship.m_146908_() - heading)) > 10, "A turns the ship");
        sail(false);
        sail(false);
        assertEquals(0, ship.getSail());
    }

    @Test @Order(3)
    void anchorKeyDropsAndRaisesTheAnchor() {
        takeHelm();
        assertTrue(key(ShipKeys.ANCHOR).contains("Anchor dropped."), said());
        assertTrue(ship.isAnchored());
        assertTrue(key(ShipKeys.ANCHOR).contains("Anchor raised."), said());
        assertFalse(ship.isAnchored());
    }

    @Test @Order(4)
    void holdKeyOpensEachHoldInTurnAndDeckChestsOpenOnRightClick() {
        takeHelm();
        assertTrue(key(ShipKeys.HOLD).contains("[menu] Brig - Hold 1/2"), said());
        clearOutput();
        // The packet is sent directly, as H pressed inside the hold screen, to step to the second
        // hold.
        ShipNetwork.sendToServer(new ShipNetwork.Control(ShipNetwork.Action.HOLD_NEXT)); // H again, in the hold screen
        assertTrue(said().contains("[menu] Brig - Hold 2/2"), said());
        player().m_6915_();
        player().m_8127_();
        player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("chest"))));
        player().m_20260_(true);
        clearOutput();
        ShipPart part = null;
        // The ship part with slot 0, where the chest decoration goes.
        for (var p : ship.getParts()) if (p instanceof ShipPart sp && sp.slot() == 0) part = sp;
        // A sneaking use with a chest on the part's position places the first decoration.
        player().interactAt(ship, part.m_20182_(), InteractionHand.MAIN_HAND);
        player().m_20260_(false);
        assertTrue(said().contains("Decoration placed (1/"), said());
        clearOutput();
        // Right-clicking the part itself then opens that deck chest's menu.
        player().interactAt(part, part.m_20182_(), InteractionHand.MAIN_HAND);
        assertTrue(said().contains("[menu] Brig: "), said());
        player().m_6915_();
    }

    @Test @Order(5)
    void fireKeyShootsABroadsideWhileBallsLast() {
        takeHelm();
        // Turns the player's head along the ship's heading; firing straight ahead is refused.
        player().m_5616_(ship.m_146908_()); // looking ahead
        assertTrue(key(ShipKeys.FIRE).contains("Aim to the side"), said());
        player().m_5616_(ship.m_146908_() + 90);
        // Turned 90 degrees to the side with no ammunition anywhere, so no shot is fired.
        assertTrue(key(ShipKeys.FIRE).contains("No cannonballs"), said());
        ship.insertIntoHold(new ItemStack(RTLItems.KAIROSEKI_CANNONBALL.get()));
        player().m_150109_().m_36054_(new ItemStack(RTLItems.CANNONBALL.get(), 2));
        key(ShipKeys.FIRE); // one ball a cannon: the hold's first, then the inventory's
        // One kairoseki ball from the hold and one plain ball from the inventory are fired, and
        // one of the two plain balls stays in the inventory.
        assertEquals(1, level().m_6443_(KairosekiCannonballEntity.class, ship.m_20191_().m_82400_(20), b -> true).size());
        assertEquals(1, level().m_6443_(CannonballEntity.class, ship.m_20191_().m_82400_(20), b -> true).size());
        assertEquals(1, player().m_150109_().m_18947_(RTLItems.CANNONBALL.get()));
        // Firing again at once hits the reload wait.
        assertTrue(key(ShipKeys.FIRE).contains("Reloading"), said());
    }

    @Test @Order(7)
    void planksIronBurstPlutonAndPlatingWorkOnTheHull() {
        player().m_8127_();
        // 100 damage so the repairs have room to raise the hull.
        ship.m_6469_(ship.m_269291_().m_269264_(), 100f);
        float hull = ship.getHull();
        assertTrue(use(new ItemStack(Items.f_42647_, 2)).contains("Hull"), said()); // oak planks
        // Two planks add 8, four each.
        assertEquals(hull + 8, ship.getHull());
        use(new ItemStack(Items.f_42416_));
        // The next item adds 25, for 33 in all.
        assertEquals(hull + 33, ship.getHull());
        Vec3 burst = ship.m_20182_();
        assertTrue(use(new ItemStack(Items.f_42403_)).contains("Coup de Burst!"), said()); // gunpowder
        // The burst must give an upward speed above 0.3.
        assertTrue(ship.m_20184_().f_82480_ > 0.3, "pushed up and ahead");
        assertTrue(use(new ItemStack(RTLItems.PLUTON_BLUEPRINT.get())).contains("Pluton"), said());
        // The Pluton blueprint adds 300 more, for 333 in all.
        assertEquals(hull + 333, ship.getHull());
        assertTrue(use(new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("mineminenomi", "kairoseki")))).contains("Kairoseki"), said());
        assertTrue(ship.isKairosekiPlated());
        host.tick(20);
        // 20 ticks later the burst has carried the ship more than 10 blocks.
        assertTrue(ship.m_20182_().m_82554_(burst) > 10, "the burst carries the ship on");
    }

    @Test @Order(6)
    void thunderstormStrainsAHullUnderFullSail() {
        takeHelm();
        // Three sail steps up, for full sail.
        for (int i = 0; i < 3; i++) sail(true);
        // Rain and thunder at full strength so a thunderstorm is under way.
        level().m_46734_(1f);
        level().m_46707_(1f);
        float hull = ship.getHull();
        clearOutput();
        // Checks every 20 ticks, for up to 800, until the hull drops below its starting value.
        for (int t = 0; t < 800 && ship.getHull() >= hull; t += 20) host.tick(20);
        // Clears the weather so the storm does not hit later tests.
        level().m_46734_(0f);
        level().m_46707_(0f);
        assertTrue(ship.getHull() < hull, "storm damage");
        assertTrue(said().contains("storm"), said());
    }

    @Test @Order(8)
    void sunkShipSpillsItsHoldSinksAndWaitsBeforeRelaunch() {
        player().m_8127_();
        // a world older than the relaunch wait: a rush clears it by dating the wreck to tick 0
        level().setGameTime(level().m_46467_() + ShipRegistry.RELAUNCH_COOLDOWN);
        // Five items in the hold must spill out as item entities when it sinks.
        ship.insertIntoHold(new ItemStack(Items.f_42417_, 5));
        clearOutput();
        // 5000 damage sinks the brig outright.
        ship.m_6469_(ship.m_269291_().m_269264_(), 5000f);
        assertTrue(ship.isSinking());
        assertTrue(said().contains("Brig has sunk!"), said());
        assertFalse(level().m_6443_(ItemEntity.class, ship.m_20191_().m_82400_(10), i -> i.m_32055_().m_150930_(Items.f_42417_)).isEmpty());
        // SINK_TICKS plus two lets the wreck go under and be removed.
        host.tick(ShipEntity.SINK_TICKS + 2);
        assertTrue(ship.m_213877_(), "gone under");
        player().m_21008_(InteractionHand.MAIN_HAND, deed);
        clearOutput();
        player().useItem(InteractionHand.MAIN_HAND);
        // The sunk ship's deed reports the time left on its repair instead of launching.
        assertTrue(said().contains("being repaired (5 min left)"), said());
    }

    @Test @Order(9)
    void frankyBuildsAShipForMaterialsAndBelly() {
        franky = RTLEntities.FRANKY.get().m_20615_(level());
        franky.m_6034_(player().m_20185_() + 2, player().m_20186_(), player().m_20189_());
        level().m_7967_(franky);
        player().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        player().m_36157_(franky, InteractionHand.MAIN_HAND);
        host.tick(1);
        assertInstanceOf(ShipyardScreen.class, Minecraft.getInstance().screen);
        Minecraft.getInstance().m_91152_(null);
        clearOutput();
        // Sent directly with no materials or belly, so the reply lists everything still missing.
        ShipNetwork.sendToServer(new ShipNetwork.BuildShip(franky.m_19879_(), "sloop", false)); // short of everything
        assertTrue(said().contains(" - 4 x Iron Ingot") && said().contains(" - 20,000 berries"), said());
        // Gives 32, 4 and 3 of three items, enough to pay for the sloop.
        for (ItemStack stack : new ItemStack[] {new ItemStack(Items.f_42647_, 32), new ItemStack(Items.f_42416_, 4), new ItemStack(Items.f_41870_, 3)})
            player().m_150109_().m_36054_(stack);
        // Exactly the 20,000 berries asked for, so the purse is empty after the build.
        Berries.give(player(), 20_000);
        host.tick(1);
        player().m_36157_(franky, InteractionHand.MAIN_HAND);
        host.tick(1);
        ShipyardScreen screen = assertInstanceOf(ShipyardScreen.class, Minecraft.getInstance().screen);
        AbstractWidget build = screen.getWidgets().stream().filter(w -> w.getMessage().getString().equals("Build")).findFirst().orElseThrow();
        assertTrue(build.isActive(), "the Build button, with all Franky asks for in hand");
        // Clicks one pixel inside the button's corner with mouse button 0.
        screen.mouseClicked(build.m_252754_() + 1, build.m_252907_() + 1, 0);
        assertEquals(0, Berries.get(player()));
        assertEquals(0, player().m_150109_().m_18947_(Items.f_42416_));
        // After BUILD_TICKS plus one, the sloop's deed is in the inventory.
        host.tick(FrankyEntity.BUILD_TICKS + 1);
        assertTrue(said().contains("Your Sloop is ready!"), said());
        assertEquals(1, player().m_150109_().m_18947_(RTLItems.SHIP_DEEDS.get(ShipType.SLOOP).get()));
    }

    @Test @Order(10)
    void frankyRushesASunkShipsRepairForAFee() {
        player().m_21008_(InteractionHand.MAIN_HAND, deed);
        clearOutput();
        player().m_36157_(franky, InteractionHand.MAIN_HAND);
        // The first talk holding the deed only quotes the rush fee of 3,000,000 berries.
        assertTrue(said().contains("Rushing the work costs 3,000,000 berries."), said());
        Berries.give(player(), 3_000_000);
        // With the fee in hand, talking again pays it and clears the repair wait.
        player().m_36157_(franky, InteractionHand.MAIN_HAND);
        assertTrue(said().contains("Franky rushed the work for 3,000,000 berries."), said());
        player().m_6021_(0.5, 63, 0.5); // back on the raft, facing the sea
        player().m_146922_(0f);
        player().m_146926_(20f);
        clearOutput();
        player().useItem(InteractionHand.MAIN_HAND);
        assertTrue(said().contains("Brig is launched!"), said());
    }

    @Test @Order(11)
    void anchorKeyDivesOnlyACoatedShipDownToFishmanIsland() {
        player().m_8127_();
        run("/roadtolaughtale tp dive_site");
        host.tick(2);
        player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(RTLItems.SHIP_DEEDS.get(ShipType.SLOOP).get()));
        player().m_146926_(10f);
        // Tries yaws 0 to 315 in steps of 45 until one faces water wide enough to launch.
        for (int yaw = 0; yaw < 360 && !said().contains("launched"); yaw += 45) { // toward the open sea
            player().m_146922_(yaw);
            player().useItem(InteractionHand.MAIN_HAND);
        }
        ship = level().m_6443_(ShipEntity.class, player().m_20191_().m_82400_(40), s -> s.getShipType() == ShipType.SLOOP).get(0);
        takeHelm();
        // The first press does not dive an uncoated ship.
        assertTrue(key(ShipKeys.ANCHOR).contains("Your ship needs a coating to dive."), said());
        assertFalse(ship.isDiving());
        // A second press weighs the anchor again, so the next press can try the dive.
        key(ShipKeys.ANCHOR); // weigh anchor again
        player().m_143403_(GameType.CREATIVE); // creative ships count as coated
        assertTrue(key(ShipKeys.ANCHOR).contains("The ship dives!"), said());
        // Checks every 20 ticks, for up to 400, until the player leaves the server's main level.
        for (int t = 0; t < 400 && player().m_9236_() == host.server.m_129783_(); t += 20) host.tick(20);
        assertEquals("roadtolaughtale:fishman_island", player().m_9236_().m_46472_().m_135782_().toString());
        // The player arrives still riding a ship.
        assertInstanceOf(ShipEntity.class, player().m_20202_());
    }
}
