// Stand-in for net.minecraft.world.entity.ai.goal.RandomStrollGoal (written from the mod's calls).
package net.minecraft.world.entity.ai.goal;

public class RandomStrollGoal extends net.minecraft.world.entity.ai.goal.Goal {
}
