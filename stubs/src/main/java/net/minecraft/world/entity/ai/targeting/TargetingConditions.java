// Stand-in for net.minecraft.world.entity.ai.targeting.TargetingConditions (written from the mod's calls).
package net.minecraft.world.entity.ai.targeting;

public class TargetingConditions {
}
