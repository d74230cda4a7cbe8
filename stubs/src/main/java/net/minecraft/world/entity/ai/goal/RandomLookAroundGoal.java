// Stand-in for net.minecraft.world.entity.ai.goal.RandomLookAroundGoal (written from the mod's calls).
package net.minecraft.world.entity.ai.goal;

public class RandomLookAroundGoal extends net.minecraft.world.entity.ai.goal.Goal {
}
