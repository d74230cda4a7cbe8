/*
 * Runs ordered tests of what single townspeople do with the player at Organ Islands: sleeping at
 * night, reacting to pirates, talking, banking and trading, requests and tales, crew hiring and
 * freeing slaves. Each test spawns its own townsperson near the player through npc(), registered
 * to the site found in @BeforeAll. Berries, coins, faction and tale progress carry over from test
 * to test, so later tests depend on earlier ones. For example, the tale's chapter count starts in
 * the fetch request test. After each test the player stops sneaking and empties the main hand.
 */
package xyz.sysaro.roadtolaughtale.life;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.*;
import xyz.sysaro.roadtolaughtale.GameTest;

/** Routines, neighbours, talk, trade and bank, requests, tales, crews, slaves. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TownsfolkJobsTest extends GameTest {
    /**
     * The site at the Organ Islands landing spot; every townsperson spawned here is registered to
     * its id.
     */
    private Site site;

    @BeforeAll
    void toTown() {
        host.server.m_129900_().byName("rtlMiniBosses").deserialize("false");
        host.server.m_129900_().byName("rtlCinematics").deserialize("false");
        for (int t = 0; t < 2000 && xyz.sysaro.roadtolaughtale.cinematic.Cinematics.isPlaying(player()); t += 20) host.tick(20); // the login prologue
        run("/roadtolaughtale tp organ_islands");
        site = Sites.at(level(), player().m_20183_());
    }

    @AfterEach
    void reset() {
        // Sneaking changes what talking and coin use do, so it must not leak into the next test.
        player().m_20260_(false);
        player().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
    }

    private int ground(int x, int z) { return level().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z); }

    private BlockPos near(int dx, int dz) {
        BlockPos p = player().m_20183_();
        return new BlockPos(p.m_123341_() + dx, ground(p.m_123341_() + dx, p.m_123343_() + dz), p.m_123343_() + dz);
    }

    private TownsfolkEntity npc(Kind kind, int dx, int dz) {
        BlockPos at = near(dx, dz);
        TownsfolkEntity npc = LifeRegistry.TOWNSFOLK.get().m_20615_(level());
        npc.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0, 0);
        npc.setup(kind, 0, site.id, at, at, null, List.of());
        level().m_7967_(npc);
        return npc;
    }

    /**
     * Clears the captured output, right-clicks npc with the main hand, and returns what was said
     * to the player in response.
     */
    private String talk(TownsfolkEntity npc) {
        clearOutput();
        player().m_36157_(npc, InteractionHand.MAIN_HAND);
        return said();
    }

    private static String key(Component text) {
        // Translation key of a speech component, or empty text when there is no speech. The cast
        // expects translatable content.
        return text == null ? "" : ((TranslatableContents) text.m_214077_()).m_237508_();
    }

    private void hold(Item item, int count) { player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item, count)); }

    /**
     * Counts the item across the whole inventory, not just the hand.
     */
    private int count(Item item) { return player().m_150109_().m_18947_(item); }

    /**
     * Sneak-uses a stack of berry coins. Two tests deposit 20 and 25 coins and then face costs of
     * 10,000 and 25,000, so they rely on the whole stack being banked at 1,000 berries each.
     */
    private void deposit(int coins) {
        hold(LifeRegistry.BERRY_COIN.get(), coins);
        player().m_20260_(true);
        player().useItem(InteractionHand.MAIN_HAND);
        player().m_20260_(false);
    }

    // ---- daily routine -------------------------------------------------------------------------------------

    @Test @Order(1)
    void townsfolkGoToSleepAtNightButGuardsKeepWatch() {
        // Night time, when villagers should sleep; the soldier must stay awake.
        level().setDayTime(18_000);
        TownsfolkEntity villager = npc(Kind.VILLAGER, 3, 0);
        TownsfolkEntity guard = npc(Kind.BASE_SOLDIER, -3, 0);
        host.tick(200);
        assertTrue(villager.m_5803_(), villager.status());
        assertFalse(guard.m_5803_());
        // Back to morning, so later tests run with townsfolk awake.
        level().setDayTime(2_000);
    }

    // ---- neighbours ----------------------------------------------------------------------------------------

    @Test @Order(2)
    void townsfolkReactWhenAPirateComesNear() {
        TownsfolkEntity villager = npc(Kind.VILLAGER, 3, 3);
        BlockPos at = near(5, 3);
        Mob pirate = (Mob) ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("mineminenomi", "pirate_grunt")).m_20615_(level());
        pirate.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0, 0);
        level().m_7967_(pirate);
        // 81 ticks for the villager to notice the pirate two blocks away; its speech key must be
        // one of the pirate reactions.
        host.tick(81);
        assertTrue(key(villager.speech()).startsWith("roadtolaughtale.react.pirate."), key(villager.speech()));
        pirate.m_146870_();
    }

    // ---- talk ----------------------------------------------------------------------------------------------

    @Test @Order(3)
    void talkingToATownspersonShowsASpeechBubble() {
        TownsfolkEntity villager = npc(Kind.VILLAGER, 2, -2);
        hold(Items.f_42416_, 1);
        talk(villager);
        assertNotNull(villager.speech());
        assertEquals(TownsfolkEntity.ACT_TALK, villager.action());
    }

    // ---- coins, bank, trade --------------------------------------------------------------------------------

    @Test @Order(4)
    void theBankTurnsAwayAPlayerWithoutTenThousandBelly() {
        TownsfolkEntity merchant = npc(Kind.VILLAGE_MERCHANT, -2, 2);
        // A sneaking talk at a merchant asks to withdraw coins, which is refused without the fee.
        player().m_20260_(true);
        assertTrue(talk(merchant).contains("Withdrawing costs 10,000 berries"), said());
        assertEquals(0, count(LifeRegistry.BERRY_COIN.get()));
    }

    @Test @Order(5)
    void aBerryCoinDepositsAThousandBelly() {
        long before = Berries.get(player());
        hold(LifeRegistry.BERRY_COIN.get(), 3);
        clearOutput();
        // Without sneaking, one use banks one coin: three coins in hand become two, and the
        // balance rises by 1,000.
        player().useItem(InteractionHand.MAIN_HAND);
        assertEquals(before + 1000, Berries.get(player()));
        assertEquals(2, player().m_21205_().m_41613_());
        assertTrue(said().contains("Deposited 1,000 berries."), said());
    }

    @Test @Order(6)
    void theBankSellsTenCoinsForTenThousandBelly() {
        deposit(20);
        long before = Berries.get(player());
        TownsfolkEntity merchant = npc(Kind.VILLAGE_MERCHANT, -2, -2);
        player().m_20260_(true);
        talk(merchant);
        // A sneaking talk to the merchant takes exactly 10,000 berries and hands over 10 coins.
        assertEquals(before - 10_000, Berries.get(player()));
        assertEquals(10, count(LifeRegistry.BERRY_COIN.get()));
    }

    @Test @Order(7)
    void rightClickingAMerchantOpensItsTrades() {
        TownsfolkEntity merchant = npc(Kind.VILLAGE_MERCHANT, -3, 0);
        assertTrue(talk(merchant).contains("[trade]"), said());
        assertFalse(merchant.m_6616_().isEmpty());
        // Closes the trade screen that the talk opened.
        player().m_6915_();
    }

    // ---- requests, tales -----------------------------------------------------------------------------------

    private CompoundTag talkRequest(TownsfolkEntity target) {
        // A talk request: the giver asks the player to speak to target, named by its serialized
        // display name, for 1,500 berries.
        CompoundTag offer = new CompoundTag();
        offer.m_128359_("Type", "talk");
        offer.m_128362_("Target", target.m_20148_());
        offer.m_128359_("TargetName", Component.Serializer.m_130703_(target.m_5446_()));
        offer.m_128356_("Reward", 1500L);
        return offer;
    }

    @Test @Order(8)
    void aFetchRequestIsAcceptedAndTurnedInForItsReward() {
        TownsfolkEntity giver = npc(Kind.VILLAGER, 4, 0);
        CompoundTag offer = new CompoundTag();
        offer.m_128359_("Type", "fetch");
        offer.m_128359_("Item", "minecraft:oak_planks");
        offer.m_128405_("Count", 2);
        offer.m_128356_("Reward", 1600L);
        offer.m_128405_("Coins", 1);
        giver.setRequest(offer);
        // The first talk offers the request and the second accepts it, after which the giver no
        // longer holds it.
        assertTrue(talk(giver).contains("Talk to them again to accept."), said());
        assertTrue(talk(giver).contains("Request accepted."), said());
        assertFalse(giver.hasRequest());
        // A talk with nothing to hand in reports progress as 0 of 2.
        assertTrue(talk(giver).contains("(0/2)"), said());
        long before = Berries.get(player());
        int coins = count(LifeRegistry.BERRY_COIN.get());
        hold(Items.f_42647_, 2);
        // Holding the 2 planks while talking turns them in: 1,600 berries and 1 coin are paid, and
        // the planks are gone.
        String done = talk(giver);
        assertTrue(done.contains("Request done!"), done);
        assertEquals(before + 1600, Berries.get(player()));
        assertEquals(coins + 1, count(LifeRegistry.BERRY_COIN.get()));
        assertEquals(0, count(Items.f_42647_));
        // Finishing the request also advances a tale, here to chapter 1 of 3.
        assertTrue(done.contains("chapter 1/3"), done);
    }

    @Test @Order(9)
    void aTaleFinishedOverThreeRequestsPaysCoinsAndTheStorytellerAdvancement() {
        TownsfolkEntity giver = npc(Kind.VILLAGER, 4, 4), target = npc(Kind.VILLAGER, -4, -4);
        String told = "";
        // Each round offers a talk request, accepts it, and completes it by talking to target. The
        // chapter count carries over from the fetch test, so the tale may finish before the third
        // round.
        for (int i = 0; i < 3 && !told.contains("Tale finished"); i++) {
            int coins = count(LifeRegistry.BERRY_COIN.get());
            giver.setRequest(talkRequest(target));
            talk(giver);
            talk(giver);
            told = talk(target);
            assertTrue(told.contains("Request done!"), told);
            // The tale's end pays 2 coins on top of the request reward.
            if (told.contains("Tale finished")) assertEquals(coins + 2, count(LifeRegistry.BERRY_COIN.get()));
        }
        assertTrue(told.contains("chapter 3/3") && told.contains("Tale finished"), told);
        assertTrue(player().m_8960_().grantedCriteria(new ResourceLocation("roadtolaughtale", "story/storyteller")).contains("told"));
    }

    // ---- crew ----------------------------------------------------------------------------------------------

    @Test @Order(10)
    void aMarineCannotHireACrew() {
        // Sets the player's faction by command; the next test sets it back to pirate.
        run("/roadtolaughtale deed faction marine");
        TownsfolkEntity pirate = npc(Kind.HAVEN_PIRATE, 0, 4);
        assertTrue(talk(pirate).contains("Only pirates can hire a crew."), said());
        assertFalse(Crew.member(pirate));
    }

    @Test @Order(11)
    void aPirateHiresAHavenPirateWithTwoSneakingClicks() {
        run("/roadtolaughtale deed faction pirate");
        deposit(25);
        TownsfolkEntity recruit = npc(Kind.HAVEN_PIRATE, 0, -4);
        // A plain talk opens the recruit menu, which is then closed again.
        assertTrue(talk(recruit).contains("[menu] Recruit"), said());
        player().m_6915_();
        long before = Berries.get(player());
        player().m_20260_(true);
        // The first sneaking talk only quotes the 25,000 fee; the second sneaking talk hires.
        assertTrue(talk(recruit).contains("Use again to hire for 25000 berries."), said());
        player().m_6915_();
        assertTrue(talk(recruit).contains("joined your crew"), said());
        assertTrue(Crew.of(recruit, player()));
        assertEquals(before - 25_000, Berries.get(player()));
    }

    @Test @Order(12)
    void aPoorPirateIsToldToComeBackWithTheFee() {
        // Takes every berry, so the fee cannot be paid.
        Berries.take(player(), Berries.get(player()));
        TownsfolkEntity recruit = npc(Kind.HAVEN_PIRATE, 4, -4);
        player().m_20260_(true);
        talk(recruit);
        player().m_6915_();
        talk(recruit);
        assertFalse(Crew.member(recruit));
        // The recruit's speech key tells the player to come back with the fee.
        assertEquals("roadtolaughtale.crew.poor", key(recruit.speech()));
    }

    // ---- slaves --------------------------------------------------------------------------------------------

    @Test @Order(13)
    void freeingASlaveInSightOfAHolyGuardPaysAndRaisesTheAlarm() {
        BlockPos raft = level().m_220360_(); // open ground in plain sight: the spawn raft
        player().m_8999_(level(), raft.m_123341_() + 0.5, raft.m_123342_(), raft.m_123343_() + 0.5, 0, 0);
        TownsfolkEntity slave = npc(Kind.SLAVE, 1, 0);
        TownsfolkEntity guard = npc(Kind.HOLY_GUARD, -1, 0);
        // A plain talk does not free the slave.
        assertFalse(talk(slave).contains("Slaves freed"));
        assertFalse(Slaves.freed(slave));
        long before = Berries.get(player());
        player().m_20260_(true);
        // A sneaking talk frees the slave and pays 15,000 berries. The guard, two blocks away on
        // the other side of the player, sees it and targets the player.
        String freed = talk(slave);
        assertTrue(freed.contains("Slaves freed: 1. Reward: 15000 berries."), freed);
        assertTrue(freed.contains("The guards saw you!"), freed);
        assertEquals(before + 15_000, Berries.get(player()));
        assertSame(player(), guard.threat());
        assertTrue(slave.unchained());
    }
}
