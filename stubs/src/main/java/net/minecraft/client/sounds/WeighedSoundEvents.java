// Stand-in for net.minecraft.client.sounds.WeighedSoundEvents (written from the mod's calls).
package net.minecraft.client.sounds;

public class WeighedSoundEvents {
}
