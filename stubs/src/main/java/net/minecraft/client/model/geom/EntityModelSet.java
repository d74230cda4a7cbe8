// Stand-in for net.minecraft.client.model.geom.EntityModelSet (written from the mod's calls): bakes model layers; here
// each layer is an empty part.
package net.minecraft.client.model.geom;

public class EntityModelSet {
    public ModelPart m_171103_(ModelLayerLocation layer) { // bakeLayer
        return new ModelPart();
    }
}
