/*
 * Walks a player through island content by teleporting, ticking the host and reading chat or HUD
 * output. It covers arrival stories and cards, travelator belts, the Holy Land spawn block,
 * Egghead's Vegapunk orders, captain rewards, island friendship and multi-step island tales. The
 * tests have no fixed order and each sets up its own position. They share one player, so one-time
 * states such as an island story already told persist across them. Position helpers scan block
 * columns, and the advancement helper checks the player's progress on a mod advancement.
 */
package xyz.sysaro.roadtolaughtale.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import xyz.sysaro.roadtolaughtale.GameTest;
import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.blocks.TravelatorBlock;
import xyz.sysaro.roadtolaughtale.cinematic.Cinematics;
import xyz.sysaro.roadtolaughtale.handlers.IslandStoryHandler;
import xyz.sysaro.roadtolaughtale.init.RTLBlocks;
import xyz.sysaro.roadtolaughtale.init.RTLItems;
import xyz.sysaro.roadtolaughtale.life.Kind;
import xyz.sysaro.roadtolaughtale.life.LifeRegistry;
import xyz.sysaro.roadtolaughtale.life.TownsfolkEntity;
import xyz.sysaro.roadtolaughtale.story.VoiceLine;

/** The islands as a player meets them: arrivals, titles, deeds, stories, Ohara, Egghead and the Holy Land. */
class IslandJobsTest extends GameTest {

    @BeforeAll
    void skipPrologue() {
        // Stops any running cinematic, then ticks 600 so the prologue's spoken lines are out of
        // the way before tests read chat.
        host.run("rtlcine stop");
        host.tick(600); // the prologue's lines are spoken
    }

    private static String lang(String key) {
        // Resolves a translation key to the same text the game shows, so assertions compare
        // against the language file and not against a fixed string.
        return Component.m_237115_(key).getString();
    }

    private int ground(int x, int z) {
        // Scans downward from y=320 to the first block that is neither air nor water. An all-water
        // or empty column returns -64.
        for (int y = 320; y > -64; y--) {
            BlockState state = level().m_8055_(new BlockPos(x, y, z));
            if (!state.m_60795_() && !state.m_60713_(Blocks.f_49990_)) return y;
        }
        return -64;
    }

    private void standAt(int x, int z) {
        // Teleports to one block above the found ground block, with zero rotation.
        player().m_8999_(level(), x + 0.5, ground(x, z) + 1, z + 0.5, 0, 0);
    }

    private boolean earned(String id) {
        // Looks up the mod's advancement by id on the server and asks whether the player has
        // completed it.
        return player().m_8960_().isDone(host.server.m_129889_().m_136041_(RoadToLaughTale.id(id)));
    }

    private TownsfolkEntity townsfolk(Kind kind, double x, double y, double z) {
        TownsfolkEntity npc = LifeRegistry.TOWNSFOLK.get().m_20615_(level());
        // Sets the kind and position only. The entity is not added to the level, so callers decide
        // whether and how it spawns.
        npc.setKind(kind);
        npc.m_6034_(x, y, z);
        return npc;
    }

    @Test
    void comingNearOharaTellsItsStoryOnce() {
        run("rtl ohara tp");
        // The 61 ticks give the arrival check time to run. The next 40 ticks let the first Ohara
        // voice line play.
        host.tick(61);
        assertTrue(said().contains(lang("roadtolaughtale.message.ohara_arrival")), said());
        assertTrue(earned("story/ohara"));
        host.tick(40);
        assertTrue(said().contains(VoiceLine.OHARA_1.getSubtitle().getString()), said());
        clearOutput();
        // After 200 more ticks, a second teleport to Ohara must not repeat the arrival message,
        // because the story is told once.
        host.tick(200);
        run("rtl ohara tp");
        host.tick(61);
        assertFalse(said().contains(lang("roadtolaughtale.message.ohara_arrival")), said());
    }

