// Stand-in for net.minecraft.client.model.geom.ModelLayerLocation (written from the mod's calls): names one model layer.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public record ModelLayerLocation(ResourceLocation model, String layer) {
    public ResourceLocation m_171123_() { // getModel
        return model;
    }

    public String m_171124_() { // getLayer
        return layer;
    }

    @Override
    public String toString() {
        return model + "#" + layer;
    }
}
