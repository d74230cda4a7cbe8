// Stand-in for net.minecraft.server.packs.PathPackResources (written from the mod's calls).
package net.minecraft.server.packs;

public class PathPackResources {
}
