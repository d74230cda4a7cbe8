// Stand-in for net.minecraftforge.fml.DistExecutor (written from the mod's calls).
package net.minecraftforge.fml;

public class DistExecutor {
}
