// Stand-in for net.minecraft.client.player.Input (written from the mod's calls).
package net.minecraft.client.player;

public class Input {
}
