// Stand-in for net.minecraft.client.renderer.RenderStateShard (written from the mod's calls): a named piece of render
// state (shader, blending, culling, write mask).
package net.minecraft.client.renderer;

public class RenderStateShard {
    public static final RenderStateShard f_173091_ = new RenderStateShard("position_color_shader"); // POSITION_COLOR_SHADER
    public static final RenderStateShard f_110136_ = new RenderStateShard("lightning_transparency"); // LIGHTNING_TRANSPARENCY (additive)
    public static final RenderStateShard f_110139_ = new RenderStateShard("translucent_transparency"); // TRANSLUCENT_TRANSPARENCY
    public static final RenderStateShard f_110110_ = new RenderStateShard("no_cull"); // NO_CULL
    public static final RenderStateShard f_110115_ = new RenderStateShard("color_write"); // COLOR_WRITE

    protected final String f_110133_; // name

    /**
     * Name only; Minecraft's shard also runs setup and clear actions.
     */
    public RenderStateShard(String name) {
        this.f_110133_ = name;
    }

    @Override
    public String toString() {
        return f_110133_;
    }
}
