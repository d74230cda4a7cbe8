// Stand-in for net.minecraft.world.entity.ai.sensing.Sensing (written from the mod's calls): a mob's line-of-sight
// checks, remembered for the current tick.
package net.minecraft.world.entity.ai.sensing;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class Sensing {
    private final Mob mob;
    private final Set<Integer> seen = new HashSet<>();
    private final Set<Integer> unseen = new HashSet<>();

    public Sensing(Mob mob) {
        this.mob = mob;
    }

    public void m_26789_() { seen.clear(); unseen.clear(); } // tick

    public boolean m_148306_(Entity e) { // hasLineOfSight
        if (seen.contains(e.m_19879_())) return true;
        if (unseen.contains(e.m_19879_())) return false;
        boolean sees = mob.m_142582_(e);
        (sees ? seen : unseen).add(e.m_19879_());
        return sees;
    }
}
