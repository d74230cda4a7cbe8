// Stand-in for net.minecraft.client.renderer.block.BlockRenderDispatcher (written from the mod's calls): draws no block.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

/**
 * Draws nothing here, while Minecraft's renders the block model into the buffers.
 */
public class BlockRenderDispatcher {
    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay,
            ModelData data, RenderType type) {
    }
}
