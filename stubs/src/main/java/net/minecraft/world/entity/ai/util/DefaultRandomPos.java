// Stand-in for net.minecraft.world.entity.ai.util.DefaultRandomPos (written from the mod's calls).
package net.minecraft.world.entity.ai.util;

public class DefaultRandomPos {
}
