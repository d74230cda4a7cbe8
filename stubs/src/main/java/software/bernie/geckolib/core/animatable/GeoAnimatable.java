// Stand-in for software.bernie.geckolib.core.animatable.GeoAnimatable (written from the mod's calls).
package software.bernie.geckolib.core.animatable;

public interface GeoAnimatable {
}
