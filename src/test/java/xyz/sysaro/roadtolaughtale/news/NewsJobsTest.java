/*
 * Runs the News Coo's jobs against one shared world, test after test, in @Order sequence, and each
 * test builds on what earlier ones left behind: granted lore, the sloop held in ship, a raised
 * bounty and the chosen career. Before the first test, ashore waits for the player to reach the
 * server's main level. Most tests then trigger an event with a command, a lore grant, a bounty
 * change, a kill or a crowning. They then poll the player's inventory through await for the
 * delivered item and check the chat lines returned by said().
 */
package xyz.sysaro.roadtolaughtale.news;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.sysaro.roadtolaughtale.GameTest;
import xyz.sysaro.roadtolaughtale.data.LaughTaleData;
import xyz.sysaro.roadtolaughtale.news.client.NewspaperScreen;
import xyz.sysaro.roadtolaughtale.ship.ShipEntity;
import xyz.sysaro.roadtolaughtale.ship.ShipType;
import xyz.sysaro.roadtolaughtale.story.LorePoneglyph;
import xyz.sysaro.roadtolaughtale.world.Career;

/** News Coo jobs: daily and extra papers, world event log, mail, wanted posters and pay. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NewsJobsTest extends GameTest {
    private ShipEntity ship;

    @BeforeAll
    void ashore() { // the prologue keeps a newcomer in the memories for its first ~560 ticks
        // Ticks in steps of 10, never fewer than 20 ticks and never more than 3000, until the
        // player's level is the server's main level; the extra 210 ticks then let the first
        // edition day settle before any test expects a paper.
        for (int t = 0; t < 3000 && (t < 20 || player().m_9236_() != host.server.m_129783_()); t += 10) host.tick(10);
        host.tick(210); // first news watermarks and the edition day are set
    }

    private List<NewsCooEntity> birds() {
        // Every News Coo in the player's box grown by 80 blocks; the filter accepts all of them.
        return level().m_6443_(NewsCooEntity.class, player().m_20191_().m_82400_(80), b -> true);
    }

    /**
     * Checks every inventory slot before each 10-tick step, so the first check runs before any
     * tick: with ticks 0 (test 3) it is a single check, and with 1500 it is up to 151 checks; the
     * first matching slot's stack is returned, otherwise fail throws with the chat log as its
     * message.
     */
    private ItemStack await(Predicate<ItemStack> wanted, int ticks) {
        for (int t = 0; t <= ticks; t += 10, host.tick(10))
            for (int i = 0; i < player().m_150109_().m_6643_(); i++)
                if (wanted.test(player().m_150109_().m_8020_(i))) return player().m_150109_().m_8020_(i);
        return fail("not delivered; told: " + said());
    }

    private Predicate<ItemStack> paperWith(String headline) {
        // Matches on the string form of the Articles list (tag type 10), so a key prefix such as
        // "news.h.ship." accepts any ship headline.
        return s -> s.m_150930_(NewsRegistry.NEWSPAPER.get()) && s.m_41783_().m_128437_("Articles", 10).toString().contains(headline);
    }

    private void nextDay() {
        // Adds 24000 to the day time, one full day, then 110 ticks for the new day's edition to go
        // out.
        host.server.m_129783_().setDayTime(host.server.m_129783_().m_46468_() + 24000);
        host.tick(110);
    }

    private Mob bountiedPirate(long bounty) {
        // A pirate captain from the mineminenomi registry, placed at 2.5, 63, 0.5 near the start
        // point; its bounty is set after it joins the level.
        Mob mob = (Mob) ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("mineminenomi", "pirate_captain")).m_20615_(level());
        mob.m_6034_(2.5, 63, 0.5);
        level().m_7967_(mob);
        EntityStatsCapability.get(mob).get().setBounty(bounty);
        return mob;
    }

    @Test @Order(1)
    void dailyEditionComesByNewsCooAndOpensOnRightClick() {
        // The first Poneglyph read is the event whose headline key this edition must carry.
        run("/roadtolaughtale grant lore " + LorePoneglyph.ALL[0].getId());
        host.tick(210); // the first Poneglyph read goes to the log
        nextDay();
        assertFalse(birds().isEmpty(), "a News Coo flies in");
        // Up to 1500 ticks for the bird to fly in and hand over the paper.
        ItemStack paper = await(paperWith("news.h.first_poneglyph"), 1500);
        assertTrue(said().contains("The News Coo brings you the newspaper."), said());

        Minecraft mc = Minecraft.getInstance();
        // A copy goes into the client player's hand so the client-side use can open the reading
        // screen.
        mc.player.m_21008_(InteractionHand.MAIN_HAND, paper.m_41777_());
        mc.player.m_21120_(InteractionHand.MAIN_HAND).m_41682_(mc.level, mc.player, InteractionHand.MAIN_HAND);
        host.tick(2);
        assertInstanceOf(NewspaperScreen.class, mc.screen);
        assertTrue(said().contains("[hud] World Economy News") && said().contains("Player"), said());
        // Closes the screen so later tests run with no GUI open.
        mc.m_91152_(null);
    }

    @Test @Order(2)
    void newShipMakesTheNextEditionsHeadline() {
        ship = ShipType.SLOOP.entityType().m_20615_(level());
        ship.m_6034_(0.5, 62.4, 7);
        // Owned by the player's UUID and name, so the edition reports it as the player's new ship.
        ship.setOwner(player().m_20148_(), "Player");
        level().m_7967_(ship);
        run("/rtlnews edition");
        await(paperWith("news.h.ship."), 1500);
    }

    @Test @Order(3)
    void parcelIsHandedOverWhenTheNewsCooIsRightClicked() {
        run("/rtlnews mail Player");
        host.tick(100);
        // Birds from earlier editions may still be in range, so the first one that has not yet
        // delivered is taken.
        NewsCooEntity bird = birds().stream().filter(b -> !b.hasDelivered()).findFirst().orElseThrow();
        player().m_36157_(bird, InteractionHand.MAIN_HAND);
        assertTrue(bird.hasDelivered());
        // Zero ticks: the handover on right-click must already be in the inventory, as a stack of
        // three.
        assertEquals(3, await(s -> s.m_150930_(Items.f_42406_), 0).m_41613_());
        assertTrue(said().contains("The News Coo brings you a parcel."), said());
    }

    @Test @Order(4)
    void raisedBountyMailsAWantedPoster() {
        // 20,000,000 above the bounty read through Career.bounty, enough for a wanted poster to be
        // mailed.
        EntityStatsCapability.get(player()).get().setBounty(Career.bounty(player()) + 20_000_000L);
        ItemStack poster = await(s -> s.m_41783_() != null && s.m_41783_().m_128441_("Bounty"), 1500);
        assertEquals("Player", poster.m_41783_().m_128461_("Name"));
        assertTrue(said().contains("The News Coo brings you a wanted poster."), said());
    }

    @Test @Order(5)
    void missedEditionIsCaughtUpAtLogin() {
        run("/roadtolaughtale grant lore " + LorePoneglyph.ALL[1].getId());
        host.tick(210);
        host.server.removePlayer(player());
        nextDay(); // published while nobody is online
        // Read after the offline day has passed, so the login catch-up must bring this exact
        // edition number.
        int edition = WorldEventLog.get(host.server).editionNumber();
        host.server.login("Player");
        await(s -> s.m_150930_(NewsRegistry.NEWSPAPER.get()) && s.m_41783_().m_128451_("Edition") == edition, 1500);
    }

    @Test @Order(6)
    void bountyHunterPayIsStoredInTheShipsHold() {
        // 1000 damage credited to the player; a 5,000,000 bounty pays 500,000 belly, one tenth,
        // checked below in the hold.
        bountiedPirate(5_000_000L).m_6469_(player().m_269291_().m_269075_(player()), 1000f);
        assertTrue(said().contains("Sloop was delivered (Reward for"), said());
        player().m_20260_(true);
        player().m_36157_(ship, InteractionHand.MAIN_HAND); // sneak-use opens the hold
        player().m_20260_(false);
        // Slot 0 of the open hold menu, where the reward pouch was stored.
        ItemStack pouch = player().f_36096_.m_38853_(0).m_7993_();
        assertEquals("mineminenomi:belly_pouch", ForgeRegistries.ITEMS.getKey(pouch.m_41720_()).toString());
        assertEquals(500_000L, pouch.m_41783_().m_128454_("belly"));
        // Closes the hold menu.
        player().m_6915_();
    }

    @Test @Order(7)
    void marinesArePaidAWeekAfterTheirLastPay() {
        run("/roadtolaughtale deed marine");
        // Up to 8 day jumps, stopping at the first salary line, since a week after the last pay
        // must fall within them.
        for (int day = 0; day < 8 && !said().contains("Salary ("); day++) nextDay();
        assertTrue(said().contains("Salary (") && said().contains("5,000"), said());
    }

    @Test @Order(8)
    void piratesEarnNoBountyHunterPay() {
        run("/roadtolaughtale deed pirate");
        // The same kill as in test 6, but as a pirate; the 200 ticks give any reward time to show.
        bountiedPirate(5_000_000L).m_6469_(player().m_269291_().m_269075_(player()), 1000f);
        host.tick(200);
        assertFalse(said().contains("Reward for"), said());
    }

    @Test @Order(9)
    void crowningAPirateKingBringsAnExtraEditionAtOnce() {
        // Called directly, with null as the second argument.
        LaughTaleData.get(host.server).crown(player(), null); // as the Rio Poneglyph's claim does
        ItemStack extra = await(paperWith("news.h.pirate_king."), 1500);
        // An extra edition is flagged apart from the daily paper.
        assertTrue(NewspaperItem.isExtra(extra));
        assertTrue(said().contains("Extra! Special issue"), said());
    }
}
