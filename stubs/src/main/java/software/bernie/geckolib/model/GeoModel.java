// Stand-in for software.bernie.geckolib.model.GeoModel (written from the mod's calls): names an animatable's geometry,
// texture and animation files; bakes the geometry's bone tree and runs the animation controllers.
package software.bernie.geckolib.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationProcessor;
import software.bernie.geckolib.core.animation.AnimationState;

public abstract class GeoModel<T extends GeoAnimatable> {
    private static final Map<ResourceLocation, BakedGeoModel> BAKED = new ConcurrentHashMap<>();
    private final AnimationProcessor<T> processor = new AnimationProcessor<>();
    private BakedGeoModel currentModel;

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    /** The baked bone tree of that geometry file (read once); its bones become this model's processor bones. */
    public BakedGeoModel getBakedModel(ResourceLocation location) {
        BakedGeoModel model = BAKED.computeIfAbsent(location, BakedGeoModel::load);
        if (model != currentModel) {
            currentModel = model;
            processor.setActiveModel(model.topLevelBones());
        }
        return model;
    }

    public AnimationProcessor<T> getAnimationProcessor() {
        return processor;
    }

    /** Runs the animatable's controllers, then this model's custom bone changes. */
    public void handleAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
        manager.process(animationState);
        setCustomAnimations(animatable, instanceId, animationState);
    }

    /** Hook for direct bone changes after the animations ran. */
    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
    }
}
