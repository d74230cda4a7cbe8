// Stand-in for net.minecraft.sounds.SoundEvent (written from the mod's calls): a named sound (nothing is played).
package net.minecraft.sounds;

import java.util.Objects;
import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;

    private SoundEvent(ResourceLocation location) { this.location = Objects.requireNonNull(location); }

    /** createVariableRangeEvent: a sound heard farther the louder it is played. */
    public static SoundEvent m_262824_(ResourceLocation location) { return new SoundEvent(location); }

    public ResourceLocation m_11660_() { return location; } // getLocation

    @Override public String toString() { return "SoundEvent[" + location + "]"; }
}
