// Stand-in for net.minecraftforge.event.entity.EntityJoinLevelEvent (written from the mod's calls).
package net.minecraftforge.event.entity;

public class EntityJoinLevelEvent extends net.minecraftforge.event.entity.EntityEvent {
}
