// Stand-in for net.minecraft.core.particles.ParticleOptions (written from the mod's calls): a particle to spawn.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
