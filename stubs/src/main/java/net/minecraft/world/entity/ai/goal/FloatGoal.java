// Stand-in for net.minecraft.world.entity.ai.goal.FloatGoal (written from the mod's calls).
package net.minecraft.world.entity.ai.goal;

public class FloatGoal extends net.minecraft.world.entity.ai.goal.Goal {
}
