// Stand-in for net.minecraft.client.renderer.entity.ThrownItemRenderer (written from the mod's calls): renders a thrown
// entity as its item; draws nothing.
package net.minecraft.client.renderer.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public class ThrownItemRenderer<T extends Entity> extends EntityRenderer<T> {
    private final float scale;
    private final boolean fullBright;

    public ThrownItemRenderer(EntityRendererProvider.Context context, float scale, boolean fullBright) {
        super(context);
        this.scale = scale;
        this.fullBright = fullBright;
    }

    public float scale() {
        return scale;
    }
}
