// Stand-in for net.minecraft.client.multiplayer.ClientLevel (written from the mod's calls): the client's copy of a
// level. Entities the client adds itself (cinematic puppets, visual lightning) are stored under the id given.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, int minY, int height) {
        super(dimension, true, minY, height);
    }

    public void m_104627_(int id, Entity entity) { // putNonPlayerEntity
        m_171642_(id, Entity.RemovalReason.DISCARDED);
        entity.m_20234_(id);
        m_7967_(entity);
    }

    public void m_171642_(int id, Entity.RemovalReason reason) { // removeEntity
        Entity entity = entities.remove(id);
        if (entity != null) entity.m_142687_(reason);
    }
}
