// Stand-in for net.minecraftforge.event.entity.EntityTravelToDimensionEvent (written from the mod's calls).
package net.minecraftforge.event.entity;

public class EntityTravelToDimensionEvent extends net.minecraftforge.event.entity.EntityEvent {
}
