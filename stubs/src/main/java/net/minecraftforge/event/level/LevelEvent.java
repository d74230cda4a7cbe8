// Stand-in for net.minecraftforge.event.level.LevelEvent (written from the mod's calls).
package net.minecraftforge.event.level;

public class LevelEvent extends net.minecraftforge.eventbus.api.Event {
}
