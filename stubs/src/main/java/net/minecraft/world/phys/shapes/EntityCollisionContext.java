// Stand-in for net.minecraft.world.phys.shapes.EntityCollisionContext (written from the mod's calls).
package net.minecraft.world.phys.shapes;

public class EntityCollisionContext implements net.minecraft.world.phys.shapes.CollisionContext {
}
