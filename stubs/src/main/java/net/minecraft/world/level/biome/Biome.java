// Stand-in for net.minecraft.world.level.biome.Biome (written from the mod's calls): a biome's climate.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public class Biome {
    private final float temperature;
    private final float downfall;
    private final MobSpawnSettings mobSettings;

    public Biome(float temperature, float downfall) {
        this.temperature = temperature;
        this.downfall = downfall;
        this.mobSettings = new MobSpawnSettings();
    }

    /** The temperature at a position: colder above y 80. */
    public float getTemperature(BlockPos pos) {
        return pos.m_123342_() > 80 ? temperature - (pos.m_123342_() - 80) * 0.00166667F : temperature;
    }

    public boolean coldEnoughToSnow(BlockPos pos) { return getTemperature(pos) < 0.15F; }
}
