// Stand-in for net.minecraft.world.level.material.FluidState (written from the mod's calls): a fluid kind with its
// amount (1..8; 8 for sources and falling fluid), falling flag and source flag. Equal by value.
package net.minecraft.world.level.material;

import java.util.Objects;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid type;
    private final int amount;
    private final boolean falling;
    private final boolean source;

    FluidState(Fluid type, int amount, boolean falling, boolean source) {
        this.type = type;
        this.amount = amount;
        this.falling = falling;
        this.source = source;
    }

    public boolean isEmpty() { return type.isEmpty(); }
    public boolean m_76178_() { return isEmpty(); } // isEmpty

    /** is(TagKey): water fluids are in #water (lava in #lava). */
    public boolean is(TagKey<Fluid> tag) {
        if (isEmpty() || tag == null) return false;
        if (tag.equals(FluidTags.f_13131_)) return type == Fluids.WATER;
        return false;
    }
    public boolean m_205070_(TagKey<Fluid> tag) { return is(tag); } // is
    public boolean is(Fluid fluid) { return type == fluid; }

    /** getOwnHeight: how high the fluid stands in its block (0..1). */
    public float getOwnHeight() { return isEmpty() ? 0f : amount / 9f; }

    /** getHeight: 1 when the same fluid is above (the column is full), else the own height. */
    public float getHeight(BlockGetter level, BlockPos pos) {
        if (isEmpty()) return 0f;
        FluidState above = level.m_8055_(pos.m_121945_(Direction.UP)).getFluidState();
        return above.type == type ? 1f : getOwnHeight();
    }
    public float m_76155_(BlockGetter level, BlockPos pos) { return getHeight(level, pos); } // getHeight

    /** createLegacyBlock: the block state holding this fluid (LiquidBlock LEVEL: 0 source, 8 - amount flowing, +8 falling). */
    public BlockState createLegacyBlock() {
        Block block = type.getLegacyBlock();
        if (!(block instanceof LiquidBlock)) return block.m_49966_();
        int level = source ? 0 : (8 - Math.min(amount, 8)) + (falling ? 8 : 0);
        return block.m_49966_().setValue(LiquidBlock.LEVEL, Math.min(15, level));
    }
    public BlockState m_76188_() { return createLegacyBlock(); } // createLegacyBlock

    @Override public boolean equals(Object o) {
        return o instanceof FluidState f && f.type == type && f.amount == amount && f.falling == falling && f.source == source;
    }
    @Override public int hashCode() { return Objects.hash(type, amount, falling, source); }
    @Override public String toString() { return type.getName() + (source ? "[source]" : "[amount=" + amount + ",falling=" + falling + "]"); }
}
