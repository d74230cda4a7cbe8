// Stand-in for xyz.pixelatedw.mineminenomi.api.poi.TrackedNPC (written from the add-on's calls).
package xyz.pixelatedw.mineminenomi.api.poi;

public class TrackedNPC {
    private final long bounty;
    public TrackedNPC(long bounty) { this.bounty = bounty; }
    public long getBounty() { return bounty; }
}
