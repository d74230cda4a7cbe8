// Stand-in for xyz.pixelatedw.mineminenomi.api.helpers.FactionHelper (written from the mod's calls).
package xyz.pixelatedw.mineminenomi.api.helpers;

public class FactionHelper {
}
