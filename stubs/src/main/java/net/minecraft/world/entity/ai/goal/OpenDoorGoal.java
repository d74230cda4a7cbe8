// Stand-in for net.minecraft.world.entity.ai.goal.OpenDoorGoal (written from the mod's calls).
package net.minecraft.world.entity.ai.goal;

public class OpenDoorGoal extends net.minecraft.world.entity.ai.goal.Goal {
}
