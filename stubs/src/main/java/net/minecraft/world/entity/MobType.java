// Stand-in for net.minecraft.world.entity.MobType (written from the mod's calls): the creature family of a mob.
package net.minecraft.world.entity;

/**
 * Only three families; Minecraft's class also has ARTHROPOD and ILLAGER.
 */
public class MobType {
    public static final MobType f_21640_ = new MobType("undefined"); // UNDEFINED
    public static final MobType f_21641_ = new MobType("undead"); // UNDEAD
    public static final MobType f_21644_ = new MobType("water"); // WATER

    private final String name;

    private MobType(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
