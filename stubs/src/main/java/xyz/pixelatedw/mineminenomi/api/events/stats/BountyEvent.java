// Stand-in for xyz.pixelatedw.mineminenomi.api.events.stats.BountyEvent (written from the mod's calls).
package xyz.pixelatedw.mineminenomi.api.events.stats;

public class BountyEvent extends net.minecraftforge.eventbus.api.Event {
}
