// Stand-in for net.minecraftforge.client.event.RegisterGuiOverlaysEvent (written from the mod's calls).
package net.minecraftforge.client.event;

public class RegisterGuiOverlaysEvent extends net.minecraftforge.eventbus.api.Event {
}
