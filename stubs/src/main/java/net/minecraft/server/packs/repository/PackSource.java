// Stand-in for net.minecraft.server.packs.repository.PackSource (written from the mod's calls).
package net.minecraft.server.packs.repository;

public class PackSource {
}
