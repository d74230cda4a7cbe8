// Stand-in for net.minecraft.world.phys.shapes.EntityCollisionContext (written from the mod's calls): the context of one entity.
package net.minecraft.world.phys.shapes;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;

public class EntityCollisionContext implements CollisionContext {
    @Nullable private final Entity entity;

    public EntityCollisionContext(@Nullable Entity entity) {
        this.entity = entity;
    }

    @Nullable public Entity m_193113_() { return entity; } // getEntity
}
