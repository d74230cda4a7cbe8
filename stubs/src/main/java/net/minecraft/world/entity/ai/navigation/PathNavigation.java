// Stand-in for net.minecraft.world.entity.ai.navigation.PathNavigation: plain navigation. A mob given a spot or an
// entity to reach gets a path: a bounded A* search over walkable block positions (solid below, feet and head free;
// steps up one block, drops up to three), ending beside the goal or, if the goal is out of reach or of the search's
// budget, at the searched position closest to it. The mob is steered (through its MoveControl) node by node, then
// straight at the goal, until it is close, stuck, or stopped; without any path it is steered straight at the goal.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    /** The most positions one path search expands, so that many mobs re-planning stay cheap. */
    private static final int MAX_NODES = 600;
    private static final int MAX_DROP = 3;

    protected final Mob f_26494_; // mob
    protected final Level f_26495_; // level
    @Nullable private Vec3 target;
    @Nullable private Entity followed;
    protected double f_26497_; // speedModifier
    private boolean canFloat;
    private int stuckTicks;
    private Vec3 lastPos = Vec3.f_82478_;
    @Nullable private List<BlockPos> path;
    private int next;
    @Nullable private BlockPos planned; // the goal the path was searched for
    private int replanDelay;

    protected PathNavigation(Mob mob, Level level) {
        this.f_26494_ = mob;
        this.f_26495_ = level;
    }

    /** moveTo: heads for the spot along a searched path; false when the mob cannot move. */
    public boolean m_26519_(double x, double y, double z, double speed) {
        if (f_26494_.m_21525_()) return false;
        target = new Vec3(x, y, z);
        followed = null;
        f_26497_ = speed;
        stuckTicks = 0;
        plan();
        return true;
    }

    /** moveTo(entity): keeps heading for the entity while it is alive (the path is searched again as it moves away). */
    public boolean m_5624_(Entity entity, double speed) {
        if (entity == followed && target != null && planned != null && entity.m_20183_().m_123331_(planned) <= 4) {
            f_26497_ = speed; // still on the path searched toward it
            return true;
        }
        if (!m_26519_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), speed)) return false;
        followed = entity;
        return true;
    }

    public void m_26573_() { target = null; followed = null; path = null; planned = null; } // stop
    public boolean m_26571_() { return target == null; } // isDone
    public void m_7008_(boolean canFloat) { this.canFloat = canFloat; } // setCanFloat

    public void m_7638_() { // tick
        if (target == null) return;
        if (followed != null) {
            if (!followed.m_6084_() || followed.m_9236_() != f_26494_.m_9236_()) { m_26573_(); return; }
            target = followed.m_20182_();
            if (--replanDelay <= 0 && planned != null && followed.m_20183_().m_123331_(planned) > 4) {
                replanDelay = 10;
                plan();
            }
        }
        double dx = target.f_82479_ - f_26494_.m_20185_(), dz = target.f_82481_ - f_26494_.m_20189_();
        double dy = target.f_82480_ - f_26494_.m_20186_();
        double reach = Math.max(0.5, f_26494_.m_20205_() / 2.0 + 0.25) + (followed != null ? followed.m_20205_() / 2.0 : 0.0);
        if (dx * dx + dz * dz < reach * reach && Math.abs(dy) < 1.5) {
            m_26573_();
            return;
        }
        Vec3 here = f_26494_.m_20182_();
        if (here.m_82557_(lastPos) < 1.0E-4) {
            if (++stuckTicks > 60) { m_26573_(); return; }
        } else stuckTicks = 0;
        lastPos = here;
        Vec3 aim = target;
        while (path != null && next < path.size()) {
            BlockPos node = path.get(next);
            double nx = node.m_123341_() + 0.5 - here.f_82479_, nz = node.m_123343_() + 0.5 - here.f_82481_;
            if (nx * nx + nz * nz < 0.25 && Math.abs(node.m_123342_() - here.f_82480_) < 1.0) next++;
            else { aim = Vec3.m_82539_(node); break; }
        }
        f_26494_.m_21566_().m_6849_(aim.f_82479_, aim.f_82480_, aim.f_82481_, f_26497_);
    }

    /** Searches the path to the current target (none when already beside it or when no position leads closer). */
    private void plan() {
        path = null;
        next = 0;
        BlockPos goal = BlockPos.m_274446_(target);
        planned = goal;
        BlockPos start = f_26494_.m_20183_();
        if (arrived(start, goal)) return;
        Map<BlockPos, BlockPos> from = new HashMap<>();
        Map<BlockPos, Double> cost = new HashMap<>();
        PriorityQueue<Node> open = new PriorityQueue<>(Comparator.comparingDouble(Node::f));
        open.add(new Node(start, 0, distance(start, goal)));
        cost.put(start, 0.0);
        BlockPos closest = start;
        double closestLeft = distance(start, goal);
        for (int expanded = 0; !open.isEmpty() && expanded < MAX_NODES; ) {
            Node n = open.poll();
            if (n.g > cost.get(n.pos)) continue;
            expanded++;
            double left = distance(n.pos, goal);
            if (left < closestLeft) { closest = n.pos; closestLeft = left; }
            if (arrived(n.pos, goal)) { closest = n.pos; break; }
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                BlockPos step = step(n.pos, dx, dz);
                if (step == null) continue;
                double g = n.g + (dx != 0 && dz != 0 ? 1.414 : 1.0) + (step.m_123342_() != n.pos.m_123342_() ? 0.5 : 0.0);
                if (g >= cost.getOrDefault(step, Double.MAX_VALUE)) continue;
                cost.put(step, g);
                from.put(step, n.pos);
                open.add(new Node(step, g, g + distance(step, goal)));
            }
        }
        if (closest.equals(start)) return;
        List<BlockPos> nodes = new ArrayList<>();
        for (BlockPos p = closest; p != null && !p.equals(start); p = from.get(p)) nodes.add(p);
        Collections.reverse(nodes);
        path = nodes;
    }

    private record Node(BlockPos pos, double g, double f) { }

    private static double distance(BlockPos a, BlockPos b) {
        double dx = a.m_123341_() - b.m_123341_(), dy = a.m_123342_() - b.m_123342_(), dz = a.m_123343_() - b.m_123343_();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Beside the goal: at most one block off horizontally (the goal may be a solid block) and two vertically. */
    private static boolean arrived(BlockPos pos, BlockPos goal) {
        int dx = pos.m_123341_() - goal.m_123341_(), dz = pos.m_123343_() - goal.m_123343_();
        return dx * dx + dz * dz <= 2 && Math.abs(pos.m_123342_() - goal.m_123342_()) <= 2;
    }

    /** The walkable position one step from {@code from} (same level, one up, or down a drop), or null. */
    @Nullable
    private BlockPos step(BlockPos from, int dx, int dz) {
        BlockPos side = from.m_7918_(dx, 0, dz);
        if (dx != 0 && dz != 0) { // diagonal: both corners open, on the same level only
            return open(from.m_7918_(dx, 0, 0)) && open(from.m_7918_(0, 0, dz)) && walkable(side) ? side : null;
        }
        if (walkable(side)) return side;
        if (blocks(side)) return !blocks(from.m_6630_(2)) && walkable(side.m_7494_()) ? side.m_7494_() : null;
        if (blocks(side.m_7494_())) return null;
        for (int drop = 1; drop <= MAX_DROP; drop++) {
            BlockPos down = side.m_6625_(drop);
            if (walkable(down)) return down;
            if (blocks(down)) return null;
        }
        return null;
    }

    private boolean walkable(BlockPos pos) { return open(pos) && blocks(pos.m_7495_()); }
    private boolean open(BlockPos pos) { return !blocks(pos) && !blocks(pos.m_7494_()); }
    private boolean blocks(BlockPos pos) { return f_26495_.m_8055_(pos).m_280555_(); }
}
