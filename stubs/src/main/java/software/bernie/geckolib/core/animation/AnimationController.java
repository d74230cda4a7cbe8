// Stand-in for software.bernie.geckolib.core.animation.AnimationController (written from the mod's calls).
package software.bernie.geckolib.core.animation;

public class AnimationController<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> {
}
