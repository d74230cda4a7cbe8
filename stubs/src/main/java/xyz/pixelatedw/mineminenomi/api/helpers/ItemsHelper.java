// Stand-in for xyz.pixelatedw.mineminenomi.api.helpers.ItemsHelper (written from the mod's calls).
package xyz.pixelatedw.mineminenomi.api.helpers;

public class ItemsHelper {
}
