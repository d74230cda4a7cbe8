// Stand-in for net.minecraftforge.event.entity.EntityAttributeCreationEvent (written from the mod's calls).
package net.minecraftforge.event.entity;

public class EntityAttributeCreationEvent extends net.minecraftforge.eventbus.api.Event {
}
