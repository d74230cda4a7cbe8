// Stand-in for net.minecraft.client.renderer.ShaderInstance (written from the mod's calls): a named shader; compiles nothing.
package net.minecraft.client.renderer;

public class ShaderInstance {
    private final String name;

    public ShaderInstance(String name) {
        this.name = name;
    }
}
