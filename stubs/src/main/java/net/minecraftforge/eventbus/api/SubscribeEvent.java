// Stand-in for net.minecraftforge.eventbus.api.SubscribeEvent (written from the mod's calls).
package net.minecraftforge.eventbus.api;

public @interface SubscribeEvent {
}
