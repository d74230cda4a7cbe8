// Stand-in for net.minecraftforge.client.event.EntityRenderersEvent (written from the mod's calls): renderer
// registration. RegisterRenderers.PROVIDERS (entity type -> provider) is read by the EntityRenderDispatcher.
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.eventbus.api.Event;

public abstract class EntityRenderersEvent extends Event {
    /** Registers a renderer provider per entity type. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        public static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> entityType,
                EntityRendererProvider<T> provider) {
            PROVIDERS.put(entityType, provider);
        }
    }
}
