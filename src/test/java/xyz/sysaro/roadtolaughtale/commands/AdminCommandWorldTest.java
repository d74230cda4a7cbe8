/*
 * Runs the /rtl subcommands that act on the world around the caller and checks their replies and
 * results: HUD effects, island arrival scenes, town raids, tales and deeds, captains' techniques
 * and forms, a shrine with its loot chest, and story NPCs. Cinematics are off for the class. They
 * are switched on only inside the arrival test, then off again in its finally. Helpers teleport to
 * an island or back to spawn and wait three ticks, spawn a townsfolk two blocks away, and list
 * entities in a box around the player.
 */
package xyz.sysaro.roadtolaughtale.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import xyz.sysaro.roadtolaughtale.GameTest;
import xyz.sysaro.roadtolaughtale.campaign.NpcRole;
import xyz.sysaro.roadtolaughtale.cinematic.CinematicGameRules;
import xyz.sysaro.roadtolaughtale.entities.CaptainEntity;
import xyz.sysaro.roadtolaughtale.entities.PoneglyphGuardianEntity;
import xyz.sysaro.roadtolaughtale.entities.StoryNpcEntity;
import xyz.sysaro.roadtolaughtale.init.RTLBlocks;
import xyz.sysaro.roadtolaughtale.init.RTLEntities;
import xyz.sysaro.roadtolaughtale.init.RTLItems;
import xyz.sysaro.roadtolaughtale.life.Kind;
import xyz.sysaro.roadtolaughtale.life.LifeRegistry;
import xyz.sysaro.roadtolaughtale.life.TownRaids;
import xyz.sysaro.roadtolaughtale.life.TownsfolkEntity;

/** The admin command /rtl on the world around the caller: islands, townsfolk, captains, shrines, story NPCs. */
class AdminCommandWorldTest extends GameTest {
    @BeforeAll
    void noCinematics() { // a cinematic carries the player off to its scene: end the login prologue, start no other
        cinematics(false);
        host.run("/rtlcine stop");
    }

    /**
     * Sets the cinematics game rule on the server.
     */
    private void cinematics(boolean on) {
        host.server.m_129900_().m_46170_(CinematicGameRules.CINEMATICS).m_46246_(on, host.server);
    }

    /** Teleports to an island of the mod and lets the chunks around the player load. */
    private void goTo(String island) {
        // The teleport reply must contain Teleporte; otherwise the test fails with the output.
        assertTrue(run("/rtl tp " + island).contains("Teleporte"), said());
        host.tick(3);
    }

    /** Back on the raft at the world spawn, out at sea. */
    private void atSpawn() {
        // Puts the player at the centre of block (0, 63, 0) on the level the server call returns;
        // the open-sea refusals depend on no island being there.
        player().m_8999_(host.server.m_129783_(), 0.5, 63, 0.5, 0, 0);
        host.tick(3);
    }

    /**
     * Places the townsfolk 2 blocks along x from the player, inside the 24-block reach that tale
     * and deed help look in.
     */
    private TownsfolkEntity townsfolk(Kind kind) {
        TownsfolkEntity npc = LifeRegistry.TOWNSFOLK.get().m_20615_(level());
        npc.setKind(kind);
        npc.m_7678_(player().m_20185_() + 2, player().m_20186_(), player().m_20189_(), 0, 0);
        level().m_7967_(npc);
        return npc;
    }

    /**
     * Entities of the type inside the player's bounding box grown by reach blocks on every side.
     */
    private <T extends Entity> List<T> near(Class<T> type, double reach) {
        return level().m_45976_(type, player().m_20191_().m_82400_(reach));
    }

    @Test
    void fxShowPlaysTheEffectAtTheCaller() {
        // fx show replies with nothing on success; the effect arrives as a HUD line a few ticks
        // later.
        assertEquals("", run("/rtl fx show title"));
        host.tick(3);
        assertTrue(said().contains("[hud] Kamusari"), said());
        assertTrue(run("/rtl fx show nope").contains("Effet inconnu : nope"));
    }

    @Test
    void arrivalReplaysTheIslandCinematicAndCard() {
        goTo("baratie");
        // Cinematics are on only for this replay; the finally stops the scene and turns them off
        // again even if an assert fails.
        cinematics(true);
        try {
            assertTrue(run("/rtl arrival").contains("Survol de isle:baratie"), said());
            host.tick(3);
            assertTrue(said().contains("[hud] Baratie"), said());
        } finally {
            host.run("/rtlcine stop");
            cinematics(false);
        }
    }

