// Stand-in for net.minecraft.client.resources.sounds.SimpleSoundInstance (written from the mod's calls): a sound with a
// fixed location, category, volume, pitch and position.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance implements SoundInstance {
    private final ResourceLocation location;
    private final SoundSource source;
    private final float volume;
    private final float pitch;
    private final boolean looping;
    private final int delay;
    private final Attenuation attenuation;
    private final double x;
    private final double y;
    private final double z;
    private final boolean relative;

    /**
     * The random source is ignored; the real instance keeps it to pick a sound variant and sample
     * the volume.
     */
    public SimpleSoundInstance(ResourceLocation location, SoundSource source, float volume, float pitch,
            RandomSource random, boolean looping, int delay, Attenuation attenuation, double x, double y, double z,
            boolean relative) {
        this.location = location;
        this.source = source;
        this.volume = volume;
        this.pitch = pitch;
        this.looping = looping;
        this.delay = delay;
        this.attenuation = attenuation;
        this.x = x;
        this.y = y;
        this.z = z;
        this.relative = relative;
    }

    public SimpleSoundInstance(SoundEvent event, SoundSource source, float volume, float pitch, RandomSource random,
            double x, double y, double z) {
        this(event.m_11660_(), source, volume, pitch, random, false, 0, Attenuation.LINEAR, x, y, z, false);
    }

    @Override
    public ResourceLocation getLocation() {
        return location;
    }

    /**
     * A new Sound on each call; the real method returns the one chosen when the instance is
     * resolved.
     */
    @Override
    public Sound getSound() {
        return new Sound(location);
    }

    @Override
    public SoundSource getSource() {
        return source;
    }

    @Override
    public boolean isRelative() {
        return relative;
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }

    @Override
    public double getZ() {
        return z;
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public String toString() {
        return "Sound[" + location + " " + source.getName() + " vol=" + volume + "]";
    }
}
