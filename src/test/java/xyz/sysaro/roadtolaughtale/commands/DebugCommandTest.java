/*
 * Drives the /rtl deed debug commands on a running game server and checks both their replies and
 * the world state they change. Each test starts from what the setup method restores: survival at
 * spawn, no cinematic playing, every vendetta lifted and earlier output cleared. Tests that spawn
 * entities find them with the near helper and remove them afterwards. Several tests advance server
 * ticks between commands so that timed checks can run, such as duty expiry, peace, era audits and
 * island tale steps.
 */
package xyz.sysaro.roadtolaughtale.commands;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import xyz.sysaro.roadtolaughtale.GameTest;
import xyz.sysaro.roadtolaughtale.cinematic.Cinematics;
import xyz.sysaro.roadtolaughtale.entities.CaptainEntity;
import xyz.sysaro.roadtolaughtale.life.Crew;
import xyz.sysaro.roadtolaughtale.life.Kind;
import xyz.sysaro.roadtolaughtale.life.LifeRegistry;
import xyz.sysaro.roadtolaughtale.life.TownsfolkEntity;
import xyz.sysaro.roadtolaughtale.news.WorldEventLog;

/** The /rtl deed debug commands, from the side switch on. */
class DebugCommandTest extends GameTest {

    /** Back on the spawn raft, survival, out of the login cinematic, no crew quarrel left over. */
    @BeforeEach
    void atSpawn() {
        // Stops a cinematic left playing, such as the login one, before the player is moved.
        if (Cinematics.isPlaying(player())) host.run("/rtlcine stop");
        player().m_143403_(GameType.SURVIVAL);
        player().m_8999_(host.server.m_129783_(), 0.5, 63, 0.5, 0, 0);
        // Peace lifts any vendetta an earlier test swore, so feud and hunt counts such as "1
        // vendetta(s) levee(s)" start from zero.
        host.run("/rtl deed peace");
        // Clearing after the setup commands drops their replies, so each test reads only its own
        // output.
        clearOutput();
    }

    /**
     * Returns the entities of the given class within roughly r blocks of the player that match the
     * predicate; tests use it to find what a command spawned.
     */
    private <T extends Entity> List<T> near(Class<T> type, double r, java.util.function.Predicate<T> which) {
        return level().m_6443_(type, player().m_20191_().m_82400_(r), which);
    }

    @Test
    void switchingSideAndDutyChangesFactionAndAssignment() {
        // Each side switch answers with the faction name followed by true when it took effect.
        assertTrue(run("/rtl deed pirate").contains("pirate : true"));
        assertTrue(run("/rtl deed marine").contains("marine : true"));
        assertTrue(run("/rtl deed duty escort").contains("Escort duty accepted. Pay: 25 000"));
        String career = run("/career");
        assertTrue(career.contains("Marine, rank") && career.contains("Escort duty accepted"), career);
        // Switching to pirate while holding marine escort duty leaves the order standing until the
        // next periodic duty check, which then says it expired; the career afterwards shows a
        // pirate with no bounty.
        run("/rtl deed faction pirate");
        host.tick(45); // a pirate's marine orders lapse at the next duty check
        assertTrue(said().contains("Too late: your duty has expired."), said());
        assertTrue(run("/career").contains("Pirate, bounty 0"));
    }

    @Test
    void recruitingTheNearestTownsmanHiresHimIntoTheCrew() {
        // A pirate townsman is placed two blocks along x from the player, so he is the nearest one
        // for the recruit command.
        TownsfolkEntity npc = LifeRegistry.TOWNSFOLK.get().m_20615_(level());
        npc.setKind(Kind.PIRATE);
        npc.m_6027_(2.5, 63, 0.5);
        level().m_7967_(npc);
        run("/rtl deed marine");
        // A marine is refused, and the reply carries both the refusal and "recrute : false".
        String refused = run("/rtl deed recruit");
        assertTrue(refused.contains("Only pirates can hire a crew.") && refused.contains("recrute : false"), refused);
        run("/rtl deed pirate");
        player().m_143403_(GameType.CREATIVE); // creative pays no fee
        String hired = run("/rtl deed recruit");
        assertTrue(hired.contains("Pirate joined your crew (1/8).") && hired.contains("recrute : true"), hired);
        // The hire is checked on the crew itself, not only in the reply; the townsman is then
        // removed so later tests do not meet him.
        assertTrue(Crew.member(npc));
        npc.m_146870_();
    }