    @Test
    void islandCommandsRefuseAtOpenSea() {
        atSpawn();
        // At open sea each island command refuses with its own reply.
        assertTrue(run("/rtl arrival").contains("Pas d'ile a survoler ici"));
        assertTrue(run("/rtl raid").contains("pas sur une ile habitee"));
        assertTrue(run("/rtl tale").contains("Aucun habitant a moins de 24 blocs"));
        assertTrue(run("/rtl deed help").contains("Aucun habitant a 24 blocs."));
        assertTrue(run("/rtl deed well").contains("Pas dans une ville."));
    }

    @Test
    void raidSendsRaidersAtTheTownOnce() {
        goTo("starter_east_blue");
        String said = run("/rtl raid");
        assertTrue(said.contains("Attaque lancee autour de Player."), said);
        // Raiders carry TAG_RAID in their persistent data. A second raid is refused while the
        // first is under way.
        assertTrue(near(Entity.class, 64).stream().anyMatch(e -> e.getPersistentData().m_128441_(TownRaids.TAG_RAID)));
        assertTrue(run("/rtl raid").contains("une attaque est deja en cours ici"));
    }

    @Test
    void taleHasTheNearestTownsfolkTellAChapter() {
        goTo("baratie");
        townsfolk(Kind.VILLAGE_MERCHANT);
        String said = run("/rtl tale");
        // Each tale call moves the same townsfolk's story on by one chapter: 1/3, then 2/3.
        assertTrue(said.contains("chapter 1/3") && said.contains("raconte une histoire a Player"), said);
        assertTrue(run("/rtl tale").contains("chapter 2/3"));
    }

    @Test
    void deedHelpAndTradeCountTowardsTheIslandsFriendship() {
        goTo("starter_east_blue");
        townsfolk(Kind.VILLAGE_MERCHANT);
        // Help counts up to its goal of 2, after which further help replies with nothing.
        assertTrue(run("/rtl deed help").contains("(1/2)"));
        assertTrue(run("/rtl deed help").contains("(2/2)"));
        assertEquals("", run("/rtl deed help")); // the goal is met: no more counting
        assertTrue(run("/rtl deed trade").contains("You traded at"));
        assertEquals("", run("/rtl deed trade")); // only the first trade counts
    }

    @Test
    void deedBuildsATownProject() {
        goTo("starter_east_blue");
        String said = run("/rtl deed well");
        // (?s) lets .* span line breaks; the count must be a positive integer with no leading
        // zero, as in "well : 37 blocs poses.".
        assertTrue(said.matches("(?s).*well : [1-9]\\d* blocs poses\\..*"), said);
    }

    @Test
    void techniqueAndFormMakeTheNearestCaptainAct() {
        goTo("water_7");
        CaptainEntity smoker = RTLEntities.CAPTAIN.get().m_20615_(level());
        smoker.setVariant(CaptainEntity.Variant.byId("smoker"));
        smoker.m_7678_(player().m_20185_() + 5, player().m_20186_(), player().m_20189_(), 0, 0);
        level().m_7967_(smoker);
        // Technique 0 replies with nothing and shows its name on the HUD within 5 ticks; the form
        // command comes 60 ticks later.
        assertEquals("", run("/rtl technique smoker 0"));
        host.tick(5);
        assertTrue(said().contains("[hud] White Launcher"), said());
        host.tick(60);
        assertEquals("", run("/rtl form smoker"));
        host.tick(80);
        // A form command without a rank puts the captain in form 1 within 80 ticks. Rank 3 is
        // refused for this captain, and rank 0 sets the form back to 0.
        assertEquals(1, smoker.getForm());
        assertTrue(run("/rtl form smoker 3").contains("pas de forme de rang 3"));
        run("/rtl form smoker 0");
        assertEquals(0, smoker.getForm());
        // No kaido captain stands within the 48-block search, so the command refuses.
        assertTrue(run("/rtl technique kaido").contains("Aucun capitaine kaido a moins de 48 blocs."));
    }

