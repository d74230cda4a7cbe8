// Stand-in for xyz.pixelatedw.mineminenomi.api.events.stats.BountyEvent (written from the add-on's calls): a player's bounty changed.
package xyz.pixelatedw.mineminenomi.api.events.stats;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class BountyEvent extends PlayerEvent {
    private final long bounty;

    public BountyEvent(Player player, long bounty) {
        super(player);
        this.bounty = bounty;
    }
}
