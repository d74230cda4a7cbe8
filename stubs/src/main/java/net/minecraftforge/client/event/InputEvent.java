// Stand-in for net.minecraftforge.client.event.InputEvent (written from the mod's calls).
package net.minecraftforge.client.event;

public class InputEvent extends net.minecraftforge.eventbus.api.Event {
}
