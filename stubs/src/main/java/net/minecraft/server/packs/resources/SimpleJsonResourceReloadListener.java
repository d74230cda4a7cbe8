// Stand-in for net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener (written from the mod's calls).
package net.minecraft.server.packs.resources;

public class SimpleJsonResourceReloadListener {
}
