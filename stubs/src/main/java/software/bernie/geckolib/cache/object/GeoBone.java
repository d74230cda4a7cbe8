// Stand-in for software.bernie.geckolib.cache.object.GeoBone (written from the mod's calls): a baked bone with its
// children, rotation (radians) and hidden flags.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

public class GeoBone implements CoreGeoBone {
    @Nullable
    private final GeoBone parent;
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private final float initialRotX;
    private final float initialRotY;
    private final float initialRotZ;
    private float rotX;
    private float rotY;
    private float rotZ;
    private boolean hidden;
    private boolean childrenHidden;

    public GeoBone(@Nullable GeoBone parent, String name, float rotX, float rotY, float rotZ) {
        this.parent = parent;
        this.name = name;
        this.initialRotX = this.rotX = rotX;
        this.initialRotY = this.rotY = rotY;
        this.initialRotZ = this.rotZ = rotZ;
        // Unlike GeckoLib's constructor, this one adds the new bone to its parent's child list, so
        // building the tree needs no separate step.
        if (parent != null) parent.children.add(this);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<GeoBone> getChildBones() {
        return children;
    }

    @Override
    public float getRotX() {
        return rotX;
    }

    @Override
    public float getRotY() {
        return rotY;
    }

    @Override
    public void setRotX(float value) {
        rotX = value;
    }

    @Override
    public void setRotY(float value) {
        rotY = value;
    }

    @Override
    public void setRotZ(float value) {
        rotZ = value;
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }

    @Override
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        setChildrenHidden(hidden);
    }

    @Override
    public void setChildrenHidden(boolean hideChildren) {
        this.childrenHidden = hideChildren;
    }

    @Override
    public String toString() {
        return "GeoBone[" + name + "]";
    }
}
