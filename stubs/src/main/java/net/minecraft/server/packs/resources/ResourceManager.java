// Stand-in for net.minecraft.server.packs.resources.ResourceManager (written from the mod's calls).
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
