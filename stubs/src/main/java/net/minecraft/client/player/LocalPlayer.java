// Stand-in for net.minecraft.client.player.LocalPlayer (written from the mod's calls).
package net.minecraft.client.player;

public class LocalPlayer extends net.minecraft.world.entity.player.Player {
}
