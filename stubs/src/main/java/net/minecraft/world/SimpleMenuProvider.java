// Stand-in for net.minecraft.world.SimpleMenuProvider (written from the mod's calls).
package net.minecraft.world;

public class SimpleMenuProvider {
}
