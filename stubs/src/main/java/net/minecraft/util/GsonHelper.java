// Stand-in for net.minecraft.util.GsonHelper (written from the mod's calls).
package net.minecraft.util;

public class GsonHelper {
}
