// Stand-in for net.minecraftforge.client.event.RegisterKeyMappingsEvent (written from the mod's calls).
package net.minecraftforge.client.event;

public class RegisterKeyMappingsEvent extends net.minecraftforge.eventbus.api.Event {
}
