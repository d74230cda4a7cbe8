// Stand-in for net.minecraft.world.entity.npc.VillagerData: a villager's type, profession name and level (immutable).
package net.minecraft.world.entity.npc;

public final class VillagerData {
    private final VillagerType type;
    private final String profession;
    private final int level;

    public VillagerData(VillagerType type, String profession, int level) {
        this.type = type;
        this.profession = profession;
        this.level = Math.max(1, level);
    }

    public VillagerType m_35560_() { return type; } // getType
    public String profession() { return profession; }
    public int m_35576_() { return level; } // getLevel
    public VillagerData m_35567_(VillagerType type) { return new VillagerData(type, profession, level); } // setType
}
