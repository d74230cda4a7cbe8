// Stand-in for net.minecraft.client.renderer.entity.EntityRendererProvider (written from the mod's calls): makes a
// renderer for one entity type.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> m_174009_(Context context); // create

    /** What a renderer is built from. */
    class Context {
        private final EntityRenderDispatcher dispatcher;

        public Context(EntityRenderDispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        public Context() {
            this(Minecraft.m_91087_().m_91290_());
        }

        public EntityRenderDispatcher m_174022_() { // getEntityRenderDispatcher
            return dispatcher;
        }
    }
}
