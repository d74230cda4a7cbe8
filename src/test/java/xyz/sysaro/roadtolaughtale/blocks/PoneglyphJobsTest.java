/*
 * Drives the poneglyph features end to end on one shared world. Each ordered test builds on the
 * progress, bounty, items and game rule left by the tests before it, so the order numbers carry
 * meaning. The helpers set a stele two blocks along x from the player and click it with whatever
 * is in hand, or use a held item in the air. Each returns only the messages that action produced.
 * The campaign rule is turned off at order 5, so from then on reading the script no longer waits
 * for the campaign.
 */
package xyz.sysaro.roadtolaughtale.blocks;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.*;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.pixelatedw.mineminenomi.data.entity.stats.IEntityStats;
import xyz.sysaro.roadtolaughtale.GameTest;
import xyz.sysaro.roadtolaughtale.init.RTLBlocks;
import xyz.sysaro.roadtolaughtale.init.RTLGameRules;
import xyz.sysaro.roadtolaughtale.init.RTLItems;
import xyz.sysaro.roadtolaughtale.story.RoadPoneglyph;

/** Copying lore and road poneglyphs, reading what was copied, road clues and the poses. One world, in order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PoneglyphJobsTest extends GameTest {
    /**
     * JUnit runs the inherited boot first, so the world exists here. This stops the cinematic
     * playing at this point and ticks so the stop settles before any click.
     */
    @BeforeAll
    void leaveThePrologue() {
        run("/rtlcine stop");
        host.tick(5);
    }

    /**
     * Returns the very stack placed in hand, so a test can read its count afterwards and see what
     * a click consumed: 2 sheets in, 1 left after one copy.
     */
    private ItemStack hold(Item item, int count) {
        ItemStack stack = new ItemStack(item, count);
        player().m_21008_(InteractionHand.MAIN_HAND, stack);
        return stack;
    }

    /**
     * Every call reuses the same spot, so each stele overwrites the last one. The output is
     * cleared only after the block is set, so the click's own messages are all that is returned.
     */
    private String click(BlockState state) {
        BlockPos stele = player().m_20183_().m_7918_(2, 0, 0);
        level().m_7731_(stele, state, 3);
        clearOutput();
        player().useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(stele), Direction.WEST, stele, false));
        return said();
    }

    private String use(Item item) {
        hold(item, 1);
        clearOutput();
        player().useItem(InteractionHand.MAIN_HAND);
        return said();
    }

    /** Ticks until the player is told {@code text} (voices wait their turn), at most {@code max} ticks. */
    private String tickUntil(String text, int max) {
        // Ticks in batches of 20 and checks between batches. For example, max 800 allows at most
        // 40 batches (800 ticks), and it stops early once the text has appeared since the last
        // clear.
        for (int i = 0; i < max && !said().contains(text); i += 20) host.tick(20);
        return said();
    }

    /**
     * Gives -1 when the player has no stats, which makes every bounty equality below fail.
     */
    private long bounty() { return EntityStatsCapability.get(player()).map(IEntityStats::getBounty).orElse(-1L); }

    private int count(Item item) { return player().m_150109_().m_18947_(item); }

    /**
     * Tests see index 0 named The Ancient Kingdom, 1 The Twenty Kings and 2 Pluton.
     */
    private static BlockState lore(int i) { return RTLBlocks.LORE_PONEGLYPH.get().m_49966_().m_61124_(LorePoneglyphBlock.LORE, i); }

    /**
     * Index 0 is reported as Zou, and index 3 is the road that completes the set of four.
     */
    private static BlockState road(int i) { return RTLBlocks.ROAD_PONEGLYPH.get().m_49966_().m_61124_(RoadPoneglyphBlock.VARIANT, i); }

    @Test @Order(1)
    void holdingTheLogPoseShowsTheNeedleAndUsingItTellsTheCampaign() {
        hold(RTLItems.LOG_POSE.get(), 1);
        clearOutput();
        // One second of ticks lets the held pose push its actionbar line naming Water 7 with a
        // distance in meters.
        host.tick(20);
        assertTrue(said().matches("(?s).*\\[actionbar\\] \uD83E\uDDED \\[Log Pose\\] . Water 7 \\(\\d+m\\).*"), said());
        String told = use(RTLItems.LOG_POSE.get());
        // Nothing has advanced the campaign yet, so it still reports the prologue, quest 1 of 38.
        assertTrue(told.startsWith("Prologue\nQuest: The Will of Gol D. (1/38)"), told);
        assertTrue(told.contains("Water 7 lies "), told);
    }

    @Test @Order(2)
    void copyingALorePoneglyphRecordsItAndRaisesTheBounty() {
        ItemStack paper = hold(RTLItems.TRACING_PAPER.get(), 2);
        // First copy: one sheet used, one rubbing given, 5,000,000 added to a zero bounty, and a
        // 1-of-6 count toward reading because the script is not yet known.
        String said = click(lore(0));
        assertTrue(said.contains("Lore Poneglyphs read: 1/8"), said);
        assertTrue(said.contains("You need Ohara's knowledge to read this (1/6"), said);
        assertTrue(said.contains("raised your bounty by 5000000"), said);
        assertEquals(5_000_000L, bounty());
        assertEquals(1, paper.m_41613_());
        assertEquals(1, count(RTLItems.LORE_RUBBING.get()));
        // The voice line waits behind others in a queue, hence up to 800 ticks.
        assertTrue(tickUntil("You have found a Poneglyph.", 800).contains("You have found a Poneglyph."), said());
    }

    @Test @Order(3)
    void aLoreSteleWithoutPaperOrCopiedTwiceGivesNothing() {
        hold(RTLItems.ROGERS_COIN.get(), 1);
        // Without paper the stele still shows its title but gives nothing.
        String said = click(lore(1));
        assertTrue(said.contains("The Twenty Kings : ") && said.contains("You need tracing paper"), said);
        ItemStack paper = hold(RTLItems.TRACING_PAPER.get(), 2);
        // Repeating index 0 leaves the paper count and the bounty unchanged.
        said = click(lore(0));
        assertTrue(said.contains("You already copied The Ancient Kingdom."), said);
        assertEquals(2, paper.m_41613_());
        assertEquals(5_000_000L, bounty());
    }

    @Test @Order(4)
    void aRoadPoneglyphStaysUnreadableBeforeOhara() {
        ItemStack paper = hold(RTLItems.TRACING_PAPER.get(), 2);
        // Before the script is learned a road stele takes no paper and gives no rubbing.
        String said = click(road(0));
        assertTrue(said.contains("You need Ohara's knowledge to read this (1/6"), said);
        assertEquals(2, paper.m_41613_());
        assertEquals(0, count(RTLItems.roadRubbing(RoadPoneglyph.ZOU).get()));
    }

    @Test @Order(5)
    void withoutTheCampaignTheThirdLoreSteleTeachesTheScript() {
        // Turns the campaign rule off for the rest of this world, so the third lore copy teaches
        // the script directly.
        level().m_46469_().m_46170_(RTLGameRules.CAMPAIGN).m_46246_(false, host.server);
        hold(RTLItems.TRACING_PAPER.get(), 2);
        // Copying index 1 first makes index 2 the third distinct lore stele.
        click(lore(1));
        String said = click(lore(2));
        run("/rtlcine stop"); // the Ohara memory it starts
        assertTrue(said.contains("You can now read the ancient script of the Poneglyphs!"), said);
        assertTrue(said.contains("You received an Eternal Pose."), said);
        assertEquals(1, count(RTLItems.ETERNAL_POSE.get()));
        assertTrue(player().m_8960_().grantedCriteria(new ResourceLocation("roadtolaughtale", "story/ancient_script")).contains("learned"));
    }

    @Test @Order(6)
    void copyingARoadPoneglyphGivesItsRubbing() {
        // Read fresh because the bounty now includes the earlier lore copies.
        long before = bounty();
        ItemStack paper = hold(RTLItems.TRACING_PAPER.get(), 2);
        String said = click(road(0));
        assertTrue(said.contains("Road Poneglyph of Zou : The first road"), said);
        assertTrue(said.contains("Road Poneglyphs read: 1/4"), said);
        // A road copy pays 50,000,000, ten times a lore copy.
        assertEquals(before + 50_000_000L, bounty());
        assertEquals(1, paper.m_41613_());
        assertEquals(1, count(RTLItems.roadRubbing(RoadPoneglyph.ZOU).get()));
        assertTrue(player().m_8960_().grantedCriteria(new ResourceLocation("roadtolaughtale", "story/first_road")).contains("rubbing_zou"));
    }

    @Test @Order(7)
    void readingRubbingsAndTheJournal() {
        // Setting LoreIndex 2 on the held rubbing makes reading show Pluton, with part still
        // hidden.
        hold(RTLItems.LORE_RUBBING.get(), 1).m_41784_().m_128405_("LoreIndex", 2);
        clearOutput();
        player().useItem(InteractionHand.MAIN_HAND);
        assertTrue(said().startsWith("Pluton : A battleship able to destroy an island"), said());
        assertTrue(said().contains("Part of the text is still beyond you."), said());
        String road = use(RTLItems.roadRubbing(RoadPoneglyph.ZOU).get());
        assertTrue(road.contains("The rubbing points north-east."), road);
        String journal = use(RTLItems.HISTORIANS_JOURNAL.get());
        // Indices 0, 1 and 2 and Zou were copied earlier, so those are ticked and the rest show
        // ???.
        assertTrue(journal.contains("Lore Poneglyphs: 3/8\n  [x] The Ancient Kingdom\n  [x] The Twenty Kings\n  [x] Pluton\n  [ ] ???"), journal);
        assertTrue(journal.contains("Road Poneglyphs: 1/4\n  [x] Road Poneglyph of Zou\n  [ ] ???"), journal);
    }

    @Test @Order(8)
    void withoutAClueTheEternalPoseNamesTheBossToBeat() {
        // Only Zou is known and no clue has been earned, so the pose names a boss instead of a
        // direction.
        String said = use(RTLItems.ETERNAL_POSE.get());
        assertTrue(said.contains("you have no clue where the next road lies"), said);
        assertTrue(said.contains("Donquixote Doflamingo, at Dressrosa, knows the way to Whole Cake Island."), said);
    }

    @Test @Order(9)
    void beatingMr3UnlocksTheElbaphClueAndTheEternalPosePointsThere() {
        // Sixty ticks let the summoned mini boss appear before the search.
        run("/roadtolaughtale boss mr_3");
        host.tick(60);
        // Found by its persistent tag within 40 blocks, not by type.
        Mob boss = level().m_6443_(Mob.class, player().m_20191_().m_82400_(40),
                e -> "mr_3".equals(e.getPersistentData().m_128461_("RoadToLaughTaleMiniBoss"))).get(0);
        clearOutput();
        // A 10,000-point hit from the player kills it, which yields the Elbaph clue.
        boss.m_6469_(level().m_269111_().m_269075_(player()), 10_000f);
        assertTrue(said().contains("You found a clue to the Road Poneglyph of Elbaph."), said());
        String pose = use(RTLItems.ETERNAL_POSE.get());
        assertTrue(pose.startsWith("Road Poneglyph of Elbaph lies somewhere "), pose);
    }

    @Test @Order(10)
    void copyingTheLastRoadSoundsTheLongCall() {
        // The two granted roads, Zou from order 6 and road(3) clicked here make four of four.
        run("/roadtolaughtale grant road whole_cake");
        run("/roadtolaughtale grant road wano");
        hold(RTLItems.TRACING_PAPER.get(), 1);
        String said = click(road(3));
        assertTrue(said.contains("Road Poneglyphs read: 4/4"), said);
        // The long call is queued behind other voices, so up to 1200 ticks are allowed.
        assertTrue(tickUntil("Four roads, four points on the sea.", 1200).contains("Four roads, four points on the sea."), said());
    }
}
