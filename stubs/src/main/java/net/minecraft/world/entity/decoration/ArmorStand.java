// Stand-in for net.minecraft.world.entity.decoration.ArmorStand (written from the mod's calls).
package net.minecraft.world.entity.decoration;

public class ArmorStand extends net.minecraft.world.entity.LivingEntity {
}
