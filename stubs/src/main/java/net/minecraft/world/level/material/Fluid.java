// Stand-in for net.minecraft.world.level.material.Fluid (written from the mod's calls): a fluid kind (water, lava,
// empty) and its states (source, flowing 1..7, falling).
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Block;

public class Fluid {
    private final String name;
    private final java.util.function.Supplier<Block> block;
    private final FluidState empty;

    Fluid(String name, java.util.function.Supplier<Block> block) {
        this.name = name;
        this.block = block;
        this.empty = new FluidState(this, 0, false, false);
    }

    public String getName() { return name; }
    /** The block that holds this fluid in the world (air for the empty fluid). */
    Block getLegacyBlock() { return block.get(); }
    public boolean isEmpty() { return this == Fluids.EMPTY; }

    public FluidState defaultFluidState() { return isEmpty() ? empty : getSource(false); }
    /** getSource: the full source state. */
    public FluidState getSource(boolean falling) { return isEmpty() ? empty : new FluidState(this, 8, falling, true); }
    /** getFlowing: a flowing state of this amount (1..8). */
    public FluidState m_75953_(int amount, boolean falling) { return isEmpty() ? empty : new FluidState(this, Math.max(1, Math.min(8, amount)), falling, false); }

    @Override public String toString() { return "Fluid{" + name + "}"; }
}
