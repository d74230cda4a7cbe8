// Stand-in for net.minecraftforge.event.entity.ProjectileImpactEvent (written from the mod's calls): a projectile hit
// something. (The projectile is typed Entity: the mod only tests its class.)
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class ProjectileImpactEvent extends EntityEvent {
    private final HitResult ray;

    public ProjectileImpactEvent(Entity projectile, HitResult ray) {
        super(projectile);
        this.ray = ray;
    }

    public Entity getProjectile() { return getEntity(); }
}
