// Stand-in for xyz.pixelatedw.mineminenomi.api.damagesources.IDamageSourceHandler (written from the add-on's calls).
package xyz.pixelatedw.mineminenomi.api.damagesources;

import net.minecraft.world.damagesource.DamageSource;

public interface IDamageSourceHandler {
    boolean isBypassingLogia();

    /** Plain damage sources never bypass a logia's intangibility; only the base mod's own sources would. */
    static IDamageSourceHandler getHandler(DamageSource source) {
        return () -> false;
    }
}
