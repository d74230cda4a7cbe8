// Stand-in for net.minecraft.core.particles.SimpleParticleType (written from the mod's calls): a particle type
// that needs no options, so it is its own options.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(boolean overrideLimiter) { super(overrideLimiter); }
}
