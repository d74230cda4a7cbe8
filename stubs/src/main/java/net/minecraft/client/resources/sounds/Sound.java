// Stand-in for net.minecraft.client.resources.sounds.Sound (written from the mod's calls): the sound file a sound
// instance resolved to.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public class Sound {
    private final ResourceLocation location;

    public Sound(ResourceLocation location) {
        this.location = location;
    }

    public ResourceLocation getLocation() {
        return location;
    }
}
