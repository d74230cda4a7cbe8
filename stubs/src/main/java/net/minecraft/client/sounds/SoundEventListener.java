// Stand-in for net.minecraft.client.sounds.SoundEventListener (written from the mod's calls): told of each sound played.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

@FunctionalInterface
public interface SoundEventListener {
    void m_6985_(SoundInstance sound, WeighedSoundEvents events); // onPlaySound
}
