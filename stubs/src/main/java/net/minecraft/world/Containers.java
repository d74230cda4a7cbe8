// Stand-in for net.minecraft.world.Containers (written from the mod's calls): drops items into the world.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Containers {
    /** Drops every stack of the container at the block (the container keeps them; callers clear it). */
    public static void m_19002_(Level level, BlockPos pos, Container container) { // dropContents
        for (int i = 0; i < container.m_6643_(); i++) {
            m_18992_(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, container.m_8020_(i));
        }
    }

    /** Spawns the stack as an item entity at the point. */
    public static void m_18992_(Level level, double x, double y, double z, ItemStack stack) { // dropItemStack
        if (stack.m_41619_()) return;
        level.m_7967_(new ItemEntity(level, x, y, z, stack.m_41777_()));
        stack.m_41764_(0);
    }
}
