// Stand-in for software.bernie.geckolib.core.animation.AnimationState (written from the mod's calls).
package software.bernie.geckolib.core.animation;

public class AnimationState<T extends software.bernie.geckolib.core.animatable.GeoAnimatable> {
}
