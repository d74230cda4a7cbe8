// Stand-in for net.minecraft.world.level.ClipContext (written from the mod's calls): a ray from one point to
// another, and what it stops at (block shapes, fluids).
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    /** Which shape of a block stops the ray (both use the block's collision shape here). */
    public enum Block { COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING }

    /** Which fluids stop the ray. */
    public enum Fluid { NONE, SOURCE_ONLY, ANY, WATER }

    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    @Nullable private final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, @Nullable Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.entity = entity;
    }

    public Vec3 m_45702_() { return from; } // getFrom
    public Vec3 m_45693_() { return to; } // getTo
    @Nullable public Entity entity() { return entity; }

    /** getBlockShape: the shape the ray can hit in this block. */
    public VoxelShape m_45694_(BlockState state, BlockGetter level, BlockPos pos) {
        return state.m_60795_() ? Shapes.m_83040_() : state.m_60812_(level, pos);
    }

    /** Whether this fluid stops the ray. */
    public boolean m_45699_(FluidState state) {
        return fluid != Fluid.NONE && !state.m_76178_();
    }
}
