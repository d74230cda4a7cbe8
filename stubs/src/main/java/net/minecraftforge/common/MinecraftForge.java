// Stand-in for net.minecraftforge.common.MinecraftForge (written from the mod's calls).
package net.minecraftforge.common;

public class MinecraftForge {
}
