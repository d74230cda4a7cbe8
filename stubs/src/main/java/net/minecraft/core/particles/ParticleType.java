// Stand-in for net.minecraft.core.particles.ParticleType (written from the mod's calls).
package net.minecraft.core.particles;

public class ParticleType<T extends net.minecraft.core.particles.ParticleOptions> {
}
