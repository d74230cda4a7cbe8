// Stand-in for software.bernie.geckolib.renderer.GeoRenderer (written from the mod's calls).
package software.bernie.geckolib.renderer;

public interface GeoRenderer<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> {
}
