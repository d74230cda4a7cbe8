// Stand-in for net.minecraft.world.entity.npc.VillagerType (written from the mod's calls): a villager's biome style.
package net.minecraft.world.entity.npc;

/**
 * Seven fixed villager types; Minecraft keeps them in a registry, and here an unknown name gives
 * plains.
 */
public final class VillagerType {
    public static final VillagerType f_35819_ = new VillagerType("desert"); // DESERT
    public static final VillagerType f_35820_ = new VillagerType("jungle"); // JUNGLE
    public static final VillagerType f_35821_ = new VillagerType("plains"); // PLAINS
    public static final VillagerType f_35822_ = new VillagerType("savanna"); // SAVANNA
    public static final VillagerType f_35823_ = new VillagerType("snow"); // SNOW
    public static final VillagerType f_35824_ = new VillagerType("swamp"); // SWAMP
    public static final VillagerType f_35825_ = new VillagerType("taiga"); // TAIGA

    private final String name;

    private VillagerType(String name) { this.name = name; }

    public static VillagerType byName(String name) {
        for (VillagerType t : new VillagerType[] { f_35819_, f_35820_, f_35821_, f_35822_, f_35823_, f_35824_, f_35825_ })
            if (t.name.equals(name)) return t;
        return f_35821_;
    }

    @Override public String toString() { return name; }
}
