// Stand-in for net.minecraft.world.entity.MobType (written from the mod's calls).
package net.minecraft.world.entity;

public class MobType {
}
