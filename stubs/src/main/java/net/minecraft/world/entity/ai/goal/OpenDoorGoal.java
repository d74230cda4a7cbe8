// Stand-in for net.minecraft.world.entity.ai.goal.OpenDoorGoal (written from the mod's calls). The plain navigation
// here walks straight and does not route through doors, so this goal only marks the mob as a door opener.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;

public class OpenDoorGoal extends Goal {
    private final Mob mob;
    private final boolean closeDoor;

    public OpenDoorGoal(Mob mob, boolean closeDoor) {
        this.mob = mob;
        this.closeDoor = closeDoor;
        if (mob.m_21573_() instanceof GroundPathNavigation ground) ground.m_26477_(true);
    }

    @Override public boolean m_8036_() { return false; }
}
