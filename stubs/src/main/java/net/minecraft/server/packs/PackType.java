// Stand-in for net.minecraft.server.packs.PackType (written from the mod's calls).
package net.minecraft.server.packs;

public enum PackType {
}
