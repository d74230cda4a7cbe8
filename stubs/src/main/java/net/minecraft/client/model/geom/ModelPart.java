// Stand-in for net.minecraft.client.model.geom.ModelPart (written from the mod's calls): a model part with named
// children and a visibility flag; no cubes.
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.Map;

public class ModelPart {
    private final Map<String, ModelPart> children;

    public ModelPart(Map<String, ModelPart> children) {
        this.children = new LinkedHashMap<>(children);
    }

    public ModelPart() {
        this(Map.of());
    }
}
