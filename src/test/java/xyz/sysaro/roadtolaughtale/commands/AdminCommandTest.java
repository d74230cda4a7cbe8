/*
 * Runs /rtl subcommands as the test player and checks both their replies, many of them in French,
 * and the world state they change: stele progress, marine spawns, teleports across dimensions, the
 * expedition to Laugh Tale and back, campaign acts and the ocean's locked share. Cinematics are
 * disabled for the class so that no scene moves the player. coords pulls numbers out of a reply so
 * a test can compare a reported position with where the player lands. The permission test builds
 * command sources at levels 0 and 2.
 */
package xyz.sysaro.roadtolaughtale.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import xyz.sysaro.roadtolaughtale.GameTest;
import xyz.sysaro.roadtolaughtale.cinematic.CinematicGameRules;
import xyz.sysaro.roadtolaughtale.data.PoneglyphProgress;
import xyz.sysaro.roadtolaughtale.story.LorePoneglyph;

/** The admin command /rtl (alias of /roadtolaughtale): progress, travel, lookups and world settings. */
class AdminCommandTest extends GameTest {
    @BeforeAll
    void noCinematics() { // a cinematic carries the player off to its scene: end the login prologue, start no other
        host.server.m_129900_().m_46170_(CinematicGameRules.CINEMATICS).m_46246_(false, host.server);
        host.run("/rtlcine stop");
    }

    /**
     * Finds the regex in the reply and parses each capture group as an int, in order. For example,
     * "Ohara : 120 64 -300" with three groups gives {120, 64, -300}. The assert fails with the
     * whole reply when nothing matches.
     */
    private int[] coords(String said, String regex) {
        Matcher m = Pattern.compile(regex).matcher(said);
        assertTrue(m.find(), said);
        int[] out = new int[m.groupCount()];
        for (int i = 0; i < out.length; i++) out[i] = Integer.parseInt(m.group(i + 1));
        return out;
    }

    /**
     * Counts entities of any type within 40 blocks whose persistent data carries the soldier key.
     */
    private long soldiersNear() {
        return level().m_45976_(Entity.class, player().m_20191_().m_82400_(40)).stream()
                .filter(e -> e.getPersistentData().m_128441_("RoadToLaughTaleSoldier")).count();
    }

    @Test
    void grantRecordsStelesAndFiresTheQuestHooks() {
        // Granting one lore stele records it in the player's progress. grant all then completes
        // the final quest, and progress reports 4/4 and 8/8.
        String said = run("/rtl grant lore pluton");
        assertTrue(said.contains("Stele bleue accordee : pluton"), said);
        assertTrue(PoneglyphProgress.hasLore(player(), LorePoneglyph.PLUTON));
        said = run("/rtl grant all");
        assertTrue(said.contains("Quest completed: Road to the End"), said);
        said = run("/rtl progress");
        assertTrue(said.contains("4/4") && said.contains("8/8"), said);
    }

    @Test
    void grantRefusesUnknownSteles() {
        assertTrue(run("/rtl grant road atlantis").contains("Stele rouge inconnue : atlantis"));
        assertTrue(run("/rtl grant lore atlantis").contains("Stele bleue inconnue : atlantis"));
    }

    @Test
    void huntAndBusterCallSendMarinesAtThePlayer() {
        // A stele is granted before the hunt, because hunting is refused until one has been
        // copied; the five ticks let water_7 load.
        run("/rtl tp water_7");
        host.tick(5);
        run("/rtl grant lore pluton");
        String said = run("/rtl hunt");
        assertTrue(said.contains("Patrouille envoyee sur Player"), said);
        long squad = soldiersNear();
        assertTrue(squad >= 2, "soldiers: " + squad);
        said = run("/rtl bustercall");
        assertTrue(said.contains("Buster Call lance sur Player"), said);
        // The Buster Call must add at least 12 soldiers on top of the patrol already counted.
        assertTrue(soldiersNear() >= squad + 12, "soldiers: " + soldiersNear());
    }

    @Test
    void huntNeedsACopiedStele() {
        // Reset clears the steles, so the hunt has nothing to go on.
        run("/rtl reset");
        assertTrue(run("/rtl hunt").contains("n'a encore releve aucune stele"));
    }

    @Test
    void oharaTellsWhereItIsAndTakesTheCallerThere() {
        // The reply gives Ohara's block coordinates. The teleport lands at x + 0.5 and z + 20.5,
        // the block centre 20 blocks further along z.
        int[] at = coords(run("/rtl ohara"), "Ohara : (-?\\d+) (-?\\d+) (-?\\d+)");
        run("/rtl ohara tp");
        assertEquals(at[0] + 0.5, player().m_20185_(), 0.01);
        assertEquals(at[2] + 20.5, player().m_20189_(), 0.01);
    }

    @Test
    void islandsListsRoadOharaAnimeAndStoryIslands() {
        String said = run("/rtl islands");
        for (String line : new String[] {"  zou : ", "  whole_cake : ", "  wano : ", "  elbaph : ", "Ohara (unique",
                "  baratie (east_blue) : ", "  water_7 : ", "  enies_lobby : "})
            assertTrue(said.contains(line), line + " in\n" + said);
    }

