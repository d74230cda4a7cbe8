// Stand-in for net.minecraft.core.particles.DustParticleOptions (written from the mod's calls).
package net.minecraft.core.particles;

public class DustParticleOptions implements net.minecraft.core.particles.ParticleOptions {
}
