// Stand-in for xyz.pixelatedw.mineminenomi.items.WantedPosterItem (written from the mod's calls).
package xyz.pixelatedw.mineminenomi.items;

public class WantedPosterItem {
}