    @Test
    void travelatorsCarryWhatStandsOnThem() {
        BlockPos belt = new BlockPos(40, 70, 40);
        // Places an east-facing travelator at (40, 70, 40) with an armor stand on top. After 10
        // ticks the stand must have moved more than one block east of x=40.5.
        level().m_7731_(belt, RTLBlocks.TRAVELATOR.get().m_49966_().m_61124_(TravelatorBlock.f_54117_, Direction.EAST), 3);
        ArmorStand stand = new ArmorStand(level(), 40.5, 71, 40.5);
        level().m_7967_(stand);
        host.tick(10);
        assertTrue(stand.m_20185_() > 41.5, "carried east to x=" + stand.m_20185_());
    }

    @Test
    void maryGeoiseTurnsPiratesAwayFromTheHolyLand() {
        MaryGeoise.Anchor city = MaryGeoise.anchor(level());
        BlockPos square = city.stand(0, 0);
        TownsfolkEntity up = townsfolk(Kind.PIRATE, square.m_123341_(), square.m_123342_(), square.m_123343_());
        // Adding a pirate at the city square must be refused, while the same pirate 20 blocks
        // below the city floor is accepted.
        assertFalse(level().m_7967_(up), "a pirate on the holy land is turned away");
        TownsfolkEntity shore = townsfolk(Kind.PIRATE, square.m_123341_(), city.floor() - 20, square.m_123343_());
        assertTrue(level().m_7967_(shore), "the lower shore is left alone");
    }

