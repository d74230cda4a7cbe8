// Stand-in for net.minecraftforge.eventbus.api.EventPriority (written from the mod's calls): listener order, HIGHEST first.
package net.minecraftforge.eventbus.api;

public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
