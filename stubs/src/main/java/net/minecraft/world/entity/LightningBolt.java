// Stand-in for net.minecraft.world.entity.LightningBolt (written from the mod's calls).
package net.minecraft.world.entity;

public class LightningBolt extends net.minecraft.world.entity.Entity {
}
