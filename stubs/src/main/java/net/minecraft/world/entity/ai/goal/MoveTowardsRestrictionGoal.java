// Stand-in for net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal (written from the mod's calls).
package net.minecraft.world.entity.ai.goal;

public class MoveTowardsRestrictionGoal extends net.minecraft.world.entity.ai.goal.Goal {
}
