// Stand-in for net.minecraft.world.entity.ai.goal.PanicGoal (written from the mod's calls).
package net.minecraft.world.entity.ai.goal;

public class PanicGoal extends net.minecraft.world.entity.ai.goal.Goal {
}
