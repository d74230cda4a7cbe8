// Stand-in for net.minecraft.world.entity.ai.goal.LookAtPlayerGoal (written from the mod's calls).
package net.minecraft.world.entity.ai.goal;

public class LookAtPlayerGoal extends net.minecraft.world.entity.ai.goal.Goal {
}
