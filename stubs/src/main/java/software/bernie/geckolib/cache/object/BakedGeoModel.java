// Stand-in for software.bernie.geckolib.cache.object.BakedGeoModel (written from the mod's calls).
package software.bernie.geckolib.cache.object;

public class BakedGeoModel {
}
