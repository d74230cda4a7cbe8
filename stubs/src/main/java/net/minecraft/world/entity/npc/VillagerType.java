// Stand-in for net.minecraft.world.entity.npc.VillagerType (written from the mod's calls).
package net.minecraft.world.entity.npc;

public class VillagerType {
}