    @Test
    void eggheadScientistsTakeVegapunksOrders() {
        AnimeIslands.Island egg = AnimeIslands.byId(level(), "egghead");
        assertTrue(run("rtl tp egghead").contains("egghead"), said());
        // Reads ground at the four diagonal offsets -24, -8, 8 and 24 around the landmark. The
        // results are discarded, so only the block reads matter.
        for (int d = -24; d <= 24; d += 16) ground(egg.landmarkX() + d, egg.landmarkZ() + d);
        standAt(egg.landmarkX(), egg.landmarkZ());
        host.tick(110);
        TownsfolkEntity vegapunk = null;
        // Searches a column from y=-64 to 320 over the landmark, widened 30 blocks on each
        // horizontal side. It takes entities tagged rtl_egg whose egg role is vegapunk.
        for (TownsfolkEntity npc : level().m_6443_(TownsfolkEntity.class,
                new AABB(egg.landmarkX(), -64, egg.landmarkZ(), egg.landmarkX(), 320, egg.landmarkZ()).m_82377_(30, 0, 30),
                e -> e.m_19880_().contains("rtl_egg")))
            if (npc.getPersistentData().m_128461_("RoadToLaughTaleEggRole").equals("vegapunk")) vegapunk = npc;
        assertNotNull(vegapunk, "Vegapunk is back in his egg");
        clearOutput();
        // The first interaction posts the order for 16 redstone dust. After the redstone is added,
        // the second interaction is expected to pay with one impact dial.
        player().m_36157_(vegapunk, InteractionHand.MAIN_HAND);
        assertTrue(said().contains("Vegapunk's order") && said().contains("16 x Redstone Dust"), said());
        player().m_150109_().m_36054_(new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft:redstone")), 16));
        clearOutput();
        player().m_36157_(vegapunk, InteractionHand.MAIN_HAND);
        assertTrue(said().contains("Vegapunk paid you"), said());
        assertEquals(1, player().m_150109_().m_18947_(RTLItems.IMPACT_DIAL.get()));
    }

    @Test
    void landingOnAStoryIslandShowsItsCardAndItsScene() {
        run("rtl tp water_7");
        host.tick(25);
        assertTrue(said().contains("[hud] " + lang("roadtolaughtale.story_island.water_7")), said());
        // The Water 7 landing must show its HUD card and start the Aqua Laguna cinematic. The stop
        // afterwards keeps the scene from running into other tests.
        assertTrue(Cinematics.isPlaying(player()), "Aqua Laguna plays on the first landing");
        run("rtlcine stop");
    }

    @Test
    void aFallenGateCaptainPaysRogersCoinsOncePerIsland() {
        for (int i = 0; i < 2; i++) {
            Villager captain = EntityType.f_20492_.m_20615_(level());
            // Each captain is a plain villager tagged as the captain for wano, spawned two blocks
            // east of the player and killed with one 1000-damage player hit.
            captain.getPersistentData().m_128359_(IslandStoryHandler.CAPTAIN_TAG, "wano");
            captain.m_6034_(player().m_20185_() + 2, player().m_20186_(), player().m_20189_());
            level().m_7967_(captain);
            clearOutput();
            captain.m_6469_(player().m_269291_().m_269075_(player()), 1000f);
            assertTrue(said().contains("defeated the captain of"), said());
        }
        // The coin count is checked once, after both kills.
        assertEquals(2, player().m_150109_().m_18947_(RTLItems.ROGERS_COIN.get()));
    }

    @Test
    void arrivingAtANamedIslandPlaysItsSceneOnce() {
        AnimeIslands.Island isle = AnimeIslands.byId(level(), "shells_town");
        run("rtl tp shells_town");
        for (int dx = -40; dx <= 40; dx += 40)
            for (int dz = -40; dz <= 40; dz += 40) level().m_8055_(new BlockPos(isle.x() + dx, 0, isle.z() + dz));
        clearOutput();
        host.tick(45);
        assertTrue(Cinematics.isPlaying(player()), said());
        assertTrue(said().contains("[hud] " + lang("roadtolaughtale.place.shells_town")), said());
        host.tick(200);
        // The scene has ended after 200 ticks, and 45 more ticks at the same place must not start
        // it again.
        assertFalse(Cinematics.isPlaying(player()));
        host.tick(45);
        assertFalse(Cinematics.isPlaying(player()), "the arrival plays once per place");
    }

    @Test
    void seeingHelpingAndTradingBefriendsAnIsland() {
        AnimeIslands.Island dawn = AnimeIslands.byId(level(), "starter_east_blue");
        run("rtl tp starter_east_blue");
        standAt(dawn.landmarkX(), dawn.landmarkZ());
        // Standing at the landmark for 41 ticks counts as seeing the monument.
        host.tick(41);
        assertTrue(said().contains("You saw the monument of Dawn Island"), said());
        standAt(dawn.x(), dawn.z());
        // A cola vendor two blocks away gives the help deed someone to help. Two helps fill the
        // 2/2 count, and the trade then befriends the island.
        level().m_7967_(townsfolk(Kind.COLA_VENDOR, player().m_20185_() + 2, player().m_20186_(), player().m_20189_()));
        assertTrue(run("rtl deed help").contains("(1/2)"), said());
        assertTrue(run("rtl deed help").contains("(2/2)"), said());
        assertTrue(run("rtl deed trade").contains("You are now a friend of Dawn Island"), said());
        assertTrue(earned("story/island_friend"));
    }

    @Test
    void anIslandStoryIsToldStepByStepAndPays() {
        run("rtl tp reverse_mountain");
        host.tick(45);
        assertTrue(said().contains("A new tale begins"), said());
        host.tick(41); // the landmark is in sight: the first step is done
        assertTrue(said().contains("step 2/3"), said());
        // A fish deed that produces no action-bar output shows fishing did not advance anything
        // while the tale's listening step was pending.
        assertFalse(run("rtl deed fish").contains("[actionbar]"), "fishing does not count while a tale is due");
        run("rtl quest heard reverse_mountain");
        host.tick(41);
        assertTrue(said().contains("step 3/3"), said());
        // Four fish deeds after the heard step are expected to finish the tale and grant its
        // advancement.
        for (int i = 0; i < 4; i++) run("rtl deed fish");
        assertTrue(said().contains("Tale finished"), said());
        assertTrue(earned("story/island_story"));
    }
}
