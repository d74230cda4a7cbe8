// Stand-in for net.minecraft.world.phys.shapes.VoxelShape (written from the mod's calls): a union of boxes
// in block-local coordinates (0..1), empty for no collision.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean m_83281_() { return boxes.isEmpty(); } // isEmpty

    public List<AABB> m_83299_() { return boxes; } // toAabbs

    /** max: the highest coordinate along an axis (0 when empty). */
    public double m_83297_(Direction.Axis axis) {
        double max = boxes.isEmpty() ? 0 : Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) max = Math.max(max, axis == Direction.Axis.X ? b.f_82291_ : axis == Direction.Axis.Y ? b.f_82292_ : b.f_82293_);
        return max;
    }

    /** min: the lowest coordinate along an axis (0 when empty). */
    public double m_83288_(Direction.Axis axis) {
        double min = boxes.isEmpty() ? 0 : Double.POSITIVE_INFINITY;
        for (AABB b : boxes) min = Math.min(min, axis == Direction.Axis.X ? b.f_82288_ : axis == Direction.Axis.Y ? b.f_82289_ : b.f_82290_);
        return min;
    }

    /** move: the same shape offset by (x, y, z), e.g. to world coordinates. */
    public VoxelShape m_83216_(double x, double y, double z) {
        return new VoxelShape(boxes.stream().map(b -> b.m_82386_(x, y, z)).toList());
    }

    @Override public String toString() { return "VoxelShape" + boxes; }
}
