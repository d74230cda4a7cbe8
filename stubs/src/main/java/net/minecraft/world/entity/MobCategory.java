// Stand-in for net.minecraft.world.entity.MobCategory (written from the mod's calls): the spawn category of an entity type.
package net.minecraft.world.entity;

/**
 * Minecraft's categories also carry despawn distances and an isFriendly getter; only the cap and
 * persistence are readable here.
 */
public enum MobCategory {
    MONSTER("monster", 70, false, false), CREATURE("creature", 10, true, true), AMBIENT("ambient", 15, true, false),
    AXOLOTLS("axolotls", 5, true, false), UNDERGROUND_WATER_CREATURE("underground_water_creature", 5, true, false),
    WATER_CREATURE("water_creature", 5, true, false), WATER_AMBIENT("water_ambient", 20, true, false), MISC("misc", -1, true, true);

    private final String name;
    private final int max;
    private final boolean friendly;
    private final boolean persistent;

    MobCategory(String name, int max, boolean friendly, boolean persistent) {
        this.name = name;
        this.max = max;
        this.friendly = friendly;
        this.persistent = persistent;
    }

    public int m_21608_() { return max; } // getMaxInstancesPerChunk (the natural spawner's cap around a player)
    public boolean m_21610_() { return persistent; } // isPersistent (creatures and misc do not despawn)
}
