// Stand-in for net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal (written from the mod's calls).
package net.minecraft.world.entity.ai.goal;

public class WaterAvoidingRandomStrollGoal extends net.minecraft.world.entity.ai.goal.RandomStrollGoal {
}
