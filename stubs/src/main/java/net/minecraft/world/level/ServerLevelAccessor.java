// Stand-in for net.minecraft.world.level.ServerLevelAccessor (written from the mod's calls): a level accessor
// backed by a server level.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel m_6018_(); // getLevel

    /** addFreshEntityWithPassengers: adds the entity and everything riding it. */
    default void m_47205_(Entity entity) {
        m_7967_(entity);
        for (Entity passenger : entity.m_146897_()) if (passenger != entity) m_7967_(passenger);
    }
}
