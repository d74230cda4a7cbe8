// Stand-in for xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability (written from the add-on's calls):
// each living entity's stats (belly, bounty, doriki, loyalty, faction), kept in a compound of its saved data.
package xyz.pixelatedw.mineminenomi.data.entity.stats;

import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import xyz.pixelatedw.mineminenomi.api.entities.charactercreator.Faction;
import xyz.pixelatedw.mineminenomi.api.enums.StatChangeSource;
import xyz.pixelatedw.mineminenomi.api.events.stats.BountyEvent;
import xyz.pixelatedw.mineminenomi.api.factions.MarineRank;
import xyz.pixelatedw.mineminenomi.init.ModFactions;

public class EntityStatsCapability {
    static final String KEY = "mineminenomi:stats";

    public static Optional<IEntityStats> get(Entity entity) {
        return entity instanceof LivingEntity living ? Optional.of(new Stats(living)) : Optional.empty();
    }

    public static Optional<IEntityStats> getLazy(Entity entity) {
        return get(entity);
    }

    /** Only those outside the Marines can carry a bounty. */
    public static boolean canReceiveBounty(Player player) {
        return get(player).map(s -> !s.isMarine()).orElse(false);
    }

    private record Stats(LivingEntity entity) implements IEntityStats {
        private CompoundTag tag() {
            CompoundTag root = entity.getPersistentData();
            if (!root.m_128441_(KEY)) root.m_128365_(KEY, new CompoundTag());
            return root.m_128469_(KEY);
        }

        public long getBelly() { return tag().m_128454_("belly"); }
        public long getBounty() { return tag().m_128454_("bounty"); }
        public double getDoriki() { return tag().m_128459_("doriki"); }
        public double getLoyalty() { return tag().m_128459_("loyalty"); }

        public void setBounty(long bounty) {
            tag().m_128356_("bounty", Math.max(0, bounty));
            if (entity instanceof Player player) MinecraftForge.EVENT_BUS.post(new BountyEvent(player, getBounty()));
        }

        public boolean alterBelly(long delta, StatChangeSource source) {
            if (getBelly() + delta < 0) return false;
            tag().m_128356_("belly", getBelly() + delta);
            return true;
        }
        public void alterBounty(long delta, StatChangeSource source) { setBounty(getBounty() + delta); }
        public void alterDoriki(double delta, StatChangeSource source) { tag().m_128347_("doriki", Math.max(0, getDoriki() + delta)); }
        public void alterLoyalty(double delta, StatChangeSource source) { tag().m_128347_("loyalty", Math.max(0, getLoyalty() + delta)); }

        public Optional<Faction> getFaction() {
            String id = tag().m_128461_("faction");
            if (id.isEmpty()) return Optional.empty();
            return ModFactions.FACTIONS.getEntries().stream().map(o -> o.get())
                    .filter(f -> f.getName().equals(id)).findFirst();
        }

        public void setFaction(Faction faction) { tag().m_128359_("faction", faction == null ? "" : faction.getName()); }
        private boolean is(String name) { return name.equals(tag().m_128461_("faction")); }
        public boolean isPirate() { return is("pirate"); }
        public boolean isMarine() { return is("marine"); }
        public boolean isBandit() { return is("bandit"); }
        public boolean isRevolutionary() { return is("revolutionary"); }
        public Optional<MarineRank> getRank() { return isMarine() ? Optional.of(MarineRank.of(getLoyalty())) : Optional.empty(); }
    }
}