    @Test
    void shrineBuildsTheSteleAndItsGuardiansOnce() {
        atSpawn();
        BlockPos here = player().m_20183_();
        // Centre of the player's chunk: >> 4 << 4 rounds down to the chunk's first block and + 8
        // adds half a chunk. For example, x = -37 gives -48 + 8 = -40.
        int cx = (here.m_123341_() >> 4 << 4) + 8, cz = (here.m_123343_() >> 4 << 4) + 8;
        // The spot first has no ground to build on. A single block set at y 62 under the centre
        // lets the shrine be built there.
        assertTrue(run("/rtl shrine zou").contains("Terrain impossible"));
        level().m_7731_(new BlockPos(cx, 62, cz), Blocks.f_50069_.m_49966_(), 3);
        assertTrue(run("/rtl shrine zou").contains("Sanctuaire zou pose en " + cx + " " + cz));
        boolean stele = false;
        // The stele block may sit anywhere between y 55 and 79, so that column is scanned.
        for (int y = 55; y < 80; y++) stele |= level().m_8055_(new BlockPos(cx, y, cz)).m_60713_(RTLBlocks.ROAD_PONEGLYPH.get());
        assertTrue(stele);
        assertFalse(near(PoneglyphGuardianEntity.class, 32).isEmpty());
        // The chest stands 5 blocks from the centre along one of the four axes at y 63;
        // orElseThrow fails the test if none is found.
        BlockPos chest = java.util.stream.Stream.of(new BlockPos(cx + 5, 63, cz), new BlockPos(cx - 5, 63, cz), new BlockPos(cx, 63, cz + 5),
                new BlockPos(cx, 63, cz - 5)).filter(p -> level().m_8055_(p).m_60713_(Blocks.f_50087_)).findFirst().orElseThrow();
        // Using the chest opens its menu for the player. The first 27 slots are the chest's own,
        // and one of them must hold tracing paper.
        player().useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(chest), Direction.UP, chest, false));
        ChestMenu menu = assertInstanceOf(ChestMenu.class, player().f_36096_); // filled from the shrine loot table on opening
        assertTrue(menu.f_38839_.subList(0, 27).stream().anyMatch(s -> s.m_7993_().m_150930_(RTLItems.TRACING_PAPER.get())));
        player().m_6915_();
        // A second shrine for the same stele is refused, and an unknown stele name is refused as
        // well.
        assertTrue(run("/rtl shrine zou").contains("deja pose"));
        assertTrue(run("/rtl shrine atlantis").contains("Stele rouge inconnue"));
    }

    @Test
    void npcSpawnPlacesAStoryCharacterAtTheCaller() {
        goTo("water_7");
        assertTrue(run("/rtl npc spawn vivi").contains("vivi pose en"));
        // The new NPC must stand within 2 blocks of the caller, with the vivi role.
        assertTrue(near(StoryNpcEntity.class, 2).stream().anyMatch(n -> n.getRole() == NpcRole.byId("vivi")));
        assertTrue(run("/rtl npc spawn nobody").contains("Role inconnu : nobody"));
    }

    @Test
    void npcRespawnPlacesAMissingStoryNpcAgainAtOnce() {
        // 100 ticks at Ohara let its story NPC appear; exactly one is expected within 40 blocks.
        run("/rtl ohara tp");
        host.tick(100);
        List<StoryNpcEntity> historians = near(StoryNpcEntity.class, 40);
        assertEquals(1, historians.size());
        historians.get(0).m_146870_(); // gone
        host.tick(100);
        assertTrue(near(StoryNpcEntity.class, 40).isEmpty()); // back only after the respawn delay
        // Respawn places the missing NPC again within 100 ticks, without waiting out the delay.
        run("/rtl npc respawn");
        host.tick(100);
        assertEquals(1, near(StoryNpcEntity.class, 40).size());
    }

    @Test
    void resetWipesProgressButKeepsTheExpedition() {
        run("/rtl grant all");
        run("/rtl openroad");
        // Reset zeroes both stele counts, but progress still shows the expedition's island opened
        // by openroad.
        assertTrue(run("/rtl reset").contains("Progression remise a zero pour Player"));
        String said = run("/rtl progress");
        assertTrue(said.contains("0/4") && said.contains("0/8") && said.contains("expedition : ile #"), said);
    }
}
