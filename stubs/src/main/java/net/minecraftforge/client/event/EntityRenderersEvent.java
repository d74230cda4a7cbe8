// Stand-in for net.minecraftforge.client.event.EntityRenderersEvent (written from the mod's calls).
package net.minecraftforge.client.event;

public class EntityRenderersEvent extends net.minecraftforge.eventbus.api.Event {
}
