// Stand-in for net.minecraft.world.entity.ai.goal.GoalSelector (written from the mod's calls): runs a mob's goals by
// priority. Each tick: running goals that can no longer continue stop; each idle goal that can use and whose flags are
// free (or held by a less important interruptable goal, which then stops) starts; then the running goals tick.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class GoalSelector {
    private final List<WrappedGoal> goals = new ArrayList<>();
    private final Map<Goal.Flag, WrappedGoal> locked = new EnumMap<>(Goal.Flag.class);

    public void m_25352_(int priority, Goal goal) { // addGoal
        goals.add(new WrappedGoal(priority, goal));
        goals.sort((a, b) -> Integer.compare(a.m_26012_(), b.m_26012_()));
    }

    public void m_262460_(Predicate<Goal> filter) { // removeAllGoals
        for (WrappedGoal w : new ArrayList<>(goals)) {
            if (!filter.test(w.m_26015_())) continue;
            if (w.m_7620_()) w.m_8041_();
            goals.remove(w);
            locked.values().removeIf(v -> v == w);
        }
    }

    public void m_25373_() { // tick
        for (WrappedGoal w : new ArrayList<>(goals)) {
            if (w.m_7620_() && !w.m_8045_()) w.m_8041_();
        }
        locked.values().removeIf(w -> !w.m_7620_());
        for (WrappedGoal w : new ArrayList<>(goals)) {
            if (w.m_7620_() || !goals.contains(w) || !replaceable(w) || !w.m_8036_()) continue;
            for (Goal.Flag flag : w.m_7684_()) {
                WrappedGoal holder = locked.get(flag);
                if (holder != null && holder != w) holder.m_8041_();
                locked.put(flag, w);
            }
            locked.values().removeIf(x -> !x.m_7620_() && x != w);
            w.m_8056_();
        }
        for (WrappedGoal w : new ArrayList<>(goals)) if (w.m_7620_()) w.m_8037_();
    }

    private boolean replaceable(WrappedGoal w) {
        for (Goal.Flag flag : w.m_7684_()) {
            WrappedGoal holder = locked.get(flag);
            if (holder != null && holder.m_7620_() && !holder.m_26002_(w)) return false;
        }
        return true;
    }
}
