// Stand-in for net.minecraftforge.event.BuildCreativeModeTabContentsEvent (written from the mod's calls).
package net.minecraftforge.event;

public class BuildCreativeModeTabContentsEvent extends net.minecraftforge.eventbus.api.Event {
}
