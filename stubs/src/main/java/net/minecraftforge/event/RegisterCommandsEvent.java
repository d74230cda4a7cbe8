// Stand-in for net.minecraftforge.event.RegisterCommandsEvent (written from the mod's calls).
package net.minecraftforge.event;

public class RegisterCommandsEvent extends net.minecraftforge.eventbus.api.Event {
}
