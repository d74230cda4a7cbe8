// Stand-in for software.bernie.geckolib.animatable.GeoEntity (written from the mod's calls).
package software.bernie.geckolib.animatable;

public interface GeoEntity extends software.bernie.geckolib.core.animatable.GeoAnimatable {
}
