// Stand-in for net.minecraft.client.renderer.entity.EntityRenderDispatcher (written from the mod's calls): builds each
// entity type's renderer from the providers registered through EntityRenderersEvent.RegisterRenderers and calls it.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.client.event.EntityRenderersEvent;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Map<EntityType<?>, EntityRendererProvider<?>> builtFrom = new HashMap<>();
    private boolean renderShadow = true;

    public void m_114468_(boolean shadow) { // setRenderShadow
        this.renderShadow = shadow;
    }

    /** The renderer for this entity's type (built once from its registered provider), or null if none. */
    @SuppressWarnings("unchecked")
    @Nullable
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) { // getRenderer
        EntityType<?> type = entity.m_6095_();
        EntityRendererProvider<?> provider = EntityRenderersEvent.RegisterRenderers.PROVIDERS.get(type);
        if (provider == null) return null;
        if (builtFrom.get(type) != provider) { // first use, or the provider was registered again
            renderers.put(type, provider.m_174009_(new EntityRendererProvider.Context(this)));
            builtFrom.put(type, provider);
        }
        return (EntityRenderer<? super T>) renderers.get(type);
    }

    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick,
            PoseStack poseStack, MultiBufferSource buffers, int light) { // render
        EntityRenderer<? super E> renderer = m_114382_(entity);
        if (renderer == null) return;
        poseStack.m_85836_();
        poseStack.m_85837_(x, y, z);
        renderer.m_7392_(entity, yaw, partialTick, poseStack, buffers, light);
        poseStack.m_85849_();
    }
}
