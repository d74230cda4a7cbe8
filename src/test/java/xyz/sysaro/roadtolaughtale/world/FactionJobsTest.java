/*
 * Runs the faction features through console commands, direct damage and ticking: duty and kill
 * rewards, flag capture, raids and tribute, home bases, vendettas, crew alliances and the fight
 * between marines and pirates. The tests run in @Order sequence and build on one another. Test 5
 * takes Shells Town, and tests 6 and 7 act on that port while the player still stands there. Test
 * 8 leaves the player in Toroa's plaza, which is the town test 9 relies on. Test 10 founds the
 * base whose watchtower test 11 expects to fire. After each test, mobs are cleared and survival
 * mode is restored.
 */
package xyz.sysaro.roadtolaughtale.world;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.*;
import xyz.sysaro.roadtolaughtale.GameTest;
import xyz.sysaro.roadtolaughtale.blocks.CrewFlagBlock;
import xyz.sysaro.roadtolaughtale.life.Berries;
import xyz.sysaro.roadtolaughtale.life.Kind;
import xyz.sysaro.roadtolaughtale.life.LifeRegistry;
import xyz.sysaro.roadtolaughtale.life.TownsfolkEntity;

/** Career, kill rewards, territories, home base, vendettas, diplomacy, faction war. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FactionJobsTest extends GameTest {

    @BeforeAll
    void quietWorld() {
        // Turns off mini-bosses, cinematics and island arrivals through the server's game rules,
        // so nothing spawns or speaks unless a test asks for it.
        rule("rtlMiniBosses", "false");
        rule("rtlCinematics", "false");
        rule("rtlIslandArrivals", "false");

        // Waits in 20-tick steps while the login cinematic plays, giving up after 2000 ticks.
        for (int t = 0; t < 2000 && xyz.sysaro.roadtolaughtale.cinematic.Cinematics.isPlaying(player()); t += 20) host.tick(20); // the login prologue
    }

    @AfterEach
    void clearMobs() {
        // Discards every mob within 120 blocks so squads, raiders and spawned NPCs cannot wander
        // into the next test's assertions.
        for (Mob mob : level().m_6443_(Mob.class, player().m_20191_().m_82400_(120), m -> true)) mob.m_146870_();
        player().m_143403_(GameType.SURVIVAL);
    }

    /**
     * Looks the game rule up by name and sets it from its string form, as a server rule command
     * would.
     */
    private void rule(String name, String value) { host.server.m_129900_().byName(name).deserialize(value); }

    private long belly() { return Berries.get(player()); }

    /**
     * Gives the top motion-blocking height at the column, ignoring leaves, so players and NPCs are
     * placed on the surface rather than inside trees.
     */
    private int ground(int x, int z) { return level().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z); }

    /**
     * Teleports the player to the centre of the block column, standing on the surface.
     */
    private void standAt(int x, int z) { player().m_8999_(level(), x + 0.5, ground(x, z), z + 0.5, 0, 0); }

    /** Lands on the island, then stands by its village plaza, where the port's flag goes up. */
    private void plaza(String isle) {
        // Teleports to the island and then asks the life system which site covers the landing
        // spot. The assertion fails with the island's name if none does.
        run("/roadtolaughtale tp " + isle);
        xyz.sysaro.roadtolaughtale.life.Site site = xyz.sysaro.roadtolaughtale.life.Sites.at(level(), player().m_20183_());
        assertNotNull(site, isle);
        // Stands five blocks east of the village centre. Later tests expect the port's flag near
        // this spot.
        standAt(site.village.x + 5, site.village.z);
    }

    private BlockPos near(int dx, int dz) {
        BlockPos p = player().m_20183_();
        // Offsets from the player's block horizontally and takes y from the surface at the new
        // column, so spawns never sit in the air or underground.
        return new BlockPos(p.m_123341_() + dx, ground(p.m_123341_() + dx, p.m_123343_() + dz), p.m_123343_() + dz);
    }

    private TownsfolkEntity npc(Kind kind, BlockPos at) {
        TownsfolkEntity npc = LifeRegistry.TOWNSFOLK.get().m_20615_(level());
        npc.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0, 0);
        // Sets up a townsfolk of the given kind with the same position as both its home and its
        // work point, and a culture-based test id.
        npc.setup(kind, 0, "omp:" + kind.culture().getId() + "@test#0,0", at, at, null, List.of());
        level().m_7967_(npc);
        return npc;
    }

    private Mob mob(String id, BlockPos at) {
        Mob mob = (Mob) ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("mineminenomi", id)).m_20615_(level());
        mob.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0, 0);
        level().m_7967_(mob);
        return mob;
    }

    private List<Mob> crew(String band) {
        // Finds mobs within 64 blocks whose persistent flag tag names the given band. Squads and
        // vendetta strikers are recognised by this tag.
        return level().m_6443_(Mob.class, player().m_20191_().m_82400_(64),
                m -> band.equals(m.getPersistentData().m_128461_(Territories.TAG_FLAG)));
    }

    private void hit(net.minecraft.world.entity.LivingEntity target, float amount) {
        // Applies damage as a player attack, so kill rewards, betrayal checks and war rules see
        // the player as the attacker.
        target.m_6469_(player().m_269291_().m_269075_(player()), amount);
    }

    private void click(BlockPos pos) {
        // Uses the main hand on the top face of the block, as a right click would.
        player().useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
    }

    // ---- career ------------------------------------------------------------------------------------------

    private Matcher patrol() {
        // Moves to the world spawn point first so the patrol order is issued from a fixed place.
        standAt(level().m_220360_().m_123341_(), level().m_220360_().m_123343_());
        run("/roadtolaughtale deed faction marine");
        String order = run("/roadtolaughtale deed duty patrol");
        // Reads the patrol destination from the order text, for example "Patrol ... (-120, 340)"
        // gives group 1 = -120 and group 2 = 340.
        Matcher m = Pattern.compile("Patrol .*\\((-?\\d+), (-?\\d+)\\)").matcher(order);
        assertTrue(m.find(), order);
        return m;
    }

    @Test @Order(1)
    void aMarineOnPatrolIsPaidOnReachingTheIsland() {
        Matcher m = patrol();
        long before = belly();
        // Stands at the destination. The 41 ticks below give the duty check time to notice the
        // arrival.
        standAt(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
        clearOutput();
        host.tick(41);
        assertTrue(said().contains("Duty done.") && said().contains("Loyalty +1 (duty)"), said());
        assertTrue(belly() > before);
        assertTrue(run("/career").contains("No duty in progress."));
    }

    @Test @Order(2)
    void dutyLapsesOnceThePlayerLeavesTheMarines() {
        patrol();
        // Leaving the marines mid-patrol is expected to cancel the duty on the next check, not
        // right away.
        run("/roadtolaughtale deed faction pirate");
        clearOutput();
        host.tick(41);
        assertTrue(said().contains("Too late: your duty has expired."), said());
    }

    // ---- kill rewards ------------------------------------------------------------------------------------

    @Test @Order(3)
    void killingAPirateBrawlerPaysBellyAndBounty() {
        run("/roadtolaughtale deed faction pirate");
        // Records both balances so the exact rewards can be checked: 250 belly and 200 bounty for
        // a brawler killed by a pirate.
        long belly = belly(), bounty = Career.bounty(player());
        TownsfolkEntity brawler = npc(Kind.HAVEN_BRAWLER, near(2, 0));
        clearOutput();
        // The 1000 damage is meant to kill outright, and the rewards are read at once, with no
        // ticking.
        hit(brawler, 1000f);
        assertEquals(belly + 250, belly());
        assertEquals(bounty + 200, Career.bounty(player()));
        assertTrue(said().contains("bounty +200"), said());
    }

    @Test @Order(4)
    void aMarineKillerEarnsLoyaltyInsteadOfBounty() {
        run("/roadtolaughtale deed faction marine");
        long bounty = Career.bounty(player());
        double loyalty = Career.loyalty(player());
        hit(npc(Kind.HAVEN_BRAWLER, near(2, 0)), 1000f);
        assertEquals(bounty, Career.bounty(player()));
        assertTrue(Career.loyalty(player()) > loyalty);
        // Switches back to pirate, so the career state later tests build on does not stay marine.
        run("/roadtolaughtale deed faction pirate");
    }

    // ---- territories -------------------------------------------------------------------------------------

    private BlockPos cloth() {
        String flag = run("/roadtolaughtale deed flag");
        // Pulls the flag top's coordinates out of the deed output. The cloth is the CrewFlagBlock
        // on one of its four horizontal sides.
        Matcher m = Pattern.compile("pavillon : (-?\\d+), (-?\\d+), (-?\\d+)").matcher(flag);
        assertTrue(m.find(), flag);
        BlockPos top = new BlockPos(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        for (Direction d : Direction.Plane.HORIZONTAL)
            if (level().m_8055_(top.m_121945_(d)).m_60734_() instanceof CrewFlagBlock) return top.m_121945_(d);
        return fail("no cloth beside the flag top " + top);
    }

    @Test @Order(5)
    void twoClicksOnShellsTownsFlagTakeThePortFromTheMarines() {
        plaza("shells_town");
        // Lets the town's flag be put up before its cloth is looked for.
        host.tick(41);
        BlockPos cloth = cloth();
        // A non-zero LOGO shows the cloth still bears the marines' emblem before the capture.
        assertNotEquals(0, level().m_8055_(cloth).m_61143_(CrewFlagBlock.LOGO));
        clearOutput();
        // The first click only warns and the second click captures. The output is cleared between
        // them so each message is checked on its own.
        click(cloth);
        assertTrue(said().contains("Plant your flag to take it."), said());
        clearOutput();
        click(cloth);
        assertTrue(said().contains("Shells Town is yours"), said());
        // After capture, LOGO is 0 and the deed lists the player's UUID as master.
        assertEquals(0, level().m_8055_(cloth()).m_61143_(CrewFlagBlock.LOGO));
        assertTrue(run("/roadtolaughtale deed flag").contains("maitre : player:" + player().m_20148_()));
    }

    @Test @Order(6)
    void aRepelledReprisalPaysAndTheDailyTributeFollows() {
        // Starts a reprisal against the port just taken in test 5, with the player still at its
        // plaza.
        assertTrue(run("/roadtolaughtale deed raid").contains("L'expedition arrive."));
        clearOutput();
        host.tick(100);
        assertTrue(said().contains("is raiding Shells Town!"), said());
        // Raiders carry a persistent raid tag naming the attacked isle, which keeps them apart
        // from any other mobs nearby.
        List<Mob> raiders = level().m_6443_(Mob.class, player().m_20191_().m_82400_(96),
                m -> "isle:shells_town".equals(m.getPersistentData().m_128461_(Territories.TAG_RAID)));
        assertFalse(raiders.isEmpty());
        long before = belly();
        for (Mob raider : raiders) hit(raider, 1000f);
        clearOutput();
        host.tick(100);
        assertTrue(said().contains("You drove"), said());
        // Repelling the raid is expected to pay at least 200 000 belly.
        assertTrue(belly() >= before + 200_000);
        // Advancing the clock by 24 000 ticks, one full day, makes the daily tribute fall due on
        // the next ticks. With one territory it comes to 40 000.
        level().setDayTime(level().m_46468_() + 24_000);
        clearOutput();
        host.tick(100);
        assertTrue(said().contains("Tribute from 1 territories: 40 000"), said());
    }

    @Test @Order(7)
    void flagClothsCannotBeBrokenBySurvivalPlayers() {
        BlockPos cloth = cloth();
        // The player is in survival here because clearMobs reset it, so the break attempt is
        // expected to leave the cloth in place.
        player().destroyBlock(cloth);
        assertTrue(level().m_8055_(cloth).m_60734_() instanceof CrewFlagBlock);
    }

    @Test @Order(8)
    void aStrangerCannotClaimAnIslandNobodyHolds() {
        // Toroa has no holder at this point, so a first-time claimer is expected to be refused.
        plaza("toroa");
        host.tick(41);
        clearOutput();
        click(cloth());
        assertTrue(said().contains("do not trust you yet"), said());
    }

    // ---- home base ---------------------------------------------------------------------------------------

    @Test @Order(9)
    void noBaseCanBeFoundedInsideATown() {
        BlockPos feet = player().m_20183_(); // firm dry ground, so only the town stands in the way
        // Clears the feet block to air and sets stone below it.
        level().m_7731_(feet, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
        level().m_7731_(feet.m_7495_(), net.minecraft.world.level.block.Blocks.f_50069_.m_49966_(), 3);
        String said = run("/base found");
        assertTrue(said.contains("You cannot found a base inside a town."), said);
    }

    @Test @Order(10)
    void aFoundedBaseGrowsIntoALairAndPaysFromItsVault() {
        // Goes back to the world spawn, away from Toroa's town, and founds the base there in
        // creative mode.
        standAt(level().m_220360_().m_123341_(), level().m_220360_().m_123343_());
        player().m_143403_(GameType.CREATIVE);
        BlockPos at = player().m_20183_();
        assertTrue(run("/base found").contains("You founded your base here."));
        // The base's flag cloth is expected seven blocks above the founding spot and one block
        // east.
        assertTrue(level().m_8055_(at.m_6630_(7).m_122029_()).m_60734_() instanceof CrewFlagBlock);
        run("/base build vault");
        run("/base build quarters");
        // Building the vault, quarters and watchtower in that order is expected to raise the base
        // to a Lair on the third build.
        assertTrue(run("/base build watchtower").contains("Your base is now a Lair!"));
        long before = belly();
        // Like the tribute, one day of 24 000 ticks makes the base pay out from its vault, and at
        // least 30 000 is expected.
        level().setDayTime(level().m_46468_() + 24_000);
        clearOutput();
        host.tick(21);
        assertTrue(said().contains("Your base brought in"), said());
        assertTrue(belly() >= before + 30_000);
    }

    @Test @Order(11)
    void theWatchtowerShootsAMobHuntingItsCaptain() {
        // Spawns a pirate 12 blocks east and 8 south of the player, near the test 10 base, and
        // points it at the captain.
        Mob pirate = mob("pirate_grunt", near(12, 8));
        pirate.m_6710_(player());
        float health = pirate.m_21223_();
        host.tick(41);
        // Passes if the pirate lost any health in 41 ticks or died.
        assertTrue(pirate.m_21223_() < health || !pirate.m_6084_());
    }

    // ---- vendetta ----------------------------------------------------------------------------------------

    @Test @Order(12)
    void aDeclaredVendettaStrikesOnSchedule() {
        run("/roadtolaughtale tp gecko_islands");
        // The teleport to Gecko Islands precedes the feud declaration.
        assertTrue(run("/roadtolaughtale deed feud crew:beasts").contains("has sworn revenge on you!"));
        assertTrue(run("/career").contains("Vendetta: "));
        // Forces the vendetta's strike to come due, so the 100 ticks below are enough to see it.
        run("/roadtolaughtale deed hunt");
        clearOutput();
        host.tick(100);
        assertTrue(said().contains("strikes at you"), said());
        assertFalse(crew("beasts").isEmpty());
    }

    @Test @Order(13)
    void standingBackAtZeroEndsTheVendetta() {
        run("/roadtolaughtale deed feud crew:cross_guild");
        // Setting esteem with cross_guild to 25 is expected to bring the feud's standing back to
        // zero and end it on the next check.
        run("/roadtolaughtale deed esteem cross_guild 25");
        clearOutput();
        host.tick(100);
        assertTrue(said().contains("You made peace with"), said());
    }

    // ---- diplomacy and crew relations --------------------------------------------------------------------

    @Test @Order(14)
    void strikingAnAlliedCrewIsABetrayal() {
        run("/roadtolaughtale deed esteem big_mom 40");
        // The alliance call runs in creative mode, and survival is restored before the betrayal is
        // tested.
        player().m_143403_(GameType.CREATIVE);
        run("/roadtolaughtale deed call ally big_mom");
        player().m_143403_(GameType.SURVIVAL);
        assertTrue(Diplomacy.allied(player(), "big_mom"));
        // Spawns one big_mom fighter at the player. The 1 and 1200 look like a squad size and a
        // lifetime in ticks, but this is inferred from the calls here.
        Territories.squad(level(), "big_mom", player().m_20183_(), 1, 1200);
        clearOutput();
        // Even a 1-point player hit on an allied crew member counts as betrayal and ends the
        // alliance.
        hit(crew("big_mom").get(0), 1f);
        assertTrue(said().contains("You betrayed"), said());
        assertFalse(Diplomacy.allied(player(), "big_mom"));
    }

    @Test @Order(15)
    void crewsAtWarFightWhenTheyMeet() {
        // Two three-member squads of crews at war spawn on the same spot, so they should meet
        // within the 200 ticks.
        Territories.squad(level(), "blackbeard", player().m_20183_(), 3, 1200);
        Territories.squad(level(), "red_hair", player().m_20183_(), 3, 1200);
        clearOutput();
        host.tick(200);
        assertTrue(said().contains("are at war!"), said());
        assertTrue(crew("blackbeard").stream().anyMatch(m -> m.m_5448_() != null
                && "red_hair".equals(m.m_5448_().getPersistentData().m_128461_(Territories.TAG_FLAG))));
    }

    @Test @Order(16)
    void alliedCrewsNeverWoundEachOther() {
        Territories.squad(level(), "big_mom", player().m_20183_(), 1, 1200);
        Territories.squad(level(), "beasts", player().m_20183_(), 1, 1200);
        Mob ally = crew("beasts").get(0);
        float health = ally.m_21223_();
        // A direct melee hit from one allied crew member to the other must leave the target's
        // health unchanged.
        crew("big_mom").get(0).m_7327_(ally);
        assertEquals(health, ally.m_21223_());
    }

    // ---- faction war -------------------------------------------------------------------------------------

    @Test @Order(17)
    void marineAndPirateFightersNearThePlayerEngage() {
        TownsfolkEntity soldier = npc(Kind.BASE_SOLDIER, near(4, 0));
        Mob pirate = mob("pirate_grunt", near(-4, 0));
        // Ticks one at a time, for up to 20 ticks, until the soldier picks a threat. Both sides
        // must then target each other.
        for (int i = 0; i < 20 && soldier.threat() == null; i++) host.tick(1);
        assertSame(pirate, soldier.threat());
        assertSame(soldier, pirate.m_5448_());
    }

    @Test @Order(18)
    void civiliansStayOutOfTheFactionWar() {
        TownsfolkEntity civilian = npc(Kind.VILLAGER, near(3, 0));
        Mob pirate = mob("pirate_grunt", near(-3, 0));
        // The pirate is forced to target and strike the civilian. The civilian must stay at full
        // health, and after 20 ticks the pirate must have dropped it as a target.
        pirate.m_6710_(civilian);
        pirate.m_7327_(civilian);
        assertEquals(civilian.m_21233_(), civilian.m_21223_());
        host.tick(20);
        assertNotSame(civilian, pirate.m_5448_());
    }
}
