// Stand-in for net.minecraft.world.entity.ai.goal.Goal (written from the mod's calls): one AI behaviour run by a
// GoalSelector: canUse/start/tick/canContinueToUse/stop, with the control flags it needs (move, look, jump, target).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

public abstract class Goal {
    public enum Flag { MOVE, LOOK, JUMP, TARGET }

    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    public abstract boolean m_8036_(); // canUse
    public boolean m_8045_() { return m_8036_(); } // canContinueToUse
    public boolean m_6767_() { return true; } // isInterruptable
    public void m_8056_() { } // start
    public void m_8041_() { } // stop
    public void m_8037_() { } // tick
    public boolean m_183429_() { return false; } // requiresUpdateEveryTick

    public void m_7021_(EnumSet<Flag> flags) { // setFlags
        this.flags.clear();
        this.flags.addAll(flags);
    }

    public EnumSet<Flag> m_7684_() { return flags; } // getFlags
    protected int m_183277_(int ticks) { return ticks; } // adjustedTickDelay

    @Override public String toString() { return getClass().getSimpleName(); }
}
