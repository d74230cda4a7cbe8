// Stand-in for xyz.pixelatedw.mineminenomi.models.armors.StrawHatModel (written from the mod's calls).
package xyz.pixelatedw.mineminenomi.models.armors;

public class StrawHatModel {
}
