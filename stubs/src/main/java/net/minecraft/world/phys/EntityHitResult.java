// Stand-in for net.minecraft.world.phys.EntityHitResult (written from the mod's calls): a hit on an entity.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

public class EntityHitResult extends HitResult {
    private final Entity entity;

    public EntityHitResult(Entity entity, Vec3 location) {
        super(location);
        this.entity = entity;
    }

    @Override public Type m_6662_() { return Type.ENTITY; } // getType
    public Entity m_82443_() { return entity; } // getEntity
}
