// Stand-in for net.minecraftforge.fml.LogicalSide (written from the mod's calls).
package net.minecraftforge.fml;

public enum LogicalSide {
}
