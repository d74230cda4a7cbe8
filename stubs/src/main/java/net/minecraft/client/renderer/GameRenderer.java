// Stand-in for net.minecraft.client.renderer.GameRenderer (written from the mod's calls): keeps the current
// post-processing effect; renders nothing.
package net.minecraft.client.renderer;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.resources.ResourceLocation;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    @Nullable
    private PostChain postEffect;

    public static ShaderInstance m_172811_() { // getPositionColorShader
        return POSITION_COLOR;
    }

    @Nullable
    public PostChain m_109149_() { // currentEffect
        return postEffect;
    }

    public void m_109128_(ResourceLocation shader) { // loadEffect
        // Always succeeds here; Minecraft keeps no effect if loading fails.
        postEffect = new PostChain(shader.toString());
    }

    public void m_109086_() { // shutdownEffect
        postEffect = null;
    }
}
