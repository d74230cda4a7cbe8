// Stand-in for net.minecraft.client.sounds.WeighedSoundEvents (written from the mod's calls): the sound event a played
// sound belongs to.
package net.minecraft.client.sounds;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public class WeighedSoundEvents {
    private final ResourceLocation location;
    @Nullable
    private final String subtitle;

    public WeighedSoundEvents(ResourceLocation location, @Nullable String subtitle) {
        this.location = location;
        this.subtitle = subtitle;
    }
}
