/*
 * Exercises cutscenes end to end on the in-process server and client: the server session that
 * moves the player into the memory dimension and back, the client director with its letterbox,
 * fade, vignette and shake effects, and the voice queue with its HUD subtitles and chat
 * transcript. All tests share one world and player, so order matters. The prologue test is pinned
 * first with @Order(1) because it needs the login prologue still unseen, and the unordered tests
 * run after it. HUD and chat output are read back through said().
 */
package xyz.sysaro.roadtolaughtale.cinematic.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import xyz.sysaro.roadtolaughtale.GameTest;
import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.cinematic.Cinematics;
import xyz.sysaro.roadtolaughtale.cinematic.MemoryDimension;
import xyz.sysaro.roadtolaughtale.init.RTLGameRules;
import xyz.sysaro.roadtolaughtale.story.VoiceLine;

/** Cutscenes (server session, client director and overlay), screen effects, combat VFX overlays and voices. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CinematicJobsTest extends GameTest {
    /**
     * Translation key of the prologue's title card, turned into displayed text by lang.
     */
    private static final String PROLOGUE_TITLE = "roadtolaughtale.cinematic.prologue_execution.title";

    /**
     * Builds a component from the key and returns its string, so assertions follow the loaded
     * language instead of hard-coding the wording.
     */
    private static String lang(String key) {
        return Component.m_237115_(key).getString();
    }

    /**
     * True while the player stands in the memory dimension where cutscenes are staged.
     */
    private boolean inMemories() {
        return MemoryDimension.is(player().m_9236_());
    }

    @Test
    @Order(1)
    void thePrologueShowsOnceOnTheFirstArrival() {
        // 90 ticks give the login prologue time to move the player into the memories.
        host.tick(90);
        assertTrue(inMemories(), "staged at Roger's execution");
        assertTrue(said().contains("[hud] " + lang(PROLOGUE_TITLE)), said());
        // Stopping ends the scene and sends the player back. The 40 further ticks check that the
        // seen flag keeps it from starting again.
        run("rtlcine stop");
        assertFalse(inMemories());
        host.tick(40);
        assertFalse(Cinematics.isPlaying(player()), "not played a second time");
    }

    @Test
    void aCutsceneShieldsStagesAndBringsThePlayerBack() {
        // Starting position, compared after the scene: the player must come back within 2 blocks
        // of it.
        Vec3 before = player().m_20182_();
        run("rtlcine play prologue_execution");
        host.tick(20);
        assertTrue(inMemories());
        float health = player().m_21223_();
        // A 5-point hit from a built-in damage source; health must come out exactly unchanged.
        player().m_6469_(player().m_269291_().m_269264_(), 5f);
        assertEquals(health, player().m_21223_(), "no harm during a cutscene");
        // 620 ticks outlast the whole prologue, so the session ends on its own rather than by a
        // stop command.
        host.tick(620);
        assertFalse(Cinematics.isPlaying(player()));
        assertEquals(Level.f_46428_, player().m_9236_().m_46472_());
        assertTrue(player().m_20182_().m_82554_(before) < 2, "back where the scene began");
        // The third prologue line in the chat transcript shows the voices played during the scene.
        assertTrue(said().contains(VoiceLine.PROLOGUE_3.getChatLine().getString()), said());
    }

    @Test
    void holdingJumpSkipsTheSceneOnTheClient() {
        run("rtlcine play prologue_execution");
        // 60 ticks let the client director start and the letterbox bars show.
        host.tick(60);
        assertTrue(CinematicDirector.active());
        assertTrue(CinematicFx.LETTERBOX.value(0) > 0, "letterbox bars");
        KeyMapping jump = Minecraft.m_91087_().f_91066_.f_92089_;
        // Holding jump for 25 ticks is enough to skip. The skip ends the scene on the client and
        // the server and takes the player out of the memories.
        jump.setDown(true);
        host.tick(25);
        jump.setDown(false);
        assertFalse(CinematicDirector.active());
        assertFalse(Cinematics.isPlaying(player()));
        assertFalse(inMemories());
    }

    @Test
    void theMemoryPlazaIsAnIslandOnlyPlayersMayEnter() {
        // Looks up the mod's memories dimension directly on the server.
        ServerLevel memories = host.server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, RoadToLaughTale.id("memories")));
        // Ground is expected at (0, 63, 0) and air at (0, 63, 120), so the island must end within
        // 120 blocks of the origin.
        assertTrue(memories.m_8055_(new BlockPos(0, 63, 0)).m_60713_(Blocks.f_50493_), "the square's ground");
        assertTrue(memories.m_8055_(new BlockPos(0, 63, 120)).m_60795_(), "nothing beyond the island");
        Villager stranger = EntityType.f_20492_.m_20615_(memories);
        stranger.m_6034_(0.5, 66, 0.5);
        // Adding a villager fails: the dimension refuses entities that are not players.
        assertFalse(memories.m_7967_(stranger));
    }

    @Test
    void gameplayEffectsShakeFlashAndDarkenTheScreen() {
        // One effect sets shake, vignette and fade together; a single tick lets the client receive
        // it.
        run("rtl fx grand_haki");
        host.tick(1);
        assertTrue(CinematicFx.shake(0) > 0, "shake");
        assertTrue(CinematicFx.VIGNETTE.value(0) > 0, "vignette");
        assertTrue(CinematicFx.FADE.value(0) > 0, "royal flash");
    }

    @Test
    void noFlashInTheMiddleOfACutscene() {
        host.tick(60);
        run("rtlcine play island_arrival");
        host.tick(2);
        run("rtl fx impact");
        host.tick(1);
        assertTrue(CinematicFx.shake(0) > 0);
        // During a cutscene the impact still shakes the screen, but its fade flash is suppressed
        // and FADE stays idle.
        assertTrue(CinematicFx.FADE.idle(), "the flash is held back");
        run("rtlcine stop");
    }

    @Test
    void combatTitlesAreDrawnOnTheHud() {
        run("rtl fx show title");
        host.tick(5);
        assertTrue(said().contains("[hud] Kamusari"), said());
        assertTrue(said().contains("Shanks le Roux"), said());
        // An unknown effect name is refused with a reply and shows nothing.
        assertTrue(run("rtl fx show nothing").contains("Effet inconnu"), said());
    }

    @Test
    void voiceLinesWaitTheirTurnAndAreTranscribed() {
        host.tick(600); // earlier lines and their subtitles are over
        run("rtlcine play prologue_execution");
        run("rtlcine stop"); // the skipped scene's lines are spoken afterwards, one at a time
        host.tick(5);
        // After 5 ticks only the first line has played; the queue holds the next line until the
        // current line's duration has run.
        assertTrue(said().contains(VoiceLine.PROLOGUE_1.getChatLine().getString()), said());
        assertTrue(said().contains("[hud] Wealth, fame, power."), said());
        assertFalse(said().contains(VoiceLine.PROLOGUE_2.getChatLine().getString()), said());
        // 10 ticks of slack past the first line's length let the second line start.
        host.tick(VoiceLine.PROLOGUE_1.getDurationTicks() + 10);
        assertTrue(said().contains(VoiceLine.PROLOGUE_2.getChatLine().getString()), said());
        // With VOICE_CHAT_LINES off, the next line still gets its HUD subtitle but no chat
        // transcript.
        level().m_46469_().m_46170_(RTLGameRules.VOICE_CHAT_LINES).m_46246_(false, host.server);
        // Clearing the output leaves only what the next line produces for the checks below.
        clearOutput();
        host.tick(VoiceLine.PROLOGUE_2.getDurationTicks() + 10);
        // The rule is switched back on before the assertions, so a failure here does not leave
        // later tests without transcripts.
        level().m_46469_().m_46170_(RTLGameRules.VOICE_CHAT_LINES).m_46246_(true, host.server);
        assertTrue(said().contains("[hud] And so the world"), "still subtitled: " + said());
        assertFalse(said().contains(VoiceLine.PROLOGUE_3.getChatLine().getString()), "no transcript: " + said());
    }
}
