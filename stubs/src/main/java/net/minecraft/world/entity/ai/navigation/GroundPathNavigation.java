// Stand-in for net.minecraft.world.entity.ai.navigation.GroundPathNavigation (written from the mod's calls): the
// navigation of walking mobs (plain, see PathNavigation); door flags are kept but doors are not path-found through.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class GroundPathNavigation extends PathNavigation {
    private boolean canOpenDoors;

    public GroundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    public void m_26477_(boolean v) { canOpenDoors = v; } // setCanOpenDoors
}
