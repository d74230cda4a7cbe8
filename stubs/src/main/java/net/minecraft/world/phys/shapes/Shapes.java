// Stand-in for net.minecraft.world.phys.shapes.Shapes (written from the mod's calls): shape factories.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

public class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    public static VoxelShape m_83040_() { return EMPTY; } // empty
    public static VoxelShape m_83144_() { return BLOCK; } // block (full cube)
    public static VoxelShape m_83064_(AABB box) { return new VoxelShape(List.of(box)); } // create
    public static VoxelShape m_83048_(double x1, double y1, double z1, double x2, double y2, double z2) { // box (0..1 units)
        return m_83064_(new AABB(x1, y1, z1, x2, y2, z2));
    }
}
