// Stand-in for net.minecraft.client.renderer.MultiBufferSource (written from the mod's calls): a vertex buffer per
// render type; nothing is drawn.
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type); // getBuffer

    /** Keeps one started BufferBuilder per render type until the batch is ended. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> buffers = new LinkedHashMap<>();

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return buffers.computeIfAbsent(type, t -> {
                BufferBuilder b = new BufferBuilder(t.m_110507_());
                b.m_166779_(t.m_173186_(), t.m_110508_());
                return b;
            });
        }

        public void m_109912_(RenderType type) { // endBatch(type)
            BufferBuilder b = buffers.remove(type);
            if (b != null) type.m_276775_(b, com.mojang.blaze3d.vertex.VertexSorting.DISTANCE_TO_ORIGIN);
        }

        public void m_109911_() { // endBatch
            for (RenderType type : buffers.keySet().toArray(new RenderType[0])) m_109912_(type);
        }
    }
}
