// Stand-in for net.minecraft.world.entity.ai.goal.MeleeAttackGoal (written from the mod's calls).
package net.minecraft.world.entity.ai.goal;

public class MeleeAttackGoal extends net.minecraft.world.entity.ai.goal.Goal {
}
