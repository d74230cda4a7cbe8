// Stand-in for net.minecraft.Util (written from the mod's calls).
package net.minecraft;

public class Util {
}
