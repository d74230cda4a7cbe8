// Stand-in for software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache (written from the mod's calls):
// holds an animatable's AnimatableManager, made on first use (the animatable then registers its controllers).
package software.bernie.geckolib.core.animatable.instance;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationState;

public class AnimatableInstanceCache {
    protected final GeoAnimatable animatable;
    private AnimatableManager<GeoAnimatable> manager;

    public AnimatableInstanceCache(GeoAnimatable animatable) {
        this.animatable = animatable;
    }

    /** The manager (one per animatable here, whatever the instance id). */
    @SuppressWarnings("unchecked")
    public <T extends GeoAnimatable> AnimatableManager<T> getManagerForId(long uniqueId) {
        // uniqueId is ignored in this stub, so every id shares one manager; GeckoLib's instanced
        // cache keeps a manager per id.
        if (manager == null) manager = new AnimatableManager<>(animatable);
        return (AnimatableManager<T>) manager;
    }

    /** One animation tick outside rendering: every controller is processed once. */
    public void tick() {
        getManagerForId(0).process(new AnimationState<>(animatable, 0, 0, 0, AnimationStates.isMoving(animatable)));
    }
}
