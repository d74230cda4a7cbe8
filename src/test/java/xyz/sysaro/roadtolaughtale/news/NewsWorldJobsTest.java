/*
 * Exercises the world's own events through the pending list of WorldEventLog: the minute pulse and
 * new rookie rivals, Buster Calls on high-bounty pirates, a rival taking and losing an Emperor's
 * seat, and a rival finding a Devil Fruit. The tests share one world in @Order sequence, so the
 * rival roster, the player's pirate deed and the bounty carry over from one test to the next.
 * logged counts headlines by key, and the pulse command is repeated until its random outcome
 * shows.
 */
package xyz.sysaro.roadtolaughtale.news;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.sysaro.roadtolaughtale.GameTest;
import xyz.sysaro.roadtolaughtale.life.Berries;
import xyz.sysaro.roadtolaughtale.world.Legends;

/** The turning world: the minute pulse, Buster Calls, rival pirates and the Four Emperors' seats. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NewsWorldJobsTest extends GameTest {
    @BeforeAll
    void ashore() { // the prologue keeps a newcomer in the memories for its first ~560 ticks
        // Ticks until the player leaves the prologue for the server's main level, with at least 20
        // and at most 3000 ticks.
        for (int t = 0; t < 3000 && (t < 20 || player().m_9236_() != host.server.m_129783_()); t += 10) host.tick(10);
    }

    /**
     * Counts pending events whose headline, serialized to JSON, contains the key; keys are matched
     * as substrings, so a prefix counts every variant.
     */
    private long logged(String key) {
        return WorldEventLog.get(host.server).pendingEvents().stream()
                .filter(e -> Component.Serializer.m_130703_(e.headline()).contains(key)).count();
    }

    @Test @Order(1) // before other pulses fill the 25 rival places
    void worldPulseLogsAnIslandEventEveryMinuteAndRaisesRookies() {
        long before = logged("roadtolaughtale.pulse.");
        // 1200 ticks is one minute at 20 ticks a second, so at least one pulse event must be
        // logged.
        host.tick(1200);
        assertTrue(logged("roadtolaughtale.pulse.") > before, "a patrol, hunt, convoy, raid, escape or bounty");
        int rivals = Rivals.all(host.server).size();
        // A new rookie is not raised on every pulse, so the pulse is forced up to 40 times,
        // stopping once the roster grows; exactly one rival must be added.
        for (int i = 0; i < 40 && Rivals.all(host.server).size() == rivals; i++) run("/roadtolaughtale deed pulse");
        assertEquals(rivals + 1, Rivals.all(host.server).size());
        assertTrue(logged("roadtolaughtale.news.rookie.h") > 0);
    }

    @Test @Order(2)
    void busterCallFallsOnlyOnPiratesOverAHundredMillion() {
        run("/roadtolaughtale deed pirate");
        EntityStatsCapability.get(player()).get().setBounty(99_000_000L);
        clearOutput();
        // Thirty pulses with a bounty of 99,000,000, just below the hundred-million line, must
        // bring no Buster Call.
        for (int i = 0; i < 30; i++) host.run("/roadtolaughtale deed pulse");
        assertFalse(said().contains("Buster Call"), said());
        EntityStatsCapability.get(player()).get().setBounty(150_000_000L);
        // At 150,000,000 the call may still take several pulses, so up to 60 are run; only one
        // intervention headline may be logged.
        for (int i = 0; i < 60 && !said().contains("Buster Call"); i++) host.run("/roadtolaughtale deed pulse");
        assertTrue(said().contains("A Buster Call has been issued against you!"), said());
        assertEquals(1, logged("roadtolaughtale.news.buster_intervention.h"));
    }

    @Test @Order(3)
    void rivalRisesToAnEmperorsSeatAndFallsToThePlayer() {
        // Grows Kid up to 10 times until his emperor flag is set.
        for (int i = 0; i < 10 && !Rivals.byId(host.server, "kid").emperor; i++) run("/roadtolaughtale deed grow kid");
        assertTrue(said().contains("Eustass Kid is now an Emperor of the Sea!"), said());
        List<String> seats = Rivals.activeEmperors(host.server);
        // The seat count stays at MAX_EMPERORS, so Kid's rise pushes another Emperor out.
        assertTrue(seats.contains("rival:kid") && seats.size() == Rivals.MAX_EMPERORS, "the weakest Emperor lost his seat: " + seats);

        run("/roadtolaughtale deed rival kid");
        Mob captain = level().m_6443_(Mob.class, player().m_20191_().m_82400_(16),
                m -> "kid".equals(m.getPersistentData().m_128461_(Rivals.TAG_RIVAL))).get(0);
        long bounty = Rivals.byId(host.server, "kid").bounty;
        long berries = Berries.get(player());
        clearOutput();
        // Up to 20 hits of 100,000 damage while the captain is alive, since some hits are dodged.
        for (int i = 0; i < 20 && captain.m_6084_(); i++) // an Emperor's observation haki dodges now and then
            captain.m_6469_(player().m_269291_().m_269075_(player()), 100_000f);
        // The reward is a tenth of the bounty: a 500,000,000 bounty would pay 50,000,000, and the
        // bounty then drops to half.
        assertTrue(said().contains("You defeated Eustass Kid! Reward: " + Legends.berries(bounty / 10)), said());
        assertTrue(said().contains("The Emperor Eustass Kid has fallen!"), said());
        // At least the reward, checked against the purse taken before the fight.
        assertTrue(Berries.get(player()) >= berries + bounty / 10);
        assertEquals(bounty / 2, Rivals.byId(host.server, "kid").bounty);
        assertFalse(Rivals.activeEmperors(host.server).contains("rival:kid"));
        assertEquals(1, logged("roadtolaughtale.rival.news.beaten.h"));
    }

    @Test @Order(4)
    void rivalFindsADevilFruitNoOtherRivalHolds() {
        Rivals.Rival urouge = Rivals.byId(host.server, "urouge");
        // Grows Urouge up to 30 times until he holds a fruit.
        for (int i = 0; i < 30 && urouge.fruit.isEmpty(); i++) run("/roadtolaughtale deed grow urouge");
        assertTrue(ForgeRegistries.ITEMS.containsKey(new ResourceLocation("mineminenomi", urouge.fruit)), urouge.fruit);
        // Exactly one rival holds this fruit id, so no two rivals share a fruit.
        assertEquals(1, Rivals.all(host.server).stream().filter(r -> r.fruit.equals(urouge.fruit)).count(), urouge.fruit);
        assertTrue(logged("roadtolaughtale.rival.news.fruit.h") > 0);
    }
}
