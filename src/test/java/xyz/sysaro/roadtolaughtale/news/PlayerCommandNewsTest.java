/*
 * Runs each /rtlnews test command (two editions, a parcel and a reward) and then checks that the
 * News Coo brings the parcel and the reward pouch.
 */
package xyz.sysaro.roadtolaughtale.news;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import xyz.sysaro.roadtolaughtale.GameTest;

/** /rtlnews edition|mail|reward. */
class PlayerCommandNewsTest extends GameTest {

    /**
     * The first inventory stack of the item, or ItemStack.EMPTY when there is none.
     */
    private ItemStack find(net.minecraft.world.item.Item item) {
        var inv = player().m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) if (inv.m_8020_(i).m_150930_(item)) return inv.m_8020_(i);
        return ItemStack.EMPTY;
    }

    @Test
    void newsTestsPublishAnEditionAndSendMailAndRewards() {
        // Edition numbers count up by one per publish, starting at 1 in this world.
        assertTrue(run("/rtlnews edition").contains("Edition n.1 publiee."));
        assertTrue(run("/rtlnews edition").contains("Edition n.2 publiee."));
        assertTrue(run("/rtlnews mail Player").contains("Colis de test envoye."));
        assertTrue(run("/rtlnews reward Player 5000").contains("Recompense envoyee."));
        // 900 ticks for both deliveries to arrive.
        host.tick(900); // the News Coo flies both in
        assertTrue(said().contains("The News Coo brings you a parcel.") && said().contains("Test reward: 5,000"), said());
        assertEquals(3, find(Items.f_42406_).m_41613_());
        ItemStack pouch = find(net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(
                new net.minecraft.resources.ResourceLocation("mineminenomi", "belly_pouch")));
        // The reward's amount is stored in the pouch's "belly" tag.
        assertEquals(5000L, pouch.m_41783_().m_128454_("belly"));
    }
}
