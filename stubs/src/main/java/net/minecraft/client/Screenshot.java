// Stand-in for net.minecraft.client.Screenshot (written from the mod's calls).
package net.minecraft.client;

public class Screenshot {
}
