// Stand-in for net.minecraft.client.particle.ParticleEngine (written from the mod's calls): particles are not shown;
// only their number is counted.
package net.minecraft.client.particle;

import net.minecraft.core.particles.ParticleOptions;

public class ParticleEngine {
    private int created;

    public void m_107370_(ParticleOptions particle, double x, double y, double z, double vx, double vy, double vz) { // createParticle
        // Returns nothing here; Minecraft's returns the particle, or null.
        created++;
    }
}
