// Stand-in for xyz.pixelatedw.mineminenomi.entities.ai.goals.abilities.ProjectileAbilityWrapperGoal (written from the mod's calls).
package xyz.pixelatedw.mineminenomi.entities.ai.goals.abilities;

public class ProjectileAbilityWrapperGoal {
}
