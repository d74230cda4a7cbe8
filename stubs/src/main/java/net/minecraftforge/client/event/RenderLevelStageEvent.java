// Stand-in for net.minecraftforge.client.event.RenderLevelStageEvent (written from the mod's calls).
package net.minecraftforge.client.event;

public class RenderLevelStageEvent extends net.minecraftforge.eventbus.api.Event {
}
