// Stand-in for xyz.pixelatedw.mineminenomi.api.poi.TrackedNPC (written from the mod's calls).
package xyz.pixelatedw.mineminenomi.api.poi;

public class TrackedNPC {
}
