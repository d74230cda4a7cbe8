// Stand-in for xyz.pixelatedw.mineminenomi.data.entity.devilfruit.DevilFruitCapability (written from the mod's calls).
package xyz.pixelatedw.mineminenomi.data.entity.devilfruit;

public class DevilFruitCapability {
}
