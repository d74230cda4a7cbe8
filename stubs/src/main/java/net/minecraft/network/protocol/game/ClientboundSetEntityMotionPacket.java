// Stand-in for net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket (written from the mod's calls):
// tells the client an entity's motion; holds the entity id and its motion when made.
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClientboundSetEntityMotionPacket {
    private final int id;
    private final Vec3 motion;

    public ClientboundSetEntityMotionPacket(Entity entity) {
        this.id = entity.m_19879_();
        this.motion = entity.m_20184_();
    }
}
