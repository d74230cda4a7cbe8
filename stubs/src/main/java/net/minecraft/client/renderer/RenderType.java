// Stand-in for net.minecraft.client.renderer.RenderType (written from the mod's calls): a named render state with its
// vertex format; the factories return plain instances, nothing is uploaded.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.resources.ResourceLocation;

public class RenderType extends RenderStateShard {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;

    /**
     * affectsCrumbling, sortOnUpload and both runnables are ignored, unlike the real type, which
     * keeps them and runs the runnables around each draw.
     */
    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
            boolean sortOnUpload, Runnable setup, Runnable clear) {
        super(name);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
    }

    /**
     * The composite state is dropped here, while the real create keeps it in the type it returns.
     */
    public static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) { // create
        return new RenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> {
        }, () -> {
        });
    }

    public static RenderType m_110473_(ResourceLocation texture) { // entityTranslucent
        return textured("entity_translucent", texture);
    }

    public static RenderType m_234338_(ResourceLocation texture) { // entityTranslucentEmissive
        return textured("entity_translucent_emissive", texture);
    }

    public static RenderType m_110458_(ResourceLocation texture) { // entityCutoutNoCull
        return textured("entity_cutout_no_cull", texture);
    }

    public static RenderType m_110488_(ResourceLocation texture) { // eyes
        return textured("eyes", texture);
    }

    /**
     * Builds a new instance with an empty state on every call, whereas the real factories are
     * memoized per texture and carry shader and blend shards.
     */
    private static RenderType textured(String kind, ResourceLocation texture) {
        return m_173215_(kind + "[" + texture + "]", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 256, true,
                true, CompositeState.m_110628_().m_110691_(false));
    }

    public VertexFormat m_110508_() { // format
        return format;
    }

    public VertexFormat.Mode m_173186_() { // mode
        return mode;
    }

    public int m_110507_() { // bufferSize
        return bufferSize;
    }

    public void m_276775_(BufferBuilder buffer, VertexSorting sorting) { // end: finishes the batch; nothing is drawn
        if (buffer.m_85732_()) buffer.m_231175_();
    }

    /** The state pieces a render type is made of. */
    public static final class CompositeState {
        private final List<RenderStateShard> shards;
        private final boolean outline;

        CompositeState(List<RenderStateShard> shards, boolean outline) {
            this.shards = List.copyOf(shards);
            this.outline = outline;
        }

        public static CompositeStateBuilder m_110628_() { // builder
            return new CompositeStateBuilder();
        }

        /** Collects the shards, then makes the state. */
        public static final class CompositeStateBuilder {
            private final List<RenderStateShard> shards = new ArrayList<>();

            public CompositeStateBuilder m_173292_(RenderStateShard shader) { // setShaderState
                shards.add(shader);
                return this;
            }

            public CompositeStateBuilder m_110685_(RenderStateShard transparency) { // setTransparencyState
                shards.add(transparency);
                return this;
            }

            public CompositeStateBuilder m_110661_(RenderStateShard cull) { // setCullState
                shards.add(cull);
                return this;
            }

            public CompositeStateBuilder m_110687_(RenderStateShard writeMask) { // setWriteMaskState
                shards.add(writeMask);
                return this;
            }

            public CompositeState m_110691_(boolean outline) { // createCompositeState
                return new CompositeState(shards, outline);
            }
        }
    }
}
