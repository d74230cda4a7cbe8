// Stand-in for net.minecraft.core.particles.ParticleTypes (written from the mod's calls).
package net.minecraft.core.particles;

public class ParticleTypes {
}
