// Stand-in for net.minecraft.client.renderer.entity.EntityRendererProvider (written from the mod's calls).
package net.minecraft.client.renderer.entity;

public interface EntityRendererProvider<T extends net.minecraft.world.entity.Entity> {
}
