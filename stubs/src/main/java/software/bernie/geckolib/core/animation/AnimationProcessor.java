// Stand-in for software.bernie.geckolib.core.animation.AnimationProcessor (written from the mod's calls): the bones of
// the model a GeoModel last baked, by name.
package software.bernie.geckolib.core.animation;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

public class AnimationProcessor<T extends GeoAnimatable> {
    private final Map<String, CoreGeoBone> bones = new LinkedHashMap<>();

    /** Replaces the known bones with these (and all their children). */
    public void setActiveModel(Collection<? extends CoreGeoBone> topLevelBones) {
        bones.clear();
        for (CoreGeoBone bone : topLevelBones) register(bone);
    }

    private void register(CoreGeoBone bone) {
        bones.put(bone.getName(), bone);
        for (CoreGeoBone child : bone.getChildBones()) register(child);
    }

    @Nullable
    public CoreGeoBone getBone(String name) {
        return bones.get(name);
    }
}
