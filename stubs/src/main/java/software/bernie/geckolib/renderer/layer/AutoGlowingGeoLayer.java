// Stand-in for software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer (written from the mod's calls).
package software.bernie.geckolib.renderer.layer;

public class AutoGlowingGeoLayer<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> extends software.bernie.geckolib.renderer.layer.GeoRenderLayer<T> {
}
