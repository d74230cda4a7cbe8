// Stand-in for xyz.pixelatedw.mineminenomi.api.poi.INotoriousTarget (written from the add-on's calls).
package xyz.pixelatedw.mineminenomi.api.poi;

public interface INotoriousTarget {
    TrackedNPC getTrackedData();
}
