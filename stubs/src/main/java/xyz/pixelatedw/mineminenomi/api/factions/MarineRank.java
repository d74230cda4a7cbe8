// Stand-in for xyz.pixelatedw.mineminenomi.api.factions.MarineRank (written from the add-on's calls): ranks by loyalty.
package xyz.pixelatedw.mineminenomi.api.factions;

import net.minecraft.network.chat.Component;

public enum MarineRank {
    CHORE_BOY(0), SEAMAN(10), PETTY_OFFICER(25), LIEUTENANT(50), COMMANDER(80), CAPTAIN(120), COMMODORE(170),
    VICE_ADMIRAL(240), ADMIRAL(320), FLEET_ADMIRAL(400);

    private final int requiredLoyalty;

    MarineRank(int requiredLoyalty) { this.requiredLoyalty = requiredLoyalty; }

    public int getRequiredLoyalty() { return requiredLoyalty; }

    public Component getLocalizedName() {
        return Component.translatable("faction.rank.marine." + name().toLowerCase(java.util.Locale.ROOT));
    }

    /** The highest rank this loyalty reaches. */
    public static MarineRank of(double loyalty) {
        MarineRank best = CHORE_BOY;
        for (MarineRank r : values()) if (loyalty >= r.requiredLoyalty) best = r;
        return best;
    }
}
