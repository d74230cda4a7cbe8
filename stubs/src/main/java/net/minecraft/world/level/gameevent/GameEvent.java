// Stand-in for net.minecraft.world.level.gameevent.GameEvent (written from the mod's calls).
package net.minecraft.world.level.gameevent;

public class GameEvent {
}
