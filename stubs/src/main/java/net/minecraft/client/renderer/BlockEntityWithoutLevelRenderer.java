// Stand-in for net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer (written from the mod's calls): an item's
// custom renderer; draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class BlockEntityWithoutLevelRenderer {
    /**
     * Empty here; Minecraft draws shields, skulls, banners and chests.
     */
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers,
            int light, int overlay) { // renderByItem
    }
}
