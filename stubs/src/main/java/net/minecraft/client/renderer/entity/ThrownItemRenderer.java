// Stand-in for net.minecraft.client.renderer.entity.ThrownItemRenderer (written from the mod's calls).
package net.minecraft.client.renderer.entity;

public class ThrownItemRenderer<T extends net.minecraft.world.entity.Entity> {
}
