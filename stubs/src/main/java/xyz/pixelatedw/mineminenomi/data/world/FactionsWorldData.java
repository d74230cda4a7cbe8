// Stand-in for xyz.pixelatedw.mineminenomi.data.world.FactionsWorldData (written from the mod's calls).
package xyz.pixelatedw.mineminenomi.data.world;

public class FactionsWorldData {
}
