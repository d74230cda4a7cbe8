// Stand-in for net.minecraft.client.multiplayer.ClientLevel (written from the mod's calls): the client's copy of a
// level. Its blocks are the integrated server's loaded chunks of the same dimension (as if sent to the client; air
// where none is loaded). Entities the client adds itself (cinematic puppets, visual lightning) are stored under the id given.
package net.minecraft.client.multiplayer;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientLevel extends Level {
    @Nullable private final Level server;

    /** The client's copy of {@code server}'s level. */
    public ClientLevel(ResourceKey<Level> dimension, int minY, int height, @Nullable Level server) {
        super(dimension, true, minY, height);
        this.server = server;
    }

    @Override
    public LevelChunk chunkAt(int cx, int cz, boolean full) {
        return server != null && server.m_7232_(cx, cz) ? server.m_6325_(cx, cz) : super.chunkAt(cx, cz, full);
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
