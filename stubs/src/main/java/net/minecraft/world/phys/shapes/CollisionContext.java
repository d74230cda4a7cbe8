// Stand-in for net.minecraft.world.phys.shapes.CollisionContext (written from the mod's calls): who is colliding.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
}
