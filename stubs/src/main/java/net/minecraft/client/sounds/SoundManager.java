// Stand-in for net.minecraft.client.sounds.SoundManager (written from the mod's calls): nothing is heard, but the sounds
// playing are kept (played, stopped) and listeners are told of each one.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundEventListener> listeners = new CopyOnWriteArrayList<>();
    /** How many sounds each list below keeps (the oldest go first). */
    private static final int KEPT = 1000;
    /** The sounds played, in order (the last KEPT). */
    public final List<SoundInstance> played = new ArrayList<>();
    /** The sounds played and not stopped since (the last KEPT: sounds have no length here). */
    public final List<SoundInstance> playing = new ArrayList<>();

    public void m_120367_(SoundInstance sound) { // play
        keep(played, sound);
        keep(playing, sound);
        WeighedSoundEvents events = new WeighedSoundEvents(sound.getLocation(), null);
        for (SoundEventListener listener : listeners) listener.m_6985_(sound, events);
    }

    private static void keep(List<SoundInstance> list, SoundInstance sound) {
        if (list.size() >= KEPT) list.remove(0);
        list.add(sound);
    }

    public void m_120399_(SoundInstance sound) { // stop
        playing.remove(sound);
    }

    public void addListener(SoundEventListener listener) {
        listeners.add(listener);
    }
}
