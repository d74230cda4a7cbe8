// Stand-in for net.minecraft.world.level.storage.WorldData (written from the mod's calls): the world's saved
// settings: its game rules, the overworld's data (with the times) and the world seed (host hooks seed/setSeed), kept
// in level.dat.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.GameRules;

public class WorldData {
    private final GameRules gameRules;
    private final ServerLevelData overworldData = new ServerLevelData();

    private Long seed;

    public WorldData(GameRules gameRules) { this.gameRules = gameRules; }

    /** The world seed, or null before the host has chosen one (a new world). */
    public Long seed() { return seed; }
    public void setSeed(long seed) { this.seed = seed; }

    public GameRules m_5470_() { return gameRules; } // getGameRules
    public ServerLevelData m_5996_() { return overworldData; } // overworldData

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.put("GameRules", gameRules.m_46163_());
        tag.putBoolean("initialized", overworldData.m_6535_());
        if (seed != null) tag.putLong("Seed", seed);
        tag.putLong("Time", overworldData.gameTime());
        tag.putLong("DayTime", overworldData.dayTime());
        return tag;
    }

    public void load(CompoundTag tag) {
        if (tag.contains("GameRules", 10)) gameRules.load(tag.getCompound("GameRules"));
        overworldData.m_5555_(tag.getBoolean("initialized"));
        if (tag.contains("Seed", 4)) seed = tag.getLong("Seed");
        overworldData.setTimes(tag.getLong("Time"), tag.getLong("DayTime"));
    }
}