    @Test
    void hakiDebugSummarisesWillAndUnlocksArmament() {
        // Will starts at 8.0 with armament haki inactive; unlocking armament puts it in slot 1,
        // and the second will query reads 54.0, proving the unlock changed the stats.
        assertTrue(run("/rtl deed will").contains("Volonte 8.0 ; haki de l'armement inactif"));
        assertTrue(run("/rtl deed buso").contains("haki de l'armement : debloque, pose sur la case 1"));
        assertTrue(run("/rtl deed will").contains("Volonte 54.0"), said());
    }

    @Test
    void feudEsteemHuntAndPeaceDriveAVendetta() {
        assertTrue(run("/rtl deed feud crew:blackbeard").contains("The Blackbeard Pirates has sworn revenge on you!"));
        // The esteem command adds to standing, so 10 more brings the feud's standing to -15.
        assertTrue(run("/rtl deed esteem blackbeard 10").contains("Estime : -15"), said()); // a feud drops standing to -25
        assertTrue(run("/career").contains("Vendetta: The Blackbeard Pirates"));
        // One hunt strike advances for the single vendetta, and peace lifts exactly that one,
        // after which the career no longer lists it.
        assertTrue(run("/rtl deed hunt").contains("1 frappe(s) avancee(s)."));
        assertTrue(run("/rtl deed peace").contains("1 vendetta(s) levee(s)."));
        assertFalse(run("/career").contains("Vendetta:"));
    }

    @Test
    void peacefulCrewsSwearNoVendettaAndGoodStandingEndsOne() {
        // The straw hat crew swears nothing, which shows as a hunt that advances zero strikes.
        run("/rtl deed feud crew:straw_hats");
        assertTrue(run("/rtl deed hunt").contains("0 frappe(s)"), said());
        run("/rtl deed feud crew:big_mom");
        run("/rtl deed esteem big_mom 30"); // -25 + 30: standing back above zero
        // 100 ticks let the periodic vendetta check see positive standing and end the feud with a
        // peace message.
        host.tick(100);
        assertTrue(said().contains("You made peace with The Big Mom Pirates."), said());
    }

    @Test
    void territoryDebugClaimsHandsOverAndReleasesAnIsland() {
        // At spawn there is no island to claim; after the teleport to Drum the claim succeeds and
        // the flag names the player's id as master.
        assertTrue(run("/rtl deed claim").contains("Pas sur une ile."));
        run("/rtl tp drum");
        assertTrue(run("/rtl deed claim").contains("Drum Island is yours"), said());
        assertTrue(run("/rtl deed flag").contains("Ile : isle:drum, maitre : player:" + player().m_20148_()));
        assertTrue(run("/rtl deed grant").contains("Droit de pavillon accorde."));
        // A rival taking the island makes rival:don_krieg the master, and release hands it back to
        // its original master, boss:wapol, not to the player.
        assertTrue(run("/rtl deed rivaltake don_krieg").contains("don_krieg tient maintenant isle:drum."));
        assertTrue(run("/rtl deed flag").contains("maitre : rival:don_krieg"));
        assertTrue(run("/rtl deed release").contains("L'ile est rendue a son maitre d'origine."));
        assertTrue(run("/rtl deed flag").contains("maitre : boss:wapol"));
    }

    @Test
    void rivalDebugSpawnsACaptainAndGrowsABounty() {
        String spawned = run("/rtl deed rival don_krieg");
        // The reply opens with level and bounty, and the lack of "pas apparu" means a captain
        // appeared; exactly one captain tagged with this rival in RoadToLaughTaleRival must stand
        // within 12 blocks.
        assertTrue(spawned.startsWith("don_krieg : niveau 2, prime 17000000") && !spawned.contains("pas apparu"), spawned);
        List<CaptainEntity> captains = near(CaptainEntity.class, 12,
                c -> "don_krieg".equals(c.getPersistentData().m_128461_("RoadToLaughTaleRival")));
        assertEquals(1, captains.size());
        // Removed so later tests do not count this captain.
        captains.forEach(Entity::m_146870_);
        String grown = run("/rtl deed grow alvida");
        // The bounty is cut out of the reply, e.g. "... prime 5200000 ..." gives 5200000, and
        // after growing it must exceed 5 000 000.
        long bounty = Long.parseLong(grown.replaceAll(".*prime (\\d+).*", "$1"));
        assertTrue(bounty > 5_000_000L, grown);
        // An unknown rival name gets "Rival inconnu." and no spawn.
        assertTrue(run("/rtl deed rival nobody").contains("Rival inconnu."));
    }

