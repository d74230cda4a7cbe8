// Stand-in for net.minecraftforge.event.AddPackFindersEvent (written from the mod's calls).
package net.minecraftforge.event;

public class AddPackFindersEvent extends net.minecraftforge.eventbus.api.Event {
}
