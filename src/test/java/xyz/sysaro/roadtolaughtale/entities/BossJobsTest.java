/*
 * Runs ordered fights against the mod's bosses in one world made from a fixed seed, and the tests
 * share the server, the player and the guardian field. setUp lays a stone floor and makes the
 * tester very hard to kill. den summons a boss by id, and boss finds it again by its
 * persistent-data tag, so a later test can pick up a boss an earlier one raised: Orders 4 and 5
 * reuse the Smoker from Order 3. Kill loops space their blows 11 ticks apart and are bounded by a
 * round count.
 */
package xyz.sysaro.roadtolaughtale.entities;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.*;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.pixelatedw.mineminenomi.data.entity.stats.IEntityStats;
import xyz.sysaro.roadtolaughtale.GameTest;
import xyz.sysaro.roadtolaughtale.init.RTLBlocks;
import xyz.sysaro.roadtolaughtale.init.RTLGameRules;
import xyz.sysaro.roadtolaughtale.init.RTLItems;

/** Guardians, mini-boss dens, captains, their techniques and haki, Loki, CP9 and the world era. In order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BossJobsTest extends GameTest {
    static { System.setProperty("rtl.seed", "42"); } // the world these fights were written on (a JVM of its own)

    /**
     * Set by Order 1 and reused by Order 2, so running Order 2 alone leaves it null.
     */
    private PoneglyphGuardianEntity guardian;

    @BeforeAll
    void setUp() {
        run("/rtlcine stop");
        // A 33 by 33 stone plane at y 62, from -16 to 16 on both axes around the origin.
        for (int x = -16; x <= 16; x++) for (int z = -16; z <= 16; z++) level().m_7731_(new BlockPos(x, 62, z), Blocks.f_50069_.m_49966_(), 3);
        player().m_7292_(new MobEffectInstance(MobEffects.f_19606_, 1_000_000, 4)); // Resistance V: bosses cannot kill the tester
        host.tick(5);
    }

    /**
     * Summons the den's boss and waits 60 ticks before looking it up. Returns null if no boss with
     * that tag is near.
     */
    private LivingEntity den(String id) {
        run("/roadtolaughtale boss " + id);
        host.tick(60);
        host.run("/rtlcine stop"); // landing on an island plays its arrival scene, which hides the HUD
        return boss(id);
    }

    /**
     * Searches 60 blocks around the player's box for an entity whose RoadToLaughTaleMiniBoss
     * string equals id. If several match, the first in the list wins; null means none.
     */
    private LivingEntity boss(String id) {
        List<LivingEntity> found = level().m_6443_(LivingEntity.class, player().m_20191_().m_82400_(60),
                e -> e.m_6084_() && id.equals(e.getPersistentData().m_128461_("RoadToLaughTaleMiniBoss")));
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Counts entities within 30 blocks of the boss whose RoadToLaughTaleBossCrew string equals id.
     */
    private int crew(LivingEntity boss, String id) {
        return level().m_6443_(LivingEntity.class, boss.m_20191_().m_82400_(30),
                e -> id.equals(e.getPersistentData().m_128461_("RoadToLaughTaleBossCrew"))).size();
    }

    /**
     * Every blow is sourced from the player, so kills and payouts are credited to the tester.
     */
    private void hit(LivingEntity victim, float amount) {
        victim.m_6469_(level().m_269111_().m_269075_(player()), amount);
    }

    /**
     * Reads 0 when the player has no stats capability, so a missing capability shows up as a
     * failed comparison rather than an exception.
     */
    private long belly() { return EntityStatsCapability.get(player()).map(IEntityStats::getBelly).orElse(0L); }

    @Test @Order(1)
    void aShrineGuardianDraggedAwayIsLeashedHome() {
        run("/roadtolaughtale shrine zou");
        guardian = level().m_6443_(PoneglyphGuardianEntity.class, player().m_20191_().m_82400_(40), e -> true).get(0);
        assertEquals(GuardianVariant.ZOU, guardian.getVariant());
        BlockPos home = guardian.m_21534_();
        // Moves the guardian 60 blocks east of home. The .5 offsets centre it on the block.
        guardian.m_6021_(home.m_123341_() + 60.5, 63, home.m_123343_() + 0.5);
        host.tick(21);
        // The leash gets only 21 ticks to bring it back within the checked distance.
        assertTrue(guardian.m_20183_().m_123331_(home) < 9, "back home: " + guardian.m_20183_());
    }

    @Test @Order(2)
    void aProvokedGuardianStrikesWithItsRoadAndDropsPaperWhenItFalls() {
        // Puts the player 2.5 blocks west of the guardian before provoking it.
        player().m_6021_(guardian.m_20185_() - 2.5, 63, guardian.m_20189_());
        hit(guardian, 2f);
        MobEffectInstance slow = null;
        // Polls one tick at a time, for up to 200 ticks, until the guardian's strike leaves its
        // effect on the player.
        for (int i = 0; i < 200 && slow == null; i++) {
            host.tick(1);
            slow = player().m_21124_(MobEffects.f_19597_);
        }
        assertNotNull(slow, "the guardian struck");
        // Amplifiers count from 0, so 4 is the fifth level.
        assertEquals(4, slow.m_19564_(), "Zou's crushing slowness");
        // At most 30 rounds of 100 damage. The 11-tick gap outlasts the short hurt immunity after
        // each blow, so equal blows keep landing.
        for (int i = 0; i < 30 && guardian.m_6084_(); i++) {
            hit(guardian, 100f);
            host.tick(11);
        }
        // Gives the drops time to reach the inventory before the paper is counted.
        host.tick(40);
        assertFalse(guardian.m_6084_());
        assertTrue(player().m_150109_().m_18947_(RTLItems.TRACING_PAPER.get()) >= 2);
        assertTrue(player().m_8960_().grantedCriteria(new ResourceLocation("roadtolaughtale", "story/guardian")).contains("kill"));
    }

    @Test @Order(3)
    void aMarineCaptainHuntsOnlyWantedPlayers() {
        CaptainEntity smoker = (CaptainEntity) den("smoker");
        assertTrue(smoker.isMarine());
        host.tick(40);
        assertNull(smoker.m_5448_(), "a small bounty is spared");
        // Copying a lore stone with tracing paper is what is expected to raise the bounty this
        // hunt checks. The stele sits two blocks away and is clicked on its west face.
        BlockPos stele = player().m_20183_().m_7918_(2, 0, 0);
        level().m_7731_(stele, RTLBlocks.LORE_PONEGLYPH.get().m_49966_(), 3);
        player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(RTLItems.TRACING_PAPER.get()));
        player().useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(stele), Direction.WEST, stele, false));
        host.tick(40);
        assertEquals(player(), smoker.m_5448_(), "a 5M bounty is hunted");
    }

    @Test @Order(4)
    void aLogiaCaptainLetsBlowsWithoutHakiPassThrough() {
        // Looks up the Smoker raised in Order 3 instead of summoning another one.
        LivingEntity smoker = boss("smoker");
        float health = smoker.m_21223_();
        clearOutput();
        hit(smoker, 20f);
        // Health is unchanged, so the logia rule voided the whole blow.
        assertEquals(health, smoker.m_21223_());
        assertTrue(said().contains("Your attack passes through Smoker. Use Haki!"), said());
        level().m_46469_().m_46170_(RTLGameRules.LOGIA).m_46246_(false, host.server);
        // Waits out the hurt immunity from the voided blow before the blow that must land.
        host.tick(11);
        hit(smoker, 20f);
        // The rule is switched back on before the assertion, so a failure below still leaves it on
        // for later tests.
        level().m_46469_().m_46170_(RTLGameRules.LOGIA).m_46246_(true, host.server);
        assertTrue(smoker.m_21223_() < health);
    }

    @Test @Order(5)
    void aBossFightsWithItsNamedTechnique() {
        clearOutput();
        // Relies on the Smoker from Order 4 still fighting. Checks every 10 ticks, up to 1400
        // ticks (140 checks), for the technique's HUD line.
        for (int i = 0; i < 1400 && !said().contains("[hud] White Launcher"); i += 10) host.tick(10);
        assertTrue(said().contains("[hud] White Launcher"), said());
    }

    @Test @Order(6)
    void aDenRaisesItsBossWithItsCrewAndPaysWhenItFalls() {
        clearOutput();
        LivingEntity mr3 = den("mr_3");
        assertNotNull(mr3);
        // Checks the crew every 20 ticks, giving it up to 200 ticks to gather.
        for (int i = 0; i < 200 && crew(mr3, "mr_3") == 0; i += 20) host.tick(20);
        assertTrue(crew(mr3, "mr_3") > 0, "his crew gathers");
        assertTrue(said().contains("Mr. 3 appears! Bounty: 24 000 000"), said());
        assertTrue(said().contains("[hud] Mr. 3"), "his boss bar: " + said());
        long before = belly();
        clearOutput();
        hit(mr3, 10_000f);
        // The payout of 2 400 000 is one tenth of the 24 000 000 bounty announced when Mr. 3
        // appeared.
        assertTrue(said().contains("You defeated Mr. 3 and earned 2400000 berries."), said());
        // Checked as at least rather than exact, so other belly gained in the same window still
        // passes.
        assertTrue(belly() >= before + 2_400_000L);
    }

    @Test @Order(7)
    void aFallenBossStaysDownUntilItsRespawnTime() {
        // Mr. 3 fell in Order 6, and 120 ticks later no entity tagged mr_3 may be found near.
        host.tick(120);
        assertNull(boss("mr_3"));
    }

    @Test @Order(8)
    void aKingLegendInRageReleasesConquerorsHaki() {
        LivingEntity zoro = den("zoro");
        clearOutput();
        host.tick(700); // the cards of the island's arrival go first: the client queues four and drops any more
        for (int i = 0; i < 60 && !said().contains("[hud] Conqueror's Haki"); i++) {
            // Blows land only while health is above half of maximum, so the boss is pushed just
            // under half and then left alone. For example, with a maximum of 1000, a full 200 hit
            // at 600 leaves 400, and later rounds only tick while waiting for the rage.
            if (zoro.m_21223_() > zoro.m_21233_() * 0.5f) hit(zoro, 200f);
            host.tick(11);
        }
        assertTrue(said().contains("Roronoa Zoro flies into a rage!"), said());
        assertTrue(said().contains("[hud] Conqueror's Haki"), said());
    }

    @Test @Order(9)
    void breakingLokisFourLocksFreesHimAndHeGivesOnce() {
        run("/roadtolaughtale tp elbaph");
        // Shifting a block coordinate by 4 gives its chunk coordinate (x = 100 gives 6, x = -1
        // gives -1). The loop therefore touches the 13 by 13 chunks centred on the player's chunk.
        for (int cx = -6; cx <= 6; cx++) for (int cz = -6; cz <= 6; cz++) // the island's underworld around the landing
            level().m_6325_((player().m_146903_() >> 4) + cx, (player().m_146907_() >> 4) + cz);
        host.tick(20);
        // get(0) throws if no LOKI captain stands within the 200-block box.
        CaptainEntity loki = level().m_6443_(CaptainEntity.class, player().m_20191_().m_82400_(200), c -> c.getVariant() == CaptainEntity.Variant.LOKI).get(0);
        assertEquals(CaptainEntity.CHAINED, loki.mood());
        player().m_6021_(loki.m_20185_() + 2, loki.m_20186_(), loki.m_20189_());
        BlockPos home = loki.m_20183_();
        // The bars sit at offset (2, 3, 0) from Loki, and the four locks sit 5 blocks out on each
        // side at the same height.
        assertTrue(level().m_8055_(home.m_7918_(2, 3, 0)).m_60713_(Blocks.f_50184_), "the chain bars");
        for (BlockPos lock : new BlockPos[]{home.m_7918_(5, 3, 0), home.m_7918_(-5, 3, 0), home.m_7918_(0, 3, 5), home.m_7918_(0, 3, -5)}) {
            assertTrue(level().m_8055_(lock).m_60713_(Blocks.f_50729_));
            player().destroyBlock(lock);
        }
        host.tick(30);
        assertEquals(CaptainEntity.FRIENDLY, loki.mood());
        assertFalse(level().m_8055_(home.m_7918_(2, 3, 0)).m_60713_(Blocks.f_50184_), "the bars broke");
        assertTrue(player().m_8960_().grantedCriteria(new ResourceLocation("roadtolaughtale", "story/loki_freed")).contains("freed"));
        long before = belly();
        clearOutput();
        // Interacts twice in a row so the next assertion can show the gift is paid just once.
        player().m_36157_(loki, InteractionHand.MAIN_HAND);
        player().m_36157_(loki, InteractionHand.MAIN_HAND);
        // Counts occurrences by splitting. The -1 limit keeps trailing empty pieces, so text that
        // ends with the phrase once still gives two pieces and a count of 1.
        assertEquals(1, said().split("Loki gives you 5000000.", -1).length - 1, said());
        assertEquals(before + 5_000_000L, belly());
    }

    @Test @Order(10)
    void aCp9EggHatchesARandomBossAgent() {
        // The egg is used on the top face of the block under the player.
        BlockPos floor = player().m_20183_().m_7495_();
        player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(RTLItems.CP9_AGENT_SPAWN_EGG.get()));
        player().useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(floor), Direction.UP, floor, false));
        List<Cp9Entity> agents = level().m_6443_(Cp9Entity.class, player().m_20191_().m_82400_(8), e -> true);
        assertEquals(1, agents.size());
        Cp9Entity agent = agents.get(0);
        assertTrue(agent.isBoss());
        assertFalse(agent.m_5446_().getString().isEmpty());
        host.tick(20);
        // Up to 40 rounds of 100 damage, 11 ticks apart.
        for (int i = 0; i < 40 && agent.m_6084_(); i++) { hit(agent, 100f); host.tick(11); }
        assertFalse(agent.m_6084_());
        host.tick(5);
        int gold = player().m_150109_().m_18947_(Items.f_42417_);
        // Gold is counted both in the inventory and as item entities around the agent's body,
        // since a drop may still lie on the ground after 5 ticks.
        for (ItemEntity drop : level().m_6443_(ItemEntity.class, agent.m_20191_().m_82400_(8), e -> true))
            if (drop.m_32055_().m_150930_(Items.f_42417_)) gold += drop.m_32055_().m_41613_();
        assertTrue(gold >= 4, "a boss agent's gold: " + gold);
    }

    @Test @Order(11)
    void bringingDownAnEmperorRaisesTheWorldEra() {
        LivingEntity teach = den("blackbeard");
        clearOutput();
        // Up to 60 rounds of 200 damage, 11 ticks apart. The 200 ticks after give the era change
        // time to be announced.
        for (int i = 0; i < 60 && teach.m_6084_(); i++) { hit(teach, 200f); host.tick(11); }
        host.tick(200);
        assertTrue(said().contains("Player brought down Marshall D. Teach. The world grows more dangerous."), said());
        assertTrue(said().contains("The world enters era 1."), said());
        LivingEntity buggy = den("buggy");
        // Buggy is summoned after the era rose, so the era stored in his persistent data must read
        // 1.
        assertEquals(1, buggy.getPersistentData().m_128451_("RoadToLaughTaleEra"), "a captain joining now takes the era");
    }
}
