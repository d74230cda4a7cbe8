// Stand-in for net.minecraftforge.fml.common.Mod (written from the mod's calls).
package net.minecraftforge.fml.common;

public @interface Mod {
}
