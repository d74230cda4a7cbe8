// Stand-in for net.minecraft.client.renderer.PostChain (written from the mod's calls): a loaded post-processing shader,
// known by its name.
package net.minecraft.client.renderer;

public class PostChain {
    private final String name;

    public PostChain(String name) {
        this.name = name;
    }

    public String m_110022_() { // getName
        return name;
    }
}
