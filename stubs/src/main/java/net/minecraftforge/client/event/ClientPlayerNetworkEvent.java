// Stand-in for net.minecraftforge.client.event.ClientPlayerNetworkEvent (written from the mod's calls).
package net.minecraftforge.client.event;

public class ClientPlayerNetworkEvent extends net.minecraftforge.eventbus.api.Event {
}
