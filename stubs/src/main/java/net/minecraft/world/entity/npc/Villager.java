// Stand-in for net.minecraft.world.entity.npc.Villager (written from the mod's calls).
package net.minecraft.world.entity.npc;

public class Villager extends net.minecraft.world.entity.PathfinderMob implements net.minecraft.world.item.trading.Merchant {
}