    @Test
    void epilogueDebugLandsPiratesOnAStoryIsland() {
        // Spawn has no story, so the epilogue is refused until the player stands on Drum.
        assertTrue(run("/rtl deed epilogue").contains("Pas d'histoire sur cette ile."));
        run("/rtl tp drum");
        host.tick(2); // the chunks around the player load
        String said = run("/rtl deed epilogue");
        assertTrue(said.contains("The Tale of Drum Island - trouble is back on the island!") && said.contains("Epilogue lance."), said);
        // Epilogue pirates carry the RoadToLaughTaleEpilogue key in persistent data; at least
        // three must be within 48 blocks, and they are removed afterwards.
        List<Mob> pirates = near(Mob.class, 48, m -> m.getPersistentData().m_128441_("RoadToLaughTaleEpilogue"));
        assertTrue(pirates.size() >= 3, "pirates: " + pirates.size());
        pirates.forEach(Entity::m_146870_);
    }

    @Test
    void carDebugPutsATestCarSevenBlocksAhead() {
        run("/rtl deed car");
        // The car is made of exactly three block displays tagged rtl_car.
        List<Display.BlockDisplay> parts = near(Display.BlockDisplay.class, 12, d -> d.m_19880_().contains("rtl_car"));
        assertEquals(3, parts.size());
        for (Display.BlockDisplay part : parts) // facing south: 7 blocks along +z
            assertEquals(7.0, part.m_20189_() - player().m_20189_(), 0.01);
    }

    @Test
    void eraAndPulseDebugMoveTheWorld() {
        host.tick(200); // the first era audit only remembers the tier
        // The era command takes a step, not a value: 3 from era 0 reads 3.
        assertTrue(run("/rtl deed era 3").contains("Ere du monde : 3"));
        // The next audit, 200 ticks later, compares against the remembered tier and announces era
        // 3 with its new foe rule.
        host.tick(200);
        assertTrue(said().contains("The world enters era 3.") && said().contains("Stronger foes now wield Armament Haki."), said());
        // A step of -3 from 3 lands on 0.
        assertTrue(run("/rtl deed era -3").contains("Ere du monde : 0"));
        // Pulse must add pending events to the world event log, so the count is taken before and
        // compared after.
        int before = WorldEventLog.get(host.server).pendingEvents().size();
        assertTrue(run("/rtl deed pulse").contains("Le monde a tourne."));
        assertTrue(WorldEventLog.get(host.server).pendingEvents().size() > before);
    }

    @Test
    void denDenDebugOpensTheScreensAndRunsCalls() {
        run("/rtl deed tv");
        // Each screen opens one tick after its command, so the test ticks once before reading the
        // open screen's title.
        host.tick(1);
        assertEquals("Visual Den Den Mushi", Minecraft.getInstance().screen.m_96636_().getString());
        run("/rtl deed phone");
        host.tick(1);
        assertEquals("Den Den Mushi", Minecraft.getInstance().screen.m_96636_().getString());
        // An ally call needs 30 standing with Big Mom; after 60 esteem it succeeds in creative
        // mode.
        assertTrue(run("/rtl deed call ally big_mom").contains("Big Mom refuses. You need 30 standing."));
        run("/rtl deed esteem big_mom 60");
        player().m_143403_(GameType.CREATIVE);
        assertTrue(run("/rtl deed call ally big_mom").contains("Big Mom seals an alliance with you"), said());
    }

    @Test
    void fakeFishCatchCountsForTheIslandTaleWithoutGivingCod() {
        run("/rtl tp baratie");
        host.tick(80); // the tale opens: step 1 is to catch 5 fish
        assertTrue(said().contains("Catch fish for the islanders (0/5)"), said());
        // The fake catch moves the count from 0 to 1 of 5, yet the inventory check below shows no
        // item was handed over.
        assertTrue(run("/rtl deed fish").contains("Catch fish for the islanders (1/5)"), said());
        assertFalse(player().m_150109_().m_36063_(new net.minecraft.world.item.ItemStack(Items.f_42526_)));
    }
}
