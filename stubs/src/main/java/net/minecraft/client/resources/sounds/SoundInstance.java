// Stand-in for net.minecraft.client.resources.sounds.SoundInstance (written from the mod's calls): one sound to play.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    /** How the volume falls off with distance. */
    enum Attenuation {
        NONE, LINEAR
    }

    static RandomSource m_235150_() { // createUnseededRandom
        return RandomSource.m_216327_();
    }

    ResourceLocation getLocation();

    Sound getSound();

    SoundSource getSource();

    boolean isRelative();

    double getX();

    double getY();

    double getZ();

    float getVolume();
}
