// Stand-in for net.minecraftforge.common.MinecraftForge (written from the mod's calls): holds the game event bus.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {
    /** The game bus: gameplay, tick, server and player events. */
    public static final IEventBus EVENT_BUS = new EventBus("forge");
}
