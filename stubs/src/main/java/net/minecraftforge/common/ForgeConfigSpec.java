// Stand-in for net.minecraftforge.common.ForgeConfigSpec (written from the mod's calls).
package net.minecraftforge.common;

public class ForgeConfigSpec {
}
