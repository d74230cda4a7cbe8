// Stand-in for software.bernie.geckolib.renderer.GeoEntityRenderer (written from the mod's calls).
package software.bernie.geckolib.renderer;

public class GeoEntityRenderer<T extends net.minecraft.world.entity.Entity & software.bernie.geckolib.core.animatable.GeoAnimatable> implements software.bernie.geckolib.renderer.GeoRenderer<T> {
}
