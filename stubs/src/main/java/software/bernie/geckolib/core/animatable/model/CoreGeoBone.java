// Stand-in for software.bernie.geckolib.core.animatable.model.CoreGeoBone (written from the mod's calls): a model bone's
// pose (rotation in radians) and visibility.
package software.bernie.geckolib.core.animatable.model;

import java.util.List;

import javax.annotation.Nullable;

public interface CoreGeoBone {
    String getName();

    List<? extends CoreGeoBone> getChildBones();

    float getRotX();

    float getRotY();

    void setRotX(float value);

    void setRotY(float value);

    void setRotZ(float value);

    boolean isHidden();

    void setHidden(boolean hidden);

    void setChildrenHidden(boolean hideChildren);
}
