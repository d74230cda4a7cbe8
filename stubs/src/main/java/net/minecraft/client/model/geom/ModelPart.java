// Stand-in for net.minecraft.client.model.geom.ModelPart (written from the mod's calls): a model part with named
// children and a visibility flag; no cubes.
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.Map;

public class ModelPart {
    private final Map<String, ModelPart> children;
    public boolean f_104207_ = true; // visible

    public ModelPart(Map<String, ModelPart> children) {
        this.children = new LinkedHashMap<>(children);
    }

    public ModelPart() {
        this(Map.of());
    }

    /** The named child; an empty part when it is missing. */
    public ModelPart m_171324_(String name) { // getChild
        return children.computeIfAbsent(name, n -> new ModelPart());
    }
}
