// Stand-in for net.minecraft.world.level.ClipContext (written from the mod's calls).
package net.minecraft.world.level;

public class ClipContext {
}
