// Stand-in for net.minecraft.client.model.HumanoidModel (written from the mod's calls).
package net.minecraft.client.model;

public class HumanoidModel<T extends net.minecraft.world.entity.LivingEntity> {
}
