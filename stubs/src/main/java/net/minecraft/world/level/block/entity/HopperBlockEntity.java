// Stand-in for net.minecraft.world.level.block.entity.HopperBlockEntity (written from the mod's calls): a 5-slot
// container, and the item-moving helper the mod uses to put stacks into containers.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class HopperBlockEntity extends net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity {
    public HopperBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.HOPPER, pos, state, 5);
    }

    /**
     * addItem: puts as much of {@code stack} as fits into {@code destination} (merging into equal stacks first, then
     * empty slots) and returns what is left ({@link ItemStack#EMPTY} when all of it went in).
     */
    public static ItemStack m_59326_(@Nullable Container source, Container destination, ItemStack stack, @Nullable Direction side) {
        if (stack == null || stack.m_41619_()) return ItemStack.EMPTY;
        ItemStack rest = stack.m_41777_();
        int size = destination.m_6643_();
        for (int pass = 0; pass < 2 && !rest.m_41619_(); pass++) {
            for (int i = 0; i < size && !rest.m_41619_(); i++) {
                ItemStack there = destination.m_8020_(i);
                int limit = Math.min(destination.m_6893_(), rest.m_41741_());
                if (pass == 0 && !there.m_41619_() && ItemStack.m_150942_(there, rest) && there.m_41613_() < limit) {
                    int moved = Math.min(limit - there.m_41613_(), rest.m_41613_());
                    ItemStack merged = there.m_41777_();
                    merged.m_41764_(there.m_41613_() + moved);
                    destination.m_6836_(i, merged);
                    rest.m_41774_(moved);
                } else if (pass == 1 && there.m_41619_()) {
                    int moved = Math.min(limit, rest.m_41613_());
                    ItemStack placed = rest.m_41777_();
                    placed.m_41764_(moved);
                    destination.m_6836_(i, placed);
                    rest.m_41774_(moved);
                }
            }
        }
        destination.m_6596_();
        return rest.m_41619_() ? ItemStack.EMPTY : rest;
    }
}
