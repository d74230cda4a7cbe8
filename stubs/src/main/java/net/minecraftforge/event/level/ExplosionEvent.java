// Stand-in for net.minecraftforge.event.level.ExplosionEvent (written from the mod's calls).
package net.minecraftforge.event.level;

public class ExplosionEvent extends net.minecraftforge.eventbus.api.Event {
}
