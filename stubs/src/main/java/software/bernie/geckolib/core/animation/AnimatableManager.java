// Stand-in for software.bernie.geckolib.core.animation.AnimatableManager (written from the mod's calls): the
// controllers an animatable registered, by name, processed together.
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public class AnimatableManager<T extends GeoAnimatable> {
    private final Map<String, AnimationController<T>> controllers = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public AnimatableManager(GeoAnimatable animatable) {
        List<AnimationController<? extends GeoAnimatable>> registered = new ArrayList<>();
        animatable.registerControllers(new ControllerRegistrar(registered));
        for (AnimationController<? extends GeoAnimatable> c : registered) {
            controllers.put(c.getName(), (AnimationController<T>) c);
        }
    }

    /** Processes every controller once with this state. */
    public void process(AnimationState<T> state) {
        for (AnimationController<T> controller : controllers.values()) controller.process(state);
    }

    /** Starts the named triggerable animation on that controller, or on every controller when the name is null. */
    public boolean tryTriggerAnimation(@Nullable String controllerName, String animName) {
        boolean started = false;
        for (AnimationController<T> controller : controllers.values()) {
            if (controllerName == null || controllerName.equals(controller.getName())) {
                started |= controller.tryTriggerAnimation(animName);
            }
        }
        return started;
    }

    /** Collects the controllers an animatable adds in registerControllers. */
    public record ControllerRegistrar(List<AnimationController<? extends GeoAnimatable>> controllers) {
        public ControllerRegistrar add(AnimationController<?>... toAdd) {
            Collections.addAll(controllers, toAdd);
            return this;
        }
    }
}
