// Stand-in for net.minecraft.world.level.Explosion (written from the mod's calls).
package net.minecraft.world.level;

public class Explosion {
}
