// Stand-in for net.minecraft.world.entity.npc.Villager (written from the mod's calls): a villager with its data (type,
// profession, level), plain wandering goals, and a merchant side with a (normally empty) list of offers.
package net.minecraft.world.entity.npc;

import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

/**
 * A villager that wanders with goal-selector goals, whereas Minecraft's villager is driven by a
 * brain with schedules and memories.
 */
public class Villager extends PathfinderMob implements Merchant {
    private VillagerData data = new VillagerData(VillagerType.f_35821_, "none", 1);
    private MerchantOffers offers = new MerchantOffers();
    @Nullable private Player tradingPlayer;
    private int xp;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(1, new PanicGoal(this, 0.5));
        f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.6));
        f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 6.0F));
        f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
    }

    @Override public boolean m_6785_(double distSqr) { return false; } // removeWhenFarAway

    public VillagerData m_7141_() { return data; } // getVillagerData
    public void m_34375_(VillagerData data) { this.data = data; } // setVillagerData

    @Override public void m_7189_(@Nullable Player player) { tradingPlayer = player; } // setTradingPlayer
    @Nullable @Override public Player m_7962_() { return tradingPlayer; } // getTradingPlayer
    /**
     * The list starts empty and stays so unless replaced; Minecraft fills a villager's offers from
     * its profession and level when first asked.
     */
    @Override public MerchantOffers m_6616_() { return offers; } // getOffers
    @Override public void m_6255_(MerchantOffers offers) { this.offers = offers; } // overrideOffers
    /**
     * Adds 1 per trade; Minecraft adds the offer's own experience value.
     */
    @Override public void m_6996_(MerchantOffer offer) { xp += 1; } // notifyTrade
    @Override public void m_7713_(ItemStack stack) { } // notifyTradeUpdated
    @Override public int m_7809_() { return xp; } // getVillagerXp
    @Override public void m_6621_(int xp) { this.xp = xp; } // overrideXp
    @Override public boolean m_7826_() { return true; } // showProgressBar
    @Nullable @Override public SoundEvent m_7596_() { return null; } // getNotifyTradeSound
    @Override public boolean m_183595_() { return m_9236_().f_46443_; } // isClientSide

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        CompoundTag d = new CompoundTag();
        d.m_128359_("type", data.m_35560_().toString());
        d.m_128359_("profession", data.profession());
        d.m_128405_("level", data.m_35576_());
        tag.m_128365_("VillagerData", d);
        tag.m_128405_("Xp", xp);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("VillagerData")) {
            CompoundTag d = tag.m_128469_("VillagerData");
            data = new VillagerData(VillagerType.byName(d.m_128461_("type")), d.m_128461_("profession"), d.m_128451_("level"));
        }
        xp = tag.m_128451_("Xp");
    }
}
