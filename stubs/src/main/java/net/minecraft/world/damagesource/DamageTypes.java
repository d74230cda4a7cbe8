// Stand-in for net.minecraft.world.damagesource.DamageTypes (written from the mod's calls).
package net.minecraft.world.damagesource;

public class DamageTypes {
}
