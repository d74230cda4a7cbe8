// Stand-in for net.minecraft.world.effect.MobEffectInstance (written from the mod's calls).
package net.minecraft.world.effect;

public class MobEffectInstance {
}
