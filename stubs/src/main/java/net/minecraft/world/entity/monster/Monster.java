// Stand-in for net.minecraft.world.entity.monster.Monster (written from the mod's calls).
package net.minecraft.world.entity.monster;

public class Monster extends net.minecraft.world.entity.PathfinderMob implements net.minecraft.world.entity.monster.Enemy {
}
