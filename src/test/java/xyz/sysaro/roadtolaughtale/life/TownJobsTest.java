/*
 * Drives a live game world through ordered tests of town life: village plazas and wells, resident
 * townsfolk, builders who rebuild broken blocks, pay for player repairs, pirate raids, garrisons,
 * marine targeting, a lamplighter's routine and the zombie ban at Egghead. All tests share one
 * player and one world, so order matters. plaza() teleports the player to an island, while here()
 * reads the site under the player's feet, so later tests act wherever an earlier one left the
 * player. Helpers spawn townsfolk, place stone and poll the world tick by tick. The townsfolk rule
 * is switched off around tests that must not see extra residents.
 */
package xyz.sysaro.roadtolaughtale.life;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.*;
import xyz.sysaro.roadtolaughtale.GameTest;

/** Populated towns, villages, repairs, paid town works, garrisons, raids and town peace. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TownJobsTest extends GameTest {

    @BeforeAll
    void quietWorld() {
        // These features stay off for the whole class, so nothing they spawn or play disturbs what
        // the tests count.
        rule("rtlMiniBosses", "false");
        rule("rtlCinematics", "false");
        rule("rtlIslandArrivals", "false");

        // Waits up to 2000 ticks, 20 at a time, until no cinematic plays for the player, so every
        // test starts with the player free to act.
        for (int t = 0; t < 2000 && xyz.sysaro.roadtolaughtale.cinematic.Cinematics.isPlaying(player()); t += 20) host.tick(20); // the login prologue
    }

    /**
     * Sets a server rule by name from its text form, e.g. rule("rtlTownsfolk", "false").
     */
    private void rule(String name, String value) { host.server.m_129900_().byName(name).deserialize(value); }

    /**
     * Surface height at (x, z) from the heightmap that ignores leaves, so spawn points land on
     * terrain and not in tree crowns.
     */
    private int ground(int x, int z) { return level().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z); }

    /**
     * Ground position offset from the player by dx, dz, with y taken from ground() at the shifted
     * column, so near(3, 3) is the surface three blocks east and three south of the player.
     */
    private BlockPos near(int dx, int dz) {
        BlockPos p = player().m_20183_();
        return new BlockPos(p.m_123341_() + dx, ground(p.m_123341_() + dx, p.m_123343_() + dz), p.m_123343_() + dz);
    }

    /** Lands on the island and stands by its village plaza, beside the well. */
    private Site plaza(String isle) {
        run("/roadtolaughtale tp " + isle);
        Site site = Sites.at(level(), player().m_20183_());
        // A null site fails the test, with the island id as the message.
        assertNotNull(site, isle);
        // Stands five blocks along x from the village centre, at ground height and centred on the
        // block, where the first test looks for the well.
        int x = site.village.x + 5, z = site.village.z;
        player().m_8999_(level(), x + 0.5, ground(x, z), z + 0.5, 0, 0);
        return site;
    }

    private Site here() { return Sites.at(level(), player().m_20183_()); }

    /**
     * Polls every 50 ticks until the list is non-empty or the tick budget is spent, then queries
     * once more, so it returns an empty list on timeout; waitFor(1500, ...) polls at most 30
     * times.
     */
    private <T> List<T> waitFor(int ticks, Supplier<List<T>> found) {
        for (int t = 0; t < ticks && found.get().isEmpty(); t += 50) host.tick(50);
        return found.get();
    }

    /**
     * Counts only townsfolk within 128 blocks of the player whose island id equals the site id.
     */
    private List<TownsfolkEntity> residents(Site site) {
        return level().m_6443_(TownsfolkEntity.class, player().m_20191_().m_82400_(128), t -> site.id.equals(t.island()));
    }

    /**
     * Live mobs near the player whose persistent data holds value under tag; dead ones are
     * skipped, so killed raiders stop counting.
     */
    private List<Mob> tagged(String tag, String value) {
        return level().m_6443_(Mob.class, player().m_20191_().m_82400_(128),
                m -> m.m_6084_() && value.equals(m.getPersistentData().m_128461_(tag)));
    }

    /**
     * Spawns a townsperson at the centre of the block at, registered to island, with at passed as
     * both of its positions. The island string need not name a real site, as the lamplighter test
     * shows.
     */
    private TownsfolkEntity npc(Kind kind, String island, BlockPos at) {
        TownsfolkEntity npc = LifeRegistry.TOWNSFOLK.get().m_20615_(level());
        npc.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0, 0);
        npc.setup(kind, 0, island, at, at, null, List.of());
        level().m_7967_(npc);
        return npc;
    }

    private void hit(LivingEntity target, float amount) {
        // The damage is a player attack, so the target knows who hurt it; the marine test relies
        // on this.
        target.m_6469_(player().m_269291_().m_269075_(player()), amount);
    }

    /** A stone block at {@code pos}, on a stone footing the player can build on. */
    private BlockPos stone(BlockPos pos) {
        // The footing goes in first, under pos, so placeStone can put a block back on it once pos
        // is cleared.
        level().m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        level().m_7731_(pos, Blocks.f_50069_.m_49966_(), 3);
        return pos;
    }

    /** The player puts a stone block on top of {@code below}. */
    private void placeStone(BlockPos below) {
        // A fresh stone stack each time, used on the top face of below. The block therefore lands
        // at below.above() as a real player placement.
        player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_41905_));
        player().useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(below), Direction.UP, below, false));
    }

    // ---- villages, townsfolk -------------------------------------------------------------------------------

    @Test @Order(1)
    void theVillagePlazaIsBuiltWithItsWell() {
        // The player stays at Organ Islands after this test, and the tests that follow rely on
        // that.
        Site site = plaza("organ_islands");
        // Gives the plaza time to be built before it is scanned.
        host.tick(120);
        boolean water = false;
        // Scans an 11 by 11 area around the village centre, from four blocks below the surface to
        // three above, because the well's water may sit below ground level.
        for (int dx = -5; dx <= 5; dx++) for (int dz = -5; dz <= 5; dz++) for (int dy = -4; dy <= 3; dy++) {
            int x = site.village.x + dx, z = site.village.z + dz;
            water |= level().m_8055_(new BlockPos(x, ground(x, z) + dy, z)).m_60713_(Blocks.f_49990_);
        }
        assertTrue(water, "no well at the plaza of " + site.id);
    }

    @Test @Order(2)
    void townsfolkOfTheCultureMoveIntoThePlayersTown() {
        Site site = here();
        // Allows up to 1500 ticks for residents to arrive; every one of them must share the site's
        // culture.
        List<TownsfolkEntity> folk = waitFor(1500, () -> residents(site));
        assertFalse(folk.isEmpty());
        assertTrue(folk.stream().allMatch(t -> t.culture() == site.culture));
    }

    @Test @Order(3)
    void noTownsfolkMoveInWhileTheRuleIsOff() {
        rule("rtlTownsfolk", "false");
        Site site = plaza("gecko_islands");
        host.tick(600);
        // The rule goes back on before the assertion, so a failing check cannot leave it off for
        // later tests.
        rule("rtlTownsfolk", "true");
        assertTrue(residents(site).isEmpty());
    }

    // ---- mend, town works ----------------------------------------------------------------------------------

    @Test @Order(4)
    void aBlockBrokenInTownIsRebuiltByABuilder() {
        rule("rtlTownsfolk", "false"); // only our builder: no resident elsewhere claims the damage
        Site site = plaza("gecko_islands");
        // A daytime value, so the villager works instead of sleeping.
        level().setDayTime(2000);
        BlockPos pos = near(3, 3).m_7494_();
        level().m_7731_(pos, Blocks.f_50705_.m_49966_(), 3);
        // The player breaks the block, and it must be air before the builder is spawned.
        player().destroyBlock(pos);
        assertTrue(level().m_8055_(pos).m_60795_());
        npc(Kind.VILLAGER, site.id, near(-2, 0));
        // Polls every 50 ticks, for up to 1500 ticks, until the block is back.
        for (int t = 0; t < 1500 && level().m_8055_(pos).m_60795_(); t += 50) host.tick(50);
        rule("rtlTownsfolk", "true");
        assertTrue(level().m_8055_(pos).m_60713_(Blocks.f_50705_));
    }

    @Test @Order(5)
    void mendingExplosionDamagePaysThePlayer() {
        plaza("organ_islands");
        BlockPos pos = stone(near(-4, 4));
        // A 0.5-strength block-breaking explosion with no source entity, so the lost block counts
        // as explosion damage and not as the player's own breaking.
        level().m_254849_(null, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, 0.5f, Level.ExplosionInteraction.BLOCK);
        assertTrue(level().m_8055_(pos).m_60795_());
        long before = Berries.get(player());
        clearOutput();
        placeStone(pos.m_7495_());
        assertTrue(level().m_8055_(pos).m_60713_(Blocks.f_50069_));
        // Putting the block back pays exactly 120 berries.
        assertEquals(before + 120, Berries.get(player()));
        assertTrue(said().contains("You repaired a block in Organ Islands"), said());
        assertTrue(run("/works").contains("Works at Organ Islands"));
    }

    @Test @Order(6)
    void puttingBackABlockYouBrokeYourselfPaysNothing() {
        // Uses the same footing setup, but this time the player breaks the block, so putting it
        // back is not a town repair.
        BlockPos pos = stone(near(4, -4));
        player().destroyBlock(pos);
        long before = Berries.get(player());
        placeStone(pos.m_7495_());
        assertTrue(level().m_8055_(pos).m_60713_(Blocks.f_50069_));
        assertEquals(before, Berries.get(player()));
    }

    // ---- raids ---------------------------------------------------------------------------------------------

    @Test @Order(7)
    void duringARaidExplosionsBreakNoTownBlocks() {
        // Starts a raid on the town the player stands in, still Organ Islands.
        assertTrue(run("/roadtolaughtale raid").contains("Attaque lancee"));
        host.tick(5);
        assertTrue(said().contains("Pirate Raid!"), said());
        BlockPos pos = near(-4, -4).m_7494_();
        level().m_7731_(pos, Blocks.f_50069_.m_49966_(), 3);
        // The same explosion that broke the stone in the repair test must now leave it standing,
        // because a raid is running.
        level().m_254849_(null, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, 0.5f, Level.ExplosionInteraction.BLOCK);
        assertTrue(level().m_8055_(pos).m_60713_(Blocks.f_50069_));
    }

    @Test @Order(8)
    void defendersWhoDriveOffARaidAreRewarded() {
        // Raiders carry the site id under the raid tag, so only this town's raiders are counted.
        List<Mob> raiders = tagged(TownRaids.TAG_RAID, here().id);
        assertFalse(raiders.isEmpty());
        long before = Berries.get(player());
        // 1000 damage per raider, dealt as player attacks, so the player counts as a defender.
        for (Mob raider : raiders) hit(raider, 1000f);
        clearOutput();
        host.tick(21);
        assertTrue(said().contains("The raid on Organ Islands has been driven off!"), said());
        assertTrue(said().contains("Thank you for defending Organ Islands!"), said());
        // At least 8000 plus 6000 per raider, so three raiders give at least 26000 over the old
        // balance. Using greater-or-equal allows for other income in the meantime.
        assertTrue(Berries.get(player()) >= before + 8000 + 6000L * raiders.size());
        assertTrue(player().m_8960_().grantedCriteria(new ResourceLocation("roadtolaughtale", "story/defender")).contains("defended"));
    }

    // ---- garrisons, town peace -----------------------------------------------------------------------------

    @Test @Order(9)
    void theMarineBaseGarrisonReturnsOneSoldierAtATime() {
        Site site = plaza("shells_town");
        List<Mob> guards = waitFor(1000, () -> tagged(Garrison.TAG, site.id));
        // Exactly one soldier at first, and still exactly one after 300 more ticks.
        assertEquals(1, guards.size());
        host.tick(300);
        assertEquals(1, tagged(Garrison.TAG, site.id).size());
    }

    @Test @Order(10)
    void theGarrisonNeverHurtsItsOwnResidents() {
        Site site = here();
        Mob guard = tagged(Garrison.TAG, site.id).get(0);
        TownsfolkEntity soldier = npc(Kind.BASE_SOLDIER, site.id, near(2, 0));
        // A direct attack by the guard on a resident soldier must leave the soldier at full
        // health.
        guard.m_7327_(soldier);
        assertEquals(soldier.m_21233_(), soldier.m_21223_());
    }

    @Test @Order(11)
    void marinesSpareALowBountyPlayerUntilHurtByHim() {
        Mob marine = (Mob) ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("mineminenomi", "marine_grunt")).m_20615_(level());
        BlockPos at = near(3, 0);
        marine.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0, 0);
        level().m_7967_(marine);
        // At first the low-bounty player is refused as a target, and even a direct attack leaves
        // the player's health unchanged.
        marine.m_6710_(player());
        assertNull(marine.m_5448_());
        float health = player().m_21223_();
        marine.m_7327_(player());
        assertEquals(health, player().m_21223_());
        hit(marine, 1f);
        // After one point of player damage, the same targeting call takes effect.
        marine.m_6710_(player());
        assertSame(player(), marine.m_5448_());
        // Removed, so it cannot keep fighting in later tests.
        marine.m_146870_();
    }

    // ---- routines --------------------------------------------------------------------------------------------

    @Test @Order(12)
    void aLamplighterWalksRoundAWallToLightTheCampfireAtDusk() {
        BlockPos o = player().m_20183_().m_7918_(300, 60, 0); // a yard in the air, far from any town
        // A 19 by 19 stone floor one block below o.
        for (int dx = -9; dx <= 9; dx++) for (int dz = -9; dz <= 9; dz++) level().m_7731_(o.m_7918_(dx, -1, dz), Blocks.f_50069_.m_49966_(), 3);
        // A wall three blocks high along z = 0, from x - 9 to x + 4. The villager at z - 3 must
        // walk round its end to reach the campfire at z + 3.
        for (int dx = -9; dx <= 4; dx++) for (int dy = 0; dy < 3; dy++) level().m_7731_(o.m_7918_(dx, dy, 0), Blocks.f_50069_.m_49966_(), 3);
        BlockPos fire = o.m_7918_(-3, 0, 3);
        level().m_7731_(fire, Blocks.f_50683_.m_49966_().m_61124_(CampfireBlock.f_51227_, false), 3);
        npc(Kind.VILLAGER, "lamp_yard", o.m_7918_(-3, 0, -3)); // a town of its own
        // 11700 ticks into a day. The loop then polls every 50 ticks, for up to 1500 ticks, until
        // the campfire is lit.
        level().setDayTime(40 * 24000L + 11700);
        for (int t = 0; t < 1500 && !level().m_8055_(fire).m_61143_(CampfireBlock.f_51227_); t += 50) host.tick(50);
        assertTrue(level().m_8055_(fire).m_61143_(CampfireBlock.f_51227_), "the campfire behind the wall is still out");
    }

    @Test @Order(13)
    void aZombieIsTurnedAwayAtEggheadButNotElsewhere() {
        var egg = xyz.sysaro.roadtolaughtale.world.AnimeIslands.byId(level(), "egghead");
        Entity inside = zombieAt(egg.x(), egg.z());
        // The world refuses a zombie at Egghead's centre, but accepts one at the player's spot,
        // which is then removed.
        assertFalse(level().m_7967_(inside));
        Entity outside = zombieAt(player().m_146903_(), player().m_146907_());
        assertTrue(level().m_7967_(outside));
        outside.m_146870_();
    }

    /**
     * Creates a zombie without adding it, so each caller checks whether the world accepts it.
     */
    private Entity zombieAt(int x, int z) {
        Entity zombie = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("minecraft", "zombie")).m_20615_(level());
        zombie.m_7678_(x + 0.5, ground(x, z), z + 0.5, 0, 0);
        return zombie;
    }
}
