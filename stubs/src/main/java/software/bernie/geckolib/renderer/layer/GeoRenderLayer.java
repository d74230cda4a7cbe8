// Stand-in for software.bernie.geckolib.renderer.layer.GeoRenderLayer (written from the mod's calls).
package software.bernie.geckolib.renderer.layer;

public abstract class GeoRenderLayer<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> {
}
