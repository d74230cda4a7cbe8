// Stand-in for net.minecraft.client.renderer.GameRenderer (written from the mod's calls).
package net.minecraft.client.renderer;

public class GameRenderer {
}
