// Stand-in for net.minecraftforge.forgespi.locating.IModFile (written from the mod's calls).
package net.minecraftforge.forgespi.locating;

public interface IModFile {
}
