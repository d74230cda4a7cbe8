// Stand-in for xyz.pixelatedw.mineminenomi.data.entity.stats.IEntityStats (written from the add-on's calls).
package xyz.pixelatedw.mineminenomi.data.entity.stats;

import java.util.Optional;
import xyz.pixelatedw.mineminenomi.api.entities.charactercreator.Faction;
import xyz.pixelatedw.mineminenomi.api.enums.StatChangeSource;
import xyz.pixelatedw.mineminenomi.api.factions.MarineRank;

public interface IEntityStats {
    long getBelly();
    long getBounty();
    double getDoriki();
    double getLoyalty();
    void setBounty(long bounty);
    /** False, and nothing taken, when the purse can't cover a payment. */
    boolean alterBelly(long delta, StatChangeSource source);
    void alterBounty(long delta, StatChangeSource source);
    void alterDoriki(double delta, StatChangeSource source);
    void alterLoyalty(double delta, StatChangeSource source);
    Optional<Faction> getFaction();
    void setFaction(Faction faction);
    boolean isPirate();
    boolean isMarine();
    boolean isBandit();
    boolean isRevolutionary();
    Optional<MarineRank> getRank();
}
