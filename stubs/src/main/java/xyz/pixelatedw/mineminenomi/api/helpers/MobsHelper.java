// Stand-in for xyz.pixelatedw.mineminenomi.api.helpers.MobsHelper (written from the mod's calls).
package xyz.pixelatedw.mineminenomi.api.helpers;

public class MobsHelper {
}
