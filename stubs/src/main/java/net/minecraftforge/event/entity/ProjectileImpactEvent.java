// Stand-in for net.minecraftforge.event.entity.ProjectileImpactEvent (written from the mod's calls).
package net.minecraftforge.event.entity;

public class ProjectileImpactEvent extends net.minecraftforge.event.entity.EntityEvent {
}
