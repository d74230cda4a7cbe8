// Stand-in for xyz.pixelatedw.mineminenomi.api.WyHelper (written from the add-on's calls).
package xyz.pixelatedw.mineminenomi.api;

public class WyHelper {
    public static long hoursToTicks(float hours) {
        return (long) (hours * 60 * 60 * 20);
    }
}
