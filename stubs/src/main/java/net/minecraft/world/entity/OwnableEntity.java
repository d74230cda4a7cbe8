// Stand-in for net.minecraft.world.entity.OwnableEntity (written from the mod's calls): an entity with an owner.
package net.minecraft.world.entity;

import java.util.UUID;
import javax.annotation.Nullable;

public interface OwnableEntity {
    @Nullable UUID m_21805_(); // getOwnerUUID

    net.minecraft.world.level.Level m_9236_(); // level

    /** getOwner: the owner entity looked up by UUID in the entity's level, or null. */
    @Nullable
    default LivingEntity m_269323_() {
        UUID id = m_21805_();
        if (id == null || !(m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) return null;
        return level.m_8791_(id) instanceof LivingEntity living ? living : null;
    }
}
