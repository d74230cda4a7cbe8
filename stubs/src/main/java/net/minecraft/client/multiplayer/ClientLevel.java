// Stand-in for net.minecraft.client.multiplayer.ClientLevel (written from the mod's calls).
package net.minecraft.client.multiplayer;

public class ClientLevel extends net.minecraft.world.level.Level {
}
