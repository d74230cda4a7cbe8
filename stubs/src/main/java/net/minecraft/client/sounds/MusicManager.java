// Stand-in for net.minecraft.client.sounds.MusicManager (written from the mod's calls): the game's background music,
// which never plays here.
package net.minecraft.client.sounds;

public class MusicManager {
    private int stops;

    public void m_120186_() { // stopPlaying
        stops++;
    }
}