    @Test
    void tpTakesTheCallerAcrossDimensions() {
        // The first tp moves the player into a separate dimension. The second brings it back to
        // the overworld at the centre of the reported dock block.
        assertTrue(run("/rtl tp fishman_island").contains("Hommes-Poissons"));
        assertEquals("fishman_island", player().m_9236_().m_46472_().location().getPath());
        int[] dock = coords(run("/rtl tp water_7"), "quai de water_7 \\((-?\\d+) (-?\\d+) (-?\\d+)\\)");
        assertEquals(Level.f_46428_, player().m_9236_().m_46472_());
        assertEquals(dock[0] + 0.5, player().m_20185_(), 0.01);
        assertEquals(dock[2] + 0.5, player().m_20189_(), 0.01);
        assertTrue(run("/rtl tp atlantis").contains("Ile inconnue : atlantis"));
    }

    @Test
    void bossTakesTheCallerToTheDen() {
        // The den teleport lands 3 blocks along x from the reported position, at the block centre.
        int[] den = coords(run("/rtl boss mr_3"), "pres de mr_3 \\((-?\\d+), (-?\\d+), (-?\\d+)\\)");
        assertEquals(den[0] + 3.5, player().m_20185_(), 0.01);
        assertEquals(den[2] + 0.5, player().m_20189_(), 0.01);
        assertTrue(run("/rtl boss nobody").contains("Capitaine inconnu"));
    }

    @Test
    void questHeardOpensTheMiniBossQuestOnce() {
        // The first call opens the quest and names the next target; a repeat opens nothing, so no
        // Next: appears.
        assertTrue(run("/rtl quest heard alabasta").contains("Next: Sir Crocodile, at Alabasta."));
        assertFalse(run("/rtl quest heard alabasta").contains("Next:"));
    }

    @Test
    void expeditionOpensTravelsAndComesHome() {
        run("/rtl tp water_7");
        // travel is refused until openroad, and home is refused while already in the overworld. On
        // Laugh Tale a Buster Call and a second travel are refused, and home brings the player
        // back.
        assertTrue(run("/rtl travel").contains("n'a pas ouvert la route"));
        assertTrue(run("/rtl home").contains("deja dans l'overworld"));
        assertTrue(run("/rtl openroad").contains("Route ouverte : ile #"));
        assertTrue(run("/rtl travel").contains("Envoye sur Laugh Tale"));
        assertEquals("laugh_tale", player().m_9236_().m_46472_().location().getPath());
        assertTrue(run("/rtl bustercall").contains("Pas de Buster Call sur Laugh Tale."));
        assertTrue(run("/rtl travel").contains("deja sur Laugh Tale"));
        assertTrue(run("/rtl home").contains("Renvoye chez lui."));
        assertEquals(Level.f_46428_, player().m_9236_().m_46472_());
    }

    @Test
    void campaignSetsTheActAndFinishesSteps() {
        // Sets the act; status must then report act 2 with its island.
        assertTrue(run("/rtl campaign set 2").contains("place au debut de l'acte 2 (alabasta)"));
        String said = run("/rtl campaign status");
        assertTrue(said.contains("acte 2 (alabasta)"), said);
        Pattern step = Pattern.compile("Etape terminee pour Player : (\\S+) ");
        // Each pattern match captures the finished step's id up to the first space. Two calls must
        // give different ids, showing each next advances the campaign.
        Matcher first = step.matcher(run("/rtl campaign next")), second = step.matcher(run("/rtl campaign next"));
        assertTrue(first.find() && second.find());
        assertFalse(first.group(1).equals(second.group(1)), first.group(1));
    }

    @Test
    void oceanRelockChangesTheLockedShare() {
        // The locked share starts at 70 %. The finally relocks to 70 even if an assert fails, so
        // other tests see the same ocean.
        assertTrue(run("/rtl ocean").contains("Part de mer verrouillee : 70 %"));
        try {
            String said = run("/rtl ocean relock 50");
            assertTrue(said.contains("70 % -> 50 %") && said.contains("ATTENTION"), said);
            said = run("/rtl ocean status");
            // After a relock, status reports 50 % and no longer mentions a gamerule.
            assertTrue(said.contains("verrouillee : 50 %") && !said.contains("gamerule"), said);
        } finally {
            run("/rtl ocean relock 70");
        }
    }

    @Test
    void oceanstatsMeasuresAndTracesSpawnAndIslands() {
        // The plain report traces the spawn and the islands. With a percent argument it prints an
        // offset and leaves out the spawn trace.
        String said = run("/rtl oceanstats 256");
        assertTrue(said.contains("OCEANSTATS") && said.contains("SPAWN 0 ") && said.contains("ISLAND zou "), said);
        said = run("/rtl oceanstats 256 percent 50");
        assertTrue(said.contains("offset=-0.100") && !said.contains("SPAWN"), said);
    }

    @Test
    void commandNeedsOpLevel2AndAKnownSubcommand() {
        var p = player();
        // Both sources are built from the player at its position, at permission level 0 and then
        // 2. performPrefixedCommand returns 0 when the command is refused and 1 on success here,
        // so the name and its alias are refused at 0 and accepted at 2.
        CommandSourceStack guest = new CommandSourceStack(p, p.m_20182_(), p.m_284548_(), 0, host.server);
        assertEquals(0, host.server.m_129892_().performPrefixedCommand(guest, "rtl progress"));
        assertEquals(0, host.server.m_129892_().performPrefixedCommand(guest, "roadtolaughtale progress"));
        CommandSourceStack op = new CommandSourceStack(p, p.m_20182_(), p.m_284548_(), 2, host.server);
        assertEquals(1, host.server.m_129892_().performPrefixedCommand(op, "rtl progress"));
        // An unknown subcommand fails parsing, returns 0 and reports Incorrect argument.
        assertEquals(0, host.run("/rtl nonsense"));
        assertTrue(said().contains("Incorrect argument"), said());
    }
}
